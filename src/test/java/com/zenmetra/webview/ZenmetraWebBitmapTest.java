/*
 * Checks ZenmetraWebBitmap, which copies its WebView into a bitmap for Unity. A page is loaded and
 * the main looper idled so the load finishes. Each CopyWebpage then reports whether it took a
 * frame and, if so, advances FrameNumber, which starts at -1. Errors and link clicks arrive
 * through the page's ZenmetraWebViewClient, whose handlers the tests call directly. Results reach
 * Unity as messages, which are checked in UnityPlayer.messages in the form "object.method: text".
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ZenmetraWebBitmapTest {

    Activity activity;

    @Before
    public void setUp() {
        activity = ZenmetraWebUtilsTest.startUnity();
    }

    static ZenmetraWebBitmap loaded(String url) {
        // The bitmap is 64 x 48, and its messages go to WebManager.
        ZenmetraWebBitmap page = new ZenmetraWebBitmap("guid-1", 64, 48, "WebManager");
        page.LoadURL(url);
        // Robolectric's paused main looper runs the load only when idled.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void aLoadedPageGivesFrameZero() {
        ZenmetraWebBitmap page = loaded("about:blank");
        ZenmetraWebBitmap html = new ZenmetraWebBitmap("guid-2", 64, 48, "WebManager");
        // Empty HTML counts as a loaded page, just as about:blank does.
        html.LoadHtml("");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page.CopyWebpage());
        assertTrue(html.CopyWebpage());

        assertEquals(0, page.FrameNumber);
        assertEquals(0, html.FrameNumber);
        // The WebView is laid out at the bitmap's width.
        assertEquals(64, page.webView.getWidth());
    }

    // Runs action while another thread holds lock for a moment, and returns what that thread saw as it let go.
    static <T> T seenByAHolderOf(Object lock, Callable<T> seen, Runnable action) throws Exception {
        // The latch makes action start only after the holder has the lock, so action always meets
        // a held lock. The 300 ms sleep gives action time to run into it.
        CountDownLatch held = new CountDownLatch(1);
        FutureTask<T> holder = new FutureTask<>(() -> {
            synchronized (lock) {
                held.countDown();
                Thread.sleep(300);
                // seen is read inside the synchronized block, so it shows the state just before
                // action can take the lock.
                return seen.call();
            }
        });
        new Thread(holder).start();
        held.await();
        action.run();
        // get() waits for the holder and rethrows any of its exceptions wrapped in an
        // ExecutionException.
        return holder.get();
    }

    @Test
    public void aCopyWaitsWhileTheTextureReadsTheBitmap() throws Exception {
        ZenmetraWebBitmap page = loaded("about:blank");

        // The holder still sees -1 as it lets go, so CopyWebpage waited for the page's lock before
        // copying.
        assertEquals(-1, (int) seenByAHolderOf(page, () -> page.FrameNumber, page::CopyWebpage));
        assertEquals(0, page.FrameNumber);
    }

    @Test
    public void aPageThatShowsNothingGivesNoFrame() {
        ZenmetraWebBitmap page = loaded("https://example.com/");

        // A page that draws nothing gives no frame, so FrameNumber stays at -1.
        assertFalse(page.CopyWebpage());
        assertEquals(-1, page.FrameNumber);
    }

    /**
     * A request with a fixed URL, where only isForMainFrame is chosen.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://example.invalid/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void aMainPageErrorIsSentOnceAndOtherErrorsAreMinor() {
        ZenmetraWebBitmap page = loaded("https://example.invalid/");
        ZenmetraWebViewClient client = page.webView.webViewClient;

        // A sub-resource error is kept only for GetMinorError, and the copy that follows sends no
        // message.
        client.onReceivedError(page.webView, request(false), error("net::ERR_BLOCKED"));
        assertEquals("net::ERR_BLOCKED", page.GetMinorError());
        page.CopyWebpage();
        assertEquals(Collections.emptyList(), UnityPlayer.messages);

        client.onReceivedError(page.webView, request(true), error("net::ERR_NAME_NOT_RESOLVED"));
        // A main-frame error makes each copy fail, but the WebPageErrored message is sent only
        // once.
        assertFalse(page.CopyWebpage());
        assertFalse(page.CopyWebpage());

        // The message joins the guid and the description with ^ and adds the URL that was loading.
        assertEquals(Collections.singletonList("WebManager.WebPageErrored: guid-1^net::ERR_NAME_NOT_RESOLVED loading https://example.invalid/"),
                UnityPlayer.messages);
    }

    @Test
    public void linksGoToUnityUnlessDontForward() {
        ZenmetraWebBitmap page = loaded("about:blank");
        ZenmetraWebViewClient client = page.webView.webViewClient;

        // WebViewClient's request overload calls the string overload with the request's URL, so
        // the forwarding to Unity is reached through this overload too.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request(true)));
        assertEquals(Collections.singletonList("WebManager.LinkClicked: https://example.invalid/"), UnityPlayer.messages);

        client.dontForward = true;
        // With dontForward set, the WebView loads the link and no message is added.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request(true)));
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void touchSendsDownThenUpAtThePoint() {
        ZenmetraWebBitmap page = loaded("about:blank");
        List<String> events = new ArrayList<>();
        // A subclass that records onTouchEvent shows exactly what touch delivers.
        page.webView = new ZenmetraWebView(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                events.add(MotionEvent.actionToString(event.getAction()) + " " + event.getX() + "," + event.getY());
                return true;
            }
        };

        page.touch(12, 34);

        // Both events carry the same point as floats, so touch gives a tap, not a drag.
        assertEquals(Arrays.asList("ACTION_DOWN 12.0,34.0", "ACTION_UP 12.0,34.0"), events);
    }

    @Test
    public void calculateHashSendsTheHashOfThePage() {
        ZenmetraWebBitmap page = loaded("about:blank");
        new ZenmetraJavaWebTexture(page, 64, 48, 64, 48, 1, 2, "", false);

        page.calculateHash();

        // The message is the guid, a comma, and the hash as text.
        assertEquals(Collections.singletonList("WebManager.HashCalculated: guid-1,AAAAAAAAAAA="), UnityPlayer.messages);
        // calculateHash leaves no error to read.
        assertEquals("", page.ReadErrors());
    }
}
