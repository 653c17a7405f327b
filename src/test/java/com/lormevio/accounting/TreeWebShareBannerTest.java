/*
 * Tests drive the account tree, banner, web page and share screens through the AppTestSupport
 * helpers, such as open, next, waitFor, text and lastToast. Tests that need data first call
 * startServer, which returns the server's directory; files written there become what the app later
 * loads. A test can fix the server's date with AppServer.setToday, and clearServerDay resets it
 * after every test. Each test then checks the result on screen: tree day counts and their image,
 * help page ranks, banner image and link, web page title and address, or toasts.
 */
package com.lormevio.accounting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.lormevio.accounting.jz.AccountTreeHelpActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RegisterPhoneActivity;
import com.lormevio.accounting.jz.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The account tree's daily sign-in and help page, the web page, sharing and the me tab's banner. */
public class TreeWebShareBannerTest extends AppTestSupport {

    /**
     * Phone number for the registration in signsInOnTwoDays.
     */
    private static final String PHONE = "13800138000";

    @After
    public void clearServerDay() {
        // Runs after every test, so a day fixed by one test is not left for the next.
        AppServer.setToday(null);
    }

    /** Signed in on two days, the me tab shows 2 tree days beside the downloaded tree image. */
    @Test
    public void signsInOnTwoDays() throws Exception {
        startServer();
        AppServer.setToday("2024-03-01");
        open(new Intent(app, MainActivity.class));
        register(PHONE, "abc123");
        // Waits until the first day's sign-in is recorded before the day changes; otherwise both
        // openings could fall on the second day.
        waitFor(() -> user().getUserExtra().getTreeDays() == 1);
        // Reopening the main screen on the next server day signs in again, which should raise the
        // count from 1 to 2.
        AppServer.setToday("2024-03-02");
        final MainActivity main = open(new Intent(app, MainActivity.class));
        main.findViewById(R.id.me_layout).performClick();
        final TextView tree = main.findViewById(R.id.mine_tree);
        // The text and the left compound drawable arrive separately, so both are waited for before
        // the image is read.
        waitFor(() -> tree.getText().toString().equals("记账树（已累计2天）") && tree.getCompoundDrawables()[0] != null);
        Bitmap image = ((BitmapDrawable) tree.getCompoundDrawables()[0]).getBitmap();
        // One sampled pixel must match the served tree image's colour, which shows the drawable
        // came from the download.
        assertEquals(0xff29b6f6, image.getPixel(10, 10));
    }

    /** The me tab's tree entry opens the help page, which lists the 9 ranks. */
    @Test
    public void helpPageListsNineRanks() throws Exception {
        MainActivity main = open(new Intent(app, MainActivity.class));
        AccountTreeHelpActivity help = meTab(main, R.id.mine_tree);
        for (String rank : new String[]{"种子", "树苗", "小树", "壮树", "大树", "银树", "金树", "钻石树", "皇冠树"}) {
            text(help, rank);
        }
    }

    /** The banner that the stand-in publishes shows its image on the me tab; a tap opens its link's web page. */
    @Test
    public void bannerShowsAndOpensItsLink() throws Exception {
        File server = startServer();
        Bitmap picture = Bitmap.createBitmap(75, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xffab47bc);
        // Written at public/banner.png, the path that banner.json's imageUrl names.
        try (FileOutputStream out = new FileOutputStream(new File(server, "public/banner.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A single item with relative image and link paths, which the app resolves against the API
        // base URL, as the final assertion shows.
        Files.write(new File(server, "banner.json").toPath(), ("{\"items\":[{\"title\":\"记账有礼\","
                + "\"imageUrl\":\"/public/banner.png\",\"linkUrl\":\"/public/gift.html\"}]}").getBytes(StandardCharsets.UTF_8));
        MainActivity main = open(new Intent(app, MainActivity.class));
        main.findViewById(R.id.me_layout).performClick();
        final ViewPager banner = main.findViewById(R.id.mine_banner);
        // Waits until the pager is shown, holds exactly one page, and that page's background has
        // become a bitmap.
        waitFor(() -> banner.isShown() && banner.getChildCount() == 1 && banner.getChildAt(0).getBackground() instanceof BitmapDrawable);
        // Pixel (5, 5) must be the colour the picture was erased to, so the page shows the file
        // written above.
        assertEquals(0xffab47bc, ((BitmapDrawable) banner.getChildAt(0).getBackground()).getBitmap().getPixel(5, 5));

        banner.getChildAt(0).performClick();
        WebActivity web = next(main);
        assertEquals("记账有礼", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        // The relative linkUrl is loaded as the base URL followed by the path.
        assertEquals(ApiUrlsBase() + "/public/gift.html", shadowOf((WebView) web.findViewById(R.id.alipay_web_view)).getLastLoadedUrl());
    }

    /** Register's privacy link opens the agreement in the web page. */
    @Test
    public void privacyLinkOpensWebPage() throws Exception {
        open(new Intent(app, MainActivity.class));
        user();
        RegisterPhoneActivity reg = open(new Intent(app, RegisterPhoneActivity.class));
        reg.findViewById(R.id.privacy_clause).performClick();
        WebActivity web = next(reg);
        text(web, "用户协议");
        // The agreement loads from a fixed absolute address, not from under the API base.
        assertEquals("http://docs.acme.example/protocol.html", shadowOf((WebView) web.findViewById(R.id.alipay_web_view)).getLastLoadedUrl());
    }

    /** Sharing the app from the me tab: WeChat, Weibo and QQ each report that they are not installed. */
    @Test
    public void shareReportsClientsNotInstalled() throws Exception {
        MainActivity main = open(new Intent(app, MainActivity.class));
        main.findViewById(R.id.me_layout).performClick();
        main.findViewById(R.id.mine_share).performClick();
        // The dialog opened by the share entry is the latest one shown.
        android.app.Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.share_weixin).performClick();
        // No WeChat, Weibo or QQ client is installed in the test environment, so each button
        // answers with a toast.
        assertEquals("您还未安装微信客户端", lastToast());
        share.findViewById(R.id.share_weibo).performClick();
        assertEquals("您还未安装微博客户端", lastToast());
        share.findViewById(R.id.share_qq).performClick();
        assertEquals("您还未安装QQ客户端", lastToast());
    }

    /**
     * Base URL that relative banner links are resolved against.
     */
    private static String ApiUrlsBase() {
        return com.lormevio.accounting.util.ApiUrls.getBaseUrl();
    }
}
