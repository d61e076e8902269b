package com.belratix.dolphin.drive;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface the farm is drawn on, and its renderer. It draws the current scene whenever the
 * scene is marked dirty, and hands touches to RawInputHandler.
 */
public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private volatile Thread glThread;
	private boolean multiTouch;	// a second finger went down during the current touch

	public GLView(Context context) {
		super(context);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		// The first event run tells which thread is the GL thread.
		queueEvent(new Runnable() {
			public void run() {
				glThread = Thread.currentThread();
			}
		});
		DriveEngine.currentScene.setRenderView(this);
	}

	public boolean isCurrentGLThread() {
		return Thread.currentThread() == glThread;
	}

	public void setViewSize(int width, int height) {
		if (width > 0 && height > 0) {
			DriveEngine.currentScene.setViewSize(width, height);
		}
	}

	/**
	 * The size measured before layout may be 0 x 0; the laid-out size replaces it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			setViewSize(w, h);
			ScreenMetrics.setNativeDimensions(w, h);
		}
	}

	public void startRendering() {
		onResume();
		requestRender();
	}

	public void stopRendering() {
		onPause();
	}

	/**
	 * Frees the textures on the card and in memory; they load again when next drawn.
	 */
	public void releaseResource() {
		queueEvent(new Runnable() {
			public void run() {
				TextureManager.instance.releaseResource();
			}
		});
	}

	public void refreshResource() {
		queueEvent(new Runnable() {
			public void run() {
				TextureManager.instance.init();
				DriveEngine.currentScene.dirtyScene();
			}
		});
	}

	//
	// Renderer (GL thread)
	//

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		glThread = Thread.currentThread();
		// A new surface has a new context: what the card held is gone.
		DriveEngine.currentScene.gl = null;
		TextureManager.instance.init();
		DriveEngine.currentScene.gl = gl;
		gl.glDisable(GL10.GL_DITHER);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		setViewSize(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		DriveEngine.currentScene.draw(gl);
		TextureManager.instance.garbageCollect();
	}

	//
	// Touches
	//

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		RawInputHandler input = RawInputHandler.instance();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				multiTouch = false;
				input.touchesBegan(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				multiTouch = true;
				input.multiTouchBegan(event);
				break;
			case MotionEvent.ACTION_MOVE:
				input.touchesMoved(event);
				break;
			case MotionEvent.ACTION_UP:
				// A pinch that ends without a drag of the main finger is not a tap.
				if (!multiTouch) {
					input.touchesEnded(event);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				input.touchesCancelled(event);
				break;
		}
		return true;
	}
}
