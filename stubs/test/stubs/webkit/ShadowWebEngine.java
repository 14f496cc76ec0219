// Stand-in for a device's web engine, applied to every WebView through robolectric.properties.
// Robolectric's WebView keeps no frame from layout() and calls no page callbacks; this shadow gives
// each web view the frame that layout() sets and has each load call its client's onPageStarted and
// onPageFinished once the main looper runs, as an engine does. It renders no HTML.
package stubs.webkit;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebEngine extends ShadowWebView {

    @RealObject
    private WebView webView;

    public ShadowWebEngine() {
        performSuccessfulPageLoadClientCallbacks();
    }

    /**
     * Sets bounds only; View.setFrame also invalidates and calls onSizeChanged.
     */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = webView.getLeft() != left || webView.getTop() != top
                || webView.getRight() != right || webView.getBottom() != bottom;
        webView.setLeft(left);
        webView.setTop(top);
        webView.setRight(right);
        webView.setBottom(bottom);
        return changed;
    }
}
