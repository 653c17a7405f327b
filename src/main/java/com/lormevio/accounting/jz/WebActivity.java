package com.lormevio.accounting.jz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.ui.ContentLoadingSmoothProgressBar;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    private String url;
    private String title;
    private ContentLoadingSmoothProgressBar progressBar;
    private TextView titleView;
    private static final String TAG = "WebActivity";
    private static final int PROGRESS_DONE = 100;
    private boolean needToken = false;
    private boolean firstRecharge = false;

    public static final String EXTRA_TITLE = "WEBPAGE_TITLE";
    public static final String EXTRA_URL = "WEBPAGE_URL";
    public static final String EXTRA_NEED_TOKEN = "WEBPAGE_NEEDTOKEN";
    public static final String EXTRA_FIRST_RECHARGE = "WEBPAGE_ISFIRST_RECHARGE";
    public static final String MIME_APK = "application/vnd.android.package-archive";

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_web);
        // Extras are read first because setWindowBackground uses the title and loadUrl below uses
        // url.
        readIntentExtras(getIntent());
        setWindowBackground();
        webView = (WebView) findViewById(R.id.alipay_web_view);
        progressBar = (ContentLoadingSmoothProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Multiple-window support is what routes the page's new-window requests to onCreateWindow
        // below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.requestFocus();
        // Caching is off both here and for the app cache, so each load fetches from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides only at exactly 100, so a load that stops short leaves it showing.
                if (newProgress == PROGRESS_DONE) {
                    progressBar.hide();
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String t) {
                super.onReceivedTitle(view, t);
                // Each page title overwrites the intent title in the toolbar.
                title = t;
                titleView.setText(title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The new window is a child WebView that never loads pages itself. Any url it is
                // asked to open goes out as an external view intent, and returning true stops the
                // child from loading it. Failures to start that intent are ignored.
                WebView childView = new WebView(WebActivity.this);
                view.addView(childView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childView);
                // The transport message must be sent for the parent WebView to hand the new window
                // over to the child.
                resultMsg.sendToTarget();
                childView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                        try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            viewIntent.setComponent(null);
                            startActivity(viewIntent);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
                return true;
            }
        });
        // Loaded after both clients are set, so the first navigation already goes through
        // WebPageClient.
        webView.loadUrl(url);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Downloads are not handled in the app; the url is offered to any app that can
                // view it, and a missing handler is only logged.
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                try {
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * A null intent leaves every field at its default: no title or url, and both flags false.
     */
    private void readIntentExtras(Intent data) {
        if (data != null) {
            title = data.getStringExtra(EXTRA_TITLE);
            url = data.getStringExtra(EXTRA_URL);
            needToken = data.getBooleanExtra(EXTRA_NEED_TOKEN, false);
            firstRecharge = data.getBooleanExtra(EXTRA_FIRST_RECHARGE, false);
        }
    }

    private void setWindowBackground() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        titleView = (TextView) findViewById(R.id.web_title);
        // Until a page reports its title, the intent title shows, or the app name when that is
        // empty.
        titleView.setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView history first and leaves the activity only when no
        // earlier page exists.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    /**
     * Gates the page-finished debug log; it follows AppConfig.DEBUG.
     */
    private static final boolean DEBUG = AppConfig.DEBUG & true;

    class WebPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("weixin://wap")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    startActivity(intent);
                } else {
                    webView.loadUrl(url);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (DEBUG) {
                Log.d(TAG, "page finish");
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the base class tears down the activity.
        webView.destroy();
        super.onDestroy();
    }

}
