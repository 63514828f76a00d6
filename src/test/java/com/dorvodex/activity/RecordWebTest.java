/*
 * Covers RecordActivity and WebViewActivity. Records are written as JSON into the app_config
 * preferences, and the list is checked after it opens and after a pull-to-refresh. Robolectric
 * loads no real pages, so the web screen's WebViewClient, WebChromeClient and DownloadListener are
 * fetched from ShadowWebView and called directly. How back presses end depends on how the screen
 * was started. Opened from the main screen, it leaves at the first page; opened with a plain url
 * intent, it asks for a second press.
 */
package com.dorvodex.activity;

import static com.dorvodex.activity.ScreensTest.open;
import static com.dorvodex.activity.ScreensTest.started;
import static com.dorvodex.activity.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvodex.AppHarness;
import com.dorvodex.R;
import com.dorvodex.config.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The red-packet records and the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordWebTest {

    private static final String PAGE = "http://web.example/treasure";
    private static final String APK = "http://web.example/qhb.apk?v=1";

    /**
     * Reads a TextView inside the index-th child. RecyclerView children are only the rows laid
     * out, and all of them fit here.
     */
    private static String row(RecyclerView rv, int index, int id) {
        return ((TextView) rv.getChildAt(index).findViewById(id)).getText().toString();
    }

    @Test
    public void storedRecordsShowNewestFirstAndRefresh() {
        MainActivity2 main = AppHarness.startApp();
        SharedPreferences prefs = main.getSharedPreferences("app_config", 0);
        // Money is stored in hundredths of a yuan: 250 is shown as 2.5元.
        String two = "{\"name\":\"A\",\"money\":120,\"time\":1000},{\"name\":\"B\",\"money\":250,\"time\":2000}";
        prefs.edit().putString("hbRecords", "[" + two + "]").commit();
        main.findViewById(R.id.record_btn).performClick();
        RecordActivity a = open(RecordActivity.class);
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.record_rv);
        assertEquals(2, rv.getChildCount());
        // B has the later time (2000 against 1000), so newest-first puts it at index 0.
        assertEquals("B", row(rv, 0, R.id.name_tv));
        assertEquals("2.5元", row(rv, 0, R.id.money_tv));
        // a third record is stored; the user pulls to refresh
        prefs.edit().putString("hbRecords", "[" + two + ",{\"name\":\"C\",\"money\":5,\"time\":3000}]").commit();
        SwipeRefreshLayout srl = (SwipeRefreshLayout) a.findViewById(R.id.record_srl);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        // Refreshing ends once the records are reloaded, and C (time 3000) now heads the list.
        assertFalse(srl.isRefreshing());
        assertEquals(3, rv.getChildCount());
        assertEquals("C", row(rv, 0, R.id.name_tv));
    }

    @Test
    public void treasurePageWalksHistoryThenLeaves() throws Exception {
        MainActivity2 main = AppHarness.startApp();
        ((JSONObject) ReflectionHelpers.getField(AppConfig.getInstance(main), "data")).put("treasureUrl", PAGE);
        AppHarness.mainController.pause().resume();
        main.findViewById(R.id.record_btn).performClick();
        WebViewActivity a = open(WebViewActivity.class);
        assertEquals("红包夺宝", text(a, R.id.name_tv));
        WebView wv = (WebView) a.findViewById(R.id.main_wv);
        ShadowWebView sw = shadowOf(wv);
        assertEquals(PAGE, sw.getLastLoadedUrl());
        // the page loads and the user follows a link
        sw.getWebViewClient().onPageStarted(wv, PAGE, null);
        sw.pushEntryToHistory(PAGE);
        sw.pushEntryToHistory(PAGE + "/next");
        // With two history entries, back steps one page back instead of leaving.
        a.onBackPressed();
        assertEquals(PAGE, wv.getUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();    // first page; this caller passes isExit: no question
        assertTrue(a.isFinishing());
    }

    @Test
    public void fullscreenVideoAgainHoldsOnlyTheNewView() {
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class,
                ScreensTest.to(WebViewActivity.class).putExtra("url", PAGE)).setup().get();
        WebChromeClient chrome = shadowOf((WebView) a.findViewById(R.id.main_wv)).getWebChromeClient();
        // A custom view enters fullscreen, and the back press after it leaves fullscreen.
        chrome.onShowCustomView(new View(a), null);
        a.onBackPressed();    // leaves fullscreen
        View second = new View(a);
        chrome.onShowCustomView(second, null);
        FrameLayout video = (FrameLayout) a.findViewById(R.id.video_fl);
        // The container must hold only the second view; if leaving fullscreen had kept the first,
        // the count would be 2.
        assertEquals(1, video.getChildCount());
        assertEquals(second, video.getChildAt(0));
    }

    @Test
    public void pageDownloadDialogAndAskBeforeLeaving() {
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class,
                ScreensTest.to(WebViewActivity.class).putExtra("url", PAGE)).setup().get();
        DownloadListener dl = shadowOf((WebView) a.findViewById(R.id.main_wv)).getDownloadListener();
        // 2621440 bytes is 2621440 / 1048576 = 2.5 MB, the size text checked below. The shown name
        // is the last path segment without the ?v=1 query.
        dl.onDownloadStart(APK, "", "", "", 2621440);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("qhb.apk", ((TextView) d.findViewById(R.id.download_name_tv)).getText().toString());
        assertEquals("2.5MB", ((TextView) d.findViewById(R.id.download_size_tv)).getText().toString());
        // The save path shown is the app's external download folder.
        assertEquals(a.getExternalFilesDir("download").getAbsolutePath(),
                ((TextView) d.findViewById(R.id.download_path_tv)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming enqueues exactly one DownloadManager request.
        assertEquals(1, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // Starting the same URL again while it runs only toasts, with no second dialog.
        dl.onDownloadStart(APK, "", "", "", 2621440);
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
        // done: the manifest's receiver opens the file
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(a.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertEquals("file", started().getData().getScheme());
        // Opened with a plain url intent, the first back press only warns and the second one
        // finishes.
        a.onBackPressed();
        assertEquals("再按一次返回键退出程序！", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
