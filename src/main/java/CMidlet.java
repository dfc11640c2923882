import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {

    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else {
            canvas.showNotify(); // back from pauseApp
        }
    }

    // the emulator pauses the MIDlet (its window iconified) without hiding the canvas: the canvas shows 暂停
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        release();
    }

    // quit from the menu; safe while GameCanvas is still being built (canvas null)
    public void exitGame() {
        release();
        notifyDestroyed();
    }

    private void release() {
        if (canvas != null) {
            canvas.stopThread();
            canvas.releaseResources();
            canvas = null;
        }
    }

    public void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }
}
