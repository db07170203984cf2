import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet by its class name in MicroEmulator's headless device, the way
 * the host starts it, and drives it through its own screens, commands and keys.
 */
public class Phone {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public final RedHotRocks midlet;
	static Phone current;
	private Displayable left;
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		System.setOut(new PrintStream(new TeeStream(System.out, printed), true));
	}

	private Phone(RedHotRocks midlet) {
		this.midlet = midlet;
	}

	/** Starts the MIDlet (extra host arguments before the class name) and waits for the main menu. */
	public static Phone start(String... hostArgs) {
		if (current != null && MIDletBridge.getCurrentMIDlet() == current.midlet) {
			// Ends the MIDlet an earlier start left running while its own host is still in place,
			// so that what it stores on the way out stays in that host's record store.
			try {
				MIDletBridge.getMIDletAccess(current.midlet).destroyApp(true);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		String[] args = new String[hostArgs.length + 3];
		System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
		args[hostArgs.length] = "--appclassloader";
		args[hostArgs.length + 1] = "system";
		args[hostArgs.length + 2] = "RedHotRocks";
		Headless.main(args);
		Phone phone = new Phone((RedHotRocks) MIDletBridge.getCurrentMIDlet());
		current = phone;
		phone.waitForList(null);
		return phone;
	}

	/**
	 * Starts the MIDlet with the host's file record store, which a later start reads back; a fresh
	 * one first deletes what earlier starts stored.
	 */
	public static Phone startWithFileStore(boolean fresh) {
		if (fresh) {
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		return start("--rms", "file");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	public GameScreen game() {
		return (GameScreen) midlet.game;
	}

	public int gameInt(String name) {
		return ((Integer) get(midlet.game, name)).intValue();
	}

	public int cell(int x, int y) {
		return ((int[][][]) get(midlet.game, "tileGrid"))[y][x][0];
	}

	/** New game from the main menu at the given difficulty; returns once play can start. */
	public void newGame(int difficulty) {
		waitForList(text(10));
		choose(text(15));
		List levels = waitForList(text(4));
		levels.setSelectedIndex(difficulty, true);
		press(text(38));
		waitForPlay();
	}

	/** Waits until the game screen is current and its level title is gone. */
	public void waitForPlay() {
		waitForScreen(midlet.game);
		waitUntil("level title to end", 20000, new Condition() {
			public boolean holds() {
				return !((Boolean) get(midlet.game, "showTitle")).booleanValue();
			}
		});
	}

	/** Waits until the level has been loaded again (its title shows) and play can start. */
	public void waitForReload() {
		waitUntil("level reload", 20000, new Condition() {
			public boolean holds() {
				return ((Boolean) get(midlet.game, "showTitle")).booleanValue();
			}
		});
		waitForPlay();
	}

	/** Holds the key for a Canvas game action until the player heads for cell (x, y). */
	public void aim(int gameAction, final int x, final int y) {
		int key = game().getKeyCode(gameAction);
		game().keyPressed(key);
		waitUntil("player to head for " + x + "," + y, 5000, new Condition() {
			public boolean holds() {
				return gameInt("targetTileX") == x && gameInt("targetTileY") == y;
			}
		});
		game().keyReleased(key);
	}

	/** Waits until the player stands still on cell (x, y). */
	public void waitAt(final int x, final int y) {
		waitUntil("player at " + x + "," + y, 5000, new Condition() {
			public boolean holds() {
				return gameInt("tileX") == x && gameInt("tileY") == y && gameInt("playerX") == x * 12
						&& gameInt("playerY") == y * 12;
			}
		});
	}

	/** One step of the player onto cell (x, y) with the key for a Canvas game action. */
	public void step(int gameAction, int x, int y) {
		aim(gameAction, x, y);
		waitAt(x, y);
	}

	/** Presses a soft key in the game; returns the options list once the game loop has stopped. */
	public List openOptions(int softKey) {
		game().keyPressed(softKey);
		game().keyReleased(softKey);
		List options = waitForList(text(10));
		waitUntil("game loop to stop", 5000, new Condition() {
			public boolean holds() {
				return !((Thread) get(midlet.game, "gameThread")).isAlive();
			}
		});
		return options;
	}

	/** Restart level from the options on the right soft key. */
	public void restartLevel() {
		openOptions(RIGHT_SOFT);
		choose(game().labels[4]);
	}

	/** Exit from the main menu; returns once the MIDlet has ended. */
	public void exit() {
		choose(text(21));
		waitUntil("the MIDlet to end", 5000, new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}

	/** Types keypad digits on the game screen. */
	public void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			game().keyPressed(digits.charAt(i));
			game().keyReleased(digits.charAt(i));
		}
	}

	/**
	 * Writes a level drawn in rows (# wall, . dirt, space empty, P player start, X exit, O rock,
	 * $ coin, T teleport, each two T in reading order a pair, E enemy) as level file number, on
	 * the test class path, and plays it: from the game, the way a cleared stage loads the next.
	 */
	public void playLevel(int number, String... rows) throws Exception {
		String codes = "#. PXO$TE";
		int[] values = { 20, 10, 0, 0, 29, 30, 40, 48, 50 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ByteArrayOutputStream pairs = new ByteArrayOutputStream();
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length(); x++) {
				if (rows[y].charAt(x) == 'P') {
					out.writeInt(x);
					out.writeInt(y);
				}
				if (rows[y].charAt(x) == 'T') {
					pairs.write(x);
					pairs.write(y);
				}
			}
		}
		out.writeInt(rows[0].length());
		out.writeInt(rows.length);
		for (int x = 0; x < rows[0].length(); x++) {
			for (int y = 0; y < rows.length; y++) {
				out.writeByte(values[codes.indexOf(rows[y].charAt(x))]);
			}
		}
		out.writeByte(pairs.size() / 4);
		out.write(pairs.toByteArray());
		File dir = new File(new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "Levels");
		dir.mkdirs();
		FileOutputStream file = new FileOutputStream(new File(dir, "level" + number + ".txt"));
		file.write(bytes.toByteArray());
		file.close();
		// From the options list, so that the game loop has stopped before the level loads.
		openOptions(game().optionsKey);
		set(midlet.game, "levelNumber", Integer.valueOf(number - 1));
		set(midlet.game, "playerDead", Boolean.FALSE);
		midlet.commandAction(midlet.game.levelEndCommand, midlet.game);
		waitUntil("level " + number, 20000, new Condition() {
			public boolean holds() {
				return gameInt("levelNumber") == number;
			}
		});
		waitForPlay();
	}

	public String text(int index) {
		return midlet.langStrings[index];
	}

	public Displayable current() {
		return midlet.display.getCurrent();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitUntil(String what, long millis, Condition condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (Exception e) {
				// not ready yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits for a screen of the given type titled title (any title when null), other than the one
	 * the last command or choice was given on, to be current.
	 */
	public Displayable waitFor(final Class<?> type, final String title) {
		waitUntil(type.getName() + " " + title, 20000, new Condition() {
			public boolean holds() {
				Displayable d = current();
				return type.isInstance(d) && d != left && (title == null || title.equals(d.getTitle()));
			}
		});
		return current();
	}

	public List waitForList(String title) {
		return (List) waitFor(List.class, title);
	}

	public Displayable waitForScreen(final Displayable screen) {
		waitUntil("screen " + screen, 20000, new Condition() {
			public boolean holds() {
				return current() == screen;
			}
		});
		return screen;
	}

	public String[] items(List list) {
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.getString(i);
		}
		return items;
	}

	/** Highlights the item labelled label on the current List and presses select on it. */
	public void choose(String label) {
		List list = (List) current();
		int i = Arrays.asList(items(list)).indexOf(label);
		if (i < 0) {
			throw new AssertionError(label + " is not on " + Arrays.asList(items(list)));
		}
		list.setSelectedIndex(i, true);
		left = list;
		deliver(List.SELECT_COMMAND, list);
	}

	/** Presses the command labelled label on the current screen. */
	public void press(String label) {
		Displayable screen = current();
		Command command = find(screen, label);
		left = screen;
		deliver(command, screen);
	}

	/**
	 * Gives the MIDlet a command on the display's event thread, serialized with its callSerially
	 * tasks as on the phone, and returns once the command has been handled.
	 */
	private void deliver(final Command command, final Displayable screen) {
		final CountDownLatch handled = new CountDownLatch(1);
		midlet.display.callSerially(new Runnable() {
			public void run() {
				try {
					midlet.commandAction(command, screen);
				} finally {
					handled.countDown();
				}
			}
		});
		waitUntil("command " + command.getLabel() + " to be handled", 20000, new Condition() {
			public boolean holds() {
				return handled.getCount() == 0;
			}
		});
	}

	private Command find(Displayable screen, String label) {
		for (Class<?> c = midlet.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == Command.class) {
					Command command = (Command) get(midlet, f.getName());
					if (command != null && command.getLabel().equals(label) && commandOn(screen, command)) {
						return command;
					}
				}
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	private boolean commandOn(Displayable screen, Command command) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return ((Vector) m.invoke(screen)).contains(command);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a field, private ones included, of the object or its superclasses. */
	public static Object get(Object target, String name) {
		try {
			return field(target, name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Standard output since the last call: the stand-in DeviceControl prints each call there. */
	public static synchronized String takePrinted() {
		String s = printed.toString();
		printed.reset();
		return s;
	}

	private static class TeeStream extends OutputStream {
		private final OutputStream a, b;

		TeeStream(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		public void write(int x) throws IOException {
			a.write(x);
			synchronized (Phone.class) {
				b.write(x);
			}
		}
	}
}
