/*
 * Runs a tile-based digging game on a MIDP canvas. loadLevel reads a level resource into a grid of
 * int-array cells, and newGame and onLevelEnd drive level changes through the command listener. A
 * game thread started by startThread moves the player, enemies and falling blocks each tick, then
 * repaints. Block and coin cells hold records of code, column, row and falling flag, which the
 * grid and the fallingBlocks vector share by reference, so pushing, falling and collecting move
 * arrays rather than copy values. paint draws either the scrolled map with a status bar or the
 * scripted ending that playEnding animates, and saveState and restoreState serialise the running
 * level in one fixed byte order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object is the body of the game thread. The key callbacks, paint
 * and run all read and write these fields, and only running is volatile.
 */
public class GameScreen extends ModeCanvas implements Runnable
{
    /**
     * Animation frame counts per player sprite row, indexed by facing. The four direction rows
     * have two frames, and row 4, the death pose set by onPlayerDied, has one; run and playEnding
     * wrap animFrame back to 0 on reaching this count.
     */
    private final int[] frameCounts =
    {
        2, 2, 2, 2, 1
    };
    private Image statusBar;
    /**
     * Cell codes are tested by range elsewhere. Below 10 is open to enemies and falling blocks, 10
     * to 19 is dug away when the player arrives, 20 to 29 stops the player, 30 to 39 are pushable
     * blocks, 40 to 44 are coins, 48 is a teleport, 49 the opened exit and 50 to 59 enemy starts.
     */
    private final int cellEmpty = 0;
    private final int cellWall = 1;
    private final int cellBrick = 2;
    private final int cellDoor = 3;
    private final int cellKey = 4;
    /**
     * Indexed directly by cell code, so only the codes cut in loadLevel have images: 10, 20 to 24,
     * 29 to 34, 40 to 44, 48 and 49.
     */
    private Image[] tiles;
    /**
     * Rows follow the direction constants (0 up, 1 down, 2 left, 3 right), plus row 4 for the
     * death pose, and each row holds that direction's frames.
     */
    private Image[][] playerImages;
    /**
     * One row per direction constant with two frames each; playEnding also draws the cart with
     * these sprites.
     */
    private Image[][] enemyImages;
    private final int[] enemyFrameCounts =
    {
        2, 2, 2, 2
    };
    private Image[] teleportImages;
    private Image livesLabel;
    private Image coinsLabel;
    private Image coinTotalLabel;
    private Image wordBanner;
    private Image[] digitImages;
    /**
     * Draws into statusBar off screen. paint rebuilds the strip only when repaintStatus is set and
     * otherwise blits the image left from the last rebuild.
     */
    private Graphics statusGraphics;
    private Thread gameThread;
    /**
     * Volatile because stopThread clears it from the UI thread while run polls it on the game
     * thread.
     */
    private volatile boolean running;
    private int viewWidth;
    /**
     * Direction codes double as row indices into playerImages and enemyImages and as indices into
     * frameCounts.
     */
    private final int dirUp = 0;
    private final int dirDown = 1;
    private final int dirLeft = 2;
    private final int dirRight = 3;
    // Slots of an enemy record
    private final int enemyX = 0;
    private final int enemyY = 1;
    private final int enemyDx = 2;
    private final int enemyDy = 3;
    private final int enemySpeed = 4;
    private final int enemyReserved = 5;
    private final int enemyDir = 6;
    private final int enemyFrame = 7;
    /**
     * Enemies treat any cell code at or above this as solid, so they walk only through cells below
     * 10, including cells the player has dug out.
     */
    private final int enemyTileMin = 10;
    private final int pushableTileMin = 20;
    /**
     * The screen point the camera keeps the player's centre near, before look-ahead is added.
     */
    private int centerX;
    private int viewHeight;
    /**
     * Measured inside the map area above the status strip, not on the full screen.
     */
    private int centerY;
    private int statusHeight;
    private int levelWidth;
    private int levelHeight;
    private int coinCount;
    /**
     * Pixel offset added to level coordinates when drawing. It is negative while the map is
     * scrolled and positive when loadLevel centres a level smaller than the screen.
     */
    private int offsetX;
    /**
     * Look-ahead added to the camera anchor according to facing. run sets slideX to plus or minus
     * slideBaseX for left and right, sets slideY to plus or minus slideBaseY for up and down, and
     * zeroes the other axis.
     */
    private int slideX;
    private int slideBaseX;
    /**
     * Transition amount subtracted from the anchor. run adds the jump in slide when facing
     * changes, and paint shrinks it toward zero each frame so the camera eases over.
     */
    private int camSlideX;
    private int offsetY;
    private int slideY;
    private int slideBaseY;
    private int camSlideY;
    private int tileWidth;
    private int halfTileWidth;
    private int tileHeight;
    private int halfTileHeight;
    /**
     * Grid indexed [row][column], where each cell is an int array with the cell code in element 0.
     * Codes 30 to 44 get a four-slot record of code, column, row and falling flag, and other cells
     * have one slot. Cells are emptied with new arrays, not zeroed, because a record may still be
     * referenced from fallingBlocks.
     */
    private int[][][] tileGrid;
    /**
     * Enemy records laid out by the slot constants. An entry becomes null when a falling block
     * crushes it, and every loop over the array skips nulls.
     */
    private int[][] enemies;
    private int levelNumber;
    private int difficulty;
    private int exitX;
    private int exitY;
    /**
     * Each teleport pair from the level file is stored as two one-way entries of source column,
     * source row, destination column and destination row, so entries 2k and 2k+1 point at each
     * other.
     */
    private int[][] teleports;
    private int teleportFrame;
    /**
     * Counts ticks so moveBlocks runs on every second one, making blocks fall one cell per two
     * ticks.
     */
    private int moveTicks;
    private int scrollLimitX;
    private int scrollLimitY;
    private int playerX;
    private int playerY;
    private int playerDx;
    private int playerDy;
    private int moveSpeed;
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private int coinsCollected;
    private int lives;
    /**
     * Set whenever score, lives or coin counts change, and cleared by paint once the strip is
     * rebuilt.
     */
    private boolean repaintStatus;
    /**
     * Also indexes playerImages rows, where 4 selects the death pose.
     */
    private int facing;
    private int animFrame;
    private boolean moving;
    private int tileX;
    private int tileY;
    /**
     * The cell the player is stepping toward. It equals tileX and tileY while standing still or
     * after a move is refused.
     */
    private int targetTileX;
    private int targetTileY;
    /**
     * Set by loadLevel; run shows the level title for two seconds and then clears it.
     */
    private boolean showTitle;
    private boolean showStageClear;
    private boolean fadeOut;
    private boolean levelWon;
    private boolean playerDead;
    private boolean showGameOver;
    private boolean showEnding;
    private Image endingBackground;
    private String[] messageLines;
    private int messageX;
    private int messageY;
    /**
     * Five ending sprites, each holding tile code, x, y, x speed and y speed in screen pixels,
     * animated by playEnding.
     */
    private int[][] fallers;
    /**
     * Ending cart as direction row, frame, x, y, x speed and a final 0, drawn with enemyImages.
     */
    private int[] cart;
    private boolean playerTalks;
    private boolean cartTalks;
    /**
     * One font per message line, indexed in step with messageLines by drawTextBox.
     */
    private Font[] messageFonts;
    private final int stateIdle = 0;
    private final int stateActive = 1;
    private final int stateDone = 2;
    /**
     * True while the player stands on a tile boundary. run reads direction keys only then, so a
     * new step is chosen only at a tile.
     */
    private boolean atTile;
    /**
     * Records currently falling or rolling. Each is the same array as the one in tileGrid and has
     * its falling flag, slot 3, set to 1 while listed.
     */
    private Vector fallingBlocks;
    private final int unitScale = 1000;
    private final int unitDivisor = 1000;
    /**
     * Index of the last code matched by matchKey, set back to -1 once run has applied it.
     */
    private int enteredCode = -1;

    public GameScreen()
    {
        // The status strip is 7 pixels tall, matching the height of the images cut from the status
        // sheet, and the map takes the rest of the screen.
        this.statusHeight = 7;
        this.viewWidth = this.getWidth();
        this.centerX = this.viewWidth / 2;
        this.viewHeight = this.getHeight() - this.statusHeight;
        this.centerY = this.viewHeight / 2;
        this.slideBaseX = 0;
        // Vertical look-ahead of 13 pixels, applied as plus or minus when the player faces up or
        // down; the horizontal one is 0.
        this.slideBaseY = 13;
        // The bar image keeps its contents between paints, so paint only redraws it when
        // repaintStatus is set.
        this.statusBar = Image.createImage(this.viewWidth, this.statusHeight);
        this.statusGraphics = this.statusBar.getGraphics();
        // Cheat codes, matched by index in keyPressed
        this.addKeyText("99lives");
        this.addKeyText("1skip");
        this.addKeyText("5skip");
        this.addKeyText("wahey");
        this.addKeyText("oops");
    }

    /**
     * Copies a w by h region out of a sheet by drawing the whole sheet at offset (x, y) onto a new
     * mutable image, which MIDP creates filled with white. For example, x = -32 and y = -16 take
     * the region whose top-left corner sits at (32, 16).
     */
    private Image cropTile(Image src, int w, int h, int x, int y)
    {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.drawImage(src, x, y, Graphics.LEFT | Graphics.TOP);
        return img;
    }

    /**
     * Starts at level 0 with 5 lives and zero score. A failure in loadLevel is swallowed here, and
     * the listener still receives levelReadyCommand once the gauge reads 100.
     */
    public void newGame(int difficulty, Gauge gauge)
    {
        this.difficulty = difficulty;
        this.levelNumber = 0;

        try
        {
            this.loadLevel(gauge);
        }
        catch (Exception e)
        {
        }

        // loadLevel leaves lives and score alone, so a run starts them only here, and later levels
        // keep whatever they reached.
        this.lives = 5;
        this.score = 0;
        gauge.setValue(100);
        this.commandListener.commandAction(this.levelReadyCommand, this);
    }

    /**
     * Called after a win or a lost life. The level number advances only when the player did not
     * die, so after a death the same level reloads, and loadLevel clears playerDead.
     */
    public void onLevelEnd(Gauge gauge)
    {
        if (!this.playerDead)
        {
            this.levelNumber++;
        }

        try
        {
            this.loadLevel(gauge);
        }
        catch (Exception e)
        {
            // A level that does not load (none follows the last one) ends the game as on game over.
            this.commandListener.commandAction(this.exitCommand, this);
            return;
        }

        gauge.setValue(100);
        this.commandListener.commandAction(this.levelReadyCommand, this);
    }

    /**
     * On the first call only, cuts every sprite and status image from the resource sheets, builds
     * the ending backdrop and derives moveSpeed from the tile size. It then reads the file for
     * levelNumber, rebuilds the grid, enemies and teleports, and resets the player, camera and
     * overlay state, moving the gauge from 10 to 70. Stream errors propagate to the caller.
     */
    private void loadLevel(Gauge gauge) throws Exception
    {
        if (this.tiles == null)
        {
            try
            {
                this.tiles = new Image[50];
                Image tileSheet = Image.createImage("/Tiles.png");
                // Tiles.png is a grid of 10 columns by 5 rows, so its size fixes tileWidth and
                // tileHeight for the whole game; a 160 by 80 sheet gives 16 for both.
                this.tileWidth = tileSheet.getWidth() / 10;
                this.halfTileWidth = this.tileWidth / 2;
                this.tileHeight = tileSheet.getHeight() / 5;
                this.halfTileHeight = this.tileHeight / 2;

                // Code i is cut from column i % 10 and row i / 10. The y offset parses as (-i) /
                // 10, which Java truncates toward zero, so it equals -(i / 10); code 24 gives
                // offsets of -4 tileWidth and -2 tileHeight.
                for (int i = 10; i < 11; i++)
                {
                    this.tiles[i] = this.cropTile(
                                        tileSheet, this.tileWidth, this.tileHeight,
                                        -(i % 10) * this.tileWidth, -i / 10 * this.tileHeight);
                }

                for (int i = 20; i < 25; i++)
                {
                    this.tiles[i] = this.cropTile(
                                        tileSheet, this.tileWidth, this.tileHeight,
                                        -(i % 10) * this.tileWidth, -i / 10 * this.tileHeight);
                }

                for (int i = 29; i < 35; i++)
                {
                    this.tiles[i] = this.cropTile(
                                        tileSheet, this.tileWidth, this.tileHeight,
                                        -(i % 10) * this.tileWidth, -i / 10 * this.tileHeight);
                }

                for (int i = 40; i < 45; i++)
                {
                    this.tiles[i] = this.cropTile(
                                        tileSheet, this.tileWidth, this.tileHeight,
                                        -(i % 10) * this.tileWidth, -i / 10 * this.tileHeight);
                }

                for (int i = 48; i < 50; i++)
                {
                    this.tiles[i] = this.cropTile(
                                        tileSheet, this.tileWidth, this.tileHeight,
                                        -(i % 10) * this.tileWidth, -i / 10 * this.tileHeight);
                }

                // The player sheet has one row per direction constant with two frames side by
                // side, then a fifth row holding the single death frame.
                Image playerSheet = Image.createImage("/PlayerImages.png");
                this.playerImages = new Image[5][];

                for (int i = 0; i < 4; i++)
                {
                    this.playerImages[i] = new Image[]
                    {
                        this.cropTile(playerSheet, this.tileWidth, this.tileHeight, 0, -this.tileHeight * i),
                        this.cropTile(playerSheet, this.tileWidth, this.tileHeight, -this.tileWidth, -this.tileHeight * i)
                    };
                }

                this.playerImages[4] = new Image[]
                {
                    this.cropTile(playerSheet, this.tileWidth, this.tileHeight, 0, -this.tileHeight * 4)
                };
                Image enemySheet = Image.createImage("/EnemyImages.png");
                this.enemyImages = new Image[4][];

                for (int i = 0; i < 4; i++)
                {
                    this.enemyImages[i] = new Image[]
                    {
                        this.cropTile(enemySheet, this.tileWidth, this.tileHeight, 0, -this.tileHeight * i),
                        this.cropTile(enemySheet, this.tileWidth, this.tileHeight, -this.tileWidth, -this.tileHeight * i)
                    };
                }

                // Four teleport animation frames side by side in one row.
                Image portalSheet = Image.createImage("/TeleportImages.png");
                this.teleportImages = new Image[4];

                for (int i = 0; i < 4; i++)
                {
                    this.teleportImages[i] = this.cropTile(portalSheet, this.tileWidth, this.tileHeight, -this.tileWidth * i, 0);
                }

                // The status sheet is 7 pixels tall. It holds ten 3 by 5 digits at x = 3 i, the
                // lives label at x 30, the coins label at 37, a 3 by 5 label at 46 drawn before
                // the level's coin total, and, from x 49 to the right edge, the banner drawn on
                // the soft key side.
                Image statusSheet = Image.createImage("/Status.png");
                this.livesLabel = this.cropTile(statusSheet, 7, 7, -30, 0);
                this.coinsLabel = this.cropTile(statusSheet, 9, 7, -37, 0);
                this.coinTotalLabel = this.cropTile(statusSheet, 3, 5, -46, 0);
                this.wordBanner = this.cropTile(statusSheet, statusSheet.getWidth() - 49, 7, -49, 0);
                this.digitImages = new Image[10];

                for (int i = 0; i < this.digitImages.length; i++)
                {
                    this.digitImages[i] = this.cropTile(statusSheet, 3, 5, -3 * i, 0);
                }
            }
            catch (Exception e)
            {
            }

            // The ending backdrop covers the whole screen, status strip included. It is filled
            // with the map background colour and has a row of tile 20 along the top and bottom
            // edges; the extra column covers a width that is not a whole number of tiles.
            this.endingBackground = Image.createImage(this.viewWidth, this.viewHeight + this.statusHeight);
            Graphics g = this.endingBackground.getGraphics();
            g.setColor(0x00eeaa66);
            g.fillRect(0, 0, this.viewWidth, this.viewHeight + this.statusHeight);
            int cols = this.viewWidth / this.tileWidth + 1;

            for (int i = 0; i < cols; i++)
            {
                g.drawImage(this.tiles[20], i * this.tileWidth, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(this.tiles[20], i * this.tileWidth, this.viewHeight + this.statusHeight, Graphics.LEFT | Graphics.BOTTOM);
            }

            // Player step in pixels per tick. For 16 by 16 tiles it is 32 / 6 + 1 = 6, so crossing
            // a tile takes steps of 6, 6 and then a clamped 4.
            this.moveSpeed = (this.tileWidth + this.tileHeight) / 6 + 1;
        }

        // The level data is read as binary: two ints for the start column and row, two ints for
        // the column and row counts, one byte per cell in column-major order, then a teleport pair
        // count byte followed by four bytes per pair.
        InputStream in = this.getClass().getResourceAsStream("/Levels/level" + this.levelNumber + ".txt");
        DataInputStream data = new DataInputStream(in);
        gauge.setValue(10);
        this.playerX = data.readInt() * this.tileWidth;
        this.playerY = data.readInt() * this.tileHeight;
        int cols = data.readInt();
        int rows = data.readInt();
        // Each cell starts as a one-slot array; record cells and enemy starts replace theirs
        // below.
        this.tileGrid = new int[rows][cols][1];
        this.levelWidth = cols * this.tileWidth;
        this.levelHeight = rows * this.tileHeight;
        int scrollX = 1;
        int scrollY = 1;

        // scrollX splits a level 1000 pixels or wider into that many parts, rounding up, so a
        // 1600-pixel level gives 2.
        if (this.levelWidth >= 1000)
        {
            scrollX = this.levelWidth / 1000 + (this.levelWidth % 1000 != 0 ? 1 : 0);
        }

        if (this.levelHeight >= 1000)
        {
            scrollY = this.levelHeight / 1000 + (this.levelHeight % 1000 != 0 ? 1 : 0);
        }

        // One part's length, raised to the next tile boundary strictly above it. For 1600 pixels
        // and 16-pixel tiles this is 800 + 16 - 0 = 816; a level under 1000 pixels gives its own
        // width plus one tile.
        this.scrollLimitX = this.levelWidth / scrollX + this.tileWidth - this.levelWidth / scrollX % this.tileWidth;
        this.scrollLimitY = this.levelHeight / scrollY + this.tileHeight - this.levelHeight / scrollY % this.tileHeight;
        this.coinCount = 0;
        this.fallingBlocks = new Vector(10);
        Vector enemyList = new Vector(10);
        gauge.setValue(30);

        // Cells are read column by column, and saveState and restoreState walk the grid in the
        // same order.
        for (int c = 0; c < this.tileGrid[0].length; c++)
        {
            for (int r = 0; r < this.tileGrid.length; r++)
            {
                this.tileGrid[r][c][0] = data.readByte();

                if (this.tileGrid[r][c][0] != cellEmpty)
                {
                    // Blocks and coins (30 to 44) get a record carrying their own position and a
                    // falling flag of 0, so they can be moved and listed in fallingBlocks.
                    if (this.tileGrid[r][c][0] >= 30 && this.tileGrid[r][c][0] < 45)
                    {
                        this.tileGrid[r][c] = new int[]
                        {
                            this.tileGrid[r][c][0], c, r, 0
                        };
                    }

                    // coinCount is the number the player must collect before triggerTile opens the
                    // exit.
                    if (this.tileGrid[r][c][0] >= 40 && this.tileGrid[r][c][0] < 45)
                    {
                        this.coinCount++;
                    }

                    // Code 29 marks the closed exit. With more than one 29, the last one read, in
                    // the highest column and then the lowest row, is kept.
                    if (this.tileGrid[r][c][0] == 29)
                    {
                        this.exitX = c;
                        this.exitY = r;
                    }

                    // Enemy starts become enemies moving up at moveSpeed - (3 - difficulty) pixels
                    // per tick, and their cell is cleared. With moveSpeed 6, difficulty 0 gives 3
                    // and difficulty 2 gives 5.
                    if (this.tileGrid[r][c][0] >= 50 && this.tileGrid[r][c][0] < 60)
                    {
                        enemyList.addElement(new int[]
                        {
                            c * this.tileWidth, r * this.tileHeight, 0, -(this.moveSpeed - (3 - this.difficulty)), this.moveSpeed - (3 - this.difficulty), 0, 0, 0
                        });
                        this.tileGrid[r][c] = new int[]
                        {
                            cellEmpty
                        };
                    }
                }
            }
        }

        gauge.setValue(50);
        // The count byte gives pairs, so the array holds twice that many one-way entries.
        this.teleports = new int[data.readByte() * 2][];

        for (int i = 0; i < this.teleports.length / 2; i++)
        {
            int[] portal = new int[]
            {
                data.readByte(), data.readByte(), data.readByte(), data.readByte()
            };
            this.teleports[i * 2] = new int[]
            {
                portal[0], portal[1], portal[2], portal[3]
            };
            this.teleports[i * 2 + 1] = new int[]
            {
                portal[2], portal[3], portal[0], portal[1]
            };
        }

        // The array fixes the enemy count for the level, and restoreState relies on the reloaded
        // level producing the same count.
        this.enemies = new int[enemyList.size()][];

        for (int i = 0; i < this.enemies.length; i++)
        {
            this.enemies[i] = (int[]) enemyList.elementAt(i);
        }

        data.close();
        gauge.setValue(70);
        // Tile and target both start on the start cell, so the player stays still until a
        // direction key is held.
        this.tileX = this.playerX / this.tileWidth;
        this.tileY = this.playerY / this.tileHeight;
        this.targetTileX = this.playerX / this.tileWidth;
        this.targetTileY = this.playerY / this.tileHeight;
        this.playerDx = 0;
        this.playerDy = 0;
        this.coinsCollected = 0;
        this.facing = dirRight;
        this.animFrame = 0;
        this.atTile = true;

        // A level narrower than the screen is centred with a positive offset. paint scrolls only
        // when the level overruns the screen edge or the offset is negative, so this offset stays
        // put.
        if (this.levelWidth < this.viewWidth)
        {
            this.offsetX = (this.viewWidth - this.levelWidth) / 2;
        }
        else
        {
            this.offsetX = 0;
        }

        if (this.levelHeight < this.viewHeight)
        {
            this.offsetY = (this.viewHeight - this.levelHeight) / 2;
        }
        else
        {
            this.offsetY = 0;
        }

        // Clearing playerDead here lets onLevelEnd reload the same level after a death, and
        // showTitle makes run show the title before play resumes.
        this.repaintStatus = true;
        this.showStageClear = this.levelWon = false;
        this.showGameOver = this.playerDead = false;
        this.showEnding = false;
        this.showTitle = true;
        this.camSlideY = 0;
        this.slideY = 0;
        this.camSlideX = 0;
        // slideX starts at -slideBaseX, the value that matches facing right as set above.
        this.slideX = -this.slideBaseX;
        this.moveTicks = 0;
    }

    /**
     * Reads the layout written by saveState. The level is reloaded first so that tileGrid, enemies
     * and teleports get the level's sizes and static contents, and the saved fields then overwrite
     * that fresh state. Fields stored as bytes come back through readByte, so each survives only
     * within -128 to 127.
     */
    public void restoreState(byte[] state, Gauge gauge) throws Exception
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
        this.levelNumber = in.readByte();
        this.difficulty = in.readByte();
        this.loadLevel(gauge);
        this.playerX = in.readInt();
        this.playerY = in.readInt();
        this.playerDx = in.readByte();
        this.playerDy = in.readByte();
        this.moveSpeed = in.readByte();
        this.coinsCollected = in.readByte();
        this.lives = in.readByte();
        this.facing = in.readByte();
        this.animFrame = in.readByte();
        this.tileX = in.readByte();
        this.tileY = in.readByte();
        this.targetTileX = in.readByte();
        this.targetTileY = in.readByte();
        this.score = in.readInt();
        gauge.setValue(80);

        // Record cells carry three extra bytes for column, row and falling flag. Every other cell
        // is a single code byte, which also restores cells the player dug or emptied.
        for (int col = 0; col < this.tileGrid[0].length; col++)
        {
            for (int row = 0; row < this.tileGrid.length; row++)
            {
                byte cellValue = in.readByte();

                if (cellValue >= 30 && cellValue < 45)
                {
                    this.tileGrid[row][col] = new int[]
                    {
                        cellValue, in.readByte(), in.readByte(), in.readByte()
                    };
                }
                else
                {
                    this.tileGrid[row][col] = new int[]
                    {
                        cellValue
                    };
                }
            }
        }

        gauge.setValue(90);
        byte fallingCount = in.readByte();
        this.fallingBlocks = new Vector(fallingCount);

        for (int i = 0; i < fallingCount; i++)
        {
            // Re-links each falling block to the array now in the grid. Java evaluates index
            // expressions left to right, so the row is read before the column, matching the order
            // written in saveState.
            this.fallingBlocks.addElement(this.tileGrid[in.readByte()][in.readByte()]);
        }

        // A marker of -1 means the enemy was crushed; otherwise its eight slots follow in slot
        // order.
        for (int i = 0; i < this.enemies.length; i++)
        {
            byte marker = in.readByte();

            if (marker == -1)
            {
                this.enemies[i] = null;
            }
            else
            {
                this.enemies[i][enemyX] = in.readInt();
                this.enemies[i][enemyY] = in.readInt();
                this.enemies[i][enemyDx] = in.readByte();
                this.enemies[i][enemyDy] = in.readByte();
                this.enemies[i][enemySpeed] = in.readByte();
                this.enemies[i][enemyReserved] = in.readByte();
                this.enemies[i][enemyDir] = in.readByte();
                this.enemies[i][enemyFrame] = in.readByte();
            }
        }

        in.close();
        gauge.setValue(100);
    }

    /**
     * Writes, in the order restoreState reads them, the level, difficulty, player fields, score,
     * the grid column by column, the falling block positions and each enemy. Any exception returns
     * null instead of a byte array, so callers have to test the result.
     */
    public byte[] saveState(Gauge gauge)
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            gauge.setValue(10);
            out.writeByte(this.levelNumber);
            out.writeByte(this.difficulty);
            out.writeInt(this.playerX);
            out.writeInt(this.playerY);
            out.writeByte(this.playerDx);
            out.writeByte(this.playerDy);
            out.writeByte(this.moveSpeed);
            out.writeByte(this.coinsCollected);
            out.writeByte(this.lives);
            out.writeByte(this.facing);
            out.writeByte(this.animFrame);
            out.writeByte(this.tileX);
            out.writeByte(this.tileY);
            out.writeByte(this.targetTileX);
            out.writeByte(this.targetTileY);
            out.writeInt(this.score);
            gauge.setValue(20);

            for (int col = 0; col < this.tileGrid[0].length; col++)
            {
                for (int row = 0; row < this.tileGrid.length; row++)
                {
                    out.writeByte(this.tileGrid[row][col][0]);

                    if (this.tileGrid[row][col][0] >= 30 && this.tileGrid[row][col][0] < 45)
                    {
                        out.writeByte(this.tileGrid[row][col][1]);
                        out.writeByte(this.tileGrid[row][col][2]);
                        out.writeByte(this.tileGrid[row][col][3]);
                    }
                }
            }

            gauge.setValue(50);
            out.writeByte(this.fallingBlocks.size());

            for (int i = 0; i < this.fallingBlocks.size(); i++)
            {
                int[] tile = (int[]) this.fallingBlocks.elementAt(i);
                // Row before column, the order in which restoreState's index expression reads
                // them.
                out.writeByte(tile[2]);
                out.writeByte(tile[1]);
            }

            gauge.setValue(70);

            for (int i = 0; i < this.enemies.length; i++)
            {
                // -1 marks a crushed enemy, and 0 precedes a live enemy's slots.
                if (this.enemies[i] == null)
                {
                    out.writeByte(-1);
                }
                else
                {
                    out.writeByte(0);
                    out.writeInt(this.enemies[i][enemyX]);
                    out.writeInt(this.enemies[i][enemyY]);
                    out.writeByte(this.enemies[i][enemyDx]);
                    out.writeByte(this.enemies[i][enemyDy]);
                    out.writeByte(this.enemies[i][enemySpeed]);
                    out.writeByte(this.enemies[i][enemyReserved]);
                    out.writeByte(this.enemies[i][enemyDir]);
                    out.writeByte(this.enemies[i][enemyFrame]);
                }
            }

            gauge.setValue(80);
            return buffer.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * In play mode, rebuilds the status strip if needed and eases the camera toward the player. It
     * then draws the background, visible tiles, teleports, enemies, player, falling blocks, status
     * strip and any overlay box. In ending mode it draws the scripted scene in screen coordinates,
     * and a pending fadeOut paints one white frame over either mode.
     */
    protected void paint(Graphics g)
    {
        if (!this.showEnding)
        {
            if (this.repaintStatus)
            {
                this.statusGraphics.setColor(0x00ffffff);
                this.statusGraphics.fillRect(0, 0, this.viewWidth, this.statusHeight);

                // The banner goes on whichever side the options key is on; when that is the left
                // soft key, the numbers are right-aligned instead.
                if (this.optionsKey == this.rightSoftKey)
                {
                    this.statusGraphics.drawImage(this.wordBanner, this.viewWidth - this.wordBanner.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
                }

                if (this.optionsKey == this.leftSoftKey)
                {
                    this.statusGraphics.drawImage(this.wordBanner, 0, 0, Graphics.LEFT | Graphics.TOP);
                }

                int x = 0;

                if (this.optionsKey == this.leftSoftKey)
                {
                    // Right-aligns 11 digits (five for score and two each for lives, coins and
                    // coin total) plus the three labels, each followed by one pixel of space.
                    x = this.viewWidth - (this.digitImages[0].getWidth() + 1) * 11 - (this.livesLabel.getWidth() + 1) - (this.coinsLabel.getWidth() + 1) - (this.coinTotalLabel.getWidth() + 1);
                }

                // Five score digits from the ten-thousands down. A score of 1234 draws 0, 1, 2, 3,
                // 4, and a score of 100000 or more shows only its low five digits.
                int ref = 10000;

                for (int i = 5; i > 0; i--)
                {
                    this.statusGraphics.drawImage(this.digitImages[this.score / ref % 10], x, 1, Graphics.LEFT | Graphics.TOP);
                    ref /= 10;
                    x += this.digitImages[0].getWidth() + 1;
                }

                this.statusGraphics.drawImage(this.livesLabel, x, 0, Graphics.LEFT | Graphics.TOP);
                // Lives and both coin counts show two digits each, so 99 is the largest shown in
                // full. Before each image, x advances by the width of the previous image plus one.
                this.statusGraphics.drawImage(this.digitImages[this.lives / 10 % 10], x += this.livesLabel.getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                this.statusGraphics.drawImage(this.digitImages[this.lives % 10], x += this.digitImages[0].getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                this.statusGraphics.drawImage(this.coinsLabel, x += this.digitImages[0].getWidth() + 1, 0, Graphics.LEFT | Graphics.TOP);
                this.statusGraphics.drawImage(this.digitImages[this.coinsCollected / 10 % 10], x += this.coinsLabel.getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                this.statusGraphics.drawImage(this.digitImages[this.coinsCollected % 10], x += this.digitImages[0].getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                this.statusGraphics.drawImage(this.coinTotalLabel, x += this.digitImages[0].getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                this.statusGraphics.drawImage(this.digitImages[this.coinCount / 10 % 10], x += this.coinTotalLabel.getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                this.statusGraphics.drawImage(this.digitImages[this.coinCount % 10], x += this.digitImages[0].getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                this.repaintStatus = false;
            }

            // Recentres when the player's centre is past the anchor centerX + slideX - camSlideX
            // while the level extends beyond the right edge, or short of it while scrolled. The
            // new offset puts the centre on the anchor, clamped to between -(levelWidth -
            // viewWidth) and 0. For a 320-pixel level on a 176-pixel screen with anchor 88 and
            // centre 300, 88 - 300 = -212 clamps to -144.
            if (this.playerX + this.halfTileWidth > this.centerX + this.slideX - this.camSlideX && this.levelWidth + this.offsetX > this.viewWidth || this.playerX + this.halfTileWidth < this.centerX + this.slideX - this.camSlideX - this.offsetX && this.offsetX < 0)
            {
                this.offsetX = this.centerX + this.slideX - this.camSlideX - (this.playerX + this.halfTileWidth);

                if (this.levelWidth + this.offsetX < this.viewWidth)
                {
                    this.offsetX = -(this.levelWidth - this.viewWidth);
                }
                else if (this.offsetX > 0)
                {
                    this.offsetX = 0;
                }
            }

            if (!this.levelWon && !this.playerDead)
            {
                // camSlide shrinks by a fifth plus one per paint and lands exactly on 0, so 13
                // goes 10, 7, 5, 3, 2, 1, 0. It holds still during a win or death sequence, which
                // freezes the camera's ease.
                if (this.camSlideX > 0)
                {
                    this.camSlideX -= this.camSlideX / 5 + 1;
                }
                else if (this.camSlideX < 0)
                {
                    this.camSlideX += -this.camSlideX / 5 + 1;
                }
            }

            if (this.playerY + this.halfTileHeight > this.centerY + this.slideY - this.camSlideY && this.levelHeight + this.offsetY > this.viewHeight || this.playerY + this.halfTileHeight < this.centerY + this.slideY - this.camSlideY - this.offsetY && this.offsetY < 0)
            {
                this.offsetY = this.centerY + this.slideY - this.camSlideY - (this.playerY + this.halfTileHeight);

                if (this.levelHeight + this.offsetY < this.viewHeight)
                {
                    this.offsetY = -(this.levelHeight - this.viewHeight);
                }
                else if (this.offsetY > 0)
                {
                    this.offsetY = 0;
                }
            }

            if (!this.levelWon && !this.playerDead)
            {
                if (this.camSlideY > 0)
                {
                    this.camSlideY -= this.camSlideY / 5 + 1;
                }
                else if (this.camSlideY < 0)
                {
                    this.camSlideY += -this.camSlideY / 5 + 1;
                }
            }

            g.setColor(0x00eeaa66);
            g.fillRect(0, 0, this.viewWidth, this.viewHeight);
            // One extra column and row plus an inclusive upper bound cover partly visible tiles at
            // both edges. Indices outside the grid, which arise from a centred or scrolled view,
            // are skipped, and code 0 is left as background.
            int visibleCols = this.viewWidth / this.tileWidth + 1;
            int visibleRows = this.viewHeight / this.tileHeight + 1;
            int startCol = -this.offsetX / this.tileWidth;
            int startRow = -this.offsetY / this.tileHeight;

            for (int c = startCol; c <= startCol + visibleCols; c++)
            {
                for (int r = startRow; r <= startRow + visibleRows; r++)
                {
                    if (c >= 0 && r >= 0 && r < this.tileGrid.length && c < this.tileGrid[r].length && this.tileGrid[r][c][0] > 0)
                    {
                        g.drawImage(this.tiles[this.tileGrid[r][c][0]], this.offsetX + c * this.tileWidth, this.offsetY + r * this.tileHeight, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

            // Each one-way entry draws its source cell, so both ends of every pair show the shared
            // animation frame.
            for (int i = 0; i < this.teleports.length; i++)
            {
                g.drawImage(this.teleportImages[this.teleportFrame], this.offsetX + this.teleports[i][0] * this.tileWidth, this.offsetY + this.teleports[i][1] * this.tileHeight, Graphics.LEFT | Graphics.TOP);
            }

            for (int i = 0; i < this.enemies.length; i++)
            {
                if (this.enemies[i] != null)
                {
                    g.drawImage(this.enemyImages[this.enemies[i][enemyDir]][this.enemies[i][enemyFrame]], this.offsetX + this.enemies[i][enemyX], this.offsetY + this.enemies[i][enemyY], Graphics.LEFT | Graphics.TOP);
                }
            }

            g.drawImage(this.playerImages[this.facing][this.animFrame], this.offsetX + this.playerX, this.offsetY + this.playerY, Graphics.LEFT | Graphics.TOP);

            // Falling records also sit in the grid and were drawn above; drawing them again after
            // the player puts a block falling onto the player in front of the sprite.
            for (int i = 0; i < this.fallingBlocks.size(); i++)
            {
                int[] tile = (int[]) this.fallingBlocks.elementAt(i);
                g.drawImage(this.tiles[tile[0]], this.offsetX + tile[1] * this.tileWidth, this.offsetY + tile[2] * this.tileHeight, Graphics.LEFT | Graphics.TOP);
            }

            g.drawImage(this.statusBar, 0, this.viewHeight, Graphics.LEFT | Graphics.TOP);

            // Overlay boxes use the inherited labels: index 0 for stage clear, 1 for game over, 2
            // followed by the one-based level number for the title, and 3 while recording is set.
            // paint passes centerY as the top, so each box hangs down from mid-map.
            if (this.showStageClear)
            {
                this.drawTextBox(g, this.splitLines(this.labels[0]), this.createFont(this.labelFontCodes[0]), true, this.centerX, this.centerY);
            }
            else if (this.showGameOver)
            {
                this.drawTextBox(g, this.splitLines(this.labels[1]), this.createFont(this.labelFontCodes[1]), true, this.centerX, this.centerY);
            }

            if (this.showTitle)
            {
                this.drawTextBox(g, this.splitLines(this.labels[2] + (this.levelNumber + 1)), this.createFont(this.labelFontCodes[2]), true, this.centerX, this.centerY);
            }

            if (this.recording)
            {
                this.drawTextBox(g, this.splitLines(this.labels[3]), this.createFont(this.labelFontCodes[3]), true, this.centerX, this.centerY);
            }
        }
        else
        {
            // Ending mode draws in plain screen coordinates, with no offsets.
            g.drawImage(this.endingBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

            for (int i = 0; i < this.fallers.length; i++)
            {
                g.drawImage(this.tiles[this.fallers[i][0]], this.fallers[i][1], this.fallers[i][2], Graphics.LEFT | Graphics.TOP);
            }

            g.drawImage(this.playerImages[this.facing][this.animFrame], this.playerX, this.playerY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.enemyImages[this.cart[0]][this.cart[1]], this.cart[2], this.cart[3], Graphics.LEFT | Graphics.TOP);

            // Speech tails: a line from above the speaker's centre, rising one tile toward the
            // message box.
            if (this.playerTalks)
            {
                g.drawLine(this.playerX + this.halfTileWidth, this.playerY - this.halfTileHeight, this.playerX + this.tileWidth, this.playerY - this.halfTileHeight - this.tileHeight);
            }

            if (this.cartTalks)
            {
                g.drawLine(this.cart[2] + this.halfTileWidth, this.cart[3] - this.halfTileHeight, this.cart[2], this.cart[3] - this.halfTileHeight - this.tileHeight);
            }

            if (this.messageLines != null)
            {
                this.drawTextBox(g, this.messageLines, this.messageFonts, true, this.messageX, this.messageY);
            }
        }

        // One-shot: the clip is set to the whole screen including the status strip, filled white,
        // and the flag cleared so the next paint is normal.
        if (this.fadeOut)
        {
            g.setColor(0x00ffffff);
            g.setClip(0, 0, this.viewWidth, this.viewHeight + this.statusHeight);
            g.fillRect(0, 0, this.viewWidth, this.viewHeight + this.statusHeight);
            this.fadeOut = false;
        }
    }

    /**
     * Starts a new game thread if none exists or the last one has finished, that is, it is not
     * running, not recording and no longer alive. If the thread is still alive, only running is
     * set, so that loop carries on and no second thread is started.
     */
    public void startThread()
    {
        if (this.gameThread == null || !this.running && !this.recording && !this.gameThread.isAlive())
        {
            this.gameThread = new Thread(this);
            this.running = true;
            this.gameThread.start();
        }
        else if (this.gameThread.isAlive())
        {
            this.running = true;
        }
    }

    /**
     * Clearing running lets run's loop end after its current pass, and clearing moving stops tick
     * work until keyPressed sets it again.
     */
    public void stopThread()
    {
        this.running = false;
        this.moving = false;
    }

    /**
     * The platform calls this when the canvas leaves the screen, and play halts until showNotify
     * starts the thread again.
     */
    public void hideNotify()
    {
        this.stopThread();
    }

    public void showNotify()
    {
        this.startThread();
    }

    /**
     * Switches to the single death frame and sets moving so the tick body runs even with no key
     * held. run then finds playerDead at the end of that tick and takes a life.
     */
    public void onPlayerDied()
    {
        this.vibrate(50, 500);
        this.facing = 4;
        this.animFrame = 0;
        this.playerDead = true;
        this.moving = true;
    }

    /**
     * Moves each live enemy by its velocity, then tests the cell just past its leading edge, taken
     * at the middle of the other axis. Reaching a cell coded 10 or above snaps the enemy back
     * flush against it and picks a new direction from randomBelow(4); a pick that is still blocked
     * is caught again on the next tick. The player dies if their centre lies within the enemy's
     * box.
     */
    private void updateEnemies()
    {
        for (int i = 0; i < this.enemies.length; i++)
        {
            if (this.enemies[i] != null)
            {
                this.enemies[i][enemyX] += this.enemies[i][enemyDx];
                this.enemies[i][enemyY] += this.enemies[i][enemyDy];
                int aheadColumn = 0;
                int aheadRow = 0;

                switch (this.enemies[i][enemyDir])
                {
                    case dirUp:
                        // Up tests the row holding the top edge, and down tests the row holding y
                        // + tileHeight, just below the bottom edge. With 16-pixel tiles, an enemy
                        // at y 21 moving down tests row (21 + 16) / 16 = 2.
                        aheadColumn = (this.enemies[i][enemyX] + this.halfTileWidth) / this.tileWidth;
                        aheadRow = this.enemies[i][enemyY] / this.tileHeight;
                        break;

                    case dirDown:
                        aheadColumn = (this.enemies[i][enemyX] + this.halfTileWidth) / this.tileWidth;
                        aheadRow = (this.enemies[i][enemyY] + this.tileHeight) / this.tileHeight;
                        break;

                    case dirLeft:
                        aheadColumn = this.enemies[i][enemyX] / this.tileWidth;
                        aheadRow = (this.enemies[i][enemyY] + this.halfTileHeight) / this.tileHeight;
                        break;

                    case dirRight:
                        aheadColumn = (this.enemies[i][enemyX] + this.tileWidth) / this.tileWidth;
                        aheadRow = (this.enemies[i][enemyY] + this.halfTileHeight) / this.tileHeight;
                }

                // Snapping uses the blocking cell's index: moving down into row 2 puts y at 2 * 16
                // - 16 = 16, flush above it.
                if (this.tileGrid[aheadRow][aheadColumn][0] >= enemyTileMin)
                {
                    switch (this.enemies[i][enemyDir])
                    {
                        case dirUp:
                            this.enemies[i][enemyY] = aheadRow * this.tileHeight + this.tileHeight;
                            break;

                        case dirDown:
                            this.enemies[i][enemyY] = aheadRow * this.tileHeight - this.tileHeight;
                            break;

                        case dirLeft:
                            this.enemies[i][enemyX] = aheadColumn * this.tileWidth + this.tileWidth;
                            break;

                        case dirRight:
                            this.enemies[i][enemyX] = aheadColumn * this.tileWidth - this.tileWidth;
                    }

                    // Velocity is rebuilt from the speed slot for the new direction, so only one
                    // axis moves.
                    this.enemies[i][enemyDir] = this.randomBelow(4);

                    switch (this.enemies[i][enemyDir])
                    {
                        case dirUp:
                            this.enemies[i][enemyDx] = 0;
                            this.enemies[i][enemyDy] = -this.enemies[i][enemySpeed];
                            break;

                        case dirDown:
                            this.enemies[i][enemyDx] = 0;
                            this.enemies[i][enemyDy] = this.enemies[i][enemySpeed];
                            break;

                        case dirLeft:
                            this.enemies[i][enemyDx] = -this.enemies[i][enemySpeed];
                            this.enemies[i][enemyDy] = 0;
                            break;

                        case dirRight:
                            this.enemies[i][enemyDx] = this.enemies[i][enemySpeed];
                            this.enemies[i][enemyDy] = 0;
                    }
                }

                // The touch test puts the player's centre point against the enemy's full tile box,
                // edges inclusive.
                if (this.playerX + this.halfTileWidth >= this.enemies[i][enemyX] && this.playerX + this.halfTileWidth <= this.enemies[i][enemyX] + this.tileWidth && this.playerY + this.halfTileHeight >= this.enemies[i][enemyY] && this.playerY + this.halfTileHeight <= this.enemies[i][enemyY] + this.tileHeight)
                {
                    this.onPlayerDied();
                }
            }
        }
    }

    /**
     * Game loop on its own thread. While running, it shows the title for two seconds if requested.
     * Then, once a key has set moving and no result box is up, it runs one tick: choose a step at
     * tile boundaries, resolve walls and pushes, move the player with carry-over, handle arrival,
     * move enemies, drop blocks every second tick, repaint synchronously and sleep 66 ms. Cheat
     * codes, a win and a death are handled after the tick, and a win or a death stops the loop and
     * hands control to the command listener.
     */
    public void run()
    {
        while (this.running)
        {
            try
            {
                if (this.showTitle)
                {
                    this.repaint();
                    Thread.sleep(2000L);
                    this.showTitle = false;
                    this.repaint();
                }

                if (!this.showStageClear && !this.showGameOver && this.moving)
                {
                    // teleportFrame cycles through the four portal frames, advancing only on ticks
                    // that run.
                    ++this.teleportFrame;

                    if (this.teleportFrame == this.teleportImages.length)
                    {
                        this.teleportFrame = 0;
                    }

                    // Keys are tested in the order up, down, left, right, so holding two keys
                    // moves only along the first of them in that order.
                    if (this.atTile)
                    {
                        if (this.keyUp)
                        {
                            this.targetTileX = this.tileX;
                            this.targetTileY = this.tileY - 1;

                            if (this.facing != dirUp)
                            {
                                this.facing = dirUp;
                                // When the facing changes, the look-ahead jumps to plus or minus
                                // slideBaseY, and camSlide takes on the same change. The effective
                                // target (slide minus camSlide) is therefore unchanged on this
                                // frame, and the view then eases over as camSlide decays.
                                this.camSlideY = this.slideBaseY - this.slideY + this.camSlideY;
                                this.slideY = this.slideBaseY;
                                this.camSlideX = -this.slideX + this.camSlideX;
                                this.slideX = 0;
                            }
                        }
                        else if (this.keyDown)
                        {
                            this.targetTileX = this.tileX;
                            this.targetTileY = this.tileY + 1;

                            if (this.facing != dirDown)
                            {
                                this.facing = dirDown;
                                this.camSlideY = -this.slideBaseY - this.slideY + this.camSlideY;
                                this.slideY = -this.slideBaseY;
                                this.camSlideX = -this.slideX + this.camSlideX;
                                this.slideX = 0;
                            }
                        }
                        else if (this.keyLeft)
                        {
                            this.targetTileX = this.tileX - 1;
                            this.targetTileY = this.tileY;

                            if (this.facing != dirLeft)
                            {
                                this.facing = dirLeft;
                                // slideBaseX is 0, so facing left or right does not shift the
                                // horizontal anchor, but the vertical look-ahead is cleared and
                                // eased out through camSlideY.
                                this.camSlideX = this.slideBaseX - this.slideX + this.camSlideX;
                                this.slideX = this.slideBaseX;
                                this.camSlideY = -this.slideY + this.camSlideY;
                                this.slideY = 0;
                            }
                        }
                        else if (this.keyRight)
                        {
                            this.targetTileX = this.tileX + 1;
                            this.targetTileY = this.tileY;

                            if (this.facing != dirRight)
                            {
                                this.facing = dirRight;
                                this.camSlideX = -this.slideBaseX - this.slideX + this.camSlideX;
                                this.slideX = -this.slideBaseX;
                                this.camSlideY = -this.slideY + this.camSlideY;
                                this.slideY = 0;
                            }
                        }
                    }

                    int distanceX = 0;
                    int distanceY = 0;

                    // Codes 20 to 39 refuse entry, except that a block (30 to 39) can be pushed
                    // along the player's own row. A refusal resets the target to the current tile,
                    // so the player settles back onto it.
                    if (this.tileGrid[this.targetTileY][this.targetTileX][0] >= 20 && this.tileGrid[this.targetTileY][this.targetTileX][0] < 40)
                    {
                        if (this.tileY != this.targetTileY || this.tileGrid[this.targetTileY][this.targetTileX][0] < 30 || this.tileGrid[this.targetTileY][this.targetTileX][0] >= 40)
                        {
                            this.targetTileX = this.tileX;
                            this.targetTileY = this.tileY;
                        }
                        else
                        {
                            // pushX is the cell beyond the block in the push direction. The push
                            // succeeds only if that cell's code is below 10 and no enemy's centre
                            // lies in it.
                            int pushX = this.targetTileX;

                            if (this.targetTileX - this.tileX > 0)
                            {
                                ++pushX;
                            }
                            else
                            {
                                --pushX;
                            }

                            if (this.tileGrid[this.targetTileY][pushX][0] < 10)
                            {
                                boolean blocked = false;

                                for (int i = 0; i < this.enemies.length; i++)
                                {
                                    if (this.enemies[i] != null && (this.enemies[i][enemyX] + this.halfTileWidth) / this.tileWidth == pushX && (this.enemies[i][enemyY] + this.halfTileHeight) / this.tileHeight == this.targetTileY)
                                    {
                                        blocked = true;
                                    }
                                }

                                if (blocked)
                                {
                                    this.targetTileX = this.tileX;
                                    this.targetTileY = this.tileY;
                                }
                                else
                                {
                                    // The block record moves by reference, so the same array now
                                    // sits in the new cell and may also be in fallingBlocks. The old
                                    // cell gets a fresh empty array rather than being zeroed in
                                    // place, because zeroing would also wipe the record that just
                                    // moved.
                                    this.tileGrid[this.targetTileY][pushX] = this.tileGrid[this.targetTileY][this.targetTileX];
                                    this.tileGrid[this.targetTileY][this.targetTileX] = new int[]
                                    {
                                        cellEmpty
                                    };
                                    // A horizontal push changes only the column, so slot 1 is
                                    // updated and the row slot stays valid.
                                    this.tileGrid[this.targetTileY][pushX][1] = pushX;

                                    // A pushed block with open space, or a falling record, beneath
                                    // it starts falling at once, and moveBlocks then carries it
                                    // down.
                                    if (this.tileGrid[this.targetTileY + 1][pushX][0] < 10 || this.tileGrid[this.targetTileY + 1][pushX][0] >= 30 && this.tileGrid[this.targetTileY + 1][pushX][0] <= 45 && this.tileGrid[this.targetTileY + 1][pushX][3] == 1)
                                    {
                                        this.fallingBlocks.addElement(this.tileGrid[this.targetTileY][pushX]);
                                        this.tileGrid[this.targetTileY][pushX][3] = 1;
                                    }

                                    // The block moves on the tick the step starts, while the
                                    // player still needs several ticks to reach the vacated cell.
                                    distanceX = this.targetTileX * this.tileWidth - this.playerX;
                                    distanceY = this.targetTileY * this.tileHeight - this.playerY;
                                }
                            }
                            else
                            {
                                this.targetTileX = this.tileX;
                                this.targetTileY = this.tileY;
                            }
                        }
                    }
                    else
                    {
                        distanceX = this.targetTileX * this.tileWidth - this.playerX;
                        distanceY = this.targetTileY * this.tileHeight - this.playerY;
                    }

                    // bump carries the overshoot of a step into the next tile when the same
                    // direction key is held and the cell beyond is passable, that is below 20 or
                    // 40 and up. With speed 6 and 16-pixel tiles, a step from x 12 is clamped to 4
                    // with a bump of 2, so the player lands on 16 for arrival handling and ends
                    // the tick at 18.
                    int bumpX = 0;

                    if (distanceX > 0)
                    {
                        this.playerDx = this.moveSpeed;

                        if (this.playerDx > distanceX)
                        {
                            if (this.keyRight && (this.tileGrid[this.targetTileY][this.targetTileX + 1][0] < 20 || this.tileGrid[this.targetTileY][this.targetTileX + 1][0] >= 40))
                            {
                                bumpX = this.playerDx - distanceX;
                            }

                            // Clamping to the distance left makes the player stop exactly on the
                            // tile edge before any bump is added.
                            this.playerDx = distanceX;
                        }
                    }
                    else if (distanceX < 0)
                    {
                        this.playerDx = -this.moveSpeed;

                        if (this.playerDx < distanceX)
                        {
                            if (this.keyLeft && (this.tileGrid[this.targetTileY][this.targetTileX - 1][0] < 20 || this.tileGrid[this.targetTileY][this.targetTileX - 1][0] >= 40))
                            {
                                bumpX = this.playerDx - distanceX;
                            }

                            this.playerDx = distanceX;
                        }
                    }
                    else
                    {
                        this.playerDx = 0;
                    }

                    int bumpY = 0;

                    if (distanceY > 0)
                    {
                        this.playerDy = this.moveSpeed;

                        if (this.playerDy > distanceY)
                        {
                            if (this.keyDown && (this.tileGrid[this.targetTileY + 1][this.targetTileX][0] < 20 || this.tileGrid[this.targetTileY + 1][this.targetTileX][0] >= 40))
                            {
                                bumpY = this.playerDy - distanceY;
                            }

                            this.playerDy = distanceY;
                        }
                    }
                    else if (distanceY < 0)
                    {
                        this.playerDy = -this.moveSpeed;

                        if (this.playerDy < distanceY)
                        {
                            if (this.keyUp && (this.tileGrid[this.targetTileY - 1][this.targetTileX][0] < 20 || this.tileGrid[this.targetTileY - 1][this.targetTileX][0] >= 40))
                            {
                                bumpY = this.playerDy - distanceY;
                            }

                            this.playerDy = distanceY;
                        }
                    }
                    else
                    {
                        this.playerDy = 0;
                    }

                    this.playerX += this.playerDx;
                    this.playerY += this.playerDy;
                    // The animation advances on every tick that runs, even when the step is 0.
                    ++this.animFrame;

                    if (this.animFrame == this.frameCounts[this.facing])
                    {
                        this.animFrame = 0;
                    }

                    // Arrival handling runs on the first tick the player lands exactly on a tile
                    // after having left one; atTile then keeps it from repeating until the player
                    // moves off.
                    if (!this.atTile && this.playerX % this.tileWidth == 0 && this.playerY % this.tileHeight == 0)
                    {
                        // Codes 10 to 19 are dug out on arrival by replacing the cell with a fresh
                        // empty array.
                        if (this.tileGrid[this.targetTileY][this.targetTileX][0] >= 10 && this.tileGrid[this.targetTileY][this.targetTileX][0] < 20)
                        {
                            this.tileGrid[this.targetTileY][this.targetTileX] = new int[]
                            {
                                cellEmpty
                            };
                        }
                        else if (this.tileGrid[this.targetTileY][this.targetTileX][0] >= 40)
                        {
                            // A falling coin that the player walks into leaves fallingBlocks
                            // before triggerTile clears its cell, so moveBlocks does not go on
                            // moving a record that has been taken out of the grid.
                            if (this.tileGrid[this.targetTileY][this.targetTileX][0] < 45 && this.tileGrid[this.targetTileY][this.targetTileX][3] != 0)
                            {
                                this.fallingBlocks.removeElement(this.tileGrid[this.targetTileY][this.targetTileX]);
                            }

                            this.triggerTile(this.targetTileX, this.targetTileY, this.tileGrid[this.targetTileY][this.targetTileX][0]);
                        }

                        // A resting coin directly above the arrival cell starts falling onto the
                        // player, who collects it in moveBlocks, together with any resting blocks
                        // or coins stacked above it. The scan stops above row 0.
                        if (this.targetTileY - 1 >= 0 && this.tileGrid[this.targetTileY - 1][this.targetTileX][0] >= 40 && this.tileGrid[this.targetTileY - 1][this.targetTileX][0] < 45 && this.tileGrid[this.targetTileY - 1][this.targetTileX][3] == 0)
                        {
                            int r = this.targetTileY - 1;

                            while (r > 0 && (this.tileGrid[r][this.targetTileX][0] >= 30 && this.tileGrid[r][this.targetTileX][0] < 45 && this.tileGrid[r][this.targetTileX][3] == 0))
                            {
                                this.fallingBlocks.addElement(this.tileGrid[r][this.targetTileX]);
                                this.tileGrid[r][this.targetTileX][3] = 1;
                                --r;
                            }
                        }

                        // Blocks or coins resting in the column above the tile just left lose
                        // their support once the player steps away, so that stack is set falling,
                        // again stopping above row 0.
                        for (int r = this.tileY - 1; r > 0 && (this.tileGrid[r][this.tileX][0] >= 30 && this.tileGrid[r][this.tileX][0] < 45 && this.tileGrid[r][this.tileX][3] == 0); --r)
                        {
                            this.fallingBlocks.addElement(this.tileGrid[r][this.tileX]);
                            this.tileGrid[r][this.tileX][3] = 1;
                        }

                        // The tile position is taken from the pixel position, so after a teleport
                        // in triggerTile the player's tile becomes the destination.
                        this.tileX = this.playerX / this.tileWidth;
                        this.tileY = this.playerY / this.tileHeight;
                        this.atTile = true;
                    }
                    else if (this.atTile && (this.playerX % this.tileWidth != 0 || this.playerY % this.tileHeight != 0))
                    {
                        this.atTile = false;
                    }

                    // The bump is applied after arrival, so the landing cell is processed before
                    // the player continues into the next one.
                    this.playerX += bumpX;
                    this.playerY += bumpY;
                    this.updateEnemies();

                    for (int i = 0; i < this.enemies.length; i++)
                    {
                        if (this.enemies[i] != null)
                        {
                            ++this.enemies[i][enemyFrame];

                            if (this.enemies[i][enemyFrame] == this.enemyFrameCounts[this.enemies[i][enemyDir]])
                            {
                                this.enemies[i][enemyFrame] = 0;
                            }
                        }
                    }

                    ++this.moveTicks;

                    if (this.moveTicks == 2)
                    {
                        this.moveTicks = 0;
                        this.moveBlocks();
                    }

                    // serviceRepaints waits for paint to finish, so each frame shows this tick's
                    // state before the sleep.
                    this.repaint();
                    this.serviceRepaints();
                    Thread.sleep(66L);

                    // Apply an entered cheat code
                    if (this.enteredCode == 0)
                    {
                        // 99 is the largest value the two-digit lives display shows in full.
                        this.lives = 99;
                        this.repaintStatus = true;
                        this.enteredCode = -1;
                    }

                    // enteredCode values follow the addKeyText order in the constructor.
                    if (this.enteredCode == 1)
                    {
                        this.levelWon = true;
                        this.enteredCode = -1;
                    }

                    // onLevelEnd adds one more level when the level is won, so this skips five
                    // levels in total.
                    if (this.enteredCode == 2)
                    {
                        this.levelNumber += 4;
                        this.levelWon = true;
                        this.enteredCode = -1;
                    }

                    if (this.enteredCode == 3)
                    {
                        // The win branch below tests levelNumber == 11, so this goes straight to
                        // the ending.
                        this.levelNumber = 11;
                        this.levelWon = true;
                        this.enteredCode = -1;
                    }

                    if (this.enteredCode == 4)
                    {
                        // The death branch below subtracts one, reaching 0 and showing game over.
                        this.lives = 1;
                        this.playerDead = true;
                        this.enteredCode = -1;
                    }

                    // A win stops the loop, waits a second, and shows the stage-clear box for
                    // another second. It then plays the ending if the finished level is number 11,
                    // or otherwise fades to white and hands over to onLevelEnd.
                    if (this.levelWon)
                    {
                        this.stopThread();
                        this.repaint();
                        Thread.sleep(1000L);
                        this.showStageClear = true;
                        this.repaint();
                        Thread.sleep(1000L);

                        if (this.levelNumber == 11)
                        {
                            this.playEnding();
                        }
                        else
                        {
                            // The white frame is painted synchronously before the listener takes
                            // over.
                            this.fadeOut = true;
                            this.repaint();
                            this.serviceRepaints();
                            // onLevelEnd advances the level counter because the level is won.
                            this.commandListener.commandAction(this.levelEndCommand, this);
                        }
                    }
                    else if (this.playerDead)
                    {
                        this.stopThread();
                        // Reaching zero lives shows game over for 3 s and exits. Otherwise the
                        // same level is reloaded, because onLevelEnd skips the increment while
                        // playerDead is set.
                        --this.lives;
                        this.repaintStatus = true;
                        this.repaint();
                        Thread.sleep(1000L);

                        if (this.lives == 0)
                        {
                            this.showGameOver = true;
                            this.repaint();
                            Thread.sleep(3000L);
                            this.commandListener.commandAction(this.exitCommand, this);
                        }
                        else
                        {
                            this.commandListener.commandAction(this.levelEndCommand, this);
                        }
                    }
                }
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    /**
     * Runs the scripted ending on the game thread after the last level, updating the showEnding
     * state that paint draws. The player walks to the centre and speaks, the cart drives in, the
     * player jumps while five coins fly out, and the cart sweeps across, lifting away each coin it
     * passes. The two then trade lines, and the player walks off before a closing message and
     * exitCommand. Each frame is a repaint followed by a 66 ms sleep, and each message stays for
     * three seconds.
     */
    private void playEnding()
    {
        try
        {
            this.showEnding = true;
            this.playerTalks = false;
            this.cartTalks = false;
            // Each faller starts centred on the ground line, two tiles above the bottom, with a
            // horizontal speed from -2 to 2 and an upward speed of 8. Tile codes 40 to 44 give one
            // of each coin image.
            this.fallers = new int[5][5];

            for (int i = 0; i < this.fallers.length; i++)
            {
                this.fallers[i][0] = 40 + i;
                this.fallers[i][1] = this.centerX - this.halfTileWidth;
                this.fallers[i][2] = this.viewHeight + this.statusHeight - this.tileHeight * 2;
                this.fallers[i][3] = -2 + i;
                this.fallers[i][4] = -8;
            }

            // The cart starts at the right edge on the same ground line, facing left and moving 8
            // pixels per frame.
            this.cart = new int[]
            {
                dirLeft, 0, this.viewWidth, this.viewHeight + this.statusHeight - this.tileHeight * 2, -8, 0
            };
            this.messageLines = null;
            this.playerX = 0;
            this.playerY = this.viewHeight + this.statusHeight - this.tileHeight * 2;
            this.facing = dirRight;

            // The player walks in at 3 pixels per frame until their centre reaches the screen
            // centre.
            while (this.playerX + this.halfTileWidth < this.centerX)
            {
                this.repaint();
                Thread.sleep(66L);
                this.playerX += 3;
                ++this.animFrame;

                if (this.animFrame == this.frameCounts[this.facing])
                {
                    this.animFrame = 0;
                }
            }

            this.messageLines = this.splitLines(this.labels[5]);
            // Four fonts, one per message line, so labels 5 to 14 can hold at most four
            // comma-separated lines.
            this.messageFonts = new Font[]
            {
                this.createFont(this.labelFontCodes[5]), this.createFont(this.labelFontCodes[6]), this.createFont(this.labelFontCodes[7]), this.createFont(this.labelFontCodes[8])
            };
            this.messageX = this.centerX;
            // The box starts three font heights plus a tile and a half above the player's top.
            this.messageY = this.playerY - this.halfTileHeight - this.tileHeight - this.messageFonts[0].getHeight() * 3;
            this.playerTalks = true;
            this.animFrame = 1;
            this.repaint();
            Thread.sleep(3000L);
            this.messageLines = this.splitLines(this.labels[6]);
            this.repaint();
            Thread.sleep(3000L);
            this.messageLines = this.splitLines(this.labels[7]);
            this.repaint();
            Thread.sleep(3000L);
            this.messageLines = null;
            this.playerTalks = false;

            // The cart drives left until its left edge reaches the player's right edge.
            while (this.playerX + this.tileWidth < this.cart[2])
            {
                this.cart[2] += this.cart[4];
                ++this.cart[1];

                if (this.cart[1] == this.enemyImages[this.cart[0]].length)
                {
                    this.cart[1] = 0;
                }

                this.repaint();
                Thread.sleep(66L);
            }

            this.messageLines = this.splitLines(this.labels[8]);
            this.messageY = this.playerY - this.halfTileHeight - this.tileHeight - this.messageFonts[0].getHeight();
            this.playerTalks = true;
            this.facing = dirDown;
            this.playerDx = -3;
            this.playerDy = -8;

            while (true)
            {
                this.messageX += this.playerDx;
                this.messageY += this.playerDy;
                this.playerX += this.playerDx;
                this.playerY += this.playerDy;
                ++this.playerDy;
                ++this.animFrame;

                if (this.animFrame == this.frameCounts[this.facing])
                {
                    this.animFrame = 0;
                }

                for (int i = 0; i < this.fallers.length; i++)
                {
                    this.fallers[i][1] += this.fallers[i][3];
                    this.fallers[i][2] += this.fallers[i][4];
                    ++this.fallers[i][4];
                }

                this.repaint();
                Thread.sleep(66L);

                // Landing: playerY is back at its start value, two tiles above the bottom.
                if (this.playerY + this.tileHeight * 2 >= this.viewHeight + this.statusHeight)
                {
                    this.messageLines = null;
                    this.playerTalks = false;

                    // The cart keeps driving left until it passes the leftmost coin.
                    while (this.cart[2] > this.fallers[0][1])
                    {
                        this.cart[2] += this.cart[4];
                        ++this.cart[1];

                        if (this.cart[1] == this.enemyImages[this.cart[0]].length)
                        {
                            this.cart[1] = 0;
                        }

                        this.repaint();
                        Thread.sleep(66L);
                    }

                    // Negating the speed turns the cart, which then drives right past the
                    // rightmost coin, moving each coin it passes to just above the top edge.
                    this.cart[0] = dirRight;
                    this.cart[4] = -this.cart[4];

                    while (this.cart[2] < this.fallers[4][1])
                    {
                        this.cart[2] += this.cart[4];
                        ++this.cart[1];

                        if (this.cart[1] == this.enemyImages[this.cart[0]].length)
                        {
                            this.cart[1] = 0;
                        }

                        for (int i = 0; i < this.fallers.length; i++)
                        {
                            if (this.cart[2] > this.fallers[i][1])
                            {
                                this.fallers[i][2] = -this.tileHeight;
                            }
                        }

                        this.repaint();
                        Thread.sleep(66L);
                    }

                    // The cart faces back left, holding frame 1 while it speaks, and the message
                    // is recentred above it.
                    this.cart[0] = dirLeft;
                    this.cart[1] = 1;
                    this.messageLines = this.splitLines(this.labels[9]);
                    this.messageX = this.centerX;
                    this.messageY = this.cart[3] - this.halfTileHeight - this.tileHeight - this.messageFonts[0].getHeight() * 3;
                    this.cartTalks = true;
                    this.repaint();
                    Thread.sleep(3000L);
                    this.messageLines = this.splitLines(this.labels[10]);
                    this.repaint();
                    Thread.sleep(3000L);
                    this.messageLines = this.splitLines(this.labels[11]);
                    this.repaint();
                    Thread.sleep(3000L);
                    this.facing = dirRight;
                    this.playerDx = 8;
                    this.messageLines = this.splitLines(this.labels[12]);
                    this.playerTalks = true;
                    this.cartTalks = false;
                    this.repaint();
                    Thread.sleep(3000L);
                    this.messageLines = this.splitLines(this.labels[13]);
                    this.repaint();
                    Thread.sleep(3000L);
                    this.messageLines = this.splitLines(this.labels[14]);
                    // The second message line of label 14 sizes this offset, so that label needs
                    // at least two lines. Player, box and cart then move right 8 pixels per frame
                    // until the left edge of the first line is 10 pixels past the right side of
                    // the screen.
                    this.messageX = this.playerX + this.messageFonts[0].stringWidth(this.messageLines[1]) / 2;
                    this.cart[0] = dirRight;

                    while (this.messageX - 10 - this.messageFonts[0].stringWidth(this.messageLines[0]) / 2 < this.viewWidth)
                    {
                        this.messageX += this.playerDx;
                        this.playerX += this.playerDx;
                        ++this.animFrame;

                        if (this.animFrame == this.frameCounts[this.facing])
                        {
                            this.animFrame = 0;
                        }

                        this.cart[2] += this.cart[4];
                        ++this.cart[1];

                        if (this.cart[1] == this.enemyImages[this.cart[0]].length)
                        {
                            this.cart[1] = 0;
                        }

                        this.repaint();
                        Thread.sleep(66L);
                    }

                    Thread.sleep(1000L);
                    // Labels 15 and 16 are joined with a comma so splitLines gives two lines, each
                    // with its own font.
                    this.messageLines = this.splitLines(this.labels[15] + "," + this.labels[16]);
                    this.messageFonts = new Font[]
                    {
                        this.createFont(this.labelFontCodes[15]), this.createFont(this.labelFontCodes[16])
                    };
                    this.messageX = this.centerX;
                    this.messageY = this.centerY - this.createFont(this.labelFontCodes[15]).getHeight();
                    this.repaint();
                    Thread.sleep(3000L);
                    this.commandListener.commandAction(this.exitCommand, this);
                    break;
                }
            }
        }
        catch (InterruptedException ex)
        {
        }
    }

    /**
     * Applies the effect of the cell at column x, row y with code tile, when reached by the player
     * or by a falling coin. A teleport spins the player and moves them to the paired cell. Any
     * other code clears the cell, a coin adds to the count and score and may open the exit, and
     * code 49 wins the level.
     */
    private void triggerTile(int x, int y, int tile)
    {
        if (tile == 48)
        {
            for (int i = 0; i < this.teleports.length; i++)
            {
                // Only an entry whose source matches is used, so a 48 cell with no entry does
                // nothing and is not cleared.
                if (x == this.teleports[i][0] && y == this.teleports[i][1])
                {
                    try
                    {
                        // Seven quarter turns at 100 ms each, cycling up, right, down, left, end
                        // facing down (6 % 4 = 2). The game thread sleeps meanwhile, so enemies
                        // and blocks wait.
                        for (int j = 0; j < 7; j++)
                        {
                            switch (j % 4)
                            {
                                case 0:
                                    this.facing = dirUp;
                                    break;

                                case 1:
                                    this.facing = dirRight;
                                    break;

                                case 2:
                                    this.facing = dirDown;
                                    break;

                                case 3:
                                    this.facing = dirLeft;
                            }

                            this.repaint();
                            Thread.sleep(100L);
                        }

                        // The target is set too, so the caller's tile update and the next tick's
                        // distance both use the destination. The destination teleport is not
                        // triggered, because arrival handling waits until the player has left a
                        // tile.
                        this.playerX = this.teleports[i][2] * this.tileWidth;
                        this.playerY = this.teleports[i][3] * this.tileHeight;
                        this.targetTileX = this.teleports[i][2];
                        this.targetTileY = this.teleports[i][3];

                        for (int j = 0; j < 7; j++)
                        {
                            switch (j % 4)
                            {
                                case 0:
                                    this.facing = dirUp;
                                    break;

                                case 1:
                                    this.facing = dirRight;
                                    break;

                                case 2:
                                    this.facing = dirDown;
                                    break;

                                case 3:
                                    this.facing = dirLeft;
                            }

                            this.repaint();
                            Thread.sleep(100L);
                        }
                    }
                    catch (InterruptedException ex)
                    {
                    }

                    return;
                }
            }
        }
        else
        {
            // Every non-teleport trigger empties the cell with a fresh array instead of changing
            // the record in place.
            this.tileGrid[y][x] = new int[]
            {
                cellEmpty
            };

            if (tile >= 40 && tile < 45)
            {
                ++this.coinsCollected;
                // Each coin scores 10 times (difficulty + 1), so 10, 20 or 30 for difficulty 0, 1
                // or 2.
                this.score += 10 * (this.difficulty + 1);
                this.repaintStatus = true;

                // Taking the last coin puts code 49 in the cell loadLevel recorded as the exit,
                // which the player can then enter.
                if (this.coinsCollected >= this.coinCount)
                {
                    this.tileGrid[this.exitY][this.exitX] = new int[]
                    {
                        49
                    };
                }
            }
            else if (tile == 49)
            {
                this.levelWon = true;
            }
        }
    }

    /**
     * Advances each record in fallingBlocks by one cell. A record with open space below falls,
     * crushing an enemy centred there, while one about to fall onto the player is collected if it
     * is a coin or kills the player otherwise. A record resting on a still block or coin rolls
     * right if it can, else left, and otherwise lands unless what lies beneath is itself falling,
     * in which case it stays listed and waits.
     */
    private void moveBlocks()
    {
        if (this.fallingBlocks.size() > 0)
        {
            // The player and enemies are located by their centre pixel, so someone mid-step counts
            // in the cell their centre is in.
            int playerTileX = (this.playerX + this.halfTileWidth) / this.tileWidth;
            int playerTileY = (this.playerY + this.halfTileHeight) / this.tileHeight;

            for (int p = 0; p < this.fallingBlocks.size(); p++)
            {
                int[] block = (int[]) this.fallingBlocks.elementAt(p);
                boolean enemyOnLeft = false;
                boolean enemyOnRight = false;

                // enemyOnLeft and enemyOnRight keep a block from rolling into an enemy beside it.
                for (int i = 0; i < this.enemies.length; i++)
                {
                    if (this.enemies[i] != null)
                    {
                        int enemyTileX = (this.enemies[i][enemyX] + this.halfTileWidth) / this.tileWidth;
                        int enemyTileY = (this.enemies[i][enemyY] + this.halfTileHeight) / this.tileHeight;

                        if (enemyTileX == block[1] - 1 && enemyTileY == block[2])
                        {
                            enemyOnLeft = true;
                        }
                        else if (enemyTileX == block[1] + 1 && enemyTileY == block[2])
                        {
                            enemyOnRight = true;
                        }
                    }
                }

                if (this.tileGrid[block[2] + 1][block[1]][0] < 10)
                {
                    // The block falls unless the player is in the same column and in the block's
                    // own row or the row below.
                    if (block[1] != playerTileX || block[2] != playerTileY && block[2] + 1 != playerTileY)
                    {
                        for (int i = 0; i < this.enemies.length; i++)
                        {
                            // A fall crushes at most one enemy and scores 20 times (difficulty +
                            // 1).
                            if (this.enemies[i] != null && block[1] == (this.enemies[i][enemyX] + this.halfTileWidth) / this.tileWidth && block[2] + 1 == (this.enemies[i][enemyY] + this.halfTileHeight) / this.tileHeight)
                            {
                                this.enemies[i] = null;
                                this.score += 20 * (this.difficulty + 1);
                                this.repaintStatus = true;
                                break;
                            }
                        }

                        // The record itself moves down one cell, and since fallingBlocks holds the
                        // same array, incrementing slot 2 keeps both in step.
                        this.tileGrid[block[2] + 1][block[1]] = this.tileGrid[block[2]][block[1]];
                        this.tileGrid[block[2]][block[1]] = new int[]
                        {
                            cellEmpty
                        };
                        ++block[2];
                    }
                    else
                    {
                        // p-- keeps the loop on the element that slides into this index after
                        // removal.
                        this.fallingBlocks.removeElementAt(p--);

                        // A coin landing on the player is collected through triggerTile at its
                        // cell, while a block stops with its flag cleared and the player dies.
                        if (block[0] >= 40)
                        {
                            this.triggerTile(block[1], block[2], block[0]);
                        }
                        else
                        {
                            this.tileGrid[block[2]][block[1]][3] = 0;
                            this.onPlayerDied();
                        }
                    }
                }
                else if (this.tileGrid[block[2] + 1][block[1]][0] >= 30 && this.tileGrid[block[2] + 1][block[1]][0] < 45 && this.tileGrid[block[2] + 1][block[1]][3] == 0 && (playerTileX != block[1] + 1 || playerTileY != block[2]) && this.tileGrid[block[2]][block[1] + 1][0] < 10 && this.tileGrid[block[2] + 1][block[1] + 1][0] < 10 && !enemyOnRight)
                {
                    // Rolls right when resting on a still block or coin, the player is not beside
                    // it on the right, and both the right cell and the cell below that are open.
                    // The record stays listed and falls from its new column on the next pass.
                    this.tileGrid[block[2]][block[1] + 1] = this.tileGrid[block[2]][block[1]];
                    this.tileGrid[block[2]][block[1]] = new int[]
                    {
                        cellEmpty
                    };
                    ++block[1];
                }
                else if (this.tileGrid[block[2] + 1][block[1]][0] >= 30 && this.tileGrid[block[2] + 1][block[1]][0] < 45 && this.tileGrid[block[2] + 1][block[1]][3] == 0 && (playerTileX != block[1] - 1 || playerTileY != block[2]) && this.tileGrid[block[2]][block[1] - 1][0] < 10 && this.tileGrid[block[2] + 1][block[1] - 1][0] < 10 && !enemyOnLeft)
                {
                    // The same roll to the left, tried only when rolling right is not possible.
                    this.tileGrid[block[2]][block[1] - 1] = this.tileGrid[block[2]][block[1]];
                    this.tileGrid[block[2]][block[1]] = new int[]
                    {
                        cellEmpty
                    };
                    --block[1];
                }
                else if (this.tileGrid[block[2] + 1][block[1]][0] < 30 || this.tileGrid[block[2] + 1][block[1]][0] >= 45 || this.tileGrid[block[2] + 1][block[1]][3] == 0)
                {
                    // Landed on something that is not falling, so the record leaves the list and
                    // its flag returns to 0. When the cell below holds a falling record, no branch
                    // applies and the block waits another pass.
                    this.vibrate(50, 100);
                    this.fallingBlocks.removeElementAt(p--);
                    this.tileGrid[block[2]][block[1]][3] = 0;
                }
            }
        }
    }

    /**
     * Matches the guard in keyPressed: input is refused during the title, a win or a death.
     */
    public boolean isKeyAccepted()
    {
        return !this.levelWon && !this.playerDead && !this.showTitle;
    }

    /**
     * The Canvas UP, LEFT, RIGHT and DOWN game actions, or else the keypad keys 2, 4, 6 and 8, move.
     */
    public void keyPressed(int key)
    {
        // super.keyPressed runs first for every key, before the state guard.
        super.keyPressed(key);

        if (!this.levelWon && !this.playerDead && !this.showTitle)
        {
            // moving starts the tick body in run on the first accepted press and stays set until
            // stopThread.
            this.moving = true;

            // Game actions are tried first, and keypad 2, 4, 6 and 8 are the fallback for keys
            // that map to no direction action.
            switch (this.getGameAction(key))
            {
                case UP:
                    this.keyUp = true;
                    break;

                case LEFT:
                    this.keyLeft = true;
                    break;

                case RIGHT:
                    this.keyRight = true;
                    break;

                case DOWN:
                    this.keyDown = true;
                    break;

                default:
                    switch (key)
                    {
                        case KEY_NUM2:
                            this.keyUp = true;
                            break;

                        case KEY_NUM4:
                            this.keyLeft = true;
                            break;

                        case KEY_NUM6:
                            this.keyRight = true;
                            break;

                        case KEY_NUM8:
                            this.keyDown = true;
                    }
            }
        }

        // Every press, accepted or not, overwrites enteredCode, so run acts only on a match left
        // by the latest press.
        this.enteredCode = this.matchKey(key);
    }

    /**
     * Releases are not guarded by game state, so a direction held through a title or a death is
     * still cleared.
     */
    public void keyReleased(int key)
    {
        switch (this.getGameAction(key))
        {
            case UP:
                this.keyUp = false;
                break;

            case LEFT:
                this.keyLeft = false;
                break;

            case RIGHT:
                this.keyRight = false;
                break;

            case DOWN:
                this.keyDown = false;
                break;

            default:
                switch (key)
                {
                    case KEY_NUM2:
                        this.keyUp = false;
                        break;

                    case KEY_NUM4:
                        this.keyLeft = false;
                        break;

                    case KEY_NUM6:
                        this.keyRight = false;
                        break;

                    case KEY_NUM8:
                        this.keyDown = false;
                }
        }
    }

    /**
     * Splits on every comma, with no escaping. "Stage,Clear" gives two lines, a text without
     * commas gives one, and "a,,b" gives three with an empty middle line; the array is sized by
     * counting commas first.
     */
    public String[] splitLines(String text)
    {
        int count = 0;

        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == ',')
            {
                ++count;
            }
        }

        String[] arr = new String[count + 1];

        for (int i = 0; i < count; i++)
        {
            arr[i] = text.substring(0, text.indexOf(','));
            text = text.substring(text.indexOf(',') + 1);
        }

        arr[count] = text;
        return arr;
    }

    /**
     * Applies the one font to every line by filling an array of the line count.
     */
    public void drawTextBox(Graphics g, String[] lines, Font font, boolean border, int centerX, int top)
    {
        Font[] array = new Font[lines.length];

        for (int i = 0; i < array.length; i++)
        {
            array[i] = font;
        }

        this.drawTextBox(g, lines, array, border, centerX, top);
    }

    /**
     * The box is centred on centerX and starts at top. The font array needs one entry per line.
     */
    private void drawTextBox(Graphics g, String[] lines, Font[] font, boolean border, int centerX, int top)
    {
        // Box width is the widest line and height the sum of line heights, so three lines of a
        // 12-pixel font make a 36-pixel text block, with the box starting 2 pixels above top.
        int width = 0;
        int y = 0;
        int height = 0;

        for (int i = 0; i < lines.length; i++)
        {
            width = Math.max(font[i].stringWidth(lines[i]), width);
            height += font[i].getHeight();
        }

        // White fill, then black text, each line centred on centerX and stacked down from top.
        g.setColor(0x00ffffff);
        g.fillRect(centerX - width / 2 - 2, top - 2, width + 2, height + 2);
        g.setColor(0);

        for (int i = 0; i < lines.length; i++)
        {
            g.setFont(font[i]);
            g.drawString(lines[i], centerX, y + top, Graphics.TOP | Graphics.HCENTER);
            y += font[i].getHeight();
        }

        // The outline uses the same rectangle as the fill.
        if (border)
        {
            g.drawRect(centerX - width / 2 - 2, top - 2, width + 2, height + 2);
        }
    }
}
