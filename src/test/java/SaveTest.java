/*
 * Saves a game from the in-game options and checks how it loads back. The tests cover a restart of
 * the MIDlet on the file record store, a save record overwritten with a single byte, and a save
 * made while a rock is still falling after an enemy was crushed. saveGame waits until the main
 * menu lists text 1 first and loadingTask becomes null, because saving finishes after that menu
 * appears.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SaveTest {

	private static void saveGame(Phone phone) {
		phone.openOptions(Phone.RIGHT_SOFT);
		phone.choose(phone.text(20));
		assertEquals(phone.text(1), phone.waitForList(phone.text(10)).getString(0));
		// The save worker shows the main menu first and then hides its loading task.
		Phone.waitUntil("save to end", 5000, () -> phone.midlet.loadingTask == null);
	}

	@Test
	public void savedGameContinuesAfterTheMidletStartsAgain() {
		Phone phone = Phone.startWithFileStore(true);
		phone.newGame(0);
		// Clearing level 1 and then restarting leaves score 20, lives 4 and levelNumber 1, the
		// state the second run expects.
		PlayTest.clearLevelOne(phone);
		phone.restartLevel();
		phone.waitForReload();
		saveGame(phone);
		phone.exit();

		Phone again = Phone.startWithFileStore(false);
		again.choose(again.text(1));
		again.waitForScreen(again.game());
		assertEquals(1, again.gameInt("levelNumber"));
		assertEquals(20, again.game().score);
		assertEquals(4, again.gameInt("lives"));
	}

	@Test
	public void unreadableSaveShowsLoadFailedAndDropsContinue() {
		Phone phone = Phone.start();
		phone.newGame(0);
		saveGame(phone);
		// Overwrites the Save record with one byte, so continuing shows the form titled text 14.
		// Pressing its text 9 command brings back a main menu led by text 15 instead of text 1.
		phone.midlet.saveRecord("Save", new byte[] { 1 });
		phone.choose(phone.text(1));
		phone.waitFor(Form.class, phone.text(14));
		phone.press(phone.text(9));
		assertEquals(phone.text(15), phone.waitForList(phone.text(10)).getString(0));
	}

	@Test
	public void saveKeepsFallingRockAndCrushedEnemy() throws Exception {
		Phone phone = Phone.start();
		phone.newGame(0);
		phone.playLevel(60,
				"###########",
				"#PO  O    #",
				"###E## ####",
				"###### ####",
				"###### ####",
				"###### ####",
				"###### ####",
				"###### ####",
				"###### ####",
				"###########");
		// Stepping onto (2, 1) pushes the rock onto the enemy at (3, 2). The step onto (5, 1)
		// pushes the second rock to (6, 1), above the open shaft that runs down to row 8.
		phone.step(Canvas.RIGHT, 2, 1);
		Phone.waitUntil("enemy crushed", 5000, () -> ((int[][]) Phone.get(phone.game(), "enemies"))[0] == null);
		phone.step(Canvas.RIGHT, 3, 1);
		phone.step(Canvas.RIGHT, 4, 1);
		phone.step(Canvas.RIGHT, 5, 1);
		saveGame(phone);
		// Element 2 of the falling block is its row. It must be above 8 for the save to hold a
		// rock in mid-fall.
		int[] falling = (int[]) ((Vector) Phone.get(phone.game(), "fallingBlocks")).elementAt(0);
		int row = falling[2];
		assertTrue("rock still falling when saved", row < 8);

		phone.choose(phone.text(1));
		phone.waitForPlay();
		Vector fallingBlocks = (Vector) Phone.get(phone.game(), "fallingBlocks");
		assertEquals(1, fallingBlocks.size());
		// After loading, the same array object sits both in tileGrid at that row and column 6 and
		// in fallingBlocks.
		assertSame(((int[][][]) Phone.get(phone.game(), "tileGrid"))[row][6], fallingBlocks.elementAt(0));
		assertArrayEquals(new int[] { 30, 6, row, 1 }, (int[]) fallingBlocks.elementAt(0));
		assertNull(((int[][]) Phone.get(phone.game(), "enemies"))[0]);
		assertEquals(20, phone.game().score);

		// After a key press the loaded rock keeps falling and lands at (6, 8), the shaft's last
		// open cell.
		phone.game().keyPressed(Canvas.KEY_NUM5);
		Phone.waitUntil("rock to land", 5000, () -> phone.cell(6, 8) == 30);
	}
}
