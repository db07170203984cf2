/*
 * Runs the menu side of a MIDP game around a ModeCanvas game screen, with main, options, level,
 * help and info screens whose commands are all handled by commandAction. On first start a loading
 * form queues a ModeCanvas task. loadResources parses /lang, builds the label arrays, restores
 * settings, then shows a splash or the main menu. Each show method builds a new screen from
 * mainMenuItems or optionLabels and each hide method empties and drops it, so toggled labels are
 * kept in those arrays. High score, level and vibration go to the "Settings" record store on exit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BSMenu extends MIDlet implements CommandListener {
	public Display display;
	public ModeCanvas game, splashCanvas;
	public int[] bgColors;
	public boolean vibrateOption;
	public List mainMenu;
	public String[] mainMenuItems;
	public Command mainSelectCommand;
	public int mainMenuMode = 2; //Used to save last menu mode.
	
	public ModeCanvas scoreCanvas;
	public Font titleFont, textFont;
	public int highScore, soundMenuMode = 4;
	public ModeCanvas loadingTask;
	public Form loadingForm;
	public Gauge loadingGauge;
	
	public Form aboutForm;
	public Command aboutBackCommand;
	
	public Form helpForm;
	public String[] pageTexts;
	public Command helpNextCommand, helpBackCommand;
	public int helpPage;
	
	public List levelList;
	public Command levelSelectCommand, levelBackCommand;
	
	public List optionsList;
	public Command optionsSelectCommand, optionsBackCommand;
	/**
	 * Tag copied into menuMode when a selection came from the options list; it must differ from
	 * mainMenuMode so About and Help can tell which list to return to.
	 */
	public int optionsMenuMode = 3;
	
	/**
	 * Reads record 1, the only record saveRecord ever writes. If the store is missing or
	 * unreadable it is deleted and null is returned; when opening failed, stor is still null and
	 * the close attempt just lands in the ignored catch.
	 */
	protected byte[] loadRecord(String recordName) {
		RecordStore stor=null;
		byte[] results = null;
		try {
			stor = RecordStore.openRecordStore(recordName,false);
			results = stor.getRecord(1);
			stor.closeRecordStore();
		} catch (Exception es){
			try { stor.closeRecordStore(); } catch (Exception e){}
			try { RecordStore.deleteRecordStore(recordName); } catch (Exception e){}
		}
		return results;
	}

	/**
	 * Replaces the whole store instead of updating it: after the delete, the new store's first
	 * addRecord gets id 1, the id loadRecord reads. Any failure, including a null record, returns
	 * false.
	 */
	protected boolean saveRecord(String recordName, byte[] record) {
		try {
			//The store may not exist yet
			try { RecordStore.deleteRecordStore(recordName); } catch (Exception e) {}
			RecordStore stor = RecordStore.openRecordStore(recordName, true);
			stor.addRecord(record, 0, record.length);
			stor.closeRecordStore();
			return true;
		} catch (Exception es) {
		}
		return false;
	}
	
	/**
	 * Points the game canvas back at this menu so its commands reach commandAction. A null
	 * backgroundColors makes loadResources skip the splash.
	 */
	public BSMenu(ModeCanvas gameCanvas, boolean showSplash, boolean vibrateOption, int[] backgroundColors) {
		display = Display.getDisplay(this);
		
		game = gameCanvas;
		gameCanvas.menu = this;
		gameCanvas.commandListener = this;
		
		this.vibrateOption = vibrateOption;
		bgColors = backgroundColors;
								
	}

	/**
	 * Loading runs only while langStrings is still null, so resuming the app does not reload
	 * resources.
	 */
	public void startApp()
	{
		if (langStrings == null) {
			showLoading("", ModeCanvas.MODE_LOAD_RESOURCES); //Load resources
		}
	}

	public void pauseApp()
	{
		
	}

	/**
	 * Writes an int high score, a byte level and a boolean vibration flag, the order loadResources
	 * reads them back in. selectedLevel is cut to one byte. Save errors are ignored, so
	 * notifyDestroyed is always reached.
	 */
	public void destroyApp(boolean unconditional)
	{
		game.setBacklight(false);
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream dataWriter = new DataOutputStream(data);
			dataWriter.writeInt(this.highScore);
			dataWriter.writeByte(selectedLevel);
			dataWriter.writeBoolean(game.vibrateEnabled);
			this.saveRecord("Settings", data.toByteArray());
			dataWriter.close();
		} catch (Exception e) {}
		notifyDestroyed();
	}
	
	public String[] langStrings;

	public Command createCancelCommand(String name) { return new Command(name, Command.CANCEL, 1); }
	public Command createOkCommand(String name) { return new Command(name, Command.OK, 1); }

	public int selectedLevel;
	public String[] levelNames;
	public String helpText;
	public int menuMode;
	/**
	 * Dispatches on the identity of the command and the source screen. For list selections it
	 * compares the chosen label with langStrings entries, so the labels in mainMenuItems and
	 * optionLabels must be those same strings; earlier branches take precedence.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if ( (c == List.SELECT_COMMAND && d == levelList) || c == levelSelectCommand) {
			//Level was selected
			selectedLevel = levelList.getSelectedIndex();
			showLoading(langStrings[7], ModeCanvas.MODE_NEW_GAME);
			hideMainMenu();
			hideLevelList();
		} else if (c == levelBackCommand) {
			showMainMenu();
			hideLevelList();
		} else if ((c == List.SELECT_COMMAND && (d == mainMenu || d == optionsList)) || c == mainSelectCommand || c == optionsSelectCommand) {
			//Main menu item was selected
			
			//Save current main menu mode
			if(d == mainMenu) {
				// Remembered so About and Help can return to the list they were opened from.
				menuMode = mainMenuMode;
			} else if (d == optionsList) {
				menuMode = optionsMenuMode;
			}
			
			//Retrieves the selected item from 'd'
			List sel = (List)d;
			if (sel.getString(sel.getSelectedIndex()).equals(langStrings[15]) && sel == mainMenu) {
				// With no level names the game starts at once, using the stored selectedLevel.
				if (levelNames.length > 0) {
					showLevelList();
				} else {
					showLoading(langStrings[7], ModeCanvas.MODE_NEW_GAME);
				}
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[1]) && sel == mainMenu) {
				showLoading(langStrings[7], ModeCanvas.MODE_LOAD_GAME);
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[27])) {
				// The label is swapped in both arrays so either list shows it when next rebuilt;
				// replaceItem needs the old label to be present in each array.
				replaceItem(mainMenuItems, langStrings[27], langStrings[26]);
				replaceItem(optionLabels, langStrings[27], langStrings[26]);
				showAbout(langStrings[11], langStrings[25]);
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[26])) {
				replaceItem(mainMenuItems, langStrings[26], langStrings[27]);
				replaceItem(optionLabels, langStrings[26], langStrings[27]);
				showAbout(langStrings[11], langStrings[24]);
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[34])) {
				// langStrings[33] is the label while vibration is on and langStrings[34] while it
				// is off; choosing it flips the flag and swaps the label.
				game.vibrateEnabled = true;
				replaceItem(mainMenuItems, langStrings[34], langStrings[33]);
				replaceItem(optionLabels, langStrings[34], langStrings[33]);
				showAbout(langStrings[11], langStrings[36]);
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[33])) {
				game.vibrateEnabled = false;
				replaceItem(mainMenuItems, langStrings[33], langStrings[34]);
				replaceItem(optionLabels, langStrings[33], langStrings[34]);
				showAbout(langStrings[11], langStrings[35]);
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[6])) {
				// Help always opens at the first page.
				helpPage = 0;
				showHelp();
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[2]) && sel == mainMenu) {
				showAbout(langStrings[2], helpText);
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[21]) && sel == mainMenu) {
				destroyApp(true);
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[12]) && sel == optionsList) {
				setOptionState(true);
				display.setCurrent(game);
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[22]) && sel == optionsList) {
				setOptionState(false);
				display.setCurrent(game);
			} else if (sel.getString(sel.getSelectedIndex()).equals(langStrings[20]) && sel == optionsList) {
				// Recording is switched off before the save task starts.
				if (game.recording) {
					setOptionState(false);
				}
				showLoading(langStrings[23], ModeCanvas.MODE_SAVE_GAME);
      }
			// Every selection closes both lists, and the lists are rebuilt from their arrays on
			// return; both hide calls do nothing to a list that is not showing.
			hideMainMenu();
			hideOptions();
		} else if (c == optionsBackCommand) {
			display.setCurrent(game);
			hideOptions();
		} else if (c == aboutBackCommand) {
      //Return to previous menu
      if(menuMode == mainMenuMode) {
        showMainMenu();
			} else if (menuMode == optionsMenuMode) {
        showOptions();
			} else {
				// Reached when menuMode holds neither tag, such as its initial 0.
				onDefaultBack();
			}
			hideAbout();
		} else if (c == helpNextCommand) {
			// showHelp offers Next only before the last page, so helpPage stays within pageTexts.
			helpPage++;
			showHelp();
		} else if (c == helpBackCommand) {
			//Return to previous menu
			if(menuMode == mainMenuMode) {
				showMainMenu();
			} else if (menuMode == optionsMenuMode) {
				showOptions();
			}
			hideHelp();
		} else if (c == game.levelReadyCommand) {
			display.setCurrent(game);
			hideLoading();
		} else if (c == game.levelEndCommand) {
			showLoading(langStrings[7], ModeCanvas.MODE_LEVEL_END);
		} else if (c == game.exitCommand) {
			// Ending a game deletes the "Save" store and drops langStrings[1], the label
			// loadResources adds only while that store exists; if the deletion throws, the label
			// is left in place.
			game.onFinish();
			game.onCancel();

			try {
				//Remove "save" item if present
				RecordStore.deleteRecordStore("Save");
				mainMenuItems = removeItem(mainMenuItems, langStrings[1]);
			} catch (Exception e) {}
			// Only a strictly higher score is kept, and it first shows the score canvas; otherwise
			// the main menu returns at once.
			if (game.score > highScore) {
				highScore = game.score;
				scoreCanvas = new ModeCanvas(this, ModeCanvas.MODE_SCORE, null);
				display.setCurrent(scoreCanvas);
			} else {
				showMainMenu();
			}
		}
	}
	
	/**
	 * Keeps game.recording and the options label in step: langStrings[22] is shown while
	 * recording, langStrings[12] while not.
	 */
	public void setOptionState(boolean recordState) {
		game.recording = recordState;
		if (recordState) {
			replaceItem(optionLabels, langStrings[12], langStrings[22]);
		} else {
			replaceItem(optionLabels, langStrings[22], langStrings[12]);
		}
	}
	
	/**
	 * oldItem must be present, or the -1 from indexOfItem makes the assignment throw
	 * ArrayIndexOutOfBoundsException. Only the first match is replaced.
	 */
	public void replaceItem(String[] list, String oldItem, String newItem) {
		list[indexOfItem(list, oldItem)] = newItem;
	}

	/**
	 * Linear search by equals that returns the first match, or -1 when there is none.
	 */
	public int indexOfItem(String[] list, String item) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a new array one longer, with item at x and later entries shifted right; for example,
	 * [A,B,C] with X at 1 gives [A,X,B,C], and an x equal to list.length appends.
	 */
	public String[] insertItem(String[] list, String item, int x) {
		String[] rList = new String[list.length + 1];
		boolean shifted = false;
		for (int i = 0; i < rList.length; i++) {
			if (i == x) {
				shifted = true;
				rList[i] = item;
			} else {
				rList[i] = list[shifted ? i - 1 : i];
			}
		}
		return rList;
	}

	/**
	 * Returns the same array when item is absent and a shorter copy otherwise.
	 */
	public String[] removeItem(String[] list, String item) {
		int x = indexOfItem(list, item);
		if (x != -1) {
			return removeItemAt(list, x);
		}
		return list;
	}

	/**
	 * Copies every entry except index x, shifting later ones left, so [A,B,C] at 1 gives [A,C]. x
	 * must be a valid index, or the last copy overruns rList.
	 */
	public String[] removeItemAt(String[] list, int x) {
		String[] rList = new String[list.length - 1];
		boolean shifted = false;
		for (int i = 0; i < list.length; i++) {
			if (i == x) {
				shifted = true;
			} else {
				rList[shifted ? i - 1 : i] = list[i];
			}
		}
		return rList;
	}

	public void onDefaultBack() {}

	/**
	 * Reads /lang in one fixed order, and each count byte sets how many strings follow, so the
	 * reads must match that layout exactly. Because counts are unsigned bytes, each list holds at
	 * most 255 entries.
	 */
	public void loadResources(Gauge g) {
    // Only the exact value "Left" moves the options command to the left soft key; a missing or
    // different value keeps the default.
    String options = getAppProperty("BSG_Options_Layout");
		if (options != null && options.equals("Left")) {
			game.optionsKey = game.leftSoftKey;
		}
		try {
			DataInputStream str = new DataInputStream(getClass().getResourceAsStream("/lang"));
			str.readByte(); //Unused
			langStrings = new String[str.readUnsignedByte()]; //String count
			for (int i = 0; i < langStrings.length; i++) {
				langStrings[i] = str.readUTF(); //Load each language string
			}
			g.setValue(10); //Updates gauge to 10%
			titleFont = game.createFont(str.readByte());
			textFont = game.createFont(str.readByte());
			str.readUnsignedByte(); //Unused
			str.readUTF(); //Unused
			levelNames = new String[str.readUnsignedByte()]; //Number of levels
			for (int i = 0; i < levelNames.length; i++) {
				levelNames[i] = str.readUTF(); //Retrieve each level
			}
			helpText = str.readUTF();
			str.readUTF(); //Unused
			pageTexts = new String[str.readUnsignedByte()]; //Number of help pages
			for (int i = 0; i < pageTexts.length; i++) {
				pageTexts[i] = str.readUTF(); //Retrieve each page
			}
			g.setValue(20); //Updates gauge to 20%
			// labelFontCodes and labels are parallel arrays. Each entry is a font code followed by
			// its string.
			game.labelFontCodes = new byte[str.readUnsignedByte()];
			game.labels = new String[game.labelFontCodes.length];
			for (int i = 0; i < game.labelFontCodes.length; i++) {
				game.labelFontCodes[i] = str.readByte();
				game.labels[i] = str.readUTF();
			}
			str.close();
			g.setValue(30);
			System.gc();
			for (int i = 0; i < langStrings.length; i++) {
				System.out.println(langStrings[i]);
			}
		} catch (Exception ex) { ex.printStackTrace(); }

		// These are the base labels; vibration is inserted at index 1 and the saved-game label at
		// 0. With both present the main menu reads langStrings[1], [15], the vibration label, [6],
		// [2], [21].
		mainMenuItems = new String[] { langStrings[15], langStrings[6], langStrings[2],
          langStrings[21] };
		optionLabels = new String[] { langStrings[12], langStrings[6],
          langStrings[20] };

		// The constructor's default stays unless the Settings record supplies a value. When
		// loadRecord returns null, the stream constructor fails into the catch.
		game.vibrateEnabled = vibrateOption;
		try {
			DataInputStream ss = new DataInputStream(new ByteArrayInputStream(loadRecord("Settings")));
			highScore = ss.readInt();
			selectedLevel = ss.readByte();
			game.vibrateEnabled = ss.readBoolean();
			ss.close();
		} catch (Exception e) {}
		g.setValue(40);
		if (vibrateOption) {
			String vibrateLabel;
			if (game.vibrateEnabled) {
				vibrateLabel = langStrings[33];
			} else {
				vibrateLabel = langStrings[34];
			}
			mainMenuItems = insertItem(mainMenuItems, vibrateLabel, 1);
			optionLabels = insertItem(optionLabels, vibrateLabel, 1);
		}
		try {
			// Opening without create succeeds only if a "Save" store exists, which is the test for
			// offering langStrings[1].
			RecordStore stor = RecordStore.openRecordStore("Save", false);
			stor.closeRecordStore();
			mainMenuItems = insertItem(mainMenuItems, langStrings[1], 0);
		} catch (Exception e) {}
		
		Image[] images = null;
		Image img;
		
		if (bgColors != null) {
			// Frames are /bsg.png, then /bsg1.png, /bsg2.png and so on until one fails to load;
			// the last slot is kept for the title image. If /bsg.png itself is missing, images
			// stays null.
			try {
				images = new Image[] { Image.createImage("/bsg.png"), null };
				int i = 1;
				Image[] tmp;
				int[] tmpColor;
				// Each frame found grows both arrays by one: the new frame takes bgColors[0] and
				// the old last colour stays last. With bgColors [W,B] and bsg1 present, images
				// becomes [bsg,bsg1,null] and bgColors becomes [W,W,B].
				do {
					try {
						img = Image.createImage("/bsg" + i + ".png");
						tmp = new Image[images.length + 1];
						tmpColor = new int[bgColors.length + 1];
						tmp[i] = img;
						tmpColor[i] = bgColors[0];
						tmpColor[tmpColor.length - 1] = bgColors[bgColors.length - 1];
						for (int j = 0; j < i; j++) {
							tmp[j] = images[j];
							tmpColor[j] = bgColors[j];
						}
						images = tmp;
						bgColors = tmpColor;
						i++;
					} catch (IOException ex) { img = null; }
				} while (img != null);
				g.setValue(50);
				try {
					// If this fails, /titlesm.png is tried; with neither, the splash is dropped
					// and the main menu is shown instead.
					images[images.length - 1] = Image.createImage("/title.png");
				} catch (IOException ex) {
					try {
						images[images.length - 1] = Image.createImage("/titlesm.png");
					} catch (IOException ex2) {
						images = null;
					}
				}
				g.setValue(60);
			} catch (IOException ex) {}
		}
		// The menu's hook runs before the game's, so a subclass can extend the label arrays before
		// any list is built.
		onResourcesLoaded(g);
		game.onResourcesLoaded(g);
		g.setValue(100);

		if (images != null) {
			showSplash(images, 2500); //Display the splash screen
		} else {
			showMainMenu(); //Display the main menu, if appropriate
		}
		game.vibrate(50, 50, true);
		game.setBacklight(true);
	}

	public void onResourcesLoaded(Gauge g) {}

	public void showSplash(Image[] bgImages, int timeOut) {
		splashCanvas = new ModeCanvas(this, ModeCanvas.MODE_SPLASH, new Object[] { bgImages, bgColors, new Integer(0), new Integer(timeOut) });
		display.setCurrent(splashCanvas);
		System.gc();
	}

	public void hideSplash() {
		splashCanvas.releaseResources();
		splashCanvas = null;
		System.gc();
	}

	/**
	 * A new List is built from mainMenuItems each time, so label swaps made while it was hidden
	 * appear.
	 */
	public void showMainMenu() {
		mainMenu = new List(langStrings[10], List.IMPLICIT, mainMenuItems, null);
		mainSelectCommand = createOkCommand(langStrings[38]);
		mainMenu.addCommand(mainSelectCommand);
		mainMenu.setCommandListener(this);
		display.setCurrent(mainMenu);
		System.gc();
	}

	public void hideMainMenu() {
		if (mainMenu != null) {
			while (mainMenu.size() > 0) {
				mainMenu.delete(0);
			}
			mainMenu.removeCommand(mainSelectCommand);
			mainSelectCommand = null;
			mainMenu = null;
		}
		System.gc();
	}

	/**
	 * The score is centred at the greater of just below the title and mid-height: a height of 320,
	 * a font height of 20 and two title lines give max(40, 150) = 150. The bottom text is
	 * right-aligned and spaced by the title font's height.
	 */
	public void paintScore(Graphics g) {
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, scoreCanvas.getWidth(), scoreCanvas.getHeight());
	
		g.setColor(0x00000000);
		g.setFont(titleFont);
		String[] tmp = scoreCanvas.wrapText(langStrings[31], titleFont, scoreCanvas.getWidth());
		for (int i = 0; i < tmp.length; i++) {
			g.drawString(tmp[i], scoreCanvas.getWidth() / 2, titleFont.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString("" + highScore, scoreCanvas.getWidth() / 2, Math.max(titleFont.getHeight() * tmp.length, (scoreCanvas.getHeight() - titleFont.getHeight()) / 2), Graphics.TOP | Graphics.HCENTER); 

		g.setFont(textFont);
		tmp = scoreCanvas.wrapText(langStrings[9], textFont, scoreCanvas.getWidth());
		for (int i = 0; i < tmp.length; i++) {
			g.drawString(tmp[i], scoreCanvas.getWidth(), scoreCanvas.getHeight() - titleFont.getHeight() * (tmp.length - i), Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * callSerially runs the task after the form is shown, and the task gets the gauge to report
	 * progress. Before loading, langStrings is null and the title is empty.
	 */
	public void showLoading(String taskName, int taskMode) {
		loadingGauge = new Gauge(taskName, false, 100, 0);
		loadingForm = new Form(langStrings != null ? langStrings[16] : "", new Item[] { loadingGauge });
		loadingTask = new ModeCanvas(this, taskMode, loadingGauge);
		display.setCurrent(loadingForm);
		display.callSerially(loadingTask);
		System.gc();
	}

	/**
	 * Does nothing but collect garbage once the loading form is already gone.
	 */
	public void hideLoading() {
		if (loadingForm != null) {
			loadingForm = null;
			loadingGauge = null;
			loadingTask.releaseResources();
			loadingTask = null;
		}
		System.gc();
	}

	public void showAbout(String title, String info) {
		aboutForm = new Form(title);
		aboutForm.append(info);
		aboutBackCommand = createCancelCommand(langStrings[9]);
		aboutForm.addCommand(aboutBackCommand);
		aboutForm.setCommandListener(this);
		display.setCurrent(aboutForm);
		System.gc();
	}

	public void hideAbout() {
		while (aboutForm.size() > 0) {
			aboutForm.delete(0);
		}
		aboutForm.removeCommand(aboutBackCommand);
		aboutBackCommand = null;
		aboutForm = null;
		System.gc();
	}
	
	/**
	 * Next is added only before the last page: with three pages, pages 0 and 1 get Next and page 2
	 * gets only Back.
	 */
	public void showHelp() {
		helpForm = new Form("游戏帮助");
    helpForm.append(pageTexts[helpPage]);
		if (helpPage < pageTexts.length - 1) {
			helpNextCommand = createOkCommand(langStrings[8]);
			helpForm.addCommand(helpNextCommand);
		}
		helpBackCommand = createCancelCommand(langStrings[19]);
		helpForm.addCommand(helpBackCommand);
		helpForm.setCommandListener(this);
		display.setCurrent(helpForm);
		System.gc();
	}

	public void hideHelp() {
		while (helpForm.size() > 0) {
			helpForm.delete(0);
		}
		helpForm.removeCommand(helpNextCommand);
		helpForm.removeCommand(helpBackCommand);
		helpNextCommand = null;
		helpBackCommand = null;

		helpForm = null;
		System.gc();
	}

	/**
	 * selectedLevel must be a valid index into levelNames, or setSelectedIndex throws.
	 */
	public void showLevelList() {
		levelList = new List(langStrings[4], List.IMPLICIT, levelNames, null);
		levelList.setSelectedIndex(selectedLevel, true);
		levelSelectCommand = createOkCommand(langStrings[38]);
		levelBackCommand = createCancelCommand(langStrings[0]);
		levelList.addCommand(levelSelectCommand);
		levelList.addCommand(levelBackCommand);
		levelList.setCommandListener(this);
		display.setCurrent(levelList);
		System.gc();
	}
	
	public void hideLevelList() {
		while (levelList.size() > 0) {
			levelList.delete(0);
		}
		levelList.removeCommand(levelSelectCommand);
		levelList.removeCommand(levelBackCommand);
		levelSelectCommand = null;
		levelBackCommand = null;
		levelList = null;
		System.gc();
	}
	
	public String[] optionLabels;

	/**
	 * Built from optionLabels each time; its Back command returns straight to the game.
	 */
	public void showOptions() {
		optionsList = new List(langStrings[10], List.IMPLICIT, optionLabels, null);
		optionsSelectCommand = createOkCommand(langStrings[38]);
		optionsBackCommand = createCancelCommand(langStrings[0]);
		optionsList.addCommand(optionsSelectCommand);
		optionsList.addCommand(optionsBackCommand);
		optionsList.setCommandListener(this);
		display.setCurrent(optionsList);
		System.gc();
	}
	
	public void hideOptions() {
		if (optionsList != null) {
			while (optionsList.size() > 0) {
				optionsList.delete(0);
			}
			optionsList.removeCommand(optionsSelectCommand);
			optionsList.removeCommand(optionsBackCommand);
			optionsSelectCommand = null;
			optionsBackCommand = null;
			optionsList = null;
		}
		System.gc();
	}

}
