/*
 * WebView subclass that, once Initialize has run, owns a ZenmetraWebViewClient and exposes its
 * pageHasLoaded and webpageError fields. Both load methods reset those fields at the start of each
 * load, and JavaScript console messages are swallowed. Initialize must be called before
 * isPageLoaded, getWebpageError or either load method, because they all use webViewClient.
 */
package com.zenmetra.webview;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class ZenmetraWebView extends WebView
{
    ZenmetraWebViewClient webViewClient;

    public ZenmetraWebView()
    {
        this(UnityPlayer.currentActivity);
    }

    public ZenmetraWebView(Context context)
    {
        super(context);
    }

    public boolean isPageLoaded(){
        return this.webViewClient.pageHasLoaded;
    }

    public String getWebpageError(){
        return this.webViewClient.webpageError;
    }


    public void Initialize(int width, int height, String zenmetraManagerName)
    {
        // Sets a fixed size without attaching the view to a window, so draw renders at
        // width×height.
        layout(0, 0, width, height);
        setDrawingCacheEnabled(true);
        clearCache(true);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //Allow https pages to load http content.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);


        webViewClient = new ZenmetraWebViewClient();
        webViewClient.dontForward = false;
        webViewClient.zenmetraManagerName = zenmetraManagerName;
        this.setWebViewClient(webViewClient);


        // This setting is static and applies to every WebView in the process.
        setWebContentsDebuggingEnabled(false);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true; // suppress message
            }
        });

    }

    @Override
    public void loadUrl(String url)
    {
        // Reset before loading so no state from a previous page is read for this one.
        webViewClient.pageHasLoaded = false;
        webViewClient.webpageError = "";
        super.loadUrl(url);
    }


    public void loadHtml(String html)
    {
        webViewClient.pageHasLoaded = false;
        webViewClient.webpageError = "";

        // On API 23 and later, pageHasLoaded becomes true once the visual state callback reports
        // content ready to draw; on older versions it is true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            postVisualStateCallback(1, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long requestId) {
                    webViewClient.pageHasLoaded = true;

                }
            });

        }
        else
        {
            webViewClient.pageHasLoaded = true;
        }

        // Encoding the HTML as Base64 lets loadData take it unescaped, so characters such as '#'
        // and '%' in the markup survive.
        String base64 = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
        loadData(base64,"text/html", "base64");
    }

 }
