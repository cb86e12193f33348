import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {

    static GameCanvas screen;
    static AppMidlet app;
    public AppMidlet() {
            app=this;
    }

    public void startApp() {
        // startApp runs again after each resume, so the canvas and its thread are created only
        // once.
        if(screen==null){
            screen=new GameCanvas(this);
            GameCanvas.startThread();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
            
            // The game thread drops to the menu at its next frame.
            GameCanvas.pausePending=true;
    }

    public void destroyApp(boolean unconditional) {
            // Save before notifyDestroyed ends the MIDlet. Destroyed before startApp ran, the game
            // never read the record store, and saving would overwrite it with an empty game.
            if(screen!=null)
                GameCanvas.saveProgress();
            notifyDestroyed();
    }

    public void quit(){
        destroyApp(true);
    }
}
