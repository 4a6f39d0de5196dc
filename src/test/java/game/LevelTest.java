/*
 * Plays the first stages through the emulated phone and checks player movement, enemy blows and
 * blocking, section changes with crate pickups, guards and archers, the dragon special and the
 * combo unlocked by the secret code. Each test starts from an empty record store and presses OK
 * until a section is being played. It then drives keys through the methods it inherits and reads
 * the game's fields directly. Fleeting states, such as a strike or a block, are caught with watch,
 * which records each change on a background thread. Some tests write fields themselves, such as
 * health or an enemy's hit points, to force an outcome quickly.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class LevelTest extends Phone {
    /**
     * The pause lets the last key release take effect before the player's position is read from
     * sprite 0.
     */
    int[] at() {
        pause(150);
        return new int[] {game.sprites[0][0], game.sprites[0][1]};
    }

    /**
     * Only the sign of each move is compared, so walking speed does not matter: RIGHT must raise x
     * and leave y unchanged, giving 1 and 0, and '9' must raise both, giving 1 and 1.
     */
    void assertMoves(int key, int signX, int signY) {
        int[] from = at();
        hold(key, 250);
        int[] to = at();
        assertEquals("x after key " + key, signX, Integer.signum(to[0] - from[0]));
        assertEquals("y after key " + key, signY, Integer.signum(to[1] - from[1]));
    }

    @Test
    public void playerMovesEightWaysAndStrikes() {
        toMainMenu();
        newGame();
        playOn();
        // A new game starts with 3 lives in slot 17, 90 health in slot 2 and no dragon charges in
        // slot 16.
        assertEquals(3, game.playerStats[17]);
        assertEquals(90, game.playerStats[2]);
        assertEquals(0, game.playerStats[16]);
        assertMoves(RIGHT, 1, 0);
        assertMoves(DOWN, 0, 1);
        assertMoves(LEFT, -1, 0);
        assertMoves(UP, 0, -1);
        assertMoves('9', 1, 1);
        assertMoves('1', -1, -1);
        assertMoves('3', 1, -1);
        assertMoves('7', -1, 1);
        // Both watchers start before the strike, so the short attack state 2 and attack kind 0 are
        // recorded even if they end before the press returns.
        List<Integer> states = watch(() -> game.playerStats[0]);
        List<Integer> attacks = watch(() -> game.playerStats[18]);
        press('5');
        assertTrue(states.contains(2));
        assertTrue(attacks.contains(0));
        // Without a charge, '0' does not call the dragon, so the special state stays 0.
        press('0');
        assertEquals("no dragon before stage 1", 0, game.specialState[0]);
    }

    @Test
    public void enemiesWalkAndStrikeAndTheirBlowsAreBlockedWhenFaced() {
        toMainMenu();
        newGame();
        playOn();
        // The row array is shared with the game, so the watcher reads the soldier's live state.
        // The test treats 2 as walking and 3 as striking.
        int[] chaser = game.enemies[0];
        List<Integer> states = watch(() -> chaser[0]);
        List<Integer> player = watch(() -> game.playerStats[0]);
        waitFor("the soldier strikes", () -> states.contains(3), 20000);
        assertTrue(states.contains(2));
        // The player is still facing the soldier here, so his blow should show as player state 6,
        // and health must stay at 90.
        waitFor("the blow is blocked", () -> player.contains(6), 5000);
        assertEquals(90, game.playerStats[2]);
        waitFor("the player stands", () -> game.playerStats[0] == 0, 2000);
        // Holding LEFT turns the player away, so the next blow comes from behind and knocks him
        // back (state 4), taking health below 90.
        hold(LEFT, 100);
        waitFor("a blow from behind knocks the player back", () -> player.contains(4), 20000);
        assertTrue(game.playerStats[2] < 90);
    }

    @Test
    public void clearedSectionOpensTheNextWithItsMessageAndCratesLeavePickups() {
        toMainMenu();
        newGame();
        playOn();
        clearSection();
        assertEquals(1, game.sectionIndex);
        // A cleared section shows its message at once: the popup id is set and its timer is
        // running.
        assertEquals(458759, game.popupId);
        assertTrue(game.popTimer > 0);
        walkOn();
        // After walkOn the second section is in play (phase 2), with its scroll limit at 320.
        assertEquals(2, game.phaseState);
        assertEquals(320, game.scrollMax);
        clearSection();
        // the crates: health at y 5, dragon charge at y 15, extra life at y 25
        int[] kinds = {0, 1, 2};
        // Health is lowered to 20 so that the health crate's gain shows. The asserted 70 is under
        // the starting 90.
        game.playerStats[2] = 20;
        for (int kind : kinds) {
            int crate = -1;
            // The search looks for an intact crate (state 0) of this kind, and the last match
            // wins. If none is found, crate stays -1 and the array access fails the test.
            for (int i = 0; i < 4; i++) {
                if (game.obstacles[i][1] == kind && game.obstacles[i][2] == 0) {
                    crate = i;
                }
            }
            int[] sprite = game.sprites[game.obstacles[crate][3]];
            int x = sprite[0];
            int y = sprite[1];
            // The two steps bring the player up from the left, ending 18 pixels short, so his last
            // move faced the crate and he is within striking reach.
            walkTo(x - 30, y);
            walkTo(x - 18, y);
            // A final copy of the row lets the lambda read the live crate state, which is 2 once
            // broken.
            final int[] obstacle = game.obstacles[crate];
            press('5');
            waitFor("the crate breaks", () -> obstacle[2] == 2, 3000);
            // Lives are read before stepping onto the pickup, so the extra life counts as one
            // more.
            int lives = game.playerStats[17];
            walkTo(x, y);
            if (kind == 0) {
                assertEquals(70, game.playerStats[2]);
            }
            if (kind == 1) {
                // In stage 0 the dragon charge pickup still leaves the charges at 0.
                assertEquals("no more charges than the dragon has", 0, game.playerStats[16]);
            }
            if (kind == 2) {
                assertEquals(lives + 1, game.playerStats[17]);
            }
        }
    }

    @Test
    public void guardsBlockAndArchersShoot() {
        toMainMenu();
        newGame();
        playOn();
        clearSection();
        walkOn();
        clearSection();
        walkOn();
        // After two sections are cleared, the third section holds a guard, of type 4 in slot 14,
        // and an archer, of type 3.
        assertEquals(2, game.sectionIndex);
        int[] guard = game.enemies[0];
        int[] archer = game.enemies[1];
        assertEquals(4, guard[14]);
        assertEquals(3, archer[14]);
        walkTo(400, 32);
        List<Integer> guardStates = watch(() -> guard[0]);
        List<Integer> archerStates = watch(() -> archer[0]);
        List<Integer> shots = watch(() -> game.projectiles[0][2]);
        // An arrow counts as the archer in state 4 while the first projectile's slot 2 reads 0.
        waitFor("an arrow flies", () -> archerStates.contains(4) && shots.contains(0), 30000);
        waitFor("the guard raises his guard", () -> guardStates.contains(5), 30000);
        int hp = -1;
        long end = System.currentTimeMillis() + 40000;
        // The test keeps closing in and striking only while the guard is guarding (state 5), until
        // state 6 shows a blocked blow. The state is checked again after walkTo because walking
        // takes time.
        while (!guardStates.contains(6)) {
            assertTrue("a blow on the guard", System.currentTimeMillis() < end);
            int[] sprite = game.sprites[guard[1]];
            if (guard[0] == 5) {
                walkTo(sprite[0] - 20, sprite[1]);
            }
            if (guard[0] == 5) {
                // The hit points are taken just before each strike, so the final compare covers
                // the blow that was blocked.
                hp = guard[2];
                press('5');
            } else {
                pause(50);
            }
        }
        assertEquals("a blocked blow does no harm", hp, guard[2]);
    }

    @Test
    public void saphiraHitsEveryEnemyForADragonCharge() {
        toMainMenu();
        // The secret code enables skipping a stage. After one skip the player starts stage 1 with
        // one dragon charge.
        typeSecretCode();
        newGame();
        skipStage();
        playOn();
        assertEquals(1, game.stageIndex);
        assertEquals(1, game.playerStats[16]);
        // The wait holds until both enemies are active (state not 0) before their hit points are
        // read.
        waitFor("two enemies", () -> game.enemyCount == 2 && game.enemies[0][0] != 0 && game.enemies[1][0] != 0, 20000);
        int[] hp = {game.enemies[0][2], game.enemies[1][2]};
        List<Integer> special = watch(() -> game.specialState[0]);
        press('0');
        // A size above 1 means the special state changed at least once, so its return to 0 marks
        // the end of Saphira's pass rather than the start.
        waitFor("Saphira is gone", () -> special.size() > 1 && game.specialState[0] == 0, 10000);
        pause(300);
        // Each enemy loses exactly 12, for example from 30 to 18, and the charge is spent, so a
        // second '0' does nothing.
        assertEquals(hp[0] - 12, game.enemies[0][2]);
        assertEquals(hp[1] - 12, game.enemies[1][2]);
        assertEquals(0, game.playerStats[16]);
        press('0');
        assertEquals("no charge left", 0, game.specialState[0]);
    }

    @Test
    public void secretCodeUnlocksCombos() {
        toMainMenu();
        typeSecretCode();
        // The code sets the unlock flag, yet the skill level in slot 28 is still 0. Attack kind 1,
        // a combo, must therefore come from the unlock alone.
        assertEquals(1, game.cheatUnlocked);
        newGame();
        playOn();
        assertEquals(0, game.playerStats[28]);
        List<Integer> attacks = watch(() -> game.playerStats[18]);
        long end = System.currentTimeMillis() + 40000;
        // A single try may miss if no enemy is in reach, so strikes repeat until a combo is
        // recorded or 40 seconds pass.
        while (!attacks.contains(1)) {
            assertTrue("a combo", System.currentTimeMillis() < end);
            strikeWhenInReach('5', '5');
        }
    }
}
