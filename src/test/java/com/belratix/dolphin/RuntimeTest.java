/*
 * Robolectric tests that drive the running game through Host. The first test covers the overlay
 * stack and the Back key, then the market's fields being saved and restored into a new
 * MarketActivity. The second covers game-loop timers, karma levels, taps queued on the input
 * handler, and a store that takes no purchase while billing is unsupported. Both begin with
 * Host.start and ViewUtil.popAllOverlays, so they start from the game screen with no dialogs. The
 * find helper is also used by StormApiTest.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.Host;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.BuyGemsView;
import com.belratix.dolphin.view.MessageDialogView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {
	@Test
	public void backClosesTheTopOverlayThenTheMarketKeepsItsSavedFields() throws Exception {
		Host.start();
		// Clears the login's dialogs, so the overlay list afterwards holds only the two dialogs
		// shown here.
		ViewUtil.popAllOverlays();
		MessageDialogView.getView(Host.top(), "header_success.png", "first", null, null, null).show();
		MessageDialogView.getView(Host.top(), "header_success.png", "second", null, null, null).show();
		Host.settle(100);
		assertEquals(Arrays.asList("MessageDialogView", "MessageDialogView"), Host.overlays());
		// Back removes only the newest dialog ("second"), which leaves "first" showing.
		Host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(Host.texts().contains("first") && !Host.texts().contains("second"));
		Host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(Host.overlays().isEmpty());
		assertTrue(Host.top() instanceof GameActivity);
		// The second Back is taken by the last overlay, not the activity, so GameActivity stays
		// open and is not finishing.
		assertFalse(Host.top().isFinishing());

		CallCenter.getGameActivity().showMarket();
		Host.settle(300);
		MarketActivity market = (MarketActivity)Host.top();
		// The field is set directly, so that what is restored can only come from the state saved
		// when Back closes the market.
		market.currentSection = "decorations";
		Host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(Host.top() instanceof GameActivity);
		CallCenter.getGameActivity().showMarket();
		Host.settle(300);
		MarketActivity next = (MarketActivity)Host.top();
		// A new instance proves "decorations" came from CallCenter's saved states and not from a
		// reused object. The last two checks show that currentCategory is saved and tutorialArrow
		// is not.
		assertNotSame(market, next);
		assertEquals("decorations", next.currentSection);
		assertFalse(CallCenter.getActivityStates(MarketActivity.class).containsKey("tutorialArrow"));
		assertTrue(CallCenter.getActivityStates(MarketActivity.class).containsKey("currentCategory"));
	}

	@Test
	public void gameLoopTimersKarmaTapsAndTheUnpaidStore() throws Exception {
		Host.start();
		ViewUtil.popAllOverlays();

		// a one-shot timer fires once, a periodic one on its period
		final int[] runs = new int[2];
		GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("testOnce", new Runnable() {
			public void run() {
				runs[0]++;
			}
		}, 0.1, 0, false));
		// Repeats every 0.25 s after a first delay of 0.25 s. The one-shot timer above fires once,
		// after 0.1 s.
		GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("testEvery", new Runnable() {
			public void run() {
				runs[1]++;
			}
		}, 0.25, 0.25, true));
		Host.settle(1100);
		assertEquals(1, runs[0]);
		// Over 1.1 s, a 0.25 s period can fire at 0.25, 0.5, 0.75 and 1.0, so at most 4 times. The
		// range of 3 to 4 allows for game-loop tick timing.
		assertTrue("periodic runs " + runs[1], runs[1] >= 3 && runs[1] <= 4);
		assertFalse(GameController.instance().isInGameLoopTimedSelector("testOnce"));

		// karma levels by the stand-in's schedule 0, 10, 50, 100, 250
		assertEquals(1, KarmaHelper.getKarmaLevel(0));
		assertEquals(1, KarmaHelper.getKarmaLevel(9));
		assertEquals(2, KarmaHelper.getKarmaLevel(10));
		// 40 lies in level 2, which runs from 10 to 50: (40 - 10) / (50 - 10) = 0.75. At 50, level
		// 3 begins, so the result is 0.
		assertEquals(0.75f, KarmaHelper.getKarmaPercentToNextLevel(40), 1e-4f);
		assertEquals(0f, KarmaHelper.getKarmaPercentToNextLevel(50), 1e-4f);
		assertEquals(5, KarmaHelper.getKarmaLevel(1000));
		assertTrue(KarmaHelper.isKarmaLevelAtMax(5));
		// At the top level there is no next threshold, and the fraction is reported as 1.
		assertEquals(1f, KarmaHelper.getKarmaPercentToNextLevel(1000), 1e-4f);

		// a tap queued on the input handler selects the cell under it, and bare ground gets a plot
		Cell ripe = Board.currentBoard().getExactCell(Vertex.make(3, 0, 3));
		// The tap is only queued; the settle lets the game loop process it before the selection is
		// read.
		GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputTap, Host.cellPoint(3, 3), null, 0);
		Host.settle(300);
		assertSame(ripe, GameController.instance().selectedCell);
		assertEquals(3, ConfirmModel.instance().getSuggestedMode());	// harvest
		GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputTap, Host.cellPoint(8, 8), null, 0);
		Host.settle(300);
		Cell plot = ConfirmModel.instance().getAttachedCell();
		// The empty cell (8, 8) gets a phantom plot of item 2 at 960, 960, which is 8 × 120 on
		// each axis.
		assertTrue(plot != null && plot.phantom && plot.x == 960 && plot.z == 960 && plot.itemId == 2);

		// the store takes no purchase while unpaid: nothing is started, nothing credited
		int favor = GameContext.instance().userInfo.favorAmount;
		final ArrayList<String> heard = new ArrayList<String>();
		StoreManager.Delegate delegate = new StoreManager.Delegate() {
			public void processTransaction() {
				heard.add("process");
			}

			public void transactionCanceled(boolean userCanceled) {
				heard.add("canceled");
			}
		};
		assertFalse(StoreManager.instance().isIAPSupported());
		// With IAP unsupported, buyItem refuses at once and the delegate is never called.
		assertFalse(StoreManager.instance().buyItem("gems_100", 1, delegate));
		MarketActivityBase.goToFPStore(null);
		Host.settle(300);
		BuyGemsView gems = find(Host.root(), BuyGemsView.class);
		gems.buyGems(10);	// the web page path, as billing is not supported
		// The long settle gives any delayed transaction callback time to arrive before checking
		// that none did.
		Host.settle(3500);
		assertTrue(heard.isEmpty());
		assertEquals(favor, GameContext.instance().userInfo.favorAmount);
	}

	/**
	 * Searches depth-first, in pre-order, starting with v itself. It returns the first view of the
	 * given type, or null. Hidden views are searched too.
	 */
	static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			T found = find(((ViewGroup)v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
