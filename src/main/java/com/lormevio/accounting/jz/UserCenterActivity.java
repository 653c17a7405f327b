/*
 * Shows the current user's profile (nickname, mobile number, a tree-rank label and a round avatar)
 * and lets the user change the nickname or the avatar. Profile changes come back as UserState
 * events on the app bus. The subscriber set up in onCreate rebinds the views and closes the screen
 * when the user id no longer matches the one captured at creation. An avatar change runs a storage
 * permission check, a chooser dialog, a pick or capture through ImageUtils, a 1:1 crop into a
 * fixed temp file, and a multipart upload whose returned icon is saved and broadcast. A nickname
 * returned from the edit screen is saved through the user service and broadcast the same way.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewHolderUtil;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.HttpClient;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ResponseCallback;
import com.lormevio.accounting.ui.JZImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import rx.Subscriber;

import org.json.JSONObject;

import java.io.File;

/**
 * 个人中心
 */
public class UserCenterActivity extends BaseActivity implements DialogInterface.OnKeyListener, View.OnClickListener {
    /**
     * Request codes tell onActivityResult which screen answered; they must stay distinct from one
     * another and from 17, which onActivityResult also tests.
     */
    private static final int requestNickName = 34;
    private static final int requestPermission = 0;
    private static final int requestCrop = 18;
    private View rootView;
    private Dialog chooserDialog;
    /**
     * Snapshot of the user at creation. bindUser takes its own parameter, so this field keeps the
     * original id that is used to detect an account switch.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        user = JZApp.getCurrentUser();
        applyToolbarStyle();
        bindUser(user);
        // Every UserState event, including those this screen posts after saving, refreshes the
        // views from the current user.
        addSubscription(JZApp.getEBus().toObservable(UserState.class).subscribe(new rx.functions.Action1<UserState>() {
            @Override
            public void call(UserState userState) {
                bindUser(JZApp.getCurrentUser());
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    AppUtils.setSpData(getApplicationContext(), "SP_LAST_LOGOUT", true);
                }
                dismissProgressDialog();
                // The comparison uses the snapshot field, so any event that leaves a different
                // user id current ends the screen.
                if (!JZApp.getCurrentUser().getUserId().equals(user.getUserId())) {
                    //切换账号,退出个人中心
                    finish();
                }
            }
        }));
    }

    private void applyToolbarStyle() {
        rootView = findViewById(R.id.user_center);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        // All three rows route to onClick; the avatar tap starts the permission and chooser flow.
        ViewHolderUtil.findView(rootView, R.id.user_image).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.nick_name).setOnClickListener(this);
        ViewHolderUtil.findView(rootView, R.id.change_pwd).setOnClickListener(this);
    }

    private void bindUser(User user) {
        final TextView userDetail = (TextView) ViewHolderUtil.findView(rootView, R.id.nick_name);
        TextView phoneNumber = (TextView) ViewHolderUtil.findView(rootView, R.id.phone_number);
        // The bind-mobile row is shown only when a mobile number exists.
        if (TextUtils.isEmpty(user.getMobileNo())) {
            ViewHolderUtil.findView(rootView, R.id.bind_mobile).setVisibility(View.GONE);
        } else {
            ViewHolderUtil.findView(rootView, R.id.bind_mobile).setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(user.getNickName())) {
            userDetail.setText(user.getNickName());
        } else {
            // An empty nickname shows a fixed prompt asking the user to pick a name.
            userDetail.setText("起个名吧");
        }
        phoneNumber.setText(user.getMobileNo());
        setWindowBackground();
        loadAvatar(user);
    }

    /**
     * Picks the tree-rank label from the current user's tree days, not from the user passed to
     * bindUser. The ranges are inclusive: 45 days falls in 31 to 50 and gets the third label. 600
     * or more gets the last label, and so does any negative value, because no earlier branch
     * matches it.
     */
    private void setWindowBackground() {
        int treeRank = JZApp.getCurrentUser().getUserExtra().getTreeDays();
        String rankStr = null;
        //种子、树苗、小树、壮树、大树、银树、金树、钻石树、皇冠树
        if (treeRank >= 0 && treeRank <= 7) {
            rankStr = "种子";
        } else if (treeRank >= 8 && treeRank <= 30) {
            rankStr = "树苗";
        } else if (treeRank >= 31 && treeRank <= 50) {
            rankStr = "小树";
        } else if (treeRank >= 51 && treeRank <= 100) {
            rankStr = "壮树";
        } else if (treeRank >= 101 && treeRank <= 180) {
            rankStr = "大树";
        } else if (treeRank >= 181 && treeRank <= 300) {
            rankStr = "银树";
        } else if (treeRank >= 301 && treeRank <= 450) {
            rankStr = "金树";
        } else if (treeRank >= 451 && treeRank <= 599) {
            rankStr = "钻石树";
        } else {
            rankStr = "皇冠树";
        }
        TextView treeRankTextView = (TextView) ViewHolderUtil.findView(rootView, R.id.tree_rank);
        treeRankTextView.setText(rankStr);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_image:
                // Starts the avatar change: permission check first, then the chooser dialog.
                releaseSubscriptions();
                break;
            case R.id.nick_name:
                Intent it = EditNickNameActivtiy.createIntent(this, user.getNickName());
                startActivityForResult(it, requestNickName);
                break;
            case R.id.change_pwd:
                Intent changePwdIntent = new Intent(this, ChangePwdActivity.class);
                changePwdIntent.putExtra("user", user);
                startActivity(changePwdIntent);
                break;
            case R.id.from_album:
                // Each chooser option starts its ImageUtils flow and then closes the dialog; the
                // picked image arrives in onActivityResult.
                ImageUtils.pickFromAlbum(this);
                dismissImageChooser();
                break;
            case R.id.take_picture:
                ImageUtils.takePhoto(UserCenterActivity.this);
                dismissImageChooser();
                break;
            default:
                break;
        }
    }

    /**
     * Closes the dialog when the back key is released and returns false, so the key event is not
     * consumed here.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
        }
        return false;
    }

    private void loadAvatar(User user) {
        JZImageView userImage = (JZImageView) ViewHolderUtil.findView(rootView, R.id.user_image);
        if (TextUtils.isEmpty(user.getIcon())) {
            userImage.setImageResource(R.drawable.nic_touxiang);
        } else {
            String iconUrl = user.getIcon();
            // A relative icon path is prefixed with the API base url; a value already starting
            // with http is used as is.
            if (!iconUrl.startsWith("http")) {
                iconUrl = ApiUrls.getBaseUrl() + iconUrl;
            }
            // Picasso shows the default avatar until the image loads, crops it to a circle and
            // sizes it to the view.
            Picasso.with(getApplicationContext()).load(Uri.parse(iconUrl)).placeholder(R
                    .drawable.nic_touxiang).transform(new ImageTransforms.CircleTransform()).fit().into(userImage);
        }
    }

    private void releaseSubscriptions() {
        // Runtime permission checks apply from API 23 on; older versions go straight to the
        // chooser.
        if (Build.VERSION.SDK_INT > 22) {
            int hasPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // When no rationale is due, the permission is requested and the chooser is not
                // shown on this tap. When a rationale is due, a toast explains that album pictures
                // need storage access, the request is made again, and the chooser still opens.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .READ_EXTERNAL_STORAGE}, requestPermission);
                    return;
                } else {
                    Toast.makeText(this, "取消读取存储卡权限将无法选择相册中的图片", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .READ_EXTERNAL_STORAGE}, requestPermission);
                }
            }
        }
        showImageChooser();
    }

    private void showImageChooser() {
        // Built once with this activity as the click listener for both options, then reused on
        // later taps.
        if (null == chooserDialog) {
            Dialog dialog = new Dialog(this, R.style.dialog2);
            dialog.setContentView(R.layout.view_head_image_chooser);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            chooserDialog = dialog;
        }
        if (!chooserDialog.isShowing()) {
            chooserDialog.show();
        }
    }

    private void dismissImageChooser() {
        if (chooserDialog != null && chooserDialog.isShowing()) {
            chooserDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Fixed crop target: every crop writes here and uploadAvatar reads the same path, so each
        // avatar change overwrites the last one.
        final File file = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");
        // A non-empty path from ImageUtils is cropped into the fixed file; empty values and errors
        // lead to no action.
        addSubscription(ImageUtils.handleActivityResult(this, requestCode, resultCode, data).compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onNext(String s) {
                        if (!TextUtils.isEmpty(s)) {
                            //srcImagePath
                            if (requestCode == 17) {
                                String path = getExternalCacheDir() + File.separator +
                                        "camera/copyalbumimg.jpg";
                                AppUtils.copyFile(s, path);
                                startCrop(ImageUtils.getUriForFile(getContext(), new File(path)), ImageUtils.getUriForFile
                                        (getContext(), file));
                            } else {
                                final File srcImageFile = new File(s);
                                startCrop(ImageUtils.getUriForFile(getContext(), srcImageFile),
                                        ImageUtils.getUriForFile(getContext(), file));
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                }));
        // The crop result is read back from the fixed file rather than from data; data only has to
        // be non-null.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestCrop) {
                if (data != null) {
                    String cropedImagePath = file.getAbsolutePath();
                    uploadAvatar(cropedImagePath);
                } else {
                    showThrottledToast("裁剪出错,请重试");
                }
            } else if (requestCode == requestNickName) {
                if (data != null) {
                    // The edit screen returns the new name under PARAM_REAL_NAME; an empty value
                    // leaves the nickname unchanged.
                    String nickName = data.getStringExtra("PARAM_REAL_NAME");
                    if (!TextUtils.isEmpty(nickName)) {
                        TextView userDetail = (TextView) ViewHolderUtil.findView(this.rootView,
                                R.id.nick_name);
                        userDetail.setText(nickName);
                        user.setNickName(nickName);
                        saveNickName();
                    }
                }
            }
        }
    }

    /**
     * Saves the updated user field through the user service. On success it posts UserState, which
     * makes the onCreate subscriber rebind the views; failures are only logged.
     */
    private void saveNickName() {
        addSubscription(ServiceFactory.getInstance().getUserStatService().saveUser(this, user)
                .compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onNext(Void aVoid) {
                        JZApp.getEBus().post(new UserState(user));
                        logger.log("saveSignatureOrNickName succeed");
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("saveSignatureOrNickName completed");
                    }

                    @Override
                    public void onError(Throwable t) {
                        logger.log("saveSignatureOrNickName failed", t);
                    }
                }));
    }

    private void startCrop(Uri srcUri, Uri destUri) {
        // Asks an external crop activity for a 1:1 crop scaled to 250 by 250 pixels and written as
        // JPEG to destUri; the read-grant flag lets that activity open srcUri.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(srcUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
        startActivityForResult(intent, requestCrop);
    }

    private void uploadAvatar(String path) {
        final File file = new File(path);
        // File.length is 0 both for an empty file and for one that does not exist, so either case
        // stops here with a toast.
        if (file.length() == 0L) {
            Toast.makeText(UserCenterActivity.this, "获取图片失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        final JZImageView imageView = (JZImageView) ViewHolderUtil.findView(this.rootView, R.id
                .user_image);
        Uri uri = ImageUtils.getUriForFile(getContext(), file);
        // The crop always lands at the same uri, so the memory cache is skipped and the entry
        // invalidated; otherwise an older avatar cached under that uri could be shown.
        Picasso.with(getContext()).load(uri).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.nic_touxiang).transform
                (new ImageTransforms.CircleTransform()).fit().into(imageView);
        Picasso.with(getContext()).invalidate(uri);
        Toast.makeText(getApplicationContext(), "上传图片中，头像需要一会才能生效，请耐心等待...", Toast.LENGTH_LONG).show();

        final User currentUser = JZApp.getCurrentUser();
        MultipartBody.Builder
                param = new MultipartBody.Builder();
        // The cropped JPEG is sent as form part icon, with the local path as its file name.
        param.addFormDataPart("icon", path, RequestBody.create(MediaType.parse("image/jpeg"), file));
        HttpClient.post(getApplicationContext(), ApiUrls.UPLOAD_USER_IMAGE, param, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // Code 1 marks success; the new icon path is read from data.results.icon and
                // stored on the current user.
                if (response.getCode() == 1) {
                    JSONObject jo = response.getData();
                    if (jo != null) {
                        String icon = jo.optJSONObject("results").optString("icon");
                        currentUser.setIcon(icon);
                        // On success the temp crop is deleted and the user is saved through the
                        // user service. UserState is then posted, which triggers bindUser.
                        if (getApplicationContext() != null) {
                            file.delete();
                            saveUser(currentUser);
                            JZApp.getEBus().post(new UserState(user));
                            new Logger().d("send userImage success!" + response.getDesc());
                        }
                    }
                } else {
                    new Logger().d("send userImage failed!" + response.getDesc());
                }
            }
        });
    }

    /**
     * Persists the user on JZApp's worker scheduler; results and errors are ignored.
     */
    private void saveUser(User user) {
        addSubscription(ServiceFactory.getInstance().getUserStatService()
                .saveUser(getApplicationContext(), user)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onNext(Void aVoid) {

                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                }));
    }
}
