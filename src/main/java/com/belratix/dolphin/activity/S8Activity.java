/*
 * Base activity that tracks itself on the AppBase activity stack, copies its public fields into
 * and out of a per-class state map from CallCenter, and adds transition helpers that pair an
 * animation with an optional sound. onCreate restores fields before calling the no-arg onCreate
 * hook that subclasses override, and onPause saves them again. It also runs a single info-message
 * banner as a four-state machine: show animation, timed display, hide animation, and hidden. Show
 * and hide calls made during any state are either absorbed or queued.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.AppActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.AppBase;

import app.loader.bridge.ActivityRegistry;
import app.loader.bridge.PluginBridge;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Banner states: None is hidden, AnimStart means the show animation is running, Displaying means
 * the message is shown with a hide timer pending, and AnimEnd means the hide animation is running.
 */
final class InfoMessageState {
    static final int InfoMessageStateNone = 0;
    static final int InfoMessageStateAnimStart = 1;
    static final int InfoMessageStateDisplaying = 2;
    static final int InfoMessageStateAnimEnd = 3;
}

public class S8Activity extends AppActivity {

    /**
     * Set from savedInstanceState in onCreate: true for a fresh creation, false when the system
     * recreates the activity from saved state.
     */
    protected boolean isUserCreation;	// Whether the activity is created directly by user or by view.

    /**
     * The banner's current show or hide animation; each animation's end listener resets it to
     * null.
     */
    private Animation infoMessageAnimation = null;
    private Timer infoMessageTimer = null;
    /**
     * Display time in seconds. It is multiplied by 1000 when the hide timer is scheduled.
     */
    private int infoMessageDelay = 0;
    private int infoMessageState = InfoMessageState.InfoMessageStateNone;
    /**
     * A message that arrived during the hide animation; the hide listener shows it once the banner
     * is gone.
     */
    private String infoMessage;
    /**
     * Subclasses must assign both the label and the view; while either is null, every show and
     * hide call does nothing.
     */
    protected TextView infoMessageLabel;
    protected View infoMessageView;
    protected String onClosePageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration, the plugin phase and the stack push all happen before restoreStates and
        // the subclass hook, so the hook runs with the activity already current on AppBase.
        ActivityRegistry.register(this);
        PluginBridge.runPhaseTwo();
        // Call system gc to free up some memory for app.
        System.gc();
        AppBase.instance().pushActivity(this);
        // Example: the first launch passes a null bundle, so this is true; a recreation after a
        // configuration change passes a bundle, so it is false.
        isUserCreation = savedInstanceState == null;

        // Restore the activity fields.
        this.restoreStates();

        this.onCreate();
    }
    
    /**
     * Subclass setup hook, called once per onCreate after fields are restored.
     */
    protected void onCreate(){}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The game controller is told about the resume only after AppBase reports that loading is
        // done.
        if (AppBase.hasLoaded) {
            GameController.instance().gameResumed();
        }
    }

    @Override
    protected void onPause() {
        // Save the activity fields.
        this.saveStates();

		super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with pushActivity in onCreate and keeps the AppBase stack in step with live
        // activities.
        AppBase.instance().popActivity(this);
    }

    /**
     * Does nothing, not even the sound, when the target class equals the class of AppBase's
     * current activity, so a double tap cannot stack the same screen twice. The intent must name
     * an explicit component, because its class name is read. animRes animates the entering window,
     * and a soundRes of 0 means silence.
     */
    public void startActivity(Intent intent, int animRes, int soundRes) {
        S8Activity activity = AppBase.instance().currentActivity();
        if (intent.getComponent().getClassName().equals(activity.getClass().getName()) == false) {
            super.startActivity(intent);
            this.overridePendingTransition(animRes, 0);
            if (soundRes != 0)
                AppBase.instance().playSound(soundRes);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Cached images are released on every finish, including the finish called by
        // transitToActivity.
        ImageUtil.instance().releaseImages();
		// Call system gc to free up memory.
        System.gc();
	 }

     public void finish(int animRes, int soundRes) {
        finish();

        // Only the outgoing animation is set; the entering window gets 0.
        this.overridePendingTransition(0, animRes);
        if (soundRes != 0)
            AppBase.instance().playSound(soundRes);
     }

     // Start new activity, finish self.
     public void transitToActivity(Intent intent, int inAnimRes, int outAnimRes, int soundRes) {
    	 // Start new activity first and then finish current activity.
    	 this.startActivity(intent);
    	 this.finish();
    	 // Set after both the start and the finish, so that one enter/exit pair covers the whole
    	 // switch.
    	 this.overridePendingTransition(inAnimRes, outAnimRes);
	     if(soundRes != 0)
	         AppBase.instance().playSound(soundRes);
     }

     /*---------------------------------------apiContext-------------------------------------*/
     public String apiContext() {
    	 // As a default value, just use this class name.
    	 return this.getClass().getName();
     }

    /*-----------------------data persistence ----------------------------*/
    protected void restoreStates() {
        // The map is keyed by class, so every instance of one activity class shares it. A null map
        // means nothing is restored.
        StormHashMap states = CallCenter.getActivityStates(this.getClass());
		if (states != null) {
			// getFields returns public fields only, inherited ones included. Protected fields such
			// as isUserCreation are never saved or restored.
			Field [] fields = this.getClass().getFields();
			for(int i = 0; i < fields.length; ++i) {
				Object value = states.get(fields[i].getName());
				// Null entries are skipped, so a field keeps its declared initial value rather
				// than being set to null.
				if(value != null) {
					 try {
						 fields[i].set(this, value);
					 }
					 catch(Exception e) {
						// A failing field, for example one whose stored value has the wrong type,
						// is logged and the loop moves on to the rest.
						Log.e("Storm8", "restore activity state error at field:" + fields[i].getName());
					 }
				}
			}
	     }
    }

    protected void saveStates() {
        StormHashMap states = CallCenter.getActivityStates(this.getClass());
        if (states != null) {
            Field[] fields = this.getClass().getFields();
            for (int i = 0; i < fields.length; ++i) {
                // CallCenter decides which public fields qualify. Each value is stored under the
                // field name that restoreStates looks up.
                if (CallCenter.canFieldBeSaved(fields[i])) {
                    try {
                        states.put(fields[i].getName(), fields[i].get(this));
                    } catch (Exception e) {
                        Log.e("Storm8", "save activity state error at field:" + fields[i].getName() + " in class " + this.getClass().getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Empty hook; refreshPage forwards to it, so a subclass only needs to override this one.
     */
    public void refresh() {
    }

    public void refreshPage() {
        this.refresh();
    }

    /**
     * Default ignores the section; subclasses with tabs override it.
     */
    public void jumpToSection(String section){}
    
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean rtn = false;
         
		int keyCode = event.getKeyCode();
		// Only the release of the D-pad center key is consumed and routed to confirm. Its key-down
		// event and every other key still go to the default dispatch.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
	            ViewUtil.handleConfirmPressed();
		                
	            rtn = true;
	    }	
		else {
			rtn = super.dispatchKeyEvent(event);
		}
		
		return rtn;
	}

	public void showInfoMessage(
			String 		message,
			int			offset,
			int			duration) {

		if (this.infoMessageLabel != null && this.infoMessageView != null) {
			// The delay is updated in every state, so the most recent duration applies to
			// whichever hide timer is scheduled next.
			this.infoMessageDelay = duration;

			// Hidden: set the text, start the show animation and mark AnimStart. The hide timer is
			// scheduled only when that animation ends.
			if (this.infoMessageState == InfoMessageState.InfoMessageStateNone) {
				this.infoMessage = null;
				this.infoMessageLabel.setText(message);

				this.infoMessageAnimation = AnimationUtils.loadAnimation(this, R.anim.show_info_message);
				this.infoMessageAnimation.setZAdjustment(Animation.ZORDER_TOP);
				this.infoMessageAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						S8Activity.this.infoMessageAnimation = null;

						S8Activity.this.infoMessageTimer = new Timer();
						// Timer tasks run off the UI thread, so the hide is posted back through
						// AppBase.runOnUiThread. Example: a duration of 3 gives a 3000 ms wait
						// after the show animation finishes.
						S8Activity.this.infoMessageTimer.schedule(new TimerTask() {
							public void run() {
								S8Activity.this.infoMessageTimer = null;
								AppBase.runOnUiThread(new Runnable() {
									public void run() {
										S8Activity.this.hideInfoMessage();
									}
								});
							}
						}, S8Activity.this.infoMessageDelay * 1000);

						S8Activity.this.infoMessageState = InfoMessageState.InfoMessageStateDisplaying;
					}
				});

				this.infoMessageView.startAnimation(this.infoMessageAnimation);

				this.infoMessageState = InfoMessageState.InfoMessageStateAnimStart;

				this.infoMessageView.setVisibility(View.VISIBLE);
			}
			else if (this.infoMessageState == InfoMessageState.InfoMessageStateAnimStart) {
				this.infoMessage = null;
				this.infoMessageLabel.setText(message);
			}
			else if (this.infoMessageState == InfoMessageState.InfoMessageStateDisplaying) {
				this.infoMessage = null;
				this.infoMessageLabel.setText(message);

				if (this.infoMessageTimer != null)
					this.infoMessageTimer.cancel();

				this.infoMessageTimer = new Timer();
				this.infoMessageTimer.schedule(new TimerTask() {
							public void run() {
								S8Activity.this.infoMessageTimer = null;
								AppBase.runOnUiThread(new Runnable() {
										public void run() {
											S8Activity.this.hideInfoMessage();
							}
						});
					}
				}, this.infoMessageDelay * 1000);
			}
			else if (this.infoMessageState == InfoMessageState.InfoMessageStateAnimEnd) {
				this.infoMessage = message;
			}
		}
	}

    public void showInfoMessage(int stringId, int offset, int duration) {
        // Resolves the string through AppBase's base context, not this activity's resources.
        showInfoMessage(AppBase.instance().getBaseContext().getResources().getString(stringId), offset, duration);
    }

    public void hideInfoMessage() {
		// Only AnimStart and Displaying can be hidden. A call while already hidden or already
		// hiding does nothing, which keeps a single hide animation running.
		if (	this.infoMessageLabel != null && this.infoMessageView != null && this.infoMessageState != InfoMessageState.InfoMessageStateNone
				&&	this.infoMessageState != InfoMessageState.InfoMessageStateAnimEnd) {

			// Cancelling first stops a pending timer from calling hide again during the hide
			// animation.
			if (this.infoMessageTimer != null) {
				this.infoMessageTimer.cancel();
				this.infoMessageTimer = null;
			}

			this.infoMessageAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_info_message);
			this.infoMessageAnimation.setZAdjustment(Animation.ZORDER_BOTTOM);
			this.infoMessageAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					S8Activity.this.infoMessageAnimation = null;
					S8Activity.this.infoMessageState = InfoMessageState.InfoMessageStateNone;
					S8Activity.this.infoMessageView.setVisibility(View.GONE);

					// Show the message that arrived while hiding.
					if (S8Activity.this.infoMessage != null) {
						// The state is None at this point, so the replay takes the full show path,
						// which also clears infoMessage.
						S8Activity.this.showInfoMessage(S8Activity.this.infoMessage, 0, S8Activity.this.infoMessageDelay);
					}
				}
			});

			this.infoMessageView.startAnimation(this.infoMessageAnimation);

			// Set after startAnimation, so a show call made before the animation ends is queued
			// rather than restarting the banner.
			this.infoMessageState = InfoMessageState.InfoMessageStateAnimEnd;
		}
	}

	/**
	 * Jumps straight to hidden with no animation and cancels any pending timer. A message already
	 * queued in infoMessage stays in place.
	 */
	public void hideInfoMessageInstantly() {
		if (this.infoMessageLabel != null && this.infoMessageView != null) {
			if (this.infoMessageTimer != null) {
				this.infoMessageTimer.cancel();
				this.infoMessageTimer = null;
			}

			this.infoMessageAnimation = null;
			this.infoMessageState = InfoMessageState.InfoMessageStateNone;
			this.infoMessageView.setVisibility(View.GONE);
		}
	}


}
