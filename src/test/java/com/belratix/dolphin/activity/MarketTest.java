package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.GameScreenTest;
import com.belratix.app.Host;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.CrateItemView;
import com.belratix.dolphin.view.MarketItemView;
import com.belratix.dolphin.view.MarketItemViewBase;
import com.belratix.dolphin.view.MarketLockedItemView;
import com.belratix.dolphin.view.MarketMasteryItemView;
import com.belratix.dolphin.view.MarketOfferItemView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.GameServer;

/** The market's jobs, driven from the game screen. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	/** Starts the game and closes the login's dialogs. */
	static void start() throws Exception {
		GameScreenTest.farm();
	}

	/** Starts the game from a copy of the server's data changed by edit (a case set up). */
	static void start(Edit edit) throws Exception {
		Host.start(data(edit));
		GameScreenTest.closeLoginDialogs();
	}

	static File data(Edit edit) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(GameServer.DATA_FILE).toPath()), "UTF-8"));
		edit.edit(data.getJSONObject("game"), data.getJSONObject("player"));
		File file = File.createTempFile("gameserver", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		return file;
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
		for (String crop : new String[] { "Strawberries", "Corn", "Pumpkins" }) {
			assertTrue(crop, ((android.widget.ImageView)find(Host.root(), crop).findViewById(R.id.item_button)).getDrawable() != null);
		}
		assertTrue(clickItem("Strawberries"));
		Host.settle(1500);
		assertEquals("GameActivity", top());
		assertEquals(1001, itemAt(2, 2));
		assertEquals(5090, user().cash);
		// the mode stays: the next plowed plot is planted at once ((3, 2) lies under the closed tool menu)
		Host.tapCell(4, 2);
		Host.settle(1500);
		assertEquals(1001, itemAt(4, 2));
	}

	@Test
	public void opensACategoryAndPlacesAColouredDecoration() throws Exception {
		start();
		Host.click("market_button");
		assertEquals("CategoryActivity", top());
		clickTag(Integer.valueOf(6));
		assertEquals("MarketActivity", top());
		assertTrue(clickItem("Red Flowers"));
		assertTrue(clickTag(Integer.valueOf(5)));
		assertTrue(Host.texts().toString(), Host.texts().contains("Red Flowers"));
		Host.click("buy_button");
		assertEquals("GameActivity", top());
		assertEquals(6, CallCenter.getGameActivity().mode);
		Host.tapCell(5, 5);
		Host.tapCell(5, 5);
		Host.settle(500);
		assertEquals(6003, itemAt(5, 5));
		assertEquals(5020, user().cash);
		// bought while editing: Done ends the placing and the edit UI with it
		Host.click("edit_button");
		Host.click("market_button");
		clickTag(Integer.valueOf(6));
		assertTrue(clickItem("Hay Bale"));
		assertEquals(6, CallCenter.getGameActivity().mode);
		assertTrue(Host.click("exit_edit_mode_button"));
		assertTrue(Host.view("edit_menu_view") == null);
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
		assertEquals("[CrateInfoView]", Host.overlays().toString());
		Host.click("close_button");
		assertTrue(clickItem("Mystery Crate"));
		Host.settle(1000);
		assertEquals("[CrateResultView]", Host.overlays().toString());
		assertEquals(15, user().favorAmount);
	}

	@Test
	public void seesTheGemSaleWithItsTimer() throws Exception {
		// the shipped sale: three gem packs at 20 % off till 2 h 5 min after the server started
		start();
		Host.click("favor_button");
		assertEquals("[BuyGemsView]", Host.overlays().toString());
		assertTrue(Host.texts().toString(), Host.texts().contains("20%"));
		assertTrue(Host.view("timer_view") != null);
		assertEquals("2", ((TextView)Host.view("timer_text_5")).getText().toString());
	}

	@Test
	public void showsTheSaleOfferAndTagAtLogin() throws Exception {
		Host.start();
		Host.click("okay_button");
		Host.click("wither_button");
		assertEquals("[SaleDialogView]", Host.overlays().toString());
		assertTrue(Host.view("sale_tag") != null);
		assertTrue(Host.texts().toString(), Host.texts().containsAll(Arrays.asList("10 Gems", "$0.99", "$0.79",
				"55 Gems", "$4.99", "$3.99", "120 Gems", "$9.99", "$7.99")));
		// a pack is bought as in the gem store: billing is unpaid, so by the store's web page
		Host.click("buy_button_3");
		assertEquals("[BuyGemsView]", Host.overlays().toString());
		Host.click("close_button");
		// a later login whose products hold no discount hides the tag
		GameServer.start(data(new Edit() {
			public void edit(JSONObject game, JSONObject player) throws Exception {
				JSONArray products = game.getJSONArray("androidMarketProductInfos");
				for (int i = 0; i < products.length(); i++) {
					products.getJSONObject(i).put("discount", 0);
				}
				player.remove("mandatoryNotices");
			}
		}));
		AppBase.instance().login();
		Host.settle(1500);
		assertTrue(Host.view("sale_tag") == null);
	}

	@Test
	public void showsOnlyTheTabsAndPageArrowsThatLeadSomewhere() throws Exception {
		start();
		// the specials fill two pages: each arrow, with its word, shows where there is a page to go to
		Host.click("market_button");
		clickTag(Integer.valueOf(99));
		assertTrue(Host.texts().contains("Next") && !Host.texts().contains("Prev"));
		Host.click("right_scroll_button");
		assertTrue(Host.texts().contains("Prev") && !Host.texts().contains("Next"));
		Host.click("left_scroll_button");
		assertTrue(Host.texts().contains("Next") && !Host.texts().contains("Prev"));
		// the crops have no subcategory but All, and fit one page
		Host.click("back_button");
		clickTag(Integer.valueOf(1));
		assertTrue(Host.view("subcategory_1_button") == null);
		assertFalse(Host.texts().contains("Prev") || Host.texts().contains("Next"));
		// the cash store, a subcategory of the specials, shows their tabs again
		Host.click("cash_button");
		assertTrue(Host.view("subcategory_3_button") != null);
	}

	@Test
	public void unlocksPumpkinsEarlyWithGemsAndPlantsThem() throws Exception {
		start();
		Host.tapCell(2, 2);
		Host.tapCell(2, 2);
		assertTrue(clickItem("Pumpkins"));
		assertEquals("[UnlockDialogView]", Host.overlays().toString());
		assertTrue(Host.texts().toString(), Host.texts().containsAll(Arrays.asList("Unlock Pumpkins now, before level 10, for", "5")));
		Host.click("yes_button");
		assertEquals(20, user().favorAmount);
		// the market offers them now, and they are planted on the plowed plot
		assertTrue(clickItem("Pumpkins"));
		Host.settle(1500);
		assertEquals("GameActivity", top());
		assertEquals(1003, itemAt(2, 2));
		assertEquals(5100 - 60, user().cash);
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
		Host.tapCell(5, 5);
		Host.tapCell(5, 5);
		Host.settle(500);
		assertEquals(6001, itemAt(5, 5));
		assertTrue(Host.texts().toString(), Host.texts().contains("You have no more in your inventory."));
	}

	@Test
	public void refusesWithoutNeighboursCashOrGemsAndTradesGemsForCoins() throws Exception {
		start(new Edit() {
			public void edit(JSONObject game, JSONObject player) throws Exception {
				player.getJSONObject("userInfo").put("cash", 20).put("favorAmount", 2);
				game.getJSONObject("items").getJSONObject("6001").put("minGroupSize", 5);
			}
		});
		Host.click("market_button");
		clickTag(Integer.valueOf(6));
		clickItem("Hay Bale");
		assertTrue(Host.texts().toString(), Host.texts().contains("You need more neighbors to buy this item."));
		Host.click("okay_button");
		Host.click("back_button");
		clickTag(Integer.valueOf(2));
		clickItem("Chicken");
		// 300 coins wanted, 120 had: one bundle of 1,000 coins for a gem
		assertEquals("[RedeemDialogView]", Host.overlays().toString());
		assertTrue(Host.texts().toString(), Host.texts().contains("1,000 Coins") && Host.texts().contains("for 1 Gems"));
		Host.click("buy_button");
		Host.settle(1000);
		assertTrue(Host.texts().toString(), Host.texts().contains("You bought 1000 coins!"));
		assertEquals(1120, user().cash);
		assertEquals(1, user().favorAmount);
		Host.click("okay_button");
		Host.click("back_button");
		clickTag(Integer.valueOf(99));
		clickItem("Mystery Crate");
		assertTrue(Host.texts().toString(), Host.texts().contains("You don't have enough gems."));
		assertEquals(1, user().favorAmount);
		// Pumpkins cost 5 gems to unlock: the gems dialog, and they stay locked
		Host.click("okay_button");
		Host.click("back_button");
		clickTag(Integer.valueOf(1));
		clickItem("Pumpkins");
		Host.click("yes_button");
		assertEquals("[MessageDialogView]", Host.overlays().toString());
		assertTrue(Host.texts().toString(), Host.texts().contains("You don't have enough gems."));
		assertFalse(Item.loadById(1003).isUnlocked());
		assertEquals(1, user().favorAmount);
	}

	static Item item(int id, int category, int rewardType, int minLevel, int group) {
		Item item = new Item();
		item.id = id;
		item.category = category;
		item.rewardType = rewardType;
		item.minLevel = minLevel;
		item.group = group;
		return item;
	}

	@Test
	public void marketRules() throws Exception {
		start();
		// farm expansions show only when larger than the farm (1200 x 1200): width first, then height
		Item expansion = item(1, 99, 1, 1, 0);
		int[][] sizes = {{1320, 1200, 1}, {1200, 1200, 0}, {1200, 1320, 1}, {1080, 1440, 0}};
		for (int[] size : sizes) {
			expansion.rewardValue = size[0];
			expansion.rewardValue2 = size[1];
			assertEquals(size[0] + "x" + size[1], size[2] == 1, MarketActivityBase.isItemVisible(expansion));
		}
		// coin packs from their level on (the player is level 6); of a colour group only its head
		assertTrue(MarketActivityBase.isItemVisible(item(2, 99, 2, 6, 0)));
		assertFalse(MarketActivityBase.isItemVisible(item(3, 99, 2, 7, 0)));
		assertTrue(MarketActivityBase.isItemVisible(Item.loadById(6002)));
		assertFalse(MarketActivityBase.isItemVisible(Item.loadById(6003)));

		// the tile for each item: offers, then locked, crates, mastered items
		Host.click("market_button");
		clickTag(Integer.valueOf(1));
		MarketActivityBase market = (MarketActivityBase)Host.top();
		assertEquals(MarketOfferItemView.class, market.getItemViewClass(item(4, 98, 0, 99, 0)));
		assertEquals(MarketLockedItemView.class, market.getItemViewClass(Item.loadById(1003)));
		assertEquals(CrateItemView.class, market.getItemViewClass(Item.loadById(11001)));
		assertEquals(MarketMasteryItemView.class, market.getItemViewClass(Item.loadById(1001)));
		assertEquals(MarketItemView.class, market.getItemViewClass(Item.loadById(6001)));
		// the crop list: locked Pumpkins shown, plowed land (flag 4) never
		assertTrue(Host.texts().toString(), Host.texts().containsAll(Arrays.asList("Strawberries", "Corn", "Pumpkins", "Level 10"))
			&& !Host.texts().contains("Plowed Land"));

		// the coin offer is capped at maxFpSuggestion (50) gems, in whole bundles
		Item dear = item(99999, 6, 0, 1, 0);
		dear.cost = 60000;
		GameContext.instance().items.put("99999", dear);
		DialogManager.instance().showInsufficientCashDialog(market, 99999);
		Host.settle(100);
		assertTrue(Host.texts().toString(), Host.texts().contains("50,000 Coins") && Host.texts().contains("for 50 Gems"));
		Host.click("close_button");
		// the server refuses coins for more gems than the player has (25), and nothing changes
		DialogManager.instance().handleAction(market, "StormApi:buyCash:40");
		Host.settle(1000);
		assertTrue(Host.texts().toString(), Host.texts().contains("You don't have enough gems."));
		assertEquals(25, user().favorAmount);
		assertEquals(5100, user().cash);
	}
}
