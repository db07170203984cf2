/*
 * Sets up the game with a GameScreen, white and black background colours, the vibration option,
 * and looping MIDI from /back.mid, which startApp starts. It adds one options entry,
 * game.labels[4], and handles it itself; every other command goes to BSMenu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class RedHotRocks extends BSMenu implements CommandListener
{
	public Player player;
	public boolean playerReady;
	
	private String optionLabel;

	public RedHotRocks() {
      super(new GameScreen(), true, true, new int[] { 0x00ffffff, 0x00000000 });
			try {
				// Load failures are ignored, and startApp's start call then fails quietly.
				player = Manager.createPlayer(getClass().getResourceAsStream("/back.mid"), "audio/midi");
				player.setLoopCount(1000);
			} catch (Exception ex) {}	
			playerReady = true;
  }

	public void startApp() {
		super.startApp();
		try {
			player.start();
		} catch (Exception ex) {}
	}

	/**
	 * Called before the game's own hook; the new label goes in at index 1 of optionLabels.
	 */
	public void onResourcesLoaded(Gauge gauge) {
		optionLabel = game.labels[4];
		optionLabels = insertItem(optionLabels, optionLabel, 1);
	}
	
	public void commandAction(Command c, Displayable d) {	
		if (d == optionsList) {
			if ((c == List.SELECT_COMMAND || c == optionsSelectCommand) && optionsList.getString(optionsList.getSelectedIndex()).equals(optionLabel)) {
				((GameScreen)game).onPlayerDied();
				display.setCurrent(game);
			} else {
				super.commandAction(c, d);
			}
		} else {
			super.commandAction(c, d);
		}
	}

}
