// Stand-in for the Unity engine's UnityPlayer: the host sets currentActivity, and each message
// that the plug-in sends to a Unity object is printed and kept in messages for the example and tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    // Each entry is "gameObject.method: message".
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String entry = gameObject + "." + method + ": " + message;
        System.out.println("UnitySendMessage " + entry);
        messages.add(entry);
    }
}
