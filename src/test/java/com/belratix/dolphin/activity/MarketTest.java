package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.Host;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.MarketItemViewBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.GameServer;

/** The market's jobs, driven from the game screen. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	/** Starts the game, closes the daily bonus and pans the farm's near corner into view. */
	static void start() throws Exception {
		Host.start();
		Host.click("okay_button");
		Host.drag(400, 300, 400, 150);
	}

	/** Starts the game from a copy of the server's data changed by edit (a case set up). */
	static void start(Edit edit) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(GameServer.DATA_FILE).toPath()), "UTF-8"));
		edit.edit(data.getJSONObject("game"), data.getJSONObject("player"));
		File file = File.createTempFile("gameserver", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		Host.start(file);
		Host.click("okay_button");
		Host.drag(400, 300, 400, 150);
	}

	interface Edit {
		void edit(JSONObject game, JSONObject player) throws Exception;
	}

	/** From the market button to the market on category 99 (the specials), on subcategory button n. */
	static void openSpecials(int n) {
		Host.click("market_button");
		clickTag(Integer.valueOf(99));
		Host.click("subcategory_" + n + "_button");
	}

	static UserInfo user() {
		return GameContext.instance().userInfo;
	}

	/** Clicks the item button of the shown market tile named name. */
	static boolean clickItem(String name) {
		View tile = find(Host.root(), name);
		if (tile == null) {
			return false;
		}
		tile.findViewById(R.id.item_button).performClick();
		Host.settle(500);
		return true;
	}

	/** Clicks the shown view tagged tag (category buttons, colour swatches). */
	static boolean clickTag(Object tag) {
		View v = find(Host.root(), tag);
		if (v == null) {
			return false;
		}
		v.performClick();
		Host.settle(500);
		return true;
	}

	// a market tile by its name, or a view by its tag
	private static View find(View v, Object key) {
		if (!v.isShown()) {
			return null;
		}
		if (key instanceof String ? v instanceof MarketItemViewBase
				&& key.equals(((TextView)v.findViewById(R.id.name_label)).getText().toString()) : key.equals(v.getTag())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				View found = find(((ViewGroup)v).getChildAt(i), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static int itemAt(int x, int z) {
		Cell cell = Board.currentBoard().getExactCell(Vertex.make(x, 0, z));
		return cell == null ? 0 : cell.itemId;
	}

	static String top() {
		return Host.top().getClass().getSimpleName();
	}

	@Test
	public void buysASeedAndPlantsIt() throws Exception {
		start();
		Host.tapCell(2, 2);
		Host.tapCell(2, 2);
		assertEquals("MarketActivity", top());
		assertTrue(clickItem("Strawberries"));
		Host.settle(1500);
		assertEquals("GameActivity", top());
		assertEquals(1001, itemAt(2, 2));
		assertEquals(5090, user().cash);
		// the mode stays: the next plowed plot is planted at once
		Host.tapCell(3, 2);
		Host.settle(1500);
		assertEquals(1001, itemAt(3, 2));
	}

	@Test
	public void opensACategoryAndPlacesAColouredDecoration() throws Exception {
		start();
		Host.click("market_button");
		assertEquals("CategoryActivity", top());
		clickTag(Integer.valueOf(6));
		assertEquals("MarketActivity", top());
		assertTrue(clickItem("Red Flowers"));
		System.out.println("OV " + Host.overlays() + Host.texts());
		assertTrue(clickTag(Integer.valueOf(5)));
		assertTrue(Host.texts().toString(), Host.texts().contains("Red Flowers"));
		Host.click("buy_button");
		assertEquals("GameActivity", top());
		assertEquals(6, CallCenter.getGameActivity().mode);
		Host.tapCell(1, 1);
		Host.tapCell(1, 1);
		Host.settle(500);
		System.out.println("OV " + Host.overlays() + Host.texts());
		assertEquals(6003, itemAt(1, 1));
		assertEquals(5020, user().cash);
	}

	@Test
	public void buysAServerSideItem() throws Exception {
		start();
		openSpecials(3);
		assertTrue(clickItem("Bag of Coins"));
		Host.settle(1000);
		assertTrue(Host.texts().toString(), Host.texts().contains("You bought Bag of Coins!"));
		assertEquals(10100, user().cash);
		assertEquals(20, user().favorAmount);
	}

	@Test
	public void viewsACratesContentsAndBuysIt() throws Exception {
		start();
		openSpecials(2);
		Host.click("info_button");
		System.out.println("INFO " + Host.overlays() + Host.texts());
		assertEquals("[CrateInfoView]", Host.overlays().toString());
		Host.click("close_button");
		assertTrue(clickItem("Mystery Crate"));
		Host.settle(1000);
		System.out.println("RESULT " + Host.overlays() + Host.texts());
		assertEquals("[CrateResultView]", Host.overlays().toString());
		assertEquals(15, user().favorAmount);
	}

	@Test
	public void seesTheGemSaleWithItsTimer() throws Exception {
		start(new Edit() {
			public void edit(JSONObject game, JSONObject player) throws Exception {
				game.getJSONObject("appConstants").put("saleEndTime", (int)(System.currentTimeMillis() / 1000) + 2 * 3600 + 5 * 60);
				game.getJSONArray("androidMarketProductInfos").getJSONObject(1).put("price", 3.74).put("discount", 25);
			}
		});
		Host.click("favor_button");
		System.out.println("SALE " + Host.overlays() + Host.texts());
		assertEquals("[BuyGemsView]", Host.overlays().toString());
		assertTrue(Host.texts().toString(), Host.texts().contains("25%"));
	}

	@Test
	public void buysGemsOnTheWeb() throws Exception {
		start();
		Host.click("favor_button");
		View item = Host.view("buy_gems_button");
		int[] at = new int[2];
		item.getLocationOnScreen(at);
		Host.tap(at[0] + item.getWidth() / 2, at[1] + item.getHeight() / 2);
		Host.settle(1000);
		System.out.println("GEMS " + Host.overlays() + Host.texts());
		assertTrue(Host.view("webview_holder") != null);
		assertEquals(25, user().favorAmount);
	}

	@Test
	public void placesAStoredItemBackOnTheFarm() throws Exception {
		start();
		Host.click("tools_button");
		Host.click("edit_button");
		Host.click("inventory_button");
		assertEquals("StorageActivity", top());
		Host.click("item_button");
		assertEquals("GameActivity", top());
		System.out.println("ST0 " + Host.cellPoint(1, 1).x + "," + Host.cellPoint(1, 1).y + " cur " + com.belratix.app.controllers.InputHandling.Cursor.instance().getAttachedCell() + " q " + com.belratix.app.controllers.helpers.ActionQueue.instance().getQueuedItemId(com.belratix.dolphin.drive.geometry.Vertex.make(1, 0, 1)) + " " + CallCenter.getGameActivity().mode + " " + CallCenter.getGameActivity().getCurrentItemId() + " " + GameContext.instance().storedItems());
		Host.tapCell(1, 1);
		System.out.println("ST1 " + CallCenter.getGameActivity().mode + " " + com.belratix.dolphin.controllers.InputHandling.ConfirmModel.instance().getSuggestedMode());
		Host.tapCell(1, 1);
		Host.settle(500);
		System.out.println("STORE " + Host.overlays() + Host.texts());
		assertEquals(6001, itemAt(1, 1));
		assertTrue(Host.texts().toString(), Host.texts().contains("You have no more in your inventory."));
	}
}
