/*
 * Composites frames from a ZenmetraWebBitmap into a bitmap owned by this object, sized Width x
 * Height, and hands the result to the renderer. Under OpenGL, copybitmap uploads it into an
 * existing texture. Under Vulkan, GetData returns the raw pixel bytes. Both paths skip work until
 * the web bitmap's FrameNumber passes the one last copied. Both hold the web bitmap's monitor and
 * set its locked flag while reading it, and both take this object's monitor around the pixel read
 * so destroy cannot recycle the bitmap mid-copy. Errors are queued as text for ReadErrors rather
 * than thrown.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;

public class ZenmetraJavaWebTexture
{
  public long TexturePtr;
  int Width;
  int Height;
  int InnerWidth;
  int InnerHeight;
  /**
   * Starts at -1 so UpToDate reports false for any web frame number of zero or more, letting the
   * first frame through.
   */
  int FrameNumber = -1;
  int BorderMode;
  final int BORDERMODE_COLOURED = 0;
  final int BORDERMODE_CALCULATED = 1;
  final int BORDERMODE_NONE = 2;

  /**
   * Stays 0, which is fully transparent, unless the coloured mode parses a colour or the
   * calculated mode computes one on the first copy.
   */
  int backgroundColour;
  /**
   * The offsets stay 0 when both sizes match, so the web bitmap is then drawn at the top-left
   * corner.
   */
  int adjustedOffsetX;
  int adjustedOffsetY;
  boolean BorderCalculated = false;

  public boolean ErroredOut = false;
  /**
   * Each entry is prefixed with '^', so two errors read back as "^first^second".
   */
  StringBuilder javaErrors = new StringBuilder();
  public boolean IsVulkan = false;

  ZenmetraWebBitmap WebBitmap = null;
  public int framesCopied = 0;
  Bitmap bitmap = null;
  Paint bitmapPaint;
  boolean locked;
  public boolean bitmapCopied = false;

  public ZenmetraJavaWebTexture(ZenmetraWebBitmap webBitmap, int width, int height, int innerWidth, int innerHeight, long texturePtr, int border, String bgColour, boolean isVulkan)
  {
    try {
      System.loadLibrary("ZenmetraAndroidWebPlugin");
    }
    catch (Exception oException) {
      LogError("Error loading native library: " + oException.getMessage());
    }
    TexturePtr = texturePtr;
    Width = width;
    Height = height;
    InnerWidth = innerWidth;
    InnerHeight = innerHeight;
    BorderMode = border;
    if ((width != webBitmap.Width) || (height != webBitmap.Height)) {
      // Centres the web bitmap: a width of 1024 with a web width of 1000 gives an offset of 12. A
      // larger web bitmap gives a negative offset and is cropped on both sides.
      adjustedOffsetX = (width - webBitmap.Width) / 2;
      adjustedOffsetY = (height - webBitmap.Height) / 2;
    }
    WebBitmap = webBitmap;
    if (BorderMode == BORDERMODE_COLOURED) {
      int red = 255;
      int green = 255;
      int blue = 255;
      int alpha = 255;
      // Channels parsed before a failure keep their values: "10,20,x" gives red 10, green 20, blue
      // 255 and alpha 255. Fewer than three parts leaves opaque white.
      try
      {
        // Colour string is "r,g,b" or "r,g,b,a"
        if ((bgColour != null) && (bgColour.length() > 0))
        {
          String[] colours = bgColour.split(",");
          if (colours.length >= 3) {
            red = Integer.parseInt(colours[0]);
            green = Integer.parseInt(colours[1]);
            blue = Integer.parseInt(colours[2]);
            if (colours.length >= 4) {
              alpha = Integer.parseInt(colours[3]);
            }
          }
        }
      }
      catch (Exception oException)
      {
        LogError("Error parsing colour string in webtexture constructor: " + oException.getMessage());
      }
      backgroundColour = Color.argb(alpha, red, green, blue);
    }
    this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    this.bitmap.eraseColor(Color.BLACK);
    bitmapPaint = new Paint();
    bitmapPaint.setAntiAlias(true);
    bitmapPaint.setFilterBitmap(true);
    Canvas tempCanvas = new Canvas(this.bitmap);
    Paint paintToUse = new Paint();
    paintToUse.setStyle(Paint.Style.FILL);
    paintToUse.setColor(backgroundColour);
    // Everything outside the centred inner rectangle stays black. With a width of 1024 and an
    // inner width of 1000, the fill runs from x=12 to x=1012.
    Rect innerRect = new Rect((width - innerWidth) / 2, (height - innerHeight) / 2, (width + innerWidth) / 2, (height + innerHeight) / 2);
    tempCanvas.drawRect(innerRect, paintToUse);
    IsVulkan = isVulkan;
  }

  public void copybitmap()
  {
    try {
      // Returns without doing anything if another copy holds the lock, if the frame was already
      // copied, or if the page content has not loaded.
      if ((WebBitmap != null) && (WebBitmap.bitmap != null) && (!WebBitmap.locked))
      {
        if (!UpToDate())
        {
          if (WebBitmap.contentHasLoaded)
          {
            synchronized (WebBitmap) {
              WebBitmap.locked = true;
              Canvas canvas = new Canvas(this.bitmap);
              // The background is sampled from the web content only once. BorderCalculated keeps
              // later frames from recomputing it and erasing the canvas again.
              if ((BorderMode == BORDERMODE_CALCULATED) && (!BorderCalculated)) {
                backgroundColour = WebBitmap.CalculateBackgroundColour();
                this.bitmap.eraseColor(Color.BLACK);
                Paint paintToUse = new Paint();
                paintToUse.setStyle(Paint.Style.FILL);
                paintToUse.setColor(backgroundColour);
                Rect innerRect = new Rect((Width - InnerWidth) / 2, (Height - InnerHeight) / 2, (Width + InnerWidth) / 2, (Height + InnerHeight) / 2);
                canvas.drawRect(innerRect, paintToUse);
                BorderCalculated = true;
              }
              Bitmap bitmapToCopy = WebBitmap.bitmap;
              // When the sizes match, the web bitmap is uploaded directly and the composited
              // border bitmap is bypassed.
              if ((Width != WebBitmap.Width) || (Height != WebBitmap.Height)) {
                canvas.drawBitmap(WebBitmap.bitmap, adjustedOffsetX, adjustedOffsetY, bitmapPaint);
                bitmapToCopy = this.bitmap;
              }

              GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, (int) TexturePtr);
              // Guards against destroy recycling the bitmap during the upload.
              synchronized(this) {
                try {
                  if (bitmapToCopy != null && !bitmapToCopy.isRecycled())
                  {
                    // texSubImage2D writes at offset 0,0 into the bound texture without
                    // reallocating it, so the texture must already be at least as large as the
                    // uploaded bitmap.
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmapToCopy);
                  }
                }
                catch (Exception oException)
                {
                  LogError("Error in copy bitmap to opengl " + oException.getMessage());
                }
              }

              WebBitmap.locked = false;
              bitmapCopied = true;
              framesCopied += 1;
              // Recording the web frame number makes later calls skip work until the web view
              // produces a newer frame.
              FrameNumber = WebBitmap.FrameNumber;
              return;
            }
          }

        }
      }
    }
    catch (Exception oException)
    {
      LogError("Error in copy bitmap " + oException.getMessage());
    }
  }

  /**
   * Returns null when nothing new is available or the copy fails. Otherwise it returns one
   * snapshot of the pixels, and it does not advance framesCopied.
   */
  public byte[] GetData()
  {
    Bitmap bitmapToCopy;
    if (WebBitmap != null && WebBitmap.bitmap != null && !WebBitmap.locked) {
      if (!UpToDate())
      {
        if (WebBitmap.contentHasLoaded)
        {
          synchronized (WebBitmap) {
            WebBitmap.locked = true;
            if ((BorderMode == BORDERMODE_CALCULATED) && (!BorderCalculated)) {
              Canvas canvas = new Canvas(this.bitmap);
              backgroundColour = WebBitmap.CalculateBackgroundColour();
              this.bitmap.eraseColor(Color.BLACK);
              Paint paintToUse = new Paint();
              paintToUse.setStyle(Paint.Style.FILL);
              paintToUse.setColor(backgroundColour);
              Rect innerRect = new Rect((Width - InnerWidth) / 2, (Height - InnerHeight) / 2, (Width + InnerWidth) / 2, (Height + InnerHeight) / 2);
              canvas.drawRect(innerRect, paintToUse);
              BorderCalculated = true;
            }
            bitmapToCopy = WebBitmap.bitmap;
            // Unlike copybitmap, this path composites whenever a border is in use, even when the
            // sizes match.
            if (BorderMode != BORDERMODE_NONE)
            {
              Canvas tempCanvas = new Canvas(this.bitmap);
              tempCanvas.drawBitmap(WebBitmap.bitmap, adjustedOffsetX, adjustedOffsetY, bitmapPaint);
              bitmapToCopy = this.bitmap;
            }
            byte[] bytes = null;
            synchronized(this) {
              try {
                if (bitmapToCopy != null && !bitmapToCopy.isRecycled())
                {
                  // ARGB_8888 stores four bytes per pixel, so a 1024 x 1024 bitmap yields
                  // 4,194,304 bytes in the bitmap's in-memory channel order.
                  int bytesCount = bitmapToCopy.getByteCount();
                  ByteBuffer buffer = ByteBuffer.allocate(bytesCount);
                  bitmapToCopy.copyPixelsToBuffer(buffer);
                  bytes = buffer.array();
                }
              }
              catch (Exception oException)
              {
                LogError("Error in copy bitmap to vulkan " + oException.getMessage());
              }
            }

            WebBitmap.locked = false;
            bitmapCopied = true;
            FrameNumber = WebBitmap.FrameNumber;

            return bytes;
          }
        }
      }
      return null;
    }
    return null;
  }

  public void destroy()
  {
    // Runs on the UI thread. Each reference is cleared under this object's monitor, the same one
    // the copy methods hold while checking isRecycled and reading pixels.
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (WebBitmap != null) {
          synchronized (ZenmetraJavaWebTexture.this) {
            WebBitmap = null;
          }
        }

        if (bitmap != null) {
          synchronized (ZenmetraJavaWebTexture.this) {
            bitmap.recycle();
            bitmap = null;
          }
        }

      }
    });
  }

  public void calculateHash()
  {
    WebBitmap.calculateHash();
  }

  public void LogError(String error)
  {
    synchronized (this) {
      // Held under this object's monitor so appends and the read-and-clear in ReadErrors cannot
      // interleave.
      javaErrors.append("^").append(error);
    }
  }

  /**
   * Drains the queue: the returned text holds every error since the last call, and an empty string
   * means none were recorded.
   */
  public String ReadErrors()
  {
    synchronized (this) {
      String jerr = new String(javaErrors);
      javaErrors.setLength(0);
      return jerr;
    }
  }

  public boolean UpToDate() {
    // Requires WebBitmap to be non-null. Equal frame numbers count as up to date.
    return FrameNumber >= WebBitmap.FrameNumber;
  }

  public String GetMinorError() {
    return WebBitmap.webView.webViewClient.minorError;
  }
}
