/*
 * Checks the first start: the splash screens, choosing a language and sound, the menu music,
 * leaving through Exit and reading the settings at the next start. Watchers started right after
 * launch record each screen mode in order, so a whole sequence of screens can be compared as a
 * list. GameScreen.loadRecord reads record S0 back, where the tests find the language in byte 6
 * and the sound setting in byte 5.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends Phone {
    @Test
    public void firstStartShowsSplashesLanguageSoundTitleThenMainMenu() {
        startNew();
        // Each list keeps a value only when it differs from the last one, so this one reads as the
        // order of screens shown.
        List<Integer> modes = watch(() -> game.screenMode);
        List<Integer> splashes = watch(() -> game.splashStep);
        waitMode(1);
        press(SOFT_LEFT);
        waitMode(2);
        press(SOFT_LEFT);
        waitMode(9);
        assertEquals(Arrays.asList(4, 5, 1, 2, 6, 7, 8, 9), modes);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), splashes.subList(0, 5));
        assertEquals("Play", menuItem(0));
    }

    @Test
    public void languageIsChosenWithLeftAndRightAndSaved() {
        startNew();
        waitMode(1);
        // The language cursor wraps both ways: LEFT from 0 gives 4, and three RIGHTs go 4, 0, 1,
        // 2.
        press(LEFT);
        assertEquals(4, game.cursor);
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(2, game.cursor);
        press(SOFT_LEFT);
        waitMode(2);
        // Language 2 is stored in byte 6 of S0 at once. It turns the sound question and the soft
        // key label German.
        assertEquals(2, game.language);
        assertEquals(2, GameScreen.loadRecord("S0", 0)[6]);
        assertEquals("Ton einschalten?", text(game.getTable(3)[0]));
        assertEquals("Ja", new String(game.leftLabel));
        press(SOFT_LEFT);
        waitMode(9);
        assertEquals("Spielen", menuItem(0));
        // and again from the options: Italian
        press(DOWN, DOWN, SOFT_LEFT);
        waitMode(11);
        press(SOFT_LEFT);
        waitMode(16);
        press(RIGHT, RIGHT, SOFT_LEFT);
        waitMode(11);
        assertEquals(4, GameScreen.loadRecord("S0", 0)[6]);
        assertEquals("Lingua", menuItem(2));
        press(SOFT_RIGHT);
        waitMode(9);
        assertEquals("Opzioni", menuItem(0));
    }

    @Test
    public void menuMusicPlaysOnlyWithSoundOn() {
        toMainMenu();
        // The test reads music as playing when the player's state is 0 and the last sound started
        // was 0.
        waitFor("the music plays", () -> game.sound.getState() == 0 && game.lastSound == 0, 3000);
        press(DOWN, DOWN, SOFT_LEFT);
        waitMode(11);
        // The second options item asks about sound (mode 17). Answering no clears the setting and
        // byte 5 of S0.
        press(DOWN, SOFT_LEFT);
        waitMode(17);
        press(SOFT_RIGHT);
        waitMode(11);
        assertEquals(0, game.soundOn);
        assertEquals(0, GameScreen.loadRecord("S0", 0)[5]);
        waitFor("the music stops", () -> game.sound.getState() != 0, 3000);
        // The second check, a second later, makes sure the music does not start again by itself.
        pause(1000);
        assertNotEquals(0, game.sound.getState());
        press(SOFT_LEFT);
        waitMode(17);
        press(SOFT_LEFT);
        waitMode(11);
        waitFor("the music plays again", () -> game.sound.getState() == 0, 3000);
    }

    @Test
    public void exitAsksThenSaysGoodbyeAndEndsTheMidlet() {
        toMainMenu();
        // UP from Play wraps to Exit. The first question is declined to check that the right soft
        // key returns to the menu.
        press(UP);
        assertEquals("Exit", menuItem(0));
        press(SOFT_LEFT);
        waitMode(14);
        assertEquals("Exit the game?", text(game.getTable(game.messageId)[0]));
        press(SOFT_RIGHT);
        waitMode(9);
        press(SOFT_LEFT);
        waitMode(14);
        List<Integer> modes = watch(() -> game.screenMode);
        press(SOFT_LEFT);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        // Confirming passes through modes 29 and 30 before the MIDlet ends with its running flag
        // at 0.
        assertEquals(Arrays.asList(14, 29, 30), modes.subList(0, 3));
        assertEquals(0, midlet.running);
    }

    @Test
    public void settingsAreReadAtTheNextStart() {
        startNew();
        waitMode(1);
        // RIGHT from the first language picks language 1, and sound is declined.
        press(RIGHT, SOFT_LEFT);
        waitMode(2);
        press(SOFT_RIGHT);
        waitMode(9);
        stop();
        start();
        assertEquals(1, game.language);
        assertEquals(0, game.soundOn);
        List<Integer> modes = watch(() -> game.screenMode);
        waitMode(2);
        // At the next start the language screen (mode 1) is skipped, but the sound question (mode
        // 2) is still shown, now in French.
        assertEquals(Arrays.asList(4, 5, 2), modes);
        assertEquals("Activer le son\u00a7?", text(game.getTable(3)[0]));
    }
}
