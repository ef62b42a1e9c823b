/*
 * Checks that text and files shared or opened from other apps reach the page through the inbox.
 * Content is read on a background thread and queued, and the page fetches it with the inbox
 * command, which returns what has arrived and does not return it again. For intents that arrive
 * while the app is running, the local page is first sent an incoming message. Content Uris are fed
 * through Robolectric's content resolver, and each test checks that the handled intent is replaced
 * so it is not processed twice.
 */
package style.tablesync.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingTest {
    private static final Uri NOTES = Uri.parse("content://style.tablesync.test/notes.txt");
    private static final Uri PHOTO = Uri.parse("content://style.tablesync.test/photo.png");
    private static final Uri HUGE = Uri.parse("content://style.tablesync.test/huge.bin");
    private static final Uri GONE = Uri.parse("content://style.tablesync.test/gone.bin");

    /**
     * Registers the stream that the app will read for this Uri.
     */
    private static void offer(Uri uri, InputStream stream) {
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, stream);
    }

    /** Drains the inbox until {@code count} items have come, as a page would on "incoming". */
    private static JSONArray drain(Page page, int count) {
        // Each inbox call returns only new items, so results are appended across calls until
        // enough have come.
        JSONArray all = new JSONArray();
        Page.await(() -> {
            JSONArray items = page.command("{'id':'in','op':'inbox'}").optJSONArray("items");
            for (int i = 0; i < items.length(); i++) all.put(items.opt(i));
            return all.length() >= count;
        });
        assertEquals(count, all.length());
        return all;
    }

    @Test
    public void launchShareIsQueuedOnceAndDrainedInOrder() throws Exception {
        // A one-element array lets the anonymous stream record which thread read it, for the
        // destroy check at the end.
        Thread[] io = new Thread[1];
        offer(NOTES, new ByteArrayInputStream("a,b".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public synchronized int read(byte[] buf, int off, int len) {
                io[0] = Thread.currentThread();
                return super.read(buf, off, len);
            }
        });
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_STREAM, NOTES);
        Page page = Page.start(share);
        // The manifest lets other apps send and open files to the app.
        for (Intent other : Arrays.asList(share, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/png"), new Intent(Intent.ACTION_VIEW).setDataAndType(NOTES, "x/y"))) {
            // Each kind of intent must resolve to MainActivity through the manifest's filters.
            assertEquals(MainActivity.class.getName(), page.activity.getPackageManager()
                    .resolveActivity(other, 0).activityInfo.name);
        }

        JSONArray items = drain(page, 2);
        JSONObject text = items.getJSONObject(0);
        // EXTRA_TEXT becomes its own item, queued ahead of the stream.
        assertEquals("shared text", text.getString("name"));
        assertEquals("hello", text.getString("text"));
        JSONObject notes = items.getJSONObject(1);
        assertEquals("notes.txt", notes.getString("name"));
        assertEquals("text/plain", notes.getString("mime"));
        assertEquals("a,b", notes.getString("text"));
        // bytes is the size of the content read: three for 'a,b'.
        assertEquals(3, notes.getInt("bytes"));
        assertEquals(0, page.command("{'id':'again','op':'inbox'}").getJSONArray("items").length());
        // Consumed: a recreation does not see the share again.
        assertEquals(Intent.ACTION_MAIN, page.activity.getIntent().getAction());
        // Destroying the activity ends the thread that read the share.
        page.controller.pause().stop().destroy();
        // The join has a time limit, so a thread that is still running fails the assertion instead
        // of hanging the test.
        io[0].join(5000);
        assertFalse(io[0].isAlive());
    }

    @Test
    public void newIntentsAreAnnouncedToTheLocalPage() throws Exception {
        Page page = Page.start(null);
        page.command("{'id':'hello','op':'inbox'}");
        offer(PHOTO, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        offer(HUGE, new InputStream() {
            // One byte over the limit, so the item is rejected as too-large; both read methods
            // count down, so the stream ends whichever way it is read.
            private int left = TableSyncBridge.MAX_BYTES + 1;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read(byte[] buf, int off, int len) {
                int n = Math.min(len, left);
                left -= n;
                return n > 0 ? n : -1;
            }
        });
        offer(NOTES, new ByteArrayInputStream("a,b".getBytes(StandardCharsets.UTF_8)));
        page.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(Arrays.asList(PHOTO, HUGE, GONE))));
        // The VIEW intent's own type, text/csv, is reported as the item's mime.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(NOTES, "text/csv"));

        // The announcement carries no items, so the page must drain the inbox to get them.
        Page.await(() -> page.local.messages.contains("{\"op\":\"incoming\"}"));
        JSONArray items = drain(page, 4);
        // The image content arrives as a base64 data URL of the three bytes.
        assertEquals("data:image/png;base64,AQID", items.getJSONObject(0).getString("dataUrl"));
        assertEquals("too-large", items.getJSONObject(1).getString("error"));
        assertEquals("failed", items.getJSONObject(2).getString("error"));
        assertEquals("gone.bin", items.getJSONObject(2).getString("name"));
        assertEquals("a,b", items.getJSONObject(3).getString("text"));
        assertEquals("text/csv", items.getJSONObject(3).getString("mime"));
        assertEquals(Intent.ACTION_MAIN, page.activity.getIntent().getAction());
    }
}
