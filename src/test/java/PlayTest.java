/*
 * Plays the game's first level with Phone's key helpers and checks game fields read by reflection.
 * The checks cover a new game's starting state, digging and coin pickup, clearing level 1, the
 * cost of a restart, game over with and without a new high score, and which soft key opens the
 * options. levelNumber counts from 0, so level 1 reads 0 and level 2 reads 1. SaveTest also calls
 * clearLevelOne to reach level 2 before it saves.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void newGameStartsLevelOneWithFiveLivesAndNoScore() {
		Phone phone = Phone.start();
		phone.choose(phone.text(15));
		List levels = phone.waitForList(phone.text(4));
		// The difficulty list shows levelNames, and text 0 leaves it without starting, so newGame
		// can begin again from the main menu.
		assertArrayEquals(phone.midlet.levelNames, phone.items(levels));
		phone.press(phone.text(0));
		phone.waitForList(phone.text(10));
		phone.newGame(1);
		assertEquals(0, phone.gameInt("levelNumber"));
		assertEquals(5, phone.gameInt("lives"));
		assertEquals(0, phone.game().score);
	}

	@Test
	public void walkDigsDirtAndTakesACoin() {
		Phone phone = Phone.start();
		phone.newGame(2);
		// The player starts at (1, 1), and step waits until the player stands still on each cell
		// before the next key.
		for (int x = 2; x <= 5; x++) {
			phone.step(Canvas.RIGHT, x, 1);
		}
		// Walked cells read 0, the value playLevel writes for empty space, and the walk scores 30.
		assertEquals(0, phone.cell(2, 1));
		assertEquals(0, phone.cell(5, 1));
		assertEquals(30, phone.game().score);
	}

	/** Level 1 is cleared by walking right along its top row: two coins, then the exit. */
	static void clearLevelOne(Phone phone) {
		for (int x = 2; x <= 11; x++) {
			phone.step(Canvas.RIGHT, x, 1);
		}
		// Only aim, not step: entering (12, 1) loads the next level, so the player never stands
		// still there, and the wait is on levelNumber turning 1.
		phone.aim(Canvas.RIGHT, 12, 1);
		Phone.waitUntil("level 2", 20000, () -> phone.gameInt("levelNumber") == 1);
		phone.waitForPlay();
	}

	@Test
	public void clearingLevelOneLoadsLevelTwo() {
		Phone phone = Phone.start();
		phone.newGame(0);
		clearLevelOne(phone);
		assertEquals(20, phone.game().score);
		assertEquals(5, phone.gameInt("lives"));
		assertEquals(1, phone.gameInt("tileX"));
		assertEquals(1, phone.gameInt("tileY"));
	}

	@Test
	public void restartLevelCostsALifeAndReloadsTheLevel() {
		Phone phone = Phone.start();
		phone.newGame(0);
		// After the reload, (2, 1) holds 10 again, the value written for dirt, and lives drop from
		// 5 to 4.
		phone.step(Canvas.RIGHT, 2, 1);
		phone.restartLevel();
		phone.waitForReload();
		assertEquals(4, phone.gameInt("lives"));
		assertEquals(0, phone.gameInt("levelNumber"));
		assertEquals(10, phone.cell(2, 1));
		assertEquals(1, phone.gameInt("tileX"));
	}

	@Test
	public void lastLifeEndsInGameOverThenScoreScreenThenMainMenu() {
		Phone phone = Phone.start();
		phone.newGame(0);
		for (int x = 2; x <= 5; x++) {
			phone.step(Canvas.RIGHT, x, 1);
		}
		// With lives at 1 the restart ends the game, and the score of 10 from the walk shows the
		// score screen and becomes the high score. KEY_NUM5 leaves the score screen.
		Phone.set(phone.game(), "lives", Integer.valueOf(1));
		phone.restartLevel();
		Phone.waitUntil("score screen", 20000, () -> phone.current() == phone.midlet.scoreCanvas);
		assertTrue((Boolean) Phone.get(phone.game(), "showGameOver"));
		assertEquals(10, phone.midlet.highScore);
		phone.midlet.scoreCanvas.keyPressed(Canvas.KEY_NUM5);
		phone.waitForList(phone.text(10));

		// A game that does not beat the high score ends at the main menu.
		phone.newGame(0);
		// This game scores 0, which does not beat 10, so the high score stays 10.
		Phone.set(phone.game(), "lives", Integer.valueOf(1));
		phone.restartLevel();
		Phone.waitUntil("game over", 20000, () -> (Boolean) Phone.get(phone.game(), "showGameOver"));
		List menu = phone.waitForList(phone.text(10));
		assertEquals(phone.text(15), menu.getString(0));
		assertEquals(10, phone.midlet.highScore);
	}

	@Test
	public void optionsOpenOnRightSoftKeyAndBackResumesPlay() {
		Phone phone = Phone.start();
		phone.newGame(0);
		// Under the default layout the left soft key leaves the game screen current.
		phone.game().keyPressed(Phone.LEFT_SOFT);
		assertSame(phone.game(), phone.current());
		phone.openOptions(Phone.RIGHT_SOFT);
		assertArrayEquals(new String[] { phone.text(12), phone.game().labels[4], phone.text(33), phone.text(6),
				phone.text(20) }, phone.items((List) phone.current()));
		phone.press(phone.text(0));
		phone.waitForScreen(phone.game());
		// A step after back shows the game loop runs again.
		phone.step(Canvas.RIGHT, 2, 1);
	}

	@Test
	public void optionsLayoutLeftOpensOptionsOnLeftSoftKey() throws Exception {
		// A JAD properties file with BSG_Options_Layout set to Left moves the options to the left
		// soft key and leaves the right one without effect.
		File jad = folder.newFile("left.jad");
		FileWriter writer = new FileWriter(jad);
		writer.write("BSG_Options_Layout: Left\n");
		writer.close();
		Phone phone = Phone.start("--propertiesjad", jad.getPath());
		phone.newGame(0);
		phone.game().keyPressed(Phone.RIGHT_SOFT);
		assertSame(phone.game(), phone.current());
		phone.openOptions(Phone.LEFT_SOFT);
	}
}
