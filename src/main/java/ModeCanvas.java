/*
 * A full-screen canvas whose behaviour depends on the mode field: it plays a timed splash
 * animation, paints a score screen, waits for keys, or runs a long job (new game, level end, save,
 * load, resource loading) off the UI thread. Those jobs go through run(): the first call starts a
 * thread on this same object, and that thread's call dispatches on mode to methods of menu and
 * menu.game, passing the Gauge held in payload for progress. Subclasses override the empty hooks,
 * such as newGame, saveState, restoreState and isKeyAccepted. It also offers helpers for
 * vibration, backlight, font decoding, word wrapping, typed key-sequence matching and bounded
 * random numbers.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ModeCanvas extends FullCanvas implements Runnable {

    /**
     * Values for mode; keyPressed, paint, run and releaseResources each branch by comparing mode
     * against them.
     */
    public static int MODE_SPLASH = 1;
    public static int MODE_KEY_WAIT = 2;
    public static int MODE_SCORE = 3;
    public static int MODE_NEW_GAME = 4;
    public static int MODE_LEVEL_END = 5;
    public static int MODE_LOAD_GAME = 6;
    public static int MODE_SAVE_GAME = 7;
    public static int MODE_LOAD_RESOURCES = 10;
    public int mode;
    /**
     * Both constructors set the soft key codes to -6 and -7; optionsKey starts as the right soft
     * key but is not final, so it can be reassigned.
     */
    public final int leftSoftKey;
    public final int rightSoftKey;
    public int optionsKey;
    public Command exitCommand;
    public Command levelReadyCommand;
    public Command levelEndCommand;
    /**
     * Its shape depends on mode. In MODE_SPLASH it is an Object[] of images, background colours,
     * the current frame Integer and the per-frame delay Integer in milliseconds. In the worker
     * modes it is the Gauge that reports progress.
     */
    public Object payload;
    public BSMenu menu;
    public CommandListener commandListener;
    public int score;
    public boolean recording;
    public byte[] labelFontCodes;
    public String[] labels;
    public Thread animThread;
    public boolean vibrateEnabled;
    /**
     * Registered key sequences; inputBuffer is as long as the longest one and holds the latest
     * presses, of which bufferLength are valid.
     */
    public int[][] keySequences;
    public int[] inputBuffer;
    public int bufferLength;
    public Random random;

    public ModeCanvas() {
        this.mode = MODE_KEY_WAIT;
        this.leftSoftKey = -6;
        this.rightSoftKey = -7;
        this.optionsKey = this.rightSoftKey;
        this.exitCommand = new Command("", Command.SCREEN, 0);
        this.levelReadyCommand = new Command("", Command.SCREEN, 0);
        this.levelEndCommand = new Command("", Command.SCREEN, 0);
        // Seeding from the current time gives each run a different random stream.
        this.random = new Random(new Date().getTime());
    }

    /**
     * Starts from the same defaults as the no-argument constructor, then replaces mode with the
     * given value.
     */
    public ModeCanvas(BSMenu menu, int mode, Object payload) {
        this.mode = MODE_KEY_WAIT;
        this.leftSoftKey = -6;
        this.rightSoftKey = -7;
        this.optionsKey = this.rightSoftKey;
        this.exitCommand = new Command("", Command.SCREEN, 0);
        this.levelReadyCommand = new Command("", Command.SCREEN, 0);
        this.levelEndCommand = new Command("", Command.SCREEN, 0);
        this.random = new Random(new Date().getTime());
        this.menu = menu;
        this.mode = mode;
        this.payload = payload;
    }

    public void onResourcesLoaded(Gauge gauge) {
    }

    /**
     * The animation thread starts only in splash mode and only if none is alive, so showing the
     * canvas again does not start a second animation.
     */
    public void showNotify() {
        if (mode == MODE_SPLASH && (animThread == null || !animThread.isAlive())) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

    /**
     * On the score screen any key returns to the main menu. In key-wait mode only optionsKey opens
     * options, and only when isKeyAccepted returns true, which the base version never does.
     */
    public void keyPressed(int keyCode) {
        if (mode == MODE_SCORE) {
            menu.showMainMenu();
        } else if (mode == MODE_KEY_WAIT && keyCode == optionsKey && isKeyAccepted()) {
            menu.showOptions();
        }
    }

    protected void paint(Graphics g) {
        if (mode == MODE_SPLASH) {
            // payload[2] is the frame index; it selects both the fill colour from payload[1] and
            // the image, which is drawn centred over the fill.
            Image[] images = (Image[]) ((Object[]) payload)[0];
            int frame = ((Integer) ((Object[]) payload)[2]).intValue();
            g.setColor(((int[]) ((Object[]) payload)[1])[frame]);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(images[frame],
                    getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        } else if (mode == MODE_SCORE) {
            menu.paintScore(g);
        }
    }

    public void run() {
        int tickIndex;
        // Each frame stores its index, requests a repaint and sleeps for payload[3] milliseconds;
        // an interrupt only cuts that frame's wait short. After the last frame the main menu is
        // shown before the splash is hidden.
        if (mode == MODE_SPLASH) {
            for (tickIndex = 0; tickIndex < ((Image[]) ((Object[]) payload)[0]).length; tickIndex++) {
                ((Object[]) payload)[2] = new Integer(tickIndex);
                repaint();
                try {
                    Thread.sleep(((Integer) ((Object[]) payload)[3]).intValue());
                } catch (InterruptedException ex) {
                }
            }
            menu.showMainMenu();
            menu.hideSplash();
        } else if ((mode == MODE_NEW_GAME || mode == MODE_LEVEL_END || mode == MODE_SAVE_GAME
                || mode == MODE_LOAD_GAME || mode == MODE_LOAD_RESOURCES) && animThread == null) {
            // The first call only starts a worker thread; the work itself runs on that thread.
            animThread = new Thread(this);
            animThread.start();
        } else if (mode == MODE_NEW_GAME) {
            // This branch and the ones below run on the worker thread: animThread is already set
            // there, so the starter branch above is skipped.
            menu.game.newGame(menu.selectedLevel, (Gauge) payload);
        } else if (mode == MODE_LEVEL_END) {
            menu.game.onLevelEnd((Gauge) payload);
        } else if (mode == MODE_SAVE_GAME) {
            menu.game.beginSave();
            // endSave runs after both success and failure. On success the entry langStrings[1] is
            // inserted at the top of the main menu only if it is absent, so it never appears
            // twice. On failure the menu mode is reset and message 29 is shown. hideLoading runs
            // in both cases.
            if (menu.saveRecord("Save", menu.game.saveState((Gauge) payload))) {
                menu.game.endSave();
                if (menu.indexOfItem(menu.mainMenuItems, menu.langStrings[1]) == -1) {
                    menu.mainMenuItems = menu.insertItem(menu.mainMenuItems,
                            menu.langStrings[1], 0);
                }
                menu.showMainMenu();
            } else {
                menu.game.endSave();
                menu.menuMode = menu.mainMenuMode;
                menu.showAbout(menu.langStrings[14], menu.langStrings[29]);
            }
            menu.hideLoading();
        } else if (mode == MODE_LOAD_GAME) {
            // Any exception from loadRecord or restoreState deletes the "Save" store, removes its
            // menu entry and shows message 28. A failed delete is ignored, so the error message
            // still appears.
            try {
                menu.game.restoreState(menu.loadRecord("Save"), (Gauge) payload);
                menu.display.setCurrent(menu.game);
                menu.hideLoading();
            } catch (Exception e) {
                try {
                    RecordStore.deleteRecordStore("Save");
                } catch (Exception ex) {
                }
                menu.mainMenuItems = menu.removeItem(menu.mainMenuItems, menu.langStrings[1]);
                menu.menuMode = menu.mainMenuMode;
                menu.showAbout(menu.langStrings[14], menu.langStrings[28]);
            }
        } else if (mode == MODE_LOAD_RESOURCES) {
            menu.loadResources((Gauge) payload);
        }
    }

    /**
     * Empty hooks for subclasses. The base saveState returns null and isKeyAccepted returns false.
     */
    public void newGame(int difficulty, Gauge gauge) {
    }

    public void onLevelEnd(Gauge gauge) {
    }

    public byte[] saveState(Gauge gauge) {
        return null;
    }

    public void restoreState(byte[] data, Gauge gauge) throws Exception {
    }

    public boolean isKeyAccepted() {
        return false;
    }

    public void beginSave() {
    }

    public void endSave() {
    }

    public void onFinish() {
    }

    public void onCancel() {
    }

    /**
     * In splash mode each image slot and then each payload slot is set to null, so the arrays stay
     * in place but no longer reference anything. In other modes only the payload reference is
     * dropped.
     */
    public void releaseResources() {
        if (mode == MODE_SPLASH) {
            for (int i = 0; i < ((Image[]) ((Object[]) payload)[0]).length; i++) {
                ((Image[]) ((Object[]) payload)[0])[i] = null;
            }
            for (int i = 0; i < ((Object[]) payload).length; i++) {
                ((Object[]) payload)[i] = null;
            }
        } else {
            payload = null;
        }
    }

    public void vibrate(int intensity, int duration) {
        vibrate(intensity, duration, false);
    }

    /**
     * force makes the device vibrate even when vibrateEnabled is false. Exceptions from the device
     * call are caught and ignored, so callers never see a failure.
     */
    public void vibrate(int intensity, int duration, boolean force) {
        try {
            if (vibrateEnabled || force) {
                DeviceControl.startVibra(intensity, duration);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets light 0 to level 100 or 0. Exceptions are ignored, as in vibrate.
     */
    public void setBacklight(boolean on) {
        try {
            if (on) {
                DeviceControl.setLights(0, 100);
            } else {
                DeviceControl.setLights(0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * fontCode packs the three MIDP font fields into bits: face in 0x60, style in 0x07, size in
     * 0x18. For example, 0x41 gives face 0x40 (proportional), style 1 (bold) and size 0 (medium).
     */
    public Font createFont(int fontCode) {
        return Font.getFont(fontCode & 0x60, fontCode & 0x7, fontCode & 0x18);
    }

    /**
     * Greedy wrapping at single spaces. A word too wide for any line is split character by
     * character. For example, with 10-pixel characters, a 5-pixel space and maxWidth 50, "ab
     * cdefgh" becomes "ab", "cdefg", "h". An empty text yields an empty array.
     */
    public String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector(20);
        String currentLine = "";
        // The appended space makes the last word end in a space, so the loop also picks it up.
        String remaining = text + " ";
        int spaceWidth = font.stringWidth(" ");
        int lineWidth = 0;
        while (remaining.indexOf(" ") != -1) {
            String word = remaining.substring(0, remaining.indexOf(" "));
            int wordWidth = font.stringWidth(word);
            remaining = remaining.substring(remaining.indexOf(" ") + 1);
            // A space's width is counted only when the line already has text, so the first word on
            // a line may use the full maxWidth.
            if (lineWidth + (currentLine.length() <= 0 ? 0 : spaceWidth) + wordWidth <= maxWidth) {
                currentLine = currentLine + (currentLine.length() <= 0 ? "" : " ") + word;
            } else if (wordWidth > maxWidth) {
                if (currentLine.length() > 0) {
                    lines.addElement(currentLine);
                }
                currentLine = "" + word.charAt(0);
                lineWidth = font.stringWidth(currentLine);
                for (int k = 1; k < word.length(); k++) {
                    if (lineWidth + font.stringWidth("" + word.charAt(k)) <= maxWidth) {
                        currentLine = currentLine + word.charAt(k);
                    } else {
                        lines.addElement(currentLine);
                        currentLine = "" + word.charAt(k);
                    }
                    lineWidth = font.stringWidth(currentLine);
                }
            } else {
                lines.addElement(currentLine);
                currentLine = word;
            }
            // Recomputing from currentLine after every word keeps lineWidth equal to the real
            // width of the line being built.
            lineWidth = font.stringWidth(currentLine);
        }
        if (currentLine.length() > 0) {
            lines.addElement(currentLine);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The array grows by one slot and the new sequence goes last, so its index matches what
     * matchKey returns. When the buffer must grow to fit a longer sequence, a new zero-filled
     * array replaces it.
     */
    public void addKeySequence(int[] sequence) {
        if (keySequences != null) {
            int[][] newSequences = new int[keySequences.length + 1][];
            for (int i = 0; i < keySequences.length; i++) {
                newSequences[i] = keySequences[i];
            }
            newSequences[keySequences.length] = sequence;
            keySequences = newSequences;
        } else {
            keySequences = new int[][]{sequence};
            inputBuffer = new int[sequence.length];
        }
        if (sequence.length > inputBuffer.length) {
            inputBuffer = new int[sequence.length];
        }
    }

    // Maps digits and letters to the phone keypad keys that type them.
    public void addKeyText(String text) {
        int[] sequence = new int[text.length()];
        for (int i = 0; i < sequence.length; i++) {
            if (text.charAt(i) == '0') sequence[i] = Canvas.KEY_NUM0;
            if (text.charAt(i) == '1') sequence[i] = Canvas.KEY_NUM1;
            if ((text.charAt(i) == '2') || (text.charAt(i) >= 'a' && text.charAt(i) <= 'c')
                    || (text.charAt(i) >= 'A' && text.charAt(i) <= 'C')) {
                sequence[i] = Canvas.KEY_NUM2;
            }
            if ((text.charAt(i) == '3') || (text.charAt(i) >= 'd' && text.charAt(i) <= 'f')
                    || (text.charAt(i) >= 'D' && text.charAt(i) <= 'F')) {
                sequence[i] = Canvas.KEY_NUM3;
            }
            if ((text.charAt(i) == '4') || (text.charAt(i) >= 'g' && text.charAt(i) <= 'i')
                    || (text.charAt(i) >= 'G' && text.charAt(i) <= 'I')) {
                sequence[i] = Canvas.KEY_NUM4;
            }
            if ((text.charAt(i) == '5') || (text.charAt(i) >= 'j' && text.charAt(i) <= 'l')
                    || (text.charAt(i) >= 'J' && text.charAt(i) <= 'L')) {
                sequence[i] = Canvas.KEY_NUM5;
            }
            if ((text.charAt(i) == '6') || (text.charAt(i) >= 'm' && text.charAt(i) <= 'o')
                    || (text.charAt(i) >= 'M' && text.charAt(i) <= 'O')) {
                sequence[i] = Canvas.KEY_NUM6;
            }
            if ((text.charAt(i) == '7') || (text.charAt(i) >= 'p' && text.charAt(i) <= 's')
                    || (text.charAt(i) >= 'P' && text.charAt(i) <= 'S')) {
                sequence[i] = Canvas.KEY_NUM7;
            }
            if ((text.charAt(i) == '8') || (text.charAt(i) >= 't' && text.charAt(i) <= 'v')
                    || (text.charAt(i) >= 'T' && text.charAt(i) <= 'V')) {
                sequence[i] = Canvas.KEY_NUM8;
            }
            if ((text.charAt(i) == '9') || (text.charAt(i) >= 'w' && text.charAt(i) <= 'z')
                    || (text.charAt(i) >= 'W' && text.charAt(i) <= 'Z')) {
                sequence[i] = Canvas.KEY_NUM9;
            }
            if (text.charAt(i) == '*') sequence[i] = Canvas.KEY_STAR;
            if (text.charAt(i) == '#') sequence[i] = Canvas.KEY_POUND;
        }
        addKeySequence(sequence);
    }

    /**
     * Works only while recording; otherwise it returns -1. The key is appended, then each sequence
     * that fits is compared with the end of the buffer. For example, with sequence 0 equal to
     * {KEY_NUM1, KEY_NUM2}, the presses 5, 1, 2 match on the third key and return 0. A match
     * clears the buffer, turns the option state off and calls showNotify on the game.
     */
    public int matchKey(int keyCode) {
        int match = -1;
        if (recording) {
            inputBuffer[bufferLength] = keyCode;
            bufferLength++;
            for (int i = 0; i < keySequences.length; i++) {
                if (keySequences[i].length <= bufferLength) {
                    match = i;
                    for (int j = 0; j < keySequences[i].length; j++) {
                        if (keySequences[i][j] != inputBuffer[bufferLength - keySequences[i].length + j]) {
                            match = -1;
                        }
                    }
                    if (match != -1) {
                        bufferLength = 0;
                        menu.setOptionState(false);
                        menu.game.showNotify();
                    }
                }
            }
            // Once the buffer is full, the oldest key is dropped by shifting left. The buffer then
            // always holds the latest keys, and each sequence is compared against its end.
            if (bufferLength == inputBuffer.length) {
                bufferLength--;
                for (int i = 0; i < inputBuffer.length - 1; i++) {
                    inputBuffer[i] = inputBuffer[i + 1];
                }
            }
        }
        return match;
    }

    public int randomBelow(int value) {
        // -(number + 1) folds negatives into 0..Integer.MAX_VALUE without overflow, because
        // Integer.MIN_VALUE maps to Integer.MAX_VALUE. With value 10, Integer.MAX_VALUE /
        // 214748365 gives 9, so results stay in 0..value-1.
        int number = random.nextInt();
        if (number < 0) {
            number = -(number + 1);
        }
        // The divisor splits 0..Integer.MAX_VALUE into value bands. For value 10 it is 214748365.
        // A value of 0 throws ArithmeticException.
        return number / (Integer.MAX_VALUE / value + 1);
    }
}
