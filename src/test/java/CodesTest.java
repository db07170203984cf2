/*
 * Drives a running game into code entry from its options list and types keypad digit strings. It
 * then reads the game's fields through Phone's reflection helpers to check the effect on lives,
 * level number, game over and the ending. Each test starts from a new game at the first
 * difficulty, set up by playing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Codes typed on the keypad after Enter code in the options. */
public class CodesTest {
	private Phone phone;

	@Before
	public void playing() {
		phone = Phone.start();
		phone.newGame(0);
	}

	/**
	 * Choosing option 12 returns to the game screen with recording on, and option label 0 switches
	 * to text 22. Typing the digits alone turns recording off and restores label 12, so a code
	 * needs no confirm step after its last digit.
	 */
	private void enterCode(String digits) {
		phone.openOptions(Phone.RIGHT_SOFT);
		phone.choose(phone.text(12));
		phone.waitForScreen(phone.game());
		assertTrue(phone.game().recording);
		assertEquals(phone.text(22), phone.midlet.optionLabels[0]);
		phone.type(digits);
		assertFalse(phone.game().recording);
		assertEquals(phone.text(12), phone.midlet.optionLabels[0]);
	}

	/**
	 * levelNumber counts from 0, so after 1skip from the first level it reads 1, and 5skip then
	 * takes it to 6. waitForReload lets play start again before the next code is entered.
	 */
	private void waitForLevel(final int number) {
		Phone.waitUntil("level " + number, 20000, () -> phone.gameInt("levelNumber") == number);
		phone.waitForReload();
	}

	@Test
	public void livesAndSkipCodesAndStopCode() {
		enterCode("9954837"); // 99lives
		Phone.waitUntil("99 lives", 5000, () -> phone.gameInt("lives") == 99);
		enterCode("17547"); // 1skip
		waitForLevel(1);
		enterCode("57547"); // 5skip
		waitForLevel(6);

		// Leaving code entry by choosing text 22 without typing ends recording, puts label 12 back
		// and leaves lives at 99.
		phone.openOptions(Phone.RIGHT_SOFT);
		phone.choose(phone.text(12));
		phone.waitForScreen(phone.game());
		List options = phone.openOptions(Phone.RIGHT_SOFT);
		assertEquals(phone.text(22), options.getString(0));
		phone.choose(phone.text(22));
		phone.waitForScreen(phone.game());
		assertFalse(phone.game().recording);
		assertEquals(phone.text(12), phone.midlet.optionLabels[0]);
		assertEquals(99, phone.gameInt("lives"));
	}

	@Test
	public void oopsEndsInGameOver() {
		enterCode("6677"); // oops
		// A null field would fail to unbox and throw, which waitUntil treats as not ready yet.
		Phone.waitUntil("game over", 10000, () -> (Boolean) Phone.get(phone.game(), "showGameOver"));
		assertEquals(phone.text(15), phone.waitForList(phone.text(10)).getString(0));
		assertEquals(0, phone.gameInt("lives"));
	}

	@Test
	public void waheyPlaysTheEndingThenMainMenu() {
		enterCode("92439"); // wahey
		Phone.waitUntil("ending", 10000, () -> (Boolean) Phone.get(phone.game(), "showEnding"));
		assertEquals(11, phone.gameInt("levelNumber"));
		// The wait is long because the main menu comes back only after the ending has played.
		Phone.waitUntil("main menu", 120000, () -> phone.current() instanceof List);
		assertEquals(phone.text(15), ((List) phone.current()).getString(0));
	}
}
