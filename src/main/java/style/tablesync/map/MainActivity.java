package style.tablesync.map;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Capacitor activity that handles the system back button natively: the page gets the
 * first chance to consume it, then WebView history, then the system.
 */
public class MainActivity extends BridgeActivity {
    /**
     * If the page has not answered within 400 ms, back is handled as if the page did not consume
     * it.
     */
    private static final long BACK_JS_TIMEOUT_MS = 400L;
    // Returns a strict boolean so that only "true" counts as consumed.
    private static final String BACK_JS =
        "(function(){try{return !!(window.__tfBack&&window.__tfBack());}catch(e){return false;}})()";

    private TableSyncBridge tsBridge;
    private final Handler backTimer = new Handler(Looper.getMainLooper());
    private boolean backPending = false;
    // Invalidates stale callbacks from earlier back presses.
    private int backSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView.setWebContentsDebuggingEnabled(false);

        // Edge-to-edge: pad the content view by the system bar and cutout insets.
        View content = findViewById(android.R.id.content);
        content.setBackgroundColor(0xFF131617);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming the insets here keeps child views from applying the same padding again.
            return WindowInsetsCompat.CONSUMED;
        });

        installBackHandler();
        tsBridge = new TableSyncBridge(this, bridge.getWebView());
        tsBridge.install();
        tsBridge.receive(getIntent());

        // Tell each loaded page that back navigation is handled natively.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                webView.evaluateJavascript("window.TF_NATIVE_BACK = true;", null);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent() calls return this intent rather than the launch one.
        setIntent(intent);
        // Null until onCreate has created the bridge.
        if (tsBridge != null) tsBridge.receive(intent);
    }

    private void installBackHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack(this);
            }
        });
    }

    private void handleBack(final OnBackPressedCallback callback) {
        final WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) {
            passBackToSystem(callback);
            return;
        }
        // A press that arrives while the page is still answering is ignored, so one back gesture
        // never triggers two navigations.
        if (backPending) return;
        backPending = true;
        final int seq = ++backSeq;
        // Fallback if the page does not answer in time.
        final Runnable timeout = () -> {
            // Whichever of the timeout and the script reply runs first clears backPending, so the
            // other does nothing; the sequence check also discards leftovers from an earlier
            // press.
            if (backPending && seq == backSeq) {
                backPending = false;
                historyBackOrSystem(webView, callback);
            }
        };
        backTimer.postDelayed(timeout, BACK_JS_TIMEOUT_MS);
        webView.evaluateJavascript(BACK_JS, value -> {
            if (backPending && seq == backSeq) {
                backPending = false;
                backTimer.removeCallbacks(timeout);
                // The reply is JSON-encoded, so a page that consumed back yields exactly "true";
                // "false", null or anything else falls through to history.
                if (!"true".equals(value)) historyBackOrSystem(webView, callback);
            }
        });
    }

    private void historyBackOrSystem(WebView webView, OnBackPressedCallback callback) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            passBackToSystem(callback);
        }
    }

    // Temporarily disables this callback so the dispatcher falls through to the default handling.
    private void passBackToSystem(OnBackPressedCallback callback) {
        callback.setEnabled(false);
        try {
            getOnBackPressedDispatcher().onBackPressed();
        } finally {
            // Re-enabled in finally so later presses still reach handleBack even if the default
            // dispatch throws.
            callback.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        // Drop pending back timeouts so they don't run after the activity is gone.
        backTimer.removeCallbacksAndMessages(null);
        if (tsBridge != null) tsBridge.shutdown();
        super.onDestroy();
    }
}
