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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The market's jobs, driven from the game screen. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	/** Starts the game, closes the daily bonus and pans the farm's near corner into view. */
	static void start() throws Exception {
		Host.start();
		Host.click("okay_button");
		Host.drag(400, 300, 400, 150);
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
}
