/*
 * Checks the rules that JobsTest depends on, each test setting GameCanvas's static fields directly
 * and stepping frames through Play: which side of a line fills, each level's enemy set, movement,
 * boss shots, deaths, bonuses, the continue screen, key mapping, help layout and the save record.
 * Play.level(n) passes the continue screen with levelIndex n-1, so level n here means levelIndex
 * n.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest
{
  /**
   * Cell x,y of the 22-wide board lies at x+y*22 in cellFlags.
   */
  static boolean filled(int x,int y)
  {
    return (GameCanvas.cellFlags[x+y*22]&GameCanvas.CELL_FILLED)!=0;
  }

  @Test
  public void bossLevelFillsTheSideWithoutTheBoss() throws Exception
  {
    // On the boss level the side without the boss fills even when it is larger: with the boss
    // moved to x 10, the right side around 15,10 takes 300 cells, 3,10 stays empty, and 300 cells
    // are short of a win.
    Play.level(1);
    GameCanvas.freezeTimer=1000;
    GameCanvas.enemyX[0]=10;
    Play.walkTo(Play.LEFT,6,21);
    Play.walkTo(Play.UP,6,1);
    assertEquals(84+300,GameCanvas.filledCount);
    assertTrue(filled(15,10));
    assertFalse(filled(3,10));
    assertFalse(GameCanvas.levelComplete);
  }

  @Test
  public void eachLevelHasItsOwnEnemies() throws Exception
  {
    // Per level index, tails gives tailLength, smallEnemies the live enemies after the tail
    // (indexes 1+tailLength up to enemyTotal) and patterns the boss's patternType; enemy 0, the
    // boss, is present from level 1 on.
    int[] tails={0,0,6,0,6,6};
    int[] smallEnemies={2,0,2,2,2,2};
    int[] patterns={0,2,1,3,2,3};
    for (int level=0; level<6; level++) {
      if (level==0)
        Play.newGame();
      else
        Play.level(level);
      assertEquals(level>0,GameCanvas.enemyX[0]!=-1);
      assertEquals(tails[level],GameCanvas.tailLength);
      int alive=0;
      for (int i=1+GameCanvas.tailLength; i<GameCanvas.enemyTotal; i++)
        if (GameCanvas.enemyX[i]!=-1)
          alive++;
      assertEquals(smallEnemies[level],alive);
      if (level>0)
        assertEquals(patterns[level],GameCanvas.patternType);
    }
  }

  @Test
  public void enemiesMove() throws Exception
  {
    // A small enemy bounces off the filled border.
    Play.newGame();
    // Enemy 1 at x 6 heading left by 5 would enter the border, so that frame it keeps x 6 and DX
    // flips to 5; the next frame takes it to 11.
    GameCanvas.enemyX[2]=-1;
    GameCanvas.enemyX[1]=6;
    GameCanvas.enemyY[1]=64;
    GameCanvas.enemyDX[1]=-5;
    GameCanvas.enemyDY[1]=0;
    Play.frame();
    assertEquals(6,GameCanvas.enemyX[1]);
    assertEquals(5,GameCanvas.enemyDX[1]);
    Play.frame();
    assertEquals(11,GameCanvas.enemyX[1]);
    // The tail follows the boss one frame a segment.
    Play.level(2);
    // On level 2 (tailLength 6) each segment takes its leader's position from a frame before:
    // segment 1 reaches the boss start 64,64 after one frame, and after the next, segment 2 is at
    // 64 while segment 1 holds the boss's previous x.
    Play.frame();
    assertEquals(64,GameCanvas.enemyX[1]);
    assertEquals(64,GameCanvas.enemyY[1]);
    short bossX=GameCanvas.enemyX[0];
    Play.frame();
    assertEquals(64,GameCanvas.enemyX[2]);
    assertEquals(bossX,GameCanvas.enemyX[1]);
    // The homing boss aims at the cursor every 30 frames.
    Play.level(3);
    GameCanvas.enemyX[0]=20;
    GameCanvas.enemyY[0]=20;
    // Play.frame() raises frameCount from 29 to 30, the frame on which the level-3 boss (pattern
    // 3) turns; from 20,20 it must head down and not left.
    GameCanvas.frameCount=29;
    Play.frame();
    assertTrue(GameCanvas.enemyDX[0]>=0);
    assertTrue(GameCanvas.enemyDY[0]>0);
    assertTrue(GameCanvas.enemyY[0]>20);
  }

  @Test
  public void bossShootsVolleysAndSpawnsEnemies() throws Exception
  {
    // Level 3: a burst of three shots one step from the boss; they are freed off the board.
    Play.level(2);
    GameCanvas.freezeTimer=1000;
    GameCanvas.spawnVolley();
    assertTrue(GameCanvas.shooting);
    for (int i=0; i<3; i++) {
      assertEquals(64+GameCanvas.shotDX[i],GameCanvas.shotX[i]);
      int d=GameCanvas.shotDX[i]*GameCanvas.shotDX[i]+GameCanvas.shotDY[i]*GameCanvas.shotDY[i];
      assertTrue(d>=64&&d<=130);
    }
    Play.frames(15);
    for (int i=0; i<3; i++)
      assertEquals(-1,GameCanvas.shotX[i]);
    // Level 2: a trail, one more shot every third frame, each turned 25 further.
    Play.level(1);
    GameCanvas.freezeTimer=1000;
    GameCanvas.spawnVolley();
    // spawnVolley fires the first shot; 9 frames add three more, one each third frame, so shot 3
    // is turned 3*25 = 75 from shot 0.
    assertEquals(1,GameCanvas.shotsSpawned);
    Play.frames(9);
    assertEquals(4,GameCanvas.shotsSpawned);
    assertEquals(75,GameCanvas.shotAngle[3]-GameCanvas.shotAngle[0]);
    // Two small enemies come out beside the boss.
    GameCanvas.spawnExtraEnemies();
    for (int i=1; i<3; i++) {
      assertTrue(Math.abs(GameCanvas.enemyX[i]-GameCanvas.enemyX[0])<=6);
      assertTrue(Math.abs(GameCanvas.enemyY[i]-GameCanvas.enemyY[0])<=6);
    }
  }

  @Test
  public void bossLevelDeaths() throws Exception
  {
    Play.level(1);
    GameCanvas.freezeTimer=1000;
    // An enemy shot within 5 pixels of the cursor.
    Play.walkTo(Play.UP,10,18);
    // The shot starts above the cursor heading down by 10, and shotsSpawned at shotCount stops the
    // volley adding more; the hit starts the 9-frame death, which drops lives from the 4 that
    // reaching level 1 gave to 3.
    GameCanvas.shotX[0]=58;
    GameCanvas.shotY[0]=96;
    GameCanvas.shotDX[0]=0;
    GameCanvas.shotDY[0]=10;
    GameCanvas.shotAngle[0]=64;
    GameCanvas.shooting=true;
    GameCanvas.shotsSpawned=GameCanvas.shotCount;
    Play.frame();
    assertEquals(4,GameCanvas.subState);
    Play.frames(9);
    assertEquals(3,GameCanvas.livesLeft);
    // The boss kills from 12 pixels away.
    GameCanvas.shotX[0]=-1;
    Play.walkTo(Play.UP,10,18);
    GameCanvas.enemyX[0]=70;
    GameCanvas.enemyY[0]=106;
    Play.frame();
    assertEquals(4,GameCanvas.subState);
  }

  @Test
  public void stunAndFreezeBonuses() throws Exception
  {
    Play.level(2);
    GameCanvas.freezeTimer=1000;
    // Two bonus cells are planted in column 1, the one-column strip the line up column 2 closes
    // off; Random(47) makes them give stun (3) in slot 0 and freeze (2) in slot 1.
    GameCanvas.cellFlags[1+5*22]|=GameCanvas.CELL_BONUS;
    GameCanvas.cellFlags[1+15*22]|=GameCanvas.CELL_BONUS;
    Play.walkTo(Play.LEFT,2,21);
    Play.walkTo(Play.UP,2,2);
    GameCanvas.blinkOn=true;
    GameCanvas.random=new Random(47);
    Play.press(Play.UP);
    // Stun clears both small enemies for 200 each.
    assertEquals(3,GameCanvas.bonusSlots[0]);
    // Worked: the strip is 20 cells, 10*2000/484 = 41, plus 200 each for the small enemies at 7
    // and 8, the first indexes after the 6 tail segments, for 441.
    assertEquals(10*2000/484+400,GameCanvas.score);
    assertEquals(-1,GameCanvas.enemyX[7]);
    assertEquals(-1,GameCanvas.enemyX[8]);
    // Freeze holds the boss for 40 frames.
    assertEquals(2,GameCanvas.bonusSlots[1]);
    short bossX=GameCanvas.enemyX[0];
    short bossY=GameCanvas.enemyY[0];
    // Stun's slot clears within 10 frames while freeze's remains; after 39 frames in all the boss
    // has not moved, and by frame 41 it has.
    Play.frames(10);
    assertEquals(-1,GameCanvas.bonusSlots[0]);
    assertEquals(2,GameCanvas.bonusSlots[1]);
    Play.frames(29);
    assertEquals(bossX,GameCanvas.enemyX[0]);
    assertEquals(bossY,GameCanvas.enemyY[0]);
    Play.frames(2);
    assertTrue(bossX!=GameCanvas.enemyX[0]||bossY!=GameCanvas.enemyY[0]);
  }

  @Test
  public void continueScreen() throws Exception
  {
    // Lives are capped at 5.
    Play.newGame();
    // Passing the continue screen from 5 lives adds none, so lives stay 5.
    GameCanvas.livesLeft=5;
    GameCanvas.subState=3;
    Play.press(Play.SELECT);
    assertEquals(1,GameCanvas.levelIndex);
    assertEquals(5,GameCanvas.livesLeft);
    // After the sixth level the game ends and fire returns to the menu.
    Play.level(5);
    // Winning the last level index 5 reaches the continue screen after 10 frames without leaving a
    // saved game, and SELECT returns to the menu on item 3.
    GameCanvas.levelComplete=true;
    GameCanvas.subState=2;
    Play.frames(10);
    assertEquals(3,GameCanvas.subState);
    assertFalse(GameCanvas.hasSavedGame);
    Play.press(Play.SELECT);
    assertEquals(3,GameCanvas.state);
    assertEquals(3,GameCanvas.menuSelection);
  }

  @Test
  public void keyMapping() throws Exception
  {
    Play.start();
    // Keys -7 and '#' give ACTION_SOFT_RIGHT, -6, -5 and '5' give FIRE, the digits 2, 4, 6, 8 and
    // the arrow codes give directions, and '*' gives 0.
    int[] keys={-7,'#',-6,-5,'5','2','4','6','8',Play.UP,Play.LEFT,Play.RIGHT,Play.DOWN,'*'};
    int[] actions={GameCanvas.ACTION_SOFT_RIGHT,GameCanvas.ACTION_SOFT_RIGHT,Canvas.FIRE,
                   Canvas.FIRE,Canvas.FIRE,Canvas.UP,Canvas.LEFT,Canvas.RIGHT,Canvas.DOWN,
                   Canvas.UP,Canvas.LEFT,Canvas.RIGHT,Canvas.DOWN,0};
    for (int i=0; i<keys.length; i++)
      assertEquals(actions[i],GameCanvas.toGameAction(keys[i]));
  }

  @Test
  public void helpTextWraps() throws Exception
  {
    Play.menu();
    Play.press(Play.UP);
    Play.press(Play.SELECT);
    // Only lines with more than one word must fit under 128 pixels; joining all lines must give
    // back the text with whitespace runs collapsed, the first line keeps a two-space indent, and
    // scrollLimit equals the height of all lines.
    GameCanvas.layoutText(1000);
    StringBuffer words=new StringBuffer();
    for (int i=0; i<GameCanvas.lines.size(); i++) {
      String line=GameCanvas.lineAt(i);
      if (line.trim().indexOf(' ')>0)
        assertTrue(line,GameCanvas.textFont.stringWidth(line)<128);
      words.append(' ').append(line);
    }
    assertTrue(GameCanvas.lineAt(0).startsWith("  "));
    assertEquals(GameCanvas.text.trim().replaceAll("\\s+"," "),words.toString().trim().replaceAll("\\s+"," "));
    assertEquals(GameCanvas.lineHeight*GameCanvas.lines.size(),GameCanvas.scrollLimit);
  }

  @Test
  public void saveRecordLayout() throws Exception
  {
    Play.menu();
    // Without a game: the flag and the high score alone.
    GameCanvas.hiScore=321;
    GameCanvas.saveRecord();
    byte[] record=GameCanvas.recordStore.getRecord(GameCanvas.findRecordId());
    assertEquals(5,record.length);
    GameCanvas.hiScore=0;
    // loadGame on this record restores the high score yet returns false, as there is no game to
    // continue.
    assertFalse(GameCanvas.loadGame());
    assertEquals(321,GameCanvas.hiScore);
    // A cut record offers no game to continue.
    Play.newGame();
    GameCanvas.saveRecord();
    int id=GameCanvas.findRecordId();
    // Rewriting the record with only its first 100 bytes makes loadGame refuse it, hasSavedGame
    // stays false and the menu opens on item 3 instead of 0.
    GameCanvas.recordStore.setRecord(id,GameCanvas.recordStore.getRecord(id),0,100);
    assertFalse(GameCanvas.loadGame());
    assertFalse(GameCanvas.hasSavedGame);
    GameCanvas.pauseGame();
    assertEquals(3,GameCanvas.menuSelection);
  }
}
