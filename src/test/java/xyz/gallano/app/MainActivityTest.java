/*
 * Robolectric tests that launch MainActivity and check the loading cover laid over its WebView by
 * calling the WebView's client callbacks directly and advancing the main looper's clock. setUp
 * takes the WebView, its client and the cover's views from a freshly launched activity, so each
 * test starts from launch time with the entry page loading. The tests check that only a page under
 * the entry URL removes the cover, that a 12 second stall or a main-frame error turns the status
 * into a retry prompt, and that tapping in that state reloads the WebView.
 */
package xyz.gallano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected first URL after launch, and a prefix: a committed page such as ENTRY + "/home"
     * hides the cover, while a login page outside it does not.
     */
    private static final String ENTRY = "https://webapp.example/app";
    /**
     * Status text the cover shows when it offers a retry; compared as an exact string.
     */
    private static final String RETRY = "连接较慢，点击重试";

    private WebView webView;
    private WebViewClient client;
    private ViewGroup cover;
    private TextView status;

    /** Launches MainActivity, the launcher activity, on a device with a WebView installed. */
    public static MainActivity launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        // Set before buildActivity because setup() runs onCreate, onStart and onResume at once,
        // and the WebView is created in that pass.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Before
    public void setUp() {
        MainActivity activity = launch();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cover is taken as the last child of the content frame, so it sits on top of the
        // WebView; its child 0 is the title and child 1 the status line.
        cover = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        status = (TextView) cover.getChildAt(1);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every delayed task due within that
        // span, so timeouts can be reached exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame varies; the URL and all other fields are fixed, since the client's
        // choice depends on the frame.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(ENTRY); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void mainFrameError() {
        // A connection failure on the main frame, the case that should switch the cover to retry.
        client.onReceivedError(webView, request(true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
    }

    @Test
    public void launchLoadsEntryPageUnderCover() {
        assertEquals(ENTRY, shadowOf(webView).getLastLoadedUrl());
        assertEquals("XY View", ((TextView) cover.getChildAt(0)).getText().toString());
        assertEquals("正在打开…", status.getText().toString());
    }

    @Test
    public void onlyEntryPageHidesCover() {
        client.onPageCommitVisible(webView, "https://webapp.example/login");
        // Waits long enough for any delayed removal to run before checking that the cover is still
        // attached.
        idle(500);
        assertNotNull(cover.getParent());

        client.onPageCommitVisible(webView, ENTRY + "/home");
        idle(500);
        assertNull(cover.getParent());
    }

    @Test
    public void timeoutOffersRetryAndTapReloads() {
        // A tap before the timeout must not reload.
        cover.performClick();
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // At 11900 ms the status is still the opening text; the next 100 ms reach 12000 ms and the
        // retry prompt appears, pinning the timeout at exactly 12 seconds from launch.
        idle(11900);
        assertEquals("正在打开…", status.getText().toString());
        idle(100);
        assertEquals(RETRY, status.getText().toString());

        cover.performClick();
        // A tap in the retry state changes the status and calls reload exactly once.
        assertEquals("正在重新连接…", status.getText().toString());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A reload that stalls offers retry again after another 12 seconds.
        idle(12000);
        assertEquals(RETRY, status.getText().toString());
        cover.performClick();
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void errorPageKeepsCoverUntilRetry() {
        mainFrameError();
        // An error shows the retry prompt at once, with no wait for the timeout.
        assertEquals(RETRY, status.getText().toString());
        // The error page itself commits under the entry URL, yet the cover must stay until the
        // user retries.
        client.onPageCommitVisible(webView, ENTRY);
        idle(500);
        assertNotNull(cover.getParent());

        cover.performClick();
        // Retrying clears the error state, so the next commit of the entry page removes the cover.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onPageCommitVisible(webView, ENTRY);
        idle(500);
        assertNull(cover.getParent());
    }

    @Test
    public void subresourceErrorsAreIgnoredAndHttpErrorsOfferRetry() {
        WebResourceResponse notFound =
            new WebResourceResponse(null, null, 404, "Not Found", null, null);
        // A failed subresource leaves the status unchanged.
        client.onReceivedHttpError(webView, request(false), notFound);
        assertEquals("正在打开…", status.getText().toString());

        client.onReceivedHttpError(webView, request(true), notFound);
        assertEquals(RETRY, status.getText().toString());
    }
}
