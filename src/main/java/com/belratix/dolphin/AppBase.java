package com.belratix.dolphin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.SaleNotice;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.CrateResultView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.RedeemDialogView;
import com.belratix.dolphin.view.SaleDialogView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: holds the activity stack, the menu sounds, the network state and the
 * login/save cycle with the game server, and hands work to the UI and GL threads.
 */
public class AppBase extends Application {
	private static AppBase instance = null;
	private static Handler uiHandler = null;

	/**
	 * Set once the first login has been merged and the game screen is built.
	 */
	public static boolean hasLoaded = false;
	/**
	 * False after a server call failed to get through; set again by the next reply.
	 */
	public static boolean isNetworkAlive = true;

	public static final int menuSlideInSound = R.raw.main_menu_slide_in;
	public static final int menuSlideOutSound = R.raw.main_menu_slide_out;
	public static final int menuFlipOverSound = R.raw.main_menu_flip;
	public static final int toolsSlideSound = R.raw.action_menu_slide_in;

	// The settings UserInfo.cacheSettings writes, read back after each login.
	private static final String[] settingKeys = { "isSoundEnabled", "isMusicSoundEnabled", "isEffectsSoundEnabled",
		"isNotifyCropsEnabled", "isNotifyCropsWateredEnabled", "isNotifyCommentsEnabled" };

	private final ArrayList<S8Activity> activityStack = new ArrayList<S8Activity>();
	private SoundPool soundPool;
	private final HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();
	private boolean isLoggingIn = false;
	private boolean isSaving = false;
	private long lastSaveTime = 0;

	public static AppBase instance() {
		return instance;
	}

	/*----------------------------- build flags -----------------------------*/
	public static boolean FARM_STORY() {
		return true;
	}

	public static boolean HAS_CATEGORY_ACTIVTIY() {
		return true;
	}

	public static boolean HAS_WALLS_AND_GROUND() {
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AppConfig.init();

		// Dialog types a server dialog dictionary may name.
		DialogManager.registerClass(MessageDialogView.class);
		DialogManager.registerClass(RedeemDialogView.class);
		DialogManager.registerClass(CrateResultView.class);

		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		loadSound(menuSlideInSound);
		loadSound(menuSlideOutSound);
		loadSound(menuFlipOverSound);
		loadSound(toolsSlideSound);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		BroadcastReceiver screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!hasLoaded)
					return;
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
					GameController.instance().screenOff();
				else
					GameController.instance().screenOn();
			}
		};
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(screenReceiver, filter);
	}

	/*----------------------------- threads -----------------------------*/
	/**
	 * Runs the task now when called on the UI thread, else posts it there.
	 */
	public static void runOnUiThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
			return;
		}
		synchronized (AppBase.class) {
			if (uiHandler == null)
				uiHandler = new Handler(Looper.getMainLooper());
		}
		uiHandler.post(task);
	}

	/**
	 * The game activity keeps the task until its GL view exists.
	 */
	public static void runOnGLThread(Runnable task) {
		GameActivity gameActivity = CallCenter.getGameActivity();
		if (gameActivity != null)
			gameActivity.queueGLEvent(task);
	}

	/*----------------------------- activities -----------------------------*/
	public void pushActivity(S8Activity activity) {
		activityStack.remove(activity);
		activityStack.add(activity);
	}

	public void popActivity(S8Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * The top activity that is not finishing; the top one if all are.
	 */
	public S8Activity currentActivity() {
		for (int i = activityStack.size() - 1; i >= 0; --i) {
			if (!activityStack.get(i).isFinishing())
				return activityStack.get(i);
		}
		return activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
	}

	/**
	 * Opens a page by name from the current activity (dialog action "navigateToViewController:").
	 */
	public static void jumpToPage(String pageName, int inAnim, int outAnim, int sound) {
		S8Activity activity = instance().currentActivity();
		if (activity == null || activity.getClass().getSimpleName().equals(pageName))
			return;
		activity.startActivity(CallCenter.getActivityIntent(activity, pageName));
		activity.overridePendingTransition(inAnim, outAnim);
		instance().playSound(sound);
	}

	/*----------------------------- sound and settings -----------------------------*/
	private Integer loadSound(int soundRes) {
		Integer soundId = soundIds.get(soundRes);
		if (soundId == null) {
			soundId = soundPool.load(this, soundRes, 1);
			soundIds.put(soundRes, soundId);
		}
		return soundId;
	}

	/**
	 * Plays a sound effect when sound and effects are on. 0 plays nothing.
	 */
	public void playSound(int soundRes) {
		UserInfo userInfo = GameContext.instance().userInfo;
		if (soundRes == 0 || userInfo == null || !userInfo.isSoundEnabled || !userInfo.isEffectsSoundEnabled)
			return;
		soundPool.play(loadSound(soundRes), 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public SharedPreferences getPreferences() {
		return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	}

	// The player's own choices (UserInfo.cacheSettings) override the settings the server sent.
	void restoreSettings(UserInfo userInfo) {
		SharedPreferences prefs = getPreferences();
		for (String key : settingKeys) {
			if (prefs.contains(key)) {
				try {
					UserInfo.class.getField(key).setBoolean(userInfo, prefs.getBoolean(key, false));
				} catch (Exception e) {
					Log.e(AppConfig.LOG_TAG, "restore setting error: " + key);
				}
			}
		}
	}

	/*----------------------------- server -----------------------------*/
	/**
	 * Fetches the whole game data. StormApi merges it into GameContext before the reply comes here.
	 */
	public void login() {
		if (isLoggingIn)
			return;
		isLoggingIn = true;
		StormApi.instance().login(new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				isLoggingIn = false;
				receiveLoginResponse(result);
			}
		});
	}

	protected void receiveLoginResponse(StormHashMap result) {
		ViewUtil.setProcessing(false);
		if (!StormApi.callSucceeded(result)) {
			isNetworkAlive = false;
			showConnectionError();
			return;
		}
		isNetworkAlive = true;

		GameController.instance().processLoginResponse(result);
		if (!hasLoaded) {
			// StormApi runs postUpdateGameData only once the game is loaded; its forced part (the
			// sale flag) is due from the first login on.
			GameController.instance().postUpdateGameDataForced(result);
			// The game UI comes first: loadGame's new board updates the item views. loadGame starts
			// the game loop thread, so it runs on the first login only.
			CallCenter.getGameActivity().initialize();
			GameController.instance().loadGame();
			hasLoaded = true;
			// The activity resumed before the data came; its resume starts the game loop now.
			if (CallCenter.getGameActivity().isActive())
				GameController.instance().gameResumed();
		}
		// Each login's products decide the HUD sale tag, and its sale notices open the sale dialog.
		CallCenter.getGameActivity().updateSaleTag();
		if (GameContext.instance().mandatoryNotices != null) {
			for (Object notice : GameContext.instance().mandatoryNotices) {
				if (notice instanceof SaleNotice)
					new SaleDialogView(CallCenter.getGameActivity(), (SaleNotice)notice).show();
			}
		}
	}

	/**
	 * Game-loop task (every 3 s): sends the queued change events, at most once per
	 * appConstants.changeEventSyncInterval seconds, one save at a time.
	 */
	public void saveFarmStateToServer() {
		GameContext context = GameContext.instance();
		if (!hasLoaded || isSaving || !context.hasChangeEvents())
			return;
		long interval = context.appConstants.changeEventSyncInterval * 1000L;
		long now = System.currentTimeMillis();
		if (now - lastSaveTime < interval)
			return;

		lastSaveTime = now;
		isSaving = true;
		StormApi.instance().applyChanges(new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				isSaving = false;
				if (StormApi.callSucceeded(result))
					isNetworkAlive = true;
				else
					receiveSaveFarmStateResponse(result);
			}
		});
	}

	/**
	 * A save failed. The sent events are gone from the queue, so the client reloads the
	 * server's state: after the server's message when it sent one, else after the connection
	 * error dialog.
	 */
	public void receiveSaveFarmStateResponse(StormHashMap result) {
		S8Activity activity = currentActivity();
		if (activity != null && DialogManager.instance().showDialog(activity, result)) {
			login();
		} else {
			isNetworkAlive = false;
			showConnectionError();
		}
	}

	private void showConnectionError() {
		S8Activity activity = currentActivity();
		if (activity != null && !ViewUtil.isConnectionErrorShowing())
			ConnectionErrorDialogView.getView(activity, "").show();
	}
}
