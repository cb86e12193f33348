/*
 * Drives the game with keys and frames the way a player would, one test per job, each starting
 * from Play.menu() or Play.newGame() so the shared static GameCanvas state is reset first. Play
 * steps frames in the order GameCanvas.run() uses, so each assertion on a field or on a pixel of
 * the 128 by 128 screen is checked at an exact frame count. Tests set fields such as freezeTimer,
 * enemy positions and GameCanvas.random directly to make the outcomes fixed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** One test for each job in JOBS.md, played from the menu with keys. */
public class JobsTest
{
  @Test
  public void start() throws Exception
  {
    Play.menu();
    // Rewinding to state 2 with frameCount and loadIndex at zero replays the splash from its first
    // frame; the asserts then mark its timeline: still state 2 after 50 frames, state 1 by frame
    // 61, and the menu (state 3) on item 3 by frame 71.
    GameCanvas.state=2;
    GameCanvas.frameCount=0;
    GameCanvas.loadIndex=0;
    GameCanvas.loadLogo();
    Play.frames(50);
    assertEquals(2,GameCanvas.state);
    assertEquals(0xFFFFFF,Play.pixel(0,0));
    assertEquals(0x3030A0,Play.pixel(64,64));
    Play.frames(11);
    assertEquals(1,GameCanvas.state);
    assertEquals(0x202060,Play.pixel(0,0));
    assertEquals(0xF0A000,Play.pixel(60,122));
    assertEquals(0x202060,Play.pixel(70,122));
    Play.frames(10);
    assertEquals(3,GameCanvas.state);
    assertEquals(3,GameCanvas.menuSelection);
    // Any key ends the splash early.
    GameCanvas.state=2;
    GameCanvas.frameCount=0;
    // '5' is one of the keys toGameAction maps to FIRE, and a single frame of it moves state 2
    // straight to state 1.
    Play.press('5');
    assertEquals(1,GameCanvas.state);
    // Hidden while loading, the game still loads all it needs before the menu, so Play draws.
    GameCanvas.loadIndex=0;
    // Emptying images and resetting loadIndex makes the loader start over, and hideNotify comes in
    // the middle of it; 20 frames must still reach the menu, and SELECT plus 21 frames must reach
    // play (state 4).
    Arrays.fill(GameCanvas.images,null);
    GameCanvas.instance.hideNotify();
    Play.frames(20);
    assertEquals(3,GameCanvas.state);
    Play.press(Play.SELECT);
    Play.frames(21);
    assertEquals(4,GameCanvas.state);
  }

  @Test
  public void menu() throws Exception
  {
    Play.menu();
    // Each key is paired with the menuSelection expected after it: DOWN stops at 5, UP stops at 1
    // while no game is saved, '2' moves like UP, RIGHT from 1 gives 4 and '4' from 4 gives 1.
    int[] keys={Play.DOWN,Play.DOWN,Play.DOWN,Play.UP,Play.UP,'2',Play.UP,Play.UP,Play.RIGHT,'4'};
    int[] selections={4,5,5,4,3,2,1,1,4,1};
    for (int i=0; i<keys.length; i++) {
      Play.press(keys[i]);
      assertEquals(selections[i],GameCanvas.menuSelection);
    }
    // RIGHT and UP change the drawn menu, checked as two different colours at pixel 66,83; LEFT
    // then lands on item 3, and once hasSavedGame is set LEFT lands on item 0.
    Play.press(Play.RIGHT);
    assertEquals(0x60B0E0,Play.pixel(66,83));
    Play.press(Play.UP);
    assertEquals(0x305090,Play.pixel(66,83));
    Play.press(Play.LEFT);
    assertEquals(3,GameCanvas.menuSelection);
    GameCanvas.hasSavedGame=true;
    Play.press(Play.LEFT);
    assertEquals(0,GameCanvas.menuSelection);
  }

  @Test
  public void newGame() throws Exception
  {
    Play.menu();
    // A leftover score of 99 shows that starting a game resets it to 0, along with level 0 and 3
    // lives, and opens the round-start screen (subState 5).
    GameCanvas.score=99;
    Play.press(Play.SELECT);
    assertEquals(4,GameCanvas.state);
    assertEquals(5,GameCanvas.subState);
    assertEquals(0,GameCanvas.levelIndex);
    assertEquals(3,GameCanvas.livesLeft);
    assertEquals(0,GameCanvas.score);
    // On the round-start screen UP held for 19 frames leaves the cursor at row 21; only the 20th
    // frame turns subState to 1, which is why Play.newGame() plays 20 frames.
    Play.hold(Play.UP,19);
    assertEquals(5,GameCanvas.subState);
    assertEquals(21,GameCanvas.cursorY);
    Play.frame();
    assertEquals(1,GameCanvas.subState);
  }

  @Test
  public void claimTerritory() throws Exception
  {
    Play.newGame();
    GameCanvas.freezeTimer=1000;
    // Small enemy 1 is parked at pixel 20,64 so that it lies inside the region the line will close
    // off, where it is caught.
    GameCanvas.enemyX[1]=20;
    GameCanvas.enemyY[1]=64;
    // The pixel at 26,2 is grey before the claim and green after, while 40,2 stays grey, so only
    // the claimed side is redrawn.
    assertEquals(0x505050,Play.pixel(26,2));
    // Walking left along the bottom border keeps MODE_BORDER; leaving the border upward to row 18
    // switches to MODE_DRAWING.
    Play.walkTo(Play.LEFT,6,21);
    assertEquals(GameCanvas.MODE_BORDER,GameCanvas.drawMode);
    Play.walkTo(Play.UP,6,18);
    assertEquals(GameCanvas.MODE_DRAWING,GameCanvas.drawMode);
    // A step back erases the edge just drawn.
    Play.press(Play.DOWN);
    assertEquals(19,GameCanvas.cursorY);
    // cellFlags holds the 22 by 22 board row by row, so cell x,y is at x+y*22; 6,18 loses
    // CELL_VLINE after the step back to row 19.
    assertEquals(0,GameCanvas.cellFlags[6+18*22]&GameCanvas.CELL_VLINE);
    // These presses take the cursor from 6,19 to 7,19, then 7,18, then back to 6,18, putting a
    // bend in the line.
    Play.press(Play.RIGHT);
    Play.press(Play.UP);
    Play.press(Play.LEFT);
    // Down would close the line on itself at 6,19.
    Play.press(Play.DOWN);
    assertEquals(18,GameCanvas.cursorY);
    Play.walkTo(Play.UP,6,1);
    // The smaller, left side is filled: columns 1..5 and the cell in the line's bend.
    assertEquals(GameCanvas.MODE_BORDER,GameCanvas.drawMode);
    // The board starts with 84 filled border cells (22*22 minus the 20*20 inside), so the 101 new
    // cells are 5 columns of 20 rows plus the one bend cell.
    assertEquals(84+101,GameCanvas.filledCount);
    assertTrue((GameCanvas.cellFlags[3+10*22]&GameCanvas.CELL_FILLED)!=0);
    assertTrue((GameCanvas.cellFlags[6+18*22]&GameCanvas.CELL_FILLED)!=0);
    assertEquals(0,GameCanvas.cellFlags[6+10*22]&GameCanvas.CELL_FILLED);
    // 10 points a percent, and 200 for the small enemy caught inside.
    assertEquals(10*10100/484+200,GameCanvas.score);
    assertEquals(-1,GameCanvas.enemyX[1]);
    assertEquals(0x40FF40,Play.pixel(26,2));
    assertEquals(0x505050,Play.pixel(40,2));
  }

  @Test
  public void enemiesAndLives() throws Exception
  {
    Play.newGame();
    GameCanvas.hiScore=0;
    GameCanvas.freezeTimer=1000;
    Play.walkTo(Play.LEFT,2,21);
    Play.walkTo(Play.UP,2,1);
    // The score is taken after the first claim; nothing adds to it before the game ends, so it is
    // what the high score must become.
    int score=GameCanvas.score;
    Play.walkTo(Play.RIGHT,6,1);
    // An enemy touching the cursor while drawing.
    Play.walkTo(Play.DOWN,6,4);
    // Enemy 1 at pixel 34,24 touches the cursor at 6,4; the hit frame sets subState 4, which holds
    // for 8 more frames, so the death takes 9 frames before play resumes at 6,1, where the line
    // began, with the line erased.
    GameCanvas.enemyX[1]=34;
    GameCanvas.enemyY[1]=24;
    Play.frame();
    assertEquals(4,GameCanvas.subState);
    Play.frames(8);
    assertEquals(4,GameCanvas.subState);
    Play.frame();
    assertEquals(1,GameCanvas.subState);
    assertEquals(2,GameCanvas.livesLeft);
    assertEquals(6,GameCanvas.cursorX);
    assertEquals(1,GameCanvas.cursorY);
    assertEquals(0,GameCanvas.cellFlags[6+1*22]&GameCanvas.CELL_VLINE);
    // An enemy over the line lights a fuse that runs to the cursor.
    GameCanvas.enemyX[1]=-1;
    Play.walkTo(Play.DOWN,6,9);
    // Enemy 1 at 31,7 lies over the line from 6,1 to 6,9; play goes on for 4 more frames while the
    // fuse burns, and the fifth brings the death.
    GameCanvas.enemyX[1]=31;
    GameCanvas.enemyY[1]=7;
    Play.frame();
    assertTrue(GameCanvas.fuseLit);
    Play.frames(4);
    assertEquals(1,GameCanvas.subState);
    Play.frame();
    assertEquals(4,GameCanvas.subState);
    Play.frames(9);
    assertEquals(1,GameCanvas.livesLeft);
    // The last life ends the game.
    GameCanvas.enemyX[1]=-1;
    Play.walkTo(Play.DOWN,6,4);
    GameCanvas.enemyX[1]=34;
    GameCanvas.enemyY[1]=24;
    // With the last life lost, subState 2 comes after 10 frames instead of play resuming, and one
    // more frame records the high score.
    Play.frames(10);
    assertEquals(0,GameCanvas.livesLeft);
    assertEquals(2,GameCanvas.subState);
    Play.frame();
    assertEquals(score,GameCanvas.hiScore);
    assertTrue(GameCanvas.newHiScore);
    Play.press(Play.SELECT);
    assertEquals(3,GameCanvas.state);
    assertEquals(3,GameCanvas.menuSelection);
  }

  @Test
  public void bonuses() throws Exception
  {
    Play.newGame();
    GameCanvas.freezeTimer=1000;
    // Enemy 1 sits in the top strip at 100,4, in the path of the bullet fired right later; enemy 2
    // is parked at 100,100.
    GameCanvas.enemyX[1]=100;
    GameCanvas.enemyY[1]=4;
    GameCanvas.enemyX[2]=100;
    GameCanvas.enemyY[2]=100;
    Play.walkTo(Play.UP,10,2);
    // The line fills the left side with the bonus cells 6,17 and 9,9, which show.
    GameCanvas.blinkOn=true;
    // Random(2) fixes what the two revealed cells give: slot 0 holds 1, slot 1 holds 0 and slot 2
    // stays empty at -1; blinkOn makes their icons draw at 6,2 and 21,2 on this frame.
    GameCanvas.random=new Random(2);
    Play.press(Play.UP);
    assertEquals(1,GameCanvas.bonusSlots[0]);
    assertEquals(0,GameCanvas.bonusSlots[1]);
    assertEquals(-1,GameCanvas.bonusSlots[2]);
    assertEquals(0x4080FF,Play.pixel(6,2));
    assertEquals(0x40E040,Play.pixel(21,2));
    // Speed: two steps a frame.
    Play.press(Play.RIGHT);
    // From 10,1 one frame of RIGHT moves two cells, to 12.
    assertEquals(12,GameCanvas.cursorX);
    // Shooting: the bullet flies right and kills the small enemy for 200.
    int score=GameCanvas.score;
    Play.press(Play.SELECT);
    Play.frames(2);
    assertEquals(-1,GameCanvas.enemyX[1]);
    assertEquals(score+200,GameCanvas.score);
    // After 100 more frames both slots are back to -1, so each bonus runs out within that time.
    Play.frames(100);
    assertEquals(-1,GameCanvas.bonusSlots[0]);
    assertEquals(-1,GameCanvas.bonusSlots[1]);
  }

  @Test
  public void levelWon() throws Exception
  {
    Play.newGame();
    GameCanvas.freezeTimer=1000;
    GameCanvas.enemyX[1]=-1;
    GameCanvas.enemyX[2]=-1;
    // With both small enemies removed, subState stays 1 until the last stroke up column 18 closes
    // the shape; after it at least 338 of the 400 inner cells are filled and the level is won.
    Play.walkTo(Play.UP,10,1);
    Play.walkTo(Play.RIGHT,15,1);
    Play.walkTo(Play.DOWN,15,21);
    Play.walkTo(Play.RIGHT,18,21);
    assertEquals(1,GameCanvas.subState);
    Play.walkTo(Play.UP,18,1);
    assertTrue(GameCanvas.filledCount-84>=338);
    assertTrue(GameCanvas.levelComplete);
    assertEquals(2,GameCanvas.subState);
    // subState 2 lasts 10 frames before the continue screen (3); SELECT there moves to level index
    // 1 with one life added, and after the 20-frame round start the board is back to its 84 border
    // cells and the boss, enemy 0, stands at x 64.
    Play.frames(10);
    assertEquals(3,GameCanvas.subState);
    Play.press(Play.SELECT);
    assertEquals(1,GameCanvas.levelIndex);
    assertEquals(4,GameCanvas.livesLeft);
    assertEquals(5,GameCanvas.subState);
    Play.frames(20);
    assertEquals(1,GameCanvas.subState);
    assertEquals(84,GameCanvas.filledCount);
    assertEquals(64,GameCanvas.enemyX[0]);
  }

  @Test
  public void leaveAndResume() throws Exception
  {
    Play.newGame();
    GameCanvas.freezeTimer=1000;
    Play.walkTo(Play.UP,10,18);
    // The board is copied mid-line so that each resume can be checked to restore it exactly.
    byte[] board=(byte[])GameCanvas.cellFlags.clone();
    // SOFT_RIGHT during play opens the menu on item 0; SELECT there resumes in subState 1 with
    // cursor and board unchanged.
    Play.press(Play.SOFT_RIGHT);
    assertEquals(3,GameCanvas.state);
    assertEquals(0,GameCanvas.menuSelection);
    Play.press(Play.SELECT);
    assertEquals(4,GameCanvas.state);
    assertEquals(1,GameCanvas.subState);
    assertEquals(18,GameCanvas.cursorY);
    assertArrayEquals(board,GameCanvas.cellFlags);
    // pauseApp takes effect on the next frame, which shows the menu; '#' maps to
    // ACTION_SOFT_RIGHT, so it leaves play again, and the second resume keeps MODE_DRAWING.
    AppMidlet.app.pauseApp();
    Play.frame();
    assertEquals(3,GameCanvas.state);
    Play.press(Play.SELECT);
    Play.press('#');
    assertEquals(3,GameCanvas.state);
    Play.press(Play.SELECT);
    assertEquals(GameCanvas.MODE_DRAWING,GameCanvas.drawMode);
    assertArrayEquals(board,GameCanvas.cellFlags);
  }

  @Test
  public void saving() throws Exception
  {
    Play.newGame();
    GameCanvas.freezeTimer=1000;
    Play.walkTo(Play.LEFT,6,21);
    Play.walkTo(Play.UP,6,1);
    GameCanvas.hiScore=777;
    int score=GameCanvas.score;
    byte[] board=(byte[])GameCanvas.cellFlags.clone();
    // After saving, the fields are wiped so that loadGame must bring back the high score, score, 3
    // lives and the board.
    GameCanvas.saveRecord();
    GameCanvas.hasSavedGame=false;
    GameCanvas.hiScore=0;
    GameCanvas.score=0;
    GameCanvas.livesLeft=0;
    GameCanvas.cellFlags=new byte[484];
    assertTrue(GameCanvas.loadGame());
    assertEquals(777,GameCanvas.hiScore);
    assertEquals(score,GameCanvas.score);
    assertEquals(3,GameCanvas.livesLeft);
    assertArrayEquals(board,GameCanvas.cellFlags);
    // With a saved game, pauseGame puts the menu on item 0, and SELECT continues with the cursor
    // still at column 6.
    GameCanvas.pauseGame();
    assertEquals(0,GameCanvas.menuSelection);
    Play.press(Play.SELECT);
    assertEquals(4,GameCanvas.state);
    assertEquals(6,GameCanvas.cursorX);
    assertArrayEquals(board,GameCanvas.cellFlags);
  }

  @Test
  public void hiscore() throws Exception
  {
    Play.menu();
    // DOWN from item 3 reaches item 4, which opens phase 4; UP does not leave it, while SELECT and
    // SOFT_RIGHT both return to phase 2.
    Play.press(Play.DOWN);
    Play.press(Play.SELECT);
    assertEquals(4,GameCanvas.phase);
    assertEquals(0x101840,Play.pixel(0,0));
    Play.press(Play.UP);
    assertEquals(4,GameCanvas.phase);
    Play.press(Play.SELECT);
    assertEquals(2,GameCanvas.phase);
    Play.press(Play.DOWN);
    Play.press(Play.SELECT);
    assertEquals(4,GameCanvas.phase);
    Play.press(Play.SOFT_RIGHT);
    assertEquals(2,GameCanvas.phase);
  }

  @Test
  public void help() throws Exception
  {
    Play.menu();
    // UP reaches item 2 and SELECT opens help in phase 5. After 10 frames the offset is -118; on
    // the DOWN frame it moves 1 and DOWN adds 64, and it then stays at -53 for 5 frames.
    Play.press(Play.UP);
    Play.press(Play.SELECT);
    assertEquals(5,GameCanvas.phase);
    Play.frames(10);
    assertEquals(-118,GameCanvas.scrollOffset);
    Play.press(Play.DOWN);
    assertEquals(-117+64,GameCanvas.scrollOffset);
    Play.frames(5);
    assertEquals(-53,GameCanvas.scrollOffset);
    Play.press(Play.SELECT);
    assertEquals(2,GameCanvas.phase);
    // Left alone, the text scrolls to its end and the menu returns.
    Play.press(Play.UP);
    Play.press(Play.SELECT);
    // The 2000-frame cap ends the loop if help never closes; closing must take more than 128
    // frames.
    int frames=0;
    while (GameCanvas.phase==5&&frames<2000) {
      Play.frame();
      frames++;
    }
    assertEquals(2,GameCanvas.phase);
    assertTrue(frames>128);
  }

  @Test
  public void sound() throws Exception
  {
    Play.menu();
    // currentSound is cleared before each press so that assertSame sees only the sound that press
    // chose.
    assertEquals("Ticho ",GameCanvas.getSoundLabel());
    GameCanvas.currentSound=null;
    Play.press(Play.DOWN);
    assertSame(GameCanvas.sounds[GameCanvas.sfxMenuMove],GameCanvas.currentSound);
    // KEY_STAR switches the label to "Hudba "; after it the three UP presses reach item 1 and
    // leave currentSound null, and SELECT on item 1 turns soundOn back to true.
    Play.press(Canvas.KEY_STAR);
    assertEquals("Hudba ",GameCanvas.getSoundLabel());
    GameCanvas.currentSound=null;
    Play.press(Play.UP);
    Play.press(Play.UP);
    Play.press(Play.UP);
    assertEquals(1,GameCanvas.menuSelection);
    assertNull(GameCanvas.currentSound);
    Play.press(Play.SELECT);
    assertTrue(GameCanvas.soundOn);
    assertEquals("Ticho ",GameCanvas.getSoundLabel());
  }
}
