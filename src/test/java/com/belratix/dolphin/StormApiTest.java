/*
 * Tests the game's server API under Robolectric. They check that login fills GameContext and the
 * board and shows the farm, and that farm changes become change events the save timer sends. They
 * also check that events the server acknowledges are dropped, that an address with no listener
 * leads to failed replies and the connection-error dialog, and that JSON replies decode into
 * models and typed values. All but the decoding test start the game with Host.start.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.Host;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Board;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.drive.GLView;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.LoginInfo;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.TitleScreenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StormApiTest {
	@Test
	public void loginFillsTheGameAndShowsTheFarm() throws Exception {
		Host.start();
		GameContext gc = GameContext.instance();
		assertEquals("Sam", gc.userInfo.name);
		assertEquals("Strawberries", gc.items.get("1001").name);
		// The logged-in farm has 11 cells, and cell (3, 3) holds Strawberries (1001), the crop
		// later tests harvest.
		assertEquals(11, Board.currentBoard().getCells().size());
		assertEquals(1001, Board.currentBoard().getExactCell(Vertex.make(3, 0, 3)).itemId);
		assertTrue(Host.top() instanceof GameActivity);
		assertNull(RuntimeTest.find(Host.root(), TitleScreenView.class));
		assertNotNull(RuntimeTest.find(Host.root(), GLView.class));
		assertTrue(Host.texts().contains("Market"));
	}

	@Test
	public void farmChangesAreSentOnTheSaveTimerAndValidatedAway() throws Exception {
		Host.start();
		ViewUtil.popAllOverlays();
		GameContext gc = GameContext.instance();
		int version = gc.userInfo.changeEventVersion;
		// Two taps are needed: the first selects the cell and suggests harvest, the second
		// confirms it.
		Host.tapCell(3, 3);		// a ripe crop: harvest is suggested
		Host.tapCell(3, 3);		// and confirmed
		Host.settle(1500);
		assertEquals(3, Board.currentBoard().getExactCell(Vertex.make(3, 0, 3)).itemId);
		// A further 3.5 s lets the save timer send the queued events. Sending empties the queue
		// and raises changeEventVersion.
		Host.settle(3500);
		assertFalse(gc.hasChangeEvents());
		assertTrue(gc.userInfo.changeEventVersion > version);
		int sent = gc.userInfo.changeEventVersion;
		// the server has it: a fresh login shows the harvested plot and knows the events
		final StormHashMap[] reply = new StormHashMap[1];
		StormApi.instance().login(new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				reply[0] = result;
			}
		});
		// Polls for up to 50 × 100 ms = 5 s until the delegate has stored a reply.
		for (int i = 0; i < 50 && reply[0] == null; i++) {
			Host.settle(100);
		}
		assertTrue(StormApi.callSucceeded(reply[0]));
		// The fresh login reports the same version that was sent, so the server kept the events
		// and does not ask for them again.
		assertEquals(sent, gc.userInfo.changeEventVersion);
		assertEquals(3, Board.currentBoard().getExactCell(Vertex.make(3, 0, 3)).itemId);
		// events the server has acknowledged are dropped, ones never sent stay
		ChangeEvent.HarvestCell acked = new ChangeEvent.HarvestCell(), fresh = new ChangeEvent.HarvestCell();
		acked.version = sent;
		gc.addChangeEvent(acked);
		gc.addChangeEvent(fresh);
		// The acked event carries the sent version and is removed. The fresh one keeps its default
		// version, so exactly 1 remains.
		gc.validateChangeEvents();
		assertEquals(1, gc.getNumberOfChangeEvents());
		// Clears the remaining unsent event from GameContext.
		gc.resetChangeEvents();
	}

	@Test
	public void aServerThatDoesNotAnswerReachesTheFailurePath() throws Exception {
		Host.start();
		ViewUtil.popAllOverlays();
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		System.setProperty("gamehost", "127.0.0.1:" + port);
		final ArrayList<StormHashMap> replies = new ArrayList<StormHashMap>();
		StormApi.instance().getKarmaList(new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				replies.add(result);
			}
		});
		AppBase.instance().login();
		// Waits up to 5 s, until both the karma reply has arrived and the connection-error dialog
		// is up.
		for (int i = 0; i < 50 && (replies.isEmpty() || !ViewUtil.isConnectionErrorShowing()); i++) {
			Host.settle(100);
		}
		// The delegate is called exactly once, with a reply that callSucceeded rejects.
		assertEquals(1, replies.size());
		assertFalse(StormApi.callSucceeded(replies.get(0)));
		assertFalse(AppBase.isNetworkAlive);
		assertTrue(Host.overlays().contains("ConnectionErrorDialogView"));
		assertNotNull(RuntimeTest.find(Host.root(), ConnectionErrorDialogView.class));
	}

	@Test
	public void repliesDecodeToTheModelsAndValuesTheCallersRead() throws Exception {
		StormHashMap reply = StormApi.decodeReply("{\"success\": true, \"senderAccountId\": \"1002\", \"ratio\": 2.5,"
				+ " \"loginInfo\": {\"class\": \"LoginInfo\", \"bonusCash\": 100}, \"list\": [1, {\"a\": 7}]}");
		assertTrue(StormApi.callSucceeded(reply));
		// The JSON string "1002" is read back as the int 1002, and an object with "class":
		// "LoginInfo" is read back as a LoginInfo.
		assertEquals(1002, reply.getInt("senderAccountId"));
		assertEquals(2.5f, reply.getFloat("ratio"), 0);
		assertEquals(100, ((LoginInfo)reply.get("loginInfo")).bonusCash);
		ArrayList<?> list = reply.getArray("list");
		assertEquals(Integer.valueOf(1), list.get(0));
		assertEquals(7, ((StormHashMap)list.get(1)).getInt("a"));
		// Missing keys give 0 from getInt and null from getString, not an exception.
		assertEquals(0, reply.getInt("missing"));
		assertNull(reply.getString("missing"));
	}
}
