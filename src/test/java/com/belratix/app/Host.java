package com.belratix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.GameControllerBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.GameServer;

/**
 * The host's part, as a phone would play it: starts the stand-in server and the launcher activity, launches and
 * finishes the activities the game asks for, lets game time pass, and delivers touches, clicks and keys.
 */
public class Host {
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	/** Starts the stand-in server afresh and the game from its launcher, and waits for the farm. */
	public static Activity start() throws Exception {
		return start(new File(GameServer.DATA_FILE));
	}

	/** The same from another data file (e.g. a modified copy of the stand-in's data). */
	public static Activity start(File data) throws Exception {
		resetGame();
		GameServer.start(data);
		stack.clear();
		stack.add(Robolectric.buildActivity(com.belratix.app.activity.GameActivity.class).setup());
		for (int i = 0; i < 100 && !AppBase.hasLoaded; i++) {
			settle(100);
		}
		settle(300);
		return top();
	}

	/**
	 * Statics outlive a test in the same JVM: a game already loaded has its loop thread stopped and its calls
	 * answered, and its singletons and scene are dropped, so the next start logs in afresh.
	 */
	private static void resetGame() throws Exception {
		if (!AppBase.hasLoaded) {
			return;
		}
		Thread timer = (Thread)field(GameControllerBase.class, "timer").get(GameController.instance());
		field(timer.getClass(), "isStopped").setBoolean(timer, true);
		synchronized (timer) {
			timer.notifyAll();
		}
		timer.join(2000);
		// its calls still out are answered, by the server they went to, before it is dropped: a late answer would come to the next game
		((java.util.concurrent.ExecutorService)field(com.belratix.dolphin.StormApi.class, "worker").get(com.belratix.dolphin.StormApi.instance())).submit(() -> {}).get(10, java.util.concurrent.TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		String[] singletons = { "dolphin.controllers.helpers.TutorialParserBase", "dolphin.controllers.MusicController",
				"dolphin.controllers.InputHandling.ConfirmModel", "dolphin.controllers.InputHandling.SelectionHelper",
				"dolphin.controllers.InputHandling.RawInputHandler", "dolphin.model.GameContext", "dolphin.utilities.DialogManager",
				"dolphin.StormApi", "app.controllers.helpers.FarmSelectionHandler", "app.controllers.helpers.ActionQueue",
				"app.controllers.helpers.FarmForeignSelectionHandler", "app.controllers.helpers.FarmSelectionManager",
				"app.controllers.InputHandling.GameInputHandler", "app.controllers.InputHandling.Cursor",
				"app.controllers.GameController", "app.model.BoardManager", "base.util.ClientApi", "base.util.StoreManager" };
		for (String name : singletons) {
			field(Class.forName("com.belratix." + name), "instance").set(null, null);
		}
		field(com.belratix.dolphin.model.BoardBase.class, "currentBoard").set(null, null);
		field(com.belratix.dolphin.model.UserInfo.class, "cachedLevel").setInt(null, -1);
		field(com.belratix.dolphin.activity.GameActivityBase.class, "savedStates").set(null, null);
		field(AppBase.class, "uiHandler").set(null, null);
		field(com.belratix.base.util.ViewUtil.class, "processingView").set(null, null);
		((java.util.Map<?, ?>)field(com.belratix.base.activity.CallCenter.class, "activityStates").get(null)).clear();
		java.lang.reflect.Constructor<com.belratix.dolphin.drive.TextureManager> textures = com.belratix.dolphin.drive.TextureManager.class.getDeclaredConstructor();
		textures.setAccessible(true);
		com.belratix.dolphin.drive.TextureManager.instance = textures.newInstance();
		DriveEngine.currentScene = new DriveEngine();
		AppBase.hasLoaded = false;
		AppBase.isNetworkAlive = true;
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Lets ms of real (game) time pass, running the UI thread and the host's activity changes. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			launchAndFinish();
			// a view that asks to be drawn is drawn, as on a phone's next frame
			if (root().isDirty() && root().getWidth() > 0) {
				draw();
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The window drawn on a picture, as a phone's frame draws it: a smooth scroll moves on as it is drawn. */
	public static Bitmap draw() {
		View root = root();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void launchAndFinish() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				// another app's address (a store page, another game): a phone would open it there
				System.out.println("opens " + intent.getDataString());
				continue;
			}
			String name = intent.getComponent().getClassName();
			int at = -1;
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass().getName().equals(name)) {
					at = i;
				}
			}
			if (at >= 0) {
				// singleTask: the activities above it close and it comes back
				while (stack.size() > at + 1) {
					stack.remove(stack.size() - 1).pause().stop().destroy();
				}
				stack.get(at).newIntent(intent).restart().start().resume();
			} else {
				try {
					Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
					stack.get(stack.size() - 1).pause().stop();
					stack.add(Robolectric.buildActivity(cls, intent).setup());
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		}
		for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
			if (stack.get(i).get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i).pause().stop().destroy();
				if (wasTop) {
					stack.get(stack.size() - 1).restart().start().resume();
				}
			}
		}
	}

	/** The top window: a shown dialog's (the exit prompt is an AlertDialog), else the top activity's. */
	public static View root() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return (dialog != null && dialog.isShowing() ? dialog.getWindow() : top().getWindow()).getDecorView();
	}

	public static void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		touch(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// the game loop takes the tap on a later tick, which a busy machine may delay
		for (int i = 0; i < 50 && inputWaiting(); i++) {
			settle(100);
		}
		settle(300);
	}

	private static boolean inputWaiting() {
		try {
			List<?> queue = (List<?>)field(com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase.class, "inputQueue").get(com.belratix.app.controllers.InputHandling.GameInputHandler.instance());
			synchronized (queue) {
				return !queue.isEmpty();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void drag(float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		settle(50);
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
			settle(30);
		}
		touch(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
		settle(300);
	}

	private static void touch(MotionEvent event) {
		root().dispatchTouchEvent(event);
		event.recycle();
	}

	/** The screen point of board cell (x, z), by the engine's own projection. */
	public static CGPoint cellPoint(int x, int z) {
		Vertex point = Vertex.make(x + 0.5f, 0, z + 0.5f);
		Cell cell = Board.currentBoard() == null ? null : Board.currentBoard().getExactCell(Vertex.make(x, 0, z));
		if (cell != null) {
			point = cell.getCenter();
		}
		return DriveEngine.currentScene.screenCoordinatesForVertex(point);
	}

	public static void tapCell(int x, int z) {
		CGPoint p = cellPoint(x, z);
		tap(p.x, p.y);
	}

	/** The shown view with the resource id of that name (the game's, else Android's, e.g. button1), the topmost one first. */
	public static View view(String name) {
		for (Class<?> ids : new Class<?>[] { R.id.class, android.R.id.class }) {
			try {
				return find(root(), ids.getField(name).getInt(null));
			} catch (ReflectiveOperationException e) {
				// not among these ids
			}
		}
		return null;
	}

	private static View find(View v, int id) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View found = find(g.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return v.getId() == id ? v : null;
	}

	public static boolean click(String name) {
		View v = view(name);
		// a finger can't press a disabled view; performClick would
		if (v == null || !v.isEnabled()) {
			return false;
		}
		v.performClick();
		settle(500);
		return true;
	}

	public static boolean type(String name, String words) {
		View v = view(name);
		if (!(v instanceof EditText)) {
			return false;
		}
		((EditText)v).setText(words);
		settle(100);
		return true;
	}

	public static void key(int code) {
		// through the window, as a phone delivers keys: the menu key opens the options menu there
		root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle(500);
	}

	/** The class names of the overlays (dialogs) shown, bottom first. */
	public static List<String> overlays() {
		List<String> names = new ArrayList<String>();
		collect(root(), names, null);
		return names;
	}

	/** The texts shown on screen, with the words of image buttons. */
	public static List<String> texts() {
		List<String> texts = new ArrayList<String>();
		collect(root(), null, texts);
		return texts;
	}

	private static void collect(View v, List<String> overlays, List<String> texts) {
		if (!v.isShown()) {
			return;
		}
		if (overlays != null && v instanceof DialogView) {
			overlays.add(v.getClass().getSimpleName());
		}
		// an image button's word is in its picture; its description names it
		CharSequence text = v instanceof TextView ? ((TextView)v).getText() : v instanceof ImageView ? v.getContentDescription() : null;
		if (texts != null && text != null && text.length() > 0) {
			texts.add(text.toString());
		}
		if (texts != null && v instanceof android.webkit.WebView) {
			// no page is drawn here: its address stands for it
			texts.add(((android.webkit.WebView)v).getUrl());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				collect(((ViewGroup)v).getChildAt(i), overlays, texts);
			}
		}
	}
}
