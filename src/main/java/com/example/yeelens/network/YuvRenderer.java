/*
 * Draws planar YUV 4:2:0 frames with OpenGL ES 2.0 and saves them as images. A producer calls
 * receiveFrame, which copies a frame into frameBuffer under the object lock and marks it pending.
 * On the GL thread, onDrawFrame moves a pending frame into displayFrame, uploads the Y, U and V
 * planes as three luminance textures, and draws them through a shader that converts to RGB, scaled
 * by zoom and shifted by pan. onSurfaceCreated must run first to build the program, and
 * onSurfaceChanged must run next to create the textures, vertex buffers and base matrix. Snapshot
 * and burst methods convert displayFrame to bitmaps on worker threads.
 */
package com.example.yeelens.network;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.example.yeelens.other.DeviceCheck;
import com.example.yeelens.other.ImageSaver;

public final class YuvRenderer implements GLSurfaceView.Renderer {
   /**
    * Each renderer has its own buffers, guarded by its own lock; a mode 1 renderer works on its
    * Alt set. frameBuffer receives frames and displayFrame holds the one being shown.
    */
   private ByteBuffer directBuffer;
   private ByteBuffer directBufferAlt;
   private byte[] frameBuffer;
   private byte[] frameBufferAlt;
   /**
    * Package-private, so BurstSaveTask reads the shown frame straight from this field.
    */
   byte[] displayFrame;
   private byte[] frameAlt;

   /**
    * Texture names for the Y, U and V planes, bound to units 0, 1 and 2. They are replaced on each
    * surface change.
    */
   private int textureY;
   private int textureU;
   private int textureV;
   private int spareInt;
   private int viewWidth;
   private int viewHeight;
   private boolean spareFlag;
   private float spareScaleK;
   private float spareScaleL;
   private float spareScaleO;
   private float spareScaleP;
   /**
    * applyRotation starts a new turn only when targetRotation equals rotation. captureBitmap turns
    * saved bitmaps by rotation, and onSurfaceChanged sets it back to 0.
    */
   private float targetRotation;
   float rotation = 0.0F;
   private ValueAnimator rotationAnimator;
   private FloatBuffer fullVertexBuffer;
   private FloatBuffer texCoordBuffer;
   private FloatBuffer leftHalfBuffer;
   private FloatBuffer rightHalfBuffer;
   /**
    * Set by captureBurst. It is cleared when a burst cannot start or, in BurstSaveTask, once its
    * images are written.
    */
   public boolean capturing = false;
   private int pendingFrameFlag;
   /**
    * Identity until onSurfaceChanged stores projection times view here. mvpMatrix is rebuilt from
    * it on every draw.
    */
   private float[] projectionViewMatrix = new float[]{
      1.0F, 0.0F, 0.0F, 0.0F,
      0.0F, 1.0F, 0.0F, 0.0F,
      0.0F, 0.0F, 1.0F, 0.0F,
      0.0F, 0.0F, 0.0F, 1.0F
   };
   private float[] mvpMatrix = new float[]{
      1.0F, 0.0F, 0.0F, 0.0F,
      0.0F, 1.0F, 0.0F, 0.0F,
      0.0F, 0.0F, 1.0F, 0.0F,
      0.0F, 0.0F, 0.0F, 1.0F
   };
   /**
    * Written by applyRotation: the squared surface ratio for a quarter turn, otherwise 1.
    */
   private float scale = 1.0F;
   private float[] projectionMatrix;
   private float[] viewMatrix;
   private Rect surfaceRect;
   private float zoomBase;
   private int orientationMode;
   private int program;
   private int vMatrixHandle;
   private int positionHandle;
   private int texCoordHandle;
   /**
    * A non-zero pending width marks a frame waiting in frameBuffer. receiveFrame drops new frames
    * until the pending frame is moved to displayFrame and these fields are zeroed.
    */
   private int pendingWidth;
   private int pendingHeight;
   /**
    * Size of the frame now in displayFrame. 0 means nothing has arrived, and drawing and saving
    * are skipped.
    */
   int frameWidth;
   int frameHeight;
   Context context;
   ImageSaver imageSaver;
   /**
    * Draws counted in the current window. The count restarts once more than a second has passed
    * since lastFpsTimeMs.
    */
   private int fpsCounter;
   private long lastFpsTimeMs;
   private int surfaceWidth;
   private int surfaceHeight;
   private int panX;
   private int panY;
   private float zoom;
   private float maxZoom;
   /**
    * Quad corners in clip space, in triangle-strip order: bottom-left, bottom-right, top-left,
    * top-right.
    */
   private float[] fullVertices;
   /**
    * Paired with those corners, with v flipped so that the first row of the frame appears at the
    * top.
    */
   private float[] texCoords;
   /**
    * In split mode the same picture is drawn into two halves: x from -1 to -0.04 and from 0.04 to
    * 1, y from -0.5 to 0.5, leaving a 0.08-wide gap in the middle.
    */
   private float[] leftHalfVertices;
   private float[] rightHalfVertices;
   private boolean splitMode;

   /**
    * All three buffers get the same capacity. That capacity caps the frames receiveFrame accepts:
    * width*height*3/2 must fit in it.
    */
   public YuvRenderer(int id, Context context, int mode) {
      this.projectionMatrix = new float[16];
      this.viewMatrix = new float[16];
      this.surfaceRect = new Rect();
      this.zoomBase = 1.0F;
      this.orientationMode = 0;
      this.program = 0;
      this.pendingWidth = 0;
      this.pendingHeight = 0;
      this.frameWidth = 0;
      this.frameHeight = 0;
      this.fpsCounter = 0;
      this.lastFpsTimeMs = 0L;
      this.surfaceWidth = 0;
      this.surfaceHeight = 0;
      this.panX = 0;
      this.panY = 0;
      this.zoom = 1.0F;
      this.maxZoom = 5.0F;
      this.fullVertices = new float[]{
              -1.0F, -1.0F,
              1.0F, -1.0F,
              -1.0F, 1.0F,
              1.0F, 1.0F
      };
      this.texCoords = new float[]{
              0.0F, 1.0F,
              1.0F, 1.0F,
              0.0F, 0.0F,
              1.0F, 0.0F
      };
      this.leftHalfVertices = new float[]{
              -1.0F, -0.5F,
              -0.04F, -0.5F,
              -1.0F, 0.5F,
              -0.04F, 0.5F
      };
      this.rightHalfVertices = new float[]{
              0.04F, -0.5F,
              1.0F, -0.5F,
              0.04F, 0.5F,
              1.0F, 0.5F
      };
      this.splitMode = false;
      if (mode == 1) {
         if (directBufferAlt == null) {
            directBufferAlt = ByteBuffer.allocateDirect(2332800);
         }

         if (frameBufferAlt == null) {
            frameBufferAlt = new byte[2332800];
         }

         if (frameAlt == null) {
            frameAlt = new byte[2332800];
         }
         // Mode 1 points the primary fields at the Alt arrays, so every later method uses only
         // directBuffer, frameBuffer and displayFrame, whichever set backs them.
         directBuffer = directBufferAlt;
         frameBuffer = frameBufferAlt;
         displayFrame = frameAlt;
      } else {
         if (directBuffer == null) {
            directBuffer = ByteBuffer.allocateDirect(2332800);
         }

         if (frameBuffer == null) {
            frameBuffer = new byte[2332800];
         }

         if (displayFrame == null) {
            displayFrame = new byte[2332800];
         }
      }

      this.context = context;
   }

   /**
    * Returns a compiled shader name, or 0 when glCreateShader gives 0 or compiling fails.
    */
   private static int compileShader(int shaderType, String source) {
      int shader = GLES20.glCreateShader(shaderType);
      if (shader != 0) {
         GLES20.glShaderSource(shader, source);
         GLES20.glCompileShader(shader);
         int[] compileStatus = new int[1];
         // A failed compile deletes the shader and yields 0.
         GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
         if (compileStatus[0] == 0) {
            GLES20.glDeleteShader(shader);
            shader = 0;
         }
      }

      return shader;
   }

   /**
    * Binds position to attribute 0 and TexCoordIn to 1 before linking, because attribute bindings
    * take effect only at link time. Returns 0 when the program cannot be created or linked.
    */
   private int linkProgram(String vertexSource, String fragmentSource) {
      int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
      int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
      int candidate = GLES20.glCreateProgram();
      int result = 0;
      if (candidate != 0) {
         GLES20.glAttachShader(candidate, vertexShader);
         GLES20.glAttachShader(candidate, fragmentShader);
         GLES20.glBindAttribLocation(candidate, 0, "position");
         GLES20.glBindAttribLocation(candidate, 1, "TexCoordIn");
         GLES20.glLinkProgram(candidate);
         int[] linkStatus = new int[1];
         GLES20.glGetProgramiv(candidate, GLES20.GL_LINK_STATUS, linkStatus, 0);
         // A link status other than GL_TRUE deletes the program and returns 0.
         if (linkStatus[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(candidate);
         } else {
            result = candidate;
         }
      }

      return result;
   }

   /**
    * Allocates 4 bytes per float (length << 2) in native byte order, which is the layout GL
    * expects for client vertex data. The buffer is rewound to 0 so glVertexAttribPointer reads
    * from the first element.
    */
   private static FloatBuffer toFloatBuffer(float[] coords) {
      ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coords.length << 2);
      byteBuffer.order(ByteOrder.nativeOrder());
      FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
      floatBuffer.put(coords);
      floatBuffer.position(0);
      return floatBuffer;
   }

   /**
    * Ignored while a turn is still under way. Otherwise rotation is reduced modulo 360 and the
    * delta is added to give targetRotation. scale takes the squared ratio only for a target of
    * exactly 90 or 270, so rotation 270 plus delta 90 gives target 360 and scale 1.
    */
   private void applyRotation(float rotationDelta, int mode) {
      if (this.targetRotation == this.rotation) {
         this.rotation %= 360.0F;
         this.targetRotation = this.rotation + rotationDelta;
         this.orientationMode = mode;
         float squaredRatio;
         if (mode == 0) {
            // squaredRatio is the squared aspect ratio of the surface: mode 0 takes the longer side
            // over the shorter, other modes the inverse. For 1920x1080 that is about 3.16 or 0.316.
            if (this.surfaceWidth <= this.surfaceHeight) {
               squaredRatio = (float) (this.surfaceHeight * this.surfaceHeight) / this.surfaceWidth / this.surfaceWidth;
            } else {
               squaredRatio = (float) (this.surfaceWidth * this.surfaceWidth) / this.surfaceHeight / this.surfaceHeight;
            }
         } else if (this.surfaceWidth > this.surfaceHeight) {
            squaredRatio = (float) (this.surfaceHeight * this.surfaceHeight) / this.surfaceWidth / this.surfaceWidth;
         } else {
            squaredRatio = (float) (this.surfaceWidth * this.surfaceWidth) / this.surfaceHeight / this.surfaceHeight;
         }
         // only a quarter turn changes the picture's scale
         boolean quarterTurn = (this.targetRotation == 90.0F) | (this.targetRotation == 270.0F);
         if (quarterTurn) {
            this.scale = squaredRatio;
         } else {
            this.scale = 1.0F;
         }
      }

   }

   /**
    * A non-zero isLandscape replaces mode with the stored orientationMode and swaps the two ratio
    * arguments, using isLandscape as the temporary. Mode 0 fills the surface. Mode 1 fits a
    * centred rectangle of ratio X:Y that spans the surface's longer side, and mode 2 one that
    * spans its shorter side. For a 1920x1080 surface at 4:3, mode 1 gives 1920x1440 at (0, -180)
    * and mode 2 gives 1440x1080 at (240, 0). Any other mode leaves the viewport as it was.
    */
   private void updateViewport(int mode, int isLandscape, int frameRatioX, int frameRatioY) {
      if (isLandscape != 0) {
         mode = this.orientationMode;
         isLandscape = frameRatioX;
         frameRatioX = frameRatioY;
         frameRatioY = isLandscape;
      }

      if (mode == 0) {
         GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
      } else if (mode == 1) {
         if (this.surfaceWidth > this.surfaceHeight) {
            this.viewWidth = this.surfaceWidth;
            this.viewHeight = this.surfaceWidth * frameRatioY / frameRatioX;
            GLES20.glViewport(
               (int)(this.surfaceWidth / 2.0F - this.viewWidth / 2.0F),
               (int)(this.surfaceHeight / 2.0F - this.viewHeight / 2.0F),
               this.viewWidth,
               this.viewHeight
            );
         } else {
            this.viewWidth = this.surfaceHeight * frameRatioX / frameRatioY;
            this.viewHeight = this.surfaceHeight;
            GLES20.glViewport(
               (int)(this.surfaceWidth / 2.0F - this.viewWidth / 2.0F),
               (int)(this.surfaceHeight / 2.0F - this.viewHeight / 2.0F),
               this.viewWidth,
               this.viewHeight
            );
         }
      } else if (mode == 2) {
         if (this.surfaceWidth > this.surfaceHeight) {
            this.viewWidth = this.surfaceHeight * frameRatioX / frameRatioY;
            this.viewHeight = this.surfaceHeight;
            GLES20.glViewport(
               (int)(this.surfaceWidth / 2.0F - this.viewWidth / 2.0F),
               (int)(this.surfaceHeight / 2.0F - this.viewHeight / 2.0F),
               this.viewWidth,
               this.viewHeight
            );
         } else {
            this.viewWidth = this.surfaceWidth;
            this.viewHeight = this.surfaceWidth * frameRatioY / frameRatioX;
            GLES20.glViewport(
               (int)(this.surfaceWidth / 2.0F - this.viewWidth / 2.0F),
               (int)(this.surfaceHeight / 2.0F - this.viewHeight / 2.0F),
               this.viewWidth,
               this.viewHeight
            );
         }
      }
   }

   /**
    * Sets zoom back to 1 and centres the picture. Returns 0.
    */
   private int resetZoom() {
      this.zoom = 1.0F;
      this.panX = 0;
      this.panY = 0;
      return 0;
   }

   /**
    * Draws with mvpMatrix as it stands, unlike onDrawFrame, which first rebuilds the matrix from
    * zoom and pan. U starts at width*height and V at width*height*5/4, each width/2 by height/2.
    * For 640x480 the offsets are 307200 and 384000, with 76800 bytes per chroma plane.
    */
   private void uploadFrame(byte[] frameData, int width, int height) {
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      // Unit 0 holds Y, unit 1 holds U and unit 2 holds V. The sampler uniforms set further down
      // must name these same units.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureY);
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
                          this.fillDirectBuffer(frameData, 0, frameData.length));
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureU);
      // The slice passed runs to the end of the array, but glTexImage2D reads only the width/2 by
      // height/2 bytes it needs.
      GLES20.glTexImage2D(
         GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
         this.fillDirectBuffer(frameData, width * height, frameData.length - width * height)
      );
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureV);
      GLES20.glTexImage2D(
         GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
         this.fillDirectBuffer(frameData, width * height * 5 / 4, frameData.length - width * height * 5 / 4)
      );
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glUseProgram(this.program);
      GLES20.glUniformMatrix4fv(this.vMatrixHandle, 1, false, this.mvpMatrix, 0);
      int samplerYLocation = GLES20.glGetUniformLocation(this.program, "SamplerY");
      int samplerULocation = GLES20.glGetUniformLocation(this.program, "SamplerU");
      int samplerVLocation = GLES20.glGetUniformLocation(this.program, "SamplerV");
      if (this.splitMode) {
         GLES20.glEnableVertexAttribArray(this.positionHandle);
         GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.leftHalfBuffer);
         GLES20.glEnableVertexAttribArray(this.texCoordHandle);
         GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
         GLES20.glUniform1i(samplerYLocation, 0);
         GLES20.glUniform1i(samplerULocation, 1);
         GLES20.glUniform1i(samplerVLocation, 2);
         GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
         GLES20.glDisableVertexAttribArray(this.positionHandle);
         GLES20.glEnableVertexAttribArray(this.positionHandle);
         GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.rightHalfBuffer);
         GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
         GLES20.glDisableVertexAttribArray(this.positionHandle);
      } else {
         GLES20.glEnableVertexAttribArray(this.positionHandle);
         GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.fullVertexBuffer);
         GLES20.glEnableVertexAttribArray(this.texCoordHandle);
         GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
         GLES20.glUniform1i(samplerYLocation, 0);
         GLES20.glUniform1i(samplerULocation, 1);
         GLES20.glUniform1i(samplerVLocation, 2);
         GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
         GLES20.glDisableVertexAttribArray(this.positionHandle);
      }
   }

   // copies a slice of the frame into the shared direct buffer for texture upload
   private ByteBuffer fillDirectBuffer(byte[] frameData, int offset, int length) {
      ((Buffer)directBuffer).clear();
      // The clear resets position and limit, so put writes from index 0. A slice longer than the
      // buffer's capacity throws BufferOverflowException. Each call overwrites the last slice,
      // which is fine because glTexImage2D copies the data before it returns.
      directBuffer.put(frameData, offset, length);
      directBuffer.position(0);
      return directBuffer;
   }

   /**
    * Does under the lock receiveFrame takes what onDrawFrame does first. It copies
    * width*height*3/2 bytes (460800 for 640x480), then zeroes the pending size so receiveFrame
    * accepts the next frame.
    */
   private void commitPendingFrame() {
      synchronized (this){

      if (this.pendingWidth > 0) {
         int frameSize = this.pendingWidth * this.pendingHeight * 3 / 2;
         System.arraycopy(frameBuffer, 0, displayFrame, 0, frameSize);
         this.frameWidth = this.pendingWidth;
         this.frameHeight = this.pendingHeight;
         this.pendingWidth = 0;
         this.pendingHeight = 0;
      }
      }
   }

   /**
    * Returns null when DeviceCheck.isAvailable is false or no frame is shown. Otherwise it
    * converts displayFrame and returns a copy turned by rotation degrees, so at 90 degrees a
    * 640x480 frame gives a 480x640 bitmap.
    */
   private Bitmap captureBitmap() {
      Bitmap result;
      if (!DeviceCheck.isAvailable()) {
         result = null;
      } else if (displayFrame != null && this.frameWidth != 0 && this.frameHeight != 0) {
         Bitmap bitmap = YuvBitmapConverter.toBitmap(displayFrame, this.frameWidth, this.frameHeight);
         Matrix matrix = new Matrix();
         matrix.postRotate(this.rotation);
         result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Zoom is clamped to [1, maxZoom]; coming back to 1 or below snaps to 1 and clears the pan.
    */
   public final int zoomAt(float scale, PointF focusPoint) {
      float oldZoom = this.zoom;
      this.zoom *= scale;
      if (this.zoom > this.maxZoom) {
         this.zoom = this.maxZoom;
      }

      if (this.zoom <= 1.0F) {
         this.zoom = 1.0F;
         this.panX = 0;
         this.panY = 0;
      } else {
         PointF centeredFocus = new PointF();
         // The focus is measured from the picture's current centre, which is the surface centre
         // plus the pan. The offset is scaled by zoom/oldZoom and the pan moves by the difference,
         // so the point under the focus stays put. A focus 100 px right of centre, with zoom going
         // from 1 to 2, moves panX by 100 - 200 = -100. oldZoom is at least 1 here, since zoom
         // never drops below 1.
         centeredFocus.x = focusPoint.x - this.panX - this.surfaceWidth / 2;
         centeredFocus.y = focusPoint.y - this.panY - this.surfaceHeight / 2;
         PointF adjustedFocus = new PointF();
         adjustedFocus.x = centeredFocus.x * this.zoom / oldZoom;
         adjustedFocus.y = centeredFocus.y * this.zoom / oldZoom;
         this.panX = (int) (centeredFocus.x - adjustedFocus.x + this.panX);
         this.panY = (int) (centeredFocus.y - adjustedFocus.y + this.panY);
      }

      return 0;
   }

   /**
    * Moves the picture by surface pixels, with positive deltaY moving it down. onDrawFrame turns
    * the accumulated panX and panY into the matrix translation. Returns 0.
    */
   public final int pan(int deltaX, int deltaY) {
      if (this.frameWidth > 0 && this.frameHeight > 0) {
         Rect newRect = new Rect(0, 0, this.surfaceWidth, this.surfaceHeight);
         if (newRect.left > 0) {
            deltaX -= newRect.left;
         }

         if (newRect.right < this.surfaceWidth) {
            deltaX += this.surfaceWidth - newRect.right;
         }

         if (newRect.bottom < this.surfaceHeight) {
            deltaY -= this.surfaceHeight - newRect.bottom;
         }

         if (newRect.top > 0) {
            deltaY += newRect.top;
         }
      }

      this.panX += deltaX;
      this.panY += deltaY;
      return 0;
   }

   /**
    * Returns 0 whether the frame is taken or dropped. While one frame is pending, later ones are
    * dropped, so at most one frame waits between draws.
    */
   public final int receiveFrame(byte[] frameData, int width, int height) {
      synchronized (this) {
         if (this.pendingWidth <= 0 && width > 0 && height > 0) {
            // Computed as a long so that a large width*height cannot wrap to a small value and
            // pass the size check.
            long frameSize = (long) width * height * 3 / 2;
            // The copy must fit both the receive buffer and the caller's array; otherwise
            // the frame is ignored and nothing is marked pending.
            if (frameSize <= frameBuffer.length && frameSize <= frameData.length) {
               // Only the frame's own bytes are copied; the rest of frameBuffer keeps older data.
               System.arraycopy(frameData, 0, frameBuffer, 0, (int) frameSize);
               this.pendingWidth = width;
               this.pendingHeight = height;
            }
         }
      }

      return 0;
   }

   /**
    * capturing is set first and cleared on each early return. The Handler is made on the calling
    * thread so the burst can post the media scan back to it; Handler() needs a Looper on that
    * thread. A count of 0 saves nothing but still posts the scan.
    */
   public final void captureBurst(int count) {
      this.capturing = true;
      if (!DeviceCheck.isAvailable()) {
         this.capturing = false;
      } else if (displayFrame != null && this.frameWidth != 0 && this.frameHeight != 0) {
         Handler handler = new Handler();
          Thread t = new Thread(new BurstSaveTask(this, count, handler));
          t.start();
      } else {
         this.capturing = false;
      }
   }

   /**
    * Does nothing for an empty path, a name FileNameChecker rejects, no frame, or a failed
    * conversion; otherwise saves through saveFrameAsync and starts NotifyThread with the path
    * under /AuviLink/LastBmp/.
    */
   public final void saveSnapshot(String path) {
      if (!TextUtils.isEmpty(path)) {
         if (FileNameChecker.check(path) != null && displayFrame != null && this.frameWidth != 0 && this.frameHeight != 0) {
            // This bitmap only shows that conversion succeeds; the file itself is written through
            // saveFrameAsync.
            Bitmap bitmap = YuvBitmapConverter.toBitmap(displayFrame, this.frameWidth, this.frameHeight);
            if (bitmap != null) {
               this.saveFrameAsync("/AuviLink/LastBmp/", path, "");
               // Built from the same folder passed to saveFrameAsync, with path as the file name.
               String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AuviLink/LastBmp/" + path;
               this.imageSaver = new ImageSaver();
               this.imageSaver.setFileName(path);
               this.imageSaver.setFilePath(filePath);
               (new NotifyThread(this)).start();
            }
         }
      }
   }

   /**
    * Starts a FrameSaveTask thread only when DeviceCheck.isAvailable is true and a frame is shown;
    * otherwise it does nothing.
    */
   public final void saveFrameAsync(String path, String filename, String extension) {
      if (DeviceCheck.isAvailable() && displayFrame != null && this.frameWidth != 0 && this.frameHeight != 0) {
         new Handler();
         (new Thread(new FrameSaveTask(this, path, filename, extension))).start();
      }
   }

   /**
    * Read on each draw, so the change shows on the next frame.
    */
   public final void setSplitMode(boolean split) {
      this.splitMode = split;
   }

   /**
    * Writes each bitmap as a quality-100 JPEG under the external storage folder /drone/, named
    * from bitmapNameParts at the same index, so that array must be at least as long as bitmaps.
    * Any exception while creating the folder or file, opening it, or compressing stops the loop,
    * and later bitmaps are not saved.
    */
   public final void saveBitmaps(Bitmap[] bitmaps, String[] bitmapNameParts, Handler handler) {
      String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/drone/";
      File saveFolder = new File(folderPath);

      for(int bitmapIndex = 0; bitmapIndex < bitmaps.length; ++bitmapIndex) {
          String filePath = folderPath + bitmapNameParts[bitmapIndex] + ".jpg";
          File bitmapFile = new File(filePath);
         FileOutputStream fileOutputStream;
         if (!saveFolder.exists()) {
            try {
               saveFolder.mkdirs();
            } catch (Exception e) {
               e.printStackTrace();
               break;
            }
         }

         if (!bitmapFile.exists()) {
            try {
               bitmapFile.createNewFile();
            } catch (Exception e) {
               e.printStackTrace();
               break;
            }
         }

         try {
            // An existing file of the same name is truncated and overwritten.
            fileOutputStream = new FileOutputStream(bitmapFile);
         } catch (Exception e) {
            e.printStackTrace();
            break;
         }

         // The resource form closes the stream after writing, even when compress throws.
         try (fileOutputStream) {
            bitmaps[bitmapIndex].compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
         } catch (Exception e) {
            e.printStackTrace();
            break;
         }
      }

      // Posted once after the loop, even if the loop stopped early, so the scan covers the whole
      // folder.
      handler.post(new MediaScanNotifier(this, saveFolder));
   }

   /**
    * Runs on the GL thread. A pending frame is first taken under the lock. Drawing then reads
    * displayFrame outside the lock, while receiveFrame writes only frameBuffer.
    */
   @Override
   public final void onDrawFrame(GL10 gl) {
      synchronized (this) {
      if (this.pendingWidth > 0) {
         int frameSize = this.pendingWidth * this.pendingHeight * 3 / 2;
         System.arraycopy(frameBuffer, 0, displayFrame, 0, frameSize);
         this.frameWidth = this.pendingWidth;
         this.frameHeight = this.pendingHeight;
         this.pendingWidth = 0;
         this.pendingHeight = 0;
      }
      }
      // Nothing is drawn, not even a clear, until the first frame arrives.
      if (displayFrame != null && this.frameWidth != 0 && this.frameHeight != 0) {
         long now = System.currentTimeMillis();
         if (now - this.lastFpsTimeMs > 1000L) {
            this.fpsCounter = 0;
            this.lastFpsTimeMs = now;
         } else {
            this.fpsCounter++;
         }

         byte[] frameData = displayFrame;
         int width = this.frameWidth;
         int height = this.frameHeight;
         GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureY);
         GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.fillDirectBuffer(frameData, 0, frameData.length)
         );
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureU);
         // Same plane layout as uploadFrame. For 1280x720, U starts at 921600 and V at 1152000,
         // each 640x360.
         GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_LUMINANCE,
            width / 2,
            height / 2,
            0,
            GLES20.GL_LUMINANCE,
            GLES20.GL_UNSIGNED_BYTE,
            this.fillDirectBuffer(frameData, width * height, frameData.length - width * height)
         );
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureV);
         GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_LUMINANCE,
            width / 2,
            height / 2,
            0,
            GLES20.GL_LUMINANCE,
            GLES20.GL_UNSIGNED_BYTE,
            this.fillDirectBuffer(frameData, width * height * 5 / 4, frameData.length - width * height * 5 / 4)
         );
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
         GLES20.glUseProgram(this.program);
         // The zoom scales the picture about the centre and the pan moves it by surface pixels, y
         // downwards. The shader reads the matrix transposed, so elements 3 and 7 move x and y,
         // and element 15 is w.
         System.arraycopy(this.projectionViewMatrix, 0, this.mvpMatrix, 0, 16);
         android.opengl.Matrix.scaleM(this.mvpMatrix, 0, this.zoom, this.zoom, 1.0F);
         // Set after scaleM, so the pan is not multiplied by the zoom. If panX is a quarter of
         // surfaceWidth, element 3 becomes 0.5 times w. After the divide by w that is 0.5 of clip
         // space's width of 2, so the picture moves exactly panX pixels.
         this.mvpMatrix[3] = this.mvpMatrix[15] * 2 * this.panX / this.surfaceWidth;
         this.mvpMatrix[7] = -this.mvpMatrix[15] * 2 * this.panY / this.surfaceHeight;
         GLES20.glUniformMatrix4fv(this.vMatrixHandle, 1, false, this.mvpMatrix, 0);
         int samplerYLocation = GLES20.glGetUniformLocation(this.program, "SamplerY");
         int samplerULocation = GLES20.glGetUniformLocation(this.program, "SamplerU");
         int samplerVLocation = GLES20.glGetUniformLocation(this.program, "SamplerV");
         // The quad is drawn twice with the same texture coordinates, left then right, so each
         // half shows the whole frame. Only the position pointer changes between the two draws.
         if (this.splitMode) {
            GLES20.glEnableVertexAttribArray(this.positionHandle);
            GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.leftHalfBuffer);
            GLES20.glEnableVertexAttribArray(this.texCoordHandle);
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
            GLES20.glUniform1i(samplerYLocation, 0);
            GLES20.glUniform1i(samplerULocation, 1);
            GLES20.glUniform1i(samplerVLocation, 2);
            // Four vertices make the two triangles of a quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(this.positionHandle);
            GLES20.glEnableVertexAttribArray(this.positionHandle);
            GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.rightHalfBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(this.positionHandle);
         } else {
            GLES20.glEnableVertexAttribArray(this.positionHandle);
            GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 0, this.fullVertexBuffer);
            GLES20.glEnableVertexAttribArray(this.texCoordHandle);
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
            GLES20.glUniform1i(samplerYLocation, 0);
            GLES20.glUniform1i(samplerULocation, 1);
            GLES20.glUniform1i(samplerVLocation, 2);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(this.positionHandle);
         }
      }
   }

   @Override
   public final void onSurfaceChanged(GL10 gl, int width, int height) {
      // Fresh texture names and vertex buffers are created on every surface change; the old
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
      // Vertex buffers are rebuilt from the float arrays here, and they must exist before the
      // first draw.
      this.fullVertexBuffer = toFloatBuffer(this.fullVertices);
      this.texCoordBuffer = toFloatBuffer(this.texCoords);
      this.leftHalfBuffer = toFloatBuffer(this.leftHalfVertices);
      this.rightHalfBuffer = toFloatBuffer(this.rightHalfVertices);
      // The viewport covers the whole surface; updateViewport can narrow it to a centred
      // rectangle.
      GLES20.glViewport(0, 0, width, height);
      this.surfaceWidth = width;
      this.surfaceHeight = height;
      this.surfaceRect.set(0, 0, width, height);
      // Projection and view are multiplied once here, and every draw starts from this product.
      android.opengl.Matrix.frustumM(this.projectionMatrix, 0, -1.0F, 1.0F, -1.0F, 1.0F, 3.0F, 20.0F);
      android.opengl.Matrix.setLookAtM(this.viewMatrix, 0, 0.0F, 0.0F, 3.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
      android.opengl.Matrix.multiplyMM(
         this.projectionViewMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0
      );
      System.arraycopy(this.projectionViewMatrix, 0, this.mvpMatrix, 0, 16);
      this.rotation = 0.0F;
   }

   @Override
   public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      // The vertex shader puts the position vector on the left of vMatrix. The fragment shader
      // takes U and V as offsets from 0.5 and multiplies by a fixed 3x3 matrix to get RGB.
      String vertexShaderSource = "attribute vec4 position;attribute vec2 TexCoordIn;varying vec2 TexCoordOut;uniform mat4 vMatrix;void main(void) {gl_Position = position * vMatrix;TexCoordOut = TexCoordIn;}";
      String fragmentShaderSource = "varying lowp vec2 TexCoordOut;uniform sampler2D SamplerY;uniform sampler2D SamplerU;uniform sampler2D SamplerV;void main(void) {mediump vec3 yuv;lowp vec3 rgb;yuv.x = texture2D(SamplerY, TexCoordOut).r;yuv.y = texture2D(SamplerU, TexCoordOut).r - 0.5;yuv.z = texture2D(SamplerV, TexCoordOut).r - 0.5;rgb = mat3( 1,        1,         1,            0,       -0.39465,   2.03211,            1.13983, -0.58060,   0) * yuv;gl_FragColor = vec4(rgb, 1);}";
      // A failed compile or link leaves program at 0.
      this.program = this.linkProgram(vertexShaderSource, fragmentShaderSource);
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      // Looked up after linking, so position and TexCoordIn resolve to 0 and 1, as bound in
      // linkProgram.
      this.vMatrixHandle = GLES20.glGetUniformLocation(this.program, "vMatrix");
      this.positionHandle = GLES20.glGetAttribLocation(this.program, "position");
      this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "TexCoordIn");
   }
}
