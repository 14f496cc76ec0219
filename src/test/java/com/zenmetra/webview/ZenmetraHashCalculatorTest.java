/*
 * Calls the native average hash on a hand-made image and checks all 8 hash bytes, one byte for
 * each row of an 8 x 8 grid of blocks.
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ZenmetraHashCalculatorTest {

    @Test
    public void getHashSetsTheBitsOfTheBrightBlocksOnly() {
        // This throws UnsatisfiedLinkError unless the native library is on java.library.path.
        System.loadLibrary("ZenmetraAndroidWebPlugin");
        // A black image with a white top left quarter: blocks 0-3 of rows 0-3 are bright.
        Bitmap image = Bitmap.createBitmap(80, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 40; x++)
                image.setPixel(x, y, Color.WHITE);
        ByteBuffer pixels = ByteBuffer.allocate(image.getByteCount());
        image.copyPixelsToBuffer(pixels);
        byte[] hash = new byte[8];

        new ZenmetraHashCalculator().GetHash(pixels.array(), 80, 64, hash);

        byte f0 = (byte) 0xF0;
        // 80 x 64 pixels gives blocks of 10 x 8, so the white 40 x 32 corner covers the first four
        // blocks of rows 0 to 3. 0xF0 shows that the leftmost block is the highest bit.
        assertArrayEquals(new byte[] {f0, f0, f0, f0, 0, 0, 0, 0}, hash);
    }
}
