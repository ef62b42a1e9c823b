/*
 * Drives the bridge's commands from the local page and checks their effects on the activity:
 * saving through the create-document picker, sharing through the chooser, sending to or listing
 * sibling packages, extending trust to other origins, and applying screen settings. Most commands
 * go through Page.command, which posts from the local main frame and waits for the reply with the
 * same id. Saves are posted directly instead and are completed by answering the started picker
 * with receiveResult. Messages use single quotes, which org.json's parser accepts.
 */
package style.tablesync.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private Page page;
    private ShadowActivity started;

    @Before
    public void start() {
        page = Page.start(null);
        started = shadowOf(page.activity);
    }

    /**
     * Sends a command and returns its error field, so a failure code can be compared in one line.
     */
    private String error(String json) {
        return page.command(json).optString("error");
    }

    /** Posts a save and returns the create-document request that it opened. */
    private Intent saveOpens(String json) {
        // Posted without waiting, because choose only looks for the save's reply after the picker
        // has been answered.
        page.post(TableSyncBridge.LOCAL_ORIGIN, true, page.local, json);
        Intent picker = started.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        return picker;
    }

    /** Answers the create-document screen and waits for the save's reply. */
    private JSONObject choose(Intent picker, int result, Uri chosen, String id) {
        // The count is taken before the result is delivered, so reply() looks only at messages
        // that the result produced.
        int before = page.local.messages.size();
        started.receiveResult(picker, result, new Intent().setData(chosen));
        return Page.reply(page.local, before, id);
    }

    @Test
    public void saveWritesTheChosenDocument() throws Exception {
        Uri doc = Uri.parse("content://style.tablesync.test/doc.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(page.activity.getContentResolver()).registerOutputStream(doc, written);

        Intent picker = saveOpens("{'id':'a','op':'save','name':'../a:b.json','text':'{}'}");
        // The suggested title gets a prefix, and its slash and colon become underscores, so
        // '../a:b.json' becomes 'tablesync.._a_b.json'.
        assertEquals("tablesync.._a_b.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        // While one save is waiting on the picker, a second save is refused at once with busy.
        assertEquals("busy", error("{'id':'b','op':'save','text':'x'}"));
        JSONObject ack = choose(picker, Activity.RESULT_OK, doc, "a");
        assertTrue(ack.getBoolean("ok"));
        // bytes counts what was written: the two characters of '{}'.
        assertEquals(2, ack.getInt("bytes"));
        assertEquals("{}", written.toString("UTF-8"));

        written.reset();
        // A dataUrl is written as its decoded payload rather than as text; the test expects the
        // two bytes to read 'hi'.
        picker = saveOpens("{'id':'c','op':'save','dataUrl':'data:text/plain;base64,aGk='}");
        assertEquals(2, choose(picker, Activity.RESULT_OK, doc, "c").getInt("bytes"));
        assertEquals("hi", written.toString("UTF-8"));

        picker = saveOpens("{'id':'d','op':'save','text':'x'}");
        // A cancelled picker still answers the save, with cancelled rather than an error.
        assertTrue(choose(picker, Activity.RESULT_CANCELED, null, "d").getBoolean("cancelled"));
        // A data URL without a base64 marker is rejected as bad-request.
        assertEquals("bad-request", error("{'id':'bad','op':'save','dataUrl':'data:,hi'}"));
    }

    @Test
    public void shareGoesThroughTheChooser() throws Exception {
        assertTrue(page.command("{'id':'t','op':'share','text':'hi'}").getBoolean("ok"));
        Intent chooser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent, which carries the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));

        page.command("{'id':'f','op':'share','file':{'name':'plan.json','dataUrl':"
                + "'data:application/json;base64,e30='}}");
        chooser = started.getNextStartedActivity();
        // The test requires the read grant on both the chooser and the wrapped send intent.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is served under the app's FileProvider authority, and reading it back yields
        // the payload '{}'.
        assertEquals("style.tablesync.map.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = page.activity.getContentResolver().openInputStream(uri)) {
            assertEquals("{}", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void familyPackagesGetTheAppOrTheStore() throws Exception {
        ShadowPackageManager packages = shadowOf(page.activity.getPackageManager());
        // style.tablesync.gone is deliberately left uninstalled to reach the store path, and
        // com.example.other is installed but outside the family.
        for (String name : new String[] {"style.tablesync.dice", "style.tablesync.notes",
                "com.example.other"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            packages.installPackage(info);
        }
        JSONObject ack = page.command("{'id':'a','op':'sendTo','package':'style.tablesync.notes',"
                + "'text':'hi'}");
        // via reports the path that was taken: an installed family app is targeted directly by its
        // package.
        assertEquals("app", ack.getString("via"));
        Intent send = started.getNextStartedActivity();
        assertEquals("style.tablesync.notes", send.getPackage());
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));

        ack = page.command("{'id':'b','op':'sendTo','package':'style.tablesync.gone','text':'hi'}");
        // A family package that is not installed sends the user to its store listing instead.
        assertEquals("store", ack.getString("via"));
        assertEquals("market://details?id=style.tablesync.gone",
                started.getNextStartedActivity().getDataString());
        assertEquals("not-family", error("{'id':'c','op':'sendTo','package':'com.example.other',"
                + "'text':'hi'}"));

        // installed keeps only the requested packages that are both family and installed, in
        // request order: notes comes before dice, as in the request.
        assertEquals("[\"style.tablesync.notes\",\"style.tablesync.dice\"]", page.command(
                "{'id':'d','op':'installed','packages':['style.tablesync.notes',"
                + "'com.example.other','style.tablesync.gone','style.tablesync.dice']}")
                .getJSONArray("packages").toString());

        // With no store app, the store's web page opens.
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        // checkActivities makes startActivity fail when nothing resolves the intent, so with only
        // the browser present the market Uri cannot open and the https page is opened instead.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        assertTrue(page.command("{'id':'e','op':'store','package':'style.tablesync.gone'}")
                .getBoolean("ok"));
        assertEquals("https://play.google.com/store/apps/details?id=style.tablesync.gone",
                started.getNextStartedActivity().getDataString());
        assertEquals("not-family", error("{'id':'f','op':'store','package':'com.example.x'}"));
    }

    @Test
    public void onlyTheLocalPageExtendsTrust() {
        // A separate frame collects the replies that go to the remote site.
        Page.Frame remote = new Page.Frame();
        String site = "https://maps.example.org:8443";
        String inbox = "{'id':'r','op':'inbox'}";
        page.post(site, true, remote, inbox);
        // An untrusted origin gets an origin error even for the inbox command.
        assertEquals("origin", Page.reply(remote, 0, "r").optString("error"));

        // trust echoes the origin without its trailing slash; an ftp origin is refused as
        // bad-request.
        assertEquals(site, page.command("{'id':'t','op':'trust','origin':'" + site + "/'}")
                .optString("origin"));
        assertEquals("bad-request", error("{'id':'p','op':'trust','origin':'ftp://example.org'}"));
        page.post(site, true, remote, inbox);
        // Once trusted, the site may read the inbox, but it still cannot extend trust itself; only
        // the local page may.
        assertTrue(Page.reply(remote, 1, "r").optBoolean("ok"));
        page.post(site, true, remote, "{'id':'x','op':'trust','origin':'https://evil.example'}");
        assertEquals("origin", Page.reply(remote, 2, "x").optString("error"));

        // The local origin alone is not enough: a post from a sub-frame, with mainFrame false, is
        // refused too.
        page.post(TableSyncBridge.LOCAL_ORIGIN, false, remote, inbox);
        assertEquals("origin", Page.reply(remote, 3, "r").optString("error"));
        assertEquals("bad-request", error("{'id':'u','op':'fly'}"));
        // Input that is not JSON gets no reply at all, so the count stays at the four replies
        // above.
        page.post(TableSyncBridge.LOCAL_ORIGIN, true, remote, "not json");
        assertEquals(4, remote.messages.size());
    }

    @Test
    public void screenAppliesEverySettingBeforeItAnswers() {
        // Brightness 1.5 is clamped to 1.0, immersive switches the bars to show transiently on
        // swipe, and landscape maps to the sensor-landscape orientation.
        assertTrue(page.command("{'id':'on','op':'screen','keepOn':true,'brightness':1.5,"
                + "'immersive':true,'orientation':'landscape'}").optBoolean("ok"));
        WindowManager.LayoutParams window = page.activity.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1.0f, window.screenBrightness, 0f);
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                WindowCompat.getInsetsController(page.activity.getWindow(),
                        page.activity.getWindow().getDecorView()).getSystemBarsBehavior());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                page.activity.getRequestedOrientation());

        // Negative brightness restores the system default, and an unknown orientation string
        // resets to unspecified; immersive is omitted here and not checked.
        page.command("{'id':'off','op':'screen','keepOn':false,'brightness':-1,'orientation':'x'}");
        window = page.activity.getWindow().getAttributes();
        assertFalse((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                window.screenBrightness, 0f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                page.activity.getRequestedOrientation());
    }
}
