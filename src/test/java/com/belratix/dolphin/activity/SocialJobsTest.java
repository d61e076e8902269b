/*
 * Drives the game's social screens end to end under Robolectric, the way a player would, against a
 * local GameServer. Each test calls start to boot the game on a temporary copy of the server data,
 * edited where a case needs it. It then moves through screens with click, clickInRow, back and
 * typing, and checks both what the screens show and the client model in GameContext. The helpers
 * all act on the one running app through Host, so each step relies on the previous one having
 * settled, and most clicks are followed by a wait before the screen is read. Text checks go
 * through shows, which matches substrings, while find matches a whole label.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belratix.app.Host;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.StorageActivity;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.GameServer;

/** The social jobs (issue 8), each driven from the farm as a player would. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

	/** Starts the game on a copy of the server's data changed by edit, without the daily bonus and the sale offer, and closes the revive offer. */
	static void start(String edit) throws Exception {
		// The data is read fresh from the data file on every call, so edits made for one test
		// never carry into the next copy.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(GameServer.DATA_FILE).toPath()), "UTF-8"));
		JSONObject player = data.getJSONObject("player");
		player.getJSONObject("loginInfo").put("bonusCash", 0);
		player.remove("mandatoryNotices");
		// Changes are split by ";", each "path=value" with a dotted path under player; for example
		// "userInfo.favorAmount=3" sets player.userInfo.favorAmount to 3.
		if (edit != null) {
			for (String change : edit.split(";")) {
				// Splitting at the first "=" only keeps any later "=" inside the value. An empty
				// value, as in "userInfo.name=", is stored as the empty string. No value may
				// contain ";".
				String[] kv = change.split("=", 2);
				String[] path = kv[0].split("\\.");
				JSONObject o = player;
				// Every segment but the last walks down one object. A numeric segment switches to
				// that entry of the top-level players array instead, so "0.water=2" sets water on
				// players[0], not on the player.
				for (int i = 0; i < path.length - 1; i++) {
					o = path[i].matches("\\d+") ? data.getJSONArray("players").getJSONObject(Integer.parseInt(path[i])) : o.getJSONObject(path[i]);
				}
				// Values beginning with [ or { are parsed as JSON, and a whole signed integer
				// becomes an Integer so numeric fields stay numbers; anything else stays a string.
				Object value = kv[1].startsWith("[") ? new JSONArray(kv[1]) : kv[1].startsWith("{") ? new JSONObject(kv[1])
					: kv[1].matches("-?\\d+") ? (Object)Integer.valueOf(kv[1]) : kv[1];
				o.put(path[path.length - 1], value);
			}
		}
		// The edited copy goes to a temp file so the shared data file stays as it is; deleteOnExit
		// removes the copy when the JVM ends.
		File file = File.createTempFile("gameserver", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		Host.start(file);
		// Every test begins from the farm, so the game screen must be on top once Host.start
		// returns.
		assertTrue(Host.top() instanceof GameActivity);
		Host.click("wither_button");
	}

	/**
	 * Fails with the texts on screen when Host.click reports it could not click a view of that id
	 * name, which makes a wrong screen easy to spot.
	 */
	static void click(String id) {
		assertTrue("no " + id + " shown; texts " + Host.texts(), Host.click(id));
	}

	/** Clicks the view of that id in the list row that shows text. */
	static void clickInRow(String text, String id) throws Exception {
		// The label must match exactly and be shown; the failure message lists what was on screen.
		View label = find(Host.root(), text);
		assertTrue("no row " + text + " in " + Host.texts(), label != null);
		// Turns an id name such as "gift_button" into its int by reflection. An unknown name
		// throws NoSuchFieldException rather than failing an assertion.
		int want = R.id.class.getField(id).getInt(null);
		// Widens the search one ancestor at a time. The nearest enclosing view that holds the id
		// wins, so a button in the label's own row is taken before the same id in other rows.
		for (View row = label; row.getParent() instanceof View; row = (View)row.getParent()) {
			View v = row.findViewById(want);
			if (v != null && v.isShown()) {
				// A row that is a direct child of a list, and whose target is not clickable, is
				// clicked as a list item so the list's item listener runs, as it would on a tap; a
				// clickable view gets its own click.
				if (row.getParent() instanceof AdapterView && !v.isClickable()) {
					AdapterView<?> list = (AdapterView<?>)row.getParent();
					list.performItemClick(row, list.getPositionForView(row), 0);
				} else {
					v.performClick();
				}
				// Gives the app time to react before the caller reads the screen.
				Host.settle(800);
				return;
			}
		}
		// Reached when no ancestor, up to the root, holds a shown view with that id.
		throw new AssertionError("no " + id + " by " + text);
	}

	/**
	 * Searches depth-first in child order and returns the first shown TextView whose whole text
	 * equals text. A view that is not shown cuts off its whole subtree, and null means nothing
	 * matched.
	 */
	static View find(View v, String text) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && text.equals(((TextView)v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				View found = find(((ViewGroup)v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Matches substrings over every text on screen: "You sent" matches a whole message such as
	 * "You sent Red Flowers to 1 neighbor.", and "1" matches any text that contains the digit.
	 */
	static boolean shows(String text) {
		for (String t : Host.texts()) {
			if (t.contains(text)) return true;
		}
		return false;
	}

	static void assertShows(String text) {
		assertTrue("'" + text + "' not in " + Host.texts(), shows(text));
	}

	static void back() {
		Host.key(KeyEvent.KEYCODE_BACK);
	}

	/**
	 * Reaches another farm as a player does: the social screen, then the karma board, then the
	 * go-to-farm button in the row that shows name. The extra wait covers the farm loading before
	 * the checks.
	 */
	static void visit(String name) throws Exception {
		click("social_button");
		assertTrue(Host.top() instanceof SocialActivity);
		click("karma_board_button");
		clickInRow(name, "go_to_farm_button");
		Host.settle(1500);
		assertTrue(Host.top() instanceof GameActivity);
		// Set while the farm shown is another player's rather than the player's own.
		assertTrue(GameContext.instance().isCurrentBoardForeign);
	}

	//==========================================================================
	// Jobs

	@Test
	public void visitsAndGoesHome() throws Exception {
		start(null);
		visit("Annie");
		assertEquals("Annie", ((TextView)Host.view("visitor_name_label")).getText().toString());
		// The visitor bar's home button brings the player back to their own farm.
		click("visitor_home_button");
		assertFalse(GameContext.instance().isCurrentBoardForeign);
		assertShows("Welcome Home!");
		// from the neighbor list, and home by Back
		click("social_button");
		click("my_neighbors_button");
		// The neighbor list reaches the same farm through its visit button.
		clickInRow("Annie", "visit_button");
		Host.settle(1500);
		assertTrue(GameContext.instance().isCurrentBoardForeign);
		// Back on a foreign farm returns home rather than leaving the game.
		back();
		assertFalse(GameContext.instance().isCurrentBoardForeign);
	}

	@Test
	public void watersNeighborCrops() throws Exception {
		// Gives the first entry of players, the farm visited here as Annie, two waters for this
		// visit.
		start("0.water=2");
		visit("Annie");
		UserInfo me = GameContext.instance().userInfo;
		// These are read before watering, so the checks below compare gains rather than absolute
		// amounts.
		int karma = me.karmaAmount, xp = me.experience;
		long cash = me.cash;
		click("watering_button");
		assertShows("Tap on your neighbor's crops to water them");
		// The first watering takes two taps on the crop at (2, 2) and spends one water, so 2
		// becomes 1.
		Host.tapCell(2, 2);
		Host.tapCell(2, 2);
		Host.settle(1500);
		assertEquals(1, GameContext.instance().foreignProfileInfo.water);
		assertEquals(karma + 1, me.karmaAmount);
		assertEquals(cash + 5, me.cash);
		assertEquals(xp + 1, me.experience);
		// The remaining water, 1, is shown on screen and is found by a substring match.
		assertShows("1");
		// in watering mode the next tap waters at once; the last water tells of it
		Host.tapCell(3, 2);
		Host.settle(1500);
		// The second watering spends the last water: 2 − 2 = 0.
		assertEquals(0, GameContext.instance().foreignProfileInfo.water);
		assertShows("You are out of water for this farm.");
	}

	@Test
	public void sendsGift() throws Exception {
		start(null);
		click("social_button");
		click("my_neighbors_button");
		// The gift button in Annie's row leads to choosing the gift and then its recipients.
		clickInRow("Annie", "gift_button");
		assertTrue(Host.top() instanceof GiftActivity);
		clickInRow("Red Flowers", "itemImageView");
		assertTrue(Host.top() instanceof GiftRecipientActivity);
		// The refusal that follows shows that Annie starts selected when this screen is reached
		// from her row, so this first tap clears her.
		clickInRow("Annie", "check_button");
		click("send_button");
		assertShows("You must select a friend first.");
		click("okay_button");
		// Selecting her again lets the gift go out.
		clickInRow("Annie", "check_button");
		click("send_button");
		// The full message names the gift and the count of neighbors; only its start is matched.
		assertShows("You sent");
		click("okay_button");
		assertTrue(Host.top() instanceof SocialActivity);
		clickInRow("Annie", "gift_button");
		// A second gift on the same day is refused from the neighbor row itself; the server marks
		// each member already sent to today as unable to receive another.
		assertShows("You have already sent a gift to Annie today.");
	}

	@Test
	public void acceptsIgnoresUsesAndGiftsBack() throws Exception {
		start(null);
		// the two notices come first, then the gifts button
		click("notice_button");
		click("okay_button");
		click("notice_button");
		click("close_button");
		// This is the count shown on the gifts button, matched as a substring.
		assertShows("2");
		click("my_gifts_button");
		assertTrue(Host.top() instanceof ProfileActivity);
		// Ignoring takes the gift off the list at once. Accepting, below, keeps it listed with its
		// use and gift-back buttons.
		clickInRow("Chicken!", "ignore_gift_button");
		assertFalse(shows("Chicken!"));
		clickInRow("Red Flowers!", "accept_gift_button");
		assertShows("You accepted");
		click("okay_button");
		// Using an accepted gift opens storage, where accepting put it, and Back returns to the
		// gifts list.
		clickInRow("Red Flowers!", "use_gift_button");
		assertTrue(Host.top() instanceof StorageActivity);
		back();
		assertTrue(Host.top() instanceof ProfileActivity);
		// Gifting back opens the gift screen.
		clickInRow("Red Flowers!", "gift_back_button");
		assertTrue(Host.top() instanceof GiftActivity);
	}

	@Test
	public void readsNewsFeedAndDeletesStory() throws Exception {
		start(null);
		// The news feed sits under the profile's neighbors tab, which is reached from the main
		// menu.
		click("main_menu_button");
		click("avatar_button");
		click("my_neighbors_button");
		assertShows("Annie watered your crops.");
		// Deleting one story leaves the others in place; the server removes stories from the news
		// by their story id.
		clickInRow("Carl visited your farm.", "remove_comment_button");
		assertTrue(Host.top() instanceof ProfileActivity);
		assertFalse(shows("Carl visited your farm."));
		assertShows("Annie watered your crops.");
	}

	@Test
	public void postsAndDeletesWallComments() throws Exception {
		start(null);
		click("main_menu_button");
		click("avatar_button");
		// On the player's own profile this button opens the player's wall.
		click("karma_board_button");
		assertShows("Your strawberries look great!");
		// "text" is the id name of the comment field, which is filled in before posting.
		Host.type("text", "Hello farm");
		click("post_comment_button");
		assertShows("Hello farm");
		clickInRow("Hello farm", "remove_comment_button");
		assertFalse(shows("Hello farm"));
		click("close_button");
		// The same steps are then repeated on Annie's farm, whose wall opens from the visitor bar.
		// The player may delete their own comment there, while Annie's stays.
		visit("Annie");
		click("comments_button");
		assertTrue(Host.top() instanceof VisitingActivity);
		assertShows("Nice farm, Annie!");
		Host.type("text", "Lovely corn");
		click("post_comment_button");
		assertShows("Lovely corn");
		clickInRow("Lovely corn", "remove_comment_button");
		assertFalse(shows("Lovely corn"));
		assertShows("Nice farm, Annie!");
	}

	@Test
	public void viewsProfileAndChangesNameAndAvatar() throws Exception {
		// An empty farmer name makes the first naming free.
		start("userInfo.name=");
		click("main_menu_button");
		click("avatar_button");
		assertTrue(Host.top() instanceof ProfileActivity);
		// The profile counts the player's neighbors, one in this data.
		assertShows("1 Neighbors");
		click("choose_name_button");
		assertShows("It is free!");
		Host.type("nameField", "Sammy");
		// The server charges nothing when the old name is empty, so the gems stay at 25, as
		// checked below.
		click("okayButton");
		assertShows("Your name is now Sammy.");
		click("okay_button");
		assertEquals(25, GameContext.instance().userInfo.favorAmount);
		// A later change costs the server's changeNameCost. Going from 25 gems to 20 makes it 5
		// here, and the dialog states the price in text ending " gems.".
		click("change_name_button");
		assertShows(" gems.");
		Host.type("nameField", "Sam");
		click("okayButton");
		assertEquals("Sam", GameContext.instance().userInfo.name);
		assertEquals(20, GameContext.instance().userInfo.favorAmount);
		click("okay_button");
		click("avatar_button");
		// Choosing the girl avatar sets an avatar value that contains "female".
		click("girl_choose_button");
		assertTrue(GameContext.instance().userInfo.avatar.contains("female"));
	}

	@Test
	public void setsAccountNameAndInvites() throws Exception {
		start(null);
		click("social_button");
		click("invite_friends_button");
		Host.type("invite_field", "carl");
		// With no account name set, the invite first asks for one.
		click("invite_friend_button");
		assertTrue(Host.overlays().contains("ChangeAccountNameDialogView"));
		Host.type("nameField", "sammy");
		click("okayButton");
		// After success the new name also shows on the invite screen.
		assertShows("Your account name is now sammy.");
		click("okay_button");
		assertShows("sammy");
		// The invite is typed again and now goes out. The server matches account names without
		// regard to case, so "carl" finds Carl.
		Host.type("invite_field", "carl");
		click("invite_friend_button");
		assertShows("Your request was sent to Carl.");
	}

	@Test
	public void acceptsAndDeclinesNeighborRequests() throws Exception {
		start(null);
		click("social_button");
		click("my_neighbors_button");
		// Dana's request is declined, and the final check confirms it is gone from the list.
		clickInRow("Dana", "decline_button");
		assertShows("You declined the request from Dana.");
		click("okay_button");
		// accepting asks for the account name first
		clickInRow("Bob", "accept_button");
		Host.type("nameField", "sammy");
		click("okayButton");
		// The first okay confirms the name and the second closes the success message; the accept
		// must then be tapped again.
		click("okay_button");
		clickInRow("Bob", "accept_button");
		assertShows("Bob is now your neighbor!");
		click("okay_button");
		// The server sets groupSize to the neighbor count plus one for the player, so Annie and
		// Bob make 3.
		assertEquals(3, GameContext.instance().userInfo.groupSize);
		assertTrue(find(Host.root(), "Bob") != null && find(Host.root(), "Dana") == null);
	}

	@Test
	public void removesNeighbor() throws Exception {
		start(null);
		click("social_button");
		click("my_neighbors_button");
		click("edit_button");
		// the list is drawn anew for editing, its header's button offering done
		assertEquals(R.drawable.neighbor_done_button, org.robolectric.Shadows.shadowOf(Host.view("edit_button").getBackground()).getCreatedFromResId());
		clickInRow("Annie", "delete_button");
		// Removal is confirmed by a message, and the row is gone once that message is closed.
		assertShows("Annie is no longer your neighbor.");
		click("okay_button");
		assertTrue(find(Host.root(), "Annie") == null);
	}

	@Test
	public void opensMainMenuAndEachScreenAndHelp() throws Exception {
		start(null);
		click("main_menu_button");
		assertTrue(Host.top() instanceof MainMenuActivity);
		assertEquals(0, org.robolectric.Shadows.shadowOf(CallCenter.getGameActivity()).getPendingTransitionExitAnimationResourceId());	// the farm stays, no sound as its exit
		click("avatar_button");
		assertTrue(Host.top() instanceof ProfileActivity);
		back();
		assertTrue(Host.top() instanceof MainMenuActivity);
		click("social_button");
		assertTrue(Host.top() instanceof SocialActivity);
		back();
		click("info_button");
		assertTrue(Host.top() instanceof HelpActivity);
		// The help page comes from the game server's /help path on the local host, on whatever
		// port it listens on.
		String url = org.robolectric.Shadows.shadowOf((android.webkit.WebView)Host.view("web_view")).getLastLoadedUrl();
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/help"));
		// The page is fetched over HTTP here as well, so the check covers what the server sends
		// and not just the URL.
		assertTrue(new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8").contains("<h1>Help</h1>"));
		back();
		assertTrue(Host.top() instanceof MainMenuActivity);
		click("close_button");
		assertTrue(Host.top() instanceof GameActivity);
		// The menu key on the farm opens the main menu too.
		Host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(Host.top() instanceof MainMenuActivity);
	}

	@Test
	public void settingsStayAsTurnedAndMusicOffStopsTheMusic() throws Exception {
		// the host plays the track as it would any sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		start(null);
		click("main_menu_button");
		click("settings_button");
		assertTrue(Host.top() instanceof SettingsActivity);
		// The player field is private, so reflection reads it from the MusicController instance to
		// check playback itself.
		Field player = MusicController.class.getDeclaredField("player");
		player.setAccessible(true);
		MediaPlayer music = (MediaPlayer)player.get(MusicController.instance());
		assertTrue(music.isPlaying());
		assertTrue(((CompoundButton)Host.view("music_switch")).isChecked());
		click("music_switch");
		// The water notices are switched off too, to check that more than one setting is kept.
		click("notify_water_switch");
		Host.settle(1000);
		assertFalse(music.isPlaying());
		back();
		// Reopening settings builds the screen anew, so the switches must show the saved values;
		// effects, left alone, stays on.
		click("settings_button");
		assertFalse(((CompoundButton)Host.view("music_switch")).isChecked());
		assertFalse(((CompoundButton)Host.view("notify_water_switch")).isChecked());
		assertTrue(((CompoundButton)Host.view("effects_switch")).isChecked());
	}

	//==========================================================================
	// Rules

	/** Neighbor actions ask for the account name, then the farmer name, and only then go to the server. */
	@Test
	public void namesAreAskedBeforeNeighborActions() throws Exception {
		start("userInfo.name=");
		click("social_button");
		click("my_neighbors_button");
		clickInRow("Bob", "accept_button");
		// Exactly one overlay is open: the account-name dialog, with no farmer-name dialog yet.
		assertEquals("[ChangeAccountNameDialogView]", Host.overlays().toString());
		Host.type("nameField", "annie");
		click("okayButton");
		// The server refuses a name that any player already has, compared without case, so "annie"
		// is taken.
		assertShows("The account name annie is taken.");
		click("okay_button");
		// The refusal leaves the dialog open for another try.
		assertTrue(Host.overlays().contains("ChangeAccountNameDialogView"));
		Host.type("nameField", "sammy");
		click("okayButton");
		click("okay_button");
		// The success message and the dialog are both gone, and the accept has not reached the
		// server yet.
		assertEquals("[]", Host.overlays().toString());
		clickInRow("Bob", "accept_button");
		// With the account name set, the empty farmer name is asked for next.
		assertEquals("[ChangeUserNameDialogView]", Host.overlays().toString());
		Host.type("nameField", "Sammy");
		click("okayButton");
		click("okay_button");
		// The count is still 2, Annie and the player, after naming, because Bob is only added by
		// the next accept.
		assertEquals(2, GameContext.instance().userInfo.groupSize);
		clickInRow("Bob", "accept_button");
		assertShows("Bob is now your neighbor!");
	}

	/** A farm that can't be loaded, no water left, a crop already watered, and gifting only to neighbors. */
	@Test
	public void visitAndWaterRules() throws Exception {
		// Gives one water to the first entry of players, the farm visited as Annie.
		start("0.water=1");
		((GameActivity)Host.top()).gotoBoard("p9");
		Host.settle(1500);
		// "p9" names no player, so loading fails and the player stays home.
		assertShows("The farm could not be loaded.");
		assertFalse(GameContext.instance().isCurrentBoardForeign);
		click("okay_button");
		visit("Annie");
		// Annie is a neighbor, so her farm offers gifting.
		assertTrue(Host.view("neighbor_gifting_button") != null);
		Host.tapCell(2, 2);
		Host.tapCell(2, 2);
		Host.settle(1500);
		// This is the karma after the one watering allowed; the taps below must not change it.
		int karma = GameContext.instance().userInfo.karmaAmount;
		// the same crop again, and another with no water left
		Host.tapCell(2, 2);
		Host.tapCell(3, 2);
		Host.tapCell(3, 2);
		Host.settle(1500);
		assertEquals(karma, GameContext.instance().userInfo.karmaAmount);
		assertEquals(0, GameContext.instance().foreignProfileInfo.water);
		// Back leaves Annie's farm before Carl is visited. He is not a neighbor, so his farm shows
		// no gifting button.
		back();
		visit("Carl");
		assertTrue(Host.view("neighbor_gifting_button") == null);
		assertFalse(shows("Send Gift"));
		assertEquals("Carl", ((TextView)Host.view("visitor_name_label")).getText().toString());
	}

	/** Refusals: a name change without the gems keeps the dialog; unknown or empty invites. */
	@Test
	public void refusedNameChangeAndInvites() throws Exception {
		// 3 gems is below the 5 that a name change costs here, and an account name is set so
		// invites go straight out.
		start("userInfo.favorAmount=3;userInfo.accountName=sam");
		click("main_menu_button");
		click("avatar_button");
		click("change_name_button");
		Host.type("nameField", "Samuel");
		click("okayButton");
		// The server answers with a resource key rather than text, and the key is shown as this
		// message.
		assertShows("You don't have enough gems.");
		// Closing the message leaves the name dialog open, with the name and the gems unchanged.
		click("close_button");
		assertTrue(Host.overlays().contains("ChangeUserNameDialogView"));
		assertEquals("Sam", GameContext.instance().userInfo.name);
		assertEquals(3, GameContext.instance().userInfo.favorAmount);
		click("close_button");
		click("close_button");
		click("social_button");
		click("invite_friends_button");
		// An empty invite opens nothing.
		click("invite_friend_button");
		assertEquals("[]", Host.overlays().toString());
		Host.type("invite_field", "zed");
		click("invite_friend_button");
		assertShows("There is no player with the account name zed.");
		click("okay_button");
		// The account name of an existing neighbor is refused.
		Host.type("invite_field", "annie");
		click("invite_friend_button");
		assertShows("Annie is already your neighbor.");
	}
}
