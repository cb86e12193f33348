import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** EXIT ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest
{
  @Test
  public void exitSavesAndEnds() throws Exception
  {
    Play.newGame();
    Play.press(Play.SOFT_RIGHT);
    for (int i=0; i<5; i++)
      Play.press(Play.DOWN);
    assertEquals(5,GameCanvas.menuSelection);
    Play.press(Play.SELECT);
    assertNotSame(AppMidlet.app,MIDletBridge.getCurrentMIDlet());
    byte[] record=GameCanvas.recordStore.getRecord(GameCanvas.findRecordId());
    assertEquals(1,record[0]);
    assertEquals(893,record.length);
  }
}
