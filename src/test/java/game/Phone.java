package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the game's MIDlet in MicroEmulator with no window, presses its keys and reads what it shows and stores. */
public abstract class Phone {
    /**
     * Arrows and soft keys are negative key codes; digits and '*' are sent as their characters,
     * which MIDP uses as the number key codes.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    /**
     * Static, because Headless.main may only run once per JVM; later starts re-create the MIDlet
     * in the running emulator.
     */
    static boolean emulatorStarted;
    GameMidlet midlet;
    GameScreen game;

    /** Starts the game on a phone whose record store is empty. */
    void startNew() {
        try {
            // Throws when there is no store yet; the start goes on either way.
            RecordStore.deleteRecordStore("S0");
        } catch (Exception e) {
        }
        start();
    }

    /** Starts the game, keeping what the record store holds. */
    void start() {
        // Kept so the wait below accepts only a newly created MIDlet, never the one just
        // destroyed.
        final Object before = MIDletBridge.getCurrentMIDlet();
        if (!emulatorStarted) {
            emulatorStarted = true;
            Headless.main(new String[] {"--usesystemclassloader", "game.GameMidlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // The canvas must be shown before keys are sent, or they would not reach it.
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).screen != null
                && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).screen.isShown(), 10000);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.screen;
    }

    @After
    public void stop() {
        // The MIDlet may have ended already, as after Exit, and is then not destroyed again.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.destroyApp(true);
            waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        }
    }

    /** Presses and releases each key, as a thumb would. */
    void press(int... keys) {
        for (int key : keys) {
            // 200 ms down and 150 ms up, so the game sees each press, and two presses of one key
            // count as two.
            hold(key, 200);
            pause(150);
        }
    }

    void hold(int key, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        pause(millis);
        display.keyReleased(key);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + "; " + state());
            }
            pause(10);
        }
    }

    /** What the game is doing, for the message of a failed wait. */
    String state() {
        if (game == null) {
            return "no game yet";
        }
        String state = "screen mode " + game.screenMode + ", scene " + game.sceneMode;
        if (game.sceneMode == 0 && game.sprites != null) {
            state += ", section " + game.sectionIndex + " phase " + game.phaseState + ", player at "
                    + game.sprites[0][0] + "," + game.sprites[0][1] + " in state " + game.playerStats[0] + ", scroll "
                    + game.scrollX + " (" + game.scrollMin + "-" + game.scrollMax + "), keys " + game.keysHeld;
        }
        return state;
    }

    /** Waits until the screen mode is shown and takes keys. */
    void waitMode(int mode) {
        // modePhase 1 is when the mode is fully shown and takes keys; presses earlier may be lost.
        waitFor("screen mode " + mode,
                () -> game.screenMode == mode && game.modePhase == 1, 20000);
    }

    /** Records each new value that the game takes, until the MIDlet ends. */
    List<Integer> watch(IntSupplier value) {
        final List<Integer> seen = new ArrayList<Integer>();
        final GameMidlet watched = midlet;
        // Polls every 5 ms and records only changes, so [0, 2, 0] is a strike; a value lasting
        // under about 5 ms can be missed. The loop ends when the MIDlet changes.
        Thread thread = new Thread(() -> {
            while (MIDletBridge.getCurrentMIDlet() == watched) {
                int now = value.getAsInt();
                // Adds are synchronized on the list that the tests read.
                synchronized (seen) {
                    // now is an int, so the last entry is unboxed and compared by value.
                    if (seen.isEmpty() || seen.get(seen.size() - 1) != now) {
                        seen.add(now);
                    }
                }
                pause(5);
            }
        });
        // A daemon thread never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return seen;
    }

    /** The text of an id, from the banks the game holds (null while its bank is not loaded). */
    String text(int id) {
        // The high 16 bits of an id pick the bank, the low 16 the entry: 0x30007 is entry 7 of
        // bank 3.
        byte slot = game.textBankIds[id >> 16];
        return slot < 0 ? null : new String(game.textBanks[slot][id & 0xffff]);
    }

    /** The menu item the game shows now. */
    String menuItem(int table) {
        // In table 1, when saveBlob[0] is -1 the shown list starts one entry later; the tests then
        // see "New game" first, and "Continue" after a save.
        return text(game.getTable(table)[game.cursor + (table == 1 && game.saveBlob[0] == -1 ? 1 : 0)]);
    }

    /** Moves down a menu to an item and chooses it. */
    void choose(int table, String item) {
        // At most six downs, the longest menu here; the assertion reports an item never found.
        for (int i = 0; i < 6 && !item.equals(menuItem(table)); i++) {
            press(DOWN);
        }
        assertEquals(item, menuItem(table));
        press(SOFT_LEFT);
    }

    /** From the main menu, with no saved game: a new game, to its first story page. */
    void newGame() {
        press(SOFT_LEFT);
        waitMode(10);
        press(SOFT_LEFT);
        waitStory();
    }

    void waitStory() {
        waitFor("a story page", () -> game.screenMode == 0 && game.sceneMode == 3 && game.storyStep == 2
                && game.popupImage != null, 20000);
    }

    boolean playing() {
        // Phase 1 counts only when waveType is 2, where the player moves without a message to
        // pass.
        return game.screenMode == 0 && game.sceneMode == 0 && game.loadIndex == 100
                && (game.phaseState == 2 || game.phaseState == 1 && game.waveType == 2);
    }

    /** Presses OK through story pages, texts and messages until a section of a level is being played. */
    void playOn() {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            if (playing()) {
                // Playing must hold 300 ms apart, so a single frame between two messages does not
                // count.
                pause(300);
                if (playing()) {
                    return;
                }
            }
            assertTrue("timed out on the way to a level", System.currentTimeMillis() < end);
            // OK is pressed only when a mode takes keys or a story page is fully shown; at other
            // times a press could be lost in a transition.
            if (game.screenMode != 0 && game.modePhase == 1 || game.screenMode == 0 && game.sceneMode == 3
                    && game.storyStep == 2) {
                press(SOFT_LEFT);
            } else {
                pause(20);
            }
        }
    }

    /** The test's own hand: each enemy on the field takes a deadly blow, until the section is cleared. */
    void clearSection() {
        int section = game.sectionIndex;
        waitFor("section " + section + " cleared", () -> {
            for (int[] enemy : game.enemies) {
                // Enemies in states 14, 10 and 0 are left alone; the check runs on every poll, so
                // enemies that come later are hit too.
                if (enemy[0] != 14 && enemy[0] != 10 && enemy[0] != 0) {
                    enemy[4] = -1;
                }
            }
            // Phase 4 ends the level, after which the section index no longer changes.
            return game.sectionIndex != section || game.phaseState == 4;
        }, 30000);
    }

    /** Walks right into the next section (not into the upgrade room, that opens by itself) along the front edge,
     * where no crate stands, and plays on through its message. */
    void walkOn() {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitFor("the next section is set up", () -> game.phaseState == 1, 10000);
        // waveType 2 is the upgrade room, which opens without walking.
        if (game.waveType == 2) {
            playOn();
            return;
        }
        walkTo(game.sprites[0][0], 32);
        // Held by hand rather than with hold(), as how long reaching the next section takes is not
        // known.
        display.keyPressed(RIGHT);
        waitFor("the next section is reached", () -> game.phaseState != 1 || game.screenMode != 0, 20000);
        display.keyReleased(RIGHT);
        playOn();
    }

    /** Walks the player to a place of the level with the arrow keys, across, then up or down (until the section
     * is cleared). */
    void walkTo(int x, int y) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            int dx = x - game.sprites[0][0];
            int dy = y - game.sprites[0][1];
            // Within 2 pixels on both axes counts as arrived; a cleared section ends the walk
            // early.
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2 || game.phaseState == 4) {
                return;
            }
            assertTrue("timed out walking to " + x + "," + y, System.currentTimeMillis() < end);
            if (Math.abs(dx) > 2) {
                // Short 90 ms steps along one axis at a time, so x is reached before y.
                hold(dx < 0 ? LEFT : RIGHT, 90);
            } else {
                hold(dy < 0 ? UP : DOWN, 90);
            }
        }
    }

    /** On the main menu: the secret code that unlocks every combo. */
    void typeSecretCode() {
        press('8', '4', '8', '3', '6', '3', '1', '6');
    }

    /** Walks up to an enemy until it stands within reach, turns to it, then presses the keys of a combo. */
    void strikeWhenInReach(int... keys) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            int nearX = 0;
            int nearY = 0;
            int nearest = Integer.MAX_VALUE;
            for (int[] enemy : game.enemies) {
                if (enemy[0] != 14 && enemy[0] != 0 && enemy[0] != 10 && enemy[0] != 11) {
                    int dx = game.sprites[enemy[1]][0] - game.sprites[0][0];
                    int dy = game.sprites[enemy[1]][1] - game.sprites[0][1];
                    if (Math.abs(dx) + Math.abs(dy) < nearest) {
                        nearest = Math.abs(dx) + Math.abs(dy);
                        nearX = dx;
                        nearY = dy;
                    }
                }
            }
            // Reach is at most 3 pixels apart in y and 8 to 27 apart in x, with the player in
            // state 0 or 1.
            if (game.playerStats[0] <= 1 && Math.abs(nearY) <= 3 && Math.abs(nearX) > 8 && Math.abs(nearX) < 28) {
                // playerStats[10] is 1 while the player faces left; a short tap toward the enemy
                // turns the player.
                if ((nearX < 0) != (game.playerStats[10] == 1)) {
                    hold(nearX < 0 ? LEFT : RIGHT, 90);
                }
                press(keys);
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no enemy came within reach; " + state());
            }
            // No enemy to strike, or the player busy in another state: wait.
            if (nearest == Integer.MAX_VALUE || game.playerStats[0] > 1) {
                pause(20);
            } else if (Math.abs(nearY) > 3) {
                hold(nearY < 0 ? UP : DOWN, 90);
            } else {
                // too far: walk toward it; too near: step back
                boolean toward = Math.abs(nearX) >= 28;
                hold((nearX < 0 ? toward : !toward) ? LEFT : RIGHT, 90);
            }
        }
    }

    /** In a story scene, after the secret code: the skip key, held for about one frame. */
    void skipStage() {
        int page = game.storyPage;
        // About one frame, so one skip and not a second.
        hold('*', 100);
        waitFor("the next story page", () -> game.storyPage != page && game.storyStep == 2, 5000);
    }

    /** First start: through the splash screens, English, sound on, to the main menu. */
    void toMainMenu() {
        startNew();
        // Mode 1 asks the language, left at English; mode 2 asks about sound, and OK turns it on.
        waitMode(1);
        press(SOFT_LEFT);
        waitMode(2);
        press(SOFT_LEFT);
        waitMode(9);
    }
}
