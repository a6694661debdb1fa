/*
 * Renders frames that a producer writes into getSurface() and reads them back as pixels or a
 * Bitmap, optionally drawing into its own offscreen EGL pbuffer. The constructor can build and
 * bind the EGL context; setup then creates an EglRenderer and a SurfaceTexture on a dedicated
 * handler thread, so onFrameAvailable runs there and signals the consumer through frameLock. A
 * consumer thread that holds the context calls awaitNewImage, then drawFrame, then glReadPixels;
 * getFrameBuffer chains these in that order and getBitmap wraps its result. Subclasses hook in
 * through onPreDraw, onPostDraw, onFrameDone and onDrawn.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {

	private final Object frameLock = new Object();

	/**
	 * Set by onFrameAvailable on the handler thread and cleared by awaitNewImage; it is only read
	 * or written while holding frameLock.
	 */
	private boolean frameAvailable;
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLContext eglContext;
	private EGLSurface eglSurface;

	private EglRenderer renderer;
	private SurfaceTexture surfaceTexture;
	private Surface surface;

	/**
	 * Set only by initEgl, so it stays null when the constructor skipped EGL, and then
	 * getFrameBuffer and getBitmap return null.
	 */
	private Size pixelSize;
	private ByteBuffer pixelBuffer;

	private FrameListener frameListener;

	private int rotation = 0;

	/**
	 * EGL is made current before setup because renderer.init issues GL calls that need a current
	 * context; with use false those calls go to whatever context is current on the calling thread.
	 */
	protected OutputSurface(int width, int height, boolean use) {
		if (use) {
			if (width <= 0 || height <= 0) {
				throw new IllegalArgumentException(
						"width " + width + " <= 0 || height " + height + " <= 0");
			}
			initEgl(width, height);
			makeCurrent();
		}
		setup(new DefaultRenderer());
	}

	private HandlerThread handlerThread;

	public void setup(GLFilter drawer) {
		renderer = new EglRenderer(drawer);
		renderer.init();

		// With no handler given, a SurfaceTexture delivers onFrameAvailable on the looper of the
		// thread that created it, so this thread keeps the callbacks off the thread that blocks in
		// awaitNewImage.
		handlerThread = new HandlerThread("outputsurface");
		handlerThread.start();
		Handler handler = new Handler(handlerThread.getLooper());
		// Create the SurfaceTexture on the handler thread and wait until it exists.
		final int textureId = renderer.getTextureId();
		final CountDownLatch latch = new CountDownLatch(1);
		handler.post(new Runnable() {
			@Override
			public void run() {
				surfaceTexture = new SurfaceTexture(textureId);
				latch.countDown();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		surfaceTexture.setOnFrameAvailableListener(this);
		surface = new Surface(surfaceTexture);
	}

	public void initEgl(int width, int height) {
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		if (!egl.eglInitialize(eglDisplay, null)) {
			throw new RuntimeException("unable to initialize EGL10");
		}

		// Configure EGL for pbuffer and OpenGL ES 2.0, RGBA8888.
		int[] attribList = {
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!egl.eglChooseConfig(eglDisplay, attribList, configs, configs.length,
				numConfigs)) {
			throw new RuntimeException("unable to find RGB8888+pbuffer EGL config");
		}

		int[] attrib2_list = {
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL14.EGL_NONE
		};
		eglContext = egl.eglCreateContext(eglDisplay, configs[0], EGL10.EGL_NO_CONTEXT,
				attrib2_list);
		checkEglError("eglCreateContext");
		if (eglContext == null) {
			throw new RuntimeException("null context");
		}
		int[] surfaceAttribs = {
				EGL14.EGL_WIDTH, width,
				EGL14.EGL_HEIGHT, height,
				EGL14.EGL_NONE
		};
		eglSurface = egl.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs);
		checkEglError("eglCreatePbufferSurface");
		if (eglSurface == null) {
			throw new RuntimeException("surface was null");
		}

		pixelSize = new Size(width, height);
		// Four bytes per RGBA pixel, e.g. 1280x720 gives 3,686,400 bytes; the same buffer is
		// reused for every read.
		pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
		pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Releases the Surface, renderer and SurfaceTexture, calls the onDrawn hook, then unbinds the
	 * context only if it is current on the calling thread before destroying surface and context.
	 * quitSafely lets messages already queued on the handler thread finish first.
	 */
	public void release() {
		if (surface != null) {
			surface.release();
			surface = null;
		}
		if (renderer != null) {
			renderer.release();
			renderer = null;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
		onDrawn();

		if (egl != null) {
			if (egl.eglGetCurrentContext().equals(eglContext)) {
				egl.eglMakeCurrent(eglDisplay,
						EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_CONTEXT);
			}
			egl.eglDestroySurface(eglDisplay, eglSurface);
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglDisplay = null;
			eglContext = null;
			eglSurface = null;
			egl = null;
		}
		if (handlerThread != null) {
			handlerThread.quitSafely();
		}
	}

	/**
	 * Set the default size for video frames of the GL surface.
	 */
	protected void setDefaultBufferSize(int width, int height) {
		if (surfaceTexture != null) {
			surfaceTexture.setDefaultBufferSize(width, height);
		}
	}

	/**
	 * Makes our EGL context and surface current.
	 */
	public void makeCurrent() {
		if (egl == null) {
			throw new RuntimeException("not configured for makeCurrent");
		}
		checkEglError("before makeCurrent");
		if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	public Surface getSurface() {
		return surface;
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Sets the rotation angle in degrees; only 0, 90, 180 and 270 are accepted.
	 *
	 * @param rotation
	 */
	public void setRotation(int rotation) {
		if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
			throw new IllegalArgumentException("Unsupported angle: " + rotation);
		}
		// The renderer receives the difference, e.g. going from 90 to 270 passes 180 and from 270
		// to 0 passes -270; with no renderer, or the same angle, the stored rotation stays as it
		// was.
		if (renderer != null && rotation != this.rotation) {
			renderer.rotate(rotation - this.rotation);
			this.rotation = rotation;
		}
	}

	public void awaitNewImage() {
		awaitNewImage(-1);
	}

	/**
	 * 等待frame准备好
	 */
	public void awaitNewImage(long TIMEOUT_US) {
		// A negative timeout waits without limit, a positive one is passed to Object.wait, and
		// zero does not wait; if no frame is flagged after that, or the wait is interrupted, the
		// method returns without updating the texture. Clearing the flag under the lock makes each
		// frame callback count once.
		synchronized (frameLock) {
			if (!frameAvailable) {
				try {
					if (TIMEOUT_US < 0) {
						frameLock.wait();
					} else if (TIMEOUT_US > 0) {
						frameLock.wait(TIMEOUT_US);
					}
					if (!frameAvailable) {
						return;
					}
				} catch (InterruptedException ie) {
					return;
				}
			}
			frameAvailable = false;
		}

		GlUtil.checkError("before updateTexImage");
		// updateTexImage latches the newest frame into the external texture and has to run on the
		// thread whose EGL context owns that texture.
		surfaceTexture.updateTexImage();
	}

	public final void drawFrame(long frameTimeNanos) {
		// GLES rendering
		GLES20.glClearColor(0.0f, Logger.isEnabled() ? 1.0f : 0.0f, 0.0f, 1.0f);

		// Clears to green only while Logger is enabled, otherwise to black, so undrawn areas
		// stand out when logging.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		onPreDraw(frameTimeNanos);
		renderer.draw(surfaceTexture);
		onPostDraw(frameTimeNanos);
	}

	@Override
	public final void onFrameAvailable(SurfaceTexture st) {
		// notifyAll wakes a consumer blocked in awaitNewImage; the hook and listener run after the
		// lock is released, still on the handler thread.
		synchronized (frameLock) {
			frameAvailable = true;
			frameLock.notifyAll();
		}
		onFrameDone();
		if (frameListener != null) {
			frameListener.onFrame(this);
		}
	}

	public void onDrawn() {

	}

	protected void onPreDraw(long frameTimeNanos) {

	}

	protected void onPostDraw(long timestamp) {

	}

	public void onFrameDone() {

	}

	/**
	 * Returns the shared pixelBuffer, which the next call overwrites. The first rewind makes
	 * glReadPixels fill from position 0 and the second lets the caller read from the start;
	 * timeNanos only reaches drawFrame and its hooks.
	 */
	public ByteBuffer getFrameBuffer(long timeNanos) {
		if (pixelSize == null) return null;
		awaitNewImage();
		Logger.i("OutputSurface",
				TimeUnit.NANOSECONDS.toMicros(surfaceTexture.getTimestamp()) + " cur");
		drawFrame(timeNanos);
		((Buffer) pixelBuffer).rewind();
		GLES20.glReadPixels(0, 0, pixelSize.getWidth(), pixelSize.getHeight(), GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
		((Buffer) pixelBuffer).rewind();
		return pixelBuffer;
	}

	public Bitmap getBitmap(long timeNanos) {
		if (pixelSize == null) return null;
		getFrameBuffer(timeNanos);
		if (pixelBuffer == null || pixelBuffer.remaining() <= 0) return null;
		try {
			Bitmap bitmap = Bitmap
					.createBitmap(pixelSize.getWidth(), pixelSize.getHeight(), Bitmap.Config.ARGB_8888);
			// ARGB_8888 stores bytes in R, G, B, A order in memory, matching the GL_RGBA bytes
			// read back, so no channel swap is needed.
			bitmap.copyPixelsFromBuffer(pixelBuffer);
			return bitmap;
		} catch (OutOfMemoryError e) {
			Logger.log("OOM happened in get bitmap from video");
		}
		return null;
	}

	/**
	 * Checks for EGL errors.
	 */
	private void checkEglError(String msg) {
		boolean failed = false;
		int error;
		// Drains every pending EGL error, logging each one, and throws once after the loop if any
		// was found.
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Log.e("OutputSurface", msg + ": EGL error: 0x" + Integer.toHexString(error));
			failed = true;
		}
		if (failed) {
			throw new RuntimeException("EGL error encountered (see log)");
		}
	}

	/**
	 * Called from onFrameAvailable on the handler thread after frameLock has been signalled.
	 */
	public interface FrameListener {
		public void onFrame(OutputSurface outputSurface);
	}

}
