/*
 * Checks the story scenes, one full stage from start to results, the last stage up to its boss and
 * the ending, and continuing a saved game. Tests that need later stages type the secret code and
 * press '*' in a story scene to skip a stage. Sections are cleared with the test's own lethal
 * blows and entered with walkOn. The saved game is read with GameScreen.readInt, where the tests
 * find the score at offset 8 plus 24 and the stage done at 8 plus 28.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StoryTest extends Phone {
    @Test
    public void newGameRunsStoryIntroAndWorldMapThenStageZero() {
        toMainMenu();
        press(SOFT_LEFT);
        waitMode(10);
        assertEquals("New game", menuItem(1));
        press(SOFT_LEFT);
        waitStory();
        assertEquals(0, game.storyPage);
        assertTrue(text(game.storyPages[0][0]).startsWith("A blue stone"));
        press(SOFT_LEFT);
        waitMode(20);
        assertTrue(text(game.messageId).startsWith("Alagaësia lives"));
        // Three OKs page through the intro to the world map, scene 2. Two more bring stage 0
        // (scene 0) with its walking hint.
        press(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
        waitMode(23);
        assertEquals(2, game.sceneMode);
        assertTrue(text(game.messageId).startsWith("Carvahall."));
        press(SOFT_LEFT, SOFT_LEFT);
        waitMode(23);
        assertEquals(0, game.sceneMode);
        assertEquals(0, game.stageIndex);
        assertEquals("Walk with the arrows or 2 4 6 8.", text(game.messageId));
        press(SOFT_LEFT);
        waitFor("stage 0 is played", this::playing, 5000);
    }
    @Test
    public void stageZeroEndsWithUpgradesResultsAndTheNextStage() {
        toMainMenu();
        newGame();
        playOn();
        // Five sections are cleared and left behind. The sixth, index 5, is the upgrade room (wave
        // type 2), which walkOn enters without walking.
        for (int section = 0; section < 5; section++) {
            clearSection();
            walkOn();
        }
        assertEquals(2, game.waveType);
        assertEquals(5, game.sectionIndex);
        // Walking over x 816 takes the health upgrade and over 848 the strength upgrade. The other
        // two upgrade slots stay 0.
        walkTo(790, 5);
        walkTo(816, 5);
        assertEquals("health upgrade taken", 1, game.playerStats[24]);
        walkTo(848, 5);
        assertEquals("strength upgrade taken", 1, game.playerStats[26]);
        assertEquals(0, game.playerStats[25]);
        assertEquals(0, game.playerStats[27]);
        waitMode(24);
        assertEquals("Level cleared!", text(game.messageId));
        // At the end the player is set in the middle of the screen: 64 pixels from the scroll
        // position and 58 above the ground line, give or take 3.
        assertTrue("the player stands in the middle", Math.abs(game.sprites[0][0] - game.scrollX - 64) <= 3);
        assertTrue(Math.abs(game.sprites[0][1] + game.groundY - 58) <= 3);
        press(SOFT_LEFT);
        // After Level cleared comes the new skill message, id 18, which raises the skill level in
        // slot 28 to 1.
        waitFor("the new skill", () -> game.screenMode == 24 && game.messageId == 18 && game.modePhase == 1, 5000);
        assertEquals(1, game.playerStats[28]);
        assertEquals(1, game.newSkillGroup);
        press(SOFT_LEFT);
        waitFor("the results", () -> game.sceneMode == 1 && game.resultStep == 1 && game.popupImage != null,
                10000);
        assertTrue(game.score > 0);
        assertEquals(game.score, game.resultValues[4]);
        press(SOFT_LEFT);
        waitStory();
        assertEquals(1, game.storyPage);
        // The save written before the next story page stores 0, the finished stage, and the same
        // score as the results.
        byte[] saved = GameScreen.loadRecord("S0", 0);
        assertEquals("stage 0 is done", 0, GameScreen.readInt(saved, 8 + 28));
        assertEquals(game.score, GameScreen.readInt(saved, 8 + 24));
        press(SOFT_LEFT);
        waitMode(23);
        assertEquals(2, game.sceneMode);
        assertTrue(text(game.messageId).startsWith("Saphira has grown."));
        playOn();
        assertEquals(1, game.stageIndex);
        // The upgrades show in the next stage: maximum health 135 in slot 3 and strength 11 in
        // slot 15, with one dragon charge.
        assertEquals("upgraded health", 135, game.playerStats[3]);
        assertEquals("upgraded strength", 11, game.playerStats[15]);
        assertEquals("Saphira joins", 1, game.playerStats[16]);
        // skill level 1: the first combo (5 5), not yet the second (5 5 5)
        List<Integer> attacks = watch(() -> game.playerStats[18]);
        long end = System.currentTimeMillis() + 40000;
        // Pressing 5 three times may only give combo 1, because skill level 1 has not unlocked
        // combo 2.
        while (!attacks.contains(1)) {
            assertTrue("a combo", System.currentTimeMillis() < end);
            strikeWhenInReach('5', '5', '5');
        }
        assertFalse(attacks.contains(2));
    }

    @Test
    public void lastStageEndsAtItsBossThenTheGameEnds() {
        toMainMenu();
        typeSecretCode();
        newGame();
        List<Integer> pages = watch(() -> game.storyPage);
        // Six skips move through story pages 0 to 6. A seventh '*' on the last page changes
        // nothing.
        for (int stage = 0; stage < 6; stage++) {
            skipStage();
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), pages);
        hold('*', 100);
        pause(500);
        assertEquals("the last stage is not skipped", 6, game.storyPage);
        playOn();
        assertEquals(6, game.stageIndex);
        List<Integer> waves = watch(() -> game.waveId);
        // Sections are cleared until phase 4 ends the stage. The wave ids recorded meanwhile must
        // follow the fixed order below, ending at the boss.
        while (game.phaseState != 4) {
            clearSection();
            if (game.phaseState != 4) {
                walkOn();
            }
        }
        assertEquals(Arrays.asList(6, 16, 18, 12, 23, 15, 11, 19), waves);
        assertEquals(2, game.bossDefeated);
        long end = System.currentTimeMillis() + 60000;
        // OK is pressed through any message or results until the high scores (13) or the name
        // entry (28) appear. By then the ending flag is 1 and saved in byte 7.
        while (game.screenMode != 13 && game.screenMode != 28) {
            assertTrue("the game ends", System.currentTimeMillis() < end);
            if (game.screenMode != 0 && game.modePhase == 1 || game.sceneMode == 1 && game.resultStep == 1) {
                press(SOFT_LEFT);
            } else {
                pause(20);
            }
        }
        assertEquals(1, game.endingState);
        assertEquals(1, GameScreen.loadRecord("S0", 0)[7]);
        waitMode(13);
        press(SOFT_LEFT);
        waitMode(21);
        assertTrue(text(game.messageId).startsWith("Durza is defeated"));
        press(SOFT_LEFT);
        waitMode(10);
        press(SOFT_RIGHT);
        waitMode(9);
        // After the ending, Extras (cursor 3) shows the secret. Three UPs from Extras reach Play,
        // and the ending state of 2 shows its message is not repeated.
        while (game.cursor != 3) {
            press(DOWN);
        }
        press(SOFT_LEFT);
        waitMode(21);
        assertTrue(text(game.messageId).startsWith("Secret:"));
        press(SOFT_LEFT);
        waitMode(9);
        press(UP, UP, UP, SOFT_LEFT);
        waitMode(10);
        assertEquals("the ending message is shown once", 2, game.endingState);
    }

    @Test
    public void continueResumesAtTheNextStoryPageAndNewGameAsksFirst() {
        toMainMenu();
        typeSecretCode();
        newGame();
        // After one skip the save points at story page 1. A restart keeps the store, so the
        // language screen is skipped.
        skipStage();
        assertEquals(1, game.storyPage);
        stop();
        start();
        waitMode(2);
        press(SOFT_LEFT);
        waitMode(9);
        press(SOFT_LEFT);
        waitMode(10);
        // With a saved game, the play menu lists Continue first.
        assertEquals("Continue", menuItem(1));
        press(SOFT_LEFT);
        waitStory();
        assertEquals(1, game.storyPage);
        // The right soft key in a story scene asks before returning to the main menu.
        press(SOFT_RIGHT);
        waitMode(15);
        assertEquals("Return to the main menu?", text(game.getTable(game.messageId)[0]));
        press(SOFT_LEFT);
        waitMode(9);
        press(SOFT_LEFT);
        waitMode(10);
        press(DOWN);
        assertEquals("New game", menuItem(1));
        press(SOFT_LEFT);
        // With a save present, New game asks first (message 9). Declining returns to the play
        // menu, and accepting starts over at page 0.
        waitMode(14);
        assertEquals(9, game.messageId);
        press(SOFT_RIGHT);
        waitMode(10);
        press(SOFT_LEFT);
        waitMode(14);
        press(SOFT_LEFT);
        waitStory();
        assertEquals(0, game.storyPage);
    }
}
