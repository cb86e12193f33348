/*
 * Runs a grid-claiming game on a 128x128 canvas, with all state held in static fields. A game
 * thread loops in run(): updateState advances the current screen, processKeyBuffer replays key
 * presses queued by the UI thread, and repaintNow paints synchronously. state (1 loading, 2
 * splash, 3 menu, 4 play), and then subState or phase, choose which update, draw and key handlers
 * run. The board is a 22x22 array of cell flag bytes: the player draws edges from the border into
 * open cells, and completeFill closes the loop with traceLine, fills one side and bakes the result
 * into an offscreen image through drawGrid. Progress and the high score persist in one record,
 * written by saveRecord and read by loadGame in a fixed field order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all code is static and reaches the Canvas through instance, which the constructor sets.
 * startThread, repaintNow, toGameAction and loadSound all use it, so the constructor must run
 * before any of them.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
  static GameCanvas instance;
  static AppMidlet midlet;
  /**
   * run() keeps looping while this is non-null, so setting it to null ends the loop after the
   * current pass.
   */
  static Thread gameThread;
  /**
   * When false, run() only drains the key buffer and skips updates and repaints.
   */
  static boolean running=true;
  /**
   * Set by hideNotify on the UI thread and consumed at the start of updateState, so the switch to
   * the menu happens on the game thread between frames.
   */
  static boolean pausePending=false;
  /**
   * Minimum length of a frame in milliseconds. At 100 ms, 20 frames take about two seconds, which
   * sets the pace of every frame-counted timer below.
   */
  static long frameDelay=100L;
  static Graphics graphics;
  /**
   * Starts at 2 so the splash shows first; endSplash moves to 1 (loading), and loadNextAsset moves
   * to 3 (menu).
   */
  static int state=2;
  /**
   * Incremented once per running frame from thread start. The blink, spawn, splash and prompt
   * timings all take it modulo some period.
   */
  static int frameCount;
  static Random random=new Random();
  static int ACTION_LEFT=0;
  static int ACTION_RIGHT=1;
  static int ACTION_UP=2;
  static int ACTION_DOWN=3;
  static int ACTION_FIRE=4;
  /**
   * Held state per ACTION_* index, set on press and cleared on release by setKeyState. updatePlay
   * polls it, so a held direction moves the cursor every frame.
   */
  static boolean[] actionPressed={false,false,false,false,false};
  static int KEY_BUFFER_SIZE=32;
  /**
   * Presses are queued here by keyPressed on the UI thread and drained each frame by
   * processKeyBuffer. Both sides lock the array itself, and presses beyond 32 in one frame are
   * dropped.
   */
  static int[] keyBuffer=new int[KEY_BUFFER_SIZE];
  static int keyCount=0;
  /**
   * keyCode and gameAction hold the press being dispatched. processKeyBuffer sets both before each
   * handler call, and the handlers read them instead of taking parameters.
   */
  static int keyCode=0;
  static int gameAction=0;
  // Pseudo game actions reported for the soft keys
  static final int ACTION_SOFT_LEFT=10000;
  static final int ACTION_SOFT_RIGHT=10001;


  static Font smallFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  static Font textFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
  /**
   * Laid-out lines of the scrolling text. layoutText adds to it lazily, only as many lines as the
   * current scroll position needs.
   */
  static Vector lines=null;
  /**
   * Pixel offset of the text: the first line is drawn at y = -scrollOffset, so -128 puts it at the
   * bottom edge and larger values scroll it up.
   */
  static int scrollOffset;
  /**
   * Height in pixels of the lines laid out so far. It grows as layoutText adds lines, and
   * auto-scrolling ends once scrollOffset passes it.
   */
  static int scrollLimit;
  static int lineHeight;
  static boolean scrollActive;
  static int textLength;
  static String text;
  static StringBuffer currentLine;
  static StringBuffer wordBuffer;
  static int currentLineWidth;
  static int textPos;
  static int spaceWidth;
  static boolean textFinished;

  //-----------------------------------------------------------------

  static int spareCounter=0;
  /**
   * Next index into images for the loading pass; drawLoadingScreen also reads it to size the
   * progress bar.
   */
  static int loadIndex=0;
  /**
   * Quarter-wave sine in 16.16 fixed point: 65 entries for angles 0..64, where 64 is a quarter
   * turn and 65536 is 1.0. sine() folds the other three quarters onto this table.
   */
  static int[] sineTable={
    0,1608,3215,4821,6423,8022,9615,11203,12785,14358,15923,17478,
    19023,20557,22077,23585,25079,26557,28019,29465,30892,32301,
    33691,35060,36409,37735,39039,40319,41574,42805,
    44010,45189,46340,47463,48558,49623,50659,51664,
    52638,53580,54490,55367,56211,57021,57796,58537,
    59243,59913,60546,61144,61704,62227,62713,63161,
    63571,63943,64276,64570,64826,65042,65220,65358,
    65456,65516,65536
  };
  /**
   * Whether a game is in progress. It is saved with the record, makes Continue the default menu
   * entry and gates moving onto it.
   */
  static boolean hasSavedGame;
  static int hiScore;
  static boolean newHiScore;
  static int moveDir;
  /**
   * Board origin in pixels. With boardX and boardY at -2, grid point (i,j) sits at (-2+6i, -2+6j),
   * so points run from -2 to 124 on each axis.
   */
  static int boardX=-2;
  static int boardY=-2;
  static int boardPadBottom=-2;
  /**
   * HUD row for the bonus icons: boardY+3 = 1.
   */
  static final int statusY=boardY+3;
  static int barX=25;
  static int barY=1;
  static int hudMargin=5;
  static int scoreX=125;
  static int scoreY=6;
  static int livesX=12;
  static int livesY=6;
  static int levelArtOffsetX=2;
  static int levelArtOffsetY=2;
  static int spareOffset=4;
  static int maxLives=5;
  static int spareSize=25;
  /**
   * (128-2*(-2))/22 = 132/22 = 6 pixels per cell; cellHeight works out the same, (128-(-4))/22 =
   * 6.
   */
  static int cellWidth=(128-2*boardX)/22;
  static int cellHeight=(128-(boardY+boardPadBottom))/22;
  /**
   * 22*22 cells; also the divisor for the score and the progress bar.
   */
  static int totalCells=484;
  /**
   * The outer ring of a 22x22 grid is 4*22-4 = 84 cells, which initGrid fills. Progress and the
   * 70% goal count only the cells claimed beyond these.
   */
  static int startFilled=84;
  /**
   * Toggled every 30 frames in updatePlay. Bonus cells are drawn only while it is true, and a
   * bonus claimed while it is false gives nothing.
   */
  static boolean blinkOn;
  static final int MAX_SHOTS=15;
  static Random rng2=new Random();
  /**
   * Offscreen 128x128 image holding the background, the level art in filled cells and the baked
   * border. buildLevelImage recreates it, and drawGrid and drawFilled update it in place.
   */
  static Image levelImage;
  static Graphics levelGraphics;
  static int frameTick;
  static int unusedCounter=0;
  /**
   * Explosion frame, 0..8, advanced once per frame by updateExplosion; drawExplosion uses it to
   * pick a 24-pixel column of the strip.
   */
  static int explosionFrame=0;
  /**
   * Frames spent on the result screen; after a win it moves to the continue prompt when this
   * reaches a multiple of 10.
   */
  static int resultFrames=0;
  static int pendingReset=0;
  static int levelIndex;
  static int livesLeft;
  static int score;
  static int cursorX;
  static int cursorY;
  static int drawMode;
  static int drawStartX;
  static int drawStartY;
  static int filledCount;
  /**
   * Bonus timers counted in frames: freezeTimer halts enemies, shootingTimer enables firing,
   * speedTimer doubles cursor steps, and stunTimer only times its HUD icon.
   */
  static int freezeTimer;
  static int shootingTimer;
  static int speedTimer;
  static int stunTimer;
  /**
   * True while the shooting bonus lets FIRE launch bullets. updatePlay sets it from shootingTimer
   * every frame, and updateShots clears it when no bullet is in flight.
   */
  static boolean shotsActive;
  /**
   * min(6,6) = 6: the largest per-axis enemy speed in pixels per frame.
   */
  static int maxSpeed=Math.min(cellWidth,cellHeight);
  /**
   * loadLevelConfig sets this to 0 or 6 for each level.
   */
  static int tailLength=2;
  /**
   * Frame periods for re-rolling the boss's velocity (turnInterval) and for aiming it at the
   * cursor (aimInterval).
   */
  static int turnInterval;
  static int aimInterval;
  /**
   * Boss movement: 1 straight bounce, 2 random re-roll, 3 homing; taken from levelConfig column 2.
   */
  static int patternType;
  /**
   * The boss's collision box is hitRadius+5 = 15 pixels on each axis around the cursor; tail
   * segments and small enemies use hitSize+5 = 10, and bullets hit within hitSize = 5.
   */
  static int hitRadius=10;
  static int hitSize=5;
  /**
   * Most empty small-enemy slots refilled by one spawnExtraEnemies call.
   */
  static int maxSpawns=2;
  static int spawnInterval=30;
  /**
   * shotCount is the number of boss shot slots in use on this level. shotsSpawned counts shots
   * launched in the current volley, and a volley ends when it drops back to 0.
   */
  static int shotCount;
  static int shotsSpawned;
  static int volleyType;
  /**
   * Boss sprite index, set by loadLevelConfig to the tailed or the plain boss image.
   */
  static int bossImageIndex;
  //-----------------------------------------------------------------
  static int phase=1;
  /**
   * Glyph sheet for drawChar: 12x16 cells, ten per row, with letters and digits in the rows at y
   * 0..48 and accent marks in the row at y 64.
   */
  static Image fontImage;
  static final int IMG_LOGO=0;
  static final int IMG_DIGITS=1;
  static final int IMG_MENU_ICON=2;
  static final int IMG_MENU_BAR=3;
  static final int IMG_HERO=4;
  static final int IMG_FONT=5;
  static final int IMG_SMALL_ENEMY=6;
  static final int IMG_TAILED_BOSS=7;
  static final int IMG_TAIL=8;
  static final int IMG_BOSS=9;
  static final int IMG_ENEMY_SHOT=10;
  /**
   * Per-level art: backgrounds at 11..16 and foregrounds at 17..22, indexed by levelIndex 0..5.
   */
  static final int IMG_BG_LEVEL_START=11;
  static final int IMG_FG_LEVEL_START=17;
  static final int IMG_HERO_HOLLOW=23;
  static final int IMG_GAME_BG=24;
  static final int IMG_MENU_BG=25;
  static final int IMG_BONUS0=26;
  static final int IMG_BONUS1=27;
  static final int IMG_BONUS2=28;
  /**
   * Four bonus icons at 29..32, one per bonus type 0..3, which is why IMG_BULLET is 33.
   */
  static final int IMG_BONUS_ICON=29;
  static final int IMG_BULLET=33;
  static final int IMG_EXPLOSION=34;
  static final int IMG_BAR_EMPTY=35;
  static final int IMG_BAR_FULL=36;
  static final int TOTAL_IMAGES=37;
  static Image[] images=new Image[TOTAL_IMAGES];
  static String[] imageNames=new String[TOTAL_IMAGES];
  /**
   * Load class per image. Classes 1 and 3 are loaded by the loading pass, class 2 by
   * loadMenuImages and class 4 by buildLevelImage. Class 1 is dropped by both of the latter, class
   * 2 by buildLevelImage, and class 4 by loadMenuImages and, apart from the current level's pair,
   * by buildLevelImage; class 3 is kept.
   */
  static int[] imageTypes=new int[TOTAL_IMAGES];
  static int menuIconX=64;
  /**
   * Entries 0..2 form the left column (Continue, sound, Help) and 3..5 the right (Play, high
   * score, Exit). drawMenu and handleMenuKey take the column from selection<3 and the row from
   * selection%3.
   */
  static int menuSelection=0;
  static int menuIconY=74;
  static int menuBarY=44;
  static int menuBarHeight=20;
  static int menuContinueX=25;
  static int menuContinueY=44;
  static int menuPlayX=100;
  static int menuPlayY=44;
  static int menuSoundX=25;
  static int menuSoundY=66;
  static int menuHiscoreX=105;
  static int menuHiscoreY=66;
  static int menuExitX=100;
  static int menuExitY=88;
  static int menuHelpX=25;
  static int menuHelpY=88;
  static Image logoImage;
  static Font menuFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  /**
   * Glyph order in the font sheet: index k is at column k%10, row k/10.
   */
  static String charSet="ABCDEFGHIJKLMNOPQRSTUVWXYZ,.?!0123456789";
  /**
   * Accent glyph column for each character of the accent string in drawChar, entry by entry in the
   * same order; 46 entries for 46 characters.
   */
  static final int[] accentTable={0,0,0,0,0,1,2,1,1,1,1,1,0,4,4,4,0,3,3,1,
                                  2,1,5,0,0,0,0,0,1,2,1,1,1,1,1,0,4,4,4,0,
                                  3,3,1,2,1,5};
  /**
   * Opened lazily by openStore on the first load or save, and kept open.
   */
  static RecordStore recordStore=null;
  static String saveStoreName="sparetsave";
  /**
   * Gameplay sub-screen while state is 4: 1 play, 2 result, 3 continue prompt, 4 explosion, 5
   * round-start countdown.
   */
  static int subState;
  /**
   * Cell flag bits. HLINE on cell (i,j) marks the edge from grid point (i,j) to (i+1,j), and VLINE
   * the edge from (i,j) to (i,j+1); the _HIT bits mark those edges as burnt by a fuse. MARKING is
   * scratch for completeFill and a redraw request for drawGrid.
   */
  static final int CELL_HLINE=1;
  static final int CELL_VLINE=4;
  static final int CELL_FILLED=8;
  static final int CELL_MARKING=16;
  static final int CELL_VLINE_HIT=32;
  static final int CELL_HLINE_HIT=64;
  static final int CELL_BONUS=128;
  /**
   * One byte per cell at index x+y*22; grid point (x,y) is the top-left corner of cell (x,y).
   */
  static byte[] cellFlags=new byte[totalCells];
  /**
   * Two fuses that start at the same lit point and run in opposite directions along the drawn
   * line; -1 marks unset, and fusePrev holds the point each one came from.
   */
  static int[] fusePrevX=new int[2];
  static int[] fusePrevY=new int[2];
  static int[] fuseX=new int[2];
  static int[] fuseY=new int[2];
  /**
   * While set, checkCellHit lights no new fuse and updatePlay advances the fuses instead of
   * calling markTouchEdges.
   */
  static boolean fuseLit;
  /**
   * Set by completeFill on reaching the goal or claiming the boss's cell; updateLevelResult and
   * the result screens branch on it.
   */
  static boolean levelComplete;
  /**
   * Slots in use: levelConfig column 4 plus tailLength.
   */
  static int enemyTotal;
  /**
   * Index 0 is the boss, 1..tailLength its tail, and the rest up to enemyTotal-1 are small
   * enemies. The largest enemyTotal is 6+5 = 11 (level 4), within 12. A slot is empty when x and y
   * are both -1.
   */
  static short[] enemyX=new short[12];
  static short[] enemyY=new short[12];
  static short[] enemyDX=new short[12];
  static short[] enemyDY=new short[12];
  /**
   * One slot per boss shot. shotCount reaches at most 5 (level 5).
   */
  static short[] shotX=new short[5];
  static short[] shotY=new short[5];
  static short[] shotDX=new short[5];
  static short[] shotDY=new short[5];
  static short[] shotAngle=new short[5];
  /**
   * True while boss shots are in flight; updatePlay recomputes it each frame from which shots are
   * still on the board.
   */
  static boolean shooting;
  /**
   * MAX_SHOTS player bullets; -1,-1 marks a free slot. The saved record stores MAX_SHOTS entries
   * per array, so changing it changes the record layout.
   */
  static short[] playerShotX=new short[MAX_SHOTS];
  static short[] playerShotY=new short[MAX_SHOTS];
  static short[] playerShotDX=new short[MAX_SHOTS];
  static short[] playerShotDY=new short[MAX_SHOTS];
  static short[] playerShotAngle=new short[MAX_SHOTS];
  /**
   * HUD bonus slots, each -1 or a bonus type 0..3. completeFill fills the first free one, and
   * drawBoard frees it when that bonus's timer reaches 0.
   */
  static int[] bonusSlots=new int[3];
  //-----------------------------------------------------------------
  static final int MODE_BORDER=0;
  static final int MODE_DRAWING=1;
  //---------------
  static boolean soundOn=true;
  /**
   * Extension and MIME type pairs; getSoundType returns the pair index, so ".wav" is 1.
   */
  static final String[] soundTypes={
    ".amr","audio/amr",
    ".wav","audio/x-wav",
    ".mid","audio/midi",
    ".mmf","application/x-smaf",
    ".ton","audio/x-tone-seq",
    ".ota","audio/nokia-ota"
  };
  static Sound[] sounds=new Sound[16];
  static Sound currentSound=null;
  /**
   * loadSounds loads sound0..sound5 with this extension.
   */
  static String soundExtension=".ota";
  /**
   * Sound slots, matching the sound file numbers 0..5.
   */
  static final int sfxMenuMove=0;
  static final int sfxMenuSelect=1;
  static final int sfxDeath=2;
  static final int sfxShot=3;
  static final int sfxBonus=4;
  static final int sfxLevelUp=5;
  /**
   * One row per level, for levelIndex 0..5. Column 0: a value of 1 gives the boss a 6-segment
   * tail. Column 1 is volleyType (shot spawning). Column 2 is patternType (boss movement).
   * Column 3 is shotCount, the number of boss shots. Column 4 is added to tailLength to give
   * enemyTotal. Level 0 uses only column 4.
   */
  static final int[][] levelConfig={
    {
      0,1,1,3,3
    },
    {
      0,2,2,4,3
    },
    {
      1,1,1,3,3
    },
    {
      0,2,3,4,4
    },
    {
      1,1,2,4,5
    },
    {
      1,2,3,5,4
    }
  };

  //-----------------------------------------------------------------

  public GameCanvas(AppMidlet midlet)
  {
    // Each construction replaces instance, which all static code uses.
    instance=this;
    GameCanvas.midlet=midlet;
  }

  static void startThread()
  {
    gameThread=new Thread(instance);
    gameThread.start();
    // The saved record is read on the calling thread, alongside the game thread's first frames.
    loadGame();
  }

  //-----------------------------------------------------------------

  static void saveProgress()
  {
    // Writes hasSavedGame and hiScore, plus the full game state when hasSavedGame is true.
    saveRecord();
  }

  //-----------------------------------------------------------------

  static int getActionIndex(int action)
  {
    // Maps a Canvas game action to its actionPressed slot; anything else, soft-key codes included,
    // gives -1 and is not tracked.
    switch (action) {
      case Canvas.UP:return ACTION_UP;
      case Canvas.LEFT:return ACTION_LEFT;
      case Canvas.RIGHT:return ACTION_RIGHT;
      case Canvas.DOWN:return ACTION_DOWN;
      case Canvas.FIRE:return ACTION_FIRE;
    }
    return -1;
  }

  //-----------------------------------------------------------------

  static int toGameAction(int key)
  {
    // Turns a raw key code into a game action. Raw codes -7 and -6 and the keypad keys are mapped
    // here first; other keys go to getGameAction, and if that throws the result is 0, which
    // matches no handler case.
    switch (key) {
      case -7:
      case Canvas.KEY_POUND:return ACTION_SOFT_RIGHT;
      case -6:return Canvas.FIRE;
      case Canvas.KEY_NUM2:return Canvas.UP;
      case Canvas.KEY_NUM4:return Canvas.LEFT;
      case Canvas.KEY_NUM5:return Canvas.FIRE;
      case Canvas.KEY_NUM6:return Canvas.RIGHT;
      case Canvas.KEY_NUM8:return Canvas.DOWN;
      default:
        try
        { return instance.getGameAction(key); }
        catch(Exception e){ return 0; }
    }
  }

  //-----------------------------------------------------------------

  static void setKeyState(int key,boolean pressed)
  {
    // Only actions above 0 that have an actionPressed slot are recorded; ACTION_SOFT_RIGHT reaches
    // getActionIndex and is dropped there.
    int action=toGameAction(key);
    if (action>0) {
      int index=getActionIndex(action);
      if (index>=0)
        actionPressed[index]=pressed;
    }
  }

  //-----------------------------------------------------------------

  public void keyPressed(int key)
  {
    // The held state updates at once on the UI thread, while the press itself is queued for the
    // game thread. A full buffer drops the press but still records the key as held.
    setKeyState(key,true);
    synchronized (keyBuffer) {
      if (keyCount<KEY_BUFFER_SIZE)
        keyBuffer[keyCount++]=key;
    }
  }

  //-----------------------------------------------------------------

  public void keyReleased(int key)
  {
    setKeyState(key,false);
  }

  //-----------------------------------------------------------------

  public void processKeyBuffer()
  {
    // Runs on the game thread. The lock is held while the handlers run, so a keyPressed on the UI
    // thread waits until the whole batch has been dispatched, and the count resets only after
    // every queued key is handled.
    synchronized (keyBuffer) {
      for (int i=0; i<keyCount; i++) {
        keyCode=keyBuffer[i];
        gameAction=toGameAction(keyCode);
        handleKeyState();
      }
      keyCount=0;
    }
  }

  //-----------------------------------------------------------------

  public void paint(Graphics g)
  {
    // The Graphics is stored statically for the draw helpers and is only valid during this paint
    // call.
    graphics=g;
    drawScreen();
  }

  //-----------------------------------------------------------------

  protected void hideNotify()
  {
    // Losing the screen drops to the menu at the next frame; hasSavedGame keeps Continue available.
    pausePending=true;
  }

  //-----------------------------------------------------------------

  static void repaintNow()
  {
    // serviceRepaints blocks until the pending paint has run, so each frame is drawn before run()
    // starts its sleep.
    instance.repaint();
    instance.serviceRepaints();
  }

  //-----------------------------------------------------------------

  static Image loadImage(String name)
  {
    // Images come from /res/<name>.png; any failure yields null, which drawMenu and
    // drawLoadingScreen check for.
    try
    { return Image.createImage("/res/"+name+".png"); }
    catch(Exception e){ return null; }
  }

  //-----------------------------------------------------------------

  public void run()
  {
    // Logo, font, asset table and sounds are loaded on this thread before the first frame.
    loadLogo();
    while (gameThread!=null) {
      if (!running) {
        processKeyBuffer();
      } else {
        // An exception anywhere in a frame abandons the rest of that frame, the sleep included,
        // and the loop carries on with the next one.
        try
        {
          // The deadline is set before the update, so work time counts toward frameDelay. A frame
          // that runs past it still sleeps once for 10 ms before the next begins.
          long end=System.currentTimeMillis()+frameDelay;
          frameCount++;
          updateState();
          processKeyBuffer();
          repaintNow();
          do {
            Thread.sleep(10);
            Thread.yield();
          } while (System.currentTimeMillis()<end);
        }
        catch(Exception e) {}
      }
    }
  }

  //-----------------------------------------------------------------

  static int randomInt(int bound)
  {
    // The result is in 0..bound-1, and bound must be positive. Example: randomInt(2*6)-6 gives a
    // velocity in -6..5.
    return Math.abs(random.nextInt())%bound;
  }

  //-----------------------------------------------------------------

  static void setScrollText(String s)
  {
    // Resets the incremental layout. Nothing is laid out yet, so scrollLimit starts at 0, and the
    // first line starts with two spaces as an indent.
    textLength=s.length();
    text=s;
    lines=new Vector();
    lineHeight=textFont.getHeight()+1;
    currentLine=new StringBuffer("  ");
    wordBuffer=new StringBuffer();
    currentLineWidth=measureWidth(currentLine);
    textPos=0;
    spaceWidth=textFont.charWidth(' ');
    scrollLimit=lineHeight*lines.size();
    textFinished=false;
  }

  //-----------------------------------------------------------------

  static void layoutText(int maxLines)
  {
    // Greedy word wrap to 128 pixels that can be resumed: it continues from textPos and stops once
    // lines holds maxLines, so drawScrollText lays out only what it is about to show.
    if (textFinished)
      return;
    while (textPos<=textLength&&lines.size()<maxLines) {
      // Position textLength is read as a newline, so the last word and line are flushed.
      char c=(textPos==textLength)?'\n':text.charAt(textPos);
      if (c!=' '&&c!='\n') {
        wordBuffer.append(c);
      } else {
        int wordWidth=measureWidth(wordBuffer);
        // A word that would bring the line to 128 pixels or more starts a new line. Example: a
        // 100-pixel line, a 3-pixel space and a 30-pixel word give 133, so the line is emitted and
        // the word opens the next one.
        if (currentLineWidth+spaceWidth+wordWidth>=128) {
          lines.addElement(new String(currentLine));
          currentLine=wordBuffer;
          currentLineWidth=wordWidth;
          wordBuffer=new StringBuffer();
        } else {
          currentLine.append(' ').append(wordBuffer);
          currentLineWidth=measureWidth(currentLine);
          wordBuffer=new StringBuffer();
        }
        // An explicit newline emits the current line and starts an empty one. A blank line in the
        // text comes out as a line holding a single space, because the empty word is appended
        // after a space.
        if (c=='\n') {
          lines.addElement(new String(currentLine));
          currentLine=wordBuffer;
          currentLineWidth=0;
          wordBuffer=new StringBuffer();
        }
      }
      textPos++;
    }
    // scrollLimit tracks the lines laid out so far.
    scrollLimit=lineHeight*lines.size();
    if (textPos>=textLength)
      textFinished=true;
  }

  //-----------------------------------------------------------------

  static int measureWidth(StringBuffer buffer)
  {
    return textFont.stringWidth(new String(buffer));
  }

  //-----------------------------------------------------------------

  static void showText(String s)
  {
    // The text starts at y = 128, just below the screen, and scrolls up one pixel per frame.
    setScrollText(s);
    scrollOffset=-128;
    scrollActive=true;
  }

  //-----------------------------------------------------------------

  static void drawScrollText(Graphics g)
  {
    g.setClip(0,0,128,128);
    g.setFont(textFont);
    // Lines needed to fill the screen at the current offset: at the start offset of -128 that is
    // 1+0/lineHeight = 1.
    layoutText(1+(128+scrollOffset)/lineHeight);
    g.setColor(0xFFFFFF);
    int i=0;
    // Lines are drawn from y = -scrollOffset downward, centred on x = 64; lines below the screen
    // are drawn too and fall outside the clip.
    int y=-scrollOffset;
    while (i<lines.size()) {
      g.drawString(lineAt(i),64,y,Graphics.HCENTER|Graphics.TOP);
      i++;
      y+=lineHeight;
    }
  }

  //-----------------------------------------------------------------

  static String lineAt(int index)
  {
    return (String)lines.elementAt(index);
  }

  //-----------------------------------------------------------------

  static boolean updateScroll()
  {
    // Auto-scroll advances one pixel per frame. The result is true only while auto-scrolling and
    // once the offset has passed the laid-out height, so after a manual scroll clears scrollActive
    // the text stays up until a key leaves it.
    if (scrollActive)
      scrollOffset++;
    repaintNow();
    return scrollActive&&scrollOffset>scrollLimit;
  }

  //-----------------------------------------------------------------

  static void updateScrollScreen()
  {
    if (updateScroll())
      switchToMenu();
  }

  //-----------------------------------------------------------------

  static void handleScrollKey(int action)
  {
    // UP and DOWN jump 64 pixels, half a screen, and stop auto-scroll. UP needs the offset above
    // -128 and DOWN needs it below scrollLimit, both checked before the jump.
    if (action==Canvas.UP&&scrollOffset>-128) {
      scrollOffset-=64;
      scrollActive=false;
    } else if (action==Canvas.DOWN&&scrollOffset<scrollLimit) {
      scrollOffset+=64;
      scrollActive=false;
    } else if (action==Canvas.FIRE||action==ACTION_SOFT_RIGHT||action==ACTION_SOFT_LEFT) {
      switchToMenu();
    }
  }

  //-----------------------------------------------------------------

  static void switchToMenu()
  {
    // Only the menu phase changes; state stays 3.
    phase=2;
  }

  //-----------------------------------------------------------------

  static void loadNextAsset()
  {
    // Loads up to two images per frame, only of classes 1 and 3; the rest are loaded later on
    // demand. With 37 images the pass takes 19 frames, and the 20th enters the menu.
    if (loadIndex>=TOTAL_IMAGES) {
      enterMenu();
      state=3;
      phase=2;
    } else {
      if (imageTypes[loadIndex]==1||imageTypes[loadIndex]==3)
        images[loadIndex]=loadImage(imageNames[loadIndex]);
      loadIndex++;
      if (loadIndex<TOTAL_IMAGES) {
        if (imageTypes[loadIndex]==1||imageTypes[loadIndex]==3)
          images[loadIndex]=loadImage(imageNames[loadIndex]);
        loadIndex++;
      }
    }
  }

  //-----------------------------------------------------------------

  static void drawLoadingScreen()
  {
    if (images[IMG_LOGO]!=null) {
      graphics.drawImage(images[IMG_LOGO],0,0,Graphics.TOP|Graphics.LEFT);
      graphics.setColor(0xf0a000);
      // The bar grows from 0 to 108 pixels as loadIndex*108/37; at loadIndex 19 it is 55 pixels
      // wide.
      graphics.fillRect(10,121,loadIndex*108/TOTAL_IMAGES,5);
    }
  }

  //-----------------------------------------------------------------

  static void handleLoadingKey()
  {
  }

  //-----------------------------------------------------------------

  static int sine(int angle)
  {
    // Angles are 256ths of a turn, and the low 8 bits pick the quarter. Example: sine(96) folds to
    // index 32 and returns 46340 (about 0.707), while sine(160) returns -46340.
    int index=angle&0xFF;
    if (index<=64)
      return sineTable[index];
    if (index<=128)
      return sineTable[128-index];
    if (index<=192)
      return -sineTable[index-128];
    return -sineTable[256-index];
  }

  //-----------------------------------------------------------------

  static int cosine(int angle)
  {
    // A quarter turn ahead: cosine(128) = sine(192) = -65536, which is -1.0.
    return sine(angle+64);
  }

  //-----------------------------------------------------------------

  static void loadLogo()
  {
    logoImage=loadImage("logo_impossible");
    initAssetTable();
    loadSounds();
  }

  //-----------------------------------------------------------------

  static void updateState()
  {
    // A pause asked for by hideNotify or pauseApp runs here on the game thread, between frames.
    if (pausePending) {
      pausePending=false;
      pauseGame();
    }
    switch (state) {
      case 1:loadNextAsset();break;
      case 2:updateSplash();break;
      case 3:updateMenuScreen();break;
      case 4:updateGameplay();break;
    }
  }

  //-----------------------------------------------------------------

  static void drawScreen()
  {
    // Every frame starts from a black screen, and each screen draws over it.
    graphics.setColor(0x000000);
    graphics.fillRect(0,0,128,128);
    switch (state) {
      case 1:drawLoadingScreen();break;
      case 2:drawSplash();break;
      case 3:drawMenuScreen();break;
      case 4:drawGameplay();break;
    }
  }

  //-----------------------------------------------------------------

  static void handleKeyState()
  {
    switch (state) {
      case 1:handleLoadingKey();break;
      case 2:skipSplash();break;
      case 3:handleMenuScreenKey();break;
      case 4:handleGameKey();break;
    }
  }

  //-----------------------------------------------------------------

  static void resetGame()
  {
    // A new game starts at level 0 with 3 lives and a zero score; startNewLevel leaves subState at
    // 5, the countdown.
    levelIndex=0;
    livesLeft=3;
    score=0;
    startNewLevel();
  }

  //-----------------------------------------------------------------

  static void updateGameplay()
  {
    switch (subState) {
      case 1:updatePlay();break;
      case 2:updateLevelResult();break;
      case 3:updateContinueScreen();break;
      case 4:updateExplosion();break;
      case 5:updateCountdown();break;
    }
  }

  //-----------------------------------------------------------------

  static void drawGameplay()
  {
    switch (subState) {
      case 1:drawBoard();break;
      case 2:drawResultScreen();break;
      case 3:drawContinueScreen();break;
      case 4:drawExplosion();break;
      case 5:drawRoundStart();break;
    }
  }

  //-----------------------------------------------------------------

  static void handleGameKey()
  {
    // The right soft key goes to the menu from any gameplay sub-screen and leaves the game state
    // as it is, so Continue can resume it. subState is unchanged, so the switch below still runs
    // that sub-screen's handler for the same key.
    if (gameAction==ACTION_SOFT_RIGHT) {
      enterMenu();
      state=3;
      phase=2;
    }
    switch (subState) {
      case 1:handlePlayKey();break;
      case 2:handleGameOverKey();break;
      case 3:handleContinueKey();break;
      case 5:handleRoundStartKey();break;
    }
  }

  //-----------------------------------------------------------------

  static void updateCountdown()
  {
    // The countdown lasts 20 frames, then play begins.
    frameTick++;
    if (frameTick%20==0) {
      frameTick=0;
      subState=1;
    }
  }

  //-----------------------------------------------------------------

  static void drawRoundStart()
  {
    drawBoard();
    // The level number is shown 1-based.
    drawCenteredText("Úroveň "+(levelIndex+1),64,54,0);
    drawCenteredText("Připrav se",64,74,0);
  }

  //-----------------------------------------------------------------

  static void handleRoundStartKey()
  {
    if (gameAction==ACTION_SOFT_RIGHT) {
      enterMenu();
      state=3;
      phase=2;
    }
  }

  //-----------------------------------------------------------------

  static void prepareLevel()
  {
    // Rebuilds the offscreen level image from the current grid: art, level parameters, border
    // edges if in border mode, filled cells, then the baked lines. Continue from the menu relies
    // on this, because the menu drops the level images and the save record holds no tailLength,
    // shotCount or movement pattern.
    buildLevelImage();
    loadLevelConfig();
    if (drawMode==MODE_BORDER)
      traceLine(false);
    drawFilled();
    drawGrid();
  }

  //-----------------------------------------------------------------

  static void startNewLevel()
  {
    // Order matters: initGrid must clear the grid and fill the ring before traceLine walks it, and
    // initEnemies reads the level config. The cursor starts at point (10,21) on the bottom
    // boundary.
    initGrid();
    blinkOn=true;
    newHiScore=false;
    for (int i=0; i<3; i++)
      bonusSlots[i]=-1;
    moveDir=3;
    levelComplete=false;
    cursorX=10;
    cursorY=21;
    drawMode=MODE_BORDER;
    traceLine(false);
    freezeTimer=0;
    shootingTimer=0;
    speedTimer=0;
    initEnemies();
    shotsActive=false;
    // Fresh bullet arrays, with every slot marked free by -1 in x and y.
    playerShotX=new short[MAX_SHOTS];
    playerShotY=new short[MAX_SHOTS];
    playerShotAngle=new short[MAX_SHOTS];
    playerShotDX=new short[MAX_SHOTS];
    playerShotDY=new short[MAX_SHOTS];
    for (int i=0; i<MAX_SHOTS; i++) {
      playerShotX[i]=-1;
      playerShotY[i]=-1;
    }
    fusePrevX[0]=-1;
    fusePrevY[0]=-1;
    fuseX[0]=-1;
    fuseY[0]=-1;
    fusePrevX[1]=-1;
    fusePrevY[1]=-1;
    fuseX[1]=-1;
    fuseY[1]=-1;
    fuseLit=false;
    prepareLevel();
    // A level in progress counts as a saved game, so Continue is offered after leaving to the
    // menu.
    hasSavedGame=true;
    subState=5;
  }

  //-----------------------------------------------------------------

  static void updatePlay()
  {
    // Each held direction moves the cursor one grid point per frame, two while speedTimer runs.
    // Directions are tried in the order up, down, left, right, so holding a diagonal moves on both
    // axes.
    if (actionPressed[ACTION_UP]) {
      moveUp();
      if (speedTimer>0)
        moveUp();
    }
    if (actionPressed[ACTION_DOWN]) {
      moveDown();
      if (speedTimer>0)
        moveDown();
    }
    if (actionPressed[ACTION_LEFT]) {
      moveLeft();
      if (speedTimer>0)
        moveLeft();
    }
    if (actionPressed[ACTION_RIGHT]) {
      moveRight();
      if (speedTimer>0)
        moveRight();
    }
    if (frameCount%30==0)
      blinkOn=!blinkOn;
    updateShots();
    if (speedTimer>0)
      speedTimer--;
    if (stunTimer>0)
      stunTimer--;
    if (shootingTimer>0) {
      shootingTimer--;
      shotsActive=true;
    } else {
      shotsActive=false;
    }
    // A frozen frame skips enemy movement and the volley and spawn rolls. Every 20th frame has a
    // 20% chance to start a volley; other frames that are multiples of spawnInterval have a 50%
    // chance to add small enemies. At frame 60, a multiple of both 20 and 30, only the volley roll
    // runs.
    if (freezeTimer!=0) {
      freezeTimer--;
    } else {
      updateEnemies();
      if (frameCount%20==0) {
        if (randomInt(100)<20) {
          shotsSpawned=0;
          spawnVolley();
        }
      } else if (frameCount%spawnInterval==0&&randomInt(100)<50) {
        spawnExtraEnemies();
      }
    }
    if (shooting) {
      // In trail mode, one more shot is added every 3rd frame until there are shotCount.
      if (shotsSpawned<shotCount&&frameCount%3==0)
        spawnVolley();
      // Moves the boss shots. While a line is being drawn, a shot crossing a drawn edge lights the
      // fuses, and one within 5 pixels of the cursor kills the player.
      if (checkShotPaths()) {
        playSfx(sfxDeath);
        subState=4;
      }
      shooting=false;
      // Shots that leave the board, allowing 6 pixels of slack, are freed. Once none remain,
      // shotsSpawned resets so a new volley can start.
      for (int i=0; i<shotCount; i++) {
        if (shotX[i]>=boardX-6&&shotX[i]<=128-boardX+6&&
             shotY[i]>=boardY-6&&shotY[i]<=134) {
          shooting=true;
        } else {
          shotX[i]=-1;
          shotY[i]=-1;
        }
      }
      if (!shooting)
        shotsSpawned=0;
    }
    // Enemy contact, fuses and touch checks only matter while a line is being drawn. A lit fuse
    // pair advances two edges per fuse per frame, alternating 0,1,0,1 so that fuse 0's first step
    // can set fuse 1's previous point.
    if (drawMode==MODE_DRAWING) {
      checkCollisions();
      if (fuseLit) {
        moveAlongEdge(0);
        moveAlongEdge(1);
        moveAlongEdge(0);
        moveAlongEdge(1);
      } else {
        markTouchEdges();
      }
    }
  }

  //-----------------------------------------------------------------

  static void updateLevelResult()
  {
    // Runs on every frame of the result screen, so the high score and the saved flag are settled
    // on the first.
    if (score>hiScore) {
      hiScore=score;
      newHiScore=true;
    }
    // A loss, or finishing the last level, ends the saved game.
    if (!levelComplete) {
      hasSavedGame=false;
    }
    if (levelIndex==5) {
      hasSavedGame=false;
    }
    resultFrames++;
    // A win waits until resultFrames reaches a multiple of 10 and then shows the continue prompt;
    // a loss stays here until FIRE.
    if (resultFrames%10==0&&levelComplete) {
      subState=3;
      resultFrames=0;
    }
  }

  //-----------------------------------------------------------------

  static void drawResultScreen()
  {
    drawBoard();
    // After a win on levels 0..4 only the board shows; the last level and losses also get the
    // text.
    if (levelComplete&&levelIndex<5)
      return;
    if (newHiScore) {
      drawCenteredText("Máš",64,85,0);
      drawCenteredText("hiscore",64,106,0);
    }
    drawCenteredText(levelComplete?"Vyhrál jsi":"Konec hry",64,43,0);
  }

  //-----------------------------------------------------------------

  static void handleGameOverKey()
  {
    // FIRE leaves to the menu only after a loss; after a win the screen moves on by itself.
    switch (gameAction) {
      case Canvas.FIRE:
        if (levelComplete)
          break;
        hasSavedGame=false;
        enterMenu();
        state=3;
        phase=2;
        break;
    }
  }

  //-----------------------------------------------------------------

  static void updateContinueScreen()
  {
  }

  //-----------------------------------------------------------------

  static void drawContinueScreen()
  {
    // Shows the level's full background art under a prompt that is visible on frames where
    // frameCount/2 is even, two frames on and two off.
    graphics.drawImage(images[IMG_GAME_BG],0,0,Graphics.TOP|Graphics.LEFT);
    graphics.drawImage(images[IMG_BG_LEVEL_START+levelIndex],
                        boardX+levelArtOffsetX,
                        boardY+levelArtOffsetY,
                        Graphics.TOP|Graphics.LEFT);
    if (((frameCount/2)&1)==0) {
      graphics.setFont(textFont);
      graphics.setColor(0xFFFF00);
      graphics.drawString("Vystřel pro",64,128-textFont.getHeight(),Graphics.HCENTER|Graphics.BOTTOM);
      graphics.drawString("pokračování!",64,128,Graphics.HCENTER|Graphics.BOTTOM);
    }
  }

  //-----------------------------------------------------------------

  static void handleContinueKey()
  {
    // Continuing moves to the next level and adds a life up to maxLives. Example: 4 lives become
    // 5, and 5 stays 5. After level 5, or with no lives left, the game ends in the menu.
    switch (gameAction) {
      case Canvas.FIRE:
        if (levelIndex>=5||livesLeft<=0) {
          enterMenu();
          state=3;
          phase=2;
          hasSavedGame=false;
        } else {
          if (levelIndex<5) {
            levelIndex++;
            if (livesLeft<maxLives)
              livesLeft++;
            subState=1;
            startNewLevel();
          }
        }
        break;
    }
  }

  //-----------------------------------------------------------------

  static void loadLevelConfig()
  {
    // Level 0 has no boss: slot 0 is marked empty, there is no tail, and a shotCount of 0 means
    // volleys put out no shots.
    if (levelIndex==0) {
      enemyX[0]=-1;
      enemyY[0]=-1;
      tailLength=0;
      shotCount=0;
    } else {
      // Column 0 decides between a 6-segment tail with the tailed boss image and no tail with the
      // plain boss image.
      if (levelConfig[levelIndex][0]==1) {
        tailLength=6;
        bossImageIndex=IMG_TAILED_BOSS;
      } else {
        tailLength=0;
        bossImageIndex=IMG_BOSS;
      }
      volleyType=levelConfig[levelIndex][1];
      shotCount=levelConfig[levelIndex][3];
      patternType=levelConfig[levelIndex][2];
      // aimInterval is set only for pattern 3, the homing movement, which is its only user.
      if (patternType==3) {
        turnInterval=10;
        aimInterval=30;
      } else {
        turnInterval=10;
      }
    }
  }

  //-----------------------------------------------------------------

  static void initEnemies()
  {
    // Reads the level row, clears slots 1..enemyTotal-1, then seeds the boss, or the level-0 pair,
    // at the centre (64,64) with random nonzero velocities. Example level 4: 5+6 = 11 slots, with
    // the boss in 0, the tail in 1..6 and small enemies in 7..10, of which 7 and 8 start live.
    loadLevelConfig();
    shooting=false;
    shotsSpawned=0;
    enemyTotal=levelConfig[levelIndex][4]+tailLength;
    for (int i=1; i<enemyTotal; i++) {
      enemyX[i]=-1;
      enemyY[i]=-1;
    }
    // Level 0 has two small enemies in slots 1 and 2 and no boss.
    if (levelIndex==0) {
      enemyX[1]=64;
      enemyY[1]=64;
      enemyDX[1]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      // Retries until the value is nonzero, so each seeded enemy starts off diagonally.
      while (enemyDX[1]==0) {
        enemyDX[1]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      }
      enemyDY[1]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      while (enemyDY[1]==0) {
        enemyDY[1]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      }
      enemyX[2]=64;
      enemyY[2]=64;
      enemyDX[2]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      while (enemyDX[2]==0) {
        enemyDX[2]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      }
      enemyDY[2]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      while (enemyDY[2]==0) {
        enemyDY[2]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      }
    } else {
      enemyX[0]=64;
      enemyY[0]=64;
      enemyDX[0]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      while (enemyDX[0]==0) {
        enemyDX[0]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      }
      enemyDY[0]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      while (enemyDY[0]==0) {
        enemyDY[0]=(short)(randomInt(2*maxSpeed)-maxSpeed);
      }
    }
    // From level 2 on, the first two small-enemy slots start live; on level 1 they stay empty
    // until spawnExtraEnemies fills them.
    if (levelIndex>=2) {
      for (int i=1+tailLength; i<3+tailLength; i++) {
        enemyX[i]=64;
        enemyY[i]=64;
        enemyDX[i]=(short)(randomInt(2*maxSpeed)-maxSpeed);
        while (enemyDX[i]==0) {
          enemyDX[i]=(short)(randomInt(2*maxSpeed)-maxSpeed);
        }
        enemyDY[i]=(short)(randomInt(2*maxSpeed)-maxSpeed);
        while (enemyDY[i]==0) {
          enemyDY[i]=(short)(randomInt(2*maxSpeed)-maxSpeed);
        }
      }
    }
  }

  //-----------------------------------------------------------------

  static void updateEnemies()
  {
    // Tail slots 1..tailLength are not moved here; moveEnemy(0) drags them.
    if (levelIndex>0) {
      switch (patternType) {
        case 1:moveEnemy(0);break;
        case 2:moveRandomEnemy();break;
        case 3:moveHomingEnemy();break;
      }
    }
    for (int i=1+tailLength; i<enemyTotal; i++) {
      if (enemyX[i]!=-1||enemyY[i]!=-1)
        moveEnemy(i);
    }
  }

  //-----------------------------------------------------------------

  static void moveEnemy(int index)
  {
    // prevX and prevY keep the boss's position before the move, which feeds the tail.
    short prevX=-1;
    short prevY=-1;
    if (index==0) {
      prevX=enemyX[index];
      prevY=enemyY[index];
    }
    if (enemyX[index]==-1||enemyY[index]==-1)
      return;
    // Each axis moves separately. A step that leaves the pixel range (x strictly between -2 and
    // 130, y strictly between -2 and 128) or lands in a filled cell is undone, and that velocity
    // component is reversed. The cell index is (x+2)/6 + (y+2)/6*22; for example, x=100 and y=40
    // give cell 17 + 7*22.
    enemyX[index]+=enemyDX[index];
    if (enemyX[index]>boardX&&enemyX[index]<128-boardX) {
      if ((cellFlags[(enemyX[index]-boardX)/cellWidth+(enemyY[index]-boardY)/cellHeight*22]&CELL_FILLED)!=0) {
        enemyX[index]-=enemyDX[index];
        enemyDX[index]=(short)-enemyDX[index];
      }
    } else {
      enemyX[index]-=enemyDX[index];
      enemyDX[index]=(short)-enemyDX[index];
    }
    // The Y test uses the X already settled, so hitting a corner may reverse only one axis.
    enemyY[index]+=enemyDY[index];
    if (enemyY[index]>boardY&&enemyY[index]<128) {
      if ((cellFlags[(enemyX[index]-boardX)/cellWidth+(enemyY[index]-boardY)/cellHeight*22]&CELL_FILLED)!=0) {
        enemyY[index]-=enemyDY[index];
        enemyDY[index]=(short)-enemyDY[index];
      }
    } else {
      enemyY[index]-=enemyDY[index];
      enemyDY[index]=(short)-enemyDY[index];
    }
    // The boss drags its tail segments behind it
    if (index==0&&tailLength>0) {
      // Tail segment k ends up at the boss's position from k moves ago: each segment takes the
      // position of the one before it, and segment 1 takes the boss's previous position.
      for (int i=tailLength; i>1; i--) {
        enemyX[i]=enemyX[i-1];
        enemyY[i]=enemyY[i-1];
      }
      enemyX[1]=prevX;
      enemyY[1]=prevY;
    }
  }

  //-----------------------------------------------------------------

  static void moveRandomEnemy()
  {
    // Every turnInterval frames both velocity components are re-rolled in -6..6. Zero is allowed
    // here, so the boss can stop on an axis.
    if (frameCount%turnInterval==0) {
      enemyDX[0]=(short)(randomInt(2*maxSpeed+1)-maxSpeed);
      enemyDY[0]=(short)(randomInt(2*maxSpeed+1)-maxSpeed);
    }
    moveEnemy(0);
  }

  //-----------------------------------------------------------------

  static void moveHomingEnemy()
  {
    if (frameCount%aimInterval==0) {
      // Every aimInterval frames the boss aims at the cursor. dist is the Manhattan distance, so
      // each component is speed*d/dist in 16.16 fixed point. Example: speed 4, dx 30, dy -10 gives
      // dist 40, DX 3 and DY -1.
      int speed=randomInt(2*maxSpeed)+1;
      // speed is 1..12, and the target is the cursor's pixel position.
      int dx=boardX+cursorX*cellWidth-enemyX[0];
      int dy=boardY+cursorY*cellHeight-enemyY[0];
      int dist=Math.abs(dx)+Math.abs(dy);
      // When dx+dy is 0, which includes a zero distance, the previous velocity is kept and no
      // division happens.
      if (dx+dy!=0) {
        // 16.16 fixed point: speed*(d/dist)
        enemyDX[0]=(short)((int)((long)(speed<<16)*(int)(((long)(dx<<16)<<16)/(dist<<16))>>16)>>16);
        enemyDY[0]=(short)((int)((long)(speed<<16)*(int)(((long)(dy<<16)<<16)/(dist<<16))>>16)>>16);
        // speed can reach 12, so a component can reach 12; it is clamped to plus or minus maxSpeed
        // (6).
        if (Math.abs(enemyDX[0])>maxSpeed) {
          if (enemyDX[0]<0)
            enemyDX[0]=(short)-maxSpeed;
          else
            enemyDX[0]=(short)maxSpeed;
        }
        if (Math.abs(enemyDY[0])>maxSpeed) {
          if (enemyDY[0]<0)
            enemyDY[0]=(short)-maxSpeed;
          else
            enemyDY[0]=(short)maxSpeed;
        }
      }
      moveEnemy(0);
    } else {
      // Between aims the boss moves like pattern 2, re-rolling its direction every turnInterval
      // frames.
      moveRandomEnemy();
    }
  }

  //-----------------------------------------------------------------

  static void spawnVolley()
  {
    // Type 1 fires the whole burst once per volley. Type 2 adds one shot per call, and updatePlay
    // keeps calling every third frame until shotCount shots are out.
    switch (volleyType) {
      case 1:
        if (shotsSpawned==0)
          spawnBurst();
        break;
      case 2:spawnTrail();break;
    }
  }

  //-----------------------------------------------------------------

  static void spawnBurst()
  {
    // All shotCount shots leave the boss at once, each in a random direction at 10 pixels per
    // frame. Example: angle 64 gives cosine 0 and sine 65536, so DX is 0 and DY is 10, straight
    // down.
    shooting=true;
    for (int i=0; i<shotCount; i++) {
      shotAngle[i]=(short)randomInt(256);
      shotDX[i]=(short)(10*cosine(shotAngle[i])>>16);
      shotDY[i]=(short)(10*sine(shotAngle[i])>>16);
      shotX[i]=(short)(enemyX[0]+shotDX[i]);
      shotY[i]=(short)(enemyY[0]+shotDY[i]);
    }
    shotsSpawned++;
  }

  //-----------------------------------------------------------------

  static void spawnTrail()
  {
    // Each trail shot turns 25/256 of a turn, about 35 degrees, from the previous one, starting at
    // a random angle. shotsSpawned is the slot index, so it must stay below shotCount.
    shooting=true;
    int n=shotsSpawned;
    if (n==0)
      shotAngle[0]=(short)randomInt(256);
    else
      shotAngle[n]=(short)(shotAngle[n-1]+25);
    shotDX[n]=(short)(10*cosine(shotAngle[n])>>16);
    shotDY[n]=(short)(10*sine(shotAngle[n])>>16);
    shotX[n]=(short)(enemyX[0]+shotDX[n]);
    shotY[n]=(short)(enemyY[0]+shotDY[n]);
    shotsSpawned++;
  }

  //-----------------------------------------------------------------

  static boolean checkCellHit(int x,int y)
  {
    // An interior cell (1..20 on both axes) with a drawn edge starting at its top-left point
    // lights both fuses there, with vertical edges checked first; nothing is lit while a fuse
    // already burns. The point is then tested against the cursor: being within 5 pixels on both
    // axes counts as a hit on the player.
    if (!fuseLit) {
      int cellX=(x-boardX)/cellWidth;
      int cellY=(y-boardY)/cellHeight;
      if (cellX>0&&cellX<21&&cellY>0&&cellY<21) {
        if ((cellFlags[cellX+cellY*22]&CELL_VLINE)!=0) {
          cellFlags[cellX+cellY*22]=(byte)(cellFlags[cellX+cellY*22]|CELL_VLINE_HIT);
          fuseX[0]=cellX;
          fuseY[0]=cellY;
          fuseX[1]=cellX;
          fuseY[1]=cellY;
          fuseLit=true;
        } else if ((cellFlags[cellX+cellY*22]&CELL_HLINE)!=0) {
          cellFlags[cellX+cellY*22]=(byte)(cellFlags[cellX+cellY*22]|CELL_HLINE_HIT);
          fuseX[0]=cellX;
          fuseY[0]=cellY;
          fuseX[1]=cellX;
          fuseY[1]=cellY;
          fuseLit=true;
        }
      }
    }
    if (Math.abs(boardX+cursorX*cellWidth-x)<5&&
         Math.abs(boardY+cursorY*cellHeight-y)<5)
      return true;
    return false;
  }

  //-----------------------------------------------------------------

  static void moveAlongEdge(int fuse)
  {
    // Advances fuse 0 or 1 by one edge along the drawn line and marks that edge hit.
    // fusePrev holds the point the fuse came from, so it never turns back. The first fuse to move
    // writes its new point into the other fuse's fusePrev while that is still -1, which sends the
    // two fuses off in opposite directions. A fuse that reaches the cursor kills the player; with
    // no line edge left to follow, it stays where it is.
    if (fuseX[fuse]==cursorX&&fuseY[fuse]==cursorY) {
      playSfx(sfxDeath);
      subState=4;
    } else {
      // Directions are tried in the order down, up, left, right. Each test needs a line edge in
      // that direction and refuses the edge leading back to fusePrev, and the fuse takes the first
      // direction that passes.
      if ((cellFlags[fuseX[fuse]+fuseY[fuse]*22]&CELL_VLINE)!=0&&
           (fusePrevX[fuse]!=fuseX[fuse]||fusePrevY[fuse]!=fuseY[fuse]+1)) {
        fusePrevX[fuse]=fuseX[fuse];
        fusePrevY[fuse]=fuseY[fuse];
        cellFlags[fuseX[fuse]+fuseY[fuse]*22]=(byte)(cellFlags[fuseX[fuse]+fuseY[fuse]*22]|CELL_VLINE_HIT);
        fuseY[fuse]++;
        if (fusePrevX[(fuse+1)%2]==-1) {
          fusePrevX[(fuse+1)%2]=fuseX[fuse];
          fusePrevY[(fuse+1)%2]=fuseY[fuse];
        }
        return;
      }
      if ((cellFlags[fuseX[fuse]+(fuseY[fuse]-1)*22]&CELL_VLINE)!=0&&
           (fusePrevX[fuse]!=fuseX[fuse]||fusePrevY[fuse]!=fuseY[fuse]-1)) {
        fusePrevX[fuse]=fuseX[fuse];
        fusePrevY[fuse]=fuseY[fuse];
        cellFlags[fuseX[fuse]+(fuseY[fuse]-1)*22]=(byte)(cellFlags[fuseX[fuse]+(fuseY[fuse]-1)*22]|CELL_VLINE_HIT);
        fuseY[fuse]--;
        if (fusePrevX[(fuse+1)%2]==-1) {
          fusePrevX[(fuse+1)%2]=fuseX[fuse];
          fusePrevY[(fuse+1)%2]=fuseY[fuse];
        }
        return;
      }
      if ((cellFlags[fuseX[fuse]-1+fuseY[fuse]*22]&CELL_HLINE)!=0&&
           (fusePrevX[fuse]!=fuseX[fuse]-1||fusePrevY[fuse]!=fuseY[fuse])) {
        fusePrevX[fuse]=fuseX[fuse];
        fusePrevY[fuse]=fuseY[fuse];
        cellFlags[fuseX[fuse]-1+fuseY[fuse]*22]=(byte)(cellFlags[fuseX[fuse]-1+fuseY[fuse]*22]|CELL_HLINE_HIT);
        fuseX[fuse]--;
        if (fusePrevX[(fuse+1)%2]==-1) {
          fusePrevX[(fuse+1)%2]=fuseX[fuse];
          fusePrevY[(fuse+1)%2]=fuseY[fuse];
        }
        return;
      }
      if ((cellFlags[fuseX[fuse]+fuseY[fuse]*22]&CELL_HLINE)!=0&&
           (fusePrevX[fuse]!=fuseX[fuse]+1||fusePrevY[fuse]!=fuseY[fuse])) {
        fusePrevX[fuse]=fuseX[fuse];
        fusePrevY[fuse]=fuseY[fuse];
        cellFlags[fuseX[fuse]+fuseY[fuse]*22]=(byte)(cellFlags[fuseX[fuse]+fuseY[fuse]*22]|CELL_HLINE_HIT);
        fuseX[fuse]++;
        if (fusePrevX[(fuse+1)%2]==-1) {
          fusePrevX[(fuse+1)%2]=fuseX[fuse];
          fusePrevY[(fuse+1)%2]=fuseY[fuse];
        }
        return;
      }
      if ((cellFlags[fuseX[fuse]+fuseY[fuse]*22]&CELL_HLINE)!=0&&
           (fusePrevX[fuse]!=fuseX[fuse]+1||fusePrevY[fuse]!=fuseY[fuse])) {
        fusePrevX[fuse]=fuseX[fuse]+1;
        fusePrevY[fuse]=fuseY[fuse];
        cellFlags[fuseX[fuse]+fuseY[fuse]*22]=(byte)(cellFlags[fuseX[fuse]+fuseY[fuse]*22]|CELL_HLINE_HIT);
        fuseX[fuse]++;
        if (fusePrevX[(fuse+1)%2]==-1) {
          fusePrevX[(fuse+1)%2]=fuseX[fuse];
          fusePrevY[(fuse+1)%2]=fuseY[fuse];
        }
        return;
      }
    }
  }

  //-----------------------------------------------------------------

  static void drawExplosion()
  {
    drawBoard();
    // The explosion strip has 24-pixel frames. The clip shows a 24x24 square centred on the
    // cursor, and the strip is shifted left 24 pixels per frame.
    int x=boardX+cursorX*cellWidth;
    int y=boardY+cursorY*cellHeight;
    graphics.setClip(x-12,y-12,24,24);
    graphics.drawImage(images[IMG_EXPLOSION],x-12-explosionFrame*24,y,
                        Graphics.LEFT|Graphics.VCENTER);
    graphics.setClip(0,0,128,128);
  }

  //-----------------------------------------------------------------

  static void drawBoard()
  {
    // The offscreen level image already holds the art, the fill and the baked border; everything
    // drawn after it changes from frame to frame.
    graphics.drawImage(levelImage,0,0,Graphics.TOP|Graphics.LEFT);
    drawNumber(livesLeft,1,livesX,livesY);
    // Progress counts only the cells claimed beyond the starting ring. Example: 200 claimed cells
    // give 200*100/484 = 41%, and the goal of 338 cells shows as 69%.
    int percent=(filledCount-startFilled)*100/totalCells;
    drawNumber(score,6,scoreX,scoreY);
    graphics.setColor(0xFF);
    graphics.drawImage(images[IMG_BAR_EMPTY],barX,barY,Graphics.TOP|Graphics.LEFT);
    // The full bar is revealed through a clip whose width is that percentage of the empty bar's
    // width.
    graphics.setClip(barX,barY,percent*images[IMG_BAR_EMPTY].getWidth()/100,
                      images[IMG_BAR_EMPTY].getHeight());
    graphics.drawImage(images[IMG_BAR_FULL],barX,barY,Graphics.TOP|Graphics.LEFT);
    graphics.setClip(0,0,128,128);
    int i;
    // Drawn edges and bonuses are hidden on the result screen.
    if (subState!=2) {
      for (i=0; i<22; i++) {
        for (int j=0; j<22; j++) {
          // Drawn edges are blue, or red where a fuse has burnt them.
          if ((cellFlags[i+j*22]&CELL_VLINE)!=0) {
            if ((cellFlags[i+j*22]&CELL_VLINE_HIT)!=0)
              graphics.setColor(0xFF0000);
            else
              graphics.setColor(0xFF);
            int x=boardX+i*cellWidth;
            int y=boardY+j*cellHeight;
            graphics.drawLine(x,y,x,y+cellHeight-1);
            // A vertical edge stops a pixel short of the next point. That pixel is added when a
            // horizontal edge arrives at the same point from the left, closing the corner.
            if ((cellFlags[(i-1)+(j+1)*22]&CELL_HLINE)!=0)
              graphics.drawLine(x,y+cellHeight-1,x,y+cellHeight);
          }
          if ((cellFlags[i+j*22]&CELL_HLINE)!=0) {
            if ((cellFlags[i+j*22]&CELL_HLINE_HIT)!=0)
              graphics.setColor(0xFF0000);
            else
              graphics.setColor(0xFF);
            int x=boardX+i*cellWidth;
            int y=boardY+j*cellHeight;
            graphics.drawLine(x,y,x+cellWidth-1,y);
          }
          // Bonus cells cycle through the three frames in a 0,1,2,2,1,0 pattern over 6 frames, and
          // vanish while blinkOn is off.
          if ((cellFlags[i+j*22]&CELL_BONUS)!=0&&blinkOn) {
            int x=boardX+i*cellWidth;
            int y=boardY+j*cellHeight;
            switch (frameCount%6) {
              case 0:
              case 5:
                graphics.drawImage(images[IMG_BONUS0],x,y,Graphics.TOP|Graphics.LEFT);
                break;
              case 1:
              case 4:
                graphics.drawImage(images[IMG_BONUS1],x,y,Graphics.TOP|Graphics.LEFT);
                break;
              case 2:
              case 3:
                graphics.drawImage(images[IMG_BONUS2],x,y,Graphics.TOP|Graphics.LEFT);
                break;
            }
          }
        }
      }
    }
    // Icons sit 15 pixels apart from x=5. A slot is freed here once its bonus timer reaches 0, so
    // drawBoard also ends each icon's lifetime.
    for (i=0; i<3; i++) {
      if (bonusSlots[i]!=-1) {
        graphics.drawImage(images[IMG_BONUS_ICON+bonusSlots[i]],
                            hudMargin+i*15,statusY,Graphics.TOP|Graphics.LEFT);
        switch (bonusSlots[i]) {
          case 0:
            if (speedTimer<=0)
              bonusSlots[i]=-1;
            break;
          case 1:
            if (shootingTimer<=0)
              bonusSlots[i]=-1;
            break;
          case 2:
            if (freezeTimer<=0)
              bonusSlots[i]=-1;
            break;
          case 3:
            if (stunTimer<=0)
              bonusSlots[i]=-1;
            break;
        }
      }
    }
    // The cursor shows during play, and on the result screen only in border mode; it is hollow
    // while a line is being drawn.
    if (subState==1||
         (subState==2&&drawMode==MODE_BORDER)) {
      int x=boardX+cursorX*cellWidth;
      int y=boardY+cursorY*cellHeight;
      if (drawMode==MODE_DRAWING)
        graphics.drawImage(images[IMG_HERO_HOLLOW],x,y,Graphics.VCENTER|Graphics.HCENTER);
      else
        graphics.drawImage(images[IMG_HERO],x,y,Graphics.VCENTER|Graphics.HCENTER);
    }
    graphics.setColor(0xFF00);
    if (levelIndex>0) {
      // Only even tail slots are drawn: with a 6-segment tail, slots 6, 4 and 2. Slot 1 is never
      // drawn.
      for (i=tailLength; i>1; i--) {
        if (enemyX[i]!=-1&&enemyY[i]!=-1)
          if (i%2==0)
            graphics.drawImage(images[IMG_TAIL],enemyX[i],enemyY[i],Graphics.VCENTER|Graphics.HCENTER);
      }
      graphics.drawImage(images[bossImageIndex],enemyX[0],enemyY[0],Graphics.VCENTER|Graphics.HCENTER);
    }
    graphics.setColor(0xf0ff);
    for (i=1+tailLength; i<enemyTotal; i++) {
      if (enemyX[i]!=-1&&enemyY[i]!=-1)
        graphics.drawImage(images[IMG_SMALL_ENEMY],enemyX[i],enemyY[i],Graphics.VCENTER|Graphics.HCENTER);
    }
    if (shooting) {
      graphics.setColor(0xFF00FF);
      for (i=0; i<shotCount; i++) {
        if (shotX[i]!=-1&&shotY[i]!=-1)
          graphics.drawImage(images[IMG_ENEMY_SHOT],shotX[i],shotY[i],Graphics.VCENTER|Graphics.HCENTER);
      }
    }
    if (shotsActive) {
      graphics.setColor(0xFF00FF);
      for (i=0; i<MAX_SHOTS; i++) {
        if (playerShotX[i]!=-1&&playerShotY[i]!=-1)
          graphics.drawImage(images[IMG_BULLET],playerShotX[i],playerShotY[i],Graphics.VCENTER|Graphics.HCENTER);
      }
    }
  }

  //-----------------------------------------------------------------

  static void handlePlayKey()
  {
    // FIRE shoots only while the shooting bonus is active.
    if (gameAction==Canvas.FIRE&&shotsActive) {
      playSfx(sfxShot);
      fireShot();
    }
    if (gameAction==ACTION_SOFT_RIGHT) {
      enterMenu();
      state=3;
      phase=2;
    }
  }

  //-----------------------------------------------------------------

  static void moveLeft()
  {
    // Moving left from point (x,y) crosses the edge between cell (x-1,y) below and cell (x-1,y-1)
    // above. If exactly one is filled, the edge is boundary and the cursor slides along it without
    // drawing; if both are filled, the move is refused; if both are open, a line is drawn.
    moveDir=1;
    boolean outside=((cellFlags[cursorX-1+cursorY*22]&CELL_FILLED)!=0);
    boolean outsideAbove=((cellFlags[cursorX-1+(cursorY-1)*22]&CELL_FILLED)!=0);
    if (outside^outsideAbove) {
      cursorX--;
      return;
    }
    if (!outside) {
      if (drawMode==MODE_BORDER) {
        // The first step into open space records where the line left the boundary; traceLine(true)
        // and loseLife both return to this point.
        drawStartX=cursorX;
        drawStartY=cursorY;
        drawMode=MODE_DRAWING;
      }
      // Stepping back along the line just drawn erases that edge. Otherwise crossesLine refuses a
      // step onto a point that already touches the line, apart from the one edge skipped for this
      // direction.
      if ((cellFlags[cursorX-1+cursorY*22]&CELL_HLINE)!=0) {
        cellFlags[cursorX-1+cursorY*22]=(byte)(cellFlags[cursorX-1+cursorY*22]&(~CELL_HLINE));
      } else {
        if (crossesLine(1,cursorX-1,cursorY))
          return;
        cellFlags[cursorX-1+cursorY*22]=(byte)(cellFlags[cursorX-1+cursorY*22]|CELL_HLINE);
      }
      cursorX--;
      // Reaching a point next to any filled cell means the line has rejoined the boundary, which
      // claims an area.
      if (touchesFilled(cursorX,cursorY))
        completeFill();
    }
  }

  //-----------------------------------------------------------------

  static void moveRight()
  {
    // Same rules as moveLeft. The edge to the right lies between cell (x,y) below and cell (x,y-1)
    // above, and its HLINE is stored on the current point's cell.
    moveDir=2;
    boolean outside=((cellFlags[cursorX+cursorY*22]&CELL_FILLED)!=0);
    boolean outsideAbove=((cellFlags[cursorX+(cursorY-1)*22]&CELL_FILLED)!=0);
    if (outside^outsideAbove) {
      cursorX++;
      return;
    }
    if (!outside) {
      if (drawMode==MODE_BORDER) {
        drawStartX=cursorX;
        drawStartY=cursorY;
        drawMode=MODE_DRAWING;
      }
      if ((cellFlags[cursorX+cursorY*22]&CELL_HLINE)!=0) {
        cellFlags[cursorX+cursorY*22]=(byte)(cellFlags[cursorX+cursorY*22]&(~CELL_HLINE));
      } else {
        if (crossesLine(2,cursorX+1,cursorY))
          return;
        cellFlags[cursorX+cursorY*22]=(byte)(cellFlags[cursorX+cursorY*22]|CELL_HLINE);
      }
      cursorX++;
      if (touchesFilled(cursorX,cursorY))
        completeFill();
    }
  }

  //-----------------------------------------------------------------

  static void moveUp()
  {
    // Same rules for the edge above, which lies between cell (x,y-1) on the right and cell
    // (x-1,y-1) on the left. Example from the start point (10,21): cells (10,20) and (9,20) are
    // both open, so the step sets VLINE on cell (10,20) and the cursor reaches (10,20), which
    // touches no filled cell.
    moveDir=3;
    boolean outside=((cellFlags[cursorX+(cursorY-1)*22]&CELL_FILLED)!=0);
    boolean outsideAbove=((cellFlags[cursorX-1+(cursorY-1)*22]&CELL_FILLED)!=0);
    if (outside^outsideAbove) {
      cursorY--;
      return;
    }
    if (!outside) {
      if (drawMode==MODE_BORDER) {
        drawStartX=cursorX;
        drawStartY=cursorY;
        drawMode=MODE_DRAWING;
      }
      if ((cellFlags[cursorX+(cursorY-1)*22]&CELL_VLINE)!=0) {
        cellFlags[cursorX+(cursorY-1)*22]=(byte)(cellFlags[cursorX+(cursorY-1)*22]&(~CELL_VLINE));
      } else {
        if (crossesLine(3,cursorX,cursorY-1))
          return;
        cellFlags[cursorX+(cursorY-1)*22]=(byte)(cellFlags[cursorX+(cursorY-1)*22]|CELL_VLINE);
      }
      cursorY--;
      if (touchesFilled(cursorX,cursorY))
        completeFill();
    }
  }

  //-----------------------------------------------------------------

  static void moveDown()
  {
    // Same rules for the edge below, which lies between cells (x,y) and (x-1,y); its VLINE goes on
    // the current point's cell.
    moveDir=4;
    boolean outside=((cellFlags[cursorX+cursorY*22]&CELL_FILLED)!=0);
    boolean outsideAbove=((cellFlags[cursorX-1+cursorY*22]&CELL_FILLED)!=0);
    if (outside^outsideAbove) {
      cursorY++;
      return;
    }
    if (!outside) {
      if (drawMode==MODE_BORDER) {
        drawStartX=cursorX;
        drawStartY=cursorY;
        drawMode=MODE_DRAWING;
      }
      if ((cellFlags[cursorX+cursorY*22]&CELL_VLINE)!=0) {
        cellFlags[cursorX+cursorY*22]=(byte)(cellFlags[cursorX+cursorY*22]&(~CELL_VLINE));
      } else {
        if (crossesLine(4,cursorX,cursorY+1))
          return;
        cellFlags[cursorX+cursorY*22]=(byte)(cellFlags[cursorX+cursorY*22]|CELL_VLINE);
      }
      cursorY++;
      if (touchesFilled(cursorX,cursorY))
        completeFill();
    }
  }

  //-----------------------------------------------------------------

  static boolean touchesFilled(int x,int y)
  {
    // A point touches filled ground if any of the four cells meeting at it is filled: below-right,
    // below-left, above-left or above-right.
    if ((cellFlags[x+y*22]&CELL_FILLED)!=0)
      return true;
    if ((cellFlags[x-1+y*22]&CELL_FILLED)!=0)
      return true;
    if ((cellFlags[x-1+(y-1)*22]&CELL_FILLED)!=0)
      return true;
    if ((cellFlags[x+(y-1)*22]&CELL_FILLED)!=0)
      return true;
    return false;
  }

  //-----------------------------------------------------------------

  static boolean crossesLine(int dir,int x,int y)
  {
    // Checks the four edges that meet at point x,y: up, left, down and right. The direction matches
    // moveDir (1 left, 2 right, 3 up, 4 down), and each direction skips one of the four edges.
    if (dir!=3&&(cellFlags[x+(y-1)*22]&CELL_VLINE)!=0)
      return true;
    if (dir!=1&&(cellFlags[x-1+y*22]&CELL_HLINE)!=0)
      return true;
    if (dir!=4&&(cellFlags[x+y*22]&CELL_VLINE)!=0)
      return true;
    if (dir!=2&&(cellFlags[x+y*22]&CELL_HLINE)!=0)
      return true;
    return false;
  }

  //-----------------------------------------------------------------

  static void traceLine(boolean toLineStart)
  {
    // Walks the boundary between filled and open cells from the cursor point, setting HLINE or
    // VLINE on every edge it passes. At each point it takes the first boundary edge, in the order
    // left, right, up, down, that doesn't lead straight back to the previous point. With
    // toLineStart false it does a full lap and stops on returning to the cursor; with it true it
    // stops at drawStartX,drawStartY.
    int prevX=-1;
    // prevX and prevY start at -1, so no edge is refused on the first step.
    int prevY=-1;
    int curX=cursorX;
    int curY=cursorY;
    boolean isFirst=true;
    // Setting drawStartX to -1 keeps the loop from ending before the first step. The first pass
    // then stores the cursor as the stop point.
    if (!toLineStart) {
      drawStartX=-1;
      drawStartY=-1;
    }
    while (curX!=drawStartX||curY!=drawStartY) {
      if (!toLineStart&&isFirst) {
        drawStartX=cursorX;
        drawStartY=cursorY;
      }
      isFirst=false;
      boolean moved=false;
      // An edge lies on the boundary when exactly one of the two cells beside it is filled, and it
      // is taken unless it leads back to the previous point. The same test repeats below for
      // right, up and down.
      if ((((cellFlags[(curX-1)+curY*22]&CELL_FILLED)!=0)^
            ((cellFlags[(curX-1)+(curY-1)*22]&CELL_FILLED)!=0))&&
           (prevX!=curX-1||prevY!=curY)) {
        prevX=curX;
        prevY=curY;
        cellFlags[prevX-1+prevY*22]=(byte)(cellFlags[prevX-1+prevY*22]|CELL_HLINE);
        curX--;
        moved=true;
      }
      if (!moved&&
           ((((cellFlags[curX+curY*22]&CELL_FILLED)!=0)^
            ((cellFlags[curX+(curY-1)*22]&CELL_FILLED)!=0))&&
           (prevX!=curX+1||prevY!=curY))) {
        prevX=curX;
        prevY=curY;
        cellFlags[prevX+prevY*22]=(byte)(cellFlags[prevX+prevY*22]|CELL_HLINE);
        curX++;
        moved=true;
      }
      if (!moved&&
           ((((cellFlags[curX-1+(curY-1)*22]&CELL_FILLED)!=0)^
            ((cellFlags[curX+(curY-1)*22]&CELL_FILLED)!=0))&&
           (prevX!=curX||prevY!=curY-1))) {
        prevX=curX;
        prevY=curY;
        cellFlags[prevX+(prevY-1)*22]=(byte)(cellFlags[prevX+(prevY-1)*22]|CELL_VLINE);
        curY--;
        moved=true;
      }
      if (!moved&&
           ((((cellFlags[curX+curY*22]&CELL_FILLED)!=0)^
            ((cellFlags[curX-1+curY*22]&CELL_FILLED)!=0))&&
           (prevX!=curX||prevY!=curY+1))) {
        prevX=curX;
        prevY=curY;
        cellFlags[prevX+prevY*22]=(byte)(cellFlags[prevX+prevY*22]|CELL_VLINE);
        curY++;
        moved=true;
      }
    }
  }

  //-----------------------------------------------------------------

  static void completeFill()
  {
    int insideCount=0;
    int outsideCount=0;
    // Closes the loop first: walks the existing border from the cursor back to
    // drawStartX,drawStartY, where drawing began, adding border edges so the drawn line plus that
    // stretch of border encloses one side of the board.
    traceLine(true);
    // Scans each column from top to bottom, toggling at every horizontal loop edge, so cells after
    // an odd number of crossings are marked inside. The loop's horizontal edges are those of the
    // drawn line plus those traceLine has just added.
    for (int i=0; i<22; i++) {
      boolean inside=false;
      for (int j=0; j<22; j++) {
        if ((cellFlags[i+j*22]&CELL_HLINE)!=0)
          inside=!inside;
        if (inside) {
          insideCount++;
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]|CELL_MARKING);
        } else {
          outsideCount++;
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_MARKING));
        }
      }
    }
    // outsideGain is the count of unmarked cells minus those already filled: the cells claimed if
    // the unmarked side is taken.
    int outsideGain=outsideCount-filledCount;
    int[] enemyGridX=new int[enemyTotal];
    int[] enemyGridY=new int[enemyTotal];
    // Grid cells of the live enemies; empty slots stay at (0,0), a border cell.
    for (int i=0; i<enemyTotal; i++) {
      if (enemyX[i]!=-1&&enemyY[i]!=-1) {
        enemyGridX[i]=(enemyX[i]-boardX)/cellWidth;
        enemyGridY[i]=(enemyY[i]-boardY)/cellHeight;
      }
    }
    // Fill the side without the boss; on the first level fill the smaller side
    boolean fillInside;
    // Level 0 fills the smaller side, with ties going to the unmarked side; later levels fill
    // whichever side the boss is not on.
    if (levelIndex==0) {
      if (outsideGain>insideCount) {
        fillInside=true;
        filledCount+=insideCount;
        // The score grows by 10 points per percent of the board. Example: 48 cells give
        // 10*4800/484 = 99.
        score+=10*(insideCount*100)/totalCells;
      } else {
        fillInside=false;
        filledCount+=outsideGain;
        score+=10*(outsideGain*100)/totalCells;
      }
    } else if ((cellFlags[enemyGridX[0]+enemyGridY[0]*22]&CELL_MARKING)!=0) {
      fillInside=false;
      filledCount+=outsideGain;
      score+=10*(outsideGain*100)/totalCells;
    } else {
      fillInside=true;
      filledCount+=insideCount;
      score+=10*(insideCount*100)/totalCells;
    }
    for (int i=0; i<22; i++) {
      for (int j=0; j<22; j++) {
        boolean wasFilled=((cellFlags[i+j*22]&CELL_FILLED)!=0);
        // Cells whose marking matches the chosen side become filled; cells on that side that were
        // already filled are simply set again.
        if (((cellFlags[i+j*22]&CELL_MARKING)!=0)==fillInside) {
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]|CELL_FILLED);
          // Claiming a bonus cell always removes it, but grants a bonus only while blinkOn is
          // true; the reward takes the first free HUD slot.
          if ((cellFlags[i+j*22]&CELL_BONUS)!=0) {
            cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_BONUS));
            if (blinkOn) {
              playSfx(sfxBonus);
              int slot;
              for (slot=0; bonusSlots[slot]!=-1&&slot<3; slot++)
                ;
              int bonusType;
              // Level 0 leaves out type 3, which would clear the small enemies.
              if (levelIndex==0)
                bonusType=randomInt(3);
              else
                bonusType=randomInt(4);
              // Type 0 doubles cursor speed for 40 frames, 1 allows shooting for 100, 2 freezes
              // enemies for 40, and 3 clears every small enemy for 200 points each and shows its
              // icon for 10.
              switch (bonusType) {
                case 0:
                  bonusSlots[slot]=0;
                  speedTimer=40;
                  break;
                case 1:
                  bonusSlots[slot]=1;
                  shootingTimer=100;
                  shotsActive=true;
                  break;
                case 2:
                  bonusSlots[slot]=2;
                  freezeTimer=40;
                  break;
                case 3:
                  bonusSlots[slot]=3;
                  stunTimer=10;
                  clearExtraEnemies();
                  break;
              }
            }
          }
          // Filling the boss's own cell wins the level.
          if (enemyGridX[0]==i&&enemyGridY[0]==j&&levelIndex!=0) {
            playSfx(sfxLevelUp);
            levelComplete=true;
            subState=2;
          }
          // Small enemies caught in claimed cells are removed for 200 points each.
          for (int k=1+tailLength; k<enemyTotal; k++) {
            if ((enemyX[k]!=-1&&enemyY[k]!=-1)&&
                 enemyGridX[k]==i&&enemyGridY[k]==j) {
              enemyX[k]=-1;
              enemyY[k]=-1;
              score+=200;
            }
          }
        }
        // When the unmarked side was filled, MARKING is flipped so that it ends up on exactly the
        // newly filled cells: previously unfilled unmarked cells gain it and marked ones lose it.
        // drawGrid then paints art into the marked cells.
        if (!fillInside) {
          if ((cellFlags[i+j*22]&CELL_MARKING)!=0) {
            cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_MARKING));
          } else if (!wasFilled) {
            cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]|CELL_MARKING);
          }
        }
        // All line and hit flags are cleared; traceLine below rebuilds the border of the new
        // shape.
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_VLINE));
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_HLINE));
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_VLINE_HIT));
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_HLINE_HIT));
      }
    }
    // The level is won at 70% of the board claimed beyond the starting ring: 70*484/100 = 338
    // cells.
    if (filledCount-startFilled>=70*totalCells/100) {
      playSfx(sfxLevelUp);
      levelComplete=true;
      subState=2;
    }
    fusePrevX[0]=-1;
    fusePrevY[0]=-1;
    fuseX[0]=-1;
    fuseY[0]=-1;
    fusePrevX[1]=-1;
    fusePrevY[1]=-1;
    fuseX[1]=-1;
    fuseY[1]=-1;
    fuseLit=false;
    // Retraces from the cursor, which is now on the new boundary, and bakes that border into the
    // level image.
    traceLine(false);
    drawMode=MODE_BORDER;
    drawGrid();
  }

  //-----------------------------------------------------------------

  static void initGrid()
  {
    // Clears every flag, refills the outer ring and places three bonuses on distinct interior
    // cells, retrying whenever the chosen cell already holds one.
    for (int i=0; i<22; i++) {
      for (int j=0; j<22; j++) {
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_VLINE_HIT));
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_HLINE_HIT));
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_MARKING));
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_VLINE));
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_HLINE));
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_FILLED));
        cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_BONUS));
        if (i==0)
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]|CELL_FILLED);
        if (i==21)
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]|CELL_FILLED);
        if (j==0)
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]|CELL_FILLED);
        if (j==21)
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]|CELL_FILLED);
      }
    }
    for (int i=0; i<3; i++) {
      int x=randomInt(20)+1;
      int y=randomInt(20)+1;
      if ((cellFlags[x+y*22]&CELL_BONUS)==0) {
        cellFlags[x+y*22]=(byte)(cellFlags[x+y*22]|CELL_BONUS);
      } else {
        i--;
      }
    }
    // The filled ring is 84 cells; startFilled records it as the baseline for progress.
    filledCount=84;
    startFilled=filledCount;
  }

  //-----------------------------------------------------------------

  static void drawGrid()
  {
    // Paints onto the offscreen level image, so the results persist across frames. Marked cells
    // get their part of the background art, copied through a cell-sized clip, and lose the mark.
    levelGraphics.setColor(0x606060);
    for (int i=0; i<22; i++) {
      for (int j=0; j<22; j++) {
        if ((cellFlags[i+j*22]&CELL_MARKING)!=0) {
          int x=boardX+i*cellWidth;
          int y=boardY+j*cellHeight;
          levelGraphics.setClip(x,y,cellWidth,cellHeight);
          levelGraphics.drawImage(images[IMG_BG_LEVEL_START+levelIndex],
                                   boardX+levelArtOffsetX,
                                   boardY+levelArtOffsetY,
                                   Graphics.TOP|Graphics.LEFT);
          levelGraphics.setClip(0,0,128,128);
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_MARKING));
        }
        // In border mode the line flags are baked as grey lines and then cleared, so afterwards
        // only a line being drawn remains in cellFlags. Each line sits on the open side: one pixel
        // above or to the left of the edge when the cell holding the flag is filled, and on the
        // edge otherwise, with corner pixels added according to the neighbours.
        if (drawMode==MODE_BORDER) {
          if ((cellFlags[i+j*22]&CELL_HLINE)!=0) {
            int x=boardX+i*cellWidth;
            int y=boardY+j*cellHeight;
            if ((cellFlags[i+j*22]&CELL_FILLED)!=0) {
              levelGraphics.drawLine(x+1,y-1,x+cellWidth-1,y-1);
              if ((cellFlags[i+1+j*22]&CELL_FILLED)==0||
                   (cellFlags[i+1+j*22]&CELL_FILLED)!=0&&
                   (cellFlags[i+1+(j-1)*22]&CELL_FILLED)==0)
                levelGraphics.drawLine(x+cellWidth-1,y-1,x+cellWidth,y-1);
              if ((cellFlags[i-1+j*22]&CELL_FILLED)==0||
                   (cellFlags[i-1+j*22]&CELL_FILLED)!=0&&
                   (cellFlags[i-1+(j-1)*22]&CELL_FILLED)==0)
                levelGraphics.drawLine(x-1,y-1,x,y-1);
            } else {
              levelGraphics.drawLine(x,y,x+cellWidth-1,y);
              if ((cellFlags[i+1+j*22]&CELL_FILLED)==0)
                levelGraphics.drawLine(x+cellWidth-1,y,x+cellWidth,y);
              if ((cellFlags[i-1+j*22]&CELL_FILLED)==0)
                levelGraphics.drawLine(x-1,y,x,y);
            }
            cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_HLINE));
          }
          if ((cellFlags[i+j*22]&CELL_VLINE)!=0) {
            int x=boardX+i*cellWidth;
            int y=boardY+j*cellHeight;
            if ((cellFlags[i+j*22]&CELL_FILLED)!=0) {
              levelGraphics.drawLine(x-1,y+1,x-1,y+cellHeight-1);
              if ((cellFlags[i+(j+1)*22]&CELL_FILLED)==0||
                   (cellFlags[i+(j+1)*22]&CELL_FILLED)!=0&&
                   (cellFlags[i-1+(j+1)*22]&CELL_FILLED)==0)
                levelGraphics.drawLine(x-1,y+cellHeight-1,x-1,y+cellHeight);
              if ((cellFlags[i+(j-1)*22]&CELL_FILLED)==0||
                   (cellFlags[i+(j-1)*22]&CELL_FILLED)!=0&&
                   (cellFlags[i-1+(j-1)*22]&CELL_FILLED)==0)
                levelGraphics.drawLine(x-1,y,x-1,y+1);
            } else {
              levelGraphics.drawLine(x,y,x,y+cellHeight-1);
              if ((cellFlags[i+(j+1)*22]&CELL_FILLED)==0)
                levelGraphics.drawLine(x,y+cellHeight-1,x,y+cellHeight);
              if ((cellFlags[i+(j-1)*22]&CELL_FILLED)==0)
                levelGraphics.drawLine(x,y,x,y+1);
            }
            cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_VLINE));
          }
        } else {
          // While a line is being drawn, the border comes from filled/unfilled neighbour pairs
          // instead, and the line flags are left alone because they belong to the line in
          // progress.
          if (i>0) {
            if (((cellFlags[i+j*22]&CELL_FILLED)!=0)^
                 ((cellFlags[(i-1)+j*22]&CELL_FILLED)!=0)) {
              int x=boardX+i*cellWidth;
              int y=boardY+j*cellHeight;
              if ((cellFlags[i+j*22]&CELL_FILLED)!=0)
                levelGraphics.drawLine(x-1,y,x-1,y+cellHeight);
              else
                levelGraphics.drawLine(x,y,x,y+cellHeight);
            }
          }
          if (j>0) {
            if (((cellFlags[i+j*22]&CELL_FILLED)!=0)^
                 ((cellFlags[i+(j-1)*22]&CELL_FILLED)!=0)) {
              int x=boardX+i*cellWidth;
              int y=boardY+j*cellHeight;
              if ((cellFlags[i+j*22]&CELL_FILLED)!=0)
                levelGraphics.drawLine(x,y-1,x+cellWidth,y-1);
              else
                levelGraphics.drawLine(x,y,x+cellWidth,y);
            }
          }
        }
      }
    }
  }

  //-----------------------------------------------------------------

  static void drawFilled()
  {
    // Level art is anchored at (boardX+2, boardY+2) = (0,0), so each filled cell shows the part of
    // the art beneath it.
    levelGraphics.setColor(0x606060);
    for (int i=0; i<22; i++) {
      for (int j=0; j<22; j++) {
        if ((cellFlags[i+j*22]&CELL_FILLED)!=0) {
          int x=boardX+i*cellWidth;
          int y=boardY+j*cellHeight;
          levelGraphics.setClip(x,y,cellWidth,cellHeight);
          levelGraphics.drawImage(images[IMG_BG_LEVEL_START+levelIndex],
                                   boardX+levelArtOffsetX,
                                   boardY+levelArtOffsetY,
                                   Graphics.TOP|Graphics.LEFT);
          levelGraphics.setClip(0,0,128,128);
        }
      }
    }
  }

  //-----------------------------------------------------------------

  static void fireShot()
  {
    // Takes the first free slot; with all 15 bullets in flight, FIRE does nothing.
    int i=0;
    boolean found=false;
    while (!found&&i<MAX_SHOTS) {
      if (playerShotX[i]==-1&&playerShotY[i]==-1)
        found=true;
      else
        i++;
    }
    if (found) {
      // The direction follows the last move: left 128, right 0, up 192, down 64. Example: up gives
      // cosine 0 and sine -65536, so the bullet moves 10 pixels up per frame.
      switch (moveDir) {
        case 1:playerShotAngle[i]=128;break;
        case 2:playerShotAngle[i]=0;break;
        case 3:playerShotAngle[i]=192;break;
        case 4:playerShotAngle[i]=64;break;
      }
      playerShotDX[i]=(short)(10*cosine(playerShotAngle[i])>>16);
      playerShotDY[i]=(short)(10*sine(playerShotAngle[i])>>16);
      // The bullet starts one step ahead of the cursor.
      playerShotX[i]=(short)(boardX+cursorX*cellWidth+playerShotDX[i]);
      playerShotY[i]=(short)(boardY+cursorY*cellHeight+playerShotDY[i]);
    }
  }

  //-----------------------------------------------------------------

  static void updateShots()
  {
    boolean hasShots=false;
    for (int i=0; i<MAX_SHOTS; i++) {
      if (playerShotX[i]!=-1&&playerShotY[i]!=-1) {
        hasShots=true;
        boolean hit=false;
        short oldX=playerShotX[i];
        short oldY=playerShotY[i];
        playerShotX[i]+=playerShotDX[i];
        playerShotY[i]+=playerShotDY[i];
        for (int j=1+tailLength; j<enemyTotal&&!hit; j++) {
          if (enemyX[j]!=-1&&enemyY[j]!=-1) {
            // Checks both the old and the new bullet position on each axis against hitSize. Only
            // small enemies, from index 1+tailLength, can be hit; the boss and its tail
            // cannot.
            if ((Math.abs(oldX-enemyX[j])<hitSize||Math.abs(playerShotX[i]-enemyX[j])<hitSize)&&
                 (Math.abs(oldY-enemyY[j])<hitSize||Math.abs(playerShotY[i]-enemyY[j])<hitSize)) {
              // The loop condition stops at the first hit, so a bullet removes at most one enemy.
              hit=true;
              enemyX[j]=-1;
              enemyY[j]=-1;
              playerShotX[i]=-1;
              playerShotY[i]=-1;
              score+=200;
            }
          }
        }
        // Bullets that leave 0..128 on either axis are freed; a bullet already freed by a hit
        // passes this test with -1 and stays free.
        if (playerShotX[i]<0||playerShotX[i]>128||
             playerShotY[i]<0||playerShotY[i]>128) {
          playerShotX[i]=-1;
          playerShotY[i]=-1;
        }
      }
    }
    // With no bullet in flight shotsActive drops, but updatePlay sets it again the next frame
    // while shootingTimer runs.
    if (!hasShots)
      shotsActive=false;
  }

  //-----------------------------------------------------------------

  static void updateExplosion()
  {
    unusedCounter++;
    // Frames 0..8 play, and loseLife runs on the ninth update after the hit.
    if (explosionFrame>=8) {
      loseLife();
      explosionFrame=0;
    } else {
      explosionFrame++;
    }
  }

  //-----------------------------------------------------------------

  static void loseLife()
  {
    // With lives left, the cursor returns to where the line started, the line and its burn marks
    // are erased, the fuses are reset and play resumes. Deaths happen only while drawing, so
    // drawStartX and drawStartY hold that point. With no lives left, subState 2 with levelComplete
    // false is a loss.
    livesLeft--;
    if (livesLeft>0) {
      subState=1;
      cursorX=drawStartX;
      cursorY=drawStartY;
      drawMode=MODE_BORDER;
      for (int i=0; i<22; i++) {
        for (int j=0; j<22; j++) {
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_VLINE));
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_HLINE));
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_VLINE_HIT));
          cellFlags[i+j*22]=(byte)(cellFlags[i+j*22]&(~CELL_HLINE_HIT));
        }
      }
      fusePrevX[0]=-1;
      fusePrevY[0]=-1;
      fuseX[0]=-1;
      fuseY[0]=-1;
      fusePrevX[1]=-1;
      fusePrevY[1]=-1;
      fuseX[1]=-1;
      fuseY[1]=-1;
      fuseLit=false;
    } else {
      subState=2;
    }
  }

  //-----------------------------------------------------------------

  static boolean checkShotPaths()
  {
    // Moves each live shot. While a line is being drawn, the path from the old point is sampled in
    // cell-width steps along the shot's angle, and each sample plus the new point goes through
    // checkCellHit. Example at angle 32: the shot moves 7 pixels per axis and the step is 4, so
    // the old point is tested once, then the end point.
    for (int i=0; i<shotCount; i++) {
      if (shotX[i]!=-1&&shotY[i]!=-1) {
        int px=shotX[i];
        int py=shotY[i];
        shotX[i]+=shotDX[i];
        shotY[i]+=shotDY[i];
        if (drawMode==MODE_DRAWING) {
          int stepX=cellWidth*cosine(shotAngle[i])>>16;
          int stepY=cellWidth*sine(shotAngle[i])>>16;
          for (; Math.abs(px-shotX[i])>Math.abs(stepX)&&Math.abs(py-shotY[i])>Math.abs(stepY);
               px+=stepX,py+=stepY) {
            if (checkCellHit(px,py))
              return true;
          }
          if (checkCellHit(shotX[i],shotY[i]))
            return true;
        }
      }
    }
    return false;
  }

  //-----------------------------------------------------------------

  static void checkCollisions()
  {
    // Called only while a line is being drawn, so enemies are harmless to a cursor on the
    // boundary.
    if (levelIndex>0&&
         Math.abs(boardX+cursorX*cellWidth-enemyX[0])<hitRadius+5&&
         Math.abs(boardY+cursorY*cellHeight-enemyY[0])<hitRadius+5) {
      playSfx(sfxDeath);
      subState=4;
    }
    // Tail segments and small enemies share the smaller box.
    for (int i=1; i<enemyTotal; i++) {
      if (enemyX[i]!=-1&&enemyY[i]!=-1) {
        if (Math.abs(boardX+cursorX*cellWidth-enemyX[i])<hitSize+5&&
             Math.abs(boardY+cursorY*cellHeight-enemyY[i])<hitSize+5) {
          playSfx(sfxDeath);
          subState=4;
        }
      }
    }
  }

  //-----------------------------------------------------------------

  static void markTouchEdges()
  {
    // Each live enemy, boss and tail included, tests the four edges around its cell: top, left,
    // bottom and right. A drawn edge there is marked burnt and both fuses start at its first
    // point, with a later match overwriting an earlier one.
    for (int i=0; i<enemyTotal; i++) {
      if (enemyX[i]!=-1&&enemyY[i]!=-1) {
        int cx=(enemyX[i]-boardX)/cellWidth;
        int cy=(enemyY[i]-boardY)/cellHeight;
        if ((cellFlags[cx+cy*22]&CELL_HLINE)!=0) {
          cellFlags[cx+cy*22]=(byte)(cellFlags[cx+cy*22]|CELL_HLINE_HIT);
          fuseX[0]=cx;
          fuseY[0]=cy;
          fuseX[1]=cx;
          fuseY[1]=cy;
          fuseLit=true;
        }
        if ((cellFlags[cx+cy*22]&CELL_VLINE)!=0) {
          cellFlags[cx+cy*22]=(byte)(cellFlags[cx+cy*22]|CELL_VLINE_HIT);
          fuseX[0]=cx;
          fuseY[0]=cy;
          fuseX[1]=cx;
          fuseY[1]=cy;
          fuseLit=true;
        }
        if ((cellFlags[cx+(cy+1)*22]&CELL_HLINE)!=0) {
          cellFlags[cx+(cy+1)*22]=(byte)(cellFlags[cx+(cy+1)*22]|CELL_HLINE_HIT);
          fuseX[0]=cx;
          fuseY[0]=cy+1;
          fuseX[1]=cx;
          fuseY[1]=cy+1;
          fuseLit=true;
        }
        if ((cellFlags[cx+1+cy*22]&CELL_VLINE)!=0) {
          cellFlags[cx+1+cy*22]=(byte)(cellFlags[cx+1+cy*22]|CELL_VLINE_HIT);
          fuseX[0]=cx+1;
          fuseY[0]=cy;
          fuseX[1]=cx+1;
          fuseY[1]=cy;
          fuseLit=true;
        }
      }
    }
  }

  //-----------------------------------------------------------------

  static void spawnExtraEnemies()
  {
    // Refills up to maxSpawns empty small-enemy slots, each appearing one step away from the boss
    // with a random nonzero velocity; level 0 has no boss and gets none.
    int count=0;
    if (levelIndex>0) {
      for (int i=1+tailLength; i<enemyTotal; i++) {
        if (enemyX[i]==-1&&enemyY[i]==-1) {
          if (count>=maxSpawns)
            return;
          count++;
          enemyDX[i]=(short)(randomInt(2*maxSpeed)-maxSpeed);
          while (enemyDX[i]==0) {
            enemyDX[i]=(short)(randomInt(2*maxSpeed)-maxSpeed);
          }
          enemyDY[i]=(short)(randomInt(2*maxSpeed)-maxSpeed);
          while (enemyDY[i]==0) {
            enemyDY[i]=(short)(randomInt(2*maxSpeed)-maxSpeed);
          }
          enemyX[i]=(short)(enemyX[0]+enemyDX[i]);
          enemyY[i]=(short)(enemyY[0]+enemyDY[i]);
        }
      }
    }
  }

  //-----------------------------------------------------------------

  static void clearExtraEnemies()
  {
    // Each live small enemy is worth 200 points, and every small slot ends empty.
    for (int i=1+tailLength; i<enemyTotal; i++) {
      if (enemyX[i]!=-1&&enemyY[i]!=-1)
        score+=200;
      enemyX[i]=-1;
      enemyY[i]=-1;
    }
  }

  //-----------------------------------------------------------------

  static void initAssetTable()
  {
    // Fills in the names and load classes. Only the font is loaded now; the loading pass loads it
    // again into images, while fontImage keeps this first copy.
    imageNames[IMG_LOGO]="logo";
    imageTypes[IMG_LOGO]=1;
    imageNames[IMG_DIGITS]="digs";
    imageTypes[IMG_DIGITS]=3;
    imageNames[IMG_MENU_ICON]="menu0";
    imageTypes[IMG_MENU_ICON]=2;
    imageNames[IMG_MENU_BAR]="menu1";
    imageTypes[IMG_MENU_BAR]=2;
    imageNames[IMG_HERO]="hero";
    imageTypes[IMG_HERO]=3;
    imageNames[IMG_FONT]="font";
    imageTypes[IMG_FONT]=3;
    imageNames[IMG_SMALL_ENEMY]="nmy0";
    imageTypes[IMG_SMALL_ENEMY]=3;
    imageNames[IMG_TAILED_BOSS]="nmy1";
    imageTypes[IMG_TAILED_BOSS]=3;
    imageNames[IMG_TAIL]="nmy2";
    imageTypes[IMG_TAIL]=3;
    imageNames[IMG_BOSS]="nmy3";
    imageTypes[IMG_BOSS]=3;
    imageNames[IMG_ENEMY_SHOT]="nmy4";
    imageTypes[IMG_ENEMY_SHOT]=3;
    imageNames[IMG_BG_LEVEL_START]="bg0";
    imageTypes[IMG_BG_LEVEL_START]=4;
    imageNames[IMG_BG_LEVEL_START+1]="bg1";
    imageTypes[IMG_BG_LEVEL_START+1]=4;
    imageNames[IMG_BG_LEVEL_START+2]="bg2";
    imageTypes[IMG_BG_LEVEL_START+2]=4;
    imageNames[IMG_BG_LEVEL_START+3]="bg3";
    imageTypes[IMG_BG_LEVEL_START+3]=4;
    imageNames[IMG_BG_LEVEL_START+4]="bg4";
    imageTypes[IMG_BG_LEVEL_START+4]=4;
    imageNames[IMG_BG_LEVEL_START+5]="bg5";
    imageTypes[IMG_BG_LEVEL_START+5]=4;
    imageNames[IMG_FG_LEVEL_START]="fg0";
    imageTypes[IMG_FG_LEVEL_START]=4;
    imageNames[IMG_FG_LEVEL_START+1]="fg1";
    imageTypes[IMG_FG_LEVEL_START+1]=4;
    imageNames[IMG_FG_LEVEL_START+2]="fg2";
    imageTypes[IMG_FG_LEVEL_START+2]=4;
    imageNames[IMG_FG_LEVEL_START+3]="fg3";
    imageTypes[IMG_FG_LEVEL_START+3]=4;
    imageNames[IMG_FG_LEVEL_START+4]="fg4";
    imageTypes[IMG_FG_LEVEL_START+4]=4;
    imageNames[IMG_FG_LEVEL_START+5]="fg5";
    imageTypes[IMG_FG_LEVEL_START+5]=4;
    imageNames[IMG_HERO_HOLLOW]="hero2";
    imageTypes[IMG_HERO_HOLLOW]=3;
    imageNames[IMG_GAME_BG]="gamebg";
    imageTypes[IMG_GAME_BG]=3;
    imageNames[IMG_MENU_BG]="back";
    imageTypes[IMG_MENU_BG]=2;
    imageNames[IMG_BONUS0]="bonus0";
    imageTypes[IMG_BONUS0]=3;
    imageNames[IMG_BONUS1]="bonus1";
    imageTypes[IMG_BONUS1]=3;
    imageNames[IMG_BONUS2]="bonus2";
    imageTypes[IMG_BONUS2]=3;
    imageNames[IMG_BONUS_ICON]="bicon0";
    imageTypes[IMG_BONUS_ICON]=3;
    imageNames[IMG_BONUS_ICON+1]="bicon1";
    imageTypes[IMG_BONUS_ICON+1]=3;
    imageNames[IMG_BONUS_ICON+2]="bicon2";
    imageTypes[IMG_BONUS_ICON+2]=3;
    imageNames[IMG_BONUS_ICON+3]="bicon3";
    imageTypes[IMG_BONUS_ICON+3]=3;
    imageNames[IMG_BULLET]="bullet";
    imageTypes[IMG_BULLET]=3;
    imageNames[IMG_EXPLOSION]="expl";
    imageTypes[IMG_EXPLOSION]=3;
    imageNames[IMG_BAR_EMPTY]="bar0";
    imageTypes[IMG_BAR_EMPTY]=3;
    imageNames[IMG_BAR_FULL]="bar1";
    imageTypes[IMG_BAR_FULL]=3;
    images[IMG_FONT]=loadImage("font");
    fontImage=images[IMG_FONT];
  }

  //-----------------------------------------------------------------

  static void updateMenuScreen()
  {
    switch (phase) {
      case 2:updateMenu();break;
      case 4:updateHiscore();break;
      case 5:updateScrollScreen();break;
    }
  }

  //-----------------------------------------------------------------

  static void drawMenuScreen()
  {
    switch (phase) {
      case 2:drawMenu();break;
      case 4:drawHiscore();break;
      case 5:drawScrollText(graphics);break;
    }
  }

  //-----------------------------------------------------------------

  static void handleMenuScreenKey()
  {
    switch (phase) {
      case 2:handleMenuKey();break;
      case 4:handleHiscoreKey();break;
      case 5:handleHelpKey();break;
    }
  }

  //-----------------------------------------------------------------

  static void handleHelpKey()
  {
    // FIRE and the right soft key leave the help; other actions scroll it.
    if (gameAction!=ACTION_SOFT_RIGHT&&
         gameAction!=Canvas.FIRE) {
      handleScrollKey(gameAction);
    } else {
      enterMenu();
      state=3;
      phase=2;
    }
  }

  //-----------------------------------------------------------------

  static void enterMenu()
  {
    // Also loads the menu images and drops the level images, so prepareLevel must rebuild the
    // level image before play resumes. The selection defaults to Continue when a game is saved and
    // to Play otherwise.
    loadMenuImages();
    menuSelection=hasSavedGame?0:3;
  }

  //-----------------------------------------------------------------

  static void updateMenu()
  {
  }

  //-----------------------------------------------------------------

  static void drawMenu()
  {
    // Draws nothing until all three menu images are present.
    if (images[IMG_MENU_BG]==null||images[IMG_MENU_ICON]==null||
         images[IMG_MENU_BAR]==null)
      return;
    graphics.drawImage(images[IMG_MENU_BG],0,0,Graphics.TOP|Graphics.LEFT);
    graphics.drawImage(images[IMG_MENU_ICON],menuIconX,menuIconY,
                        Graphics.VCENTER|Graphics.HCENTER);
    if (menuSelection<3) {
      // The highlight bar is revealed through a clip over the selected cell, with the column taken
      // from selection<3 and the row from selection%3. Example: selection 4 clips x 64..128 and y
      // 64..84.
      graphics.setClip(0,menuBarY+menuSelection%3*menuBarHeight,64,menuBarHeight);
    } else {
      graphics.setClip(64,menuBarY+menuSelection%3*menuBarHeight,64,menuBarHeight);
    }
    graphics.drawImage(images[IMG_MENU_BAR],menuIconX,menuIconY,
                        Graphics.VCENTER|Graphics.HCENTER);
    graphics.setClip(0,0,128,128);
    drawCenteredText("Pokr.",menuContinueX,menuContinueY,0);
    drawCenteredText("Hrej",menuPlayX,menuPlayY,0);
    drawCenteredText(getSoundLabel(),menuSoundX,menuSoundY,0);
    drawCenteredText("Nej.",menuHiscoreX,menuHiscoreY,0);
    drawCenteredText("Pomoc",menuHelpX,menuHelpY,0);
    drawCenteredText("EXIT",menuExitX,menuExitY,0);
  }

  //-----------------------------------------------------------------

  static String getSoundLabel()
  {
    return soundOn?"Ticho ":"Hudba ";
  }

  //-----------------------------------------------------------------

  static void handleMenuKey()
  {
    // The star key toggles sound without moving the selection.
    if (keyCode==Canvas.KEY_STAR) {
      soundOn=!soundOn;
      return;
    }
    switch (gameAction) {
      case Canvas.UP:
        playSfx(sfxMenuMove);
        // Moving onto Continue (0) is refused when no game is saved, whether from below (UP from
        // 1) or from the right (LEFT from 3).
        if (menuSelection>0) {
          if (menuSelection-1==0&&!hasSavedGame)
            break;
          playSfx(sfxMenuMove);
          menuSelection--;
        }
        break;
      case Canvas.LEFT:
        if (menuSelection>2) {
          if (menuSelection-3==0&&!hasSavedGame)
            break;
          playSfx(sfxMenuMove);
          menuSelection-=3;
        }
        break;
      case Canvas.RIGHT:
        if (menuSelection<3) {
          if (menuSelection+3==0&&!hasSavedGame)
            break;
          playSfx(sfxMenuMove);
          menuSelection+=3;
        }
        break;
      case Canvas.DOWN:
        // DOWN walks 0..5 in order, so from the bottom of the left column (2) it continues at the
        // top of the right one (3).
        if (menuSelection<5) {
          if (menuSelection+1==0&&!hasSavedGame)
            break;
          playSfx(sfxMenuMove);
          menuSelection++;
        }
        break;
      case Canvas.FIRE:
        playSfx(sfxMenuSelect);
        // Play starts a fresh game. Continue rebuilds the level image around the restored state
        // and keeps its subState, or starts the current level anew when nothing is saved.
        if (menuSelection==3) {
          state=4;
          subState=1;
          resetGame();
        }
        if (menuSelection==0) {
          prepareLevel();
          state=4;
          if (!hasSavedGame) {
            startNewLevel();
            subState=1;
          }
        }
        if (menuSelection==2) {
          showText("Vítej ve hře SpaRet, \na.k.a. \n vesmírný záchranný tým!\n\nVetřelci zajali tvoji vesmírnou letku, nyní je tvá zem bez ochrany. Zachránila se pouze jediná loď, s kterou musíš vybojovat zpět své letectvo.\n\nAby jsi zachránil další rakety, musíš získat od nepřátel zpět jednotlivá území. Ale pozor, při dobývání se drž od nepřátel stranou!\n\nOvládání: použij joystick nebo klávesy 2,4,6,8 pro pohyb. Pokud získáš zbraň, můžeš použít střelbu či klávesu 5. Ale pamatuj, zbraně jsou účinné pouze proti menším protivníkům!");
          phase=5;
        }
        if (menuSelection==4)
          phase=4;
        if (menuSelection==1)
          soundOn=!soundOn;
        // Exiting is handed to AppMidlet.
        if (menuSelection==5)
          AppMidlet.app.quit();
        break;
    }
  }

  //-----------------------------------------------------------------

  static void updateHiscore()
  {
  }

  //-----------------------------------------------------------------

  static void drawHiscore()
  {
    graphics.drawImage(images[IMG_MENU_BG],0,0,Graphics.TOP|Graphics.LEFT);
    drawCenteredText("hiscore",64,40,0);
    drawCenteredText(String.valueOf(hiScore),64,84,0);
  }

  //-----------------------------------------------------------------

  static void handleHiscoreKey()
  {
    if (gameAction==ACTION_SOFT_RIGHT||
         gameAction==Canvas.FIRE) {
      enterMenu();
      state=3;
      phase=2;
    }
  }

  //-----------------------------------------------------------------

  static void buildLevelImage()
  {
    // Drops the menu images, the loading images and the other levels' art before allocating the
    // 128x128 level image. The foreground is drawn over the game background and then released, and
    // only the background stays loaded for drawFilled and drawGrid.
    levelImage=null;
    levelGraphics=null;
    for (int i=0; i<TOTAL_IMAGES; i++) {
      if (imageTypes[i]==2||imageTypes[i]==1||
           imageTypes[i]==4&&i!=IMG_BG_LEVEL_START+levelIndex&&i!=IMG_FG_LEVEL_START+levelIndex)
        images[i]=null;
    }
    System.gc();
    images[IMG_FG_LEVEL_START+levelIndex]=loadImage(imageNames[IMG_FG_LEVEL_START+levelIndex]);
    levelImage=Image.createImage(128,128);
    levelGraphics=levelImage.getGraphics();
    levelGraphics.setColor(0x000000);
    levelGraphics.fillRect(0,0,128,128);
    levelGraphics.drawImage(images[IMG_GAME_BG],0,0,Graphics.TOP|Graphics.LEFT);
    levelGraphics.drawImage(images[IMG_FG_LEVEL_START+levelIndex],
                             boardX+levelArtOffsetX,
                             boardY+levelArtOffsetY,
                             Graphics.TOP|Graphics.LEFT);
    images[IMG_FG_LEVEL_START+levelIndex]=null;
    System.gc();
    images[IMG_BG_LEVEL_START+levelIndex]=loadImage(imageNames[IMG_BG_LEVEL_START+levelIndex]);
  }

  //-----------------------------------------------------------------

  static void loadMenuImages()
  {
    // Drops all level art and the loading images, then reloads any menu image not already present.
    levelImage=null;
    levelGraphics=null;
    for (int i=0; i<TOTAL_IMAGES; i++) {
      if (imageTypes[i]==4||imageTypes[i]==1)
        images[i]=null;
    }
    System.gc();
    for (int i=0; i<TOTAL_IMAGES; i++) {
      if (imageTypes[i]==2&&images[i]==null)
        images[i]=loadImage(imageNames[i]);
    }
  }

  //-----------------------------------------------------------------

  static void drawSplash()
  {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0,0,128,128);
    graphics.setColor(0xFB7115);
    graphics.setFont(menuFont);
    graphics.drawString("studio.example",64,128,Graphics.HCENTER|Graphics.BOTTOM);
    if (logoImage==null)
      return;
    graphics.drawImage(logoImage,64,64,Graphics.VCENTER|Graphics.HCENTER);
  }

  //-----------------------------------------------------------------

  static void updateSplash()
  {
    // The splash ends after 50 frames, about five seconds at 100 ms per frame, or at the first
    // key.
    if (frameCount>50)
      endSplash();
  }

  //-----------------------------------------------------------------

  static void skipSplash()
  {
    endSplash();
  }

  //-----------------------------------------------------------------

  static void endSplash()
  {
    // Drops the splash logo before the loading pass begins.
    logoImage=null;
    System.gc();
    state=1;
  }

  //-----------------------------------------------------------------

  static void pauseGame()
  {
    // The splash and the loading screen run on to the menu; loading must finish first.
    if (state<3)
      return;
    enterMenu();
    state=3;
    phase=2;
  }

  //-----------------------------------------------------------------

  static void drawImageClipped(Image image,int x,int y,
                                int offsetX,int offsetY,
                                int width,int height)
  {
    // Draws the width x height rectangle at (offsetX,offsetY) of a sprite sheet at (x,y) by
    // clipping, then restores the full-screen clip.
    graphics.setClip(x,y,width,height);
    graphics.drawImage(image,x-offsetX,y-offsetY,Graphics.TOP|Graphics.LEFT);
    graphics.setClip(0,0,128,128);
  }

  //-----------------------------------------------------------------

  static void drawDigit(int digit,int x,int y)
  {
    // Digits are 5x6 pixels, side by side in one strip.
    drawImageClipped(images[IMG_DIGITS],x,y,digit*5,0,5,6);
  }

  //-----------------------------------------------------------------

  static void drawNumber(int value,int digits,int x,int y)
  {
    // Right-aligned: digits are drawn leftward from x, least significant first, padded with zeros
    // to the given count. Example: drawNumber(42,6,125,6) draws 000042 across x 95..125.
    while (digits>0) {
      x-=5;
      digits--;
      drawDigit(value%10,x,y);
      value/=10;
    }
  }

  //-----------------------------------------------------------------

  static void drawChar(char ch,int x,int y)
  {
    // An accented letter is replaced by its base letter plus an accent glyph from the row at y 64,
    // whose column comes from accentTable; the base letter is then upper-cased and looked up in
    // charSet.
    int accentIndex=
      "\u00e1\u00e9\u00fd\u00ed\u00f3\u010d\u010f\u011b\u0148\u0159\u0161\u017e\u017a\u00e4\u00fc\u00f6\u00fa\u00fb\u00f4\u016d\u00ec\u0165\u016f\u00c1\u00c9\u00dd\u00cd\u00d3\u010c\u010e\u011a\u0147\u0158\u0160\u017d\u0179\u00c4\u00dc\u00d6\u00da\u00db\u00d4\u016c\u00cc\u0164\u016e".indexOf(ch);
    if (accentIndex>=0) {
      ch="aeyiocdenrszzauouuouituaeyiocdenrszzauouuouitu".charAt(accentIndex);
      accentIndex=accentTable[accentIndex];
    }
    char upper=Character.toUpperCase(ch);
    int charIndex=charSet.indexOf(upper);
    // Characters outside charSet, spaces included, draw nothing but still advance in
    // drawCenteredText.
    if (charIndex<0)
      return;
    // Example: 'K' is charSet index 10, so its glyph is at column 0 of row 1, source (0,16).
    int srcX=12*(charIndex%10);
    int srcY=16*(charIndex/10);
    drawImageClipped(fontImage,x,y,srcX,srcY,12,16);
    // The accent is drawn 5 pixels above the letter.
    if (accentIndex>=0)
      drawImageClipped(fontImage,x,y-5,accentIndex*12,64,12,16);
  }

  //-----------------------------------------------------------------

  // align: 0 centres the text on x, 1 ends it at x
  static void drawCenteredText(String s,int x,int y,int align)
  {
    // Every character advances 10 pixels even though glyphs are 12 wide. Example: "Hrej" is 40
    // pixels wide, so centred on 100 it starts at 80.
    int len=s.length();
    int width=len*10;
    if (align==0)
      x-=width/2;
    else if (align==1)
      x-=width;
    for (int i=0; i<len; i++) {
      drawChar(s.charAt(i),x,y);
      x+=10;
    }
  }

  //-----------------------------------------------------------------

  static byte[] readStream(InputStream stream)
  {
    // Reads to the end of the stream into a buffer that doubles whenever it is exactly full, then
    // returns an exact-length copy; any failure returns null. Example: 1500 bytes fill 1024, grow
    // the buffer to 2048 and come back as 1500.
    byte[] buffer;
    int size=1024;
    int filled=0;
    buffer=new byte[size];
    try {
      while (true) {
        int read=stream.read(buffer,filled,size-filled);
        if (read==-1)
          break;
        filled+=read;
        if (size==filled) {
          size*=2;
          byte[] bigger=new byte[size];
          System.arraycopy(buffer,0,bigger,0,buffer.length);
          buffer=null;
          System.gc();
          buffer=bigger;
        }
      }
      byte[] result=new byte[filled];
      System.arraycopy(buffer,0,result,0,filled);
      buffer=null;
      System.gc();
      return result;
    } catch(Exception e) {
      return null;
    }
  }

  //-----------------------------------------------------------------

  static void openStore()
  {
    // Creates the store if it does not exist; a failure leaves recordStore null.
    try
    { recordStore=RecordStore.openRecordStore(saveStoreName,true); }
    catch (RecordStoreException e){}
  }

  //-----------------------------------------------------------------

  static int findRecordId()
  {
    // Returns the first record's id, -1 for an empty store, or 0 if enumeration throws, as with no
    // store open; a 0 then fails inside getRecord or setRecord and is caught there.
    try {
      RecordEnumeration enumeration=recordStore.enumerateRecords(null,null,false);
      enumeration.reset();
      int id=-1;
      if (enumeration.hasNextElement())
        id=enumeration.nextRecordId();
      enumeration.destroy();
      return id;
    } catch(Exception e) {
      return 0;
    }
  }

  //-----------------------------------------------------------------

  static void readIntArray(DataInputStream stream,int[] values,int offset,int count)
  throws Exception
  {
    // Reads count values into the array starting at offset, big-endian as DataInputStream defines;
    // the write helpers below mirror these readers.
    for (int i=0; i<count; i++)
      values[offset+i]=stream.readInt();
  }

  //-----------------------------------------------------------------

  static void writeIntArray(DataOutputStream stream,int[] values,int offset,int count)
  throws Exception
  {
    for (int i=0; i<count; i++)
      stream.writeInt(values[offset+i]);
  }

  //-----------------------------------------------------------------

  static void readShortArray(DataInputStream stream,short[] values,int offset,int count)
  throws Exception
  {
    for (int i=0; i<count; i++)
      values[offset+i]=stream.readShort();
  }

  //-----------------------------------------------------------------

  static void writeShortArray(DataOutputStream stream,short[] values,int offset,int count)
  throws Exception
  {
    for (int i=0; i<count; i++)
      stream.writeShort(values[offset+i]);
  }

  //-----------------------------------------------------------------

  static void readByteArray(DataInputStream stream,byte[] values,int offset,int count)
  throws Exception
  {
    for (int i=0; i<count; i++)
      values[offset+i]=stream.readByte();
  }

  //-----------------------------------------------------------------

  static void writeByteArray(DataOutputStream stream,byte[] values,int offset,int count)
  throws Exception
  {
    for (int i=0; i<count; i++)
      stream.writeByte(values[offset+i]);
  }

  //-----------------------------------------------------------------

  static boolean loadGame()
  {
    // Record layout: a boolean hasSavedGame, an int hiScore, then the game state from readState
    // only when the flag is set. Any exception, a truncated record included, leaves no saved game.
    if (recordStore==null)
      openStore();
    int id=findRecordId();
    if (id<0)
      return false;
    try {
      byte[] record=recordStore.getRecord(id);
      DataInputStream stream=new DataInputStream(new ByteArrayInputStream(record));
      hasSavedGame=stream.readBoolean();
      hiScore=stream.readInt();
      if (!hasSavedGame)
        return false;
      readState(stream);
      return true;
    } catch(Exception e) {
      hasSavedGame=false;
      return false;
    }
  }

  //-----------------------------------------------------------------

  static boolean saveRecord()
  {
    // One record is reused: it is added when the store is empty and overwritten otherwise. With
    // hasSavedGame set, the record is 5 header bytes plus 888 state bytes, 893 in all.
    if (recordStore==null)
      openStore();
    int id=findRecordId();
    try {
      ByteArrayOutputStream bytes=new ByteArrayOutputStream();
      DataOutputStream stream=new DataOutputStream(bytes);
      stream.writeBoolean(hasSavedGame);
      stream.writeInt(hiScore);
      if (hasSavedGame)
        writeState(stream);
      byte[] data=bytes.toByteArray();
      if (id<0)
        recordStore.addRecord(data,0,data.length);
      else
        recordStore.setRecord(id,data,0,data.length);
      return true;
    } catch(Exception e) {
      return false;
    }
  }

  //-----------------------------------------------------------------

  static void readState(DataInputStream stream)
  throws Exception
  {
    // Field order and array lengths must match writeState exactly. tailLength, shotCount,
    // patternType and the other level parameters are not stored; prepareLevel recomputes them
    // through loadLevelConfig.
    subState=stream.readInt();
    readByteArray(stream,cellFlags,0,totalCells);
    levelIndex=stream.readInt();
    livesLeft=stream.readInt();
    score=stream.readInt();
    cursorX=stream.readInt();
    cursorY=stream.readInt();
    drawMode=stream.readInt();
    drawStartX=stream.readInt();
    drawStartY=stream.readInt();
    filledCount=stream.readInt();
    freezeTimer=stream.readInt();
    shootingTimer=stream.readInt();
    speedTimer=stream.readInt();
    stunTimer=stream.readInt();
    shotsActive=stream.readBoolean();
    readIntArray(stream,fusePrevX,0,2);
    readIntArray(stream,fusePrevY,0,2);
    readIntArray(stream,fuseX,0,2);
    readIntArray(stream,fuseY,0,2);
    fuseLit=stream.readBoolean();
    levelComplete=stream.readBoolean();
    enemyTotal=stream.readInt();
    readShortArray(stream,enemyX,0,12);
    readShortArray(stream,enemyY,0,12);
    readShortArray(stream,enemyDX,0,12);
    readShortArray(stream,enemyDY,0,12);
    readShortArray(stream,shotX,0,5);
    readShortArray(stream,shotY,0,5);
    readShortArray(stream,shotDX,0,5);
    readShortArray(stream,shotDY,0,5);
    readShortArray(stream,shotAngle,0,5);
    shooting=stream.readBoolean();
    readShortArray(stream,playerShotX,0,MAX_SHOTS);
    readShortArray(stream,playerShotY,0,MAX_SHOTS);
    readShortArray(stream,playerShotDX,0,MAX_SHOTS);
    readShortArray(stream,playerShotDY,0,MAX_SHOTS);
    readShortArray(stream,playerShotAngle,0,MAX_SHOTS);
    readIntArray(stream,bonusSlots,0,3);
  }

  //-----------------------------------------------------------------

  static void writeState(DataOutputStream stream)
  throws Exception
  {
    // 888 bytes: subState, 484 cell bytes, 13 ints, a boolean, 8 fuse ints, 2 booleans,
    // enemyTotal, 48 enemy shorts, 25 shot shorts, a boolean, 75 bullet shorts and 3 bonus ints.
    stream.writeInt(subState);
    writeByteArray(stream,cellFlags,0,totalCells);
    stream.writeInt(levelIndex);
    stream.writeInt(livesLeft);
    stream.writeInt(score);
    stream.writeInt(cursorX);
    stream.writeInt(cursorY);
    stream.writeInt(drawMode);
    stream.writeInt(drawStartX);
    stream.writeInt(drawStartY);
    stream.writeInt(filledCount);
    stream.writeInt(freezeTimer);
    stream.writeInt(shootingTimer);
    stream.writeInt(speedTimer);
    stream.writeInt(stunTimer);
    stream.writeBoolean(shotsActive);
    writeIntArray(stream,fusePrevX,0,2);
    writeIntArray(stream,fusePrevY,0,2);
    writeIntArray(stream,fuseX,0,2);
    writeIntArray(stream,fuseY,0,2);
    stream.writeBoolean(fuseLit);
    stream.writeBoolean(levelComplete);
    stream.writeInt(enemyTotal);
    writeShortArray(stream,enemyX,0,12);
    writeShortArray(stream,enemyY,0,12);
    writeShortArray(stream,enemyDX,0,12);
    writeShortArray(stream,enemyDY,0,12);
    writeShortArray(stream,shotX,0,5);
    writeShortArray(stream,shotY,0,5);
    writeShortArray(stream,shotDX,0,5);
    writeShortArray(stream,shotDY,0,5);
    writeShortArray(stream,shotAngle,0,5);
    stream.writeBoolean(shooting);
    writeShortArray(stream,playerShotX,0,MAX_SHOTS);
    writeShortArray(stream,playerShotY,0,MAX_SHOTS);
    writeShortArray(stream,playerShotDX,0,MAX_SHOTS);
    writeShortArray(stream,playerShotDY,0,MAX_SHOTS);
    writeShortArray(stream,playerShotAngle,0,MAX_SHOTS);
    writeIntArray(stream,bonusSlots,0,3);
  }

  //-----------------------------------------------------------------

  static int getSoundType(String name)
  {
    // Steps through the extension pairs two at a time; the result is the pair index, or -1 for an
    // unknown extension.
    for (int i=0; i<soundTypes.length; i+=2)
      if (name.endsWith(soundTypes[i]))
        return i/2;
    return -1;
  }

  //-----------------------------------------------------------------

  static void loadSound(int index,String name)
  {
    try {
      // Only .wav files are treated as WAV; every other extension, the default .ota included, is
      // loaded as a tone sequence. Any failure leaves the slot null, which playSound skips.
      InputStream stream=instance.getClass().getResourceAsStream("/res/"+name);
      byte[] data=readStream(stream);
      stream.close();
      int type=getSoundType(name)==1?Sound.FORMAT_WAV:Sound.FORMAT_TONE;
      sounds[index]=new Sound(data,type);
    } catch(Exception e) {}
  }

  //-----------------------------------------------------------------

  static void playSound(int index,boolean loop)
  {
    // Muted, missing and failing sounds are all skipped without error.
    if (!soundOn)
      return;
    try {
      currentSound=sounds[index];
      if (currentSound!=null)
        currentSound.play(loop?0:1);
    } catch(Exception e) {}
  }

  //-----------------------------------------------------------------

  static void playSfx(int index)
  {
    playSound(index,false);
  }

  //-----------------------------------------------------------------

  static void loadSounds()
  {
    if (soundExtension==null)
      return;
    // Loads sound0..sound5 into slots 0..5, matching the sfx constants.
    for (int i=0; i<6; i++) {
      loadSound(i,"sound"+i+soundExtension);
    }
  }



}
