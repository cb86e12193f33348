import java.util.Random;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts AppMidlet in MicroEmulator headless once, waits for the menu, then ends the frame thread
 * so that tests play frames themselves in the order of GameCanvas.run().
 */
class Play
{
  static final int UP=-1;
  static final int DOWN=-2;
  static final int LEFT=-3;
  static final int RIGHT=-4;
  static final int SELECT=-5;
  static final int SOFT_LEFT=-6;
  static final int SOFT_RIGHT=-7;
  static Image screen;

  static synchronized void start() throws Exception
  {
    if (screen!=null)
      return;
    Headless.main(new String[]{"--appclassloader","system","AppMidlet"});
    long end=System.currentTimeMillis()+60000;
    while (GameCanvas.state!=3&&System.currentTimeMillis()<end)
      Thread.sleep(20);
    Thread thread=GameCanvas.gameThread;
    GameCanvas.gameThread=null;
    thread.join();
    if (GameCanvas.state!=3)
      throw new IllegalStateException("the menu did not show");
    screen=Image.createImage(128,128);
  }

  /** The menu with no saved game, sound on and no key held. */
  static void menu() throws Exception
  {
    start();
    GameCanvas.hasSavedGame=false;
    GameCanvas.soundOn=true;
    GameCanvas.keyCount=0;
    for (int i=0; i<GameCanvas.actionPressed.length; i++)
      GameCanvas.actionPressed[i]=false;
    GameCanvas.pauseGame();
    frame();
  }

  /** Play chosen in the menu, with fixed randomness, past the round-start screen. */
  static void newGame() throws Exception
  {
    menu();
    GameCanvas.random=new Random(1);
    press(SELECT);
    frames(20);
  }

  /** A new game moved on to the given level through the continue screen. */
  static void level(int index) throws Exception
  {
    newGame();
    GameCanvas.levelIndex=index-1;
    GameCanvas.subState=3;
    press(SELECT);
    frames(20);
  }

  static void frame()
  {
    GameCanvas.frameCount++;
    GameCanvas.updateState();
    GameCanvas.instance.processKeyBuffer();
    GameCanvas.instance.paint(screen.getGraphics());
  }

  static void frames(int count)
  {
    for (int i=0; i<count; i++)
      frame();
  }

  static void press(int key)
  {
    hold(key,1);
  }

  /** A key held down for count frames. */
  static void hold(int key,int count)
  {
    GameCanvas.instance.keyPressed(key);
    frames(count);
    GameCanvas.instance.keyReleased(key);
  }

  /** A key held down until the cursor stands at x,y. */
  static void walkTo(int key,int x,int y)
  {
    GameCanvas.instance.keyPressed(key);
    for (int i=0; i<40&&(GameCanvas.cursorX!=x||GameCanvas.cursorY!=y); i++)
      frame();
    GameCanvas.instance.keyReleased(key);
    if (GameCanvas.cursorX!=x||GameCanvas.cursorY!=y)
      throw new AssertionError("the cursor stopped at "+GameCanvas.cursorX+","+GameCanvas.cursorY);
  }

  static int pixel(int x,int y)
  {
    int[] rgb=new int[1];
    screen.getRGB(rgb,0,1,x,y,1,1);
    return rgb[0]&0xFFFFFF;
  }
}
