/*
 * Each test draws a small level as text, which Phone.playLevel writes and loads after the new game
 * started in playing. The test then moves the player and checks cells, lives, score and the
 * enemies array. Cells read 30 for a rock, 10 for dirt, 0 for empty and 40 for a coin, the values
 * playLevel writes for O, ., space and $. Each test uses level numbers of its own, and levelNumber
 * equals the number passed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules the levels rest on, each played on a small level of its own. */
public class RulesTest {
	private Phone phone;

	@Before
	public void playing() {
		phone = Phone.start();
		phone.newGame(0);
	}

	/**
	 * Polls every 20 ms for up to 5 s, since a falling rock changes cells over several game ticks.
	 */
	private void waitForCell(final int x, final int y, final int code) {
		Phone.waitUntil("cell " + x + "," + y + " to be " + code, 5000, () -> phone.cell(x, y) == code);
	}

	@Test
	public void rockFallsIntoDugCellAndKillsPlayerUnderIt() throws Exception {
		phone.playLevel(50,
				"#####",
				"# O #",
				"# . #",
				"# P #",
				"#####");
		// While the player stands on (2, 2), the rock above stays at (2, 1). Stepping down to (2,
		// 3) lets it fall onto the player, and level 50 reloads with lives down from 5 to 4.
		phone.step(Canvas.UP, 2, 2);
		assertEquals(30, phone.cell(2, 1));
		phone.step(Canvas.DOWN, 2, 3);
		phone.waitForReload();
		assertEquals(4, phone.gameInt("lives"));
		assertEquals(50, phone.gameInt("levelNumber"));
	}

	@Test
	public void fallingRockRollsOffRockToTheRightAndOffCoinToTheLeft() throws Exception {
		phone.playLevel(51,
				"#######",
				"#  O  #",
				"#  P  #",
				"#     #",
				"#  O  #",
				"#######");
		// Stepping left empties (3, 2), so the rock falls to the rock at (3, 4) and comes to rest
		// at (4, 4). In level 52 it lands on the coin at (3, 4), where dirt blocks (4, 4), and it
		// ends at (2, 4) with no life lost.
		phone.step(Canvas.LEFT, 2, 2);
		waitForCell(4, 4, 30);
		assertEquals(0, phone.cell(3, 1));
		assertEquals(30, phone.cell(3, 4));

		phone.playLevel(52,
				"#######",
				"#  O  #",
				"#  P  #",
				"#     #",
				"#  $. #",
				"#######");
		phone.step(Canvas.RIGHT, 4, 2);
		waitForCell(2, 4, 30);
		assertEquals(40, phone.cell(3, 4));
		assertEquals(5, phone.gameInt("lives"));
	}

	@Test
	public void rockIsPushedOnlyIntoAnEmptyCell() throws Exception {
		phone.playLevel(53,
				"########",
				"#.OPO  #",
				"########");
		// Waits for facing to reach 2, so the left key was handled while the rock with dirt behind
		// it held the player in place.
		int left = phone.game().getKeyCode(Canvas.LEFT);
		phone.game().keyPressed(left);
		Phone.waitUntil("player to face left", 5000, () -> phone.gameInt("facing") == 2);
		phone.game().keyReleased(left);
		// Stepping right moves the rock from (4, 1) into the empty (5, 1), and the left rock and
		// the dirt stay where they were.
		phone.step(Canvas.RIGHT, 4, 1);
		assertEquals(10, phone.cell(1, 1));
		assertEquals(30, phone.cell(2, 1));
		assertEquals(0, phone.cell(4, 1));
		assertEquals(30, phone.cell(5, 1));
	}

	@Test
	public void fallingRockCrushesEnemy() throws Exception {
		phone.playLevel(54,
				"######",
				"#PO  #",
				"###E##",
				"######");
		// Stepping onto (2, 1) moves the rock to (3, 1), and it falls onto the enemy at (3, 2),
		// which clears enemies[0] and raises the score from 0 to 20.
		phone.step(Canvas.RIGHT, 2, 1);
		waitForCell(3, 2, 30);
		assertNull(((int[][]) Phone.get(phone.game(), "enemies"))[0]);
		assertEquals(20, phone.game().score);
		assertEquals(5, phone.gameInt("lives"));
	}

	@Test
	public void enemyContactKills() throws Exception {
		phone.playLevel(55,
				"####",
				"#PE#",
				"####");
		// The player takes no step, yet touching the enemy in the next cell costs a life and
		// reloads the level.
		phone.game().keyPressed(Canvas.KEY_NUM5);
		phone.waitForReload();
		assertEquals(4, phone.gameInt("lives"));
	}

	@Test
	public void teleportCarriesPlayerToItsOtherEnd() throws Exception {
		phone.playLevel(56,
				"#######",
				"#PT#T #",
				"#######");
		// Heading into the T at (2, 1) leaves the player at the paired T at (4, 1), so waitAt
		// checks there instead of step.
		phone.aim(Canvas.RIGHT, 2, 1);
		phone.waitAt(4, 1);
		phone.step(Canvas.RIGHT, 5, 1);
	}

	@Test
	public void exitOpensOnlyAfterLastCoin() throws Exception {
		phone.playLevel(57,
				"########",
				"#P$ $X #",
				"########");
		phone.step(Canvas.RIGHT, 2, 1);
		// The exit cell keeps 29, the value written for X, while a coin remains, and reads 49
		// after the second coin.
		assertEquals(29, phone.cell(5, 1));
		phone.step(Canvas.RIGHT, 3, 1);
		phone.step(Canvas.RIGHT, 4, 1);
		assertEquals(49, phone.cell(5, 1));
	}
}
