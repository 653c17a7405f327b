/*
 * Shows one charge's image full screen with its date, memo, category and signed amount, looking
 * the charge up by the id from the launching intent. setWindowBackground loads the charge through
 * the user-charge service, and bindCharge stores it and fills the views, with a progress dialog
 * shown during both the record load and the image load. Bus events trigger a reload: an ImageEvent
 * matching the held charge's image (or any non-empty one before a charge is held), or any marker
 * flagged current.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.ImageEvent;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import rx.Subscriber;
import rx.functions.Action1;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChargeImageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Same key the detail page uses; both factory methods store the charge id under it.
     */
    private final static String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    private View container;
    /**
     * Read once in onCreate and used for every reload.
     */
    private String chargeId;
    private UserCharge charge;

    /**
     * Builds the launch intent from a list item by copying only its charge id.
     */
    public static Intent createIntentFromItem(Context context, ChargeItemData item) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, item.getChargeId());
        return intent;
    }

    public static Intent createIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_image);

        chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);

        // Must run before setWindowBackground because it assigns container, which bindCharge uses
        // for every view lookup.
        applyToolbarStyle();

        setWindowBackground();

        addSubscription(JZApp
                .getEBus()
                .toObservable()
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        if (o instanceof ImageEvent)
                            handleImageEvent((ImageEvent) o);
                        else if (o instanceof UserMarker) {
                            UserMarker marker = (UserMarker) o;
                            if (marker.current)
                                setWindowBackground();
                        }
                    }
                }));
    }

    private void applyToolbarStyle() {
        container = findViewById(R.id.rl_charge_image);
        findViewById(R.id.charge_back).setOnClickListener(this);
    }

    /**
     * Keeps the charge in the field, which handleImageEvent later compares against, then formats
     * the text rows and starts the two-step image load.
     */
    private void bindCharge(final UserCharge charge) {
        this.charge = charge;
        TextView chargeTimeTV = (TextView) ViewHolderUtil.findView(container, R.id.charge_time);
        TextView chargeMemoTV = (TextView) ViewHolderUtil.findView(container, R.id.charge_memo);
        TextView chargeCategoryTV = (TextView) ViewHolderUtil.findView(container, R.id.charge_category);
        TextView chargeSpendTV = (TextView) ViewHolderUtil.findView(container, R.id.charge_spend);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        chargeTimeTV.setText("日期：" + sdf.format(charge.getDate()));
        // A null or empty memo is shown with a placeholder label instead of being left blank.
        chargeMemoTV.setText("备注：" + (TextUtils.isEmpty(charge.getMemo()) ? "无" : charge.getMemo()));

        final ImageView chargeIV = (ImageView) ViewHolderUtil.findView(container, R.id.charge_image);
        final Uri originUri = ImageUtils.toUri(getApplicationContext(), charge.getImgUrl());
        final Uri compressedUri = ImageUtils.toUri(getApplicationContext(), charge.getImgThumbUrl());
        // The thumbnail is shown first, then the original replaces it. This dialog is dismissed
        // once the original loads or fails.
        showProgressDialog();
        Picasso.with(getApplicationContext())
                .load(compressedUri)
                .noPlaceholder()
                .into(chargeIV, new Callback() {
                    @Override
                    public void onSuccess() {
                        //更新大图
                        Picasso.with(getApplicationContext())
                                .load(originUri)
                                .noPlaceholder()
                                .into(chargeIV, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // Layout is requested again once the full-size image is in
                                        // place, since its size may differ from the thumbnail's.
                                        chargeIV.requestLayout();
                                        dismissProgressDialog();
                                    }

                                    @Override
                                    public void onError() {
                                        dismissProgressDialog();
                                    }
                                });
                    }

                    @Override
                    public void onError() {
                        // A failed thumbnail still triggers the full-size load, whose callbacks
                        // dismiss the dialog, so the dialog is not left open.
                        onSuccess();
                    }
                });

        chargeCategoryTV.setText(charge.getUserBill().getName() + "：");
        // Type 0 shows the amount as stored, and any other type shows it negated; e.g. 12.5 with
        // type 1 is passed as -12.5 to formatMoney.
        chargeSpendTV.setText(AppUtils.formatMoney(charge.getUserBill().getType() == 0 ? charge.getMoney() : -charge.getMoney(), true, true));
    }

    @Override
    protected void onDestroy() {
        // Cancels outstanding Picasso work on the image view so neither load callback in
        // bindCharge runs against the finished page.
        ImageView chargeIV = (ImageView) ViewHolderUtil.findView(container, R.id.charge_image);
        Picasso.with(this)
                .cancelRequest(chargeIV);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.charge_back: {
                // The back view behaves exactly like the system back action.
                onBackPressed();
            }
            break;
        }
    }

    private void setWindowBackground() {
        // This dialog is dismissed when the query completes or fails; bindCharge opens its own for
        // the image load.
        showProgressDialog();
        addSubscription(ServiceFactory
                .getInstance()
                .getUserChargeService()
                .getCharge(this, chargeId)
                .compose(JZApp.<UserCharge>workerThreadChange())
                .subscribe(new Subscriber<UserCharge>() {
                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(UserCharge userCharge) {
                        bindCharge(userCharge);
                    }
                }));
    }

    /**
     * Decides whether an image event concerns this page; an empty URL is ignored.
     */
    private void handleImageEvent(ImageEvent event) {
        String imgUrl = event.imgUrl;
        if (TextUtils.isEmpty(imgUrl))
            return;
        //只在事件的图片与当前charge的图片一致时刷新
        if (charge == null)
            setWindowBackground();
        else {
            // The extension is stripped so the stem can be matched inside the stored URL; e.g.
            // "abc.jpg" becomes "abc", which matches a stored "abc.png" or "dir/abc.jpg".
            int index = imgUrl.lastIndexOf(".");
            if (index != -1)
                imgUrl = imgUrl.substring(0, index);
            if (charge.getImgUrl().contains(imgUrl))
                setWindowBackground();
        }
    }
}
