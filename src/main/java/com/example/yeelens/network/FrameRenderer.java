/*
 * Draws planar YUV 4:2:0 frames (a Y plane, then quarter-size U, then V, width*height*3/2 bytes)
 * on a GLSurfaceView, uploading each plane as a luminance texture that a fragment shader converts
 * to RGB. A producer copies a frame into the pending slot through storePendingFrame; onDrawFrame,
 * on the GL thread, moves it into frameData under the same lock, uploads the planes through one
 * reused direct buffer and draws a quad into a viewport placed by layout, scale and pan.
 * onSurfaceCreated builds the program and onSurfaceChanged creates textures, vertex buffers and
 * the surface size before any draw. Snapshot and save methods turn frameData into bitmaps on
 * worker threads and report through a Handler.
 */
package com.example.yeelens.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.example.yeelens.other.DeviceCheck;
import com.example.yeelens.other.ImageSaver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class FrameRenderer implements GLSurfaceView.Renderer {

    /**
     * Size of each YUV buffer (1440*1080*3/2 bytes)
     */
    private static final int YUV_BUFSIZE = 2332800;

    /**
     * Native-order copy of vertexCoords for attribute 0, rebuilt in onSurfaceChanged and null
     * until then.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * GL texture names for the Y, U and V planes on units 0, 1 and 2; they stay 0 until
     * onSurfaceChanged generates them, and GL ignores the delete of name 0 there on the first
     * call.
     */
    private int textureY;
    private int textureU;
    private int textureV;
    private int spare = 0;
    /**
     * Program linked in onSurfaceCreated, or 0 when linking failed.
     */
    private int programId = 0;
    /**
     * Each instance has its own frame buffers, guarded by its own lock; one built with altSet 1
     * works on its alt set.
     */
    private ByteBuffer directBuffer;
    /**
     * Hand-off slot between the producer and the GL thread: pendingWidth above 0 means a frame is
     * waiting in pendingFrame, and it drops back to 0 once that frame is moved to frameData. Both
     * sides touch these three fields only inside synchronized(this).
     */
    private byte[] pendingFrame = null;
    private int pendingWidth = 0;
    private int pendingHeight = 0;
    /**
     * The frame on screen, package-private so SnapshotTask can read it. A width or height of 0
     * means no frame has been shown yet, which the draw and save paths check before using
     * frameData.
     */
    byte[] frameData = null;
    int frameWidth = 0;
    int frameHeight = 0;
    /**
     * Draws counted since lastFrameTime; both restart once more than 1000 ms pass between draws.
     */
    private int framesThisSecond = 0;
    private long lastFrameTime = 0L;
    /**
     * Surface size in pixels from onSurfaceChanged; computeViewport starts from this rectangle.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Pixel offset added to the viewport position; a positive panY moves the image down on screen
     * because computeViewport subtracts it from the GL y.
     */
    private int panX = 0;
    private int panY = 0;
    /**
     * Zoom factor, kept between 1 and maxScale by applyZoom; it scales the viewport's half-extents
     * around the surface center.
     */
    private float scale = 1.0F;
    private float maxScale = 5.0F;   //zoom
    /**
     * Chooses the fit rule in computeViewport: 1 fits the whole frame inside the surface, 0 covers
     * the surface, and any other value leaves the full surface rectangle with no zoom or pan.
     */
    private int layout = 0;
    /**
     * Buffers for the alt set; the constructor points directBuffer, pendingFrame and frameData at
     * these when altSet is 1.
     */
    private byte[] altFrame = null;
    private ByteBuffer directBufferAlt;
    private byte[] altPendingFrame = null;


    /**
     * Cleared by SnapshotTask once saveBitmaps has returned.
     */
    public boolean saving;

    /**
     * Read by MediaScanNotifier to send the scan broadcast.
     */
    Context context;
    ImageSaver saver;




    /**
     * Vertex coordinates, expect Normalized Device Coordinates
     */
    private float[] vertexCoords = {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};

    /**
     * Texture coordinates, x1, y1, x2, y2, x3, y3, x4, y4
     */
    private float[] textureCoords = {0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F};

    /**
     * Each set holds one direct buffer and two byte arrays of YUV_BUFSIZE bytes, so frames up to
     * that size are handed off without further allocation; with altSet 1 the main fields alias the
     * alt fields, and the rest of the class works the same either way.
     */
    private FrameRenderer(int layout, Context context, int altSet) {
        this.context = context;

        if (altSet == 1) {
            if (directBufferAlt == null) {
                directBufferAlt = ByteBuffer.allocateDirect(YUV_BUFSIZE);
            }
            if (altPendingFrame == null) {
                altPendingFrame = new byte[YUV_BUFSIZE];
            }
            if (altFrame == null) {
                altFrame = new byte[YUV_BUFSIZE];
            }
            directBuffer = directBufferAlt;
            pendingFrame = altPendingFrame;
            frameData = altFrame;
        } else {
            if (directBuffer == null) {
                directBuffer = ByteBuffer.allocateDirect(YUV_BUFSIZE);
            }
            if (pendingFrame == null) {
                pendingFrame = new byte[YUV_BUFSIZE];
            }
            if (frameData == null) {
                frameData = new byte[YUV_BUFSIZE];
            }
        }
        this.layout = layout;
    }

    /**
     * newScale is a factor on the current scale, not an absolute value. Above 1 the pan shifts so
     * the focus point (view pixels, y down) stays over the same image point. Example: surface
     * 1000x800, pan 0, scale 1, focus x 700, factor 2: the offset from center, 200, becomes 400,
     * so panX becomes 200-400 = -200 and the point stays at x 700.
     */
    private int applyZoom(float newScale, PointF focusPoint) {
        float oldScale = this.scale;
        this.scale *= newScale;
        if (this.scale > this.maxScale) {
            this.scale = this.maxScale;
        }
        // Reaching 1 or below snaps back to the centered, unzoomed view, the same state resetZoom
        // sets.
        if (this.scale <= 1.0F) {
            this.scale = 1.0F;
            this.panX = 0;
            this.panY = 0;
        } else {
            PointF scaledFocus = new PointF();
            // The focus offset is taken at the old scale; the ratio scale/oldScale uses the
            // clamped scale, so at maxScale the shift matches the zoom that actually took place.
            scaledFocus.x = (focusPoint.x - this.panX - this.surfaceWidth / 2);
            scaledFocus.y = (focusPoint.y - this.panY - this.surfaceHeight / 2);
            focusPoint = new PointF();
            focusPoint.x = (scaledFocus.x * this.scale / oldScale);
            focusPoint.y = (scaledFocus.y * this.scale / oldScale);
            this.panX = ((int) (scaledFocus.x - focusPoint.x + this.panX));
            this.panY = ((int) (scaledFocus.y - focusPoint.y + this.panY));
        }
        return 0;
    }

    /**
     * Adds dx, dy to the pan after correcting them so a zoomed image leaves no gap at a surface
     * edge: the viewport is computed at the tentative pan and any edge pulled inside the surface
     * is pushed back. Example: surface width 1000 with the tentative left edge at 50, so newX
     * drops by 50 and the left edge lands at 0. With no frame yet the offsets are added unchecked.
     */
    private int pan(int dx, int dy) {
        int newX = dx;
        int newY = dy;
        if ((this.frameWidth > 0) && (this.frameHeight > 0)) {
            Rect viewport = computeViewport(new Rect(0, 0, this.surfaceWidth, this.surfaceHeight), this.frameWidth, this.frameHeight, this.scale, this.panX + dx, this.panY + dy);
            if (viewport.left > 0) {
                newX -= viewport.left;
            }
            if (viewport.right < this.surfaceWidth) {
                newX += this.surfaceWidth - viewport.right;
            }
            // Viewport top and bottom are GL y values counted from the bottom, and computeViewport
            // subtracts the pan, so the y corrections have the opposite sign of the x ones.
            if (viewport.bottom < this.surfaceHeight) {
                newY -= this.surfaceHeight - viewport.bottom;
            }
            if (viewport.top > 0) {
                newY += viewport.top;
            }
        }
        this.panX += newX;
        this.panY += newY;
        return 0;
    }

    private static void clearState() {
    }

    /**
     * Compiles one shader stage and returns its name; the compile log is not read, so a failure
     * shows only as the 0 result.
     */
    private static int compileShader(int type, String shaderCode) {
        int shaderId = GLES20.glCreateShader(type);
        if (shaderId != 0) {
            GLES20.glShaderSource(shaderId, shaderCode);
            GLES20.glCompileShader(shaderId);
            int[] result = new int[1];
            // A shader that fails to compile is deleted and 0 is returned, the same value as a
            // failed glCreateShader.
            GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, result, 0);
            if (result[0] == 0) {
                GLES20.glDeleteShader(shaderId);
                return 0;
            }
        }
        return shaderId;
    }

    private int createProgram(String vertexSource, String fragmentSource) {
        int vertexShaderId = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShaderId =compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int programId = GLES20.glCreateProgram();
        if (programId != 0) {
            GLES20.glAttachShader(programId, vertexShaderId);
            GLES20.glAttachShader(programId, fragmentShaderId);
            // Attribute locations take effect only when bound before glLinkProgram; 0 and 1 match
            // the glVertexAttribPointer indices used when drawing.
            GLES20.glBindAttribLocation(programId, 0, "position");
            GLES20.glBindAttribLocation(programId, 1, "TexCoordIn");
            GLES20.glLinkProgram(programId);
            int[] linkStatus = new int[1];
            // A program that fails to link is deleted and 0 is returned.
            GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                GLES20.glDeleteProgram(programId);
                return 0;
            }
        }
        return programId;
    }
    //拷貝新的影像幀,避免影像處理截斷
    private int storePendingFrame(byte[] data, int width, int height) {
        // Copies only when the slot is empty; if the GL thread has not taken the previous frame
        // yet, this one is dropped and the older one kept. The copy lets the caller reuse data
        // after return.
        synchronized (this) {
            if (this.pendingWidth <= 0) {
                // For 1280x720 this is 1382400 bytes; a frame over YUV_BUFSIZE, or data shorter
                // than length, makes arraycopy throw.
                int length = width * height * 3 / 2;
                System.arraycopy(data, 0, this.pendingFrame, 0, length);
                this.pendingWidth = width;
                this.pendingHeight = height;
            }
        }
        return 0;
    }

    /**
     * Moves rect to where the image goes in glViewport terms: left and right are x, and top is the
     * lower y edge because glViewport counts y from the bottom. Half-extents are multiplied by
     * userScale around the center, dx is added to x and dy subtracted from y. frameWidth and
     * frameHeight must be nonzero, since both layouts divide by them.
     */
    private  Rect computeViewport(Rect rect, int frameWidth, int frameHeight, float userScale, int dx, int dy) {
        int windowWidth;
        int windowHeight;
        int halfW;
        int halfH;

        int dh;
        int dw;
        switch (this.layout) {
            // Layout 1 fits the frame inside the window. Window 1000x600, frame 640x480:
            // 600*640/480 = 800 < 1000, so half-extents 400x300 give x 100..900 at full height.
            // Window 1000x800: 1066 is not below 1000, so the half-height 1000*480/640/2 = 375
            // gives y 25..775 at full width.
            case 1:
                windowWidth = rect.right - rect.left;
                windowHeight = rect.bottom - rect.top;
                halfW = windowWidth / 2;
                halfH = windowHeight / 2;
                // dh first holds the frame width scaled to the window height, not a height.
                dh = windowHeight * frameWidth / frameHeight;
                if (dh < windowWidth) {
                    dw = dh / 2;
                    dh = halfH;
                } else {
                    dh = windowWidth * frameHeight / frameWidth / 2;
                    dw = halfW;
                }
                rect.left = (halfW - (int) (dw * userScale) + dx);
                rect.right = (halfW + (int) (dw * userScale) + dx);
                rect.top = (halfH - (int) (dh * userScale) - dy);
                rect.bottom = (halfH + (int) (dh * userScale) - dy);
                break;

            // Layout 0 covers the window. Window 1000x800, frame 640x480: 375 < 400, so halfW
            // becomes 533 and at scale 1 x runs 0..1066 over the full height. Window 1000x600: 375
            // is not below 300, so halfH becomes 225 and y runs -150..600 over the full width.
            case 0:
                windowWidth = rect.right - rect.left;
                windowHeight = rect.bottom - rect.top;
                halfW = windowWidth / 2;
                halfH = windowHeight / 2;
                dh = halfW * frameHeight / frameWidth;
                if (dh < halfH) {
                    halfW = halfH * frameWidth / frameHeight;
                    dh = halfH;
                } else {
                    halfH = windowHeight - dh;
                }
                rect.left = (halfW - (int) (halfW * userScale) + dx);
                rect.right = (halfW + (int) (halfW * userScale) + dx);
                rect.top = (halfH - (int) (dh * userScale) - dy);
                rect.bottom = (halfH + (int) (dh * userScale) - dy);
        }
        return rect;
    }

    //浮點buffer轉換
    private static FloatBuffer toFloatBuffer(float[] data) {
        // Four bytes per float, in native order because GL reads this memory as is; 8 coordinates
        // take 32 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer fb = buffer.asFloatBuffer();
        fb.put(data);
        // Rewinds so glVertexAttribPointer starts at the first coordinate.
        fb.position(0);
        return fb;
    }

    //拍照功能

    private void takeSnapshots(int count) {
        if (!DeviceCheck.isAvailable()||frameData == null || this.frameWidth == 0 || this.frameHeight == 0) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; the MediaScanNotifier that saveBitmaps posts later runs there.
        Handler mHandler = new Handler();
        new Thread(new SnapshotTask(this, count, mHandler)).start();
    }

    private void saveLastBitmap(String nameFile) {
        // Skips everything for an empty name, a name FileNameChecker.check answers with null, or
        // no frame yet.
        if ((TextUtils.isEmpty(nameFile)) || (FileNameChecker.check(nameFile) == null) || (frameData == null) || (this.frameWidth == 0) || (this.frameHeight == 0)) {
            return;
        }
        Bitmap bmp = YuvBitmapConverter.toBitmap(frameData, this.frameWidth, this.frameHeight);

        if (bmp != null) {
            if ((DeviceCheck.isAvailable()) &&
                    (frameData != null) && (this.frameWidth != 0) && (this.frameHeight != 0)) {
                new Handler();
                //在另一个线程中处理
                new Thread(new FrameSaveTask(this, "/AuviLink/LastBmp/", nameFile, "")).start();
            }
            // Full path from the external storage root, the fixed LastBmp folder and the name; the
            // ImageSaver gets the bare name and this full path separately.
            String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AuviLink/LastBmp/" + nameFile;

            // 保存图片
            saver = new ImageSaver();
            saver.setFileName(nameFile);

            saver.setFilePath(filename);
            new NotifyThread(this).start();
        }
    }



    /**
     * Starts a FrameSaveTask on a new thread. Returns without doing anything when DeviceCheck
     * reports unavailable or no frame has been shown yet.
     */
    private void saveFrameAsync(String path, String filename, String extension) {
        if (!DeviceCheck.isAvailable()) {
            return;
        }
       //防止bitmap錯誤產生
        if ((frameData == null) || (this.frameWidth == 0) || (this.frameHeight == 0)) {
            return;
        }
        new Handler();
    //任務在另一執行緒中執行
        new Thread(new FrameSaveTask(this, path, filename, extension)).start();
    }



    /**
     * Computes the same rectangle as onDrawFrame, for a caller on the GL thread.
     */
    private void applyViewport(GL10 gl) {
        // Needs nonzero frame sizes, because computeViewport divides by them and nothing here
        // checks.
        Rect viewport = computeViewport(new Rect(0, 0, this.surfaceWidth, this.surfaceHeight), this.frameWidth, this.frameHeight, this.scale, this.panX, this.panY);
        gl.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
    }

    /**
     * Returns to the centered, unzoomed state that applyZoom also reaches when the scale drops to
     * 1; always returns 0.
     */
    private int resetZoom() {
        this.scale = 1.0F;
        this.panX = 0;
        this.panY = 0;
        return 0;
    }

    /**
     * Y, U and V go to texture units 0, 1 and 2, matching the sampler uniforms set below. The
     * planes sit back to back. For 640x480, U starts at 307200 and V at 384000, each 320x240.
     */
    private void uploadTextures(byte[] data, int width, int height) {
        // Each plane is copied from its offset to the end of data, but glTexImage2D reads only the
        // plane's size from the start of the buffer: width*height bytes for Y, a quarter of that
        // for U and V.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //Y
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureY);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, copyToDirectBuffer(data, 0, data.length));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);  //U
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureU);
        // GL copies the client data during glTexImage2D, so refilling the one direct buffer for
        // the next plane leaves the earlier texture unchanged.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, copyToDirectBuffer(data, width * height, data.length - width * height));

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2); //V
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureV);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, copyToDirectBuffer(data, width * height * 5 / 4, data.length - width * height * 5 / 4));

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.programId);
        int samplerYLocation = GLES20.glGetUniformLocation(this.programId, "SamplerY");
        int samplerULocation = GLES20.glGetUniformLocation(this.programId, "SamplerU");
        int samplerVLocation = GLES20.glGetUniformLocation(this.programId, "SamplerV");


        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(1);


        GLES20.glUniform1i(samplerYLocation, 0);
        GLES20.glUniform1i(samplerULocation, 1);
        GLES20.glUniform1i(samplerVLocation, 2);


        // Four vertices form the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Refills the one shared direct buffer and rewinds it; clear sets the limit back to the
     * capacity, and a len above YUV_BUFSIZE makes put throw. Each returned buffer must be consumed
     * before the next call overwrites it.
     */
    private ByteBuffer copyToDirectBuffer(byte[] data, int pos, int len) {
        directBuffer.clear();
        directBuffer.put(data, pos, len);
        directBuffer.position(0);
        return directBuffer;
    }

    /**
     * Same hand-off as the start of onDrawFrame: moves a waiting frame into frameData and sets
     * pendingWidth back to 0 so storePendingFrame accepts the next one. For 640x480 it copies
     * 460800 bytes.
     */
    private void swapPendingFrame() {
        synchronized (this) {
            if (this.pendingWidth > 0) {
                int length = this.pendingWidth * this.pendingHeight * 3 / 2;
                System.arraycopy(this.pendingFrame, 0, this.frameData, 0, length);
                this.frameWidth = this.pendingWidth;
                this.frameHeight = this.pendingHeight;
                this.pendingWidth = 0;
                this.pendingHeight = 0;
            }
        }
    }

    /**
     * Writes each bitmap as a quality-100 JPEG named names[ix] + ".jpg" in the drone folder of
     * external storage, creating the folder when missing. names needs at least as many entries as
     * bitmaps.
     */
    public final void saveBitmaps(Bitmap[] bitmaps, String[] names, Handler mHandler) {
        String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/drone/";

        File dirFile = new File(localPath);


        int ix = 0;
        while (ix < bitmaps.length) {

            String filename = localPath + names[ix] + ".jpg";


            File myCaptureFile = new File(filename);

            try {

                if (!dirFile.exists())

                    dirFile.mkdirs();

                if (!myCaptureFile.exists())

                    myCaptureFile.createNewFile();

                // try-with-resources closes the stream even when compress throws; a null bitmap
                // raises NullPointerException here, which the catch below turns into the early
                // stop.
                try (FileOutputStream out = new FileOutputStream(myCaptureFile)) {
                    bitmaps[ix].compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                }
                ++ix;
            } catch (Exception e) {
                e.printStackTrace();
                // stop saving the remaining bitmaps after the first failure
                break;
            }
        }


        // Posted even after an early stop, so files written before the failure are still scanned.
        mHandler.post(new MediaScanNotifier(this, dirFile));
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // The waiting frame is moved in before drawing, so a frame stored since the last draw is
        // shown in this one.
        synchronized (this) {
            if (this.pendingWidth > 0) {
                int length = this.pendingWidth * this.pendingHeight * 3 / 2;
                System.arraycopy(this.pendingFrame, 0, this.frameData, 0, length);
                this.frameWidth = this.pendingWidth;
                this.frameHeight = this.pendingHeight;
                this.pendingWidth = 0;
                this.pendingHeight = 0;
            }
        }
        // Until the first frame arrives nothing is uploaded or drawn.
        if ((frameData == null) || (this.frameWidth == 0) || (this.frameHeight == 0)) {
            return;
        }
        // The draw that restarts the window counts as 0, so at 30 draws per second the count
        // reaches about 29.
        long time = System.currentTimeMillis();
        if (time - this.lastFrameTime > 1000L) {
            this.lastFrameTime = time;
            this.framesThisSecond = 0;
        } else {
            this.framesThisSecond += 1;
        }
        byte[] data = this.frameData;
        int width = this.frameWidth;
        int height = this.frameHeight;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureY);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, copyToDirectBuffer(data, 0, data.length));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureU);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, copyToDirectBuffer(data, width * height, data.length - width * height));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureV);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, copyToDirectBuffer(data, width * height * 5 / 4, data.length - width * height * 5 / 4));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // glClear ignores the viewport, so the whole surface turns black and margins outside the
        // image rectangle stay black.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.programId);
        int samplerYLocation = GLES20.glGetUniformLocation(this.programId, "SamplerY");
        int samplerULocation = GLES20.glGetUniformLocation(this.programId, "SamplerU");
        int samplerVLocation = GLES20.glGetUniformLocation(this.programId, "SamplerV");
        // Indices 0 and 1 are the ones bound to position and TexCoordIn before linking in
        // onSurfaceCreated.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glUniform1i(samplerYLocation, 0);
        GLES20.glUniform1i(samplerULocation, 1);
        GLES20.glUniform1i(samplerVLocation, 2);
        // glViewport only affects later draws, so the rectangle for this frame is set before it
        // is drawn.
        Rect viewport = computeViewport(new Rect(0, 0, this.surfaceWidth, this.surfaceHeight), this.frameWidth, this.frameHeight, this.scale, this.panX, this.panY);
        gl.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
        // The strip's four corners span the whole -1..1 square, so the image fills exactly the
        // viewport; zoom and pan work only by moving and sizing that rectangle, which may reach
        // past the surface.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // New texture names and vertex buffers are created on every surface size change; the old
        // names are deleted first.
        GLES20.glDeleteTextures(3, new int[]{this.textureY, this.textureU, this.textureV}, 0);
        int[] yTextures = new int[1];
        int[] uTextures = new int[1];
        int[] vTextures = new int[1];
        GLES20.glGenTextures(1, yTextures, 0);
        GLES20.glGenTextures(1, uTextures, 0);
        GLES20.glGenTextures(1, vTextures, 0);
        this.textureY = yTextures[0];
        this.textureU = uTextures[0];
        this.textureV = vTextures[0];
        this.vertexBuffer = toFloatBuffer(this.vertexCoords);
        this.texCoordBuffer = toFloatBuffer(this.textureCoords);
        // The real viewport is set in onDrawFrame before each draw.
        gl.glViewport(0, 0, 0, 0);
        // Read by computeViewport, pan and applyZoom; a size change does not reset scale or pan.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The vertex shader passes position and texture coordinate through unchanged.
        int vertexShaderId = compileShader(GLES20.GL_VERTEX_SHADER, "attribute vec4 position;attribute vec2 TexCoordIn;varying vec2 TexCoordOut;void main(void) {gl_Position = position;TexCoordOut = TexCoordIn;}");
        // The fragment shader reads the red channel of each luminance texture, shifts U and V by
        // -0.5 so mid-level is 0, and multiplies by a column-major matrix: R = Y + 1.13983 V, G =
        // Y - 0.39465 U - 0.58060 V, B = Y + 2.03211 U. Example: Y 0.5 with U and V at 0.5 gives
        // gray 0.5.
        int fragmentShaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, "varying lowp vec2 TexCoordOut;uniform sampler2D SamplerY;uniform sampler2D SamplerU;uniform sampler2D SamplerV;void main(void) {mediump vec3 yuv;lowp vec3 rgb;yuv.x = texture2D(SamplerY, TexCoordOut).r;yuv.y = texture2D(SamplerU, TexCoordOut).r - 0.5;yuv.z = texture2D(SamplerV, TexCoordOut).r - 0.5;rgb = mat3( 1,        1,         1,            0,       -0.39465,   2.03211,            1.13983, -0.58060,   0) * yuv;gl_FragColor = vec4(rgb, 1);}");
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShaderId);
            GLES20.glAttachShader(program, fragmentShaderId);
            // Same link steps as createProgram, done inline; a failed link leaves programId at 0.
            GLES20.glBindAttribLocation(program, 0, "position");
            GLES20.glBindAttribLocation(program, 1, "TexCoordIn");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        this.programId = program;
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
