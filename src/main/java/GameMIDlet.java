import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one engine, shows it and starts its thread.
 */
public final class GameMIDlet extends MIDlet {
    private GameEngine engine;

    protected void startApp() {
        if (engine == null) {
            engine = new GameEngine(this);
            Display.getDisplay(this).setCurrent(engine);
            engine.start();
        }
        engine.paused = engine.menu.isOpen();
    }

    protected void pauseApp() {
        engine.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        engine.stop();
    }
}
