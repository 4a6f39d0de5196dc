/*
 * Checks that the level pauses when another screen takes the display, and how the pause menu
 * resumes, restarts or quits after asking. It also checks that losing the last life ends the game
 * and that a beaten high score is entered and kept. An incoming call is played by showing a Form
 * and then the game again. The second test forces deaths by setting health below zero, edits the
 * name with keypad keys, and restarts the MIDlet on the same record store to check the stored
 * table.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends Phone {
    @Test
    public void aCallPausesTheLevelAndThePauseMenuResumesRestartsOrQuits() {
        toMainMenu();
        newGame();
        playOn();
        Display display = Display.getDisplay(midlet);
        // The Form holds the display for half a second, and showing the game again must bring up
        // the pause screen, mode 22.
        display.setCurrent(new Form("Incoming call"));
        pause(500);
        display.setCurrent(game);
        waitMode(22);
        assertEquals("Pause", text(game.messageId));
        press(SOFT_LEFT);
        waitFor("the level goes on", this::playing, 5000);
        // During play, the left soft key opens the pause menu, mode 25, with the four items
        // checked below.
        press(SOFT_LEFT);
        waitMode(25);
        String[] items = {"Resume", "Main menu", "Exit", "Restart level"};
        for (String item : items) {
            assertEquals(item, menuItem(5));
            press(DOWN);
        }
        press(SOFT_LEFT);
        waitFor("the level goes on", this::playing, 5000);
        // The player walks right first, so the restart can be seen putting him back at x 15.
        hold(RIGHT, 500);
        assertTrue(game.sprites[0][0] > 15);
        press(SOFT_LEFT);
        waitMode(25);
        choose(5, "Restart level");
        waitMode(15);
        assertEquals("Restart the level from the last save?", text(game.getTable(game.messageId)[0]));
        // The right soft key declines and returns to the pause menu. The cursor stays on Restart
        // level, so OK asks again and the next OK confirms.
        press(SOFT_RIGHT);
        waitMode(25);
        press(SOFT_LEFT);
        waitMode(15);
        press(SOFT_LEFT);
        playOn();
        assertEquals("the level starts again", 15, game.sprites[0][0]);
        press(SOFT_LEFT);
        waitMode(25);
        choose(5, "Exit");
        waitMode(15);
        assertEquals("Exit the game?", text(game.getTable(game.messageId)[0]));
        // Exit is declined here. Main menu is then confirmed, which leads to mode 9.
        press(SOFT_RIGHT);
        waitMode(25);
        choose(5, "Main menu");
        waitMode(15);
        assertEquals("Return to the main menu?", text(game.getTable(game.messageId)[0]));
        press(SOFT_LEFT);
        waitMode(9);
    }

    @Test
    public void lastLifeLostEndsTheGameAndABeatenScoreIsEnteredAndKept() {
        toMainMenu();
        newGame();
        playOn();
        // the test's hand: a score above the fifth, one life left and no health
        game.score = 1500;
        game.playerStats[17] = 1;
        game.playerStats[2] = -1;
        List<Integer> states = watch(() -> game.playerStats[0]);
        List<Integer> health = watch(() -> game.playerStats[2]);
        // With health below zero, the next death takes the last spare life. The player shows state
        // 8 and gets up again with no lives left.
        press('5');
        waitFor("the player gets up again", () -> states.contains(8) && game.playerStats[0] == 0, 10000);
        assertEquals(0, game.playerStats[17]);
        // The search starts at the first 0, so only a refill to 90 after death counts, not the
        // starting 90.
        assertTrue("full health again", health.subList(health.indexOf(0), health.size()).contains(90));
        // Dying again with no lives left ends the game.
        game.playerStats[2] = -1;
        press('5');
        waitMode(22);
        assertEquals("Game over", text(game.messageId));
        press(SOFT_LEFT);
        waitFor("the results", () -> game.sceneMode == 1 && game.resultStep == 1 && game.popupImage != null,
                10000);
        int score = game.score;
        assertTrue(score >= 1500);
        press(SOFT_LEFT);
        waitMode(28);
        assertEquals("AAA", new String(game.inputText));
        // Keypad keys and arrows edit the name in place. The asserts fix each result, for example
        // LEFT then DOWN turns BDZ into BEZ, which steps the middle letter forward.
        press('2', '2', '3', RIGHT, UP);
        assertEquals("BDZ", new String(game.inputText));
        press(LEFT, DOWN);
        assertEquals("BEZ", new String(game.inputText));
        press(SOFT_LEFT);
        waitMode(13);
        // A score from 1500 up to the third place's 1666 beats 1250, so it lands at index 3 and
        // pushes BRO to index 4.
        assertEquals("BEZ", new String(game.highNames[3]));
        assertEquals(score, game.highScores[3]);
        assertEquals("BRO", new String(game.highNames[4]));
        // The store is not deleted between stop and start, so the table is read back from storage.
        stop();
        start();
        assertEquals("BEZ", new String(game.highNames[3]));
        assertEquals(score, game.highScores[3]);
    }
}
