/*
 * Serves JSON commands that the page posts through the web message listener. onPostMessage checks
 * the sender, then dispatches by op to helpers that save a document through the system picker,
 * send share intents, check or open family packages, drain queued incoming shares, add accepted
 * origins and change window settings. Incoming shares take the other path: receive reads them on
 * the single io thread into the inbox, and announce pings the last local-origin proxy so the page
 * can fetch them with an inbox command. install must run while the activity can still register for
 * results. Only one save may be pending between launch and result.
 */
package style.tablesync.map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between the web page and Android sharing, saving and screen
 * features, registered as the {@code TableSyncNative} web message listener.
 *
 * Commands arrive as JSON `{ id, op, ...args }` and answer the same way
 * (`{ id, ok, ...result }`). Only main-frame messages from the local origin
 * or from origins added by a `trust` command (sent from the local origin) are
 * served. Payloads are limited to 25&nbsp;MiB.
 */
final class TableSyncBridge implements WebViewCompat.WebMessageListener {
    /**
     * The page sees the injected object under this name; install registers the listener with it.
     */
    static final String NAME = "TableSyncNative";
    /**
     * 25 * 1024 * 1024 = 26,214,400. It caps stream bytes and save and share payloads, and it caps
     * shared text counted in characters.
     */
    static final int MAX_BYTES = 25 * 1024 * 1024;
    /**
     * sendTo, installed and store act only on package names that start with this prefix.
     */
    static final String FAMILY_PREFIX = "style.tablesync.";
    static final String LOCAL_ORIGIN = "https://localhost";

    private final ComponentActivity activity;
    private final WebView webView;
    private final Set<String> trusted = Collections.synchronizedSet(new java.util.HashSet<>());
    // Shared files and text waiting for the page to drain them.
    private final java.util.List<JSONObject> inbox =
            Collections.synchronizedList(new java.util.ArrayList<>());
    // Reading shared files and writing saved ones runs off the UI thread.
    private final java.util.concurrent.ExecutorService io =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Set by install; save calls launch on it, so install has to come first.
     */
    private ActivityResultLauncher<Intent> saveLauncher;
    /**
     * Reply proxy of the latest main-frame message from the local origin. Until one arrives,
     * announce does nothing and items simply wait in the inbox.
     */
    private JavaScriptReplyProxy localProxy;

    /**
     * Carries what onSaveResult needs once the picker returns: the request id to echo, the bytes
     * to write and the proxy to answer through.
     */
    private static final class PendingSave {
        final String id;
        final byte[] bytes;
        final JavaScriptReplyProxy reply;
        PendingSave(String id, byte[] bytes, JavaScriptReplyProxy reply) {
            this.id = id;
            this.bytes = bytes;
            this.reply = reply;
        }
    }

    /**
     * Non-null from just before launch until onSaveResult or a failed launch clears it. While it
     * is set, save answers "busy".
     */
    private PendingSave pendingSave;

    TableSyncBridge(ComponentActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * The "*" allow-list lets every origin reach onPostMessage, where the real origin check
     * happens. If the WebView lacks the listener feature, the launcher is still registered but the
     * page gets no bridge object.
     */
    void install() {
        saveLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSaveResult(result.getResultCode(), result.getData()));
        if (webView != null && WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                    webView, NAME, Collections.singleton("*"), this);
        }
    }

    /**
     * Lets queued reads and writes finish, then ends the io thread; called when the activity is
     * destroyed, so recreations leave no threads behind.
     */
    void shutdown() {
        // Tasks already queued still run. A later execute, for example from receive, would be
        // rejected by the executor with an exception.
        io.shutdown();
    }

    /**
     * Picks up an incoming share / open. Shared text and the contents of the
     * shared streams are read on the io thread and queued in the inbox
     * ({@link #readUri}); the page is then told that items are waiting.
     */
    void receive(Intent intent) {
        // Intents with no action, or with an action other than send, send-multiple or view, return
        // here before the activity intent is reset.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        java.util.List<Uri> streams = new java.util.ArrayList<>();
        String text = null;
        if (Intent.ACTION_SEND.equals(action)) {
            text = intent.getStringExtra(Intent.EXTRA_TEXT);
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) streams.add(one);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            java.util.ArrayList<Uri> many =
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) streams.addAll(many);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            if (intent.getData() != null) streams.add(intent.getData());
        } else {
            return;
        }
        // readUri uses this only when the content resolver reports no type for a stream.
        String hintedType = intent.getType();
        // The intent action is one-shot. Reset so an activity recreation does
        // not queue the same payload again.
        activity.setIntent(new Intent(Intent.ACTION_MAIN));
        // text is assigned in more than one branch, so the lambda needs this effectively final
        // copy.
        final String capturedText = text;
        io.execute(() -> {
            if (capturedText != null && !capturedText.isEmpty()) {
                JSONObject item = new JSONObject();
                put(item, "name", "shared text");
                put(item, "mime", "text/plain");
                // Text over the cap is still queued, with empty text and error "too-large", so the
                // page learns that something was shared.
                put(item, "text", capturedText.length() > MAX_BYTES ? "" : capturedText);
                if (capturedText.length() > MAX_BYTES) put(item, "error", "too-large");
                inbox.add(item);
            }
            // Each stream yields one item, with content or an error, in intent order after any
            // text item.
            for (Uri stream : streams) inbox.add(readUri(stream, hintedType));
            // Runs even when nothing was queued, for example a send with empty text and no stream.
            announce();
        });
    }

    /**
     * Builds one inbox item from name and mime, then adds bytes plus either a base64 dataUrl (for
     * image types) or UTF-8 text. On any failure it sets error and leaves the content out.
     */
    private JSONObject readUri(Uri uri, String hintedType) {
        JSONObject item = new JSONObject();
        ContentResolver resolver = activity.getContentResolver();
        String name = displayName(uri);
        String mime = resolver.getType(uri);
        // Falls back to the intent's type, then to a generic binary type, so mime is never null
        // when startsWith is called below.
        if (mime == null) mime = hintedType != null ? hintedType : "application/octet-stream";
        put(item, "name", name);
        put(item, "mime", mime);
        try (java.io.InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                put(item, "error", "failed");
                return item;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            int total = 0;
            // read returns -1 at end of stream. The > 0 test also stops on 0, which a blocking
            // stream returns only for an empty buffer.
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The check runs before the write, so at most MAX_BYTES are ever buffered. A
                // stream of exactly 26,214,400 bytes passes; one byte more yields "too-large",
                // with name and mime but no bytes field.
                if (total > MAX_BYTES) {
                    put(item, "error", "too-large");
                    return item;
                }
                out.write(buf, 0, n);
            }
            byte[] bytes = out.toByteArray();
            put(item, "bytes", bytes.length);
            // A base64 data URL is about four thirds the size of the raw bytes. Non-image types
            // are decoded as UTF-8, and malformed sequences become replacement characters.
            if (mime.startsWith("image/")) {
                put(item, "dataUrl", "data:" + mime + ";base64,"
                        + Base64.encodeToString(bytes, Base64.NO_WRAP));
            } else {
                put(item, "text", new String(bytes, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure, including a SecurityException from a revoked grant or an I/O error,
            // maps to "failed"; name and mime stay set.
            put(item, "error", "failed");
        }
        return item;
    }

    /**
     * Tries the provider's DISPLAY_NAME column first, then the URI's last path segment, then
     * "file". A URI ending in /docs/42 with no display name gives "42".
     */
    private String displayName(Uri uri) {
        String name = null;
        try (Cursor cursor = activity.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) {
            // The name is cosmetic; fall back to the last path segment.
        }
        if (name == null) name = uri.getLastPathSegment();
        return name != null ? name : "file";
    }

    // Tells the local page that inbox items are waiting; without a page they stay queued.
    private void announce() {
        // Read once into a local, so the UI task posts to the same proxy even if onPostMessage
        // replaces the field meanwhile.
        JavaScriptReplyProxy target = localProxy;
        if (target == null) return;
        // announce is called from the io thread, but reply proxies must be used on the UI thread.
        activity.runOnUiThread(() -> {
            try {
                // The ping carries no id, which sets it apart from command answers; the page
                // fetches the items with an inbox command.
                target.postMessage("{\"op\":\"incoming\"}");
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Steps run in a fixed order: normalize the origin, parse the message, check frame and origin,
     * record the local proxy, then dispatch. A message that is not JSON gets no reply; JSON from a
     * rejected frame or origin gets error "origin".
     */
    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                              boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Trailing slashes are stripped so the origin compares equal to LOCAL_ORIGIN and to the
        // slash-free strings that trust stores.
        String origin = sourceOrigin == null ? "" : sourceOrigin.toString();
        while (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        JSONObject request;
        try {
            request = new JSONObject(message.getData() == null ? "" : message.getData());
        } catch (JSONException e) {
            return; // not a command
        }
        // A missing id becomes an empty string, which is echoed in every answer, including
        // rejections.
        String id = request.optString("id", "");
        boolean loadedOwnOrigin = LOCAL_ORIGIN.equals(origin);
        // Subframes are refused even when they come from the local origin.
        if (!isMainFrame || (!loadedOwnOrigin && !trusted.contains(origin))) {
            answer(replyProxy, fail(id, "origin"));
            return;
        }
        // Only local-origin messages replace the announce target. A trusted origin never receives
        // "incoming" pings, but it can still drain the inbox.
        if (loadedOwnOrigin) localProxy = replyProxy;
        String op = request.optString("op", "");
        try {
            switch (op) {
                case "save":
                    // save and screen reply later, from a callback or the UI thread, so they get
                    // the proxy instead of returning an answer.
                    save(request, id, replyProxy);
                    break;
                case "share":
                    answer(replyProxy, share(request, id));
                    break;
                case "sendTo":
                    answer(replyProxy, sendTo(request, id));
                    break;
                case "installed":
                    answer(replyProxy, installed(request, id));
                    break;
                case "store":
                    answer(replyProxy, store(request, id));
                    break;
                case "inbox":
                    answer(replyProxy, drain(id));
                    break;
                case "trust":
                    // A trusted non-local origin gets "origin" here, so only the local page can
                    // add to the trusted set.
                    answer(replyProxy, loadedOwnOrigin
                            ? trust(request, id) : fail(id, "origin"));
                    break;
                case "screen":
                    screen(request, id, replyProxy);
                    break;
                default:
                    answer(replyProxy, fail(id, "bad-request"));
            }
        } catch (Exception e) {
            // Catches exceptions thrown by the synchronous helpers, such as startActivity or cache
            // writes in buildSend. The deferred parts of save and screen handle their own errors.
            answer(replyProxy, fail(id, "failed"));
        }
    }

    private void save(JSONObject request, String id, JavaScriptReplyProxy reply) {
        // create_document shows the system's save UI -- one at a time.
        if (pendingSave != null) {
            answer(reply, fail(id, "busy"));
            return;
        }
        // The payload is either UTF-8 text or a base64 data URL, the same format as shared file
        // payloads.
        byte[] bytes = payloadBytes(request);
        if (bytes == null) {
            answer(reply, fail(id, "bad-request"));
            return;
        }
        if (bytes.length > MAX_BYTES) {
            answer(reply, fail(id, "too-large"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(request.optString("mime", "application/json"));
        intent.putExtra(Intent.EXTRA_TITLE, safeName(
                request.optString("name", "tablesync.json")));
        // Set before launch so the result callback can find it, and cleared again if no activity
        // handles create-document.
        pendingSave = new PendingSave(id, bytes, reply);
        try {
            saveLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            pendingSave = null;
            answer(reply, fail(id, "no-picker"));
        }
    }

    /**
     * Takes and clears the pending save first, so a new save can start while this one's bytes are
     * written. A result with no pending save is dropped.
     */
    private void onSaveResult(int result, Intent data) {
        PendingSave pending = pendingSave;
        pendingSave = null;
        if (pending == null) return;
        Uri uri = data != null ? data.getData() : null;
        // A cancelled or empty result answers ok false with cancelled true and no error field, so
        // the page can tell it from a write failure.
        if (result != Activity.RESULT_OK || uri == null) {
            JSONObject cancelled = new JSONObject();
            put(cancelled, "id", pending.id);
            put(cancelled, "ok", false);
            put(cancelled, "cancelled", true);
            answer(pending.reply, cancelled);
            return;
        }
        io.execute(() -> {
            JSONObject ack = new JSONObject();
            put(ack, "id", pending.id);
            try (OutputStream out = activity.getContentResolver()
                    .openOutputStream(uri, "wt")) {
                if (out == null) throw new IllegalStateException("no stream");
                out.write(pending.bytes);
                put(ack, "ok", true);
                put(ack, "bytes", pending.bytes.length);
            } catch (Exception e) {
                put(ack, "ok", false);
                put(ack, "error", "failed");
            }
            // The write ran on the io thread; the answer goes back on the UI thread, where the
            // proxy is used.
            activity.runOnUiThread(() -> answer(pending.reply, ack));
        });
    }

    /**
     * Answers ok once the chooser starts, not after the user picks a target. The read grant is
     * added to the chooser as well, so it reaches the chosen app.
     */
    private JSONObject share(JSONObject request, String id) throws Exception {
        Intent send = buildSend(request);
        if (send == null) return fail(id, "bad-request");
        Intent chooser = Intent.createChooser(send, request.optString("title", null));
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(chooser);
        return ok(id);
    }

    private JSONObject sendTo(JSONObject request, String id) throws Exception {
        String target = request.optString("package", "");
        // Any other package gets "not-family" before anything is checked or started.
        if (!target.startsWith(FAMILY_PREFIX)) return fail(id, "not-family");
        JSONObject ack = ok(id);
        // If the package is missing, or it has no activity for the send, this falls back to the
        // store; "via" tells the page which path ran. A malformed request gives "bad-request" only
        // when the package is installed.
        if (isInstalled(target)) {
            Intent send = buildSend(request);
            if (send == null) return fail(id, "bad-request");
            send.setPackage(target);
            try {
                activity.startActivity(send);
                put(ack, "via", "app");
                return ack;
            } catch (ActivityNotFoundException ignored) {
                // No handler in that package -- fall through to the store.
            }
        }
        // If neither store intent can be started, the exception reaches onPostMessage and is
        // answered as "failed".
        openStore(target);
        put(ack, "via", "store");
        return ack;
    }

    /**
     * Returns, in the order asked, the names that carry the prefix and resolve as installed. Other
     * names are dropped without being looked up, and a missing array gives an empty list.
     */
    private JSONObject installed(JSONObject request, String id) {
        JSONArray asked = request.optJSONArray("packages");
        JSONArray found = new JSONArray();
        if (asked != null) {
            for (int i = 0; i < asked.length(); i++) {
                String name = asked.optString(i, "");
                if (name.startsWith(FAMILY_PREFIX) && isInstalled(name)) found.put(name);
            }
        }
        JSONObject ack = ok(id);
        put(ack, "packages", found);
        return ack;
    }

    private JSONObject store(JSONObject request, String id) {
        String target = request.optString("package", "");
        if (!target.startsWith(FAMILY_PREFIX)) return fail(id, "not-family");
        openStore(target);
        return ok(id);
    }

    /**
     * Copies and clears under the list's own lock, the one that synchronizedList also uses. An
     * item the io thread adds therefore lands in this answer or the next, never lost and never
     * sent twice.
     */
    private JSONObject drain(String id) {
        JSONArray items = new JSONArray();
        synchronized (inbox) {
            for (JSONObject entry : inbox) items.put(entry);
            inbox.clear();
        }
        JSONObject ack = ok(id);
        put(ack, "items", items);
        return ack;
    }

    private JSONObject trust(JSONObject request, String id) {
        Uri origin = Uri.parse(request.optString("origin", ""));
        String scheme = origin.getScheme();
        // Only http(s) origins with a host and no path are accepted; they are
        // stored as scheme://host[:port].
        if (origin.getHost() == null
                || (!"http".equals(scheme) && !"https".equals(scheme))
                || (origin.getPath() != null && !origin.getPath().isEmpty()
                    && !"/".equals(origin.getPath()))) {
            return fail(id, "bad-request");
        }
        // Uri.getPort returns -1 when no port is given, so the port part is then left out.
        String normalized = scheme + "://" + origin.getHost()
                + (origin.getPort() > 0 ? ":" + origin.getPort() : "");
        trusted.add(normalized);
        JSONObject ack = ok(id);
        put(ack, "origin", normalized);
        return ack;
    }

    /**
     * All window changes run on the UI thread. Each key applies only when it is present, so one
     * request can change a single setting, and the answer is sent after all of them.
     */
    private void screen(JSONObject request, String id, JavaScriptReplyProxy reply) {
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            if (request.has("keepOn")) {
                if (request.optBoolean("keepOn")) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
            if (request.has("brightness")) {
                // Negative, NaN or non-numeric values return to system brightness; anything else
                // is clamped to 0.01..1.0. So 0 becomes 0.01, 1.7 becomes 1.0, and -1 means
                // system.
                double level = request.optDouble("brightness", -1.0);
                WindowManager.LayoutParams params = window.getAttributes();
                params.screenBrightness = level < 0 || Double.isNaN(level)
                        ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                        : (float) Math.max(0.01, Math.min(1.0, level));
                window.setAttributes(params);
            }
            if (request.has("immersive")) {
                WindowInsetsControllerCompat controller =
                        WindowCompat.getInsetsController(window, window.getDecorView());
                if (request.optBoolean("immersive")) {
                    // Swiping shows the bars for a while, after which they hide again.
                    controller.setSystemBarsBehavior(
                            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(WindowInsetsCompat.Type.systemBars());
                } else {
                    controller.show(WindowInsetsCompat.Type.systemBars());
                }
            }
            if (request.has("orientation")) {
                // Any value except landscape or portrait, including "auto", clears the orientation
                // lock. The sensor variants allow either direction of the chosen orientation.
                String orientation = request.optString("orientation", "auto");
                activity.setRequestedOrientation("landscape".equals(orientation)
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : "portrait".equals(orientation)
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            answer(reply, ok(id));
        });
    }

    /** Builds the share intent, copying an outgoing file into the cache. */
    private Intent buildSend(JSONObject request) throws Exception {
        JSONObject file = request.optJSONObject("file");
        boolean hasText = request.has("text");
        String text = hasText ? request.optString("text", "") : null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (request.has("title")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, request.optString("title"));
        }
        if (file != null) {
            byte[] bytes = payloadBytes(file);
            if (bytes == null || bytes.length > MAX_BYTES) return null;
            File dir = new File(activity.getCacheDir(), "share");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            File out = new File(dir, safeName(file.optString("name", "tablesync.json")));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(bytes);
            }
            // The authority is the package name plus ".fileprovider". getUriForFile throws if no
            // provider with that authority covers the file, and the caller reports that as
            // "failed".
            Uri uri = FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".fileprovider", out);
            intent.setType(file.optString("mime", "application/json"));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant goes through ClipData as well as EXTRA_STREAM.
            intent.setClipData(ClipData.newRawUri(out.getName(), uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With a file, any text goes along as EXTRA_TEXT next to the stream; without one, the
            // intent is a plain text share.
            if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        } else if (text != null) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            return null;
        }
        return intent;
    }

    /**
     * A "text" key wins even when dataUrl is also present. A data URL needs ";base64" just before
     * the first comma; a URL without it, or with bad base64, returns null.
     */
    private static byte[] payloadBytes(JSONObject payload) {
        if (payload.has("text")) {
            return payload.optString("text", "").getBytes(StandardCharsets.UTF_8);
        }
        String url = payload.optString("dataUrl", "");
        int comma = url.indexOf(',');
        if (url.startsWith("data:") && comma >= 0
                && url.substring(0, comma).endsWith(";base64")) {
            try {
                return Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A name that can't be resolved, including a package this app can't see, counts as not
     * installed.
     */
    private boolean isInstalled(String packageName) {
        try {
            PackageManager pm = activity.getPackageManager();
            // API 33 and later use the PackageInfoFlags overload; older releases use the int-flag
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName,
                        PackageManager.PackageInfoFlags.of(0));
            } else {
                pm.getPackageInfo(packageName, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tries the market: scheme first and falls back to the store's web page. If the second start
     * also fails, the exception goes to the caller.
     */
    private void openStore(String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ignored) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Replaces control characters, path separators and other reserved
     * characters with '_', prefixes empty or dot-leading names with
     * "tablesync", and keeps at most the last 120 characters.
     */
    static String safeName(String name) {
        // "../a:b.json" becomes ".._a_b.json" and then, since it starts with a dot,
        // "tablesync.._a_b.json". Trimming happens after replacement.
        String safe = (name == null ? "" : name)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (safe.isEmpty() || safe.startsWith(".")) safe = "tablesync" + safe;
        // Keeping the tail keeps the file extension when long names are cut.
        return safe.length() > 120 ? safe.substring(safe.length() - 120) : safe;
    }

    private static JSONObject ok(String id) {
        JSONObject ack = new JSONObject();
        put(ack, "id", id);
        put(ack, "ok", true);
        return ack;
    }

    private static JSONObject fail(String id, String error) {
        JSONObject ack = new JSONObject();
        put(ack, "id", id);
        put(ack, "ok", false);
        put(ack, "error", error);
        return ack;
    }

    /**
     * JSONException is thrown only for a null key or non-finite numbers; no caller passes a null
     * key.
     */
    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Every reply goes through here, including answers from io work after it returns to the UI
     * thread. A null proxy is ignored.
     */
    private static void answer(JavaScriptReplyProxy reply, JSONObject ack) {
        if (reply == null) return;
        try {
            reply.postMessage(ack.toString());
        } catch (Exception ignored) {
            // The page may be gone by now.
        }
    }
}
