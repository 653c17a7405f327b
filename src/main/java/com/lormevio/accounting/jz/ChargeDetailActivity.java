/*
 * Shows one stored charge, found by the id in the launching intent, and lets the user delete it,
 * edit it or open its image. setWindowBackground loads the charge through the user-charge service
 * into the shared charge field, and bindCharge fills the views from it. The same load runs again
 * when the event bus reports a current UserMarker or a non-delete ChargeSelection for this id,
 * while an ImageEvent only rebinds the charge already held. Deletion goes through a confirmation
 * dialog, then deleteCharge posts a ChargeSelection with index 2 so that bus listeners treat the
 * record as removed.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.ChargeSelection;
import com.lormevio.accounting.event.ImageEvent;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import rx.functions.Action1;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChargeDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key under which createIntent stores the charge id; setWindowBackground and
     * handleChargeEvent read the id back from the intent with the same key.
     */
    private final static String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    private View rootView;

    /**
     * Charge most recently delivered by the service; null until the first load finishes, and set
     * to null again if a reload finds nothing, which also closes the page.
     */
    private UserCharge charge;

    /**
     * Builds the launch intent; the id is the only extra this activity reads.
     */
    public static Intent createIntent(Context context, @NonNull String chargeId) {
        Intent intent = new Intent(context, ChargeDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_detail);
        // All later view lookups go through rootView, so it must be assigned before any of them.
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) ViewHolderUtil.findView(rootView, R.id.toolbar));
        setTitle("");
        // Clicks on delete, modify and the image are all routed to onClick, which switches on the
        // view id.
        ViewHolderUtil.findView(rootView, R.id.delete).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.modify).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.image_val).setOnClickListener(this);
        // Loads the charge now; applyToolbarStyle then subscribes to the event bus for later
        // reloads.
        setWindowBackground();
        applyToolbarStyle();
    }

    private void applyToolbarStyle() {
        // Subscribes to every object posted on the app event bus and dispatches on its type; the
        // subscription is registered through addSubscription.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof UserMarker) {
                    // Only a marker whose current flag is set triggers a reload of the charge.
                    if (((UserMarker) o).current)
                        setWindowBackground();
                } else if (o instanceof ChargeSelection) {
                    handleChargeEvent((ChargeSelection) o);
                } else if (o instanceof ImageEvent) {
                    //刷新charge的图标显示结果
                    if (charge == null)
                        return;
                    // A null image URL in the event refreshes unconditionally; otherwise the view
                    // is rebound only when the URL equals this charge's full image URL, so an
                    // event for another charge's picture is ignored.
                    final ImageEvent event = (ImageEvent) o;
                    if (event.imgUrl == null || event.imgUrl.equals(charge.getImgUrl()))
                        bindCharge(charge);
                }
            }
        }));
    }

    private void setWindowBackground() {
        // The id is reread from the intent on each call, so reloads triggered by bus events always
        // target the same charge.
        final String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        addSubscription(ServiceFactory
                .getInstance()
                .getUserChargeService()
                .getCharge(getApplicationContext(), chargeId)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<UserCharge>() {
                    @Override
                    public void call(UserCharge userCharge) {
                        // The field is replaced before the null check, so a missing record leaves
                        // charge null while finish is pending.
                        charge = userCharge;
                        if (charge == null) {
                            new Logger().d("未找到指定的UserCharge->chargeId=" + chargeId);
                            finish();
                        } else
                            bindCharge(charge);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed load is handled the same way as a missing record: it is logged
                        // with the id and the page closes.
                        new Logger().d("未找到指定的UserCharge->chargeId=" + chargeId, throwable);
                        finish();
                    }
                }));
    }


    @Override
    protected void onDestroy() {
        // Cancels any Picasso request still aimed at the image view before teardown, so a pending
        // thumbnail load and the full-size load its callback would start are dropped with the
        // page.
        ImageView imgView = (ImageView) ViewHolderUtil.findView(rootView, R.id.image_val);
        Picasso.with(this)
                .cancelRequest(imgView);
        super.onDestroy();
    }

    /**
     * Writes the given charge into the views; it reads the bill and member unconditionally, and
     * the books type only when the bill id is at least five characters long.
     */
    private void bindCharge(final UserCharge charge) {
        TextView type_name = (TextView) ViewHolderUtil.findView(rootView, R.id.type_name);
        TextView money = (TextView) ViewHolderUtil.findView(rootView, R.id.money);
        TextView date_val = (TextView) ViewHolderUtil.findView(rootView, R.id.date_val);
        TextView member_val = (TextView) ViewHolderUtil.findView(rootView, R.id.member_val);
        TextView book_val = (TextView) ViewHolderUtil.findView(rootView, R.id.book_val);
        View book_container = ViewHolderUtil.findView(rootView, R.id.book_container);
        View memo_container = ViewHolderUtil.findView(rootView, R.id.memo_container);
        TextView memo_val = (TextView) ViewHolderUtil.findView(rootView, R.id.memo_val);
        View image_container = ViewHolderUtil.findView(rootView, R.id.image_container);
        final ImageView image_val = (ImageView) ViewHolderUtil.findView(rootView, R.id.image_val);

        type_name.setText(charge.getUserBill().getName());
        member_val.setText(charge.getMember().getName());

        // Money is always shown with two decimals, e.g. 12.5 becomes "12.50" and 3 becomes "3.00".
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        money.setText(decimalFormat.format(charge.getMoney()));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        date_val.setText(sdf.format(charge.getDate()));

        // Bill ids shorter than five characters hide the book row, e.g. "1001" hides it while
        // "10001" shows the books type name.
        if (charge.getUserBill().getBillId().length() < 5)
            book_container.setVisibility(View.GONE);
        else {
            book_container.setVisibility(View.VISIBLE);
            book_val.setText(charge.getBooksType().getName());
        }

        // An empty or null memo hides the whole memo row instead of showing a blank value.
        if (TextUtils.isEmpty(charge.getMemo()))
            memo_container.setVisibility(View.GONE);
        else {
            memo_container.setVisibility(View.VISIBLE);
            memo_val.setText(charge.getMemo());
        }

        if (TextUtils.isEmpty(charge.getImgUrl()))
            image_container.setVisibility(View.GONE);
        else {
            image_container.setVisibility(View.VISIBLE);
            // Radius for the circle transform is 20 density-independent pixels converted to
            // pixels, e.g. 40 on a screen with density 2.
            final float radius = 20 * getResources().getDisplayMetrics().density;
            final Context context = getApplicationContext();
            // The thumbnail loads first, and its success or failure starts the full image load,
            // which then replaces it.
            Picasso.with(context)
                    .load(ImageUtils.toUri(context, charge.getImgThumbUrl()))
                    .into(image_val, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.with(context)
                                    .load(ImageUtils.toUri(context, charge.getImgUrl()))
                                    .transform(new ImageTransforms.CircleTransform(radius))
                                    .noPlaceholder()
                                    .into(image_val);
                        }

                        @Override
                        public void onError() {
                            // A failed thumbnail still starts the full-size load, so a missing
                            // thumbnail does not leave the view without an image.
                            onSuccess();
                        }
                    });
        }

        // Delete and modify are shown on each bind, once charge has been assigned by the load that
        // led here.
        ViewHolderUtil.findView(rootView, R.id.delete).setVisibility(View.VISIBLE);
        ViewHolderUtil.findView(rootView, R.id.modify).setVisibility(View.VISIBLE);
    }

    private void handleChargeEvent(ChargeSelection event) {
        // Events without a charge or for a different charge id are ignored; the id is compared
        // with the intent extra rather than the field, so the check also works while charge is
        // still null.
        if (event.charge == null || !event.charge.getChargeId().equals(getIntent().getStringExtra(EXTRA_CHARGE_ID)))
            return;
        // Index 2 is the value deleteCharge posts after a successful delete; any other index
        // reloads the record from the service.
        if (event.index == 2) {
            //记录已删除，关闭详情页
            finish();

        } else {
            //重新加载记录
            setWindowBackground();
        }

    }

    /**
     * Shows a confirmation dialog for deleting the charge; only the negative button's handler
     * calls deleteCharge, while the positive one just dismisses.
     */
    private void releaseSubscriptions() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("是否确定要删除该项记录？")
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteCharge();
                    }
                }).create();
        dialog.show();
    }

    private void deleteCharge() {
        // Deletes the held charge; a service result counts as success only when it is greater than
        // zero, and a zero result or an error both show the same failure toast and keep the page
        // open.
        addSubscription(ServiceFactory.getInstance()
                .getUserChargeService()
                .deleteCharge(getApplicationContext(), charge)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        if (integer > 0) {
                            showThrottledToast("已删除");
                            // Posting the deleted charge with index 2 lets other bus subscribers
                            // react to the removal before this page finishes.
                            JZApp.getEBus().post(new ChargeSelection(charge, 2));
                            finish();
                        } else {
                            showThrottledToast("删除失败！");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showThrottledToast("删除失败！");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete: {
                releaseSubscriptions();
            }
            break;
            case R.id.modify: {
                // The modify and image targets are both opened with the held charge's id, so these
                // clicks read the charge field.
                startActivity(AddRecordActivity.createIntentForCharge(this, charge.getChargeId()));
            }
            break;
            case R.id.image_val: {
                startActivity(ChargeImageActivity.createIntent(this, charge.getChargeId()));
                break;
            }
        }
    }
}
