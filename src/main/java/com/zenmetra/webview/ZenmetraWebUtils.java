/*
 * Static helpers called from Unity. They read the WebView user agent, launch WebActivity, report
 * the music volume as a percentage, read the IAB TCF consent string from the default shared
 * preferences, and allocate bitmaps held in a static list.
 */
package com.zenmetra.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.util.Log;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Vector;

public class ZenmetraWebUtils {


    /**
     * The temporary view is created and destroyed on the UI thread, and the user agent string is
     * sent to the given object and method; failures are only logged.
     */
    public static void RequestUserAgent(final String gameObjectName, final String callbackMethod){

        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

            @Override
            public void run() {

                try {
                    ZenmetraWebView tempWebView = new ZenmetraWebView( UnityPlayer.currentActivity );
                    String ua = tempWebView.getSettings().getUserAgentString();
                    tempWebView.destroy();

                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, ua);

                } catch (Exception e) {
                    Log.e("Unity","error requesting user agent : " + e.getMessage());
                }
            }
        });




    }

    /**
     * Bitmaps are only ever added, so each AllocateBitmapMemory call keeps sideLength² × 4 bytes
     * alive, for example 4 MiB for a side of 1024.
     */
    public static Vector<Bitmap> memoryFill = new Vector<Bitmap>();

    //Allocates a square ARGB_8888 bitmap of the given side length and keeps it referenced.
    public static void AllocateBitmapMemory(int sideLength){

        memoryFill.add(Bitmap.createBitmap(sideLength, sideLength, Bitmap.Config.ARGB_8888));
    }


    // Returns the music stream volume as a percentage (0 - 100).
    public static  int GetCurrentVolume(){
        AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int percentage = 0;
        // The guard prevents division by zero, and integer division truncates: current 7 with max
        // 15 gives 700 / 15 = 46.
        if(maxVolume>0)
            percentage = currentVolume*100/maxVolume;

        return percentage;
    }


    /**
     * Get the string containing a concatenation of all consents (purposes and vendors)
     * using the standard defined by the IAB.
     *
     * @return the IAB string or null if not set.
     */
    public static String GetConsentString() {
        return  GetSharedPreferences().getString("IABTCF_TCString", null);
    }

    public static SharedPreferences GetSharedPreferences()
    {

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // "<package>_preferences" is the file used by the default shared preferences, which is
        // where the IAB TCF standard keeps IABTCF_TCString.
        String sharedPrefsFile =  context.getPackageName() + "_preferences";
        return UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
    }



    public static void LaunchWebview(final String toOpen, final String domains)
    {
        Log.i("Unity", "java launchwebactivity");

        Intent intent = new Intent(UnityPlayer.currentActivity, WebActivity.class);
        intent.putExtra("url", toOpen);
        intent.putExtra("domains", domains);

        startActivitySafely(UnityPlayer.currentActivity, intent);
    }

    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // Unlike WebActivity's version, this has no catch, so an ActivityNotFoundException reaches
        // the caller.
        activity.startActivity(intent);
    }

}
