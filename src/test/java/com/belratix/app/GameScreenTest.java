/*
 * Plays the game screen end to end under Robolectric through Host. Each test logs in on the shared
 * server data or on an edited temporary copy of it, then taps cells, drags, clicks views by
 * resource id or presses keys, and checks the board's cells, the player's UserInfo and the texts
 * and overlays shown. Host.start clears the game's static state before each login, so tests share
 * only the JVM. Cash is written as sums from the 5,100 the player holds after the daily bonus, so
 * each assertion shows the charge or gain it expects.
 */
package com.belratix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game screen (issue 6), driven as a player would: the farm of stubs/gameserver.json has
 * plowed land at (2..4, 2), harvested land at (5, 2), corn growing at (2, 3), ripe strawberries
 * at (3, 3) and (4, 3), withered ones at (5, 3), a ready chicken at (2, 6), a young apple tree at
 * (4, 6) and a hay bale at (6, 6).
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	static UserInfo user() {
		return GameContext.instance().userInfo;
	}

	/**
	 * Looks up the cell at ground level; the tests rely on it returning null once nothing stands
	 * on (x, z).
	 */
	static Cell cell(int x, int z) {
		return Board.currentBoard().getExactCell(Vertex.make(x, 0, z));
	}

	static int mode() {
		return CallCenter.getGameActivity().mode;
	}

	static String text(String id) {
		return ((TextView)Host.view(id)).getText().toString();
	}

	/** Logs in and closes the login's dialogs. */
	public static void farm() throws Exception {
		Host.start();
		// The dialogs must be closed first, because Host.view searches only the top window and the
		// shown views in it.
		closeLoginDialogs();
	}

	/** Closes the daily bonus, the sale offer and the revive offer (the crop at 5,3 has withered). */
	public static void closeLoginDialogs() {
		// Host.click returns false for a view that isn't shown, so a login without one of these
		// dialogs (no withered crop, say) still passes through.
		Host.click("okay_button");
		Host.click("close_button");
		Host.click("wither_button");
	}

	/** The game screen's info message. */
	static String info() {
		// Searches the game activity's own views, not Host.root, so the message can still be read
		// while a dialog or another activity is on top.
		return ((TextView)CallCenter.getGameActivity().findViewById(R.id.info_message_label)).getText().toString();
	}

	/**
	 * Depth-first and children in order, so the first match in drawing order wins, unlike
	 * Host.find, which tries the last child first. A hidden view cuts off its whole subtree. A
	 * view matches by tag or, for a TextView, by its exact text.
	 */
	static android.view.View find(android.view.View v, Object tag, String text) {
		if (!v.isShown()) {
			return null;
		}
		if ((tag != null && tag.equals(v.getTag())) || (text != null && v instanceof TextView && text.equals(((TextView)v).getText().toString()))) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup)v).getChildAt(i), tag, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the market at a category (its button is tagged with the id) and taps the item named. */
	static void buy(int category, String name) {
		Host.click("market_button");
		// The category button's tag is an Integer, so the lookup must box the int: equals against
		// a String or Long would never match.
		find(Host.root(), Integer.valueOf(category), null).performClick();
		Host.settle(500);
		pick(name);
	}

	/** Taps the market item named. */
	static void pick(String name) {
		itemButton(name).performClick();
		Host.settle(800);
	}

	static android.view.View itemButton(String name) {
		// Starts at the item's name label and climbs parents until an ancestor contains an
		// item_button, which is taken to be that item's own button.
		android.view.View itemView = (android.view.View)find(Host.root(), null, name).getParent();
		while (itemView.findViewById(R.id.item_button) == null) {
			itemView = (android.view.View)itemView.getParent();
		}
		return itemView.findViewById(R.id.item_button);
	}

	/** Lets game time pass until the condition holds, 10 s at most. */
	static void until(java.util.function.BooleanSupplier condition) {
		// At most 100 rounds of 100 ms; the final assert checks the condition once more, so a
		// condition that turns true on the last round still passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Host.settle(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A modified copy of the stand-in's data. */
	static java.io.File data(java.util.function.Consumer<org.json.JSONObject> edit) throws Exception {
		// Reads the server's data file as UTF-8 JSON, lets the edit change it in place, and writes
		// the result to a temp file that is removed when the JVM exits.
		org.json.JSONObject data = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(new java.io.File(standin.GameServer.DATA_FILE).toPath()), "UTF-8"));
		edit.accept(data);
		java.io.File file = java.io.File.createTempFile("gameserver", ".json");
		file.deleteOnExit();
		java.nio.file.Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		return file;
	}

	/**
	 * Follows nested objects key by key; getJSONObject throws JSONException if any key along the
	 * path is missing.
	 */
	static org.json.JSONObject at(org.json.JSONObject o, String... path) throws org.json.JSONException {
		for (String key : path) {
			o = o.getJSONObject(key);
		}
		return o;
	}

	/**
	 * Unlike Consumer, its apply may throw checked exceptions such as JSONException, so edits can
	 * be written as plain lambdas.
	 */
	interface Edit {
		void apply(org.json.JSONObject data) throws Exception;
	}

	/** Logs in with a modified copy of the data and closes the login's dialogs. */
	static void farm(Edit edit) throws Exception {
		// The checked exception is wrapped because data takes a Consumer, whose accept cannot
		// throw one.
		Host.start(data(d -> {
			try {
				edit.apply(d);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}));
		closeLoginDialogs();
	}

	/** Two taps: the first suggests the action, the second confirms it; then the queue runs (0.8 s). */
	static void act(int x, int z) {
		// 1.5 s covers the queue's 0.8 s with room to spare before the result is checked.
		Host.tapCell(x, z);
		Host.tapCell(x, z);
		Host.settle(1500);
	}

	@Test
	public void logsInToTheFarmWithItsHud() throws Exception {
		Host.start();
		assertTrue(Host.overlays().contains("DailyBonusView"));
		assertEquals(11, Board.currentBoard().getCells().size());
		// The button shows the cash with a grouping separator; user().cash holds the plain 5100.
		assertEquals("5,100", text("cash_button"));
		assertEquals("25", text("favor_button"));
		assertEquals("6", text("level_label"));
		assertEquals("180", text("experience_button"));
	}

	@Test
	public void dailyBonusOnLogin() throws Exception {
		Host.start();
		assertTrue(Host.texts().contains("You received 100 coins!"));
		assertEquals(5100, user().cash);
		Host.click("okay_button");
		assertFalse(Host.overlays().contains("DailyBonusView"));
		// Confirming the bonus clears it from the login info, so it is not paid again.
		assertEquals(0, GameContext.instance().loginInfo.bonusCash);
	}

	@Test
	public void offersToReviveWitheredCropsAtLogin() throws Exception {
		Host.start();
		assertTrue(Host.overlays().contains("ReviveCropsDialogView"));
		// the same farm with the strawberries at 5,3 still growing
		farm(d -> {
			// Changes the fourth field of each cell entry from 5000 to 300; with that edit the
			// farm has no withered crop. farm restarts the game, so the dialog checked just above
			// belongs to the earlier login.
			org.json.JSONArray cells = at(d, "player", "board").getJSONArray("cells");
			for (int i = 0; i < cells.length(); i++) {
				if (cells.getJSONArray(i).getInt(3) == 5000) cells.getJSONArray(i).put(3, 300);
			}
		});
		assertFalse(Host.overlays().contains("ReviveCropsDialogView"));
	}

	@Test
	public void pansAndZooms() throws Exception {
		farm();
		// Dragging by (-100, -50) must move the cell's screen point by the same amount, within 3
		// pixels.
		CGPoint before = Host.cellPoint(6, 6);
		Host.drag(400, 300, 300, 250);
		CGPoint after = Host.cellPoint(6, 6);
		assertEquals(before.x - 100, after.x, 3);
		assertEquals(before.y - 50, after.y, 3);

		// The zoom value rises as cells shrink: the gap between neighbouring cells must fall below
		// 70% of its earlier width.
		float zoom = DriveEngine.currentScene.getZoom();
		float tile = Host.cellPoint(4, 3).x - Host.cellPoint(3, 3).x;
		pinch(400, 240, 150, 50);
		assertTrue(DriveEngine.currentScene.getZoom() > zoom);
		assertTrue(Host.cellPoint(4, 3).x - Host.cellPoint(3, 3).x < tile * 0.7f);
	}

	static void pinch(float cx, float cy, float from, float to) {
		// Both fingers share one down time t, and each event's time is t plus 20 ms a step, as a
		// real gesture's would be.
		long t = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent.PointerProperties[] pp = new android.view.MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			pp[i] = new android.view.MotionEvent.PointerProperties();
			pp[i].id = 2 * i;	// the second finger's id is not its index, as after a lift
		}
		// The first finger goes down alone at cx - from, so the engine sees a one-finger touch
		// before the second finger joins.
		Host.root().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, cx - from, cy, 0));
		for (int step = 0; step <= 5; step++) {
			// For from 150 and to 50 the half-gap runs 150, 130, 110, 90, 70, 50 over steps 0 to
			// 5.
			float d = from + (to - from) * step / 5;
			android.view.MotionEvent.PointerCoords[] pc = new android.view.MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				pc[i] = new android.view.MotionEvent.PointerCoords();
				pc[i].x = i == 0 ? cx - d : cx + d;
				pc[i].y = cy;
			}
			// Step 0 puts the second finger down, with its pointer index 1 packed into the action
			// bits; every later step is a move of both fingers.
			int action = step == 0 ? android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT) : android.view.MotionEvent.ACTION_MOVE;
			// Two pointers, no meta or button state, a precision of 1 on both axes, and zero for
			// the device, edge flags, source and flags.
			Host.root().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * step, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			Host.settle(40);
		}
		// Gives the engine time to apply the last move before the zoom is read.
		Host.settle(300);
	}

	@Test
	public void tapShowsItemDetails() throws Exception {
		farm();
		Host.tapCell(3, 3);
		assertTrue(Host.texts().contains("Strawberries"));
		assertTrue(Host.texts().contains("Ready!"));
		Host.tapCell(4, 2);
		assertTrue(Host.texts().contains("Plowed Land"));
		assertFalse(Host.texts().contains("Strawberries"));
		// items with nothing to do show their details too: the young tree with its growth
		Host.tapCell(4, 6);
		assertTrue(Host.texts().contains("Apple Tree"));
		// The whole list is matched as one string, so the growth line may be anywhere among the
		// shown texts; the message shows that list when it fails.
		assertTrue(Host.texts().toString(), Host.texts().toString().matches(".*\\d+% - \\d+m \\d+s left.*"));
		Host.tapCell(6, 6);
		assertTrue(Host.texts().contains("Hay Bale"));
		// bare ground clears the selection
		Host.tapCell(7, 4);
		assertFalse(Host.texts().contains("Hay Bale"));
	}

	@Test
	public void plowsEmptyLandForItsCost() throws Exception {
		farm();
		Host.click("tools_button");
		// True only if the plow button was shown and enabled once the tool menu opened.
		assertTrue(Host.click("plow_button"));
		assertEquals(7, mode());
		act(7, 4);
		assertEquals(2, cell(7, 4).itemId);
		// Plowing one cell costs 15.
		assertEquals(5100 - 15, user().cash);
	}

	@Test
	public void clearsHarvestedAndWitheredPlots() throws Exception {
		farm();
		act(5, 2);
		act(5, 3);
		assertEquals(2, cell(5, 2).itemId);
		assertEquals(2, cell(5, 3).itemId);
		// Two clears at 15 each cost 30.
		assertEquals(5100 - 30, user().cash);
	}

	@Test
	public void harvestsOnlyAGrownCrop() throws Exception {
		farm();
		// the corn lies under the closed tool menu: the farm is panned down first
		Host.drag(600, 250, 600, 350);
		// The corn is still growing, so the two taps leave its item and the cash unchanged.
		act(2, 3);
		assertEquals(1002, cell(2, 3).itemId);
		assertEquals(5100, user().cash);
		act(3, 3);
		assertEquals(3, cell(3, 3).itemId);
		// The ripe strawberries pay 36 cash and 2 experience (180 to 182).
		assertEquals(5100 + 36, user().cash);
		assertEquals(182, user().experience);
	}

	@Test
	public void gathersAllAnimalsAndTrees() throws Exception {
		farm();
		buy(99, "Farm Hand");
		// The chicken can't be harvested again once gathered. Farm Hand costs 3 favor and the
		// gathering pays 30 cash.
		assertFalse(cell(2, 6).canHarvest());
		assertEquals(25 - 3, user().favorAmount);
		assertEquals(5100 + 30, user().cash);
		Host.settle(500);
		assertEquals("All of your animals and trees have been gathered!", info());
		// nothing left to gather: the market closes with word of it, and nothing is charged
		pick("Farm Hand");
		// With nothing to gather, the market closes and the game activity is on top again.
		assertTrue(Host.top() instanceof com.belratix.app.activity.GameActivity);
		assertEquals(25 - 3, user().favorAmount);
		assertEquals("You do not have any animals and trees to gather.", info());
	}

	@Test
	public void fertilizesOneCropThenAll() throws Exception {
		farm();
		buy(99, "Fertilizer");
		assertEquals(11, mode());
		// the withered strawberries come back for their restore cost, which the label shows
		Host.tapCell(5, 3);
		Host.settle(800);
		// Fertilizer brings the withered crop to harvest for 2 favor, and that cost shows as a
		// floating label.
		assertTrue(cell(5, 3).canHarvest());
		assertEquals(25 - 2, user().favorAmount);
		java.util.List<String> labels = new java.util.ArrayList<String>();
		// Collects the first label text of each animated label, so the assertion below holds
		// whichever label shows the cost.
		for (android.view.View label : CallCenter.getGameActivity().getAnimatedLabelLoop()) {
			labels.add(((TextView)label.findViewById(R.id.item_label1)).getText().toString());
		}
		assertTrue(labels.toString(), labels.contains("-2"));

		buy(99, "Fertilize All");
		assertTrue(cell(2, 3).canHarvest());
		// Fertilize All costs 5 more and ripens the growing corn too.
		assertEquals(25 - 2 - 5, user().favorAmount);
		buy(99, "Fertilize All");
		// A second Fertilize All with nothing left to ripen charges no favor.
		assertEquals(25 - 2 - 5, user().favorAmount);
		Host.settle(300);
		// The expected text comes from the string resource here and as a literal below, covering
		// both messages.
		assertEquals(Host.top().getString(R.string.fertilize_nothing_to_revitalize), info());
		buy(99, "Fertilizer");
		assertEquals("You do not have anything to fertilize.", info());
	}

	@Test
	public void movesAnItemAndAnInvalidDropGoesBack() throws Exception {
		farm();
		Host.click("edit_button");
		assertEquals(10, mode());
		CGPoint from = Host.cellPoint(6, 6), to = Host.cellPoint(7, 5), chicken = Host.cellPoint(2, 6);
		Host.drag(from.x, from.y, to.x, to.y);
		// The hay bale's old cell is empty after the move.
		assertNull(cell(6, 6));
		assertEquals(6001, cell(7, 5).itemId);
		// Dropping on the chicken's cell is refused: both items stay where they were.
		Host.drag(to.x, to.y, chicken.x, chicken.y);
		assertEquals(6001, cell(7, 5).itemId);
		assertEquals(2001, cell(2, 6).itemId);
	}

	@Test
	public void rotatesAnItemAndBack() throws Exception {
		farm();
		Host.click("edit_button");
		Host.tapCell(6, 6);
		assertTrue(Host.click("rotate_button"));
		// Each rotation switches the hay bale's item id between 6001 and 6101.
		assertEquals(6101, cell(6, 6).itemId);
		Host.tapCell(6, 6);
		assertTrue(Host.click("rotate_button"));
		assertEquals(6001, cell(6, 6).itemId);
	}

	@Test
	public void sellsAnItemConfirmingAboveTheThreshold() throws Exception {
		farm();
		Host.click("edit_button");
		assertTrue(Host.click("edit_sell_button"));
		act(6, 6);
		assertNull(cell(6, 6));
		// The hay bale sells at once for 5.
		assertEquals(5100 + 5, user().cash);
		act(2, 6);
		// The chicken's price of 30 needs confirmation, so it stays on the board until Yes is
		// pressed.
		assertTrue(Host.overlays().contains("ConfirmSellDialogView"));
		assertEquals(2001, cell(2, 6).itemId);
		Host.click("yes_button");
		Host.settle(500);
		assertNull(cell(2, 6));
		assertEquals(5100 + 5 + 30, user().cash);
	}

	@Test
	public void storesAnItem() throws Exception {
		farm();
		Host.click("edit_button");
		Host.tapCell(6, 6);
		assertTrue(Host.click("storage_button"));
		assertNull(cell(6, 6));
		// The stored count of the hay bale becomes 2.
		assertEquals(2, GameContext.instance().storedItems().get("6001").count);
		Host.tapCell(3, 3);
		// For a crop the storage button is not shown or not enabled, so the click is refused.
		assertFalse(Host.click("storage_button"));	// a crop can't be stored
	}

	@Test
	public void levelsUpWithItsDialog() throws Exception {
		// Starting at 219 experience, the harvest's 2 experience reaches level 7.
		farm(d -> at(d, "player", "userInfo").put("experience", 219));
		act(3, 3);
		Host.settle(500);
		assertTrue(Host.overlays().contains("LevelUpView"));
		assertEquals("7", text("level_label"));
		Host.click("okay_button");
		assertEquals("7", text("level_label"));
		assertFalse(Host.overlays().contains("LevelUpView"));
	}

	@Test
	public void ranksUpItemMastery() throws Exception {
		// From 28 progress, one harvest raises the strawberries' mastery to level 2, which pays
		// 300 cash, 1 favor and one more stored hay bale.
		farm(d -> at(d, "player", "userItemMastery", "1001").put("masteryProgress", 28));
		act(3, 3);
		assertTrue(Host.overlays().contains("ItemMasteryDialogView"));
		assertEquals(2, GameContext.instance().userItemMastery.get("1001").masteryLevel);
		assertEquals(5100 + 36 + 300, user().cash);
		assertEquals(25 + 1, user().favorAmount);
		assertEquals(2, GameContext.instance().storedItems().get("6001").count);
		Host.click("okay_button");
		assertFalse(Host.overlays().contains("ItemMasteryDialogView"));
	}

	@Test
	public void tutorialLeadsANewPlayerThroughItsSteps() throws Exception {
		// Starts from the new player's data file, without the edits or dialogs of farm.
		Host.start(new java.io.File("stubs/newplayer.json"));
		until(() -> Host.texts().contains("Welcome to your farm! Let's learn how to grow crops."));
		// The main menu is hidden for as long as the tutorial runs.
		assertNull(Host.view("main_menu_button"));
		// a timed step: it moves on by itself
		until(() -> Host.texts().contains("Your strawberries are ready. Tap them, then tap again to harvest them."));
		// Each act follows the step named on screen: harvest, clear, then open the market from the
		// plot.
		act(0, 0);
		assertEquals(3, cell(0, 0).itemId);
		act(1, 1);
		assertEquals(2, cell(1, 1).itemId);
		act(1, 1);
		assertTrue(Host.top() instanceof com.belratix.app.activity.MarketActivity);
		// During the tutorial only the item the step asks for can be bought.
		assertFalse(itemButton("Corn").isEnabled());
		pick("Strawberries");
		// Waits, as planting finishes on a later tick.
		until(() -> cell(1, 1).itemId == 1001);
		until(() -> Host.view("visit_button") != null);
		assertTrue(Host.click("visit_button"));
		Host.settle(1500);
		assertEquals("Tap Annie's corn, then tap again to water it.", text("tutorial_label"));
		act(2, 2);
		// Watering the neighbour's corn must bring its water count to 4.
		assertEquals(4, GameContext.instance().foreignProfileInfo.water);
		assertTrue(Host.click("visitor_home_button"));
		assertFalse(GameContext.instance().isCurrentBoardForeign);
		// The tutorial ends with state 10000, after which its label is gone and the main menu is
		// back.
		until(() -> user().tutorialState == 10000);
		assertNull(Host.view("tutorial_label"));
		assertNotNull(Host.view("main_menu_button"));
	}

	@Test
	public void readsNoticesAndTakesAnAction() throws Exception {
		farm();
		assertTrue(Host.texts().contains("News"));
		assertTrue(Host.click("notice_button"));
		assertTrue(Host.texts().contains("The Mystery Crate is in the market: what will you find inside?"));
		Host.click("okay_button");
		assertTrue(Host.click("notice_button"));
		assertTrue(Host.texts().contains("Gems make everything faster: have a look at the gem packs!"));
		assertTrue(Host.click("action_button"));
		assertTrue(Host.overlays().contains("BuyGemsView"));
		// Taking the notice's action opens the gem offer and leaves no notice button.
		assertNull(Host.view("notice_button"));
	}

	@Test
	public void opensAnotherGameFromTheAppList() throws Exception {
		farm();
		// The app list is closed until its button is pressed.
		assertNull(Host.view("game_app_list"));
		assertTrue(Host.click("misavik_button"));
		assertTrue(Host.texts().containsAll(java.util.Arrays.asList("Orchard Valley", "Play", "Fishing Harbor", "Download")));
		// The row's picture must have loaded a drawable.
		assertTrue(((android.widget.ImageView)Host.view("game_app_image_view")).getDrawable() != null);
		assertEquals("orchardvalley://start", openFromAppList("Orchard Valley"));
		Host.settle(300);
		assertNull(Host.view("game_app_list"));
		Host.click("misavik_button");
		assertEquals("market://details?id=com.example.fishingharbor", openFromAppList("Fishing Harbor"));
	}

	/** Presses Play or Download in the app list's row of that game; the address it opens. */
	static String openFromAppList(String name) {
		((android.view.View)find(Host.root(), null, name).getParent()).findViewById(R.id.action_button).performClick();
		// performClick does not settle, so the started intent is still queued here; a later settle
		// would print it and drop it.
		return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
	}

	@Test
	public void savesAndAsksBeforeExitingOnBack() throws Exception {
		farm();
		act(3, 3);
		// 3.5 s lets the pending change events reach the server.
		Host.settle(3500);
		assertFalse(GameContext.instance().hasChangeEvents());
		// the next login shows what the save left on the server
		com.belratix.dolphin.AppBase.instance().login();
		Host.settle(1000);
		assertEquals(3, cell(3, 3).itemId);
		assertEquals(5100 + 36, user().cash);

		Host.click("edit_button");
		Host.key(android.view.KeyEvent.KEYCODE_BACK);
		// In edit mode Back only returns to mode 0 and shows no exit prompt.
		assertEquals(0, mode());
		assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		Host.key(android.view.KeyEvent.KEYCODE_BACK);
		// The second Back opens the exit AlertDialog, which becomes Host.root, so these are its
		// only texts.
		assertEquals(java.util.Arrays.asList("Are you sure you want to exit?", "Yes", "No"), Host.texts());
		// No stays
		assertTrue(Host.click("button2"));
		assertTrue(Host.texts().contains("Market"));
		// Yes sends what is pending, then ends the program
		act(4, 3);
		// A new harvest leaves a change pending when Yes is pressed.
		Host.key(android.view.KeyEvent.KEYCODE_BACK);
		assertEquals(0, mode());
		Host.key(android.view.KeyEvent.KEYCODE_BACK);
		// checkPermission allows everything, so setting and later removing the manager work.
		// checkExit turns System.exit into a SecurityException that the test can catch.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The exit may come during the click's own settle or the 2 s after it; reaching the
			// next line means the program never exited.
			Host.click("button1");
			Host.settle(2000);
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The manager is removed even when the exit never happens, so later tests can exit
			// normally.
			System.setSecurityManager(null);
		}
		// Before exiting, Yes sent the harvest that was pending, and the next login shows it.
		assertFalse(GameContext.instance().hasChangeEvents());
		com.belratix.dolphin.AppBase.instance().login();
		Host.settle(1000);
		assertEquals(3, cell(4, 3).itemId);
	}
}
