/*
 * Starts MainActivity through Robolectric and plays the page's side of the bridge. post hands a
 * message straight to the registered listener as though it came from a given origin and frame, and
 * each Frame records what the bridge sends back. command, reply and await send a message, then
 * pump the main looper until the reply with the matching id appears, because some replies are
 * produced on another thread and arrive later.
 */
package style.tablesync.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's part in tests: starts MainActivity as Android does and sends commands to the
 * TableSyncNative listener that the running activity installed, through one frame per proxy.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** The local page's main frame. */
    final Frame local = new Frame();

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * launch may be null for a plain start; setup() drives the activity through create and resume.
     */
    static Page start(Intent launch) {
        // Capacitor checks the WebView's version; Robolectric's WebView has no package.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        // Set before the activity is built so that the version check finds a package.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new Page(Robolectric.buildActivity(MainActivity.class, launch).setup());
    }

    /** What one frame's JavaScriptReplyProxy received. */
    static final class Frame extends JavaScriptReplyProxy {
        /**
         * Synchronized because the bridge may post replies from another thread while the test
         * reads them.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void postMessage(String message) {
            messages.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            throw new AssertionError("the bridge answers in strings");
        }
    }

    void post(String origin, boolean mainFrame, Frame frame, String message) {
        // The listener is looked up on every post from what the activity registered through
        // WebViewCompat, so messages reach the running bridge instance.
        TableSyncBridge listener = (TableSyncBridge) WebViewShadows.Compat.LISTENERS.get(
                TableSyncBridge.NAME);
        assertNotNull("TableSyncNative is registered", listener);
        listener.onPostMessage(activity.getBridge().getWebView(), new WebMessageCompat(message),
                Uri.parse(origin), mainFrame, frame);
    }

    /** Sends a command from the local page's main frame and waits for the reply to its id. */
    JSONObject command(String json) {
        // Counted before posting, so an earlier reply that reused the same id is not mistaken for
        // this one.
        int before = local.messages.size();
        post(TableSyncBridge.LOCAL_ORIGIN, true, local, json);
        try {
            return reply(local, before, new JSONObject(json).getString("id"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the first message after index {@code from} that answers {@code id}. */
    static JSONObject reply(Frame frame, int from, String id) {
        // find runs once as the wait condition and again to return the match, which is still
        // present because messages are only ever appended.
        await(() -> find(frame, from, id) != null);
        return find(frame, from, id);
    }

    private static JSONObject find(Frame frame, int from, String id) {
        // The lock is held while iterating, as Collections.synchronizedList requires for
        // iteration.
        synchronized (frame.messages) {
            for (String message : frame.messages.subList(from, frame.messages.size())) {
                try {
                    JSONObject reply = new JSONObject(message);
                    // Messages without an id are skipped, and a message that is not JSON fails the
                    // test.
                    if (id.equals(reply.optString("id", null))) return reply;
                } catch (JSONException e) {
                    throw new AssertionError("not JSON: " + message, e);
                }
            }
        }
        return null;
    }

    /** Runs the main looper until {@code done} holds; shares and saves end on the io thread. */
    static void await(BooleanSupplier done) {
        // 500 rounds of idling plus a 10 ms sleep come to about five seconds, which matches the
        // failure message.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("waited 5 s", done.getAsBoolean());
    }
}
