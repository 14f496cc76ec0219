/*
 * Checks WebActivity through the WebViewClient it installs on its WebView. Each test starts from
 * an activity launched with a URL and a comma-separated list of domains, then calls the client's
 * shouldOverrideUrlLoading directly in place of a click in the page. A link on a listed domain, or
 * a non-http link, is sent to another app and finishes the activity. Other links stay in the view
 * and update the URL text.
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    WebActivity activity;
    WebView webView;
    TextView txtUrl;

    @Before
    public void setUp() {
        // The domains extra is a single string, in the same form in which
        // ZenmetraWebUtils.LaunchWebview passes it on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "https://example.com/")
                .putExtra("domains", "play.google.com,apps.apple.com");
        // setup() takes the activity through onCreate to resumed, so the URL is already loaded and
        // the client installed when each test starts.
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        txtUrl = activity.findViewById(R.id.txtUrl);
    }

    @Test
    public void loadsTheUrlShowsItAndCloseFinishes() {
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://example.com/", txtUrl.getText().toString());

        activity.findViewById(R.id.btnClose).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void listedDomainAndNonHttpLinksGoToAnOutsideViewer() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A true result means the WebView must not load the link itself. apps.apple.com is the
        // second domain in the list, so every entry is matched, not only the first.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://apps.apple.com/app/id1"));
        assertEquals(Uri.parse("https://apps.apple.com/app/id1"), shadowOf(activity).getNextStartedActivity().getData());
        // Sending a link out also finishes the activity.
        assertTrue(activity.isFinishing());

        // market: matches no listed domain, so the scheme alone sends it to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("market://details?id=com.example"), viewer.getData());
    }

    @Test
    public void aLinkThatNoAppOpensFinishesWithoutACrash() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves. This test passes only if WebActivity catches that exception and
        // still finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example"));

        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherLinksStayAndUpdateTheUrl() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A false result lets the WebView load the link in place.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));

        assertEquals("https://example.com/next", txtUrl.getText().toString());
        // getNextStartedActivity gives null when nothing was started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // An empty domains extra must match no host, so the same link still stays in the view.
        // This activity also has no url extra.
        WebActivity noDomains = Robolectric.buildActivity(WebActivity.class,
                new Intent(activity, WebActivity.class).putExtra("domains", "")).setup().get();
        WebView view = noDomains.findViewById(R.id.webview);
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/next"));
        assertFalse(noDomains.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryBeforeLeaving() {
        // Two entries let the first back press go back one page. After that there is nothing left
        // to go back to, so the second press finishes the activity.
        shadowOf(webView).pushEntryToHistory("https://example.com/");
        shadowOf(webView).pushEntryToHistory("https://example.com/next");

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
