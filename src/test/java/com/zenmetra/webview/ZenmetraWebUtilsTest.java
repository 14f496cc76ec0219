/*
 * Checks the static helpers that Unity calls in ZenmetraWebUtils: the user agent message, the kept
 * bitmap, the music volume, the stored consent string and the launch of WebActivity. The other
 * test classes use startUnity as their setup, so every class starts from a fresh activity and an
 * empty message list.
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ZenmetraWebUtilsTest {

    Activity activity;

    // What the Unity host does before it calls the plug-in.
    static Activity startUnity() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // messages is static and outlives a test, so it is cleared here. Otherwise earlier
        // messages would break the exact list checks.
        UnityPlayer.messages.clear();
        return UnityPlayer.currentActivity;
    }

    @Before
    public void setUp() {
        activity = startUnity();
    }

    @Test
    public void requestUserAgentSendsTheWebViewsUserAgent() {
        ZenmetraWebUtils.RequestUserAgent("WebManager", "OnUserAgent");

        // A fresh WebView's settings give the user agent to compare against.
        String userAgent = new WebView(activity).getSettings().getUserAgentString();
        assertEquals(Collections.singletonList("WebManager.OnUserAgent: " + userAgent), UnityPlayer.messages);
    }

    @Test
    public void allocateBitmapMemoryKeepsASquareBitmap() {
        // memoryFill is static, so it is cleared first to make index 0 this call's bitmap.
        ZenmetraWebUtils.memoryFill.clear();

        ZenmetraWebUtils.AllocateBitmapMemory(64);

        Bitmap kept = ZenmetraWebUtils.memoryFill.get(0);
        assertEquals(64, kept.getWidth());
        assertEquals(64, kept.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, kept.getConfig());
    }

    @Test
    public void getCurrentVolumeGivesTheMusicVolumeAsAPercentage() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // Robolectric's music stream has 15 steps, so 5 of 15 is 33.3 percent, which comes out as
        // 33.
        assertEquals(15, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        assertEquals(33, ZenmetraWebUtils.GetCurrentVolume());
    }

    @Test
    public void getConsentStringReadsTheAppsDefaultPreferences() {
        // With no IABTCF_TCString in the default preferences, the result is null.
        assertNull(ZenmetraWebUtils.GetConsentString());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA").commit();

        assertEquals("CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA", ZenmetraWebUtils.GetConsentString());
    }

    @Test
    public void launchWebviewStartsWebActivityWithUrlAndDomains() {
        ZenmetraWebUtils.LaunchWebview("https://example.com/", "play.google.com,apps.apple.com");

        // Robolectric records the intent instead of starting WebActivity, so its target and extras
        // are checked on the intent itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/", started.getStringExtra("url"));
        assertEquals("play.google.com,apps.apple.com", started.getStringExtra("domains"));
    }
}
