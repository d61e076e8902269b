/*
 * Tests the model's board rules: when a cell can be harvested and which growth frame it shows,
 * mastery and quest lookups with no records, parsing of a board's serialized cells, and the
 * change-event queue. Each test runs against a fresh GameContext built in context from JSON
 * decoded by StormApi.decode, which drop clears afterwards so no test sees another's state.
 */
package com.belratix.dolphin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.StormApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The board rules the farm's actions rest on, against a game context built from server-style
 * JSON: now() is 100000, strawberries (1001) ripen in 240 s and wither after 1200 s, the hay
 * bale (6001) never grows.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {
	static final int NOW = 100000;

	@Before
	public void context() throws Exception {
		// The singleton is replaced outright, so every test starts from this context alone.
		GameContext.instance = new GameContext();
		GameContext gc = GameContext.instance();
		// With thresholds 10, 30 and 60, experience 40 is past the second, so the player is above
		// level 1 and crops can wither.
		gc.levelSchedule = new ArrayList<Object>(java.util.Arrays.asList(10, 30, 60));
		// serverTime is given as a string, as GameServer sends it, and the tests rely on now()
		// reading it back as NOW.
		gc.userInfo = (UserInfo)StormApi.decode(new JSONObject("{'class': 'UserInfo', 'experience': 40, 'serverTime': '" + NOW + "'}"));
		gc.items = new HashMap<String, com.belratix.app.model.Item>();
		for (String item : new String[] {
				"{'class': 'Item', 'id': 2, 'itemView': {'textures': ['item2.s8i']}}",
				"{'class': 'Item', 'id': 1001, 'category': 1, 'maturity': 240, 'lifespan': 1200, 'width': 120, 'height': 120, 'itemView': {'textures': ['a', 'b', 'c', 'd']}}",
				"{'class': 'Item', 'id': 6001, 'category': 6, 'itemView': {'textures': ['a']}}" }) {
			com.belratix.app.model.Item i = (com.belratix.app.model.Item)StormApi.decode(new JSONObject(item));
			// Items are keyed by their id as a string.
			gc.items.put(String.valueOf(i.id), i);
		}
	}

	@After
	public void drop() {
		// Clearing the singleton keeps this context out of later tests.
		GameContext.instance = null;
	}

	static Cell crop(int age, int flags) {
		// A negative age gives start time 0, the never-planted case. Otherwise the crop was
		// planted age seconds ago, so crop(300, 0) starts at 99700.
		return new Cell(0, 0, 1001, age < 0 ? 0 : NOW - age, flags);
	}

	@Test
	public void whenACellCanBeHarvested() {
		assertTrue(crop(300, 0).canHarvest());
		// A crop exactly at the 240 s maturity already counts as ripe.
		assertTrue(crop(240, 0).canHarvest());
		assertFalse(crop(100, 0).canHarvest());
		assertFalse(crop(-1, 0).canHarvest());				// never planted
		assertFalse(new Cell(0, 0, 6001, NOW - 5000, 0).canHarvest());	// nothing grows on it
		// Fertilizing makes a crop harvestable before it ripens (100 s), and keeps it harvestable
		// at 5000 s, well past its 1200 s lifespan.
		assertTrue(crop(100, CellBase.CELL_FLAG_FERTILIZED).canHarvest());
		assertFalse(crop(5000, 0).canHarvest());				// withered
		assertTrue(crop(5000, CellBase.CELL_FLAG_FERTILIZED).canHarvest());
		GameContext.instance().userInfo.setExperience(0);		// nothing withers at level 1
		assertTrue(crop(5000, 0).canHarvest());
	}

	@Test
	public void masteryAndQuestProgressNotYetRecordedReadAsNone() throws Exception {
		GameContext gc = GameContext.instance();
		gc.itemMastery = new HashMap<String, ArrayList<ItemMastery>>();
		gc.itemMastery.put("1001", new ArrayList<ItemMastery>());
		// With an empty rank list for 1001, the level reads as 0.
		assertEquals(0, UserItemMastery.readUserMasteryLevel(1001).level);	// no mastery records loaded
		gc.userItemMastery = new HashMap<String, UserItemMastery>();
		// One record serves both ids, and 6001 has no entry in itemMastery at all.
		UserItemMastery record = new UserItemMastery(1001, 2, 0);
		gc.userItemMastery.put("1001", record);
		gc.userItemMastery.put("6001", record);
		assertEquals(1.0f, UserItemMastery.incomeMultiplier(1001), 0);	// fewer ranks than the level
		assertEquals(1.0f, UserItemMastery.incomeMultiplier(6001), 0);	// no ranks at all
		gc.userInfo.questProgressMap = new com.belratix.base.StormHashMap();
		gc.userInfo.setQuestProgressForQuestId(5, 1, 3);
		assertEquals(3, gc.userInfo.questProgressForQuestId(5, 1));
		assertEquals(0, gc.userInfo.questProgressForQuestId(6, 1));		// a quest just started
	}

	@Test
	public void growthFrame() {
		// Ages below the 240 s maturity step through frames 0 to 2 of the crop's four textures,
		// and the ripe crop shows frame 3.
		assertEquals(0, crop(10, 0).frameId());
		assertEquals(1, crop(120, 0).frameId());
		assertEquals(2, crop(200, 0).frameId());
		assertEquals(3, crop(300, 0).frameId());
		assertEquals(3, crop(5000, 0).frameId());				// withered: the last texture, its own art on top
		assertEquals(3, crop(10, CellBase.CELL_FLAG_FERTILIZED).frameId());
		assertEquals(0, crop(-1, 0).frameId());
		// Item 2 has a single texture, so it shows frame 0.
		assertEquals(0, new Cell(0, 0, 2, NOW - 100, 0).frameId());
	}

	@Test
	public void parsesABoardsSerializedCells() {
		Board board = new Board();
		// Of the four records, the one with three fields is skipped, giving 3 cells. A record with
		// no fifth field gets flags 0, the last record's fifth field, 8, becomes its flags, and
		// the trailing ";" adds no cell.
		board.setSerializedCells("240,360,1001,500;1,2,3;600,240,2,-1,0;480,480,6001,10,8,0,0;");
		assertEquals(3, board.getCells().size());
		Cell crop = board.getCells().get(0);
		assertEquals(240, crop.x);
		assertEquals(360, crop.z);
		assertEquals(1001, crop.itemId);
		assertEquals(500, crop.getStartTime());
		assertEquals(0, crop.flags);
		assertEquals(8, board.getCells().get(2).flags);
		// The vertex (2, 0, 3) picks the cell at x 240, z 360, so the test expects 120 board units
		// per world unit.
		assertEquals(crop, board.getCell(com.belratix.dolphin.drive.geometry.Vertex.make(2, 0, 3)));
		board.setSerializedCells("");
		assertTrue(board.getCells().isEmpty());
		// A field that is not a number makes the parse throw NumberFormatException, which the
		// empty catch expects.
		try {
			board.setSerializedCells("1,2,x,4");
			throw new AssertionError("a non-numeric field is refused");
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void drainsAndValidatesTheChangeEventQueue() {
		GameContext gc = GameContext.instance();
		// An empty queue drains to the empty string.
		assertEquals("", gc.getChangeEvents());
		// Events are numbered from the one after this version, so they get 8 and 9.
		gc.userInfo.changeEventVersion = 7;
		ChangeEvent.HarvestCell harvest = new ChangeEvent.HarvestCell();
		harvest.time = NOW;
		harvest.x = 360;
		harvest.z = 360;
		harvest.itemId = 1001;
		ChangeEvent.SellCell sell = new ChangeEvent.SellCell();
		sell.time = NOW;
		sell.x = 720;
		sell.z = 720;
		sell.itemId = 6001;
		gc.addChangeEvent(harvest);
		gc.addChangeEvent(sell);
		assertEquals(2, gc.getNumberOfChangeEvents());
		// Draining joins "version,time,tag,x,z,itemId" records with ";", empties the queue, and
		// leaves the user's version at the last number given, 9.
		assertEquals("8," + NOW + ",h,360,360,1001;9," + NOW + ",s,720,720,6001", gc.getChangeEvents());
		assertFalse(gc.hasChangeEvents());
		assertEquals(9, gc.userInfo.changeEventVersion);

		// after a reply, events the server has seen (stamped at or below its version) are dropped
		ChangeEvent.HarvestCell fresh = new ChangeEvent.HarvestCell();
		// harvest was numbered 8 on the earlier drain, sell is given 10 by hand after it is
		// queued, and fresh has not been drained before.
		gc.addChangeEvent(harvest);
		gc.addChangeEvent(sell);
		gc.addChangeEvent(fresh);
		sell.version = 10;
		gc.userInfo.changeEventVersion = 9;
		gc.validateChangeEvents();
		assertEquals(2, gc.getNumberOfChangeEvents());
		// The harvest (8 ≤ 9) is dropped. Sell keeps its 10, and fresh, drained for the first
		// time, is numbered 11 with its zero defaults.
		assertEquals("10," + NOW + ",s,720,720,6001;11,0,h,0,0,0", gc.getChangeEvents());
	}
}
