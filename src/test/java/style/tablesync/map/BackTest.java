/*
 * Checks how a back press is routed: the activity first asks the page through window.__tfBack(),
 * and only when the page declines or stays silent does it fall back to WebView history, then to
 * finishing the activity. Each press goes through the back dispatcher, and the test answers by
 * hand through the ValueCallback that the shadow WebView captured.
 */
package style.tablesync.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    private Page page;
    private ShadowWebView web;

    @Before
    public void start() {
        page = Page.start(null);
        web = shadowOf(page.activity.getBridge().getWebView());
        // History is available by default so that a declined press has somewhere to go; the second
        // test clears it to reach the system fallback.
        web.setCanGoBack(true);
    }

    private ValueCallback<String> press() {
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // This is the callback of the latest evaluateJavascript call; when a press asks nothing,
        // it is still the earlier press's callback, which the assertSame below relies on.
        return web.getLastEvaluatedJavascriptCallback();
    }

    @Test
    public void pageAnswersFirstThenHistory() {
        ValueCallback<String> answer = press();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.__tfBack()"));
        // A press while the page is answering asks nothing.
        assertSame(answer, press());
        answer.onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());

        press().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void silentPageTimesOutToHistoryThenTheSystem() {
        ValueCallback<String> late = press();
        // 399 ms passes without a fallback and the next 1 ms triggers it, so the test pins the
        // wait at 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertEquals(0, web.getGoBackInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, web.getGoBackInvocations());
        // A reply that arrives after the timeout is ignored, so history is not popped a second
        // time.
        late.onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        press().onReceiveValue("null");
        assertTrue(page.activity.isFinishing());
    }
}
