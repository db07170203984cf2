/*
 * Checks the main menu and the screens reached from it. The tests cover the five menu items after
 * startup, the started music player, the vibration toggle and whether restarting a level vibrates,
 * paging through help, and the about screen. One test checks that the high score, the vibration
 * setting and the chosen difficulty survive an exit and a new start on the file record store. Each
 * test starts its own MIDlet through Phone.start, which first ends one still current from an
 * earlier start.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {

	@Test
	public void startShowsLoadingThenSplashThenMainMenu() {
		Phone phone = Phone.start();
		List menu = phone.waitForList(phone.text(10));
		assertArrayEquals(new String[] { phone.text(15), phone.text(33), phone.text(6), phone.text(2), phone.text(21) },
				phone.items(menu));
	}

	@Test
	public void musicStartsWithTheMidletEvenWithoutASoundDevice() {
		Phone phone = Phone.start();
		assertEquals(Player.STARTED, phone.midlet.player.getState());
	}

	@Test
	public void vibrateToggleFlipsLabelAndGatesVibration() {
		Phone phone = Phone.start();
		// Choosing text 33 shows a form titled text 11, and its text 9 command returns to the
		// menu, where the item at index 1 now reads text 34.
		phone.choose(phone.text(33));
		phone.waitFor(Form.class, phone.text(11));
		phone.press(phone.text(9));
		List menu = phone.waitForList(phone.text(10));
		assertEquals(phone.text(34), menu.getString(1));
		assertFalse(phone.game().vibrateEnabled);

		phone.newGame(0);
		phone.openOptions(Phone.RIGHT_SOFT);
		// Clears the captured standard output so the check below sees only what the restart
		// printed, since DeviceControl prints each of its calls there.
		Phone.takePrinted();
		phone.choose(phone.game().labels[4]);
		assertFalse(Phone.takePrinted().contains("DeviceControl.startVibra"));

		// Restarting reloads the level, so options are opened again only after play resumes.
		phone.waitForReload();
		phone.openOptions(Phone.RIGHT_SOFT);
		phone.choose(phone.text(34));
		phone.waitFor(Form.class, phone.text(11));
		phone.press(phone.text(9));
		List options = phone.waitForList(phone.text(10));
		assertEquals(phone.text(33), options.getString(2));
		phone.choose(phone.game().labels[4]);
		// With vibration back on, the same restart calls startVibra with 50 and 500.
		assertTrue(Phone.takePrinted().contains("DeviceControl.startVibra(50, 500)"));
	}

	@Test
	public void helpOffersNextWhilePagesRemainAndBackReturnsToItsList() {
		Phone phone = Phone.start();
		phone.choose(phone.text(6));
		phone.waitFor(Form.class, null);
		phone.press(phone.text(8));
		phone.waitFor(Form.class, null);
		try {
			// Phone.press throws AssertionError when no command on the current screen has the
			// label.
			phone.press(phone.text(8));
			fail("Next on the last help page");
		} catch (AssertionError expected) {
		}
		phone.press(phone.text(19));
		phone.waitForList(phone.text(10));
		assertEquals(phone.text(15), ((List) phone.current()).getString(0));

		// Reached from the in-game options, help's back command returns to the options list, whose
		// first item is text 12, not to the main menu.
		phone.newGame(0);
		phone.openOptions(Phone.RIGHT_SOFT);
		phone.choose(phone.text(6));
		phone.waitFor(Form.class, null);
		phone.press(phone.text(19));
		assertEquals(phone.text(12), phone.waitForList(phone.text(10)).getString(0));
	}

	@Test
	public void aboutBackReturnsToMainMenu() {
		Phone phone = Phone.start();
		phone.choose(phone.text(2));
		phone.waitFor(Form.class, phone.text(2));
		phone.press(phone.text(9));
		assertEquals(phone.text(15), phone.waitForList(phone.text(10)).getString(0));
	}

	@Test
	public void exitSavesSettingsThatTheNextStartReads() {
		// true deletes the emulator's store directory under the user's home first, so nothing
		// stored by earlier runs is read.
		Phone phone = Phone.startWithFileStore(true);
		phone.newGame(2);
		// With one life left, the restart ends the game and returns to the main menu.
		Phone.set(phone.game(), "lives", Integer.valueOf(1));
		phone.restartLevel();
		phone.waitForList(phone.text(10));
		phone.choose(phone.text(33));
		phone.waitFor(Form.class, phone.text(11));
		phone.press(phone.text(9));
		phone.waitForList(phone.text(10));
		phone.midlet.highScore = 30;
		phone.exit();

		// false keeps the store that the first MIDlet wrote on exit.
		Phone again = Phone.startWithFileStore(false);
		assertEquals(30, again.midlet.highScore);
		assertFalse(again.game().vibrateEnabled);
		assertEquals(again.text(34), ((List) again.current()).getString(1));
		again.choose(again.text(15));
		// Difficulty 2, chosen in the first run, comes back preselected.
		assertEquals(2, again.waitForList(again.text(4)).getSelectedIndex());
	}
}
