/*
 * Shows an opaque launch cover over the Capacitor bridge's WebView until the entry page first
 * becomes visible. After a main-frame load error, or after 12 seconds, it turns the cover into a
 * tap-to-retry screen. onCreate builds the cover and posts the timeout on a main-looper Handler.
 * It also installs a BridgeWebViewClient subclass whose callbacks call hideLaunchCover or
 * showLaunchRetry. launchCover doubles as the "cover still showing" flag: it becomes null when
 * hiding starts, so later errors and timeouts do nothing.
 */
package xyz.gallano.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    /**
     * Set to null as soon as hideLaunchCover starts; the timeout, retry and error paths check it
     * first.
     */
    private LinearLayout launchCover;
    private TextView launchStatus;
    private final Handler launchHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by a main-frame error so that committing an error page cannot hide the cover; only a
     * retry tap clears it.
     */
    private boolean launchFailed;
    /**
     * Gates the tap handler; set by the timeout or by an error.
     */
    private boolean retryAvailable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 窗口背景与 WebView 底色统一为启动色 #F1F4F8。
        int launchBgColor = Color.parseColor("#F1F4F8");
        // Matching the decor view keeps a different color from showing around the content before
        // the WebView draws.
        getWindow().getDecorView().setBackgroundColor(launchBgColor);

        // 不透明覆盖层，在入口页 /app 首次提交可见后淡出移除。
        bridge.getWebView().setBackgroundColor(launchBgColor);
        launchCover = new LinearLayout(this);
        launchCover.setOrientation(LinearLayout.VERTICAL);
        launchCover.setGravity(Gravity.CENTER);
        launchCover.setBackgroundColor(launchBgColor);

        TextView launchLogo = new TextView(this);
        launchLogo.setText("XY View");
        launchLogo.setTextColor(Color.parseColor("#A87E0A"));
        launchLogo.setTextSize(32);
        launchLogo.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        launchCover.addView(launchLogo);

        launchStatus = new TextView(this);
        launchStatus.setText("正在打开…");
        launchStatus.setTextColor(Color.parseColor("#8A94A6"));
        launchStatus.setTextSize(14);
        launchStatus.setPadding(0, 28, 0, 0);
        launchCover.addView(launchStatus);
        // addContentView stacks the cover full-size above the bridge's existing content, so it
        // covers the WebView and receives taps.
        addContentView(launchCover, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        launchCover.setOnClickListener(v -> {
            // Taps before a timeout or error are ignored, so a load still in progress is not
            // restarted.
            if (!retryAvailable) return;
            // Clearing launchFailed lets the reloaded page's commit hide the cover again.
            launchFailed = false;
            retryAvailable = false;
            launchStatus.setText("正在重新连接…");
            // Restarts the 12-second timeout so a stalled reload offers retry again.
            launchHandler.removeCallbacksAndMessages(null);
            launchHandler.postDelayed(() -> {
                if (launchCover != null) {
                    retryAvailable = true;
                    launchStatus.setText("连接较慢，点击重试");
                }
            }, 12000);
            bridge.getWebView().reload();
        });

        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // 只让应用入口页移除覆盖层。
                if (!launchFailed && url.startsWith("https://webapp.example/app")) hideLaunchCover();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of subresources such as images or scripts are ignored; only the
                // document load itself shows retry.
                if (request.isForMainFrame()) showLaunchRetry();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request.isForMainFrame()) showLaunchRetry();
            }
        });

        // This first timeout does not set launchFailed, so a slow page that commits later still
        // hides the cover.
        launchHandler.postDelayed(() -> {
            if (launchCover != null) {
                retryAvailable = true;
                launchStatus.setText("连接较慢，点击重试");
            }
        }, 12000);
    }

    private void showLaunchRetry() {
        // Once hiding has started, errors from later navigations do not affect anything.
        if (launchCover == null) return;
        launchFailed = true;
        retryAvailable = true;
        launchStatus.setText("连接较慢，点击重试");
    }

    private void hideLaunchCover() {
        if (launchCover == null) return;
        launchHandler.removeCallbacksAndMessages(null);
        // The field is nulled immediately to mark the cover gone, while this local copy survives
        // the 140 ms fade.
        LinearLayout coverToHide = launchCover;
        launchCover = null;
        coverToHide.animate()
            .alpha(0)
            .setDuration(140)
            .withEndAction(() -> {
                ViewGroup parent = (ViewGroup) coverToHide.getParent();
                // Removes the cover only if it is still attached when the fade ends.
                if (parent != null) parent.removeView(coverToHide);
            })
            .start();
    }

    @Override
    public void onDestroy() {
        // Drops pending timeout runnables so none run after destruction.
        launchHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
