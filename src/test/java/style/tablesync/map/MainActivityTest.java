/*
 * Checks what a plain start sets up: the WebView loads the local app address, a finished page is
 * told that back presses are handled natively, the content view gets its background and inset
 * padding, and the TableSyncBridge listener is registered under its name.
 */
package style.tablesync.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheWebAppAndInstallsTheBridge() {
        MainActivity activity = Page.start(null).activity;

        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://localhost", shadow.getLastLoadedUrl());

        // The client is called by hand to mark the page as finished, because Robolectric's WebView
        // loads nothing.
        shadow.getWebViewClient().onPageFinished(webView, "https://localhost/");
        assertEquals("window.TF_NATIVE_BACK = true;", shadow.getLastEvaluatedJavascript());

        View content = activity.findViewById(android.R.id.content);
        assertEquals(0xFF131617, ((ColorDrawable) content.getBackground()).getColor());
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(5, 0, 0, 0))
                .build();
        // Each side takes the larger of the system-bar and cutout insets: left is 5 from the
        // cutout rather than 1, and the other sides come from the bars.
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(5, content.getPaddingLeft());
        assertEquals(2, content.getPaddingTop());
        assertEquals(3, content.getPaddingRight());
        assertEquals(4, content.getPaddingBottom());

        assertTrue(WebViewShadows.Compat.LISTENERS.get(TableSyncBridge.NAME)
                instanceof TableSyncBridge);
    }
}
