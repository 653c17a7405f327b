/*
 * Opens the image URL passed in the intent, full screen, and loads it with Picasso. The back
 * button closes the screen with no result, which is RESULT_CANCELED. The delete button returns
 * RESULT_OK with an empty image name.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.ImageUtils;
import com.squareup.picasso.Picasso;

/**
 * The photo picked for a record that is being added or edited, full size. Deleting it returns an
 * empty RESULT_IMAGE_NAME, which tells AddRecordActivity to drop the photo from the record.
 */
public class AccountBigImageActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_IMAGE_URL = "PARAM_IMAGE_URL";

    public static Intent createIntent(Context context, String chargeId, String imgUrl) {
        Intent intent = new Intent(context, AccountBigImageActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_IMAGE_URL, imgUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_big_image);
        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.image_delete).setOnClickListener(this);
        String imgUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // ImageUtils.toUri turns the stored URL into something Picasso can load. There is no
        // placeholder, so the view stays blank until the image arrives.
        Picasso.with(getApplicationContext())
                .load(ImageUtils.toUri(getApplicationContext(), imgUrl))
                .noPlaceholder()
                .into((ImageView) findViewById(R.id.big_image));
    }

    @Override
    protected void onDestroy() {
        // Cancels any load still running, so Picasso does not deliver a bitmap into the view of a
        // destroyed activity.
        Picasso.with(this).cancelRequest((ImageView) findViewById(R.id.big_image));
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.image_delete:
                Intent data = new Intent();
                // The empty string is the delete signal. It is the only result this screen sets.
                data.putExtra("RESULT_IMAGE_NAME", "");
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
