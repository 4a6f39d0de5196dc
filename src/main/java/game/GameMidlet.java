/*
 * Starts the game on the first startApp: builds and loads a GameScreen, runs it on a new thread,
 * and shows it.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public int running;
    public GameScreen screen;

    public void startApp() {
        // Later resumes only show the existing screen again.
        if (screen == null) {
            running = 1;
            screen = new GameScreen(this);
            screen.loadAll();
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        running = 0;
    }
}
