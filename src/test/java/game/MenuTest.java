/*
 * Checks the main menu, the help texts, the extras, about and high score screens by pressing keys
 * and reading the item under the cursor and the screen mode. menuItem looks the shown item up in a
 * menu table. waitMode blocks until a mode is on screen and ready for keys. Each screen is reached
 * from the main menu and left with OK or the right soft key, so every test ends back on a menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest extends Phone {
    /** Presses OK through a paged text and counts its pages, until the screen mode changes. */
    int pages() {
        // Counting starts at 1 because the first press turns the first page. For a text of four
        // pages, the three presses that keep the mode raise the count to 4, and the fourth press
        // leaves the text.
        int pages = 1;
        int mode = game.screenMode;
        press(SOFT_LEFT);
        while (game.screenMode == mode) {
            pages++;
            press(SOFT_LEFT);
        }
        return pages;
    }

    @Test
    public void mainMenuShowsItsSixItemsOneAtATime() {
        toMainMenu();
        String[] items = {"Play", "Help", "Options", "Extras", "About", "Exit"};
        // The menu wraps: after six DOWNs the cursor is back on Play, and two UPs from Play reach
        // About.
        for (int i = 0; i < 6; i++) {
            assertEquals(items[i], menuItem(0));
            press(DOWN);
        }
        assertEquals("Play", menuItem(0));
        press(UP, UP);
        assertEquals("About", menuItem(0));
        // Four DOWNs from About pass Exit, Play and Help to Options, whose third item is Language.
        press(DOWN, DOWN, DOWN, DOWN, SOFT_LEFT);
        waitMode(11);
        assertEquals("Language", menuItem(2));
        press(SOFT_RIGHT);
        waitMode(9);
        assertEquals("Options", menuItem(0));
    }

    @Test
    public void helpShowsHowToPlayAndControlsPagedWithOk() {
        toMainMenu();
        press(DOWN, SOFT_LEFT);
        waitMode(12);
        assertEquals("How to play", menuItem(4));
        press(SOFT_LEFT);
        waitMode(21);
        assertEquals(131082, game.messageId);
        // The help text id is fixed, and its pages are counted by paging through. Controls,
        // further down, has 2 pages.
        assertEquals(4, pages());
        waitMode(12);
        press(DOWN);
        assertEquals("Controls", menuItem(4));
        press(SOFT_LEFT);
        waitMode(21);
        assertEquals(262144, game.messageId);
        assertEquals(2, pages());
        waitMode(12);
        press(SOFT_RIGHT);
        waitMode(9);
    }

    @Test
    public void extrasAboutAndHighScores() {
        toMainMenu();
        // Three UPs from Play pass Exit and About to Extras, which stays locked until the game is
        // finished.
        press(UP, UP, UP, SOFT_LEFT);
        waitMode(21);
        assertEquals("Finish the game to unlock the extras.", text(game.messageId));
        press(SOFT_LEFT);
        waitMode(9);
        // The cursor is still on Extras after the message, so one DOWN opens About, which fills in
        // the game's name and version as text arguments.
        press(DOWN, SOFT_LEFT);
        waitMode(21);
        assertEquals(131085, game.messageId);
        assertEquals("Eragon", game.textArgs[0].toString());
        assertEquals("1.1.4", game.textArgs[1].toString());
        press(SOFT_LEFT);
        waitMode(9);
        // Two more DOWNs pass Exit and land on Play. Its menu lists New game first, since a fresh
        // store has no saved game.
        press(DOWN, DOWN, SOFT_LEFT);
        waitMode(10);
        assertEquals("New game", menuItem(1));
        press(DOWN);
        assertEquals("High scores", menuItem(1));
        press(SOFT_LEFT);
        waitMode(13);
        assertEquals("High scores", text(game.messageId));
        // A fresh record store holds this default table of five names and scores.
        String[] names = {"ERA", "ARY", "DUR", "BRO", "MUR"};
        int[] scores = {5000, 2500, 1666, 1250, 1000};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], new String(game.highNames[i]));
            assertEquals(scores[i], game.highScores[i]);
        }
        press(SOFT_LEFT);
        waitMode(10);
    }
}
