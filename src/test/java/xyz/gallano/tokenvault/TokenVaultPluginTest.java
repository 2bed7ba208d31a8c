/*
 * Robolectric tests that reach the TokenVault plugin as the page's JavaScript would. Each call
 * builds a bridge message, posts it through the WebView's androidBridge interface, then polls the
 * last evaluated JavaScript for a reply carrying the same callbackId. setUp installs the in-memory
 * AndroidKeyStore provider before launching, and the second test removes it mid-test to force a
 * read failure.
 */
package xyz.gallano.tokenvault;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.security.Security;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.gallano.app.MainActivity;
import xyz.gallano.app.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class TokenVaultPluginTest {

    /**
     * Replies are checked as raw JSON text by substring rather than being parsed.
     */
    private static final String SUCCESS = "\"success\":true";

    private MainActivity activity;
    private WebView webView;
    /**
     * JUnit builds a new instance for each test, so ids restart at 1 in every test.
     */
    private int callbackId;

    @Before
    public void setUp() {
        // Installed before launch so the plugin can find the key store from its first call.
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = MainActivityTest.launch();
        webView = activity.getBridge().getWebView();
    }

    @After
    public void tearDown() {
        // Removing a provider that is already gone, as after the second test, does nothing.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
    }

    /** Posts a call to TokenVault as the page does; returns the reply evaluated on the WebView. */
    private String call(String method, String options) throws Exception {
        // A fresh id per call lets the loop tell this reply from any earlier one still held as the
        // last evaluated script.
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject()
            .put("callbackId", id)
            .put("pluginId", "TokenVault")
            .put("methodName", method)
            .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        // The plugin may answer from another thread, so the loop runs posted main-thread work,
        // checks, and sleeps 20 ms, giving up after about 10 seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String reply = shadowOf(webView).getLastEvaluatedJavascript();
            if (reply != null && reply.contains("\"callbackId\":\"" + id + "\"")) return reply;
            Thread.sleep(20);
        }
        throw new AssertionError("no reply to " + method);
    }

    @Test
    public void setGetAndClearTokenThroughTheBridge() throws Exception {
        assertTrue(call("setToken", "{\"token\":\"abc\"}").contains(SUCCESS));
        assertTrue(call("getToken", "{}").contains("\"token\":\"abc\""));
        Map<String, ?> raw =
            activity.getSharedPreferences("xy_token_vault", Context.MODE_PRIVATE).getAll();
        // The stored preferences must hold neither a "token" key nor the plain value, so the token
        // is kept in another form.
        assertFalse(raw.containsKey("token") || raw.containsValue("abc"));

        assertTrue(call("clearToken", "{}").contains(SUCCESS));
        assertTrue(call("getToken", "{}").contains("\"token\":null"));
        String reply = call("setToken", "{\"token\":\"\"}");
        // An empty token is refused with a failure reply instead of being stored.
        assertTrue(reply.contains("\"success\":false") && reply.contains("missing token"));
    }

    @Test
    public void withoutKeyStoreReadFailsAndClearDeletesThePrefsFile() throws Exception {
        assertTrue(call("setToken", "{\"token\":\"abc\"}").contains(SUCCESS));
        assertTrue(prefsFile().exists());
        Security.removeProvider(AndroidKeyStoreProvider.NAME);

        // With the provider gone, the stored value can no longer be read back, yet clearing still
        // succeeds and deletes the whole preferences file.
        assertTrue(call("getToken", "{}").contains("VAULT_READ_FAILED"));
        assertTrue(call("clearToken", "{}").contains(SUCCESS));
        assertFalse(prefsFile().exists());
    }

    private File prefsFile() {
        return new File(activity.getDataDir(), "shared_prefs/xy_token_vault.xml");
    }
}
