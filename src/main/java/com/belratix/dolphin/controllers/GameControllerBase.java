/*
 * Runs the game's main loop and keeps the displayed board in step with game data, screen state and
 * app lifecycle. A background timer thread wakes at the configured rate and posts updateGameState
 * to the UI thread. Each update fires the named timed selectors that are ready, purges invalidated
 * ones, may trigger a timed-out re-login, and refreshes the action queue. Board switching, cell
 * selection, the post-update delegates keyed by game data name, and the paired stop/resume and
 * screen off/on flags all share this one controller instance.
 */
package com.belratix.dolphin.controllers;

import android.content.Context;
import android.os.PowerManager;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageLoader;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class GameControllerBase 
{
	/**
	 * Updates per second while active, turned into a millisecond cycle by the timer: 1000 / 30
	 * truncates to 33 ms.
	 */
	public static final float  			NORMAL_UPDATE_RATE = 30.0f;
	/**
	 * At this rate the cycle is 1000 / 6, truncated to 166 ms.
	 */
	public static final float  			BACKGROUND_UPDATE_RATE = 6.0f;
	
	public  boolean						placingWallItems;
	public  boolean						placingGroundTile;
	
	// active items to be processed
	public  Board                 		displayedBoard;
	/**
	 * Written by setSelectedCell, which also refreshes the views of the old and new cells;
	 * assigning it directly skips those refreshes.
	 */
	public  Cell						selectedCell;
	
	// triggered cyclically in the main loop
	public  List<GameLoopTimerSelector>	timedSelectors = new LinkedList<GameLoopTimerSelector>();

	// public
	public  int                  		level;
	/**
	 * Reset to zero by switchToNewBoard; performTimedOutLogin waits for 300 updates, which is
	 * about ten seconds at the normal rate of 30 per second.
	 */
	public  long                 		totalUpdates;
	public  boolean                 	hostAvatarAdded;
	
	// protected
	protected boolean               	isScreenOff;
	/**
	 * Starts true, so the first gameResumed call is the one that clears it and resumes play.
	 */
	protected boolean               	isGameStopped;
	protected GameControllerTimer  		timer;
	
	private long 						updates = 0;
	private long 						reportTime = 0;
	private static final long 			REPORT_CYCLE = 60000;
	
	// game data update delegates
	private Map<String, List<PostGameDataUpdateDelegate>>	postGameDataUpdateDelegates;


	/**
	 * setupGameLoopTimer runs before clearVars, so the default selectors are registered even
	 * though subclass state has not been set up yet.
	 */
	protected GameControllerBase() {
		DriveEngine.currentScene.resize( BoardManager.instance().allowedWidth()/Vertex.kServerPointToGamePointRatio, 
				                   BoardManager.instance().allowedHeight()/Vertex.kServerPointToGamePointRatio);
		DriveEngine.currentScene.setZoomMinByRatio(Math.max(GameContext.instance().appConstants.zoomMinRatio, 0.255f));
		DriveEngine.currentScene.setMinBoundsModifier(0);
		setupGameLoopTimer();
		
		clearVars(); //Instantiated in subclass
		timer = null;
		isGameStopped = true;
		
		// Reads the real screen state so that a later screenOn call is not ignored when the game
		// starts with the screen dark.
		PowerManager pm = ((PowerManager) AppBase.instance().getSystemService(Context.POWER_SERVICE));
		
		// if screen is on upon game start, do not mark it as off
		isScreenOff	= !pm.isScreenOn();
		
		// The thread is only created here; loadGame starts it.
		timer = new GameControllerTimer();
		timer.setUpdateRate(NORMAL_UPDATE_RATE);
		
		postGameDataUpdateDelegates = new HashMap<String, List<PostGameDataUpdateDelegate>>();
	}
 
	/**
	 * When unique is false, a selector whose name matches an existing one replaces it in the same
	 * list position, so re-registering a name does not pile up copies. When unique is true the
	 * selector is always appended, even if the name is already present.
	 */
	public void addGameLoopTimerSelector( GameLoopTimerSelector gameLoopTimerSelector, boolean unique ) {
		if (gameLoopTimerSelector != null) {
			if (!unique) {
				for ( ListIterator<GameLoopTimerSelector> iter = timedSelectors.listIterator(); iter.hasNext(); )
				{
					GameLoopTimerSelector selector = iter.next();
					if ( selector.name.equals(gameLoopTimerSelector.name) )
					{
						iter.set(gameLoopTimerSelector);
						return;
					}
				}
			}
            
			timedSelectors.add(gameLoopTimerSelector);
		}
	}

	public void addGameLoopTimerSelector( GameLoopTimerSelector gameLoopTimerSelector ) {
		addGameLoopTimerSelector( gameLoopTimerSelector, false );
	}
	
	/**
	 * Only marks matching selectors invalid. They stay in the list until the next updateGameState
	 * purge, so removing one while selectors are firing does not change the list under iteration.
	 * Until that purge, isInGameLoopTimedSelector still reports the name.
	 */
	public void removeGameLoopTimerSelector( String name ) {
		for ( Iterator<GameLoopTimerSelector> iter = timedSelectors.iterator(); iter.hasNext(); )
		{
			GameLoopTimerSelector selector = iter.next();
			if ( selector.name.equals(name) )
			{
				selector.isValid = false;
			}
		}
	}
	
	/**
	 * Returns the first selector with the given name, valid or not, or null if there is none.
	 */
	protected GameLoopTimerSelector getGameLoopTimedSelector( String name ) {
		for ( Iterator<GameLoopTimerSelector> iter = timedSelectors.iterator(); iter.hasNext(); )
		{
			GameLoopTimerSelector selector = iter.next();
			if ( selector.name.equals(name) )
			{
				return selector;
			}
		}
		
		return null;
	}
	
	public boolean isInGameLoopTimedSelector( String name ) {
		return getGameLoopTimedSelector( name ) != null;
	}
	
	/**
	 * An invalidated selector that has not been purged yet is found but not fired.
	 */
	public void fireGameLoopTimedSelector( String name ) {
		GameLoopTimerSelector gameLoopTimerSelector = getGameLoopTimedSelector( name );

		if ( gameLoopTimerSelector != null && gameLoopTimerSelector.isValid )
		{
			gameLoopTimerSelector.fire();
		}
	}

	/**
	 * Forwards to the timer thread, which applies the new cycle when it next computes a wake-up
	 * time.
	 */
	public  void setUpdateRate( float rate )
	{
		timer.setUpdateRate(rate);
	}
	
	public void clearVars() {}

	/**
	 * Selectors fire from an array snapshot, so a selector that adds or removes selectors while
	 * firing does not break this loop. Selectors added during the pass wait until the next update.
	 * Any selector marked invalid, even during this pass, is dropped in the second loop. The timer
	 * passes wall-clock time in seconds as the argument.
	 */
	public void updateGameState( double secondsPassed )
	{
		totalUpdates++;
		
		Object[] _due = timedSelectors.toArray();
		
		for( int i = 0; i < _due.length; i++ ) {
			GameLoopTimerSelector selector = (GameLoopTimerSelector)_due[i];
			
			if( selector != null && selector.isValid )
				selector.fireIfReady();
		}
		
		for ( Iterator<GameLoopTimerSelector> iter = timedSelectors.iterator(); iter.hasNext(); )
		{
			GameLoopTimerSelector selector = iter.next();
			
			if( !selector.isValid )
			{
				iter.remove();
			}
		}
		
		performTimedOutLogin();
		
		ActionQueue.instance().refreshView();
	}
	
	
	/**
	 * Re-logs in only when all of these hold: a non-zero timeout has passed, the network is up,
	 * the user is on their own board in the game activity and outside the tutorial, and at least
	 * 300 updates have run since the last board switch.
	 */
	protected void performTimedOutLogin() {
		if (	(GameContext.instance().appConstants.loginTimeout != 0 )
			&& 	( GameContext.instance().secondsSinceLastLogin() > GameContext.instance().appConstants.loginTimeout )
			&&  ( AppBase.isNetworkAlive )
			&&  ( !GameContext.instance().isCurrentBoardForeign )
			&&  ( AppBase.instance().currentActivity() == CallCenter.getGameActivity() )
			&&  ( !TutorialParser.getInstance().isUserInTutorial() )
			&&	( totalUpdates >= 300) ) {
			// The queued actions are completed first so their change events are part of the save.
			// The login time is updated before either branch, whether or not the request later
			// succeeds.
			ViewUtil.setProcessing( true );
			flushPendingStateChanges();
			
			GameContext.instance().updateLoginTime();
			// Pending changes are saved first, and the login follows in
			// receiveSaveFarmStateResponse. With nothing to save, login is called right away.
			if ( GameContext.instance().hasChangeEvents() ) {
			    StormApi.instance().applyChanges(
			    	new StormApiRequestDelegate() {
			    		public void apiCalledWithResult( StormHashMap callResult ) {
			    			receiveSaveFarmStateResponse( callResult );
			    		}
					});
			}
			else {
				AppBase.instance().login();
			}
		}
	}
	
	
	/**
	 * On success the processing indicator is left on while the login runs. On any failure the
	 * response goes to the app's handler and the indicator is cleared.
	 */
	protected void receiveSaveFarmStateResponse( StormHashMap callResult ) {
		if ( StormApi.callSucceeded(callResult) &&
			 callResult != null &&
			 callResult.getBoolean( "success" ) ) {
			// log in again after a successful save
			AppBase.instance().login();
		}
		else {
			AppBase.instance().receiveSaveFarmStateResponse( callResult );
			ViewUtil.setProcessing( false );
		}
	}
	

	/**
	 * level starts at 0, so the first call only records the current level. Example: with level 3
	 * and a new level of 4, the farm grid is resized and the level-up message shows for 4. If the
	 * level is the same or lower, it is simply stored.
	 */
	public void checkIfUserLeveledUp() {
		int newLevel = GameContext.instance().userInfo.getLevel();
		
		if( newLevel > level && newLevel >= 2 && level !=0 ) {
			level = newLevel;
			
			updateFarmSize();
			
			CallCenter.getGameActivity().showLevelUpMessage( level );
		}
		else {
			level = newLevel;
		}
	}
	
	
	/**
	 * Registers the selectors that drive the game. The numbers after each runnable are passed
	 * unchanged to timerSelector; the second number differs per job: 0.02 for input, 0.2 for the
	 * action queue and header, 0.95 for frame checks, 1.0 for details, 3.0 for saves. The tutorial
	 * selectors are added only if the user is in the tutorial when this runs.
	 */
	public void setupGameLoopTimer() {
		addGameLoopTimerSelector(
				GameLoopTimerSelector.timerSelector("GameInputHandler.processInputQueue()", 
					 								new Runnable() {
							 							public void run() {
							 								GameInputHandler.instance().processInputQueue(); 					
							 							}
					 								}, 0.0, 0.02, true ));
		
		addGameLoopTimerSelector(
			GameLoopTimerSelector.timerSelector("GameController.handleActionQueue()", 
												 new Runnable() {
										 			public void run() {
										 				GameController.instance().handleActionQueue(); 						
										 			}
											 	}, 0.0, 0.2, true ));
		
		addGameLoopTimerSelector(
				GameLoopTimerSelector.timerSelector("Board.checkForUpdatedFrame()", 
						 				 new Runnable() {
						 					public void run() {
						 						Board.currentBoard().checkForUpdatedFrame();
						 					}
										}, 0.0, 0.95, true ));
		
		addGameLoopTimerSelector(
				GameLoopTimerSelector.timerSelector("GameController.refreshHeader()", 
										 new Runnable() {
						 					public void run() {
						 						GameController.instance().refreshHeader(); 				
						 					}
										}, 0.0, 0.2, true ));

		
		addGameLoopTimerSelector(
				GameLoopTimerSelector.timerSelector("GameController.updateDetailsView()", 
										 new Runnable() {
						 					public void run() {
						 						GameController.instance().updateDetailsView(); 				
						 					}
										}, 0.0, 1.0, true ));
		
		
		addGameLoopTimerSelector(
				GameLoopTimerSelector.timerSelector("App.saveFarmStateToServer()", 
										 new Runnable() {
						 					public void run() {
						 						AppBase.instance().saveFarmStateToServer(); 							
						 					}
										}, 0.0, 3.0, true ));
		
		if ( TutorialParser.getInstance().isUserInTutorial() )
		{
			//Tutorial selectors
			addGameLoopTimerSelector(
					GameLoopTimerSelector.timerSelector("TutorialParser.tick()", 
							 new Runnable() {
							 	public void run() {
							 		TutorialParser.getInstance().tick(); 						
							 	}
							 }, 0.0, 1.0, true ));
			
			addGameLoopTimerSelector(
					GameLoopTimerSelector.timerSelector("TutorialParser.arrowTick()", 
							 new Runnable() {
							 	public void run() {
							 		TutorialParser.getInstance().arrowTick(); 						
							 	}
							 }, 0.0, 0.1, true ));
	
		}
	}

	/**
	 * The names must match the strings used in setupGameLoopTimer exactly, because removal is by
	 * name.
	 */
	public void endTutorial() {
		removeGameLoopTimerSelector("TutorialParser.tick()");
		removeGameLoopTimerSelector("TutorialParser.arrowTick()");
		
	}
	
	public void handleActionQueue() {
		ActionQueue.instance().handleFrame(); 						
	}

	public void refreshHeader() {
		CallCenter.getGameActivity().refreshHeader();
	}
	
	public void updateDetailsView() {
		CallCenter.getGameActivity().updateDetailsView(); 
	}
	
	/**
	 * Finishes every queued action at once so the resulting state can be saved or replaced without
	 * waiting for animations.
	 */
	public void flushPendingStateChanges() {
		ActionQueue.instance().instantlyCompleteQueue();
	}
	
	public void resetAvatars() {}
	
	/**
	 * A failed load shows an error dialog and marks the tutorial complete. On success, avatars are
	 * reset and pending actions are flushed before the foreign flag is set and the board is
	 * switched, so the player's own queued work finishes before the view changes.
	 */
	public void receiveForeignBoardResponse( StormHashMap callResult ) {
		if( callResult.getBoolean("success")) {
			resetAvatars();
			flushPendingStateChanges();
			GameContext.instance().isCurrentBoardForeign = true;
			
			// created a new board when loading the response, we have to switch to this board now
			Board foreignBoard = Board.currentBoard();
			foreignBoard.updateRoadCells();
			foreignBoard.updateRiverCells();
			foreignBoard.setCellsToForeign();
			
			switchToNewBoard( foreignBoard, false /* saveCamera */);
			
			CallCenter.getGameActivity().showFriendMenu();
			CallCenter.getGameActivity().setMode ( GameMode.GameModeNone );
		}
		else {
			MessageDialogView.getView( AppBase.instance().currentActivity(),
					  R.drawable.header_failure, 
					  CallCenter.getGameActivity().getResources().getString(R.string.error_board_not_load), 
					  null,
					  0,
					  null).show();
			
			TutorialParser.getInstance().complete();
		}
	}
	
	
	/**
	 * The board is prepared and shown before timer.start(), so the first update already has a
	 * displayed board. Calling this a second time would start the same thread again.
	 */
	public void loadGame() { 
		Board.currentBoard().prepare();
		GameController.instance().switchToNewBoard( Board.currentBoard(), false /* saveCamera */);
		
		if(TutorialParser.getInstance().isUserInTutorial()) {
			TutorialParser.getInstance().updateTutorialUI();
		}
		
		timer.start();
	}

	
	/**
	 * Clears the update count, subclass state, cursor, selection and confirm model. It takes the
	 * old board out of the world only if there was one and it is a different board. The scene grid
	 * is then resized to the board's size in game units on the GL thread, the new board is added,
	 * and the header and details view are refreshed.
	 */
	public void switchToNewBoard( Board newBoard, boolean saveCamera ) {
		totalUpdates = 0;
		
		// clear all existing game state vars before adding new board
		clearVars();
		setToDefaultState();
		
		if( displayedBoard != newBoard && displayedBoard != null ) {
			removeBoardFromWorld(displayedBoard);
			CallCenter.getGameActivity().refreshOpenGLResource();
			GameInputHandler.instance().resetStateForDPad();	// this state is re-entrant when clicking icon
		}
		
		displayedBoard = newBoard;

		//Resize the grid to accommodate for the whole board.
		final Vertex point = Vertex.make();
		point.setWithServerPoint( displayedBoard.width, 0, displayedBoard.height );
		
		// The Vertex is captured through Vertex.make(point) when the runnable is built, and resize
		// reads it later on the GL thread.
		class updateBoardGrid implements Runnable {
			public Vertex pointCopy;
			
			public updateBoardGrid() {
				this.pointCopy = Vertex.make( point );
			}

			public void run() {
				DriveEngine.currentScene.resize( (int)this.pointCopy.x, (int)this.pointCopy.z );
			}
		};
		
		AppBase.runOnGLThread( new updateBoardGrid() );
		
		addBoardToWorld( newBoard );

		CallCenter.getGameActivity().refreshHeader();
		ItemDetailsView.instance().update( null );
		
		if( TutorialParser.getInstance().isUserInTutorial() ) {
			TutorialParser.getInstance().farmVisited();
		}
	}
	
	
	/**
	 * A board is added to the world only when the game context has item data loaded. With zero
	 * items, it becomes displayedBoard but has nothing placed.
	 */
	public void addBoardToWorld( Board newBoard ) {
		if ( GameContext.instance().items.size() != 0 ) {
		    newBoard.addToWorld();
		}
	}
	
	public void removeBoardFromWorld( Board board ) {
	    board.removeFromWorld();
	}
	
	
	/**
	 * Passing null through setSelectedCell, rather than clearing the field, also refreshes the old
	 * cell's view and empties the details and modify views.
	 */
	public void setToDefaultState() {
		Cursor.instance().setAttachedCell( null );
		
		setSelectedCell( null );
		ConfirmModel.instance().reset();
	}
	
	
	/**
	 * Views are only refreshed when the selection actually changes. A phantom old cell has its
	 * view cleared instead of refreshed. When the selection ends up null, both panels are emptied.
	 * In Sell mode a new selection updates neither panel.
	 */
	public void setSelectedCell( Cell cell ) {
		final GameActivity gameActivity = CallCenter.getGameActivity();
		
		if ( selectedCell != cell ) {
			final Cell oldCell = selectedCell;
			selectedCell = cell;
			
			if ( selectedCell != null ) {
				selectedCell.refreshView();
			}
			
			if ( oldCell != null ) {
				if ( oldCell.phantom ) {
					oldCell.clearAssociatedView();
				}
				else {
					oldCell.refreshView();
				}
			}
		}
		
		if ( selectedCell == null ) {
			
			ItemDetailsView.instance().update( null );
			ItemModifyView.instance().update( null );
		}
		else {
			// In Move and Sell modes the details view is not updated or shown for the new selection.
			if ( !( gameActivity.mode == GameMode.GameModeMove ||
					gameActivity.mode == GameMode.GameModeSell )) {
				ItemDetailsView.instance().update( selectedCell,
												   GameContext.instance().isCurrentBoardForeign );
				ItemDetailsView.instance().show();
			}
			else if ( gameActivity.mode == GameMode.GameModeMove ) {
				// In move mode the selected item gets the rotate/store panel instead.
				ItemModifyView.instance().update( selectedCell );
				ItemModifyView.instance().show();
			}
		}
	}
	
	
	// before one or more game data attributes are updated in game data, this method
	// would be called to allow for state updates prior to update of game data
	// for example, preUpdateGameData() would be called before GameContext.userInfo
	// updated by newGameData
	public void preUpdateGameData( StormHashMap newGameData ) {
	}
	
	
	/**
	 * Does nothing unless game data loading has produced a board other than the displayed one. In
	 * that case the UI is updated and the forced hook runs. Then each registered delegate whose
	 * key has a non-null value in newGameData is notified. Finally the board manager is reset and
	 * the new board is shown, keeping the camera only once the app has loaded.
	 */
	public void postUpdateGameData( StormHashMap newGameData ) 
	{
		Board newBoard = Board.currentBoard(); 
		if( displayedBoard != newBoard ) {
			UserInfo userInfo = GameContext.instance().userInfo;
		    // re-applies the current experience value through the setter
		    userInfo.setExperience( userInfo.experience );
			
			if (newGameData.get( "availableGameApps" ) != null ) {
				CallCenter.getGameActivity().refreshMisaVikButton();
			}
			
			// may do some processing when data forced, but do not want to update
			// old data with new data in game data
			postUpdateGameDataForced( newGameData );
			
			// determine postGameDataUpdateDelegates and update delegates properly
			for( String dataName:postGameDataUpdateDelegates.keySet() ) {
				if ( newGameData.get(dataName) != null ) {
					for( PostGameDataUpdateDelegate delegate:postGameDataUpdateDelegates.get(dataName) ) {
						delegate.gameDataDidUpdate( dataName );
					}
				}
			}
            
			BoardManager.instance().reset();
			switchToNewBoard(newBoard, AppBase.hasLoaded);
			return;
		}
	}
	
	// any state change that needs to be updated irrespective of whether
	// new data in game data is present to update old data would be place here
	// instead of in postUpdateGameData()
	public void postUpdateGameDataForced( StormHashMap newGameData ) {
		// Runs only when a non-empty product list exists and the new data carries that key. The
		// flag is first cleared, then set to true by the first product with a non-zero discount.
		// If no product has one, it stays false.
		if ( GameContext.instance().androidMarketProductInfos != null &&
		     GameContext.instance().androidMarketProductInfos.size() > 0 &&
		     newGameData.get("androidMarketProductInfos") != null) {
			
			StoreManager.instance().setHasProductsOnSale( false );
			for( ProductInfo productInfo:GameContext.instance().androidMarketProductInfos ) {
				if ( productInfo.discount != 0 ) {
					StoreManager.instance().setHasProductsOnSale( true );
					return;
				}
			}
		}
	}
	
	
	/**
	 * Converts the allowed board size from server points to grid units and snaps it to the grid.
	 * The scene is resized and the land redrawn only when the width or height differs, so repeated
	 * calls with the same size do no work.
	 */
	protected void updateFarmSize()
	{
		BoardManager boardManager = BoardManager.instance(); 
		int w = boardManager.allowedWidth();
		int h = boardManager.allowedHeight();
		final Vertex point = Vertex.make();
		point.setWithServerPoint( w, 0, h );
		point.snapToGrid();
		
		if ( DriveEngine.currentScene.getGridWidth() != point.x ||
			 DriveEngine.currentScene.getGridHeight() != point.z ) {
			DriveEngine.currentScene.resize( (int)point.x, (int)point.z );
			Board.currentBoard().getLand().refreshView();
		}
	}
	
	
	/**
	 * Points displayedBoard at the loaded board without calling switchToNewBoard, so no board is
	 * added or removed here.
	 */
	public void processLoginResponse( StormHashMap callResult ) {
		// Clears current drag and drop confirm model.
		ConfirmModel.instance().reset();
		displayedBoard = Board.currentBoard();

		updateFarmSize();
	}

	/**
	 * Pauses the loop, releases music, image tasks and overlays, and notifies the push receiver.
	 * It then sends pending changes in a single applyChanges call with no response handler.
	 * Flushing the queue before hasChangeEvents is checked makes the completed actions count as
	 * changes.
	 */
	protected void gameDidStop()
	{
		timer.pauseUpdate();
		
		// turn off music
		MusicController.instance().releaseResource();
		
		// apply pending benefits, if any. Do this before sending applyChanges so that
		// we can make only 1 applyChanges call when application stops
		flushPendingStateChanges();
		
		// clear all tasks if image loading is in action
		ImageLoader.instance().clearTasks();
		
		// pop all overlays
		ViewUtil.popAllOverlays();
		
		// notify push message receiver that the game stopped
		C2DMBaseReceiver.gameStopped( AppBase.instance().getApplicationContext());
		
		// apply all local changes to the server when game stopped
		GameController.instance().flushPendingStateChanges();
		if( GameContext.instance().hasChangeEvents()) {
			StormApi.instance().applyChanges( null );
		}
	}
	
	
	// report whenever the game is stopped
	public void gameStopped() {
		// The isGameStopped guard makes repeated stop reports, such as one from the screen turning
		// off and one from the activity stopping, run the teardown only once.
		if( !isGameStopped ) {
			isGameStopped = true;
			
			gameDidStop();
		}
	}


	/**
	 * The audio check selector is added through the replacing overload, so resuming many times
	 * keeps one entry under that name. The connection dialog is shown only if the network is down
	 * and no such dialog is open already. The timer is resumed before the purchase service is
	 * reset and queried again.
	 */
	protected void gameDidResume()
	{
		// start music again.
		MusicController.instance().initialize();
		
		// add a timer to check whether the music is running properly (or not muted because of incoming phone call)
		addGameLoopTimerSelector(
			GameLoopTimerSelector.timerSelector( "MusicController.checkAudioStatus()", 
												new Runnable() {
															public void run() {
																MusicController.instance().checkAudioStatus(); 						
															}
				 										}, 0.0, 1.0, true ));

		// notify push message receiver that the game started
		C2DMBaseReceiver.gameStarted( AppBase.instance().getApplicationContext());
		
        // check for network status. User needs to be notified of network error if not dismissed
		if( !AppBase.isNetworkAlive && !ViewUtil.isConnectionErrorShowing() ) {
			ConnectionErrorDialogView.getView( CallCenter.getGameActivity(), "" ).show();
		}
		timer.resumeUpdate();
		StoreManager.instance().resetIAPSupported();
		StoreManager.instance().isIAPSupported();	// init the iap service for market
	}

	
	// report game resumed from stopped state. If screen is off, game would not be resumed until
	// screen on is reported
	public void gameResumed() {
		// If the screen is off, only the flag is cleared, and screenIsOn finishes the resume once
		// the screen lights.
		if( isGameStopped ) {
			isGameStopped = false;
			
			if( !isScreenOff()) {
				gameDidResume(); // no restore when Screen is off
			}
		}
	}
	
	
	protected void openGLDidResume() {
	}
	
	public boolean isGameStopped() {
		return isGameStopped;
	}
	
	
	public boolean isScreenOff() {
		return isScreenOff;
	}
	

	/**
	 * Routes through gameStopped, so turning the screen off stops the game, and that teardown runs
	 * only once however the stop is reported.
	 */
	public void screenOff() {
		// screenOff does not need to be called when application is stopped. Events need
		// to be generated because they may be required to alter existing behavior
		if( !isScreenOff ) {
			isScreenOff = true;
			screenIsOff();
		}
	}

	protected void screenIsOff() {
		gameStopped();
	}
	

	public void screenOn() {
		// similar to screenOff
		if( isScreenOff ) {
			isScreenOff = false;

			screenIsOn();
		}
	}


	/**
	 * Resumes when the game was not stopped, or when the game activity is active even though it
	 * was stopped. That second case covers a gameResumed call that arrived while the screen was
	 * dark.
	 */
	protected void screenIsOn() {
		if( !isGameStopped || CallCenter.getGameActivity().isActive()) {
			isGameStopped = false;
			gameDidResume();
		}
	}
	
	public void showAllMarketTabs() {}
	public void hideAllMarketTabs() {}
	public void minimizeMarketTabs() {}
	public boolean marketTabVisible() { return false; }
	
	/**
	 * Delegates are grouped by game data name, and the same delegate object is kept only once per
	 * name. The list for a name is created on first registration.
	 */
	public void registerPostGameDataUpdateDelegate( String gameDataName, PostGameDataUpdateDelegate updateDelegate ) {
		final List<PostGameDataUpdateDelegate> delegates = postGameDataUpdateDelegates.get(gameDataName);
 		
		if ( delegates != null ) {
			for( PostGameDataUpdateDelegate delegate:delegates ) {
				if ( delegate == updateDelegate ) {
					return;
				}
			}
			delegates.add(updateDelegate);
		}
		else {
			postGameDataUpdateDelegates.put( gameDataName, new ArrayList<PostGameDataUpdateDelegate>());
			final List<PostGameDataUpdateDelegate> newDelegates = postGameDataUpdateDelegates.get(gameDataName);
			newDelegates.add(updateDelegate);
		}
	}
	
	
	/**
	 * An unknown name is ignored, and only the first matching delegate is removed from that name's
	 * list.
	 */
	public void unregisterPostGameDataUpdateDelegate( String gameDataName, PostGameDataUpdateDelegate updateDelegate ) {
		final List<PostGameDataUpdateDelegate> delegates = postGameDataUpdateDelegates.get(gameDataName);
 		if ( delegates != null ) {
 			delegates.remove(updateDelegate);
 		}
	}
	
	
    /**
     * Runs the loop on its own thread but only posts work, so every updateGameState call happens
     * on the UI thread.
     */
    private static class GameControllerTimer extends Thread {
		long 						updateCycle = 0;
		long 						lastUpdateTime = 0;
    	private boolean     		isPaused = false;
    	private boolean     		isStopped = false;
    	
    	@Override
    	public void run() {
    		while (true) {
    			
    			if (isStopped)  
    				return;
    			
    			//Check if we're paused.
    			if(this.isPaused) {
    				// wait() releases the lock until resumeUpdate calls notify().
    				synchronized(this) {
						try {
							// Checked again under the lock, as a resume since the first check has
							// already notified.
							if (this.isPaused) this.wait();
						} catch (InterruptedException e) { }    					
    				}
    			}
    			
    			// Sleeps only for what is left of the cycle. Example: last update at 1000 ms with
    			// a 33 ms cycle and a current time of 1010 sets the sleep to 23 ms. If the cycle
    			// has already passed, the update is posted at once.
    			long nextUpdateTime = lastUpdateTime + updateCycle;
    			long currentTime = System.currentTimeMillis();
    			
    			long time_diff = nextUpdateTime - currentTime;
    			if ( time_diff > 0 ) {
    				try {
						Thread.sleep(time_diff);
					} catch (InterruptedException e) { }
    			}
    			
    			currentTime = System.currentTimeMillis();
    			
    			// The time is passed in through init, so each posted runnable keeps the time it
    			// was created with rather than reading a field that later loop passes change.
    			AppBase.runOnUiThread(new Runnable() {
    				private long currentTimeMillis;
    				Runnable init( long currentTimeMillis ) {
    				    this.currentTimeMillis = currentTimeMillis;
    				    return this;
    				}
    				public void run() {
    					// do not update if screen is off
    					// in some devices, when screen is off, animation stops and game freezes
    					if( !GameController.instance().isScreenOff()
    							&& !GameController.instance().isGameStopped()) {
    						
    						// The stop and screen flags are checked again on the UI thread,
    						// because a pause may have started after this runnable was posted.
    						GameController.instance().updateGameState( currentTimeMillis / 1000.0f );
    					}
    				}
    			}.init(currentTime));
    			
    			// The next wake-up is measured from when this update was posted, not from when it
    			// finished running on the UI thread.
    			lastUpdateTime = currentTime;
    		}
    	}
    	
    	void setUpdateRate( float rate ) {
    		updateCycle = (long)( 1000 / rate );
    	}

    	void pauseUpdate() {
    		this.isPaused = true;
    	}
    	
    	/**
    	 * Only notifies when the thread was actually paused, and clears the flag before notify so
    	 * the woken thread's re-check does not wait again.
    	 */
    	void resumeUpdate() {
    		if (this.isPaused) {
    			this.isPaused = false;
    			
    			synchronized(this) {
    				this.notify();
    			}
    		}
    	}
    	
    }

}
