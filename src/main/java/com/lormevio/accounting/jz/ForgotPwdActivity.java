/*
 * Lets a user reset a forgotten password by phone: the user first requests a verification code,
 * then submits the phone number, code and new password to the server. sendCode signs its request
 * with a timestamp. On success it sets yzmSent and starts a one-second Timer whose ticks go to
 * uiHandler, which counts countdownSeconds down and keeps the resend button disabled until it
 * reaches zero. submitReset will not run before a code has been sent, validates each field in
 * turn, and on success opens SetupPwdSuccessActivity and closes this screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.FormBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.HttpClient;
import com.lormevio.accounting.util.ResponseCallback;

import java.util.Timer;
import java.util.TimerTask;

public class ForgotPwdActivity extends BaseInputActivity implements View.OnClickListener {

	/**
	 * Appended to the password before digesting it in submitReset, so the server receives the
	 * digest of password plus this text rather than the password itself.
	 */
	private static final String WEBSITE_URL = "http://www.site.example/";

	private static final String TAG = "ForgotPwdActivity";

	/**
	 * Extra holding a phone number to prefill; read by fillPhone for both the first and any later
	 * intent.
	 */
	public static final String EXTRA_PHONE = "PARAM_PHONE";

	public static final String EXTRA_YZM = "PARAM_YZM";

	private EditText phoneEdit;

	private EditText pwdEdit;

	private EditText yzmEdit;

	private TextView resendButton;

	/**
	 * Seconds left before a new code may be requested; reset to 60 by startCountdown and lowered
	 * once per tick by uiHandler.
	 */
	private int countdownSeconds = 60;

	private Timer countdownTimer;

	private ImageView thumbImage;

	/**
	 * Set only after the server confirms that a code was sent; submitReset and verifyCode stop
	 * with a toast while it is false.
	 */
	private boolean yzmSent = false;

	/**
	 * Whether the password field currently shows plain text; it starts hidden.
	 */
	private boolean pwdVisible = false;

	private ImageView showPwdButton;

	/**
	 * Created together with the activity on the main thread, so its messages run there; the Timer
	 * thread posts message 10002 here because views may only be touched on the main thread.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10002:
				// Trace: startCountdown sets 60 and the first tick fires at once, so the button
				// reads 59s; after the sixtieth tick the value is 0, the timer is cancelled and
				// the resend label returns.
				--countdownSeconds;
				if (countdownSeconds <= 0) {
					countdownTimer.cancel();
					countdownSeconds = 0;
					resendButton.setText(getString(R.string.forgot_resend_text2));
				} else {
					resendButton.setText(countdownSeconds + "s");
				}
				// Runs after every tick so clickability follows the count: disabled while above
				// zero, enabled at zero.
				updateResendButton();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pwd);
		initViews();
		fillPhone(getIntent());
	}

	private void fillPhone(Intent intent) {
		if (intent != null) {
			String phone = intent.getStringExtra(EXTRA_PHONE);
			phoneEdit.setText(phone);
		}
	}

	/**
	 * When the activity is reused for a new intent, the phone field is refilled from that intent
	 * rather than the one seen in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		fillPhone(intent);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer and drops any tick already queued, so no message updates the resend
		// button after the activity is destroyed.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		uiHandler.removeMessages(10002);
		super.onDestroy();
	}

	@Override
	public void initViews() {
		super.initViews();
		TextView submitButton = (TextView) findViewById(R.id.forgot_submit);
		thumbImage = (ImageView) findViewById(R.id.imgThumb);
		pwdEdit = (EditText) findViewById(R.id.forgot_pwd);
		submitButton.setOnClickListener(this);
		showPwdButton = (ImageView) findViewById(R.id.imgShowPassWd);
		LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.forgot_phone_layout);
		phoneEdit = (EditText) findViewById(R.id.forgot_phone);
		yzmEdit = (EditText) findViewById(R.id.forgot_yzm);
		// The thumb image is selected while the phone or code field has focus and deselected while
		// the password field has focus.
		phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				thumbImage.setSelected(b);
			}
		});
		findViewById(R.id.ly_ShowPWd).setOnClickListener(this);
		resendButton = (TextView) findViewById(R.id.resend_btn);
		resendButton.setOnClickListener(this);
		RelativeLayout yzmLayout = (RelativeLayout) findViewById(R.id.forgot_yzm_layout);
		yzmEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				thumbImage.setSelected(b);
			}
		});
		pwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				thumbImage.setSelected(!b);
			}
		});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.forgot_submit:
			submitReset();
			break;
		case R.id.ly_ShowPWd:
			// Worked case: pwdVisible starts false, so the first click selects the icon, switches
			// to visible-password input and then sets pwdVisible to true; the next click reverses
			// each step.
			showPwdButton.setSelected(!pwdVisible);
			if (pwdVisible) {
				pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			// Keeps the cursor at the end of the text after the input type changes.
			pwdEdit.setSelection(pwdEdit.getText().length());
			pwdVisible = !pwdVisible;
			break;
		case R.id.resend_btn:
			sendCode();
			break;
		default:
			break;
		}
	}

	private void sendCode() {
		if (!checkNetwork()) {
			return;
		}
		String phoneNo = phoneEdit.getText().toString();
		if (!validatePhone(phoneNo)) {
			return;
		}
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("mobileNo", phoneNo);
		// The signature covers mobileNo, timestamp and key in that fixed order as name=value pairs
		// joined by &; the same timestamp is also sent in the form so both sides use one value.
		long timestamp = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append("mobileNo").append("=").append(phoneNo).append("&");
		sb.append("timestamp").append("=").append(timestamp).append("&");
		sb.append("key").append("=").append("YOUR_SIGN_KEY");
		String param = sb.toString();
		// The joined string is digested into signMsg; the key is part of the signed text but is
		// never added to the form itself.
		String signMsg = AppUtils.digest(param, true);
		builder.add("yzmChannelType", "0");
		builder.add("signMsg", signMsg);
		builder.add("timestamp", String.valueOf(timestamp));
		builder.add("yzmType", "14");
		showProgressDialog();
		// The progress dialog is hidden on every response; code 1 means the code was sent, and any
		// other code shows the server message or a generic error.
		HttpClient.request(this, ApiUrls.SEND_CODE_URL, builder, new ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				dismissProgressDialog();
				int code = response.getCode();
				if (code == 1) {
					if (!TextUtils.isEmpty(response.getMessage())) {
						showThrottledToast(response.getMessage());
					} else {
						showThrottledToast("验证码发送成功");
					}
					// Only a successful send unlocks submitting and starts the resend countdown.
					yzmSent = true;
					startCountdown();
				} else {
					if (TextUtils.isEmpty(response.getMessage())) {
						showThrottledToast(getString(R.string.friendly_error_toast));
					} else {
						showThrottledToast(response.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Checks the same preconditions as submitReset up to the code, then asks the server to check
	 * it; only failures are reported, and a success shows nothing.
	 */
	private void verifyCode() {
		if (!checkNetwork()) {
			return;
		}
		if (!yzmSent) {
			showCenteredToast("请先发送验证码");
			return;
		}
		String phoneNo = phoneEdit.getText().toString();
		if (!validatePhone(phoneNo)) {
			return;
		}
		String yzm = yzmEdit.getText().toString().trim();
		if (!validateCode(yzm)) {
			return;
		}
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("yzm", yzm);
		builder.add("mobileNo", phoneNo);
		showProgressDialog();
		HttpClient.request(this, ApiUrls.CHECK_CODE_URL, builder, new ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				dismissProgressDialog();
				int code = response.getCode();
				if (code != 1) {
					if (TextUtils.isEmpty(response.getMessage())) {
						showThrottledToast(getString(R.string.friendly_error_toast));
					} else {
						showThrottledToast(response.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Cancels any running timer before making a new one, so repeated sends never leave two timers
	 * ticking and the count always restarts at 60.
	 */
	private void startCountdown() {
		countdownSeconds = 60;
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// A partial wake lock is held only while the tick message is posted, and finally
				// releases it even if posting throws.
				PowerManager.WakeLock wakeLock = null;
				try {
					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
					wakeLock.acquire();
					Message msg = uiHandler.obtainMessage(10002);
					uiHandler.sendMessage(msg);
				} finally {
					if (wakeLock != null) {
						wakeLock.release();
					}
				}
			}
		};
		countdownTimer = new Timer();
		// Delay 0 and period 1000 ms: the first tick comes at once, then one each second on the
		// Timer's own thread.
		countdownTimer.schedule(timerTask, 0, 1000);
	}

	/**
	 * Uses the normal text size once the button can be clicked again and the large size while it
	 * shows the seconds left.
	 */
	private void updateResendButton() {
		if (countdownSeconds <= 0) {
			resendButton.setClickable(true);
			resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_normal_size));
		} else {
			resendButton.setClickable(false);
			resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_large_size));
		}
	}

	/**
	 * Validation stops at the first failure, in this order: network, code sent, phone, code,
	 * password; only then is the progress dialog shown and the request sent.
	 */
	private void submitReset() {
		if (!checkNetwork()) {
			return;
		}
		if (!yzmSent) {
			showCenteredToast("请先发送验证码");
			return;
		}
		String phoneNo = phoneEdit.getText().toString();
		if (!validatePhone(phoneNo)) {
			return;
		}
		String yzm = yzmEdit.getText().toString().trim();
		if (!validateCode(yzm)) {
			return;
		}
		String pwd = pwdEdit.getText().toString().trim();
		if (!validatePassword(pwd)) {
			return;
		}
		showProgressDialog();
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("cuserid", JZApp.getCurrentUser().getUserId());
		builder.add("yzm", yzm);
		builder.add("mobileNo", phoneNo);
		// The password reaches the server only as the digest of its text followed by WEBSITE_URL,
		// together with the current user's id, phone and code.
		builder.add("pwd", AppUtils.digest(pwd.trim() + WEBSITE_URL, false));
		HttpClient.request(this, ApiUrls.RESET_PWD_URL, builder, new ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				dismissProgressDialog();

				int code = response.getCode();
				if (code == 1) {
					showThrottledToast(getString(R.string.forgot_pwd_success_toast));
					// On success the success screen opens and finish removes this one, so going
					// back does not return to the form.
					Intent intent = new Intent(ForgotPwdActivity.this, SetupPwdSuccessActivity.class);
					startActivity(intent);
					finish();
				} else {
					dismissProgressDialog();
					if (TextUtils.isEmpty(response.getMessage())) {
						showThrottledToast(getString(R.string.friendly_error_toast));
					} else {
						showThrottledToast(response.getMessage());
					}
				}
			}
		});
	}
}
