/*
 * Renders a URL or HTML string in an offscreen ZenmetraWebView and copies it, flipped vertically,
 * into a fixed Width×Height ARGB bitmap, reporting to the Unity object ZenmetraManagerName with
 * Guid attached. LoadURL and LoadHtml reset the state at once and then rebuild the view on the UI
 * thread. CopyWebpage is polled to redraw the bitmap, to decide by random pixel sampling when
 * visible content has appeared, and to count frames, while calculateHash,
 * CalculateBackgroundColour, touch and destroy work on the same view and bitmap. The view and
 * bitmap are used inside blocks synchronized on this instance, and the locked flag makes
 * overlapping copy and hash runnables skip their work. Errors pile up as "^"-separated text until
 * ReadErrors drains them.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class ZenmetraWebBitmap {

    ZenmetraWebView webView=null;
    Bitmap bitmap = null;
    int TexturePtr;
    public boolean bitmapCopied = false;
    public boolean contentHasLoaded = false;
    public boolean  webpageLoaded = false;
    public int framesCopied = 0;
    /**
     * Number of random pixels checked per copy while deciding whether content has appeared.
     */
    final int SAMPLE_SIZE = 50;
    public boolean ErroredOut = false;
    public int Width;
    public int Height;
    /**
     * Stays at -1 after each load until the first copy with visible content, so that first frame
     * is numbered 0.
     */
    public int FrameNumber = -1;
    /**
     * Updated by the scroll listener on API 23 and later, and used to offset drawing so the
     * visible part of the page is copied.
     */
    int ScrollX=0;
    int ScrollY=0;
    /**
     * Written on the calling thread in touch and read later on the UI thread as the down time for
     * both events.
     */
    long EventStart = 0;
    /**
     * Plain flag rather than a lock: copy and hash runnables return early while it is true, and
     * destroy sets it without ever clearing it.
     */
    boolean locked;
    StringBuilder javaErrors = new StringBuilder();

    String Guid;
    String ZenmetraManagerName;
    String Url;

    public ZenmetraWebBitmap(String guid, int width, int height, String zenmetraManagerName)
    {
        Guid = guid;
        ZenmetraManagerName = zenmetraManagerName;
        Width = width;
        Height = height;
    }

    //-----------------------------------------------------------------------------------------------------------------//
    // Factory Method
    //-----------------------------------------------------------------------------------------------------------------//

    private ZenmetraWebView createWebView(int width, int height) {

        // Builds the view from UnityPlayer.currentActivity, so it is only called from UI-thread
        // runnables.
        ZenmetraWebView localWebView = new ZenmetraWebView(UnityPlayer.currentActivity);
        localWebView.setBackgroundColor(Color.WHITE);
        localWebView.Initialize(width, height, ZenmetraManagerName);
        localWebView.setInitialScale(100);

        // The bitmap is created once and reused across loads, so its size is always the
        // constructor's Width×Height, and it is created again only after destroy has cleared it.
        if (bitmap==null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){

            localWebView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) ->
            {
                ScrollX = scrollX;
                ScrollY = scrollY;
            });
        }

        return localWebView;
    }

    public void LoadURL(final String url)
    {
        // These resets happen on the calling thread before the reload runs, so a CopyWebpage call
        // in between returns false.
        bitmapCopied = false;
        FrameNumber = -1;
        contentHasLoaded = false;
        Url=url;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {

                // The previous view is destroyed before it is replaced, so each instance holds at
                // most one live view.
                if (webView != null) webView.destroy();
                webView = createWebView(Width, Height);
                // Clears the last page's pixels so they cannot count toward content detection for
                // the new one.
                bitmap.eraseColor(Color.TRANSPARENT);

                if (webView != null) {
                    try
                    {   webView.loadUrl(url);
                        //If we haven't got an html page then we can assume that the creative has loaded.
                        if(url.equals("about:blank"))
                            contentHasLoaded = true;
                    }
                    catch (Exception ex)
                    {
                        LogError("exception in loadURL :" + ex.getMessage() + ":" + Arrays.toString(ex.getStackTrace()));
                    }
                }
            }
        });
    }

    public void LoadHtml(final String html)
    {
        bitmapCopied = false;
        FrameNumber = -1;
        contentHasLoaded = false;
        // An empty Url leaves the " loading ..." suffix out of error messages.
        Url = "";

        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {

                if (webView != null) webView.destroy();
                webView = createWebView(Width, Height);
                bitmap.eraseColor(Color.TRANSPARENT);

                if (webView != null)
                {
                    try
                    {
                        webView.loadHtml(html);
                        //If we haven't got an html page then we can assume that the creative has loaded.
                        if(html.length() == 0)
                            contentHasLoaded=true;
                    }
                    catch (Exception ex)
                    {
                        LogError("exception in LoadHtml :" + ex.getMessage() + ":" + Arrays.toString(ex.getStackTrace()));
                    }
                }
            }
        });
    }

    //Called on another thread so readbacks can occur asynch
    public boolean CopyWebpage()
    {
        //Check we failed to laod or leave to the next frame.
        if(ErroredOut)
            return false;

        // Before the first load's runnable has created a view, this is "", so the copy is still
        // scheduled and the runnable's null check skips it.
        String errorDescription = webView != null ? webView.getWebpageError() : "";
        if(errorDescription.isEmpty())
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

                @Override
                public void run() {

                    if(locked==false && webView != null && bitmap != null && webView.isPageLoaded()) {

                        locked = true;
                        webpageLoaded = true;

                        //Dont copy the bitmap from the webview if we are reading the buffer.
                        synchronized (ZenmetraWebBitmap.this) {
                            Canvas canvas = new Canvas(bitmap);
                            // With the scale applied after the translate, page point (x, y) lands
                            // at (x - ScrollX, H + ScrollY - y), so page row ScrollY ends at the
                            // bitmap's bottom edge and row ScrollY + H at its top.
                            canvas.scale(1, -1);
                            canvas.translate(-ScrollX, -webView.getHeight() - ScrollY);
                            webView.draw(canvas);
                        }

                        if(!contentHasLoaded)
                        {
                            //Check for colour changes.
                            Random rand = new Random();

                            synchronized (ZenmetraWebBitmap.this)
                            {
                                int pixelColour = -1;

                                for (int pixel = 0; pixel < SAMPLE_SIZE; pixel++)
                                {
                                    int x = rand.nextInt(bitmap.getWidth());
                                    int y = rand.nextInt(bitmap.getHeight());

                                    int newColour = bitmap.getPixel(x, y);

                                    //Ignore alpha* and white there, this is to get around cases were a background may be white
                                    //due to a css/html div being loader before the actual red / green etc.
                                    if(newColour != Color.TRANSPARENT && newColour != Color.WHITE)
                                    {
                                        if(pixelColour == -1)
                                            pixelColour = newColour;
                                        else if(pixelColour != newColour)
                                        {
                                            //Two different visible colours were found, so content is showing.
                                            contentHasLoaded = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        //Only send a frame if anything visible has been loaded.
                        if(contentHasLoaded)
                            FrameNumber++;

                        locked =false;
                    }
                }
            });
        }
        else
        {
            // The message has the form "guid^description", with " loading url" appended when a URL
            // was loaded.
            String msg = Guid + "^" + errorDescription;
            if(!Url.isEmpty())
                msg = msg + " loading " + Url;

            UnityPlayer.UnitySendMessage(ZenmetraManagerName, "WebPageErrored", msg);

            // Every later call returns false at once, so the error is reported to Unity only once
            // per instance.
            ErroredOut = true;
        }
        // Gives the value as it stands now; whatever the queued runnable decides is only seen by a
        // later call.
        return contentHasLoaded;
    }

    public String GetMinorError()
    {
        // Returns "" when no view or client exists yet.
        return this.webView != null && this.webView.webViewClient != null?this.webView.webViewClient.minorError:"";
    }

    //Called on another thread so can be called after class has been disposed of !
    public void destroy(){

        //The objects may be null when we come in from another thread. Lock the thread to block the calls.
        //check objects exist before destroying them
        locked=true;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                if (webView != null)
                {
                    synchronized (ZenmetraWebBitmap.this)
                    {
                        webView.destroy();
                        webView = null;
                    }
                }

                if (bitmap != null)
                {
                    synchronized (ZenmetraWebBitmap.this)
                    {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            }
        });
    }

    /**
     * Draws the view unflipped at its own size into a temporary bitmap, hashes the raw pixels into
     * 8 bytes with ZenmetraHashCalculator.GetHash, and sends "guid,hash" to HashCalculated. The
     * hash stays "" after any failure.
     */
    public void calculateHash(){

        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try
                {
                    if(locked==false && contentHasLoaded) {
                        locked = true;

                        Bitmap hashBitmap = null;
                        //Check thewebview isn't null!
                        synchronized (ZenmetraWebBitmap.this) {
                            if (webView != null) {
                                hashBitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                            }
                        }
                        if (hashBitmap != null)
                        {
                            String hashString = "";
                            try {
                                Canvas canvas = new Canvas(hashBitmap);
                                canvas.translate(0,0);

                                synchronized (ZenmetraWebBitmap.this) {
                                    webView.draw(canvas);
                                }

                                //Calculate the hash
                                ByteBuffer b = ByteBuffer.allocate(hashBitmap.getByteCount());
                                hashBitmap.copyPixelsToBuffer(b);
                                byte[] byteArray = b.array();
                                // Eight bytes encode to a 12-character Base64 string with NO_WRAP.
                                byte[] hash = new byte[8];

                                // Called through reflection, so an exception thrown inside GetHash
                                // arrives wrapped as InvocationTargetException.
                                ZenmetraHashCalculator.class.getMethod("GetHash", byte[].class, int.class, int.class, byte[].class)
                                        .invoke(new ZenmetraHashCalculator(), byteArray, hashBitmap.getWidth(), hashBitmap.getHeight(), hash);
                                hashBitmap.recycle();

                                hashString = Base64.encodeToString(hash, Base64.NO_WRAP);
                            }
                            catch (InvocationTargetException e)
                            {
                                LogError("Error calculating hash : library appears unloaded");
                            }
                            catch (Exception ex)
                            {
                                LogError("Error calculating hash :" + ex.toString());
                            }

                            //We will send a blank hash in the event of an error calculating. This way it can still move forward.
                            UnityPlayer.UnitySendMessage(ZenmetraManagerName, "HashCalculated", Guid +"," + hashString);
                        }

                        locked = false;
                    }
                }
                catch (Exception e)
                {
                    LogError("Error calculating perceptual hash :" + e.getMessage());
                }
            }
        });
    }

    //Calculate the background colour from the image border
    public int CalculateBackgroundColour()
    {
        //Check bitmap is valid
        if(bitmap==null) return 0;

        int total_r = 0;
        int total_g = 0;
        int total_b = 0;
        int total_a = 0;
        int total_pixels = 0;

        // grab the 4 corners and the 4 edge midpoints of the creative and average colours
        for(int miniX = 0;miniX<3; miniX++) {
            for (int miniY = 0; miniY < 3; miniY++) {

                //skip the centre pixels
                if(miniX!=0&&miniX!=2&&miniY!=0&&miniY!=2)
                    continue;

                // Example: Width = 300 gives x = 0, 149 and 299, so the samples are the corners
                // and edge midpoints, and total_pixels always ends at 8.
                int x = (Width-1)*miniX/2;
                int y = (Height-1)*miniY/2;
                int pixel = bitmap.getPixel(x,y);

                // Each ARGB channel is summed separately, and the averages use integer division,
                // which truncates.
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8 ) & 0xFF;
                int b = (pixel      ) & 0xFF;
                int a = (pixel >> 24) & 0xFF;

                total_pixels++;
                total_r += r;
                total_g += g;
                total_b += b;
                total_a += a;
            }
        }

        int avg_r = total_r / total_pixels;
        int avg_g = total_g / total_pixels;
        int avg_b = total_b / total_pixels;
        int avg_a = total_a / total_pixels;

        return Color.argb(avg_a, avg_r, avg_g, avg_b);
    }

    public void LogError(String message)
    {
        synchronized (this) {
            // Each message is prefixed with "^", so the drained text starts with "^" whenever it
            // is not empty.
            javaErrors.append("^").append(message);
        }
    }

    public String ReadErrors()
    {
        synchronized (this)
        {
            // Copies the text and then empties the buffer under the same lock, so no message is
            // returned twice or lost in between.
            String result = new String(javaErrors);
            javaErrors.setLength(0);
            return result;
        }
    }


    /**
     * Simulates a tap at view pixel coordinates: ACTION_DOWN, then ACTION_UP 100 ms later at the
     * same point, both with EventStart as the down time. The sleep blocks the UI thread for that
     * time.
     */
    public void touch(float xPos, float yPos){

        EventStart = SystemClock.uptimeMillis();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                if (webView == null) return;
                long downTime = SystemClock.uptimeMillis();

                webView.onTouchEvent(MotionEvent.obtain(EventStart, downTime, MotionEvent.ACTION_DOWN, xPos, yPos, 0));

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
                long upTime = SystemClock.uptimeMillis();
                webView.onTouchEvent(MotionEvent.obtain(EventStart, upTime, MotionEvent.ACTION_UP, xPos, yPos, 0));
            }
        });
    }
}
