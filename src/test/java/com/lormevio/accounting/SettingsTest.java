package com.lormevio.accounting;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.lormevio.accounting.jz.AboutUsActivity;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.NotifyUpdateApkActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen of the me tab: update check and download, about, log upload, shortcut. */
public class SettingsTest extends AppTestSupport {

    /** A published newer version is offered, downloaded into the app's files, and its install prompt opens the installer. */
    @Test
    public void publishedUpdateIsOfferedDownloadedAndPromptedForInstall() throws Exception {
        File server = startServer();
        byte[] apk = "a newer apk".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(server, "public/app-9.9.9.apk").toPath(), apk);
        Files.write(new File(server, "update.json").toPath(),
                "{\"appversion\":\"9.9.9\",\"content\":\"修复问题\",\"apk\":\"app-9.9.9.apk\"}".getBytes(StandardCharsets.UTF_8));
        SetupMoreActivity setup = openSettings();
        setup.findViewById(R.id.check_update).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        final File downloaded = new File(app.getFilesDir(), "apk/9.9.9.apk");
        waitFor(() -> downloaded.exists());
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));

        NotifyUpdateApkActivity prompt = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(shows(prompt.getWindow().getDecorView(), "已下载好新版本安装包"));
        prompt.findViewById(R.id.install_now).performClick();
        Intent install = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(downloaded.getAbsolutePath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** With nothing published the check tells that there is no newer version. */
    @Test
    public void checkWithNothingPublishedSaysNoNewVersion() throws Exception {
        startServer();
        SetupMoreActivity setup = openSettings();
        setup.findViewById(R.id.check_update).performClick();
        waitFor(() -> lastToast() != null);
        assertEquals("未发现新版本~", lastToast());
    }

    /** About shows the app's name and version. */
    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        SetupMoreActivity setup = openSettings();
        setup.findViewById(R.id.about_us).performClick();
        AboutUsActivity about = next(setup);
        text(about, "记账");
        text(about, "版本 " + BaseBuildInfo.VERSION_NAME);
    }

    /** The uploaded log reaches the server as a zip holding a copy of the database. */
    @Test
    public void logUploadReachesServerAsZipWithDatabase() throws Exception {
        File server = startServer();
        SetupMoreActivity setup = openSettings();
        // Past the start-up check that main screens (this test's and earlier tests') run 2 s on: it would send the backup
        // of an upload in flight a second time.
        Thread.sleep(2500);
        setup.findViewById(R.id.log_upload).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        final File logs = new File(server, "logs");
        waitFor(() -> lastToast() != null);
        assertEquals("上传成功！", lastToast());
        File[] zips = logs.listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            ZipEntry entry = zip.getNextEntry();
            assertNotNull(entry);
            byte[] header = new byte[16];
            assertEquals(16, zip.read(header));
            assertEquals("SQLite format 3", new String(Arrays.copyOf(header, 15), StandardCharsets.US_ASCII));
        }
    }

    /** The shortcut added for the launcher opens StartActivity, which lands in the add-record screen. */
    @Test
    public void shortcutOpensAddRecordThroughLauncher() throws Exception {
        SetupMoreActivity setup = openSettings();
        setup.findViewById(R.id.fast_account).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent shortcut = null;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            }
        }
        assertEquals("记一笔快捷方式已添加", lastToast());
        assertEquals(StartActivity.class.getName(), shortcut.getComponent().getClassName());
        StartActivity start = open(shortcut);
        MainActivity main = next(start);
        AddRecordActivity add = next(main);
        assertTrue(add.findViewById(R.id.account_money).isShown());
    }

    /** From the launcher past the guide, the me tab's settings entry. */
    private SetupMoreActivity openSettings() throws Exception {
        return meTab(launch(), R.id.mine_setup);
    }
}
