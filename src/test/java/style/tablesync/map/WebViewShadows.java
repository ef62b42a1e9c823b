/*
 * Robolectric shadows that give the test WebView what MainActivity and Capacitor need at start.
 * Web message listeners are reported as supported and recorded by name instead of being installed,
 * page progress reads as complete, and the service worker controller does nothing. Page reads the
 * recorded listeners to post messages, and the resetter clears them when Robolectric resets shadow
 * state, so each test sees only its own activity's bridge.
 */
package style.tablesync.map;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test-only stand-ins for the parts that the host's WebView provides and Robolectric's WebView
 * lacks. They play the WebView's part, not the app's.
 */
final class WebViewShadows {
    private WebViewShadows() {}

    /** The WebView reports web message listeners, the one feature that install() asks for. */
    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Every other feature reports as unsupported, so code gated on those features is
            // skipped.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    /** Keeps each registered web message listener by its JavaScript name. */
    @Implements(WebViewCompat.class)
    public static class Compat {
        /**
         * Static because WebViewCompat's methods are static; the last registration under a name
         * replaces any earlier one.
         */
        static final Map<String, WebViewCompat.WebMessageListener> LISTENERS = new HashMap<>();

        @Implementation
        public static void addWebMessageListener(WebView webView, String jsObjectName,
                Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
            // The origin rules are dropped, so the tests exercise only the bridge's own origin
            // checks.
            LISTENERS.put(jsObjectName, listener);
        }

        @Resetter
        public static void reset() {
            LISTENERS.clear();
        }
    }

    /** A page that has finished loading reports full progress, which Capacitor waits for. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** A plain controller that Capacitor hands its service worker client to. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Returns no settings; only accepting the client is needed here.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
