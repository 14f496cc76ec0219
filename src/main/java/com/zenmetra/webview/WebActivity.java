/*
 * Shows a page full-screen in a WebView, with a close button and a text line that shows the
 * current URL, both set from the launching intent's "url" extra. A "domains" extra is split on
 * commas into URL prefixes. On Lollipop and later, navigations to non-http URLs or to those
 * prefixes are handed to another app through ACTION_VIEW and the activity finishes, while every
 * other link loads in place. The back button steps through the WebView history before it closes
 * the activity.
 */
package com.zenmetra.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class WebActivity extends Activity {


    WebView webView=null;
    Button  btnclose=null;
    TextView txtUrl = null;
    /**
     * Filled once in onCreate, before the WebViewClient is installed, and only read by
     * shouldOverrideUrlLoading afterwards.
     */
    ArrayList<String> domains=new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.i("Unity", "webactivity on create");
        setContentView(R.layout.weblayout);
        webView = findViewById(R.id.webview);
        btnclose = findViewById(R.id.btnClose);
        txtUrl = findViewById(R.id.txtUrl);

        btnclose.setOnClickListener( new Button.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                WebActivity.this.finish();
            }
        });


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        Bundle data = getIntent().getExtras();
        if (data != null) {
            String url = data.getString("url");
            if (url != null) {
                webView.loadUrl(url);
                txtUrl.setText(url);
            }
            //comma delimited list of domains whose links are opened outside this activity.
            String domainList = data.getString("domains");
            Log.i("Unity", "domains=" + domainList);
            if (domainList != null && !domainList.isEmpty())
            {
                // Entries are used exactly as split, so "a.com, b.com" yields " b.com" with a
                // leading space, and that entry can only match URLs that start with the space.
                String[] domains_array = domainList.split(",");
                Collections.addAll(domains, domains_array);
            }

        }
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Below Lollipop every navigation is loaded here by hand and reported as handled,
                // so the domain list and external hand-off never apply.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    webView.loadUrl(url);
                    txtUrl.setText(url);
                    return true;
                }

                boolean openExternally = false;

                //Non-http links and links to the listed domains are handed to an external viewer.
                if(!url.startsWith("http"))
                {
                    openExternally = true;
                }
                else
                {


                    for(String d:domains)
                    {
                        //Check if starts with damain,http://domain/https etc.
                        if(url.startsWith("http://"+ d) || url.startsWith("https://" + d) || url.startsWith(d) )
                        {
                            openExternally = true;
                            break;
                        }
                    }
                }


                if(openExternally)
                {
                    super.shouldOverrideUrlLoading(view, url);

                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));


                    WebActivity.startActivitySafely(WebActivity.this, in);
                    // Runs even when no app accepted the intent, because startActivitySafely
                    // catches that failure, so the activity always closes after an external link.
                    WebActivity.this.finish();

                    return true;
                }
                else {
                    txtUrl.setText(url);
                    // Returning false lets the WebView load the URL itself, and the label is
                    // updated before that load finishes.
                    return false;
                }

            }
        });
    }

    /**
     * A null intent is ignored, and ActivityNotFoundException is logged with the URI instead of
     * crashing the activity.
     */
    private static void startActivitySafely(WebActivity webActivity, Intent in) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zenmetra/webview/WebActivity;->startActivity(Landroid/content/Intent;)V");
        if (in == null) {
            return;
        }
        try {
            webActivity.startActivity(in);
        } catch (ActivityNotFoundException e) {
            Log.e("Unity", "no app opens " + in.getData());
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
