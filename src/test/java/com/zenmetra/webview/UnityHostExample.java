/*
 * Calls the plug-in's entry points in a fixed order with no assertions, so the run passes unless a
 * call throws, and its output has to be read by eye. Each step depends on earlier ones: the
 * activity set first serves every later call, the page loaded in step 6 is the source of both
 * textures, and the page and both textures are destroyed together near the end. The printed step
 * numbers run out of order because copybitmap runs before calculateHash.
 */
package com.zenmetra.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: plays the Unity game's part. It sets UnityPlayer.currentActivity, calls each job once as the
// game's C# does, runs the main looper where Unity's loop would, and prints what comes back; each message
// that Unity receives is printed by the UnityPlayer stand-in. Run with: mvn test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Runs every task queued on the main looper. Robolectric's default paused looper never runs
     * these tasks by itself, so each LoadURL below is followed by idle() before its frame is
     * copied.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(String line) {
        System.out.println(line);
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is set before any plug-in call because the launch in step 5 is read back from this
        // activity's shadow.
        UnityPlayer.currentActivity = activity;

        print("1 RequestUserAgent:");
        ZenmetraWebUtils.RequestUserAgent("WebManager", "OnUserAgent");

        ZenmetraWebUtils.AllocateBitmapMemory(512);
        // Index 0 is this allocation only because nothing has filled the static list earlier in
        // this run.
        print("2 AllocateBitmapMemory(512) keeps " + ZenmetraWebUtils.memoryFill.get(0).getWidth() + "x"
                + ZenmetraWebUtils.memoryFill.get(0).getHeight() + " " + ZenmetraWebUtils.memoryFill.get(0).getConfig());

        print("3 GetCurrentVolume() = " + ZenmetraWebUtils.GetCurrentVolume());
        print("4 GetConsentString() = " + ZenmetraWebUtils.GetConsentString());

        ZenmetraWebUtils.LaunchWebview("https://example.com/", "play.google.com");
        // Robolectric records a started activity but does not create it, so the intent is taken
        // from the shadow and WebActivity is built from it by hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        WebActivity browser = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        print("5 LaunchWebview started " + started.getComponent().getShortClassName() + ", txtUrl shows "
                + ((TextView) browser.findViewById(R.id.txtUrl)).getText());
        browser.findViewById(R.id.btnClose).performClick();
        print("  Close: finishing = " + browser.isFinishing());

        ZenmetraWebBitmap page = new ZenmetraWebBitmap("page-1", 256, 192, "WebManager");
        page.LoadURL("about:blank");
        // This lets the load finish before CopyWebpage reads the view.
        idle();
        // FrameNumber is -1 before any copy, so a first successful copy prints 0, as
        // ZenmetraWebBitmapTest expects.
        print("6 LoadURL(about:blank), CopyWebpage() = " + page.CopyWebpage() + ", FrameNumber = " + page.FrameNumber);
        ZenmetraWebBitmap failing = new ZenmetraWebBitmap("page-2", 256, 192, "WebManager");
        failing.LoadURL("https://example.invalid/");
        idle();
        print("  LoadURL(https://example.invalid/), CopyWebpage() = " + failing.CopyWebpage() + " (the stand-in engine draws no HTML), GetMinorError() = \""
                + failing.GetMinorError() + "\", ReadErrors() = \"" + failing.ReadErrors() + "\"");

        page.touch(100, 80);
        print("7 touch(100, 80) sent down and up");

        // This texture takes page as its source and is 512 x 512 around a 300 x 300 border. Border
        // mode 0 fills the border with the colour string, as ZenmetraJavaWebTextureTest shows.
        ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(page, 512, 512, 300, 300, 1, 0, "0,128,255", false);
        texture.copybitmap();
        // One copy of an unchanged frame should print UpToDate() = true and framesCopied = 1.
        print("9 copybitmap(): UpToDate() = " + texture.UpToDate() + ", framesCopied = " + texture.framesCopied);

        print("8 calculateHash():");
        texture.calculateHash();

        // Border mode 1 takes the border colour from the page edges, so the colour string can be
        // empty.
        ZenmetraJavaWebTexture vulkan = new ZenmetraJavaWebTexture(page, 512, 512, 300, 300, 0, 1, "", true);
        // GetData returns the whole texture at 4 bytes a pixel, as ZenmetraJavaWebTextureTest
        // reads it, so the first call gives 512 x 512 x 4 = 1048576 bytes. The second call prints
        // null because the page has no newer frame.
        byte[] data = vulkan.GetData();
        print("10 GetData() = " + data.length + " bytes, then " + vulkan.GetData());

        page.destroy();
        texture.destroy();
        vulkan.destroy();
        print("11 ReadErrors() = \"" + texture.ReadErrors() + "\", destroyed");

        print("12 loadUMP:");
        // With a fresh consent status the form is shown first, and the result goes to WebManager
        // as a TCFStringReceived message.
        new ZenmetraUMPWrapper().loadUMP("WebManager", "ca-app-pub-3940256099942544~3347511713", "", false);
    }
}
