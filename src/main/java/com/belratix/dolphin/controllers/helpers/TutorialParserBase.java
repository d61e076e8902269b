/*
 * Runs a scripted tutorial from a list of state dictionaries held in the game context. Each state
 * supplies timed messages, a duration, arrows, the "advance" actions still required and an
 * "allowed" map. Game code reports user actions through the public hooks, which all lead to
 * actionPerformed. When a state's last advance entry is matched, the state number is bumped, sent
 * to the server and the new state is parsed. Timed states instead advance from tick. Most
 * permission queries check the current state's allowed map, arrows and advance list, and answer
 * true once the user has left the tutorial.
 */
package com.belratix.dolphin.controllers.helpers;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ClientApi;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.TutorialArrowModel;
import com.belratix.dolphin.view.TutorialVisitDialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared tutorial state lives in instance fields that are rebuilt by parseCurrentState whenever
 * currentState changes.
 */
public class TutorialParserBase {
	
	protected final static String LEVEL_UP_ACTION = "levelUpToLevel";
	protected final static String TAP_ON_SAME_ITEM_ACTION = "tapOnSameItem";
	protected final static String TAP_ON_ITEM_ACTION = "tapOnItemId";
	protected final static String PLOW_ACTION = "plowIt";
	protected final static String PLACE_ITEM_ACTION = "placeItem";
	protected final static String HARVEST_ACTION = "harvestIt";
	protected final static String OPEN_MARKET_ACTION = "openMarket";
	protected final static String SELECT_FROM_MARKET_ACTION = "selectFromMarketItemId";
	protected final static String WATER_ACTION = "watered";
	protected final static String DONE_ACTION = "tapDone";
	protected final static String AVATAR_DONE_ACTION = "avatarDone";
	protected final static String CLOSE_MARKET_ACTION = "closeMarket";
	protected final static String OPEN_MARKET_CATEGORY = "openMarketCategoryId";
	protected final static String GO_HOME_ACTION = "goHome";
	protected final static String VISIT_NEIGHBOR_ACTION = "visitNeighbor";
	protected final static String PREPARE_CONTRACT_ACTION = "prepareContract";
	protected final static String HARVEST_CONTRACT_ACTION = "harvestContract";
	protected final static String EMPTY_CLICK_ACTION = "emptyClick";
	
	protected final static String FULL_MARKET_ALLOWED = "full";

    protected static final String NO_TAPS_ALLOWED = "noTapsAllowed";
    protected final static String TOOLS_ALLOWED = "tools";
	protected final static String NAVIGATION_ALLOWED = "navigation";
	protected final static String HOME_BUTTON_ALLOWED = "homeButton";
	protected final static String DONE_BUTTON_ALLOWED = "doneButton";
	
	/**
	 * Added to an arrow's server x and z before placing its model, so an arrow at x 200, z 300 is
	 * drawn at 300, 420.
	 */
	protected static final int TUTORIAL_PARSER_ARROW_OFFSET_X = 100;
	protected static final int TUTORIAL_PARSER_ARROW_OFFSET_Z = 120;
	
	/**
	 * Market category whose presence in the allowed map enables the done button.
	 */
	protected static final int DONE_BUTTON_CATEGORY_ID = 9;
	
	/**
	 * Arrow models built for the current state; their views are deallocated before the list is
	 * replaced or when the tutorial ends.
	 */
	protected List<TutorialArrowModel> arrowsInPlay;
	protected List<StormHashMap> tutorialFlow;
	/**
	 * Index into tutorialFlow; lastState is the index last parsed, and -1 forces a parse on the
	 * next updateTutorialUI.
	 */
	protected int currentState;
	protected int lastState;
	/**
	 * Number of tick calls since the last updateTutorialUI, which resets it to zero; messages and
	 * timed states are measured against it.
	 */
	protected int ticks;
	/**
	 * A positive value makes the state timed and watch-only, and it advances after that many
	 * ticks.
	 */
	protected int duration;
	protected Map<Integer, Integer> itemsAllowedForState;
	/**
	 * Actions still needed to leave the current state; actionPerformed removes one entry per
	 * matched action.
	 */
	protected List<StormHashMap> advance;
	protected List<StormHashMap> arrows;
	protected StormHashMap allowed;
	/**
	 * Message text keyed by the tick at which it starts showing.
	 */
	protected Map<Integer, String> messages;
	
	/**
	 * Selected cell as of the end of the previous actionPerformed call, used to detect a repeated
	 * tap on the same item.
	 */
	protected Cell lastCellSelected;
		
	/**
	 * Resets lastState to -1 so the next updateTutorialUI parses the loaded state even if its
	 * number has not changed.
	 */
	protected void loadData() {
		GameContext gc = GameContext.instance();
		this.tutorialFlow = gc.tutorialData;
		this.lastState = -1;
		this.currentState = gc.userInfo.tutorialState; 
	}
	
	/**
	 * Only a real change is reported to the server and redrawn, so repeating the current state is
	 * a no-op.
	 */
	protected void setTutorialState(int state) {
		if (state != currentState) {
			currentState = state;
			ClientApi.instance().setTutorialState(state);
			this.updateTutorialUI();
		}
	}
	
	/**
	 * Reads the stored state in userInfo, not currentState, so endTutorial's large sentinel value
	 * ends the tutorial here too.
	 */
	public boolean isUserInTutorial() {
		GameContext gc = GameContext.instance();
		if (gc.appConstants != null && gc.appConstants.isTutorialDisabled) {
			return false;
		}
		if (tutorialFlow == null)
			loadData();
		return gc.userInfo.getLevel() < 4 && tutorialFlow != null && gc.userInfo.tutorialState < tutorialFlow.size();
	}
	
	/**
	 * The state is reparsed only when it has changed since the last parse; views are refreshed and
	 * ticks restarted on every call.
	 */
	public void updateTutorialUI() {
		if (tutorialFlow == null) {
			loadData();
		}
		if (!isUserInTutorial()) {
			this.endTutorial();
		} else {
			if (lastState != currentState) {
				lastState = currentState;
				parseCurrentState();
			}
			refreshViews();
			ticks = 0;
		}
	}
	
	/**
	 * In the tutorial, the main menu button stays hidden and each other control follows its
	 * permission query; outside it, everything is shown.
	 */
	protected void refreshViews() {
		GameActivity activity = CallCenter.getGameActivity();
		if (isUserInTutorial()) {
			activity.hideMainMenuButton();
			if (navigationAllowed()) {
				activity.showNavigationView();
			} else {
				activity.hideNavigationView();
			}
			if (toolsAllowed()) {
				activity.showTools();
			} else {
				activity.hideTools();
			}
			if (homeButtonAllowed()) {
				activity.visitorHomeButton.setVisibility(View.VISIBLE);
			} else {
				activity.visitorHomeButton.setVisibility(View.INVISIBLE);
			}				
		} else {
			activity.showMainMenuButton();
			activity.showTools();
			activity.showNavigationView();
			activity.visitorHomeButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void arrowTick() {
		if (arrowsInPlay != null) {
			for (TutorialArrowModel arrow : arrowsInPlay) {
				arrow.refreshView();
			}
		}
	}
	
	/**
	 * The visit popup fires when ticks equals delayBefore before the increment, so a delay of 0
	 * shows it on the first tick. With duration 3, the first two calls refresh messages and the
	 * third reaches 3 and advances.
	 */
	public void tick() {
		if (allowed != null && allowed.getBoolean(VISIT_NEIGHBOR_ACTION)) {
			int delayBefore = allowed.getInt("delayBefore");
			if (ticks == delayBefore) {
				// show popup
				showVisitNeighborDialog();
			}
		}
		ticks++;
		if (duration > 0 && ticks >= duration) {
			// Check if we should leave
			if (GameContext.instance().userInfo.tutorialState >= tutorialFlow.size()) {
				hideTutorialBubble();
			} 
			nextState();
		} else {
			refreshMessages();
		}
	}
	
	/**
	 * Picks the greatest start tick not past ticks. With {0:"A", 5:"B"}, ticks 4 shows A and ticks
	 * 5 shows B; an empty text or no reached entry hides the bubble.
	 */
	protected void refreshMessages() {
		if (messages != null) {
			int latestStart = -1;
			// Show the latest message whose start tick has been reached
			for (int startTick : messages.keySet()) {
				if (startTick <= ticks) {
					if (startTick > latestStart) {
						latestStart = startTick;
					}
				}
			}
			if (latestStart >= 0 && messages.get(latestStart).length() > 0) {
				showMessage(messages.get(latestStart));
			} else {
				hideTutorialBubble();
			}
		} else {
			hideTutorialBubble();
		}
	}
	
	protected void hideTutorialBubble() {
		CallCenter.getGameActivity().hideTutorial();
	}
	
	/**
	 * The tool arrow is hidden first and shown again only if some entry is flagged tools. Such
	 * entries get no board model; the others become models at their offset coordinates.
	 */
	protected void showArrows() {
		CallCenter.getGameActivity().setArrowHidden(true);
		clearArrowsIfNeeded();
		arrowsInPlay = new ArrayList<TutorialArrowModel>();
		if (arrows != null && !arrows.isEmpty()) {
			for (StormHashMap arrow : arrows) {
				if (arrow.getBoolean(TOOLS_ALLOWED)) {
					CallCenter.getGameActivity().setArrowHidden(false);
					continue;
				}
				StormHashMap coords = arrow.getDictionary("coordinates");
				TutorialArrowModel model = new TutorialArrowModel();
				Vertex loc = Vertex.make();
				loc.setWithServerPoint(coords.getInt("x") + TUTORIAL_PARSER_ARROW_OFFSET_X, 0, coords.getInt("z") + TUTORIAL_PARSER_ARROW_OFFSET_Z);
				model.setPosition(loc);
				model.setHidden(false);
				arrowsInPlay.add(model);
			}
		}
	}
	
	/**
	 * Frees only the views, leaving the list itself for showArrows to replace.
	 */
	protected void clearArrowsIfNeeded() {
		if (arrowsInPlay != null && !arrowsInPlay.isEmpty()) {
			for (TutorialArrowModel arrowModel : arrowsInPlay) {
				arrowModel.associatedView().dealloc();
			}
		}
	}
	
	/**
	 * Skips identical text, so a message refreshed on every tick is not re-shown each time.
	 */
	protected void showMessage(String message) {
		GameActivity activity = CallCenter.getGameActivity();
		if (!activity.tutorialLabel.getText().toString().equals(message)) {
			activity.tutorialLabel.setText(message);
			activity.showTutorial();
		}
	}
	
	/**
	 * A message is a single string at tick 0 or an array. A plain string in the array is stored at
	 * the current start without moving it. A list entry needs more than two items; its first is
	 * the text and its second the delay added before the next entry. So [["Hi",3,x],"Go"] gives
	 * {0:"Hi", 3:"Go"}.
	 */
	protected void parseCurrentState() {
		if (GameContext.instance().userInfo.tutorialState < tutorialFlow.size() && currentState < tutorialFlow.size()) {
			StormHashMap curStateDict = tutorialFlow.get(currentState);
			Log.d("Storm8", curStateDict.toString());
			// This will replace current screen
			messages = new HashMap<Integer, String>();
			ArrayList<Object> messageArray = (ArrayList<Object>)curStateDict.getArray("message");
			if (messageArray == null) {
				String message = curStateDict.getString("message");
				if (message != null) {
					messages.put(0, message);
				}
			} else {
				// Several messages on one screen
				int nextStart = 0;
				for (Object object : messageArray) {
					if (object instanceof String) {
						messages.put(nextStart, (String)object);
					} else {
						ArrayList<?> entry = (ArrayList<?>)object;
						if (entry != null && entry.size() > 2) {
							messages.put(nextStart, (String)entry.get(0));
							nextStart += (Integer)entry.get(1);
						}
					}
				}
			}
			// Cells are fertilized before the state's arrows and camera are applied.
			fertilizeIfRequired();
			duration = curStateDict.getInt("duration");
			arrows = (List<StormHashMap>)curStateDict.getArray("arrows");
			advance = (List<StormHashMap>)curStateDict.getArray("advance");
			allowed = curStateDict.getDictionary("allowed");
			showArrows();
			setCamera();
		} else {
			endTutorial();
		}
	}
	
	/**
	 * Shown only on the user's own board and only when a tutorial profile id is configured.
	 */
	protected void showVisitNeighborDialog() {
		if (allowed.getBoolean(VISIT_NEIGHBOR_ACTION) && !GameContext.instance().isCurrentBoardForeign) {
			String tutorialProfileId = GameContext.instance().appConstants.tutorialProfileId;
			if (tutorialProfileId.length() > 0) {
				TutorialVisitDialogView dialog = 
					new TutorialVisitDialogView(CallCenter.getGameActivity(), tutorialProfileId);
				ViewUtil.showOverlay(dialog); 
			}
		}
	}
	
	/**
	 * Each listed server point is converted to a board cell; points with no exact cell are
	 * skipped.
	 */
	protected void fertilizeIfRequired() {
		final String FERTILIZE_KEY = "fertilize";
		final String COORDINATES_KEY = "coordinates";
		
		// Check if we are supposed to fertilize cells
		List<StormHashMap> fertilizes = (ArrayList<StormHashMap>)tutorialFlow.get(currentState).getArray(FERTILIZE_KEY);
		if (fertilizes != null) {
			for (StormHashMap fertilize : fertilizes) {
				StormHashMap coordinates = fertilize.getDictionary(COORDINATES_KEY);
				if (coordinates != null) {
					Cell cell = Board.currentBoard().getExactCell(
							Vertex.serverPointToVertex(coordinates.getInt("x"), coordinates.getInt("z")));
					if (cell != null) {
						BoardManager.instance().fertilizeCell(cell);
					}
				}
			}
		}
	}
		
	protected void actionPerformed(String action) {
		actionPerformed(action, null);
	}
	
	protected void actionPerformed(String action, Cell cell) {
		actionPerformed(action, -1, cell);
	}
	
	/**
	 * The objectId argument takes no part in matching. With no advance entries, only the selected
	 * cell is recorded.
	 */
	protected void actionPerformed(String action, int objectId, Cell cell) {
		if (advance == null || advance.isEmpty()) {
			lastCellSelected = GameController.instance().selectedCell;
			return;
		}
		
		//Check for arrow constraints first
		if (arrows != null) {
			boolean shouldMove = arrows.isEmpty();
			
			for (StormHashMap dictionary : arrows) {
				if (shouldMove || dictionary.getBoolean("optional") || dictionary.getBoolean("tools") || cell == null) {
					shouldMove = true;
					break;
				}
				
				StormHashMap coordinates = dictionary.getDictionary("coordinates");
				
				Cell theCell = cell;
				if (theCell == null) {
					theCell = GameController.instance().selectedCell;
				}
				
				if (action.equals(PREPARE_CONTRACT_ACTION) && theCell == null) {
					theCell = lastCellSelected;
				}
				
				if (action.equals(HARVEST_CONTRACT_ACTION) && theCell == null) {
					theCell = lastCellSelected;
				}
				
				if (action.equals(HARVEST_ACTION) && theCell == null) {
					theCell = lastCellSelected; 
				}
				
				if (action.equals(WATER_ACTION) && theCell == null) {
					theCell = lastCellSelected;
				}
							
				if(theCell != null && theCell.x == coordinates.getInt("x") && theCell.z == coordinates.getInt("z")) {
					shouldMove = true;
					break;
				}
				
			}
			
			if (!shouldMove) {
				return;
			}
		}
		
		// An advance entry with keys beyond action is matched by action alone. If none exists, a
		// bare entry is built that is not in the list, so only the single-key search below can
		// match.
		StormHashMap toRemove = null;
		for (StormHashMap dictionary : advance) {
			String localAction = dictionary.getString("action");
			int size = dictionary.size();
			if ((size > 1) && (localAction != null) && localAction.equals(action)) {
				toRemove = dictionary;
				break;
			}
		}
		
		if (toRemove == null) {
			toRemove = new StormHashMap();			
			toRemove.put("action", action);
		}
		
		// A tapOnSameItem entry matches a tapOnItemId action when the selection equals the
		// previous call's cell. Otherwise the matched entry wins, then the first single-key entry
		// with this action. With [plowIt, harvestIt] and harvestIt, index 1 is removed.
		int index = -1;
		// First try to find exact object
		int i = 0;
		for (StormHashMap dictionary : advance) {
			String localAction = dictionary.getString("action");
			if (localAction != null && localAction.equals(TAP_ON_SAME_ITEM_ACTION) && action.equals(TAP_ON_ITEM_ACTION)) {
				// Tapping on same item - check if current cell is last cell pressed
				// After a tap on item, selected cell should be populated
				if (GameController.instance().selectedCell == lastCellSelected) {
					index = i;
					break;
				}
			}
			if (dictionary == toRemove) {
				index = i;
				break;
			} else if (dictionary.size() == 1 && localAction != null && action.equals(localAction)) { 
				if (index == -1) {
					// Otherwise look for anything that matches
					index = i;
				}
			}
			i++;
		}
		if (index >= 0) {
			advance.remove(index);
			if (advance.isEmpty()) {
				// Move to the next state
				setTutorialState(currentState + 1);
				// Covers leaving the last state, which sets no sentinel in setTutorialState.
				if (currentState >= tutorialFlow.size()) {
					this.endTutorial();
				}
			} 
			updateTutorialUI();
		}
		
		// Recorded last, so the same-item check above compares against the cell from the previous
		// call.
		lastCellSelected = GameController.instance().selectedCell;
	}
	
	/**
	 * Setting both states to 10000, past any flow length, makes isUserInTutorial false, so views
	 * are restored to the full layout.
	 */
	protected void endTutorial() {
		hideTutorialBubble();
		GameController.instance().endTutorial();
		GameContext.instance().userInfo.tutorialState = 10000; // Make sure end is reached
		currentState = 10000;
		if (arrowsInPlay != null) {
			for (TutorialArrowModel arrowModel : arrowsInPlay) {
				arrowModel.associatedView().dealloc();
			}
			arrowsInPlay.clear();
		}
		refreshViews();
	}
	
	private static TutorialParser instance = null;
	/**
	 * The shared instance is the TutorialParser subclass, created on first use.
	 */
	public static TutorialParser getInstance() {
		if (instance == null) {
			instance = new TutorialParser();
		}
		return instance;
	}
	
	/**
	 * Subclass hooks!
	 */
	
	public void suggestedMode(int targetMode) {
	}
	
	public void complete() {
	}

	/**
	 * setTutorialState already refreshes on change; this second update only refreshes views and
	 * restarts ticks.
	 */
	protected void nextState() {
		setTutorialState(currentState + 1);
		this.updateTutorialUI();
	}
	
	public void performedOpenMarketOnCell(Cell cell) {
		actionPerformed(OPEN_MARKET_ACTION, cell);
	}
	
	public void advancePreparationOnCell(Cell cell) {
		actionPerformed(PREPARE_CONTRACT_ACTION, cell);
	}
	
	/**
	 * Passes the harvested cell's item id alongside the cell.
	 */
	public void harvestCell(Cell cell) {
		actionPerformed(HARVEST_ACTION, cell.itemId, cell);
	}
	
	public boolean patchAllowed(Cell cell) {
		return actionAllowed(PLOW_ACTION, cell);
	}
	
	public boolean marketAllowed() {
		if (!isUserInTutorial()) {
			return true;
		}
		StormHashMap market = allowed == null ? null : allowed.getDictionary("market");
		return (market != null);
	}
	
	/**
	 * With no allowed map, or outside the tutorial, avatars are permitted; otherwise the
	 * avatarsNotAllowed flag decides.
	 */
	public boolean avatarsAllowed() {
		if (allowed == null) {
			return true;
		}
		boolean avatarsNotAllowed = allowed.getBoolean("avatarsNotAllowed");		
		if (!isUserInTutorial())
			return true;
		return !avatarsNotAllowed;
	}
	
	public boolean harvestAllowedForCell(Cell cell) {
		return (actionAllowed(HARVEST_ACTION, cell) || actionAllowed(HARVEST_CONTRACT_ACTION, cell));
	}
	
	public boolean prepareAllowedForCell(Cell cell) {
		return actionAllowed(PREPARE_CONTRACT_ACTION, cell);
	}
	
	public boolean plantAllowed() {
		return !isUserInTutorial();
	}

	public boolean canExitEditMode() {
		return !isUserInTutorial();
	}
	
	public boolean navigationAllowed() {
		return !isUserInTutorial() || (allowed != null && allowed.getBoolean(NAVIGATION_ALLOWED));
	}
	
	public boolean toolsAllowed() {
		return !isUserInTutorial() || (allowed != null && allowed.getBoolean(TOOLS_ALLOWED));
	}
	
	public boolean homeButtonAllowed() {
		return !isUserInTutorial() || (allowed != null && allowed.getBoolean(HOME_BUTTON_ALLOWED));
	}
	
	public boolean homeButtonArrowAllowed() {
		return false;
	}
	
	/**
	 * Inside the tutorial, the done button is enabled only when the allowed market is locked to
	 * category 9.
	 */
	public boolean doneButtonAllowed() {
		if (!isUserInTutorial()) {
			return true;
		} 
		if (allowed == null) {
			return false;
		}
		StormHashMap market = allowed.getDictionary("market");
		if (market != null) {
			int categoryId = market.getInt("categoryId");
			return (categoryId == DONE_BUTTON_CATEGORY_ID);
		} else {
			return false;
		}
	}
	
	/**
	 * Only placing an item and watering are reported; other queued actions do not advance the
	 * tutorial.
	 */
	public void wrapperEnqueued(ActionWrapper wrapper) {
		if (wrapper.action == GameMode.GameActionPutInWorld) {
			actionPerformed(PLACE_ITEM_ACTION, wrapper.cell);
		} else if (wrapper.action == GameMode.GameActionWater) {
			actionPerformed(WATER_ACTION, wrapper.cell);
		}
	}
	
	/**
	 * Counts as an empty click only when the tap left no cell selected.
	 */
	public void tapThatDidNotConfirm() {
		if (GameController.instance().selectedCell == null) {
			actionPerformed(EMPTY_CLICK_ACTION);
		}
	}
	
	public void tappedOnItemId(int itemId) {
		actionPerformed(TAP_ON_ITEM_ACTION, itemId, null);
	}
	
	public void plowedCell(Cell cell) {
		actionPerformed(PLOW_ACTION, cell);
	}
	
	public void marketOpenedFromPlow() {
		actionPerformed(OPEN_MARKET_ACTION);
		CallCenter.getGameActivity().setArrowHidden(true);
	}
	
	public void marketClosedNoSelection() {
		actionPerformed(CLOSE_MARKET_ACTION);
		this.refreshViews();
	}
	
	public void marketModeExited() {
	}
	
	public void marketSelectedItem(int itemId) {
		actionPerformed(SELECT_FROM_MARKET_ACTION, itemId, null);
	}
	
	public void marketCategorySelected(int category) {
		actionPerformed(OPEN_MARKET_CATEGORY, category, null);
	}
	
	public void leveledUpTo(int level) {
		actionPerformed(LEVEL_UP_ACTION, level, null);
	}
	
	/**
	 * A foreign board counts as visiting a neighbor, and the user's own board as going home.
	 */
	public void farmVisited() {
		if (GameContext.instance().isCurrentBoardForeign) {
			actionPerformed(VISIT_NEIGHBOR_ACTION);
		} else {
			actionPerformed(GO_HOME_ACTION);
		}
		refreshViews();
	}
	
	/**
	 * Any market value other than the string "full" locks the market to a specific category or
	 * item.
	 */
	public boolean isMarketInSingleItemMode() {
		if (!isUserInTutorial() || allowed == null) {
			return false;
		}
		Object market = allowed.get("market");
		return (market != null && !market.equals(FULL_MARKET_ALLOWED));
	}
	
	/**
	 * Ids above 500 are compared with the allowed item id, and smaller ones with the category id.
	 * With {categoryId 3, itemId 612}, 3 and 612 pass and 4 fails.
	 */
	public boolean categoryAllowed(int categoryId) {
		if (!isUserInTutorial()) {
			return true;
		} else if (!marketAllowed()) {
			return false;
		} else if (!isMarketInSingleItemMode()) {
			// we have market allowed in full mode:
			return true;
		}
		
		// locked into a specific category tab or item:
		StormHashMap market = allowed.getDictionary("market");
		if (market == null) {
			return false;
		}
		
		int allowedCategoryId = market.getInt("categoryId");
		int allowedItemId = market.getInt("itemId");
		if (categoryId > 500) {
			// we're in the item modal:
			return (categoryId == allowedItemId);
		} else {
			// outside the item modal, we're selecting a category:
			return (categoryId == allowedCategoryId);
		}
	}
	
	public String currentMarketLabel() {
		return "";
	}
	
	public boolean marketAllowedForCell(Cell cell) {
		return false;
	}
	
	public void harvestContract(int contractId) {
		actionPerformed(HARVEST_CONTRACT_ACTION, contractId, null);
	}
	
	public boolean canMinimizeMarket() {
		return !isUserInTutorial();
	}

	/**
	 * Fades the view from transparent to opaque over 700 ms, reversing on each of the given extra
	 * repeats.
	 */
	public void flashArrow(View v, int repeats) {
		// Create opacity animation for arrow when tutorial requires
		AlphaAnimation anims = new AlphaAnimation(0f, 1.0f);
		anims.setRepeatCount(repeats);
		anims.setRepeatMode(Animation.REVERSE);
		anims.setDuration(700);
		v.startAnimation(anims);
	}

	public void avatarDoneConsumming() {
		if (this.isUserInTutorial()) {
			this.actionPerformed(AVATAR_DONE_ACTION);
		}
	}
	
	public boolean shouldShowMarketOverlayForCategoryId(int categoryId) {
		return isUserInTutorial() && this.isMarketInSingleItemMode();
	}
	
	/**
	 * True when the market is locked to a category tab but not to an item; allowed must be
	 * non-null here.
	 */
	public boolean onlyCategory() {
		StormHashMap market = allowed.getDictionary("market");
		return (market != null && market.get("itemId") == null);
	}
	
	/**
	 * Centers the camera on the state's camera point when one is given.
	 */
	protected void setCamera() {
		final String CAMERA_KEY = "camera";

		// Set camera for current state
		StormHashMap camera = tutorialFlow.get(currentState).getDictionary(CAMERA_KEY);
		if (camera != null) {
			DriveEngine.currentScene.focusCameraOnPoint(Vertex.serverPointToVertex(
					camera.getInt("x"), camera.getInt("z")));
		}
	}

	public boolean waterAllowedForCell(Cell cell) {
		return actionAllowed(WATER_ACTION, cell);
	}
	
	/**
	 * An entry with this action is skipped if it names an object that is neither the cell's item
	 * nor its secondary item. With arrows, it permits the action only if some arrow is optional or
	 * covers the cell; otherwise later entries are still tried before returning false.
	 */
	protected boolean actionAllowed(String action, Cell cell) {
		if (!isUserInTutorial()) {
			return true;
		} else if (advance == null) {
			return false;
		}
		
		for (StormHashMap advanceDictionary : advance) {
			String advanceAction = advanceDictionary.getString("action");
			if (advanceAction.equals(action)) {
				int objectId = advanceDictionary.getInt("object");
				if (objectId > 0 && (cell == null || (objectId != cell.itemId && objectId != cell.secondaryItemId))) {
					// looking for a specific object
					continue;
				}
				// With no arrow list, or an empty one, the action is allowed anywhere. Otherwise an
				// optional arrow or a cell on an arrow's coordinates is required.
				if (arrows != null && arrows.size() > 0) {
					for (StormHashMap arrow : arrows) {
						if (arrow.getBoolean("optional")) {
							return true;
						}
						StormHashMap coordinates = arrow.getDictionary("coordinates");
						if (cell != null && coordinates.getInt("x") == cell.x && coordinates.getInt("z") == cell.z) {
							return true;
						}
					}
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Timed states block every tap. Otherwise the point's floored game coordinates are scaled by
	 * the server ratio and must equal an arrow's coordinates, unless some arrow is optional.
	 */
	public boolean clickAllowedForPoint(Vertex point) {
		if (!isUserInTutorial()) {
			return true;
		} else if (isWatchOnlyStep()) {
			return false;
		} else if (arrows == null || arrows.size() == 0) {
			return true;
		}
		
		for (StormHashMap arrow : arrows) {
			if (arrow.getBoolean("optional")) {
				return true;
			}
			StormHashMap coordinates = arrow.getDictionary("coordinates");
			if (coordinates == null) {
				continue;
			}
			int x = (int) Math.floor(point.x)*Vertex.kServerPointToGamePointRatio; 
			int z = (int) Math.floor(point.z)*Vertex.kServerPointToGamePointRatio;
			if (coordinates.getInt("x") == x && coordinates.getInt("z") == z) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A positive duration means the state advances by time alone, so taps on the board are
	 * refused.
	 */
	public boolean isWatchOnlyStep() {
		return duration > 0;
	}
}
