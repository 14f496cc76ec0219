/*
 * Checks how ZenmetraJavaWebTexture puts the 64 x 48 page into a 100 x 80 texture with a border,
 * read either from its bitmap or as raw bytes from GetData. Every texture here is built on a page
 * that already holds frame 0, and a new page frame is what makes data available again.
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ZenmetraJavaWebTextureTest {

    // A 64 x 48 page centred on a 100 x 80 texture, inside an 80 x 60 border from (10,10) to (90,70).
    ZenmetraWebBitmap page;

    @Before
    public void setUp() {
        ZenmetraWebUtilsTest.startUnity();
        page = ZenmetraWebBitmapTest.loaded("about:blank");
        page.CopyWebpage();
    }

    /**
     * After the page come the texture size, the border size, the number 7, then border mode,
     * colour and false. Mode 0 fills the border with the colour, while mode 1 takes it from the
     * page edges.
     */
    ZenmetraJavaWebTexture texture(int border, String colour) {
        return new ZenmetraJavaWebTexture(page, 100, 80, 80, 60, 7, border, colour, false);
    }

    /**
     * The bytes are read at 4 a pixel in Bitmap order, so 100 x 80 x 4 = 32000 bytes.
     */
    static Bitmap frame(byte[] data) {
        Bitmap frame = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        return frame;
    }

    @Test
    public void copybitmapCompositesTheFrameOnItsBorderOnce() {
        ZenmetraJavaWebTexture texture = texture(0, "0,0,255");
        assertFalse(texture.UpToDate());

        texture.copybitmap();
        texture.copybitmap();

        assertTrue(texture.UpToDate());
        // The second copybitmap finds no new frame and copies nothing.
        assertEquals(1, texture.framesCopied);
        // The page covers (18,16) to (82,64), so (12,12) is border only and (2,2) lies outside the
        // border.
        assertEquals(Color.BLUE, texture.bitmap.getPixel(12, 12));
        assertEquals(Color.BLACK, texture.bitmap.getPixel(2, 2));
    }

    @Test
    public void getDataGivesTheColouredBorderThenNullUntilANewFrame() {
        ZenmetraJavaWebTexture texture = texture(0, "0,128,0,200");

        Bitmap frame = frame(texture.GetData());

        // A fourth value in the colour string is the alpha.
        assertEquals(Color.argb(200, 0, 128, 0), frame.getPixel(12, 12));
        assertEquals(Color.BLACK, frame.getPixel(2, 2));
        assertNull(texture.GetData());

        // Only a new page frame makes GetData return data again. (89,69) is the last border pixel.
        page.CopyWebpage();
        assertEquals(Color.argb(200, 0, 128, 0), frame(texture.GetData()).getPixel(89, 69));
    }

    @Test
    public void getDataCalculatesTheBorderFromThePageEdges() {
        ZenmetraJavaWebTexture texture = texture(1, "0,0,255");
        // In mode 1 the blue colour string is ignored, so a red page gives a red border.
        page.bitmap.eraseColor(Color.RED);

        Bitmap frame = frame(texture.GetData());

        assertEquals(Color.RED, frame.getPixel(12, 12));
        assertEquals(Color.RED, frame.getPixel(50, 40));
        assertEquals(Color.BLACK, frame.getPixel(2, 2));
    }

    @Test
    public void errorsAreReadOnceAndDestroyStopsTheFrames() {
        ZenmetraJavaWebTexture texture = texture(0, "0,x,0");

        // The parse error is kept with a leading ^ and is handed out only once.
        assertEquals("^Error parsing colour string in webtexture constructor: For input string: \"x\"", texture.ReadErrors());
        assertEquals("", texture.ReadErrors());

        texture.destroy();
        assertNull(texture.GetData());
    }

    @Test
    public void destroyWaitsForAnUploadInProgress() throws Exception {
        ZenmetraJavaWebTexture texture = texture(0, "0,0,255");
        Bitmap staging = texture.bitmap;

        // The holder still sees the staging bitmap unrecycled as it lets go, so destroy waited for
        // the texture's lock before recycling it.
        assertFalse(ZenmetraWebBitmapTest.seenByAHolderOf(texture, staging::isRecycled, texture::destroy));
        assertTrue(staging.isRecycled());
    }
}
