package com.zenmetra.webview;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class ZenmetraWebViewClient extends WebViewClient {

    public boolean pageHasLoaded = false;
    /**
     * Empty means no error; a later error overwrites the description kept here.
     */
    public String webpageError = "";
    public String minorError = "";
    public boolean dontForward = false;
    public String zenmetraManagerName;

    @Override
    public void onPageFinished(WebView view, String url) {
        // Nothing in this class sets it back to false.
        pageHasLoaded = true;
    }

    //An error on the page itself fails the load; an error on any other resource is only reported.
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame())
            webpageError = error.getDescription().toString();
        else
            minorError = error.getDescription().toString();
    }

    //Links are handed to Unity instead of being loaded off screen, unless dontForward is set.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (dontForward)
            return false;

        UnityPlayer.UnitySendMessage(zenmetraManagerName, "LinkClicked", url);
        // True stops the WebView from loading the link itself.
        return true;
    }
}
