package com.zenmetra.webview;

/**
 * GetHash fails with UnsatisfiedLinkError until ZenmetraAndroidWebPlugin has been loaded.
 */
public class ZenmetraHashCalculator {

    //Average hash of ARGB_8888 pixels into the 8 bytes of hash, implemented in the library ZenmetraAndroidWebPlugin.
    public native void GetHash(byte[] pixels, int width, int height, byte[] hash);
}
