/*
 * Runs a full-screen game canvas on its own thread: each loop iteration advances the logic,
 * repaints, then waits out the rest of frameTime. At startup the loop spends frames loading
 * sounds, sprite sheets and text banks one item at a time behind a progress bar. After that it
 * alternates between menu screens (screenMode, whose logic runs inside paint via updateScreen) and
 * in-game scenes (sceneMode: combat level, results, world map, story pages), which updateMode
 * drives while screenMode is 0. Key events are turned into action bit masks through a swappable
 * keyMap, queued in a 16-slot ring, and read each tick as held and newly-pressed masks. Sprite
 * frames and strings are named by packed ids whose high 16 bits pick a sheet or text bank and
 * whose low bits pick an entry; missing sheets and banks load on demand into shared slot arrays.
 * Settings, five high scores and a 56-byte progress blob persist together in one record-store
 * record.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run() is the game thread; paint() does not only draw, it also runs the menu-screen logic, so the
 * two must stay in the order run() calls them.
 */
public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Play area is screenHeight - 11 throughout; the bottom 11 pixels are the soft-key label strip
     * drawn by paint.
     */
    public int screenWidth = 128;
    public int screenHeight = 128;
    /**
     * Minimum milliseconds per loop iteration: 83 during play and menus (about 12 frames a
     * second), 0 while loading or while an overlay is shown so the loop does not wait.
     */
    public long frameTime;
    public long frameStart;
    public boolean paused = false;
    public long elapsed = 0L;
    /**
     * Set to 1 by setSoftKeyLabels; paint redraws the label strip only when this is 1 and no
     * overlay is up, then clears it.
     */
    public int labelsDirty = 0;
    public char[] rightLabel = null;
    public char[] leftLabel = null;
    /**
     * Counts paint calls. Reset to 0 on hideNotify, showNotify and when loading finishes;
     * updateScreen treats 0 as "restart the current screen" and paint clears the screen on it.
     */
    public int tickCount = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    /**
     * Loading progress bits: bit 0 sounds done, bit 1 sprite sheets done, bit 2 text banks done; 7
     * means loading is finished and the game proper runs.
     */
    public int loadPhase = 0;
    /**
     * Numerator of the loading bar; paint adds one per frame and updateLoading bumps it to each
     * phase's starting value.
     */
    public int progress = 0;
    /**
     * 1 plays music, 0 mutes; the value is also passed straight through as the gain argument of
     * playSound.
     */
    public int soundOn = 1;
    /**
     * Index of the sound group whose buffers are loaded, or -1 when none is loaded.
     */
    public byte currentGroup;
    public byte groupCount;
    /**
     * Starts with two bytes per group forming a little-endian offset into this same array; at that
     * offset sits a count byte followed by that many sound ids.
     */
    public byte[] soundTable;
    public byte soundCount;
    public byte[] soundData;
    public StringBuffer[] strings;
    /**
     * Two shorts per sound id: byte offset of its data inside the sound resource, then its length.
     */
    public short[] soundSizes;
    /**
     * How many sounds of the current group loadNextSound has loaded so far.
     */
    public int soundLoaded = 0;
    public Sound sound;
    /**
     * Sound id last passed to Sound.init; replaying the same id skips re-initialising the Sound
     * object.
     */
    public int lastSound;
    /**
     * Raw data per sound id, null when that sound is not loaded.
     */
    public byte[][] soundBuffers;
    public int soundRate = -1;
    public int soundBufferCount = 0;
    /**
     * Loop count of the last playSound call, reused when setSoundGain restarts playback.
     */
    public int loopCount = 1;
    /**
     * Static text state set by setTextFont and setTextMetrics and read by drawWrappedText; every
     * caller shares it, so each drawing site sets it again before drawing.
     */
    public static Font font;
    /**
     * Width of the widest line produced by the most recent drawWrappedText call.
     */
    public static int textMaxLineWidth;
    /**
     * Substitutions for "&" followed by a digit inside text: "&1" inserts textArgs[0], "&2"
     * textArgs[1].
     */
    public static StringBuffer[] textArgs;
    /**
     * Graphics that drawWrappedText draws into; when null the call only measures.
     */
    public static Graphics fontGraphics;
    public static int spaceWidth;
    public static int lineSpacing;
    public static int textColor;
    public static int outlineColor;
    public static int textPadding;
    /**
     * A word that would make the line width reach or pass this value goes to the next line
     * instead.
     */
    public static int textWrapWidth;
    /**
     * Page height used by paged drawing (mode bit 2): a line that would push the total past it
     * ends the page.
     */
    public static int textMaxHeight;
    /**
     * Character index where drawWrappedText starts, letting paged text resume from a later page.
     */
    public static int textStartIndex;
    /**
     * Where the last paged draw stopped, or 0 when the text was fully drawn.
     */
    public static int textRemainder;
    /**
     * Holds the line being assembled; a line must fit in its 64 chars.
     */
    public static char[] wrapBuffer = new char[64];
    /**
     * Holds the word being assembled, including any inserted textArgs; a word must fit in 64
     * chars.
     */
    public static char[] textBuffer = new char[64];
    public static int spareStatic = 0;
    /**
     * Size of the image most recently loaded by loadImage.
     */
    public static int lastImageWidth;
    public static int lastImageHeight;
    /**
     * Ring read position, advanced by advanceKeyBuffer; both positions wrap at 16 with & 0xf.
     */
    public int keyReadPos;
    /**
     * Ring write position, advanced by pressKeys and releaseKeys on each key event.
     */
    public int keyWritePos;
    /**
     * Action bits of keys down right now, updated directly by key events.
     */
    public int keysHeld;
    /**
     * Action bits rebuilt one ring slot per tick, so a press and release within one frame still
     * shows as held for a tick.
     */
    public int keysBuffered;
    /**
     * Per ring slot, action bits pressed in that event.
     */
    public int[] keyPressBuf;
    /**
     * Per ring slot, action bits released in that event.
     */
    public int[] releaseBuf;
    /**
     * Action bits the logic treats as held this tick.
     */
    public int keyState;
    public int keysPrevState;
    /**
     * Bits set in keyState this tick but not in the previous tick.
     */
    public int keysPressed;
    public int lastKeyCode;
    public int keyPressTick;
    /**
     * Number of consecutive presses of the same key code; handleTextInput uses it for multi-tap
     * letters.
     */
    public int keyRepeat;
    /**
     * Maps the 0-34 index from mapKeyToAction to an action bit mask; it points at menuKeyMap,
     * gameKeyMap or textKeyMap depending on what is running.
     */
    public int[] keyMap;
    public Random rng;
    public Random spareRng;
    public int[] menuKeyMap;
    public int[] gameKeyMap;
    /**
     * Per stage index, the text bank that stage needs, or -1 for none.
     */
    public byte[] stageTextBanks = {5, 6, 7, -1, 8, 9, 10, -1, 11};
    /**
     * Int counts of the three imageTable rows; each entry takes three ints, so the rows hold
     * three, one and one images.
     */
    public int[] imageTableSizes = {9, 3, 3};
    public int[][] imageTable;
    /**
     * Rows of {text id, page index}; the text ids are in bank 12 (786432 >> 16 is 12), which
     * initStory loads, and the page index also becomes the stage index.
     */
    public int[][] storyPages = {{786432, 0}, {786433, 1}, {786435, 2}, {786434, 3}, {786436, 4}, {786438, 5}, {786439, 6}};
    /**
     * Unit lists selected by the high nibble of a waveSteps byte; each value indexes waveUnits
     * (0-2) and the empty entry 0 queues nothing.
     */
    public int[][] spawnPatterns = {new int[0], {0}, {0, 0}, {0, 1}, {0, 1, 1}, {0, 0, 1}, {0, 0, 2}, {0, 1, 2}, {1}, {1, 2},
            {1, 1}, {1, 1, 2}, {1, 1, 1, 1}, {2}, {2, 2}};
    /**
     * Three unit definition indices per wave id, read at waveId * 3 + i.
     */
    public byte[] stageLayout = new byte[72];
    /**
     * Five bytes per wave id: bits 3-6 position slot (15 means none), bit 7 obstacle flag, bits
     * 0-2 the waveUnits index or obstacle drop kind.
     */
    public byte[] waveSpawns = new byte[120];
    /**
     * Five steps per wave id: high nibble is a spawnPatterns index, bits 2-3 the spawn side, bits
     * 0-1 the pickup dropped by one spawned unit.
     */
    public byte[] waveSteps = new byte[120];
    /**
     * Per stage, one wave id per fighting section; a sectionIndex equal to the row length is the
     * extra upgrade section (waveType 2).
     */
    public byte[][] waveTable = {{0, 1, 22, 1, 2}, {1, 3, 2, 8, 3, 4}, {7, 8, 6, 20, 7, 9}, {10, 5, 12, 7, 10, 13},
            {12, 10, 7, 21, 14, 11}, {10, 8, 15, 11, 16, 17}, {6, 16, 18, 12, 23, 15, 11, 19}};
    /**
     * Half width and half height of a body, indexed by sprite type minus 1; collision boxes extend
     * this far each way from the sprite's position.
     */
    public int[][] bodySizes = {{5, 2}, {15, 2}, {7, 2}, {5, 2}, {7, 2}, {2, 2}, {15, 9}};
    /**
     * Maps a part-set index to the animation data set whose spriteData and spriteOffsets it uses.
     */
    public byte[] spriteSet = new byte[7];
    /**
     * Seven entries per part set, each a packed frame id base for one body part or -1 for no part.
     */
    public int[] partFrames = new int[49];
    /**
     * Eight animation numbers per enemy set, read at (set - 1) * 8 + enemyStateAnim[state].
     */
    public byte[] animMap = new byte[24];
    /**
     * Per enemy state, the column of animMap holding its animation.
     */
    public byte[] enemyStateAnim = new byte[15];
    /**
     * Per player state, the player animation number.
     */
    public byte[] playerStateAnim = new byte[11];
    /**
     * Three ints per animation set: row count, bytes per part row, animation count; used to size
     * spriteData and spriteOffsets.
     */
    public int[] spriteSizes = new int[21];
    /**
     * Per animation set, per-part frame triples (frame, x offset, y offset) as read by
     * drawPartFrames.
     */
    public byte[][] spriteData = new byte[7][];
    /**
     * Per animation set, two bytes per animation: start offset into spriteData and frame count.
     */
    public byte[][] spriteOffsets = new byte[7][];
    /**
     * Three ints per stage entry: stage id, type (0 fighting level, 1 story step) and the text id
     * shown on the world map.
     */
    public int[] stageTable = new int[21];
    /**
     * Four bytes per world-map entry (14 entries): sprite set, position slot, mirrored flag and
     * the world cursor value it belongs to.
     */
    public byte[] worldUnits = new byte[56];
    /**
     * Three ints per trigger (11 triggers): text id, stage index, section index.
     */
    public int[] triggerTable = new int[33];
    /**
     * Ten bytes per attack: [0] animation, [1] damage factor, [2] length given to a hit enemy, [3]
     * lunge distance, [4] and [5] near and far reach, [6] hit frame, [7] knock type, [8] icon, [9]
     * level needed. Player moves are 0-6, enemy moves start at 7, projectiles at 9.
     */
    public byte[][] attackDefs = new byte[13][10];
    /**
     * Three bytes per group (five groups): [0] the attack index matched against newSkillGroup,
     * then two attack indices, with -1 for none.
     */
    public byte[] skillGroups = new byte[15];
    /**
     * Nine bytes per unit: [0] hp in tens, [1] behaviour kind, [2] strength, [3] attack cooldown,
     * [5] animation set, [6] part set, [7] attack index, [8] speed.
     */
    public byte[][] unitDefs = new byte[12][9];
    /**
     * Seven ints per projectile type: [0] base frame id, [2] frame count, [3] onward the frame
     * sequence.
     */
    public int[] animTable = new int[21];
    public byte[] spareOrder = {1, 3, 6, 2, 5, 0};
    /**
     * Current step of the splash sequence; reaching 5 leaves it.
     */
    public byte splashStep;
    /**
     * Frame id per splash step; step 1 draws splashImage instead of a frame.
     */
    public int[] splashFrames = {1, -1, 2, 3, 0};
    public Image splashImage;
    public long screenTimer;
    /**
     * Current menu screen; 0 means the game scenes are running under updateMode. Boot starts at
     * screen 4.
     */
    public int screenMode = 4;
    public int spareMode = 0;
    /**
     * Screen asked for next; differing from screenMode starts the leave-phase handshake in
     * updateScreen.
     */
    public int nextMode = 4;
    public int prevMode;
    public int spareCounter = 0;
    /**
     * 1 asks the current screen to rebuild its popup (or run its load steps) this frame.
     */
    public byte initPending = 0;
    public byte language = 0;
    /**
     * Frames since the current screen (or its current step) began; screens set it to -1 to make
     * the next frame count as frame 0 again.
     */
    public int modeTime = 0;
    public int messageId = 0;
    public int menuResult = 0;
    public int confirmTarget = 0;
    /**
     * 0 while the screen is entering (input ignored), 1 while interactive, 2 for the single frame
     * before switching.
     */
    public byte modePhase = 0;
    public int cursor = 0;
    public int lastCursor = 0;
    public int menuCount = 0;
    public Image popupImage;
    public int popupHeight;
    /**
     * Cursor position remembered per screen so returning to a menu restores the last choice.
     */
    public int[] savedCursors;
    public int spareIndex = 0;
    /**
     * Popup placement: -1 centred, -2 just above the bottom, -3 near the top, -4 at the bottom
     * with side arrows; any other value is a y coordinate.
     */
    public int popupY = -1;
    /**
     * Character index where the current popup page starts; 0 is the first page.
     */
    public int textOffset = 0;
    /**
     * Where the page after the current popup starts, or 0 when the popup shows the last page.
     */
    public int nextTextOffset = 0;
    /**
     * Per-screen flags copied from modeFlags; updateScreen and buildPopup test bits such as 0x80
     * (use the label strip), 0x100 (draw the scene behind) and 0x10 or 8 (paged, bordered popup,
     * no menu handling).
     */
    public int uiFlags = 0;
    public int[] modeFlags;
    public int inputPos;
    public char[] inputText;
    public int inputTime;
    public int inputKey;
    public int[] savedKeyMap;
    /**
     * Eight key codes that, pressed in order on the main menu, set cheatUnlocked.
     */
    public int[] secretCode = {56, 52, 56, 51, 54, 51, 49, 54};
    public int secretIndex;
    public int cheatUnlocked;
    /**
     * Which skill icon the showcase screen highlights and plays; cycles 0-3.
     */
    public int showcaseSlot = 0;
    public Image helpImage;
    public int pageFlag;
    public char[] nameBuf;
    /**
     * Five scores kept in descending order, with matching names in highNames.
     */
    public int[] highScores;
    public char[][] highNames;
    public char[][] defaultNames = {{'E', 'R', 'A'}, {'A', 'R', 'Y'}, {'D', 'U', 'R'}, {'B', 'R', 'O'}, {'M', 'U', 'R'}};
    /**
     * 1 once loadSettings has run, so later calls do nothing.
     */
    public int settingsLoaded = -1;
    public Image flagImage = null;
    public int spareValue = 0;
    /**
     * Upgrades collected in the upgrade section; reaching 2 ends the level.
     */
    public int coinCount;
    /**
     * Current step of loadStage; 100 means the stage is fully loaded.
     */
    public int loadIndex = 0;
    public int phaseTick = 0;
    /**
     * Text bank that unloadLevel frees at step 5, or -1 for none.
     */
    public int pendingRelease = -1;
    /**
     * 1 allows one trigger message for the current section; checkLevelTrigger clears it when a
     * trigger fires.
     */
    public int pendingTrigger;
    /**
     * When nonzero the HUD hides the special-charge icons, the camera ignores facing and enemies
     * skip obstacle avoidance.
     */
    public int mapLocked;
    public int stageIndex;
    public int selectedStage;
    /**
     * Set to 2 when a boss kind enemy finishes dying, which clears the current wave at once.
     */
    public int bossDefeated;
    /**
     * Step of the level-end sequence in updateGame.
     */
    public int endStep;
    /**
     * Left edge of the black panel that sweeps leftwards over the scene when a level ends.
     */
    public int clearX;
    public int newSkillGroup;
    public int enemyCount;
    public int levelTicks;
    public int waveStep;
    public int sectionIndex;
    public int phaseState;
    public int waveId;
    public int waveType;
    public int groundHeight;
    public int farScroll;
    public Image foreImage;
    public Image skyImage;
    public int layerCount;
    public int hasSkyLayer;
    public int scrollMin;
    public int scrollMax;
    public int baseY;
    public int layerHeight;
    public int levelDone;
    public int popTimer;
    public int popupId;
    /**
     * Fifteen slots of {world x, lane y 0-32, type, index into its type's array, section, flags};
     * type 0 marks a free slot and slot 0 is always the player.
     */
    public int[][] sprites;
    /**
     * Slot indices in drawing order, rebuilt by sortSprites.
     */
    public int[] drawOrder;
    /**
     * Three enemy rows of 23 ints; [0] is the state and 14 marks a free row.
     */
    public int[][] enemies;
    /**
     * Player values by index, e.g. [2] hp, [3] max hp, [16] special charges, [17] lives, [24]-[27]
     * upgrade levels, [28] levels completed.
     */
    public int[] playerStats;
    /**
     * Four rows {unused by logic, drop kind, state, sprite slot, blink timer}; state 0 intact, 1
     * breaking, 2 free.
     */
    public int[][] obstacles;
    /**
     * Three rows {facing, owner slot, state, attack type, sprite slot, age}; state 1 marks a free
     * row.
     */
    public int[][] projectiles;
    /**
     * World-map units {sprite slot, .., .., set, anim, mirrored}; drawSprites reads them with an
     * offset of -5.
     */
    public int[][] mapUnits;
    /**
     * Per wave kind 0-2, [0] holds the unit definition index used for spawns.
     */
    public int[][] waveUnits;
    /**
     * Five rows {waveUnits kind, status, drop}; status 0 waits to spawn, 1 spawned, 2 unused this
     * step.
     */
    public int[][] spawnQueue;
    public int[] playerRect;
    public int[] hitRectA;
    public int[] hitRectB;
    public int[] stageProgress;
    public Image[] layerImages;
    public Image[] groundImages;
    public int bossDamage;
    public int[] specialState;
    public int specialMode;
    public int flameActive;
    /**
     * Vertical bob offsets, one per step of a 14-step cycle, for the flame row during the special
     * attack.
     */
    public int[] bobTable = {0, 0, 1, 1, 1, 2, 2, 3, 4, 3, 2, 2, 1, 1};
    /**
     * World x of the screen's left edge.
     */
    public int scrollX;
    /**
     * Screen y of lane 0; sprite screen y is lane y plus this.
     */
    public int groundY;
    public int groundLimit;
    /**
     * Ticks of camera shake left.
     */
    public int shakeTimer;
    public int worldPhase;
    public int worldCursor;
    public int slotCounter;
    public int storyStep;
    public byte storyIndex;
    public int storyPage;
    public int[] storyBuffer;
    public int[][] spareGrid = new int[2][2];
    public int resultStep;
    public int resultTick;
    public int[] resultValues = new int[6];
    /**
     * -1 none, 0 fighting level, 1 results, 2 world map, 3 story pages.
     */
    public int sceneMode;
    /**
     * Scene the current scene asks for; 4 means reload the level from the save, handled by
     * updateMode.
     */
    public int nextScene;
    public int paintTick;
    public int needsStageLookup;
    public int unloadStep;
    public int resumeGame;
    public byte endingState;
    public byte freshSave;
    public int score;
    public int damageDealt;
    public int sceneTick;
    public int gameOver;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public int needsLabels = 1;
    /**
     * Progress save: seven ints (upgrade levels, lives, level count, score) then seven
     * stageProgress ints; byte 0 of -1 means there is no saved game.
     */
    public byte[] saveBlob;
    public int continueGame;
    public int pendingReset = 0;
    public int pendingLabels = 0;
    public int overlayMode = 0;
    /**
     * Sound id to keep looping, or -1 for silence.
     */
    public int music = -1;
    public int lastMusic = -1;
    public int musicPaused = 0;
    public int spareFlag = 0;
    /**
     * Loading-text suffixes cycled by tickCount.
     */
    public StringBuffer[] dots = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
            new StringBuffer("...")};
    public int soundState;
    public int resumeFlag;
    public int[] textKeyMap;
    /**
     * Per sheet, the slot holding it or -1; slots index spriteSheets and the frame arrays.
     */
    public byte[] spriteSlots;
    /**
     * Per slot, each frame's x in its sheet; frameY, frameW, frameH and the anchor offsets follow
     * the same layout, and the high bit of a width marks a mirrored frame.
     */
    public short[][] frameX;
    public short[][] frameY;
    public short[][] frameW;
    public short[][] frameH;
    public short[][] frameOffX;
    public short[][] frameOffY;
    public Image[] spriteSheets;
    /**
     * Copy of the drawing clip that drawFrame trims frames against before setting its own clip.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int frameLoadIndex = 0;
    public byte textLanguage;
    /**
     * Per bank, the textBanks slot holding it or -1.
     */
    public byte[] textBankIds;
    /**
     * Per slot, the strings of the bank loaded there.
     */
    public char[][][] textBanks;
    public int textLoadIndex = 0;
    /**
     * Menu and message tables read once from a resource by getTable, already converted to text
     * ids.
     */
    public int[][] tableCache;
    public GameMidlet midlet;
    /**
     * Set by hideNotify and cleared by updateLoading when no further hide happened during its
     * frame.
     */
    public boolean resumed = false;
    public int resumeCount = 0;

    /**
     * Each pass while the screen is shown: logic step, repaint, then serviceRepaints blocks until
     * paint (which also runs menu logic) has finished, so updateSound sees that frame's state.
     */
    public void run() {
        while (midlet.running != 0) {
            if (isShown()) {
                frameStart = System.currentTimeMillis();
                updateLoading();
                repaint();
                serviceRepaints();
                updateSound();
                // wait out the rest of the frame
                while (true) {
                    elapsed = System.currentTimeMillis() - frameStart;
                    if (elapsed > frameTime) {
                        elapsed = System.currentTimeMillis() - frameStart;
                        break;
                    }
                    Thread.yield();
                }
            }
            Thread.yield();
        }
        // The loop ends once midlet.running becomes 0, which the exit screen sets; sound is
        // stopped before the midlet is destroyed.
        stopAllSound();
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Either label may be null to leave that side blank; paint redraws the strip on its next
     * frame.
     */
    public void setSoftKeyLabels(char[] left, char[] right) {
        labelsDirty = 1;
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Reads the group's offset from the two header bytes as low + high << 8 and returns the count
     * byte stored there; 0 when no group is loaded.
     */
    public int getSoundCount() {
        if (currentGroup == -1) {
            return 0;
        }
        int soundTableAddr = soundTable[currentGroup << 1] + (soundTable[(currentGroup << 1) + 1] << 8);
        return soundTable[soundTableAddr];
    }

    /**
     * Loads one sound of the current group per call by skipping to its stored offset in the sound
     * resource. On an exception soundLoaded is not advanced, so the same sound is tried again.
     * Returns true once the loaded count equals the group size, or at once with no group.
     */
    public boolean loadNextSound() {
        if (currentGroup == -1) {
            return true;
        }
        int soundTableAddr = soundTable[currentGroup << 1] + (soundTable[(currentGroup << 1) + 1] << 8);
        byte id = soundTable[soundTableAddr + 1 + soundLoaded];
        try {
            InputStream in = getClass().getResourceAsStream("S0");
            in.skip(soundSizes[id << 1]);
            readSoundData(id, in, soundSizes[1 + (id << 1)]);
            closeStream(in);
            soundLoaded++;
        } catch (Exception e) {
        }
        return soundLoaded == getSoundCount();
    }

    /**
     * Asking for the loaded group or one past groupCount does nothing; otherwise the old group is
     * released first.
     */
    public void loadSoundGroup(int group) {
        if (currentGroup == group) {
            return;
        }
        if (group >= groupCount) {
            return;
        }
        if (currentGroup != -1) {
            releaseSoundGroup(false);
        }
        int soundTableAddr = soundTable[group << 1] + (soundTable[(group << 1) + 1] << 8);
        try {
            // Loads every sound of the group in this one call; an exception stops the remaining
            // loads, but the group is still recorded as current below.
            for (int count = soundTable[soundTableAddr++]; count > 0; count--) {
                byte id = soundTable[soundTableAddr++];
                InputStream in = getClass().getResourceAsStream("S0");
                in.skip(soundSizes[id << 1]);
                readSoundData(id, in, soundSizes[1 + (id << 1)]);
                closeStream(in);
            }
        } catch (Exception e) {
        }
        currentGroup = (byte) group;
    }

    /**
     * With preloaded false the group is forgotten entirely; with true it stays current and
     * soundLoaded is reset so loadNextSound loads it again.
     */
    public void releaseSoundGroup(boolean preloaded) {
        if (currentGroup == -1) {
            return;
        }
        // Playback is stopped before the buffers are dropped.
        setSoundGain(0, 0);
        stopSound(0);
        int soundTableAddr = soundTable[currentGroup << 1] + (soundTable[(currentGroup << 1) + 1] << 8);
        int count = soundTable[soundTableAddr++];
        while (true) {
            if (count == 0) {
                if (!preloaded) {
                    currentGroup = -1;
                } else {
                    soundLoaded = 0;
                }
                return;
            }
            releaseSound(soundTable[soundTableAddr++]);
            count--;
        }
    }

    /**
     * Ignored when rate * count is zero or negative. The Sound object and buffer array are created
     * only once; later calls only update the counts.
     */
    public void initSound(int rate, int count) {
        if (rate * count <= 0) {
            return;
        }
        if (sound == null) {
            sound = new Sound(100, 100L);
        }
        if (soundBuffers == null) {
            soundBuffers = new byte[count][];
        }
        soundRate = rate;
        soundBufferCount = count;
        lastSound = -1;
    }

    /**
     * Drops the buffer reference and asks for a collection so the memory can be reused at once.
     */
    public void releaseSound(int id) {
        soundBuffers[id] = null;
        System.gc();
    }

    /**
     * Reads only when the buffer is empty, so an already loaded sound keeps its data.
     */
    public void readSoundData(int id, InputStream in, int len) throws Exception {
        if (soundBuffers[id] == null) {
            soundBuffers[id] = new byte[len];
            in.read(soundBuffers[id], 0, len);
        }
    }

    /**
     * Plays nothing unless the id is in range, loaded and a Sound exists. Gain 0 only stops
     * playback; otherwise the gain is scaled by 255 before Sound.setGain.
     */
    public void playSound(int id, int channel, int gain, int loops) {
        if (id > soundBufferCount) {
            return;
        }
        if (soundBuffers[id] == null) {
            return;
        }
        if (sound == null) {
            return;
        }
        sound.stop();
        if (gain != 0) {
            // Re-initialising is skipped for the id already in the Sound object.
            if (lastSound != id) {
                sound.init(soundBuffers[id], 1);
            }
            sound.setGain(gain * 255);
            sound.play(loops);
            lastSound = id;
        }
        // Saved so setSoundGain can restart with the same loop count.
        loopCount = loops;
    }

    /**
     * Gain 0 stops playback; any other gain restarts the current sound with the saved loop count.
     */
    public void setSoundGain(int channel, int gain) {
        if (sound != null) {
            if (gain == 0) {
                sound.stop();
            } else {
                sound.setGain(gain * 255);
                sound.play(loopCount);
            }
        }
    }

    /**
     * Returns the Sound state, or 3 when there is no Sound object; updateSound treats every
     * nonzero state as "not playing".
     */
    public int getSoundState(int channel) {
        if (sound != null) {
            return sound.getState();
        }
        return 3;
    }

    public void stopSound(int channel) {
        if (sound != null) {
            sound.stop();
        }
    }

    public void stopAllSound() {
        setSoundGain(0, 0);
        stopSound(0);
    }

    /**
     * Little-endian: each of the low three bytes is made 0-255 with + 256 & 0xff, while the top
     * byte keeps its sign. Example bytes {99, 0, 0, 0} give 99.
     */
    public static int readInt(byte[] array, int start) {
        return array[start++] + 256 & 0xff | (array[start++] + 256 & 0xff) << 8 | (array[start++] + 256 & 0xff) << 16
                | array[start] << 24;
    }

    /**
     * Stores value little-endian and returns the index just past the four bytes, so calls can be
     * chained.
     */
    public static int writeInt(int value, byte[] data, int start) {
        data[start++] = (byte) (value & 0xff);
        data[start++] = (byte) (value >> 8 & 0xff);
        data[start++] = (byte) (value >> 16 & 0xff);
        data[start++] = (byte) (value >> 24 & 0xff);
        return start;
    }

    public InputStream openResource(String path) {
        return getClass().getResourceAsStream(path);
    }

    /**
     * Stream helpers: read errors become -1 or 0 instead of exceptions, so callers continue with
     * whatever was read.
     */
    public static int readByte(InputStream is) {
        try {
            return is.read();
        } catch (Exception e) {
            return -1;
        }
    }

    public static byte readSignedByte(InputStream is) {
        try {
            return (byte) is.read();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Two bytes, low byte first.
     */
    public static short readShort(InputStream is) {
        short value = 0;
        try {
            value = (short) is.read();
            value |= is.read() << 8;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Four bytes, low byte first.
     */
    public static int readStreamInt(InputStream is) {
        int value = 0;
        try {
            value = is.read();
            value |= is.read() << 8;
            value |= is.read() << 16;
            value |= is.read() << 24;
        } catch (Exception e) {
        }
        return value;
    }

    public static void readBytes(InputStream is, byte[] array, int start, int count) {
        try {
            for (int idx = 0; idx < count; idx++) {
                array[start++] = readSignedByte(is);
            }
        } catch (Exception e) {
        }
    }

    public static void readShorts(InputStream is, short[] array, int start, int count) {
        try {
            for (int idx = 0; idx < count; idx++) {
                array[start++] = readShort(is);
            }
        } catch (Exception e) {
        }
    }

    public static void readInts(InputStream is, int[] array, int start, int count) {
        try {
            for (int idx = 0; idx < count; idx++) {
                array[start++] = readStreamInt(is);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns how many bytes were skipped, or -1 on error.
     */
    public static int skipBytes(InputStream is, int length) {
        try {
            return (int) is.skip(length);
        } catch (Exception e) {
            return -1;
        }
    }

    public static void closeStream(InputStream is) {
        try {
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * id is 0-based while record ids start at 1, hence the increment; empty records are added
     * until that id exists.
     */
    public static int saveRecord(String name, int id, int len, byte[] data) {
        id++;
        int result;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            for (int i = rs.getNumRecords(); i < id; i++) {
                rs.addRecord(null, 0, 0);
            }
            // Space check: free space plus the record's current size must cover the new length, or
            // -1 is returned without writing.
            if (rs.getSizeAvailable() + rs.getRecordSize(id) < len) {
                rs.closeRecordStore();
                return -1;
            }
            // Returns len on success and -1 on a record-store error.
            rs.setRecord(id, data, 0, len);
            result = len;
            rs.closeRecordStore();
            return result;
        } catch (RecordStoreException e) {
            result = -1;
        }
        return result;
    }

    /**
     * Returns null when the store cannot be opened (it is not created here) or holds fewer records
     * than the requested 0-based id needs.
     */
    public static byte[] loadRecord(String name, int id) {
        id++;
        byte[] ret;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() < id) {
                return null;
            }
            ret = rs.getRecord(id);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            ret = null;
        }
        return ret;
    }

    /**
     * With g null only the font and space width change and fontGraphics becomes null, so the next
     * drawWrappedText just measures.
     */
    public static void setTextFont(Graphics g, int face, int style, int size) {
        font = Font.getFont(face, style, size);
        if (g != null) {
            g.setFont(font);
        }
        spaceWidth = font.charWidth(' ');
        fontGraphics = g;
    }

    /**
     * Sets every layout value at once; startIndex is the character where the next draw begins.
     */
    public static void setTextMetrics(int lineHeight, int color, int outline, int padding, int wrapWidth, int maxHeight,
            int startIndex) {
        lineSpacing = lineHeight;
        textColor = color;
        outlineColor = outline;
        textPadding = padding;
        textWrapWidth = wrapWidth;
        textMaxHeight = maxHeight;
        textStartIndex = startIndex;
    }

    public static int getTextRemainder() {
        return textRemainder;
    }

    /**
     * Word-wraps and draws text. Mode bit 0 draws an outline, bit 1 only measures first and then
     * draws vertically centered, bit 2 stops at the page height and remembers where it stopped.
     */
    public static int drawWrappedText(char[] text, int x, int y, int anchor, int mode) {
        // Characters are read one at a time while format is 0. Format bit 0 means a word is
        // complete, bit 1 a line must be output, bit 2 a page break was met. Space ends a word,
        // U+00A7 puts a space inside a word, "@" forces a line break, U+00A4 forces word, line and
        // page ends, and "&" plus a digit inserts textArgs. Returns the y after the last line.
        int length = text.length;
        int lineStart = 0;
        // Paged text resumes from the saved character index.
        if (textStartIndex != 0) {
            lineStart = textStartIndex;
        }
        // lineStart trails index and marks the first character not yet placed on a finished line;
        // it decides when the loop ends and where the next page starts.
        int index = lineStart;
        int linePos = 0;
        int wordLen = 0;
        int lineWidth = 0;
        int format = 0;
        int totalHeight = 0;
        textMaxLineWidth = 0;
        do {
            if ((format & 7) == 0) {
                char curChar = text[index++];
                if (curChar == ' ') {
                    format |= 1;
                } else if (curChar == '\u00a7') {
                    textBuffer[wordLen++] = ' ';
                } else if (curChar == '\u00a4') {
                    format |= 7;
                } else if (curChar == '@') {
                    format |= 3;
                } else if (curChar == '&') {
                    // "&1" selects textArgs[0]: the digit's char code minus '1'. lineStart moves
                    // past the argument so it is never re-read as text.
                    int which = text[index++] - 49;
                    int argLen = textArgs[which].length();
                    textArgs[which].getChars(0, argLen, textBuffer, wordLen);
                    wordLen += argLen;
                    lineStart = index;
                } else {
                    textBuffer[wordLen++] = curChar;
                }
                // End of text completes both the word and the line.
                if (index >= length) {
                    format |= 3;
                }
            }
            if ((format & 1) != 0) {
                if (wordLen != 0) {
                    int wordWidth = font.charsWidth(textBuffer, 0, wordLen);
                    // A word that does not fit sets the line bit but keeps the word bit, so the
                    // same word is placed again on the fresh line.
                    if (lineWidth + wordWidth >= textWrapWidth) {
                        format |= 2;
                    } else {
                        if (linePos != 0) {
                            wrapBuffer[linePos++] = ' ';
                            lineWidth += spaceWidth;
                        }
                        // While measuring (mode bit 2 or no Graphics) only widths are counted and
                        // nothing is copied.
                        if ((mode & 2) == 0 && fontGraphics != null) {
                            System.arraycopy(textBuffer, 0, wrapBuffer, linePos, wordLen);
                        }
                        lineStart = index;
                        lineWidth += wordWidth;
                        linePos += wordLen;
                        wordLen = 0;
                        format &= ~1;
                        // The last word of the text also ends the line.
                        if (index == length) {
                            format |= 2;
                        }
                    }
                } else {
                    // A space with no pending word, e.g. a double space, is skipped.
                    lineStart = index;
                    format &= ~1;
                }
            }
            // Outputs the current line: the outline mode draws the text at the eight surrounding
            // one-pixel offsets in outlineColor, then once in textColor on top.
            if ((format & 6) != 0) {
                if (lineWidth > textMaxLineWidth) {
                    textMaxLineWidth = lineWidth;
                }
                if (linePos != 0 && (mode & 2) == 0 && fontGraphics != null) {
                    if ((mode & 1) != 0) {
                        fontGraphics.setColor(outlineColor);
                        fontGraphics.drawChars(wrapBuffer, 0, linePos, x - 1, y - 1, anchor);
                        fontGraphics.drawChars(wrapBuffer, 0, linePos, x, y - 1, anchor);
                        fontGraphics.drawChars(wrapBuffer, 0, linePos, x + 1, y - 1, anchor);
                        fontGraphics.drawChars(wrapBuffer, 0, linePos, x - 1, y, anchor);
                        fontGraphics.drawChars(wrapBuffer, 0, linePos, x + 1, y, anchor);
                        fontGraphics.drawChars(wrapBuffer, 0, linePos, x - 1, y + 1, anchor);
                        fontGraphics.drawChars(wrapBuffer, 0, linePos, x, y + 1, anchor);
                        fontGraphics.drawChars(wrapBuffer, 0, linePos, x + 1, y + 1, anchor);
                    }
                    fontGraphics.setColor(textColor);
                    fontGraphics.drawChars(wrapBuffer, 0, linePos, x, y, anchor);
                }
                linePos = 0;
                lineWidth = 0;
                y += lineSpacing;
                totalHeight += lineSpacing;
                format &= ~2;
                // In paged mode stop when one more line would pass textMaxHeight, or right after a
                // page-break character (format is then exactly 4).
                if ((mode & 4) != 0 && (totalHeight + lineSpacing > textMaxHeight || format == 4)) {
                    break;
                }
            }
        } while (lineStart < length || format != 0);
        if ((mode & 2) != 0) {
            // Centring pass: the first pass only measured, and y has grown by totalHeight, so the
            // new start is the original y minus half the height. Example: 3 lines of 11 give 33
            // and start 16 pixels above the original y.
            return drawWrappedText(text, x, y - totalHeight - (totalHeight >> 1), anchor, mode & ~2);
        }
        // In paged mode remember where the page stopped; 0 means everything fit.
        if ((mode & 4) != 0) {
            if (lineStart >= length) {
                textRemainder = 0;
            } else {
                textRemainder = lineStart;
            }
        } else {
            textRemainder = 0;
        }
        return y;
    }

    /**
     * Images come from the "/Z/" resource folder; failure returns null, and success records the
     * size in lastImageWidth and lastImageHeight.
     */
    public static Image loadImage(String imageName) {
        String fullName = new StringBuffer().append("/Z/").append(imageName).toString();
        try {
            Image ret = Image.createImage(fullName);
            lastImageWidth = ret.getWidth();
            lastImageHeight = ret.getHeight();
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fill width is value * (width - 4) / total, so total must be nonzero. Example: width 128,
     * value 10, total 40 gives 31 pixels.
     */
    public static void drawProgressBar(int x, int y, int width, int height, int value, int total, int borderColor,
            int fillColor, Graphics g) {
        int inner = width - 4;
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        int filled = value * inner / total;
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, filled, height - 4);
    }

    /**
     * Digits give 0-9, star 10, pound 11, fixed raw device codes give 12-21 and 32-33, otherwise
     * the canvas game action gives 23-31, and anything else 34. The result always indexes one of
     * the 35-entry key maps.
     */
    public int mapKeyToAction(int keyCode) {
        if (keyCode == KEY_NUM0) {
            return 0;
        }
        if (keyCode == KEY_NUM1) {
            return 1;
        }
        if (keyCode == KEY_NUM2) {
            return 2;
        }
        if (keyCode == KEY_NUM3) {
            return 3;
        }
        if (keyCode == KEY_NUM4) {
            return 4;
        }
        if (keyCode == KEY_NUM5) {
            return 5;
        }
        if (keyCode == KEY_NUM6) {
            return 6;
        }
        if (keyCode == KEY_NUM7) {
            return 7;
        }
        if (keyCode == KEY_NUM8) {
            return 8;
        }
        if (keyCode == KEY_NUM9) {
            return 9;
        }
        if (keyCode == KEY_STAR) {
            return 10;
        }
        if (keyCode == KEY_POUND) {
            return 11;
        }
        if (keyCode == 32768) {
            return 32;
        }
        if (keyCode == 32769) {
            return 33;
        }
        if (keyCode == -3) {
            return 20;
        }
        if (keyCode == -4) {
            return 21;
        }
        if (keyCode == -1) {
            return 18;
        }
        if (keyCode == -2) {
            return 19;
        }
        if (keyCode == -6) {
            return 15;
        }
        if (keyCode == -7) {
            return 16;
        }
        if (keyCode == -5) {
            return 17;
        }
        if (keyCode == -10) {
            return 12;
        }
        int gameAction = getGameAction(keyCode);
        if (gameAction == UP) {
            return 23;
        }
        if (gameAction == DOWN) {
            return 24;
        }
        if (gameAction == LEFT) {
            return 25;
        }
        if (gameAction == RIGHT) {
            return 26;
        }
        if (gameAction == FIRE) {
            return 27;
        }
        if (gameAction == GAME_A) {
            return 28;
        }
        if (gameAction == GAME_B) {
            return 29;
        }
        if (gameAction == GAME_C) {
            return 30;
        }
        if (gameAction == GAME_D) {
            return 31;
        }
        return 34;
    }

    /**
     * The release goes through the same key map as the press, so the same action bits are cleared.
     */
    public void keyReleased(int keyCode) {
        releaseKeys(keyMap[mapKeyToAction(keyCode)]);
    }

    /**
     * Counts repeated presses of one key for multi-tap entry; a different key restarts the count
     * at 1.
     */
    public void keyPressed(int keyCode) {
        keyPressTick = tickCount;
        if (lastKeyCode == keyCode) {
            keyRepeat++;
        } else {
            keyRepeat = 1;
        }
        lastKeyCode = keyCode;
        pressKeys(keyMap[mapKeyToAction(keyCode)]);
    }

    /**
     * Synchronized because key events arrive on the UI thread while the game thread reads the
     * ring. Each event takes its own slot, and the write position wraps at 16.
     */
    public synchronized void pressKeys(int keys) {
        keysHeld |= keys;
        keyPressBuf[keyWritePos++] |= keys;
        keyWritePos &= 0xf;
    }

    /**
     * -1 - keys equals ~keys, so this clears exactly the released bits; e.g. keys 0x10 gives -17,
     * which is ~0x10.
     */
    public synchronized void releaseKeys(int keys) {
        keysHeld &= -1 - keys;
        releaseBuf[keyWritePos++] |= keys;
        keyWritePos &= 0xf;
    }

    /**
     * Used in scenes: reads the immediate held mask. Newly pressed means set now and not last
     * tick; e.g. previous 0x01 and now 0x11 gives 0x10.
     */
    public void updateKeyState() {
        keyState = keysHeld;
        keysPressed = (keyState ^ keysPrevState) & keyState;
        keysPrevState = keyState;
    }

    /**
     * Used on menu screens: applies one ring slot per tick, releases before presses. The read
     * position does not pass the write position, so an empty ring keeps reading the slot at the
     * write position, which is cleared after each use.
     */
    public synchronized void advanceKeyBuffer() {
        keysBuffered &= -1 - releaseBuf[keyReadPos];
        keysBuffered |= keyPressBuf[keyReadPos];
        keyPressBuf[keyReadPos] = 0;
        releaseBuf[keyReadPos] = 0;
        if (keyReadPos != keyWritePos) {
            keyReadPos = keyReadPos + 1 & 0xf;
        }
        keyState = keysBuffered;
        keysPressed = (keyState ^ keysPrevState) & keyState;
        keysPrevState = keyState;
    }

    /**
     * Clears the ring and all masks. The read position ends at 15, one behind write position 0, so
     * the next advance reads the empty slot 15 and then follows new events.
     */
    public synchronized void resetInput() {
        keyReadPos = 0;
        while (keyReadPos < 16) {
            releaseBuf[keyReadPos] = 0;
            keyPressBuf[keyReadPos] = 0;
            keyReadPos++;
        }
        keyRepeat = 0;
        keyPressTick = 0;
        lastKeyCode = 0;
        keysPressed = 0;
        keysPrevState = 0;
        keyState = 0;
        keysBuffered = 0;
        keysHeld = 0;
        keyWritePos = 0;
        keyReadPos = 15;
    }

    /**
     * Record layout (99 bytes): int 99 as a validity mark at 0, sound at 5, language at 6, ending
     * state at 7, saveBlob at 8-63, five score ints at 64-83, five three-char names at 84-98 (one
     * byte per char).
     */
    public void saveSettings() {
        byte[] data = new byte[99];
        data[5] = (byte) soundOn;
        data[6] = language;
        data[7] = endingState;
        System.arraycopy(saveBlob, 0, data, 8, 56);
        for (int i = 0; i < 5; i++) {
            writeInt(highScores[i], data, 64 + i * 4);
            for (int j = 0; j < 3; j++) {
                data[84 + i * 3 + j] = (byte) highNames[i][j];
            }
        }
        writeInt(99, data, 0);
        // If the full write fails, a 4-byte record with mark 0 is attempted so loadSettings falls
        // back to defaults instead of reading a partial record.
        if (saveRecord("S0", 0, 99, data) != 99) {
            writeInt(0, data, 0);
            saveRecord("S0", 0, 4, data);
        }
    }

    /**
     * Runs only once per session. A record is trusted only if its first int is 99; otherwise
     * defaults are set: sound on, no saved game, and scores 5000, 2500, 1666, 1250, 1000 (5000 /
     * (i + 1)) with the built-in names.
     */
    public void loadSettings() {
        if (settingsLoaded == 1) {
            return;
        }
        settingsLoaded = 1;
        byte[] data = loadRecord("S0", 0);
        if (data != null && readInt(data, 0) == 99) {
            soundOn = data[5];
            language = data[6];
            endingState = data[7];
            for (int i = 0; i < 5; i++) {
                highScores[i] = readInt(data, 64 + i * 4);
                for (int j = 0; j < 3; j++) {
                    highNames[i][j] = (char) data[84 + i * 3 + j];
                }
            }
            System.arraycopy(data, 8, saveBlob, 0, 56);
            freshSave = 0;
            return;
        }
        soundOn = 1;
        saveBlob[0] = -1;
        endingState = 0;
        // freshSave 1 makes the splash sequence go to language selection instead of the sound
        // question.
        freshSave = 1;
        for (int i = 0; i < 5; i++) {
            highScores[i] = 5000 / (i + 1);
            for (int j = 0; j < 3; j++) {
                highNames[i][j] = defaultNames[i][j];
            }
        }
    }

    /**
     * Drops the popup image and asks for a collection to free its memory.
     */
    public void clearPopup() {
        popupImage = null;
        System.gc();
    }

    /**
     * Two passes over the same text: the first, with no Graphics, measures the height; the second
     * draws into an image that height. Wrap width is width - 5. Flags 0x10 or 8 make it paged with
     * maxHeight as the page height. Example: three lines of 11 pixels give a 37-pixel image.
     */
    public void buildPopup(int textId, int width, int maxHeight) {
        setTextFont(null, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setTextMetrics(11, 12105950, 3223920, 0, width - 3 - 2, maxHeight, textOffset);
        int mode = 0;
        if ((uiFlags & 0x10) != 0 || (uiFlags & 8) != 0) {
            mode = 4;
        }
        mode |= 1;
        // The measuring pass starts at y 0, so the returned y equals the total line height.
        int height = drawWrappedText(getText(textId), 0, 0, Graphics.HCENTER | Graphics.TOP, mode);
        height += 4;
        popupImage = Image.createImage(width, height);
        Graphics g = popupImage.getGraphics();
        if ((uiFlags & 0x310) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
        // Drawing pass adds centring: the text is centred around the image's middle row with the
        // same start offset as the measuring pass.
        int drawMode = mode | 2;
        setTextFont(g, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        drawWrappedText(getText(textId), width >> 1, height >> 1, Graphics.HCENTER | Graphics.TOP, drawMode);
        // Remembered so pressing select can move to the next page.
        nextTextOffset = getTextRemainder();
        if ((uiFlags & 0x218) == 0) {
            g.setColor(6710937);
            g.drawLine(0, 0, screenWidth, 0);
            g.drawLine(0, height - 1, screenWidth, height - 1);
        } else if ((uiFlags & 0x10) != 0) {
            g.setColor(6710937);
            g.drawRect(0, 0, width - 1, height - 1);
        } else if ((uiFlags & 8) != 0) {
            g.setColor(13877625);
            g.drawRect(0, 1, width - 1, height - 2);
            g.setColor(0);
            g.drawLine(0, 0, width - 1, 0);
        }
        // Cleared so the popup is not rebuilt every frame; cursor moves set initPending again.
        popupHeight = height;
        initPending = 0;
    }

    /**
     * Places the popup image by the popupY mode; sheet 4 frames 2 and 3 (262146 is 4 << 16 | 2)
     * mark the sides of the -4 mode. When a menu with more than one item is active, frames above
     * and below the popup bob one pixel every 4 frames.
     */
    public void drawPopup() {
        int y;
        if (popupImage != null) {
            int height = popupImage.getHeight();
            if (popupY == -1) {
                y = screenHeight - 11 - popupHeight >> 1;
            } else if (popupY == -2) {
                y = screenHeight - 11 - 10 - height;
            } else if (popupY == -3) {
                y = 5;
            } else if (popupY == -4) {
                y = screenHeight - 11 - height;
            } else {
                y = popupY;
            }
            int x = screenWidth - popupImage.getWidth() >> 1;
            graphics.drawImage(popupImage, x, y, 0);
            if (popupY == -4) {
                int arrowY = screenHeight - 11 - height - 3 + 1;
                drawFrame(0, arrowY, 262146, graphics, directGraphics);
                drawFrame(screenWidth, arrowY, 262147, graphics, directGraphics);
            }
        } else {
            // Without an image the centred position is still computed from popupHeight so the menu
            // arrows have a place.
            y = screenHeight - 11 - popupHeight >> 1;
        }
        if (modePhase == 1 && menuCount > 1) {
            drawFrame(screenWidth >> 1, y - (modeTime >> 2 & 1), 262144, graphics, directGraphics);
            drawFrame(screenWidth >> 1, y + popupHeight + (modeTime >> 2 & 1), 262145, graphics, directGraphics);
        }
    }

    /**
     * Returns the chosen table position (cursor + first) on select (bit 0x10), -1 on back (bit
     * 0x80), and 128 while nothing is decided; screens with flag 0x10 get 128 every time. items
     * holds text ids, and the popup shows the item under the cursor.
     */
    public int handleMenuSelection(Graphics g, int[] items, int first, int count) {
        if ((uiFlags & 0x10) == 0) {
            // On entry the cursor restores the position saved when this screen was last left.
            if (modeTime == 0 && modePhase == 0) {
                cursor = savedCursors[screenMode];
            }
            if (initPending == 1) {
                popupY = -2;
                buildPopup(items[cursor + first], screenWidth, 0);
                textOffset = 0;
                initPending = 0;
            }
            menuCount = count;
            if (modePhase == 1) {
                if ((keysPressed & 0x80) != 0) {
                    return -1;
                }
                // Bit 8 moves forward and bit 4 back; the checks below wrap the cursor. Example: 3
                // items, cursor 2, forward gives 3, which wraps to 0.
                if ((keysPressed & 8) != 0) {
                    cursor++;
                    initPending = 0;
                } else if ((keysPressed & 4) != 0) {
                    cursor--;
                    initPending = 0;
                } else if ((keysPressed & 0x10) != 0) {
                    return cursor + first;
                }
                if (cursor < 0) {
                    cursor = menuCount - 1;
                }
                if (cursor == menuCount) {
                    cursor = 0;
                }
            }
        }
        return 128;
    }

    /**
     * Edits a copy of initial of the given length. Returns 1 when select confirms, 0 when a
     * character changed (so the caller rebuilds its display) and 128 otherwise. While editing, the
     * text key map replaces the previous one, which is restored on confirm.
     */
    public int handleTextInput(char[] initial, int length) {
        if (modeTime == 0 && modePhase == 0) {
            inputTime = 0;
            inputPos = 0;
            inputText = new char[length];
            System.arraycopy(initial, 0, inputText, 0, length);
            if (keyMap != textKeyMap) {
                resetInput();
                savedKeyMap = keyMap;
                keyMap = textKeyMap;
            }
            return 0;
        }
        if (keysPressed != 0) {
            inputTime = modeTime;
            // Multi-tap: digit keys pick from a per-digit letter list in bank 2 (131096 is bank 2,
            // entry 24 plus the digit). The first press zeroes keyRepeat and shows letters[0];
            // each further press of the same key raises it and moves through the list modulo its
            // length.
            if (lastKeyCode >= KEY_NUM0 && lastKeyCode <= KEY_NUM9) {
                // multi-tap letters for the digit keys
                char[] letters = getText(lastKeyCode - KEY_NUM0 + 131096);
                // A different digit key first moves to the next position, unless this is the first
                // digit since the last non-digit key or the last position is reached.
                if (inputKey != lastKeyCode) {
                    if (inputKey != 0 && inputPos < length - 1) {
                        inputPos++;
                    }
                    keyRepeat = 0;
                    inputKey = lastKeyCode;
                }
                inputText[inputPos] = letters[keyRepeat % letters.length];
                return 0;
            }
            inputKey = 0;
            if ((keysPressed & 0x10) != 0) {
                resetInput();
                keyMap = savedKeyMap;
                return 1;
            }
            if (inputPos > 0 && (keysPressed & 1) != 0) {
                inputPos--;
            }
            if (inputPos < length - 1 && (keysPressed & 2) != 0) {
                inputPos++;
            }
            // Bits 4 and 8 step through the alphabet text (bank 2, entry 23). A char not in it
            // gives indexOf -1, so forward selects the first letter and back wraps to the last;
            // only a mask of exactly 4 steps backwards.
            if ((keysPressed & 0xc) != 0) {
                char[] alphabet = getText(131095);
                char current = inputText[inputPos];
                int idx = new String(alphabet).indexOf(current);
                idx++;
                if (keysPressed == 4) {
                    idx -= 2;
                }
                if (idx >= alphabet.length) {
                    idx = 0;
                }
                if (idx < 0) {
                    idx = alphabet.length - 1;
                }
                inputText[inputPos] = alphabet[idx];
                return 0;
            }
        } else if (modeTime - inputTime > 15 && inputPos < length - 1 && inputKey != 0) {
            inputKey = 0;
            keyRepeat = 0;
            inputPos++;
        }
        return 128;
    }

    /**
     * Draws rows from first onward, each 16 pixels below the previous one, starting under the
     * popup. Returns the first row that would pass screenHeight - 14 so the caller can show it on
     * the next page, or -1 when all five fit.
     */
    public int drawHighScores(int first) {
        setTextFont(graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int y = 5 + popupHeight;
        for (int i = first; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                nameBuf[j] = highNames[i][j];
            }
            y += 16;
            if (y > screenHeight - 11 - 3) {
                return i;
            }
            // The name line fills textArgs[1] and the score line textArgs[0], which the two text
            // ids reference.
            textArgs[1] = new StringBuffer().append(i + 1).append(". ").append(nameBuf[0]).append(nameBuf[1])
                    .append(nameBuf[2]);
            drawWrappedText(getText(131094), 15, y, Graphics.LEFT | Graphics.BOTTOM, 0);
            textArgs[0] = new StringBuffer().append(highScores[i]);
            drawWrappedText(getText(20), screenWidth - 15, y, Graphics.RIGHT | Graphics.BOTTOM, 0);
        }
        return -1;
    }

    /**
     * Allocates per-screen arrays and score storage, then loads settings. The 31 screen flag ints
     * follow 337 bytes of sprite tables in the same resource: 7 + 49 * 4 + 24 + 15 + 11 + 21 * 4 =
     * 337, the amounts loadAll reads from it.
     */
    public void initResources(GameScreen from) {
        savedCursors = new int[31];
        popupImage = null;
        highScores = new int[5];
        highNames = new char[5][3];
        nameBuf = new char[3];
        loadSettings();
        modeFlags = new int[31];
        InputStream is = openResource("D15");
        skipBytes(is, 337);
        readInts(is, modeFlags, 0, 31);
        closeStream(is);
    }

    /**
     * Paints one of five fixed 48x36 pictures into a reused image for the language screen, chosen
     * by the cursor, then adds a border. Picture 3 includes sheet 2 frame 0 (131072), which that
     * screen loads first.
     */
    public void drawFlag(int flag) {
        int width = 48;
        int height = 36;
        if (flagImage == null) {
            flagImage = Image.createImage(width, height);
        }
        Graphics g = flagImage.getGraphics();
        if (flag == 0) {
            g.setColor(255);
            g.fillRect(0, 0, width, height);
            g.setColor(16777215);
            for (int i = 8; i > 0; i--) {
                g.drawLine(0, i, width - i, height);
            }
            for (int i = 0; i < 8; i++) {
                g.drawLine(i, 0, width, height - i);
            }
            for (int i = 8; i > 0; i--) {
                g.drawLine(width - i, 0, 0, height - i);
            }
            for (int i = 0; i < 8; i++) {
                g.drawLine(width, i, i, height);
            }
            g.setColor(16711680);
            for (int i = 3; i > 0; i--) {
                g.drawLine(0, i, width - i, height);
            }
            for (int i = 0; i < 3; i++) {
                g.drawLine(i, 0, width, height - i);
            }
            for (int i = 3; i > 0; i--) {
                g.drawLine(width - i, 0, 0, height - i);
            }
            for (int i = 0; i < 3; i++) {
                g.drawLine(width, i, i, height);
            }
            g.setColor(16777215);
            g.fillRect(0, (height >> 1) - (height >> 3), width, height >> 2);
            g.fillRect((width >> 1) - (width >> 3), 0, width >> 2, height);
            g.setColor(16711680);
            g.fillRect(0, (height >> 1) - (height >> 4), width, height >> 3);
            g.fillRect((width >> 1) - (width >> 4), 0, width >> 3, height);
        } else if (flag == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.setColor(255);
            g.fillRect(0, 0, width / 3, height);
            g.setColor(16711680);
            g.fillRect(width - width / 3, 0, width >> 1, height);
        } else if (flag == 2) {
            g.setColor(16711680);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height / 3);
            g.setColor(16776960);
            g.fillRect(0, height - height / 3, width, height / 3);
        } else if (flag == 3) {
            g.setColor(16776960);
            g.fillRect(0, 0, width, height);
            g.setColor(16711680);
            g.fillRect(0, 0, width, height >> 2);
            g.fillRect(0, height - (height >> 2), width, height >> 2);
            drawFrame(width / 3, height >> 1, 131072, g, directGraphics);
        } else if (flag == 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.setColor(3184406);
            g.fillRect(0, 0, width / 3, height);
            g.setColor(16711680);
            g.fillRect(width - width / 3, 0, width >> 1, height);
        }
        g.setColor(16777215);
        g.drawRect(0, 0, width - 1, height - 1);
        System.gc();
    }

    /**
     * Runs inside paint for every screen except 0: handles the entry, interactive and leave
     * phases, then the per-screen branch draws and reacts to keys, sets nextMode, and the end of
     * the method performs the switch. A switch needs a frame in phase 2 before screenMode changes.
     */
    public void updateScreen() {
        // The text key map stays while name entry is active.
        if (keyMap != textKeyMap) {
            keyMap = menuKeyMap;
        }
        frameTime = 83L;
        // Zero after show/hide or when loading ends, so the current screen restarts from its entry
        // frame.
        if (tickCount == 0) {
            modeTime = 0;
            modePhase = 0;
        }
        if (modePhase == 0) {
            if (modeTime == 0) {
                initPending = 1;
            }
            uiFlags = modeFlags[screenMode];
            // Input is cleared on the second frame before going interactive, so keys pressed
            // during the entry frame are ignored.
            if (modeTime == 1) {
                resetInput();
                modePhase = 1;
                keysPressed = 0;
            }
        } else if (modePhase == 2) {
            keysPressed = 0;
        }
        int clipHeight = screenHeight;
        // Without flag 0x80 the label strip stays outside the clip.
        if ((uiFlags & 0x80) == 0) {
            clipHeight = screenHeight - 11;
        }
        setClipRect(0, 0, screenWidth, clipHeight);
        graphics.setClip(0, 0, screenWidth, clipHeight);
        // Flag 0x100 draws the running scene behind the menu instead of a blank background, e.g.
        // for the pause menu.
        if ((uiFlags & 0x100) == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, clipHeight);
        } else {
            drawMode();
        }
        // Flag 1 adds sheet 3 frame 0 (196608) at the top centre, except on screen 16.
        if (screenMode != 16 && (uiFlags & 1) != 0) {
            drawFrame(screenWidth >> 1, 2, 196608, graphics, directGraphics);
        }
        // Boot screen: one step per frame — clear and load sheet 0, load the splash image, load
        // sheet 4, apply the language's text, and at frame 5 move to the splash sequence.
        if (screenMode == 4) {
            if (initPending == 1) {
                if (modeTime == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    getFrameSlot(0);
                }
                if (modeTime == 1) {
                    splashImage = loadImage("D.png");
                }
                if (modeTime == 2) {
                    getFrameSlot(4);
                }
                if (modeTime == 3) {
                    setLanguage(language);
                }
                if (modeTime == 4) {
                }
                if (modeTime == 5) {
                    nextMode = 5;
                    splashStep = 0;
                    initPending = 0;
                }
            }
        } else if (screenMode == 5) {
            // Splash sequence: each step shows for 2000 ms. Setting modeTime to 0 makes the next
            // frame's modeTime 1, which stamps a new start time. After step 4 the first run goes
            // to language selection (1) and later runs to the sound question (2).
            if (modeTime == 1) {
                if (splashStep >= 5) {
                    if (freshSave == 1) {
                        nextMode = 1;
                    } else {
                        nextMode = 2;
                    }
                } else {
                    setSoftKeyLabels(null, null);
                    screenTimer = System.currentTimeMillis();
                }
            }
            if (modePhase == 1) {
                if (System.currentTimeMillis() - screenTimer > 2000L) {
                    splashStep++;
                    modeTime = 0;
                } else {
                    if (splashStep == 4) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16777215);
                    }
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashStep == 1) {
                        graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
                                Graphics.VCENTER | Graphics.HCENTER);
                    } else if (splashStep == 3) {
                        drawFrame(screenWidth >> 1, screenHeight - 77 + 45 >> 1, splashFrames[splashStep], graphics,
                                directGraphics);
                        drawFrame(screenWidth >> 1, screenHeight + 77 - 27 >> 1, 4, graphics, directGraphics);
                    } else {
                        drawFrame(screenWidth >> 1, screenHeight >> 1, splashFrames[splashStep], graphics,
                                directGraphics);
                    }
                }
            }
        }
        // Loading before the title: frees the boot sheet and splash image, loads sound group 0 and
        // sheet 1, then goes to the title at frame 4; overlayMode 1 shows the loading overlay
        // meanwhile.
        if (screenMode == 6) {
            if (initPending == 1) {
                if (modeTime == 0) {
                    freeFrame(0);
                    splashImage = null;
                }
                if (modeTime == 1) {
                    loadSoundGroup(0);
                }
                if (modeTime == 2) {
                    getFrameSlot(1);
                }
                if (modeTime == 4) {
                    nextMode = 7;
                }
            }
            overlayMode = 1;
        } else if (screenMode == 7) {
            if (modeTime == 0 && modePhase == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                screenTimer = System.currentTimeMillis();
            }
            if (modePhase == 1) {
                drawFrame(screenWidth >> 1, (screenHeight >> 1) - (screenHeight - 11 >> 4), 65536, graphics,
                        directGraphics);
                drawFrame(screenWidth >> 1, screenHeight - 11 - 10 - (screenHeight - 11 >> 4), 196608, graphics,
                        directGraphics);
                if (System.currentTimeMillis() - screenTimer > 2000L) {
                    nextMode = 8;
                }
            }
        } else if (screenMode == 20) {
            if (modeTime == 0 && modePhase == 0) {
                loadTextBank(3);
                messageId = 196608;
                setSoftKeyLabels(getText(5), null);
                popupImage = null;
                System.gc();
            }
            if (modePhase == 1) {
                setTextFont(graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                setTextMetrics(11, 16777215, 0, 0, screenWidth - 30, screenHeight - 11, textOffset);
                drawWrappedText(getText(196608), screenWidth >> 1, screenHeight - 11 >> 1,
                        Graphics.HCENTER | Graphics.TOP, 6);
            }
            if ((keysPressed & 0x10) != 0) {
                nextTextOffset = getTextRemainder();
                textOffset = nextTextOffset;
                if (textOffset == 0) {
                    freeTextBank(3);
                    nextMode = 0;
                }
            }
        } else if (screenMode == 29 || screenMode == 30) {
            if (modeTime == 0 && modePhase == 0) {
                music = -1;
                if (screenMode == 29) {
                    freeAllFrames();
                    getFrameSlot(1);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                screenTimer = System.currentTimeMillis();
            }
            if (modePhase == 1) {
                drawFrame(screenWidth >> 1, screenHeight >> 1, 65536, graphics, directGraphics);
                setTextFont(graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                setTextMetrics(11, 12105950, 3223920, 0, screenWidth - 30, screenHeight - 11, textOffset);
                int textId = 131086;
                if (screenMode == 30) {
                    textId = 131087;
                }
                drawWrappedText(getText(textId), screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP, 5);
                if (System.currentTimeMillis() - screenTimer > 2000L) {
                    if (screenMode == 29) {
                        nextMode = 30;
                    } else {
                        midlet.running = 0;
                    }
                }
            }
        } else if (screenMode == 16 || screenMode == 1) {
            // language selection
            if (modePhase == 0) {
                cursor = language;
                getFrameSlot(2);
                setSoftKeyLabels(getText(5), null);
            }
            if (modeTime == 0) {
                drawFlag(cursor);
                menuCount = 5;
                popupImage = flagImage;
                popupHeight = 36;
            }
            if (modePhase == 1) {
                if (keysPressed == 4) {
                    if (--cursor < 0) {
                        cursor = 4;
                    }
                    modeTime = -1;
                } else if (keysPressed == 8) {
                    if (++cursor == 5) {
                        cursor = 0;
                    }
                    modeTime = -1;
                } else if ((keysPressed & 0x10) != 0) {
                    flagImage = null;
                    language = (byte) cursor;
                    setLanguage(language);
                    saveSettings();
                    if (screenMode == 16) {
                        nextMode = 11;
                    } else {
                        nextMode = 2;
                    }
                    freeFrame(2);
                }
            }
        } else if (screenMode == 17 || screenMode == 2 || screenMode == 18) {
            // sound on/off question
            if (modeTime == 0 && modePhase == 0) {
                setSoftKeyLabels(getText(6), getText(7));
            }
            menuResult = handleMenuSelection(graphics, getTable(3), 0, getTable(3).length);
            if ((keysPressed & 0x90) != 0) {
                if ((keysPressed & 0x80) != 0) {
                    soundOn = 0;
                } else {
                    soundOn = 1;
                }
                if (screenMode == 17) {
                    nextMode = 11;
                } else if (screenMode == 2) {
                    nextMode = 6;
                } else {
                    nextMode = 25;
                }
                saveSettings();
            }
        } else if (screenMode == 8) {
            if (initPending == 1) {
                if (modeTime == 0) {
                    music = -1;
                }
                if (modeTime == 1) {
                    freeFrame(1);
                }
                if (modeTime == 2) {
                    releaseSoundGroup(false);
                }
                if (modeTime == 3) {
                    loadTextBank(2);
                }
                if (modeTime == 4) {
                    loadTextBank(4);
                }
                if (modeTime == 6) {
                    getFrameSlot(3);
                }
                if (modeTime == 7) {
                    loadSoundGroup(0);
                }
                if (modeTime == 8) {
                    music = 0;
                }
                if (modeTime == 9) {
                }
                if (modeTime == 10) {
                    initPending = 0;
                    scrollX = 0;
                    if (gameOver == 1) {
                        if (score > highScores[4]) {
                            nextMode = 28;
                        } else {
                            nextMode = 13;
                        }
                    } else {
                        nextMode = 9;
                    }
                }
            }
            overlayMode = 1;
        } else if (screenMode == 9) {
            // main menu
            if (modeTime == 0 && modePhase == 0) {
                setSoftKeyLabels(getText(5), null);
                secretIndex = 0;
            }
            menuResult = handleMenuSelection(graphics, getTable(0), 0, getTable(0).length);
            // Each newly pressed key must match the next code; eight matches set cheatUnlocked and
            // any mismatch starts over.
            if (keysPressed != 0) {
                if (lastKeyCode == secretCode[secretIndex]) {
                    secretIndex++;
                    if (secretIndex == 8) {
                        cheatUnlocked = 1;
                        secretIndex = 0;
                    }
                } else {
                    secretIndex = 0;
                }
            }
            if (menuResult == 0) {
                nextMode = 10;
            } else if (menuResult == 2) {
                nextMode = 11;
            } else if (menuResult == 1) {
                nextMode = 12;
            } else if (menuResult == 3) {
                if (endingState == 0) {
                    messageId = 131088;
                } else {
                    messageId = 131089;
                }
                nextMode = 21;
            } else if (menuResult == 4) {
                textArgs[0] = new StringBuffer().append("Eragon");
                textArgs[1] = new StringBuffer().append("1.1.4");
                messageId = 131085;
                nextMode = 21;
            } else if (menuResult == 5) {
                nextMode = 14;
                confirmTarget = -1;
                messageId = 6;
            }
        } else if (screenMode == 10) {
            if (modeTime == 0 && modePhase == 0) {
                setSoftKeyLabels(getText(5), getText(3));
            }
            int skip = 0;
            if (saveBlob[0] == -1) {
                skip++;
            }
            menuResult = handleMenuSelection(graphics, getTable(1), skip, getTable(1).length - skip);
            // endingState 1 (set by checkEnding) shows a one-time message and becomes 2, saved so
            // it is not shown again.
            if (endingState == 1) {
                messageId = 131090;
                nextMode = 21;
                endingState++;
                saveSettings();
            }
            if (menuResult == -1) {
                nextMode = 9;
            } else if (menuResult == 0) {
                continueGame = 1;
                nextMode = 26;
            } else if (menuResult == 1) {
                // A new game over an existing save asks first; confirming continues to 26.
                if (saveBlob[0] == -1) {
                    nextMode = 26;
                    continueGame = 0;
                } else {
                    messageId = 9;
                    nextMode = 14;
                    confirmTarget = 26;
                }
            } else if (menuResult == 2) {
                nextMode = 13;
            }
        } else if (screenMode == 26) {
            music = -1;
            if (modeTime == 0) {
                setSoftKeyLabels(null, null);
                helpImage = null;
            } else if (modeTime == 1) {
                freeFrame(3);
            } else if (modeTime == 2) {
                releaseSoundGroup(false);
            } else if (modeTime == 3) {
                freeTextBank(2);
            } else if (modeTime == 4) {
                for (int i = 0; i < 7; i++) {
                    InputStream is = openResource(new StringBuffer().append("D").append(8 + i).toString());
                    // Each set's data is rows * row bytes, followed by two offset bytes per
                    // animation.
                    int size = spriteSizes[i * 3 + 1] * spriteSizes[i * 3 + 0];
                    spriteData[i] = new byte[size];
                    readBytes(is, spriteData[i], 0, size);
                    int offsetsSize = spriteSizes[i * 3 + 2] << 1;
                    spriteOffsets[i] = new byte[offsetsSize];
                    readBytes(is, spriteOffsets[i], 0, offsetsSize);
                    closeStream(is);
                }
            } else {
                // Coming back from the confirmation screen means yes was chosen, which left
                // confirmTarget at 1, so continueGame becomes 0 and a new game starts.
                if (prevMode == 14) {
                    continueGame = 1 - confirmTarget;
                }
                allocState();
                if (continueGame == 1) {
                    loadState();
                    findResumeIndex();
                    nextMode = 0;
                } else {
                    resetState();
                    saveState();
                    nextMode = 0;
                }
            }
            overlayMode = 1;
        } else if (screenMode == 27) {
            overlayMode = 1;
            if (modeTime == 0) {
                setSoftKeyLabels(null, null);
                phaseTick = 0;
            }
            if (advanceUnload() == 0) {
                releaseState();
                nextMode = 8;
            }
        } else if (screenMode == 11) {
            if (modeTime == 0 && modePhase == 0) {
                setSoftKeyLabels(getText(5), getText(3));
            }
            menuResult = handleMenuSelection(graphics, getTable(2), 0, getTable(2).length);
            if (menuResult == -1) {
                nextMode = 9;
            } else if (menuResult == 0) {
                nextMode = 16;
            } else if (menuResult == 1) {
                nextMode = 17;
            }
        } else if (screenMode == 13) {
            int nextFirst = -1;
            if (modeTime == 0 && modePhase == 0) {
                setSoftKeyLabels(getText(5), null);
                messageId = 19;
                textOffset = 0;
                needsLabels = 1;
            }
            if (initPending == 1) {
                popupY = -3;
                buildPopup(messageId, screenWidth - 4, screenHeight - 11 - 11);
            }
            if (modePhase == 1) {
                nextFirst = drawHighScores(textOffset);
            }
            if ((keysPressed & 0x10) != 0) {
                if (nextFirst == -1) {
                    nextMode = 10;
                    textOffset = 0;
                } else {
                    textOffset = nextFirst;
                    needsLabels = 1;
                }
            }
        } else if (screenMode == 28) {
            // high score name entry
            if (modeTime == 0 && modePhase == 0) {
                setSoftKeyLabels(getText(5), null);
                textOffset = 0;
                nextTextOffset = 0;
                textArgs[0] = new StringBuffer().append(score);
                for (int i = 0; i < 3; i++) {
                    nameBuf[i] = 'A';
                }
            }
            menuResult = handleTextInput(nameBuf, 3);
            if (menuResult == 0) {
                initPending = 1;
            }
            if (modePhase != 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight - 11);
                if (initPending == 1) {
                    textArgs[1] = new StringBuffer().append(inputText);
                    messageId = 131092;
                    buildPopup(messageId, screenWidth - 4, screenHeight - 11 - 11);
                    popupY = -3;
                }
                int y = 32;
                setTextFont(graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                setTextMetrics(11, 16777215, 0, 0, screenWidth, 0, 0);
                drawWrappedText(getText(131093), screenWidth >> 1, y, Graphics.HCENTER | Graphics.BOTTOM, 0);
                y += 16;
                drawWrappedText(getText(131094), screenWidth >> 1, y, Graphics.HCENTER | Graphics.BOTTOM, 0);
                if ((modeTime & 2) == 2) {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    graphics.setFont(font);
                    int stringWidth = font.stringWidth(textArgs[1].toString());
                    // The name is centred, so the marker x is the centred start plus the width of
                    // the letters before inputPos.
                    int cursorX = font.stringWidth(textArgs[1].toString().substring(0, inputPos))
                            + ((screenWidth >> 1) - (stringWidth >> 1));
                    graphics.setColor(16711680);
                    graphics.fillRect(cursorX - 1, y,
                            font.stringWidth(textArgs[1].toString().substring(inputPos, inputPos + 1)) + 2, 2);
                }
                y += 16;
                drawWrappedText(getText(20), screenWidth >> 1, y, Graphics.HCENTER | Graphics.BOTTOM, 0);
            }
            // On confirm the new score goes into the first slot it beats (always found, since this
            // screen is reached only when the score beats the fifth). Lower entries shift down;
            // e.g. rank 1 moves 3 to 4, 2 to 3 and 1 to 2.
            if (menuResult == 1) {
                byte rank = 0;
                for (byte r = 0; r < 5; r++) {
                    if (score > highScores[r]) {
                        rank = r;
                        break;
                    }
                }
                for (int i = 4; i != rank; i--) {
                    for (int j = 0; j < 3; j++) {
                        highNames[i][j] = highNames[i - 1][j];
                    }
                    highScores[i] = highScores[i - 1];
                }
                for (int i = 0; i < 3; i++) {
                    nameBuf[i] = inputText[i];
                    highNames[rank][i] = nameBuf[i];
                }
                highScores[rank] = score;
                saveSettings();
                nextMode = 13;
            }
        } else if (screenMode == 12) {
            if (modeTime == 0 && modePhase == 0) {
                setSoftKeyLabels(getText(5), getText(3));
            }
            menuResult = handleMenuSelection(graphics, getTable(4), 0, getTable(4).length);
            if (menuResult == -1) {
                nextMode = 9;
            } else if (menuResult == 1) {
                messageId = 262144;
                nextMode = 21;
            } else if (menuResult == 0) {
                messageId = 131082;
                nextMode = 21;
            }
        } else if (screenMode == 25) {
            // in-game pause menu
            if (modeTime == 0 && modePhase == 0) {
                setSoftKeyLabels(getText(5), null);
                textOffset = 0;
                nextTextOffset = 0;
            }
            int skip = 0;
            if (sceneMode == 3) {
                skip++;
            }
            menuResult = handleMenuSelection(graphics, getTable(5), 0, getTable(5).length - skip);
            if (menuResult == 0) {
                nextMode = 0;
            } else if (menuResult == 3) {
                nextMode = 15;
                confirmTarget = -2;
                messageId = 8;
            } else if (menuResult == 1) {
                nextMode = 15;
                confirmTarget = 27;
                messageId = 7;
            } else if (menuResult == 2) {
                nextMode = 15;
                confirmTarget = -1;
                messageId = 6;
            }
        } else if (screenMode == 23) {
            if (modeTime == 0 && modePhase == 0) {
                popupY = -4;
                textOffset = 0;
                nextTextOffset = 0;
            }
            if (initPending == 1) {
                buildPopup(messageId, screenWidth - 2, screenHeight - 11 >> 2);
                // The second label is shown only on the first page when more pages follow.
                if (modeTime == 0 && modePhase == 0 && nextTextOffset != 0) {
                    setSoftKeyLabels(getText(5), getText(4));
                } else {
                    setSoftKeyLabels(getText(5), null);
                }
            }
            if ((keysPressed & 0x10) != 0) {
                textOffset = nextTextOffset;
                if (textOffset != 0) {
                    initPending = 1;
                } else {
                    nextMode = 0;
                }
            }
            if ((keysPressed & 0x80) != 0) {
                nextMode = 0;
            }
        } else if (screenMode == 24) {
            // new skill showcase
            playerStats[6]++;
            if (modeTime == 0 && modePhase == 0) {
                popupY = -2;
                setSoftKeyLabels(getText(5), null);
                textOffset = 0;
                nextTextOffset = 0;
            }
            if (initPending == 1) {
                buildPopup(messageId, screenWidth - 4, screenHeight - 11 - 11);
            }
            if (messageId == 17) {
                playerStats[5] = 0;
                showcaseSlot = -1;
            }
            if (messageId == 18) {
                int x = screenWidth >> 1;
                int y = (screenHeight - 11 >> 3) * 5;
                int count = 3;
                int group = 0;
                // Finds the group row whose first byte is newSkillGroup. Three icons start 28
                // pixels left of centre (centre - 28, centre, centre + 28); a group without a
                // third attack shows two.
                while (group < 5) {
                    if (skillGroups[group * 3 + 0] != newSkillGroup) {
                        group++;
                        continue;
                    }
                    if (skillGroups[group * 3 + 2] == -1) {
                        count--;
                        x -= 18;
                    } else {
                        x -= 28;
                    }
                    break;
                }
                // Each time the player animation finishes, the showcase moves to the next slot of
                // 0-3; slots past the icon count play animation 0. The length is the frame count
                // times 2 because each frame lasts two ticks.
                if (playerStats[6] >= playerStats[5]) {
                    showcaseSlot++;
                    if (showcaseSlot >= 4) {
                        showcaseSlot = 0;
                    }
                    if (showcaseSlot < count) {
                        if (showcaseSlot == 0) {
                            playerStats[9] = attackDefs[0][0];
                        } else {
                            playerStats[9] = attackDefs[skillGroups[group * 3 + showcaseSlot]][0];
                        }
                    } else {
                        playerStats[9] = 0;
                    }
                    byte frames = spriteOffsets[0][(playerStats[9] << 1) + 1];
                    playerStats[5] = frames << 1;
                    playerStats[6] = 0;
                }
                for (int i = 0; i < count; i++) {
                    byte attack;
                    if (i == 0) {
                        attack = 0;
                    } else {
                        attack = skillGroups[group * 3 + i];
                    }
                    byte icon = attackDefs[attack][8];
                    // Sheet 6 frame 5 marks the highlighted icon and frame 4 the others; icons are
                    // sheet 7 frames from 8 upward.
                    if (i == showcaseSlot) {
                        drawFrame(x, y, 393221, graphics, directGraphics);
                    } else {
                        drawFrame(x, y, 393220, graphics, directGraphics);
                    }
                    drawFrame(x, y, 458760 + icon, graphics, directGraphics);
                    x += 28;
                }
            }
            if ((keysPressed & 0x10) != 0) {
                textOffset = nextTextOffset;
                if (textOffset != 0) {
                    initPending = 1;
                } else {
                    nextMode = 0;
                }
            }
        } else if (screenMode == 21 || screenMode == 22) {
            if (modeTime == 0 && modePhase == 0) {
                setSoftKeyLabels(getText(5), null);
                textOffset = 0;
                nextTextOffset = 0;
                pageFlag = 0;
            }
            if (initPending == 1) {
                buildPopup(messageId, screenWidth - 4, screenHeight - 11 - 11);
            }
            if ((keysPressed & 0x10) != 0) {
                textOffset = nextTextOffset;
                if (textOffset != 0) {
                    initPending = 1;
                } else if (screenMode == 22) {
                    nextMode = 0;
                } else {
                    nextMode = prevMode;
                }
            }
        } else if (screenMode == 14 || screenMode == 15) {
            // yes/no confirmation
            if (modeTime == 0) {
                setSoftKeyLabels(getText(6), getText(7));
            }
            menuResult = handleMenuSelection(graphics, getTable(messageId), 0, 1);
            if (menuResult == -1) {
                nextMode = prevMode;
            } else if (menuResult == 0) {
                if (confirmTarget == -1) {
                    nextMode = 29;
                } else if (confirmTarget == -2) {
                    nextMode = 0;
                    resumeGame = 1;
                } else {
                    nextMode = confirmTarget;
                }
                confirmTarget = 1;
            }
        }
        drawPopup();
        // The frame in phase 2 completes the switch; modeTime -1 becomes 0 below, so the new
        // screen starts at its entry frame.
        if (modePhase == 2) {
            prevMode = screenMode;
            screenMode = nextMode;
            modeTime = -1;
            modePhase = 0;
            menuCount = 0;
            popupImage = null;
            popupY = -1;
        }
        modeTime++;
        // Entering play: the clip excludes the label strip, the popup and labels are cleared and
        // input is reset so menu keys do not carry over.
        if (screenMode == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight - 11);
            setClipRect(0, 0, screenWidth, screenHeight - 11);
            clearPopup();
            setSoftKeyLabels(null, null);
            modeTime = 0;
            needsLabels = 1;
            resetInput();
        } else if (nextMode != screenMode) {
            savedCursors[screenMode] = cursor;
            if (modePhase != 2) {
                modePhase = 2;
                modeTime = 0;
            }
        } else if (cursor != lastCursor) {
            lastCursor = cursor;
            initPending = 1;
        }
    }

    /**
     * Derived stats: max hp 90 + 45 per level (level 2 gives 180), refilled to max; strength 8 + 3
     * per upgrade; special charges refilled to the slot count.
     */
    public void updatePlayerStats() {
        playerStats[3] = 90 + playerStats[24] * 45;
        playerStats[2] = playerStats[3];
        playerStats[15] = 8 + 3 * playerStats[26];
        playerStats[16] = playerStats[25];
    }

    /**
     * Shared setup for levels and the world map. groundLimit is three quarters of the play area:
     * (117 >> 1) + (117 >> 2) = 58 + 29 = 87 for the 128-pixel screen, and groundY starts 16
     * pixels higher.
     */
    public void initLevelData() {
        layerImages = new Image[4];
        sprites = new int[15][6];
        drawOrder = new int[15];
        needsLabels = 1;
        enemyCount = 0;
        groundLimit = (screenHeight - 11 >> 1) + (screenHeight - 11 >> 2);
        baseY = groundLimit;
        scrollX = 0;
        scrollMin = 0;
        sectionIndex = 0;
        phaseState = 0;
        farScroll = 128;
        groundY = (screenHeight - 11 >> 1) + (screenHeight - 11 >> 2) - 16;
        for (int i = 0; i < 15; i++) {
            sprites[i][2] = 0;
        }
        phaseTick = 0;
    }

    /**
     * Takes the first free slot; callers must keep fewer than 15 sprites alive since there is no
     * bound check. Enemies get a health bar (8); player, enemies, the dragon and map units use
     * part animation (0x80).
     */
    public int addSprite(int type, int index, int x, int y) {
        int idx;
        for (idx = 0; sprites[idx][2] != 0; idx++) {
        }
        sprites[idx][0] = x;
        sprites[idx][1] = y;
        sprites[idx][2] = type;
        sprites[idx][3] = index;
        // The section is stored so updateStageSetup can remove sprites left two sections behind.
        sprites[idx][4] = sectionIndex;
        sprites[idx][5] = 0;
        if (type == 2) {
            sprites[idx][5] |= 8;
        }
        if (type == 2 || type == 1 || type == 8 || type == 7) {
            sprites[idx][5] |= 0x80;
        }
        return idx;
    }

    // orders sprites by depth (y) for drawing
    public void sortSprites() {
        int lowest = 0;
        for (int i = 0; i < 15; i++) {
            drawOrder[i] = -1;
        }
        for (int i = 0; i < 15; i++) {
            int lowestY = 33;
            for (int j = 0; j < 15; j++) {
                if (sprites[j][1] < lowestY) {
                    int unordered = 1;
                    for (int k = 0; k < 15; k++) {
                        if (drawOrder[k] == j) {
                            unordered = 0;
                        }
                    }
                    if (unordered == 1) {
                        lowestY = sprites[j][1];
                        lowest = j;
                    }
                }
            }
            drawOrder[i] = lowest;
        }
    }

    /**
     * A hit obstacle (state 1) blinks for obstacle[4] ticks (6 when spawned), then frees its slot
     * and drops a pickup of its stored kind unless that kind is 3.
     */
    public void updateObstacles() {
        for (int i = 0; i < 4; i++) {
            int[] obstacle = obstacles[i];
            int slot = obstacle[3];
            if (obstacle[2] == 1) {
                obstacle[4]--;
                sprites[slot][5] |= 0x10;
                if (obstacle[4] == 0) {
                    obstacle[2] = 2;
                    sprites[slot][5] &= ~0x10;
                    if (obstacle[1] != 3) {
                        addSprite(4, obstacle[1], sprites[slot][0], sprites[slot][1]);
                    }
                    sprites[slot][2] = 0;
                }
            }
        }
    }

    /**
     * Position slots form columns of three: column slot / 3, spacing 32 (a fifth of the screen on
     * the world map), 160 per section, plus a 5-pixel stagger per row. Example: slot 4 in section
     * 1 gives 32 + 160 + 16 + 5 = 213.
     */
    public int getSpriteX(int slot) {
        int spacing = 32;
        if (sceneMode == 2) {
            spacing = screenWidth / 5;
        }
        return slot / 3 * spacing + sectionIndex * 160 + (spacing >> 1) + slot % 3 * 5;
    }

    /**
     * Rows 0, 1, 2 sit at lanes 5, 15 and 25.
     */
    public int getSpriteY(int slot) {
        return slot % 3 * 10 + 5;
    }

    /**
     * Rectangles are {left, top, right, bottom}; a is tested shifted by dx, dy. Touching edges
     * count as overlap.
     */
    public int rectsOverlap(int[] a, int[] b, int dx, int dy) {
        if (a[2] + dx < b[0]) {
            return 0;
        }
        if (a[0] + dx > b[2]) {
            return 0;
        }
        if (a[1] + dy > b[3]) {
            return 0;
        }
        if (a[3] + dy < b[1]) {
            return 0;
        }
        return 1;
    }

    /**
     * Advances to the next of five steps of the wave and refills the spawn queue from its pattern;
     * one random queued unit carries the step's drop and the rest carry 3 (none). Returns true
     * when all five steps are used. Example: step byte 0x31 selects pattern 3, units {0, 1}, drop
     * 1.
     */
    public boolean nextWave() {
        if (waveStep + 1 < 5) {
            waveStep++;
            byte pattern = (byte) (waveSteps[waveId * 5 + waveStep] >> 4 & 0xf);
            int count = 0;
            int[] units = spawnPatterns[pattern];
            int pick = 0;
            byte drop = 3;
            if (pattern != 0) {
                drop = (byte) (waveSteps[waveId * 5 + waveStep] & 3);
                count = units.length;
                pick = Math.abs(rng.nextInt() % count);
            }
            for (int i = 0; i < 5; i++) {
                if (i < count) {
                    spawnQueue[i][1] = 0;
                    spawnQueue[i][0] = units[i];
                    if (i == pick) {
                        spawnQueue[i][2] = drop;
                    } else {
                        spawnQueue[i][2] = 3;
                    }
                } else {
                    spawnQueue[i][1] = 2;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the attack box in front of the attacker and applies the move to every opposing sprite
     * it overlaps. Damage is move[1] * strength / 8, so strength 8 (the enemy default) gives
     * move[1] and strength 14 with move[1] 10 gives 17. Returns whether anything was reached;
     * silent skips damage to the player and dragon, the only targets enemies and projectiles can
     * reach.
     */
    public boolean checkAttackHit(int sprite, int attack, boolean silent) {
        int[] attacker = sprites[sprite];
        int bodyIdx = attacker[2] - 1;
        int facing = 1;
        int halfH = bodySizes[bodyIdx][1] + 3;
        int type = sprites[sprite][2];
        int index = attacker[3];
        boolean hit = false;
        int strength = 8;
        int source = 1;
        if (type == 1) {
            facing = playerStats[10];
            strength = playerStats[15];
        } else if (type == 2) {
            int[] enemy = enemies[index];
            facing = enemy[10];
            int def = enemy[15];
            strength = unitDefs[def][2];
            source = enemy[10];
            // Enemy and projectile moves follow the player's in attackDefs, starting at 7 and 9.
            attack += 7;
        } else if (type == 5) {
            attack += 9;
            source = projectiles[index][0];
        }
        byte[] move = attackDefs[attack];
        byte knock = move[7];
        int damage = move[1] * strength >> 3;
        boxX = attacker[0];
        boxY = attacker[1];
        boxW = move[4];
        boxH = move[5];
        // Facing 1 is left: the box spans x - far reach to x - near reach; facing right mirrors
        // it.
        if (facing == 1) {
            hitRectA[0] = boxX - boxH;
            hitRectA[2] = boxX - boxW;
        } else {
            hitRectA[0] = boxX + boxW;
            hitRectA[2] = boxX + boxH;
        }
        hitRectA[1] = boxY - halfH;
        hitRectA[3] = boxY + halfH;
        for (int i = 0; i < 15; i++) {
            int target = sprites[i][2];
            if (target != 0 && target != type) {
                int trigger = 0;
                if (type == 1 && (target == 2 || target == 3)) {
                    trigger = 1;
                }
                if (type == 2 && (target == 1 || target == 7)) {
                    trigger = 1;
                }
                if (type == 5 && (target == 1 || target == 7)) {
                    trigger = 1;
                }
                if (trigger != 0) {
                    int[] other = sprites[i];
                    int otherBody = other[2] - 1;
                    boxX = other[0];
                    boxY = other[1];
                    boxW = bodySizes[otherBody][0];
                    boxH = bodySizes[otherBody][1];
                    hitRectB[0] = boxX - boxW;
                    hitRectB[1] = boxY - boxH;
                    hitRectB[2] = boxX + boxW;
                    hitRectB[3] = boxY + boxH;
                    if (rectsOverlap(hitRectA, hitRectB, 0, 0) == 1) {
                        int slot = sprites[i][3];
                        if (target == 2) {
                            int[] enemy = enemies[slot];
                            int enemyState = enemy[0];
                            // Dying (10) and teleporting (12) enemies cannot be hit; the damage is
                            // stored for updateEnemies to apply on its next run.
                            if (enemyState != 10 && enemyState != 12) {
                                enemy[4] = damage;
                                enemy[5] = move[2];
                                enemy[17] = knock;
                                hit = true;
                            }
                        }
                        if (target == 3) {
                            obstacles[slot][2] = 1;
                        }
                        if (target == 1) {
                            if (!silent) {
                                playerStats[4] += damage;
                                // The player will turn toward the attacker: an attacker facing
                                // left stands to the right, so the player faces right (0).
                                if (source == 1) {
                                    playerStats[13] = 0;
                                } else {
                                    playerStats[13] = 1;
                                }
                                playerStats[14] = knock;
                            }
                            hit = true;
                        }
                        if (target == 7) {
                            if (!silent) {
                                playerStats[4] += damage;
                            }
                            hit = true;
                        }
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Maps facing 1 (left) to -1 and anything else to +1.
     */
    public int getDirection(int value) {
        if (value == 1) {
            return -1;
        }
        return 1;
    }

    /**
     * Fires at most one message per section: the first trigger for this stage and section, while
     * pendingTrigger is set. It opens screen 23, which pauses play.
     */
    public void checkLevelTrigger() {
        int pick = -1;
        for (int i = 0; i < 11; i++) {
            if (triggerTable[i * 3 + 2] == sectionIndex && triggerTable[i * 3 + 1] == stageIndex && pendingTrigger == 1) {
                pick = i;
                pendingTrigger = 0;
                break;
            }
        }
        if (pick != -1) {
            messageId = triggerTable[pick * 3 + 0];
            screenMode = 23;
            nextMode = 23;
        }
    }

    /**
     * The sky image sits above the ground layer. Layer i scrolls at farScroll >> (layerCount - i -
     * 1), so with farScroll 128 the nearest layer moves with the camera and each farther one at
     * half the speed of the next.
     */
    public void drawBackgroundLayers() {
        if (hasSkyLayer == 1) {
            drawTiledImage(skyImage, farScroll, groundY - groundHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int i = 0; i < layerCount; i++) {
            drawTiledImage(groundImages[i], farScroll >> layerCount - i - 1, groundY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Near layers always scroll at rate 128, the camera's own speed.
     */
    public void drawForeground() {
        drawTiledImage(layerImages[1], 128, groundY, Graphics.BOTTOM | Graphics.LEFT);
        drawTiledImage(foreImage, 128, groundY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Scroll is scrollX * rate / 128. Drawing starts at the first tile touching the left edge and
     * stops past the right edge. Example: scroll 200, tile 64 starts with tile 3 at x -8.
     */
    public void drawTiledImage(Image image, int rate, int y, int anchor) {
        int scroll = scrollX * rate >> 7;
        int tileWidth = image.getWidth();
        for (int idx = scroll / tileWidth; -scroll + idx * tileWidth < screenWidth; idx++) {
            graphics.drawImage(image, -scroll + idx * tileWidth, y, anchor);
        }
    }

    /**
     * Draws up to seven body parts of one animation frame. Each part row is stride bytes; each
     * frame inside it is three bytes: part frame number, then x and y offsets stored doubled.
     * Frame ids come in pairs per part image, and flip adds 1 to pick the mirrored one. A dir of
     * -1 plays the frames backwards.
     */
    public void drawPartFrames(int x, int y, int time, int part, int anim, int flip, int dir) {
        byte set = spriteSet[part];
        byte[] data = spriteData[set];
        byte frames = spriteOffsets[set][(anim << 1) + 1];
        int frame = time % frames;
        if (dir == -1) {
            frame = frames - frame - 1;
        }
        byte base = spriteOffsets[set][anim << 1];
        int stride = spriteSizes[set * 3 + 1];
        for (int i = 0; i < 7; i++) {
            if (partFrames[part * 7 + i] != -1 && data[frame] != -1) {
                int pos = base + stride * i + frame * 3;
                int offX = data[pos + 1] >> 1;
                int offY = data[pos + 2] >> 1;
                byte partFrame = data[pos];
                if (partFrame != -1) {
                    int frameId = partFrames[part * 7 + i] + (partFrame << 1) + flip;
                    if (flip == 1) {
                        offX = -offX;
                    }
                    drawFrame(x - offX, y - offY, frameId, graphics, directGraphics);
                }
            }
        }
    }

    /**
     * A 10-pixel bar: current * 10 / max rounded down, but at least 1 pixel while current is above
     * 0. Example: 35 of 180 gives 1.
     */
    public void drawBar(int current, int max, int x, int y, int offset) {
        graphics.setColor(0);
        graphics.drawRect(x - 5 - 1, y - offset - 1, 11, 2);
        int value = current * 10 / max;
        if (value == 0 && current != 0) {
            value = 1;
        }
        graphics.setColor(16711680);
        graphics.fillRect(x - 5, y - offset, value, 1);
    }

    /**
     * Pass 0 draws sprites without flag 0x40 and pass 1 only those with it, which puts the player
     * over the level-end panel. Flags: 4 bob, 0x10 blink (drawn on odd ticks), 0x80 part
     * animation, 0x20 reversed play, 1 hit spark, 8 health bar.
     */
    public void drawSprites(int pass) {
        int bob = 1;
        if ((sceneTick & 1) == 0) {
            bob = -1;
        }
        for (int i = 0; i < 15; i++) {
            int offset = 0;
            int[] sprite = sprites[drawOrder[i]];
            int type = sprite[2];
            if (type != 0) {
                int index = sprite[3];
                int x = sprite[0] - scrollX;
                int y = sprite[1] + groundY;
                int flags = sprite[5];
                if (pass == 0 && (flags & 0x40) != 64 || pass == 1 && (flags & 0x40) == 64) {
                    int[] params = playerStats;
                    if (type == 2) {
                        params = enemies[index];
                    }
                    if (type == 3) {
                        params = obstacles[index];
                    }
                    if (type == 5) {
                        params = projectiles[index];
                    }
                    if (type == 7) {
                        params = specialState;
                    }
                    // Map unit rows hold six ints, so the offset -5 reads set, anim and mirror
                    // from [3]-[5]; map units animate on tickCount.
                    if (type == 8) {
                        params = mapUnits[index];
                        offset = -5;
                    }
                    if ((flags & 4) == 4) {
                        y += bob;
                    }
                    // During the special attack a row of flame frames spans the screen, bobbing by
                    // bobTable.
                    if (type == 7 && flameActive == 1) {
                        int phase = (params[6] >> 1) % 14;
                        int count = screenWidth / 15 + 1;
                        for (int j = 0; j < count; j++) {
                            drawFrame(x + 24 + j * 15, y - bobTable[phase], 1114128 + (sceneTick + j) % 3, graphics,
                                    directGraphics);
                        }
                    }
                    if ((flags & 0x10) != 16 || (sceneTick & 1) != 0) {
                        if ((flags & 0x80) == 128) {
                            int part = params[8 + offset];
                            int anim = params[9 + offset];
                            int dir = 1;
                            if ((flags & 0x20) == 32) {
                                dir = -1;
                            }
                            int time = params[6 + offset] >> 1;
                            if (type == 8) {
                                time = tickCount >> 1;
                            }
                            drawPartFrames(x, y, time, part, anim, params[10 + offset], dir);
                        } else {
                            int frame = 0;
                            if (type == 3) {
                                frame = 327686 + params[2];
                            }
                            if (type == 4) {
                                frame = 327683 + index;
                            }
                            if (type == 5) {
                                // Projectile frames follow their animTable row and step with the
                                // projectile's age; left-facing shots use the next (mirrored)
                                // frame.
                                int row = params[3] * 7;
                                int step = params[5] % animTable[row + 2];
                                int animFrame = animTable[row + 3 + step];
                                frame = animTable[row + 0] + (animFrame << 1);
                                if (params[0] == 1) {
                                    frame++;
                                }
                                y -= 22;
                            }
                            if (type == 6) {
                                frame = 393216 + index;
                            }
                            drawFrame(x, y, frame, graphics, directGraphics);
                        }
                    }
                    // The spark shows while the animation time is below 3, then the flag is
                    // cleared and written back below.
                    if ((flags & 1) == 1) {
                        int spark = params[2] % 3;
                        if (params[6] < 3) {
                            drawFrame(x, y, 327680 + spark, graphics, directGraphics);
                        } else {
                            flags &= ~1;
                        }
                    }
                    if ((flags & 8) == 8) {
                        drawBar(params[2], params[3], x, y, 40);
                    }
                }
                sprite[5] = flags;
            }
        }
    }

    /**
     * Bar width grows with level: (level + 1) * 7 + 9, i.e. 16 pixels at level 0. The first part
     * shows hp and the next part recentDamage, both scaled to max hp. End-cap frames surround one
     * 7-pixel piece per level.
     */
    public void drawHud() {
        int level = playerStats[24];
        int width = (level + 1) * 7 + 9;
        int hpW = playerStats[2] * width / playerStats[3];
        int lostW = playerStats[23] * width / playerStats[3];
        int x = 26;
        graphics.setColor(16711680);
        graphics.fillRect(21, 7, hpW, 3);
        graphics.setColor(16763904);
        graphics.fillRect(21 + hpW, 7, lostW, 3);
        drawFrame(2, 2, 458752, graphics, directGraphics);
        for (int pos = 0; pos < level + 1; pos++) {
            drawFrame(2 + x, 2, 458754, graphics, directGraphics);
            x += 7;
        }
        drawFrame(2 + x, 2, 458755, graphics, directGraphics);
        // Special-charge slots: the filled frame is drawn for each charge left, under the outline
        // frame for every slot.
        if (mapLocked == 0) {
            int sx = 0;
            for (int pos = 0; pos < playerStats[25]; pos++) {
                if (playerStats[16] > pos) {
                    drawFrame(2 + sx, 2, 458757, graphics, directGraphics);
                }
                drawFrame(2 + sx, 2, 458756, graphics, directGraphics);
                sx += 7;
            }
        }
        drawNumber(2, 8, playerStats[17]);
    }

    /**
     * Only sheet 7 frame 7 (458759) is shown; it wobbles sideways with |popTimer % 10 - 5| * 2
     * pixels while popTimer counts down.
     */
    public void drawScorePopup() {
        if (popTimer > 0) {
            if (popupId == 458759) {
                int dx = Math.abs(popTimer % 10 - 5);
                drawFrame(screenWidth - (dx << 1) - 14, screenHeight - 11 >> 2, popupId, graphics, directGraphics);
            }
            popTimer--;
        }
    }

    public void clearRightPanel() {
        graphics.setColor(0);
        graphics.fillRect(clearX, 0, screenWidth - clearX, screenHeight - 11);
    }

    /**
     * Clears per-level arrays by marking every row free (obstacles 2, enemies 14, projectiles 1).
     * The player sprite is added first so it lands in slot 0, which the rest of the code relies
     * on.
     */
    public void initLevel() {
        initLevelData();
        playerRect = new int[4];
        enemies = new int[3][23];
        obstacles = new int[4][5];
        projectiles = new int[3][6];
        waveUnits = new int[3][4];
        spawnQueue = new int[5][3];
        specialState = new int[12];
        for (int i = 0; i < 4; i++) {
            obstacles[i][2] = 2;
        }
        for (int i = 0; i < 3; i++) {
            enemies[i][0] = 14;
        }
        for (int i = 0; i < 3; i++) {
            projectiles[i][2] = 1;
        }
        addSprite(1, 0, 15, 16);
        // Stage 1 grants one more special-charge slot.
        if (stageIndex == 1) {
            playerStats[25]++;
        }
        updatePlayerStats();
        playerStats[0] = 0;
        playerStats[9] = 0;
        playerStats[10] = 0;
        playerStats[18] = -1;
        playerStats[19] = -1;
        playerStats[21] = 0;
        // Knockdown threshold: 30 plus 10 per defence upgrade.
        playerStats[22] = 30 + playerStats[27] * 10;
        resetSpecial(0);
        damageDealt = 0;
        levelTicks = 0;
        loadIndex = 0;
        phaseTick = 0;
        mapLocked = 0;
        levelDone = 0;
    }

    /**
     * Called for unload steps 5 and up: step 5 frees the stage's pending text bank, step 6 drops
     * the level arrays and images and returns 0; -1 means not done yet.
     */
    public int unloadLevel() {
        if (unloadStep == 5 && pendingRelease != -1) {
            freeTextBank(pendingRelease);
            pendingRelease = -1;
        }
        if (unloadStep == 6) {
            sprites = null;
            enemies = null;
            obstacles = null;
            projectiles = null;
            waveUnits = null;
            spawnQueue = null;
            specialState = null;
            playerRect = null;
            drawOrder = null;
            layerImages = null;
            groundImages = null;
            foreImage = null;
            skyImage = null;
            return 0;
        }
        return -1;
    }

    /**
     * While the level-end panel sweeps in (phaseState 4), the normal pass stops once the panel has
     * covered the screen, and the player is drawn over it in pass 1.
     */
    public void drawGame() {
        if (overlayMode == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight - 11);
            setClipRect(0, 0, screenWidth, screenHeight - 11);
            drawBackgroundLayers();
            drawForeground();
            if (phaseState != 4 || endStep == 0) {
                drawSprites(0);
            }
            drawHud();
            drawScorePopup();
            if (phaseState == 4) {
                clearRightPanel();
            }
            drawSprites(1);
        }
    }

    /**
     * One logic tick of a fighting level. Returns 1 to move to results (game over or level end)
     * and 0 to stay. Loading and section setup take ticks until their counters reach 100.
     */
    public int updateGame() {
        frameTime = 83L;
        keyMap = gameKeyMap;
        if (loadIndex != 100) {
            loadStage();
        } else {
            if (gameOver == 1) {
                return 1;
            }
            if (phaseState == 0) {
                if (phaseTick != 100) {
                    updateStageSetup();
                } else {
                    needsLabels = 1;
                    phaseState = 1;
                    // The upgrade section has no scroll trigger, so its message check runs as soon
                    // as setup ends.
                    if (sectionIndex == waveTable[stageIndex].length) {
                        checkLevelTrigger();
                    }
                }
            } else if (phaseState == 3) {
                sectionIndex++;
                popupId = 458759;
                popTimer = 20;
                phaseState = 0;
                phaseTick = 0;
            } else if (phaseState == 4) {
                // level finished: centre the player and show the rewards
                int sx = sprites[0][0] - scrollX;
                int sy = sprites[0][1] + groundY;
                playerStats[6]++;
                if (endStep == 0) {
                    clearX -= 8;
                    if (clearX <= 0) {
                        endStep = 1;
                    }
                } else if (endStep == 1) {
                    int stepX = 1;
                    int stepY = 1;
                    int offX = sx - (screenWidth >> 1);
                    int offY = sy - (screenHeight - 11 >> 1);
                    if (offX > 0) {
                        stepX = -1;
                    }
                    if (offY > 0) {
                        stepY = -1;
                    }
                    int nx = sx + stepX * 3;
                    int ny = sy + stepY * 3;
                    // Snap on the axis where both the current and the next position are within 3
                    // pixels of the centre, so the player stops exactly there.
                    if (Math.abs(offX) < 3 && Math.abs(nx - (screenWidth >> 1)) < 3) {
                        nx = screenWidth >> 1;
                    }
                    if (Math.abs(offY) < 3 && Math.abs(ny - (screenHeight - 11 >> 1)) < 3) {
                        ny = screenHeight - 11 >> 1;
                    }
                    if (nx == screenWidth >> 1 && ny == screenHeight - 11 >> 1) {
                        endStep = 2;
                    } else {
                        if (nx != screenWidth >> 1) {
                            sprites[0][0] = nx + scrollX;
                        }
                        if (ny != screenHeight - 11 >> 1) {
                            sprites[0][1] = ny - groundY;
                        }
                    }
                } else if (endStep == 2) {
                    messageId = 17;
                    screenMode = 24;
                    nextMode = 24;
                    endStep = 3;
                } else if (endStep == 3) {
                    // newSkillGroup becomes the player attack whose required level equals the new
                    // count, or -1 if none.
                    newSkillGroup = -1;
                    playerStats[28]++;
                    for (int i = 0; i < 7; i++) {
                        if (attackDefs[i][9] == playerStats[28]) {
                            newSkillGroup = i;
                        }
                    }
                    if (newSkillGroup == -1) {
                        endStep = 4;
                    } else {
                        messageId = 18;
                        screenMode = 24;
                        nextMode = 24;
                        endStep = 4;
                    }
                } else if (endStep == 4) {
                    overlayMode = 1;
                    return 1;
                }
            } else if (phaseState == 1 || phaseState == 2) {
                if (needsLabels == 1) {
                    setSoftKeyLabels(getText(0), null);
                    needsLabels = 0;
                }
                int changed = 0;
                int dx = 0;
                int dy = 0;
                int[] player = sprites[0];
                int animTime = playerStats[6];
                int animLength = playerStats[5];
                int state = playerStats[0];
                int anim = playerStats[9];
                int attackDelay = playerStats[20];
                int attack = playerStats[18];
                int queued = playerStats[19];
                int stagger = playerStats[21];
                int recentDamage = playerStats[23];
                int maxHp = playerStats[3];
                int px = player[0];
                int py = player[1];
                int flags = player[5];
                // The animation stands still during the special attack (state 3).
                if (state != 3) {
                    animTime++;
                }
                levelTicks++;
                // Damage taken this tick is gathered here by enemy and projectile hits during the
                // updates below.
                playerStats[4] = 0;
                int canBeHit = 1;
                boxX = bodySizes[0][0];
                boxY = bodySizes[0][1];
                playerRect[0] = px - boxX;
                playerRect[1] = py - boxY;
                playerRect[2] = px + boxX;
                playerRect[3] = py + boxY;
                // Combos work only while idle (0) or attacking (2). Idle counts the 10-tick window
                // after an attack; when it runs out the last attack is forgotten.
                if (state != 0 && state != 2) {
                    attackDelay = 0;
                    attack = -1;
                } else {
                    if (state == 0) {
                        if (attackDelay > 0) {
                            attackDelay--;
                        } else {
                            attack = -1;
                        }
                    }
                    if (attack != -1) {
                        // combo follow-ups
                        int combo = -1;
                        // keysPressed must equal the mask exactly: 16 chains attacks 0, 1, 2; 9 or
                        // 10 (bit 8 with one horizontal bit) gives 3 after 0 or 1 and 4 after 3; 5
                        // or 6 (bit 4 with one horizontal bit) gives 5 after 1-3 and 6 after 0.
                        if (queued == -1) {
                            if (keysPressed == 16) {
                                if (attack == 0) {
                                    combo = 1;
                                } else if (attack == 1) {
                                    combo = 2;
                                }
                            } else if (keysPressed == 10 || keysPressed == 9) {
                                if (attack == 0 || attack == 1) {
                                    combo = 3;
                                } else if (attack == 3) {
                                    combo = 4;
                                }
                            } else if (keysPressed == 6 || keysPressed == 5) {
                                if (attack == 1 || attack == 2 || attack == 3) {
                                    combo = 5;
                                } else if (attack == 0) {
                                    combo = 6;
                                }
                            }
                        }
                        // A follow-up is queued only once enough levels are completed for it, or
                        // with the cheat.
                        if (combo != -1 && (attackDefs[combo][9] <= playerStats[28] || cheatUnlocked == 1)) {
                            queued = combo;
                        }
                    }
                    // From idle a queued follow-up starts at once.
                    if (state == 0 && queued != -1) {
                        attack = queued;
                        queued = -1;
                        state = 2;
                        changed = 1;
                    }
                }
                if (changed == 0) {
                    if (state == 0 || state == 1) {
                        // Bits 1, 2, 4 and 8 move left, right, up and down 3 pixels per tick;
                        // horizontal movement sets facing (1 left, 0 right).
                        if ((keyState & 2) != 0) {
                            dx = 3;
                            playerStats[10] = 0;
                        } else if ((keyState & 1) != 0) {
                            dx = -3;
                            playerStats[10] = 1;
                        }
                        if ((keyState & 4) != 0) {
                            dy = -3;
                        } else if ((keyState & 8) != 0) {
                            dy = 3;
                        }
                        if (dx == 0 && dy == 0 && state == 1) {
                            state = 0;
                            changed = 1;
                        }
                        if (keysPressed == 16) {
                            state = 2;
                            changed = 1;
                            attack = 0;
                        }
                        // The special attack needs a charge and starts the dragon sequence in
                        // updateSpecial.
                        if (keysPressed == 32 && playerStats[16] > 0) {
                            playerStats[16]--;
                            specialState[0] = 1;
                            state = 3;
                            changed = 1;
                        }
                    } else if (state == 2) {
                        byte[] move = attackDefs[attack];
                        // The hit check runs on the tick before frame move[6] in two-tick frames,
                        // or every tick when move[6] is -1. Heavier moves shake the camera, and a
                        // miss marks attackDelay -2 to cancel the combo when the move ends.
                        if (animTime + 1 == move[6] << 1 || move[6] == -1) {
                            if (attack == 2) {
                                shakeTimer = 3;
                            }
                            if (attack == 3) {
                                shakeTimer = 2;
                            }
                            if (attack == 4) {
                                shakeTimer = 6;
                            }
                            if (attack == 6) {
                                shakeTimer = 4;
                            }
                            if (attack == 5) {
                                shakeTimer = 1;
                            }
                            if (!checkAttackHit(0, attack, false)) {
                                attackDelay = -2;
                            }
                        }
                        // True for the hit tick and the tick after it, so the lunge moves move[3]
                        // pixels on each of those two ticks.
                        if (animTime + 1 >> 1 == move[6]) {
                            dx += getDirection(playerStats[10]) * move[3];
                        }
                        // At the end of the move: a miss ends any combo, a hit opens a 10-tick
                        // window; a queued follow-up starts, otherwise idle. If hp fell below 0
                        // from a move's hp cost, dying starts.
                        if (animTime >= animLength) {
                            if (attackDelay == -2) {
                                queued = -1;
                                attackDelay = 0;
                            } else {
                                attackDelay = 10;
                            }
                            if (queued != -1) {
                                attack = queued;
                                queued = -1;
                                state = 2;
                                changed = 1;
                            } else {
                                state = 0;
                                changed = 1;
                            }
                            if (playerStats[2] < 0) {
                                state = 9;
                                changed = 1;
                            }
                        }
                    } else if (state == 4) {
                        dx = -getDirection(playerStats[10]) * 3;
                        if (animTime >= animLength) {
                            state = 0;
                            changed = 1;
                        }
                    } else if (state == 5) {
                        canBeHit = 0;
                        if (animTime >= animLength) {
                            state = 0;
                            changed = 1;
                        }
                    } else if (state == 6) {
                        dx = -getDirection(playerStats[10]) * 3;
                        if (animTime >= animLength) {
                            state = 0;
                            changed = 1;
                        }
                    } else if (state == 7) {
                        if (animTime >= animLength) {
                            flags &= ~0x10;
                            playerStats[17]--;
                            if (playerStats[17] < 0) {
                                messageId = 14;
                                nextMode = 22;
                                screenMode = 22;
                                gameOver = 1;
                                playerStats[17] = 0;
                            } else {
                                state = 8;
                                changed = 1;
                            }
                        }
                    } else if (state == 9) {
                        if (animTime >= animLength) {
                            state = 7;
                            changed = 1;
                        }
                    } else if (state == 8 && animTime >= animLength) {
                        state = 0;
                        changed = 1;
                    }
                    if (dx != 0 || dy != 0) {
                        if (state == 0 && changed == 0) {
                            state = 1;
                            changed = 1;
                        }
                        // Checks the player's moved box against every other live sprite: pickups
                        // apply and vanish, upgrades raise a stat and count toward ending the
                        // section, and obstacles cancel only the axis that collides so the player
                        // slides along them.
                        for (int j = 0; j < 15; j++) {
                            if (j != 0 && sprites[j][2] != 0) {
                                int[] other = sprites[j];
                                int bodyIdx = other[2] - 1;
                                hitRectB[0] = other[0] - bodySizes[bodyIdx][0];
                                hitRectB[1] = other[1] - bodySizes[bodyIdx][1];
                                hitRectB[2] = other[0] + bodySizes[bodyIdx][0];
                                hitRectB[3] = other[1] + bodySizes[bodyIdx][1];
                                if (rectsOverlap(playerRect, hitRectB, dx, dy) == 1) {
                                    int otherIndex = other[3];
                                    int otherType = other[2];
                                    if (otherType == 4) {
                                        // pickups
                                        if (otherIndex == 0) {
                                            // Pickup 0 heals 50 up to max, 1 restores a special
                                            // charge up to the slot count, 2 adds a life.
                                            playerStats[2] += 50;
                                            if (playerStats[2] > maxHp) {
                                                playerStats[2] = playerStats[3];
                                            }
                                        } else if (otherIndex == 1) {
                                            playerStats[16]++;
                                            if (playerStats[16] > playerStats[25]) {
                                                playerStats[16] = playerStats[25];
                                            }
                                        } else if (otherIndex == 2) {
                                            playerStats[17]++;
                                        }
                                        other[2] = 0;
                                    }
                                    if (otherType == 6) {
                                        // permanent upgrades
                                        if (otherIndex == 0) {
                                            playerStats[24]++;
                                        }
                                        if (otherIndex == 1) {
                                            playerStats[25]++;
                                        }
                                        if (otherIndex == 2) {
                                            playerStats[26]++;
                                        }
                                        if (otherIndex == 3) {
                                            playerStats[27]++;
                                        }
                                        other[2] = 0;
                                        coinCount++;
                                    }
                                    if (otherType == 3) {
                                        if (dx != 0 && rectsOverlap(playerRect, hitRectB, dx, 0) == 1) {
                                            dx = 0;
                                        }
                                        if (dy != 0 && rectsOverlap(playerRect, hitRectB, 0, dy) == 1) {
                                            dy = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    px += dx;
                    py += dy;
                    // Lanes run 0-32; x stays within the current section bounds.
                    if (py > 32) {
                        py = 32;
                    }
                    if (py < 0) {
                        py = 0;
                    }
                    if (px > scrollMax) {
                        px = scrollMax;
                    }
                    if (px < scrollMin) {
                        px = scrollMin;
                    }
                }
                updateSpecial();
                if (specialState[0] == 0 && state == 3) {
                    state = 0;
                    changed = 1;
                }
                // While the special attack runs, obstacles, enemies and projectiles are frozen.
                if (specialState[0] == 0) {
                    updateObstacles();
                    updateEnemies();
                    updateProjectiles();
                }
                // Stagger drains by 1 every other tick.
                if ((tickCount & 1) == 0) {
                    stagger--;
                }
                if (stagger < 0) {
                    stagger = 0;
                }
                // Incoming damage applies unless knocked down, dead or respawning. Idle or
                // blocking while facing the attacker, against knock types other than 1 and 2,
                // turns into a block (state 6) with no damage.
                if (canBeHit != 0 && playerStats[4] != 0 && state != 7 && state != 8) {
                    if (state != 0 && state != 6 || playerStats[10] != playerStats[13] || playerStats[14] == 1
                            || playerStats[14] == 2) {
                        flags |= 1;
                        playerStats[10] = playerStats[13];
                        // Each defence upgrade removes 1/16 of the damage: 20 damage with 2
                        // upgrades gives 20 * 224 >> 8 = 17.
                        int taken = playerStats[4] * (256 - 16 * playerStats[27]) >> 8;
                        recentDamage += taken;
                        playerStats[2] -= taken;
                        stagger += taken;
                        // Stagger is capped so hp plus stagger never exceeds max hp; reaching the
                        // threshold knocks the player down and resets it, otherwise a knockback
                        // plays.
                        if (playerStats[2] + stagger > maxHp) {
                            stagger = maxHp - playerStats[2];
                        }
                        if (playerStats[2] < 0) {
                            state = 9;
                            changed = 1;
                        } else if (stagger < playerStats[22]) {
                            state = 4;
                            changed = 1;
                        } else {
                            state = 5;
                            stagger = 0;
                            changed = 1;
                        }
                    } else {
                        state = 6;
                        changed = 1;
                    }
                }
                // On a state change: set the animation and its length. Attacks 5 and 6 cost 30 and
                // 10 hp, shown in the HUD as recent damage; length -1 means the animation's frame
                // count times 2.
                if (changed == 1) {
                    int length = -1;
                    if (state == 2) {
                        anim = attackDefs[attack][0];
                        int cost = 0;
                        if (attack == 5) {
                            cost = 30;
                        }
                        if (attack == 6) {
                            cost = 10;
                        }
                        recentDamage = cost;
                        playerStats[2] -= cost;
                    }
                    if (state == 0) {
                        recentDamage = 0;
                        flags &= ~1;
                    }
                    if (state == 4) {
                        length = 4;
                    }
                    if (state == 6) {
                        length = 4;
                    }
                    if (state == 7) {
                        length = 5;
                        flags |= 0x10;
                    }
                    if (state == 9) {
                        playerStats[2] = 0;
                    }
                    // Respawn: full hp and charges, facing right, at the screen's left side in the
                    // middle lane.
                    if (state == 8) {
                        recentDamage = 0;
                        playerStats[2] = maxHp;
                        playerStats[16] = playerStats[25];
                        playerStats[10] = 0;
                        px = scrollX + 15;
                        py = 16;
                    }
                    if (state != 2) {
                        anim = playerStateAnim[state];
                    }
                    if (length != 0) {
                        animTime = 0;
                        if (length == -1) {
                            animLength = spriteOffsets[0][(anim << 1) + 1] << 1;
                        } else {
                            animLength = length;
                        }
                    }
                }
                updateCamera();
                if (waveType == 0) {
                    // When the camera reaches the section start, the left bound locks there and
                    // the fight begins.
                    if (phaseState == 1 && scrollX >= sectionIndex * 160) {
                        scrollMin = sectionIndex * 160;
                        phaseState = 2;
                        checkLevelTrigger();
                    }
                    if (phaseState == 2) {
                        // With no enemies left, the next wave step runs; a boss kill or a finished
                        // wave clears the section, and wave id 19 ends the whole level.
                        if (enemyCount == 0) {
                            int cleared = 0;
                            if (bossDefeated == 2) {
                                cleared = 1;
                            } else if (nextWave() && bossDefeated == 0) {
                                cleared = 1;
                            }
                            if (cleared != 0) {
                                if (waveId == 19) {
                                    levelDone = 1;
                                } else {
                                    phaseState = 3;
                                }
                            }
                        }
                        // At most three enemies at once: the first waiting queue entry spawns into
                        // a free enemy row from the step's side; a negative enemy[21] encodes the
                        // side as -(side + 1).
                        if (enemyCount < 3) {
                            int queueIdx;
                            for (queueIdx = 0; queueIdx < 5 && spawnQueue[queueIdx][1] != 0; queueIdx++) {
                            }
                            if (queueIdx != 5) {
                                int enemyIdx;
                                for (enemyIdx = 0; enemies[enemyIdx][0] != 14; enemyIdx++) {
                                }
                                int unit = waveUnits[spawnQueue[queueIdx][0]][0];
                                byte side = (byte) (waveSteps[waveId * 5 + waveStep] >> 2 & 3);
                                enemies[enemyIdx][0] = 0;
                                enemies[enemyIdx][15] = unit;
                                enemies[enemyIdx][20] = spawnQueue[queueIdx][2];
                                enemies[enemyIdx][21] = -(side + 1);
                                spawnQueue[queueIdx][1] = 1;
                            }
                        }
                    }
                } else if (waveType == 2 && coinCount == 2) {
                    levelDone = 1;
                }
                // Level end: freeze the player in idle and mark it to draw over the end panel.
                if (levelDone == 1) {
                    phaseState = 4;
                    flags |= 0x40;
                    endStep = 0;
                    clearX = screenWidth + 8;
                    anim = 0;
                    state = 0;
                    animLength = spriteOffsets[0][(anim << 1) + 1] << 1;
                }
                playerStats[0] = state;
                playerStats[6] = animTime;
                playerStats[5] = animLength;
                playerStats[20] = attackDelay;
                playerStats[9] = anim;
                playerStats[18] = attack;
                playerStats[19] = queued;
                playerStats[21] = stagger;
                playerStats[23] = recentDamage;
                player[0] = px;
                player[1] = py;
                player[5] = flags;
                // Bit 0x2000 held opens the pause menu.
                if ((keyState & 0x2000) != 0) {
                    screenMode = 25;
                    nextMode = 25;
                }
            }
        }
        // Sorting runs every tick, including loading ticks.
        sortSprites();
        return 0;
    }

    /**
     * One loading step per call: images into layerImages (0 from table 1, 1-3 from table 0), the
     * ground layer, a stacked sky image, the combined foreground, sheets and the stage text. The
     * world map stops after step 10; levels continue to 16. Steps without work pass as idle
     * frames.
     */
    public void loadStage() {
        overlayMode = 3;
        if (loadIndex < 4) {
            int step = loadIndex;
            int table = 0;
            int entry = 0;
            int variant = 0;
            if (step == 1 || step == 2 || step == 3) {
                entry = loadIndex - 1;
            }
            if (step == 0) {
                table = 1;
            }
            layerImages[step] = loadFrameImage(entry, variant, table);
        }
        if (loadIndex == 4) {
            int table = 2;
            layerCount = 1;
            groundImages = new Image[layerCount];
            groundImages[0] = loadFrameImage(0, 0, table);
        }
        if (loadIndex == 6) {
            hasSkyLayer = 0;
            groundHeight = groundImages[0].getHeight();
            int skyW = layerImages[0].getWidth();
            int skyH = 0;
            int tiles = 0;
            // Stacks sky tiles until they cover the gap above the ground layer. Example:
            // groundLimit 87, ground 30 tall, tile 20 tall: 57 to cover, so 3 tiles, 60 pixels.
            while (skyH < groundLimit - groundHeight) {
                skyH += layerImages[0].getHeight();
                tiles++;
                hasSkyLayer = 1;
            }
            if (hasSkyLayer == 1) {
                skyImage = Image.createImage(skyW, skyH);
                int py = skyH;
                Graphics g = skyImage.getGraphics();
                for (int i = 0; i < tiles; i++) {
                    g.drawImage(layerImages[0], 0, py, Graphics.BOTTOM | Graphics.LEFT);
                    py -= layerImages[0].getHeight();
                }
            }
        }
        // Layers 2 and 3 are stacked into one foreground image; its height is how far down the
        // camera may show.
        if (loadIndex == 7) {
            foreImage = Image.createImage(layerImages[2].getWidth(),
                    layerImages[2].getHeight() + layerImages[3].getHeight());
            Graphics g = foreImage.getGraphics();
            g.drawImage(layerImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
            int offY = layerImages[2].getHeight();
            g.drawImage(layerImages[3], 0, offY, Graphics.TOP | Graphics.LEFT);
            layerHeight = offY + layerImages[3].getHeight();
        }
        if (loadIndex == 8) {
            getFrameSlot(4);
        }
        if (loadIndex == 9) {
            byte bank = stageTextBanks[stageIndex];
            if (bank != -1) {
                loadTextBank(bank);
            }
            if (bank == 5) {
                loadTextBank(4);
            }
        }
        if (loadIndex == 10 && sceneMode == 2) {
            loadIndex = 100;
            return;
        }
        if (loadIndex == 11) {
            getFrameSlot(7);
        }
        if (loadIndex == 13) {
            getFrameSlot(5);
        }
        if (loadIndex == 15) {
            loadSpriteGroup(5);
        }
        if (loadIndex == 16) {
            if (sceneMode == 0) {
                loadSpriteGroup(0);
            }
            loadIndex = 100;
            return;
        }
        loadIndex++;
    }

    /**
     * Section setup, one phase tick per call: tick 1 clears old sprites, picks fight or upgrade
     * section and frees unneeded part sheets; ticks 6-8 load the three units' parts; tick 9 places
     * the opening enemies and obstacles; tick 10 ends loading. The upgrade section ends at tick 6.
     */
    public void updateStageSetup() {
        int slot = 0;
        phaseTick++;
        // The first section shows the full loading screen, later ones only the dots over the
        // scene.
        if (sectionIndex == 0) {
            overlayMode = 3;
        } else {
            overlayMode = 2;
        }
        if (phaseTick == 1) {
            for (int i = 0; i < 15; i++) {
                // Sprites two sections behind are removed, except the player; obstacles among them
                // return to free.
                if (sprites[i][4] == sectionIndex - 2 && sprites[i][2] != 1) {
                    if (sprites[i][2] == 3) {
                        obstacles[sprites[i][3]][2] = 2;
                    }
                    sprites[i][2] = 0;
                }
            }
            if (waveTable[stageIndex].length == sectionIndex) {
                waveType = 2;
            } else {
                waveType = 0;
                // Each section is 160 pixels wide; e.g. section 2 ends at 480.
                scrollMax = (sectionIndex + 1) * 160;
                waveId = waveTable[stageIndex][sectionIndex];
            }
            if (sectionIndex != 0) {
                // release sprite parts the next wave no longer needs
                int[] nextSets = new int[3];
                for (int i = 0; i < 3; i++) {
                    byte unit = stageLayout[waveId * 3 + i];
                    nextSets[i] = unitDefs[unit][6];
                }
                for (int i = 0; i < 3; i++) {
                    int unit = waveUnits[i][0];
                    byte set = unitDefs[unit][6];
                    for (int part = 0; part < 7; part++) {
                        int release = 1;
                        if (waveType != 2) {
                            for (int k = 0; k < 3; k++) {
                                int next = nextSets[k];
                                if (partFrames[next * 7 + part] == partFrames[set * 7 + part]) {
                                    release = 0;
                                }
                            }
                        }
                        if (release == 1) {
                            int frame = partFrames[set * 7 + part];
                            if (frame != -1) {
                                freeFrame(frame >> 16);
                            }
                        }
                    }
                }
            }
            pendingTrigger = 1;
        } else if (phaseTick == 5) {
            System.gc();
        }
        if (phaseTick >= 6 && phaseTick <= 8) {
            if (waveType == 0) {
                int i = phaseTick - 6;
                byte unit = stageLayout[waveId * 3 + i];
                waveUnits[i][0] = unit;
                byte set = unitDefs[unit][6];
                loadSpriteGroup(set);
                if (set == 4) {
                    getFrameSlot(16);
                }
            } else if (waveType == 2) {
                // Upgrade section: one upgrade per stat still below 5 at fixed slots 0, 2, 3, 5,
                // with the right bound 80 pixels short of the section end.
                scrollMax = (sectionIndex + 1) * 160 - 80;
                for (int i = 0; i < 4; i++) {
                    if (playerStats[24 + i] < 5) {
                        if (i == 0) {
                            slot = 0;
                        }
                        if (i == 1) {
                            slot = 2;
                        }
                        if (i == 2) {
                            slot = 3;
                        }
                        if (i == 3) {
                            slot = 5;
                        }
                        addSprite(6, i, getSpriteX(slot), getSpriteY(slot));
                    }
                    coinCount = 0;
                }
                getFrameSlot(6);
                phaseTick = 100;
                return;
            }
        } else if (phaseTick == 9) {
            if (waveType == 0) {
                for (int i = 0; i < 5; i++) {
                    int entry = waveId * 5 + i;
                    // Spawn byte: bits 3-6 slot (15 none), bit 7 obstacle, bits 0-2 kind.
                    byte pos = (byte) (waveSpawns[entry] >> 3 & 0xf);
                    if (pos != 15) {
                        byte isObstacle = (byte) (waveSpawns[entry] >> 7 & 1);
                        byte kind = (byte) (waveSpawns[entry] & 7);
                        int x = getSpriteX(pos);
                        int y = getSpriteY(pos);
                        if (isObstacle == 0) {
                            int unit = waveUnits[kind][0];
                            int enemyIdx;
                            for (enemyIdx = 0; enemies[enemyIdx][0] != 14; enemyIdx++) {
                            }
                            enemies[enemyIdx][0] = 0;
                            enemies[enemyIdx][15] = unit;
                            enemies[enemyIdx][20] = 3;
                            enemies[enemyIdx][21] = pos;
                        }
                        if (isObstacle == 1) {
                            int obstacleIdx;
                            for (obstacleIdx = 0; obstacles[obstacleIdx][2] != 2; obstacleIdx++) {
                            }
                            obstacles[obstacleIdx][0] = 1;
                            obstacles[obstacleIdx][1] = kind;
                            obstacles[obstacleIdx][2] = 0;
                            obstacles[obstacleIdx][4] = 6;
                            obstacles[obstacleIdx][3] = addSprite(3, obstacleIdx, x, y);
                        }
                    }
                }
                // Runs once so the placed enemies get their sprites, then starts the wave's first
                // step from -1.
                updateEnemies();
                waveStep = -1;
                nextWave();
                return;
            }
        } else if (phaseTick == 10) {
            bossDefeated = 0;
            freeFrame(1);
            overlayMode = 0;
            phaseTick = 100;
        }
    }

    /**
     * Loads every sheet the set's seven parts use.
     */
    public void loadSpriteGroup(int set) {
        for (int i = 0; i < 7; i++) {
            int frame = partFrames[set * 7 + i];
            if (frame != -1) {
                getFrameSlot(frame >> 16);
            }
        }
    }

    /**
     * Runs each live enemy's state machine with values copied to locals and stored back at the
     * end. Damage in enemy[4] is applied once and cleared. cooldown -1 means not armed; when it
     * counts down to 0 the enemy attacks.
     */
    public void updateEnemies() {
        int playerX = sprites[0][0];
        int playerY = sprites[0][1];
        int playerFacing = playerStats[10];
        int halfW = bodySizes[1][0];
        int halfH = bodySizes[1][1];
        for (int e = 0; e < 3; e++) {
            if (enemies[e][0] != 14) {
                int[] enemy = enemies[e];
                byte[] def = unitDefs[enemy[15]];
                int state = enemy[0];
                int facing = enemy[10];
                int kind = enemy[14];
                int hp = enemy[2];
                int speed = enemy[13];
                int cooldown = enemy[16];
                int hitType = enemy[17];
                int animTime = enemy[6];
                int animLength = enemy[5];
                int targetX = enemy[18];
                int targetY = enemy[19];
                int damage = enemy[4];
                int set = enemy[7];
                int changed = 0;
                if (state == 0) {
                    // first update: spawn the enemy
                    enemyCount++;
                    hp = def[0] * 10;
                    enemy[3] = def[0] * 10;
                    speed = def[8];
                    kind = def[1];
                    set = def[5];
                    damage = 0;
                    int spawnX = 0;
                    changed = 1;
                    if (kind == 5 || kind == 6) {
                        bossDamage = 0;
                    }
                    int spawnY;
                    if (enemy[21] >= 0) {
                        int pos = enemy[21];
                        spawnX = getSpriteX(pos);
                        spawnY = getSpriteY(pos);
                        state = 11;
                    } else {
                        int side = -enemy[21] - 1;
                        int fromLeft = 0;
                        if (side == 0) {
                            fromLeft = 1;
                        } else if (side == 2) {
                            fromLeft = Math.abs(rng.nextInt() % 2);
                        }
                        int spread = Math.abs(rng.nextInt() % 32);
                        if (fromLeft == 0) {
                            spawnX = scrollMax + 15 + spread;
                        } else if (fromLeft == 1) {
                            spawnX = scrollX - 15 - spread;
                        }
                        spawnY = getSpriteY(e);
                        state = 2;
                    }
                    enemy[1] = addSprite(2, e, spawnX, spawnY);
                    enemy[8] = def[6];
                    facing = 1;
                }
                int slot = enemy[1];
                int flags = sprites[slot][5];
                int ex = sprites[slot][0];
                int ey = sprites[slot][1];
                int turn = 1;
                int canAttack = 0;
                int moved = 0;
                if (state != 9) {
                    animTime++;
                    if (cooldown != -1) {
                        cooldown--;
                    }
                }
                int playerState = playerStats[0];
                // While the player is dead or down, enemies disarm.
                if (playerState == 7 || playerState == 5 || playerState == 9 || playerState == 10) {
                    cooldown = -1;
                }
                if (cooldown == 0) {
                    // Melee units attack (3); kind 3 always shoots (4), and kind 6 shoots when
                    // more than 32 pixels away.
                    if (kind != 3) {
                        state = 3;
                        if (kind == 6 && Math.abs(ex - sprites[0][0]) > 32) {
                            state = 4;
                        }
                    } else {
                        state = 4;
                    }
                    changed = 1;
                }
                if (damage != 0) {
                    changed = 1;
                    // Guarding (5) blocks unless the hit has knock type 2; damage -1 kills
                    // outright, and boss kinds also add to bossDamage.
                    if (state == 5 && hitType != 2) {
                        state = 6;
                    } else {
                        if (hitType == 2 && enemy[12] == -1) {
                            enemy[12] = 10;
                        }
                        if (damage == -1) {
                            damage = hp;
                        }
                        hp -= damage;
                        damageDealt += damage;
                        if (kind == 5 || kind == 6) {
                            bossDamage += damage;
                        }
                        if (hp <= 0) {
                            hp = 0;
                            state = 10;
                        } else {
                            state = 7;
                        }
                    }
                }
                if (changed == 0) {
                    if (state == 1) {
                        if (animTime == animLength) {
                            changed = 1;
                            state = 2;
                            moved = 1;
                        }
                        canAttack = 1;
                    } else if (state == 5) {
                        if (animTime == animLength) {
                            state = 2;
                            changed = 1;
                        }
                        canAttack = 1;
                    } else if (state == 2) {
                        canAttack = 1;
                        int stepX = 0;
                        int stepY = 0;
                        // Walks at speed per axis toward the target and stops once within speed
                        // pixels on both axes.
                        if (ex - targetX > speed) {
                            stepX = -1;
                        } else if (ex - targetX < -speed) {
                            stepX = 1;
                        }
                        if (ey - targetY > speed) {
                            stepY = -1;
                        } else if (ey - targetY < -speed) {
                            stepY = 1;
                        }
                        if (stepX == 0 && stepY == 0) {
                            state = 1;
                            changed = 1;
                        } else {
                            int mx = stepX * speed;
                            int my = stepY * speed;
                            // Other bodies block one axis at a time; if the enemy already overlaps
                            // one and cannot move, it is pushed vertically away from it.
                            if (mapLocked == 0) {
                                hitRectA[0] = ex - halfW;
                                hitRectA[1] = ey - halfH;
                                hitRectA[2] = ex + halfW;
                                hitRectA[3] = ey + halfH;
                                for (int o = 0; o < 15; o++) {
                                    int otherType = sprites[o][2];
                                    if (o != enemy[1] && (otherType == 3 || otherType == 2 || otherType == 1)) {
                                        boxX = sprites[o][0];
                                        boxY = sprites[o][1];
                                        boxW = bodySizes[2][0];
                                        boxH = bodySizes[2][1];
                                        hitRectB[0] = boxX - boxW;
                                        hitRectB[1] = boxY - boxH;
                                        hitRectB[2] = boxX + boxW;
                                        hitRectB[3] = boxY + boxH;
                                        if (rectsOverlap(hitRectA, hitRectB, mx, my) == 1) {
                                            if (mx != 0 && rectsOverlap(hitRectA, hitRectB, mx, 0) == 1) {
                                                mx = 0;
                                            }
                                            if (my != 0 && rectsOverlap(hitRectA, hitRectB, 0, my) == 1) {
                                                my = 0;
                                            }
                                        }
                                        if (mx == 0 && my == 0 && rectsOverlap(hitRectA, hitRectB, 0, 0) == 1) {
                                            my = speed;
                                            if (ey < boxY) {
                                                my = -speed;
                                            }
                                        }
                                    }
                                }
                            }
                            if (ey + my > 32) {
                                my = 0;
                            }
                            if (ey + my < 0) {
                                my = 0;
                            }
                            if (mx == 0 && my == 0) {
                                state = 1;
                                changed = 1;
                            } else {
                                ex += mx;
                                ey += my;
                            }
                        }
                        moved = 1;
                    } else if (state == 7) {
                        // Facing 1 means the player is to the left, so +3 pushes the enemy away
                        // from the player.
                        int dir = -1;
                        if (facing == 1) {
                            dir = 1;
                        }
                        ex += dir * 3;
                        if (animTime == animLength) {
                            state = 8;
                            flags &= ~1;
                            changed = 1;
                        }
                    } else if (state == 8) {
                        if (animTime == animLength) {
                            // After recovering, a boss that has taken more than 30 damage
                            // teleports to 25 pixels behind the player, if that point is inside
                            // the section.
                            if (kind != 5 && kind != 6 || bossDamage <= 30) {
                                state = 1;
                            } else {
                                int side = 1;
                                if (playerFacing == 0) {
                                    side = -1;
                                }
                                targetX = playerX + side * 25;
                                if (targetX > scrollMin && targetX < scrollMax) {
                                    state = 12;
                                    cooldown = -1;
                                } else {
                                    state = 1;
                                }
                            }
                            changed = 1;
                        }
                    } else if (state == 6) {
                        int dir = -1;
                        if (facing == 1) {
                            dir = 1;
                        }
                        ex += dir * 3;
                        if (animTime == animLength) {
                            state = 1;
                            changed = 1;
                        }
                    } else if (state == 12) {
                        // Vanish and reappear animations advance an extra tick per update, so they
                        // run at double speed.
                        if (++animTime >= animLength) {
                            bossDamage = 0;
                            state = 13;
                            changed = 1;
                        }
                    } else if (state == 13) {
                        if (++animTime >= animLength) {
                            state = 3;
                            flags &= ~0x20;
                            changed = 1;
                        }
                    } else if (state == 3) {
                        // The melee hit lands two ticks before the animation ends; the enemy does
                        // not turn while attacking.
                        if (animTime == animLength - 2) {
                            checkAttackHit(slot, def[7], false);
                        }
                        if (animTime >= animLength) {
                            state = 1;
                            changed = 1;
                        }
                        turn = 0;
                    } else if (state == 4) {
                        if (animTime == animLength - 2) {
                            int projectile = 0;
                            // Shot type: 0 by default, 1 for unit 9, 2 for bosses; it starts 10
                            // pixels in front.
                            if (enemy[15] == 9) {
                                projectile = 1;
                            }
                            if (kind == 5 || kind == 6) {
                                projectile = 2;
                            }
                            int offset = 10;
                            if (facing == 1) {
                                offset *= -1;
                            }
                            spawnProjectile(facing, slot, projectile, ex + offset, ey);
                        }
                        if (animTime == animLength) {
                            state = 1;
                            changed = 1;
                        }
                    } else if (state == 11) {
                        // A waiting enemy joins once its x is left of the screen's right edge.
                        if (ex < scrollX + screenWidth) {
                            state = 1;
                            changed = 1;
                        }
                    } else if (state == 10 && animTime > animLength) {
                        if (kind == 5 || kind == 6) {
                            bossDefeated = 2;
                        }
                        state = 14;
                        changed = 1;
                    }
                }
                if (cooldown == -1) {
                    int ready = 0;
                    // An unarmed enemy arms (cooldown def[3]) when its attack would reach the
                    // player (silent check), or for kinds 3 and 6 after moving inside the section
                    // near the player's lane; a walking enemy then stops.
                    if (canAttack == 1 && kind != 3 && checkAttackHit(slot, def[7], true)) {
                        ready = 1;
                    }
                    if (moved == 1 && (kind == 3 || kind == 6) && ex > scrollMin && ex < scrollMax
                            && Math.abs(playerY - ey) < bodySizes[0][1] + bodySizes[4][1]) {
                        ready = 1;
                    }
                    if (ready == 1) {
                        cooldown = def[3];
                        if (state == 2) {
                            state = 1;
                            changed = 1;
                        }
                    }
                }
                if (changed == 1) {
                    int length = -1;
                    // The hurt state keeps the length set by the hitting move (enemy[5] was set by
                    // checkAttackHit).
                    if (state == 7) {
                        animTime = 0;
                        cooldown = -1;
                        length = animLength;
                        flags |= 1;
                    }
                    if (state == 5) {
                        animTime = 0;
                        cooldown = -1;
                        length = animLength;
                    }
                    if (state == 8) {
                        length = 2;
                        cooldown = -1;
                    } else if (state == 10) {
                        cooldown = -1;
                        length = 5;
                        flags |= 0x10;
                    } else if (state == 6) {
                        cooldown = -1;
                        length = 2;
                    } else if (state == 2) {
                        // pick a new target position
                        if (kind == 0) {
                            targetX = playerX;
                            targetY = playerY;
                        }
                        if (kind == 1 || kind == 4 || kind == 5 || kind == 6) {
                            int signX = 1;
                            int signY = 1;
                            int distX = playerX - ex;
                            int distY = playerY - ey;
                            int awayX = 1;
                            int awayY = 1;
                            if (distX < 0) {
                                signX = -1;
                                distX *= -1;
                            }
                            if (distY < 0) {
                                signY = -1;
                                distY *= -1;
                            }
                            if (distX < 25) {
                                awayX = -1;
                            }
                            if (distY < 2) {
                                awayY = -1;
                            }
                            int steps = Math.abs(rng.nextInt() % 2) + 1;
                            targetX = ex + awayX * signX * 10 * steps;
                            targetY = ey + awayY * signY * 10 * steps;
                        }
                        if (kind == 2) {
                            int side = 1;
                            int distX = playerX - ex;
                            int distY = Math.abs(playerY - ey);
                            if (distX < 0) {
                                side = -1;
                            }
                            // Kind 2, when the player faces it: same lane means shifting 10 lanes
                            // up or down (or staying), otherwise it heads 40 pixels past the
                            // player; with the player's back turned it charges.
                            if (playerFacing == 0 && side == -1 || playerFacing == 1 && side == 1) {
                                if (distY < 2 + halfH) {
                                    int shift = rng.nextInt() % 2;
                                    targetX = ex;
                                    targetY = ey + shift * 10;
                                } else {
                                    rng.nextInt();
                                    targetX = playerX + side * 40;
                                    targetY = ey;
                                }
                            } else {
                                targetX = playerX;
                                targetY = playerY;
                            }
                        }
                        if (kind == 3) {
                            int side = 1;
                            int distX = playerX - ex;
                            int distY = Math.abs(playerY - ey);
                            if (distX < 0) {
                                side = -1;
                                distX *= -1;
                            }
                            // Kind 3 keeps its distance: close in the same lane it shifts lanes,
                            // close in another lane it heads to a screen edge, and far away it
                            // goes to the far screen edge in the player's lane.
                            if (distX < 25 + halfW) {
                                if (distY < 2 + halfH) {
                                    int shift = rng.nextInt() % 2;
                                    targetX = ex;
                                    targetY = ey + shift * 10;
                                } else {
                                    if (rng.nextInt() % 2 > 0) {
                                        targetX = scrollX + halfW;
                                    } else {
                                        targetX = scrollX + screenWidth - halfW;
                                    }
                                    targetY = ey;
                                }
                            } else {
                                if (side == -1) {
                                    targetX = scrollX + screenWidth - halfW;
                                } else {
                                    targetX = scrollX - halfW;
                                    if (targetX < scrollMax - 160) {
                                        targetX = scrollMax - 160;
                                    }
                                }
                                targetY = playerY;
                            }
                        }
                        // Targets get a random jitter of -4 to 4 on each axis; length 0 keeps the
                        // current animation running.
                        targetX += rng.nextInt() % 5;
                        targetY += rng.nextInt() % 5;
                        length = 0;
                    } else if (state == 1) {
                        int idle = 1;
                        // Idle: kind 4 guards half the time for 20 ticks; bosses, 30% of the time,
                        // teleport behind the player when facings differ and the point is inside
                        // the section; otherwise they idle 10 ticks.
                        if (kind == 4) {
                            if (Math.abs(rng.nextInt() % 100) < 50) {
                                state = 5;
                                length = 20;
                                idle = 0;
                            }
                        } else if ((kind == 5 || kind == 6) && Math.abs(rng.nextInt() % 100) < 30) {
                            int side = 1;
                            if (playerFacing == 0) {
                                side = -1;
                            }
                            targetX = playerX + side * 25;
                            if (playerFacing != facing && targetX > scrollMin && targetX < scrollMax) {
                                state = 12;
                                cooldown = -1;
                                idle = 0;
                            }
                        }
                        if (idle == 1) {
                            length = 10;
                        }
                    } else if (state == 13) {
                        ex = targetX;
                        ey = playerY;
                        flags |= 0x20;
                    } else if (state == 14) {
                        // Removal frees the row's sprite and counts the enemy as gone, dropping
                        // its pickup unless its drop is 3.
                        enemyCount--;
                        hp = 0;
                        sprites[slot][2] = 0;
                        if (enemy[20] != 3) {
                            addSprite(4, enemy[20], ex, ey);
                        }
                        length = -1;
                    }
                    // The animation comes from the state's column in the set's row of animMap.
                    byte animState = enemyStateAnim[state];
                    enemy[9] = animMap[(set - 1) * 8 + animState];
                    if (length != 0) {
                        animTime = 0;
                        if (length == -1) {
                            int enemyAnim = enemy[9];
                            animLength = spriteOffsets[set][(enemyAnim << 1) + 1] << 1;
                        } else {
                            animLength = length;
                        }
                    }
                }
                // Faces the player: 1 (left) when standing to the player's right.
                if (turn == 1) {
                    if (ex - playerX > 0) {
                        facing = 1;
                    } else {
                        facing = 0;
                    }
                }
                sprites[slot][0] = ex;
                sprites[slot][1] = ey;
                sprites[slot][5] = flags;
                enemy[0] = state;
                enemy[10] = facing;
                enemy[2] = hp;
                enemy[13] = speed;
                enemy[16] = cooldown;
                enemy[14] = kind;
                enemy[6] = animTime;
                enemy[5] = animLength;
                enemy[18] = targetX;
                enemy[19] = targetY;
                enemy[4] = 0;
                enemy[7] = set;
            }
        }
    }

    /**
     * Takes the first free of three rows and adds its sprite; with none free the shot is not
     * fired.
     */
    public void spawnProjectile(int facing, int owner, int attack, int x, int y) {
        int idx;
        for (idx = 0; idx < 3 && projectiles[idx][2] != 1; idx++) {
        }
        if (idx == 3) {
            return;
        }
        projectiles[idx][0] = facing;
        projectiles[idx][1] = owner;
        projectiles[idx][2] = 0;
        projectiles[idx][3] = attack;
        projectiles[idx][5] = 0;
        projectiles[idx][4] = addSprite(5, idx, x, y);
    }

    /**
     * Shots fly 4 pixels per tick; a hit, tested before the move, or leaving the section bounds
     * frees the shot and its sprite.
     */
    public void updateProjectiles() {
        for (int i = 0; i < 3; i++) {
            int[] shot = projectiles[i];
            if (shot[2] != 1) {
                int slot = shot[4];
                int[] sprite = sprites[slot];
                int x = sprite[0];
                int attack = shot[3];
                projectiles[i][5]++;
                int nx = x + getDirection(shot[0]) * 4;
                if (checkAttackHit(slot, attack, false) || nx < scrollMin || nx > scrollMax) {
                    sprite[2] = 0;
                    shot[2] = 1;
                }
                sprite[0] = nx;
            }
        }
    }

    /**
     * Clears the special-attack sequence; mode 0 also removes enemy shots when the sequence
     * starts.
     */
    public void resetSpecial(int mode) {
        specialMode = mode;
        specialState[9] = 0;
        specialState[0] = 0;
        flameActive = 0;
        specialState[6] = 0;
        specialState[5] = 0;
        specialState[7] = 5;
        if (sceneMode == 0) {
            specialState[8] = 5;
        } else {
            specialState[8] = 5;
        }
        updateSpecial();
    }

    // special attack: a dragon sweeps across the screen and hits every enemy
    public void updateSpecial() {
        int state = specialState[0];
        if (state != 0) {
            specialState[6]++;
            int timer = specialState[11];
            int length = specialState[5];
            int slot = specialState[1];
            int[] sprite = sprites[slot];
            int x = sprite[0];
            int y = sprite[1];
            timer++;
            if (state == 2) {
                x += 2;
                if (timer >= length) {
                    x = scrollX - 1;
                    timer = 0;
                    length = 16;
                    state = 3;
                    flameActive = 1;
                }
            } else if (state == 3) {
                y -= 2;
                shakeTimer = 1;
                if (timer >= length) {
                    timer = 0;
                    length = 14;
                    state = 4;
                    flameActive = 0;
                }
            } else if (state == 4) {
                x -= 2;
                if (timer >= length) {
                    state = 0;
                    sprite[2] = 0;
                    for (int j = 0; j < 15; j++) {
                        if (sprites[j][2] == 2) {
                            int idx = sprites[j][3];
                            int[] enemy = enemies[idx];
                            enemy[17] = 2;
                            // Damage grows with charge slots: 25 * slots * 4 / 8, e.g. 2 slots
                            // give 25.
                            enemy[4] = 25 * (playerStats[25] << 2) >> 3;
                            enemy[5] = 2;
                        }
                    }
                }
            }
            // Runs after the movement branch, so the sprite is placed and the flight begins on the
            // next tick.
            if (state == 1) {
                y = 32;
                x = scrollX - 28;
                specialState[1] = addSprite(7, 0, x, y);
                timer = 0;
                length = 14;
                state = 2;
                if (specialMode == 0) {
                    for (int j = 0; j < 3; j++) {
                        int[] shot = projectiles[j];
                        if (shot[2] != 1) {
                            shot[2] = 1;
                            int idx = shot[4];
                            sprites[idx][2] = 0;
                        }
                    }
                }
            }
            int current = specialState[1];
            specialState[0] = state;
            specialState[11] = timer;
            specialState[5] = length;
            sprites[current][0] = x;
            sprites[current][1] = y;
        }
    }

    /**
     * Aims the camera a quarter screen ahead of the player in the facing direction, e.g. player x
     * 300 facing right gives 300 - 64 + 32 = 268, clamped to the section. It moves at most 6
     * pixels per tick and not at all during the special attack; vertical position keeps the lane
     * under the view and shake alternates ±1.
     */
    public void updateCamera() {
        int dir = 1;
        if (mapLocked == 0 && playerStats[10] == 1) {
            dir = -1;
        }
        int px = sprites[0][0];
        int py = sprites[0][1];
        int shaking;
        if (shakeTimer != 0) {
            shakeTimer--;
            shaking = 1;
        } else {
            shaking = 0;
        }
        int shake = 0;
        if (shaking == 1) {
            shake = 1;
            if ((sceneTick & 1) == 0) {
                shake = -1;
            }
        }
        int nx = px - (screenWidth >> 1) + (dir * screenWidth >> 2);
        if (nx < scrollMin) {
            nx = scrollMin;
        }
        if (nx + screenWidth > scrollMax) {
            nx = scrollMax - screenWidth;
        }
        int ny = (screenHeight - 11 >> 1) + (screenHeight - 11 >> 2) - py + shake;
        // Clamped so the ground never sits lower than baseY and the foreground still fills the
        // bottom of the play area.
        if (ny > baseY) {
            ny = baseY;
        }
        if (screenHeight - 11 - ny > layerHeight) {
            ny = screenHeight - 11 - layerHeight;
        }
        if (specialState[0] == 0 && scrollX != nx) {
            if (nx - scrollX < 0) {
                scrollX -= 6;
                if (nx - scrollX > 0) {
                    scrollX = nx;
                }
            } else {
                scrollX += 6;
                if (nx - scrollX < 0) {
                    scrollX = nx;
                }
            }
        }
        groundY = ny;
    }

    /**
     * Finds the stage table entry for selectedStage and, when its type matches the scene being
     * entered (fighting stage for 0, story step for 3), switches to the world map for it.
     */
    public void findCurrentStage() {
        for (int i = 0; i < 7; i++) {
            if (stageTable[i * 3 + 0] == selectedStage) {
                worldCursor = i;
                if (sceneMode == 0 && stageTable[i * 3 + 1] == 0) {
                    stageIndex = stageTable[i * 3 + 0];
                    nextScene = 2;
                    sceneMode = 2;
                    break;
                }
                if (sceneMode == 3 && stageTable[i * 3 + 1] == 1) {
                    stageIndex = stageTable[i * 3 + 0];
                    nextScene = 2;
                    sceneMode = 2;
                    break;
                }
            }
        }
        needsStageLookup = 0;
    }

    /**
     * World map setup: ground in mid play area and up to four map units.
     */
    public void initWorldMap() {
        initLevelData();
        groundY = screenHeight - 11 >> 1;
        worldPhase = 0;
        loadIndex = 0;
        mapUnits = new int[4][6];
        phaseTick = 0;
        slotCounter = 0;
    }

    /**
     * Drops the world map data and finishes in one call.
     */
    public int releaseWorld() {
        mapUnits = null;
        sprites = null;
        drawOrder = null;
        layerImages = null;
        groundImages = null;
        foreImage = null;
        skyImage = null;
        return 0;
    }

    public void drawWorldMap() {
        if (overlayMode == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight - 11);
            setClipRect(0, 0, screenWidth, screenHeight - 11);
            drawBackgroundLayers();
            drawForeground();
            drawSprites(0);
        }
    }

    /**
     * After loading, one world-map entry per tick for all 14: entries for the current cursor get a
     * sprite and their sheets. Then the stage message shows, and the next scene is returned: 0 for
     * a fighting stage, 3 for a story step, 2 to stay.
     */
    public int updateWorldMap() {
        frameTime = 83L;
        keyMap = gameKeyMap;
        if (loadIndex != 100) {
            loadStage();
        } else if (worldPhase == 0) {
            overlayMode = 3;
            int slot = slotCounter;
            int entry = phaseTick;
            if (worldUnits[entry * 4 + 3] == worldCursor) {
                byte set = worldUnits[entry * 4 + 0];
                mapUnits[slot][3] = set;
                mapUnits[slot][5] = worldUnits[entry * 4 + 2];
                byte pos = worldUnits[entry * 4 + 1];
                int x = getSpriteX(pos);
                int y = getSpriteY(pos);
                if (set == 5) {
                    x = -1;
                }
                mapUnits[slot][0] = addSprite(8, slot, x, y);
                loadSpriteGroup(set);
                slotCounter++;
            }
            phaseTick++;
            if (phaseTick == 14) {
                if (screenHeight - 11 - groundY > layerHeight) {
                    groundY = screenHeight - 11 - layerHeight;
                }
                freeFrame(1);
                worldPhase = 2;
                sortSprites();
                overlayMode = 0;
            }
        } else if (worldPhase == 2) {
            messageId = stageTable[worldCursor * 3 + 2];
            screenMode = 23;
            nextMode = 23;
            worldPhase = 4;
        } else if (worldPhase == 4) {
            stageIndex = selectedStage;
            if (stageTable[worldCursor * 3 + 1] == 0) {
                return 0;
            }
            return 3;
        }
        return 2;
    }

    /**
     * Swaps the stage's text for bank 12, which holds the story pages.
     */
    public void initStory() {
        byte bank = stageTextBanks[stageIndex];
        if (bank != -1) {
            freeTextBank(bank);
        }
        if (bank == 5) {
            freeTextBank(4);
        }
        loadTextBank(12);
        storyStep = 0;
        storyBuffer = new int[2];
        getFrameSlot(4);
    }

    public int exitStory() {
        freeTextBank(12);
        storyBuffer = null;
        return 0;
    }

    public void drawStory() {
        if (overlayMode == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight - 11);
            drawPopup();
        }
    }

    /**
     * Step 0 picks the page: a new game (storyIndex -1) shows page 0; otherwise the finished stage
     * is recorded and saved and the page comes from storyPages. Step 2 shows it until select or
     * 0x2000 is held; step 3 moves to that stage and returns 0.
     */
    public int updateStory() {
        frameTime = 83L;
        keyMap = gameKeyMap;
        if (needsLabels == 1 && storyStep != 0) {
            setSoftKeyLabels(getText(5), getText(3));
            needsLabels = 0;
        }
        if (storyStep == 0) {
            if (storyIndex == -1) {
                storyIndex++;
                storyStep = 1;
                storyPage = 0;
            } else {
                stageProgress[storyIndex] = selectedStage;
                saveState();
                storyIndex++;
                storyPage = storyPages[storyIndex][1];
                storyStep = 1;
                popupImage = null;
            }
        } else if (storyStep == 1) {
            popupImage = null;
            storyStep++;
        } else if (storyStep == 2) {
            if (popupImage == null) {
                uiFlags = 272;
                popupY = -1;
                buildPopup(storyPages[storyPage][0], screenWidth - 4, screenHeight - 11 - 11);
            }
            if ((keyState & 0x10) != 0 || (keyState & 0x2000) != 0) {
                storyStep = 3;
            }
            // With the cheat, bit 0x200 records and skips to the next page without playing.
            if (cheatUnlocked == 1 && (keyState & 0x200) != 0 && storyIndex < 6) {
                stageIndex = selectedStage = storyPage;
                storyStep = 0;
            }
        } else if (storyStep == 3) {
            stageIndex = selectedStage = storyPage;
            needsStageLookup = 1;
            // Stage 0 shows the intro text screen before play.
            if (stageIndex == 0) {
                screenMode = 20;
                nextMode = 20;
            }
            return 0;
        }
        // Back asks to confirm quitting to the menu.
        if (storyStep == 2 && (keyState & 0x80) != 0) {
            prevMode = 0;
            screenMode = 15;
            nextMode = 15;
            confirmTarget = 27;
            messageId = 7;
        }
        return 3;
    }

    public void initResults() {
        resultStep = 0;
        loadTextBank(1);
    }

    public int exitResults() {
        freeTextBank(1);
        return 0;
    }

    /**
     * Shows the total score from resultValues[4] in the second text row.
     */
    public void drawStats() {
        int y = 16;
        if (resultStep == 1) {
            y += 32;
            textArgs[0] = new StringBuffer().append(resultValues[4]);
            setTextFont(graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            setTextMetrics(11, 16777215, 0, 0, screenWidth, 0, 0);
            drawWrappedText(getText(20), screenWidth >> 1, y, Graphics.HCENTER | Graphics.BOTTOM, 0);
        }
    }

    public void drawResults() {
        if (overlayMode == 0 && resultStep != 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight - 11);
            setClipRect(0, 0, screenWidth, screenHeight - 11);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight - 11);
            drawStats();
            drawPopup();
        }
    }

    /**
     * First call computes the score, later calls wait for select or 0x2000. Score: damage / 4,
     * lives * 10 plus hp share * 10, and a time bonus of the percentage of the par left, where par
     * is 1000 ticks per wave (4 waves, 3000 ticks used: 25). On advancing, the next stage follows
     * unless the game is over.
     */
    public int updateResults() {
        if (needsLabels == 1 && resultStep != 2 && resultStep != 0) {
            setSoftKeyLabels(getText(5), null);
            needsLabels = 0;
        }
        frameTime = 83L;
        keyMap = menuKeyMap;
        if ((keysPressed & 0x2010) != 0) {
            resultStep++;
        }
        if (resultStep == 0) {
            uiFlags = 272;
            resultStep++;
            resultTick = 0;
            resultValues[0] = damageDealt >> 2;
            resultValues[1] = playerStats[17] * 10 + playerStats[2] * 10 / playerStats[3];
            int par = waveTable[stageIndex].length * 1000;
            int left = par - levelTicks;
            if (left > 0) {
                resultValues[2] = left * 100 / par;
            } else {
                resultValues[2] = 0;
            }
            resultValues[3] = resultValues[2] + resultValues[1] + resultValues[0];
            score += resultValues[3];
            resultValues[4] = score;
            popupY = -3;
            buildPopup(65536, screenWidth - 4, screenHeight - 11 - 11);
        }
        if (resultStep == 2) {
            if (gameOver != 1) {
                stageIndex++;
                needsStageLookup = 1;
                return 3;
            }
            overlayMode = 1;
            nextMode = 8;
            screenMode = 8;
        }
        return 1;
    }

    /**
     * Draws up to five digits (sheet 7 frames 8-17) with no leading zeros, 7 pixels apart, and
     * returns the x after the last one. 0 draws one digit; 305 draws 3, 0, 5. Values must stay
     * below 100000.
     */
    public int drawNumber(int x, int y, int value) {
        int rest = value;
        for (int div = 10000; div > 0; div /= 10) {
            int digit = rest / div;
            rest %= div;
            if (value >= div || div == 1 && value == 0) {
                drawFrame(x, y, 458760 + digit, graphics, directGraphics);
                x += 7;
            }
        }
        return x;
    }

    /**
     * Each table entry is three ints: resource number, byte offset and length of encoded image
     * data.
     */
    public Image loadFrameImage(int entry, int variant, int table) {
        int[] infos = imageTable[table];
        byte[] data = new byte[infos[entry * 3 + 2]];
        InputStream in = openResource(new StringBuffer().append("D").append(infos[entry * 3 + 0]).toString());
        skipBytes(in, infos[entry * 3 + 1]);
        readBytes(in, data, 0, infos[entry * 3 + 2]);
        closeStream(in);
        return Image.createImage(data, 0, infos[entry * 3 + 2]);
    }

    /**
     * sceneMode -1 means no scene yet, so updateMode's first change runs no scene cleanup.
     */
    public void allocState() {
        playerStats = new int[29];
        stageProgress = new int[7];
        hitRectA = new int[4];
        hitRectB = new int[4];
        sceneMode = -1;
    }

    public void releaseState() {
        playerStats = null;
        stageProgress = null;
        hitRectA = null;
        hitRectB = null;
        sceneMode = -1;
    }

    /**
     * Clears progress for a new game: stageProgress -1 everywhere, three lives, no upgrades, story
     * not started.
     */
    public void resetState() {
        for (int i = 0; i < 7; i++) {
            stageProgress[i] = -1;
        }
        playerStats[24] = 0;
        playerStats[25] = 0;
        playerStats[27] = 0;
        playerStats[26] = 0;
        playerStats[17] = 3;
        playerStats[28] = 0;
        score = 0;
        storyIndex = -1;
        nextScene = 3;
        selectedStage = 0;
        stageIndex = 0;
        gameOver = 0;
    }

    /**
     * Reads saveBlob: upgrade levels at 0-15 (stats 24, 25, 27, 26), lives at 16, level count at
     * 20, score at 24, stage progress ints from 28.
     */
    public void loadState() {
        for (int i = 0; i < 7; i++) {
            stageProgress[i] = readInt(saveBlob, 28 + (i << 2));
        }
        playerStats[24] = readInt(saveBlob, 0);
        playerStats[25] = readInt(saveBlob, 4);
        playerStats[27] = readInt(saveBlob, 8);
        playerStats[26] = readInt(saveBlob, 12);
        playerStats[17] = readInt(saveBlob, 16);
        playerStats[28] = readInt(saveBlob, 20);
        score = readInt(saveBlob, 24);
    }

    /**
     * Resumes after the last recorded story step: storyIndex becomes one before the first
     * unrecorded slot, and the stage becomes the one recorded there (0 when none).
     */
    public void findResumeIndex() {
        byte idx = 0;
        while (idx < 7) {
            if (stageProgress[idx] != -1) {
                idx++;
                continue;
            }
            storyIndex = (byte) (idx - 1);
            if (storyIndex == -1) {
                selectedStage = 0;
                stageIndex = 0;
            } else {
                stageIndex = selectedStage = stageProgress[idx - 1];
            }
            break;
        }
        nextScene = 3;
        gameOver = 0;
    }

    /**
     * Ending: the seventh story step finishes the game, saves the one-time ending flag and goes
     * through menu loading to the scores.
     */
    public void checkEnding() {
        if (storyIndex == 6 && sceneMode == 3) {
            gameOver = 1;
            endingState = 1;
            saveSettings();
            sceneMode = -1;
            screenMode = 8;
            nextMode = 8;
        }
    }

    /**
     * Runs the new scene's setup, after the world-map lookup and ending check, which can change
     * sceneMode first.
     */
    public void enterMode() {
        if (needsStageLookup == 1) {
            findCurrentStage();
        }
        checkEnding();
        if (sceneMode == 0) {
            initLevel();
        }
        if (sceneMode == 1) {
            initResults();
        }
        if (sceneMode == 2) {
            initWorldMap();
        }
        if (sceneMode == 3) {
            initStory();
        }
    }

    public void runMode() {
        if (sceneMode == 0) {
            nextScene = updateGame();
        }
        if (sceneMode == 1) {
            nextScene = updateResults();
        }
        if (sceneMode == 2) {
            nextScene = updateWorldMap();
        }
        if (sceneMode == 3) {
            nextScene = updateStory();
        }
    }

    /**
     * One unload step per call: stop music, release sounds, free sheets, reset labels and input,
     * then the scene's own cleanup. Returns 0 when done; level cleanup needs two more steps, the
     * others one.
     */
    public int advanceUnload() {
        unloadStep++;
        if (unloadStep == 1) {
            music = -1;
        }
        if (unloadStep == 2) {
            releaseSoundGroup(false);
        }
        if (unloadStep == 3) {
            freeAllFrames();
        }
        if (unloadStep == 4) {
            setSoftKeyLabels(null, null);
            resetInput();
            popupImage = null;
            needsLabels = 1;
        }
        if (unloadStep > 4) {
            if (sceneMode == 0) {
                return unloadLevel();
            }
            if (sceneMode == 1) {
                return exitResults();
            }
            if (sceneMode == 2) {
                return releaseWorld();
            }
            if (sceneMode == 3) {
                return exitStory();
            }
            if (sceneMode == -1) {
                return 0;
            }
        }
        return -1;
    }

    public void drawMode() {
        if (sceneMode == 0) {
            drawGame();
        }
        if (sceneMode == 1) {
            drawResults();
        }
        if (sceneMode == 2) {
            drawWorldMap();
        }
        if (sceneMode == 3) {
            drawStory();
        }
    }

    /**
     * A reload request turns into scene 4 so the scene unloads even when it does not change; it is
     * entered as a level. Each tick runs one unload step under a loading overlay (with a picture
     * for levels and the world map). Without a change the scene runs and keys are read from the
     * held mask.
     */
    public void updateMode() {
        if (resumeGame == 1) {
            resumeGame = 0;
            loadState();
            nextScene = 4;
        }
        if (nextScene != sceneMode) {
            if (nextScene != 0 && nextScene != 2) {
                overlayMode = 1;
            } else {
                overlayMode = 3;
                getFrameSlot(1);
            }
            if (advanceUnload() == 0) {
                unloadStep = 0;
                if (nextScene == 4) {
                    nextScene = 0;
                }
                System.gc();
                sceneMode = nextScene;
                enterMode();
                sceneTick = 0;
            }
        } else {
            runMode();
            sceneTick++;
            updateKeyState();
        }
    }

    /**
     * Writes the layout loadState reads and saves it with the settings record.
     */
    public void saveState() {
        writeInt(playerStats[24], saveBlob, 0);
        writeInt(playerStats[25], saveBlob, 4);
        writeInt(playerStats[27], saveBlob, 8);
        writeInt(playerStats[26], saveBlob, 12);
        writeInt(playerStats[17], saveBlob, 16);
        writeInt(playerStats[28], saveBlob, 20);
        writeInt(score, saveBlob, 24);
        for (int i = 0; i < 7; i++) {
            writeInt(stageProgress[i], saveBlob, 28 + (i << 2));
        }
        saveSettings();
    }

    public int getFrameCount() {
        return 19;
    }

    /**
     * Loads sheet frameLoadIndex only if spriteSlots already gives it a slot; returns true after
     * all 19 sheets.
     */
    public boolean loadFrameStep() {
        if (spriteSlots[frameLoadIndex] >= 0) {
            loadFrame(frameLoadIndex, spriteSlots[frameLoadIndex]);
        }
        frameLoadIndex++;
        return frameLoadIndex == 19;
    }

    /**
     * Indices 0-18 serve both as slots and sheets, so one loop clears every slot and every
     * assignment.
     */
    public void freeAllFrames() {
        for (int i = 0; i < 19; i++) {
            spriteSheets[i] = null;
            frameOffY[i] = null;
            frameOffX[i] = null;
            frameH[i] = null;
            frameW[i] = null;
            frameY[i] = null;
            frameX[i] = null;
            spriteSlots[i] = -1;
        }
        System.gc();
    }

    public void freeFrame(int sheet) {
        byte slot = spriteSlots[sheet];
        if (slot >= 0) {
            spriteSheets[slot] = null;
            frameOffY[slot] = null;
            frameOffX[slot] = null;
            frameH[slot] = null;
            frameW[slot] = null;
            frameY[slot] = null;
            frameX[slot] = null;
            spriteSlots[sheet] = -1;
            System.gc();
        }
    }

    /**
     * Returns the sheet's slot if it is above 0. Slot 0 is the shared fallback that drawFrame and
     * other sheets may take, so a sheet there is loaded again into the first empty slot 1-18, or
     * into slot 0 when none is free.
     */
    public int getFrameSlot(int sheet) {
        if (spriteSlots[sheet] > 0) {
            return spriteSlots[sheet];
        }
        for (int i = 1; i < 19; i++) {
            if (spriteSheets[i] == null) {
                return loadFrame(sheet, i);
            }
        }
        return loadFrame(sheet, 0);
    }

    /**
     * Frees the slot and any sheet assigned to it, then reads the frame table: 19 frame counts as
     * shorts, then six shorts per frame. Counts of earlier sheets give the start. Example: counts
     * 10 and 20 before sheet 2 skip 30 * 12 = 360 bytes.
     */
    public int loadFrame(int sheet, int slot) {
        if (spriteSlots[sheet] == (byte) slot && spriteSheets[slot] != null) {
            return slot;
        }
        for (int i = 0; i < 19; i++) {
            if (spriteSlots[i] == slot) {
                spriteSlots[i] = -1;
            }
        }
        spriteSheets[slot] = null;
        frameOffY[slot] = null;
        frameOffX[slot] = null;
        frameH[slot] = null;
        frameW[slot] = null;
        frameY[slot] = null;
        frameX[slot] = null;
        System.gc();
        InputStream is = openResource("D1");
        skipBytes(is, 0);
        int frameStartIndex = 0;
        for (int i = 0; i < sheet; i++) {
            frameStartIndex += readShort(is);
        }
        short count = readShort(is);
        for (int i = 0; i < (19 - sheet - 1) * 2; i++) {
            readByte(is);
        }
        skipBytes(is, frameStartIndex * 12);
        frameX[slot] = new short[count];
        frameY[slot] = new short[count];
        frameW[slot] = new short[count];
        frameH[slot] = new short[count];
        frameOffX[slot] = new short[count];
        frameOffY[slot] = new short[count];
        for (int i = 0; i < count; i++) {
            frameX[slot][i] = readShort(is);
            frameY[slot][i] = readShort(is);
            frameW[slot][i] = readShort(is);
            frameH[slot][i] = readShort(is);
            frameOffX[slot][i] = readShort(is);
            frameOffY[slot][i] = readShort(is);
        }
        closeStream(is);
        // A PNG sheet is used if present; otherwise the packed format is decoded into a new image.
        spriteSheets[slot] = loadImage(new StringBuffer().append("BS").append(sheet).append(".png").toString());
        if (spriteSheets[slot] == null) {
            // fall back to the packed paletted format
            InputStream packedStream = openResource(
                    new StringBuffer().append("BS").append(sheet).append(".kao").toString());
            byte header = readSignedByte(packedStream);
            // Header: low 7 bits are the colour count minus 1, bit 7 clear makes entry 0
            // transparent. Each 24-bit value holds two 12-bit colours, each made opaque ARGB with
            // 4 bits per channel.
            int colorCount = (header & 0x7f) + 1;
            short[] palette = new short[colorCount * 2];
            for (int i = 0; i < colorCount; i++) {
                int color = readShort(packedStream) & 0xffff | readByte(packedStream) << 16;
                palette[i << 1] = (short) (color & 0xfff | 0xf000);
                palette[(i << 1) + 1] = (short) (color >> 12 | 0xf000);
            }
            if ((header & 0x80) == 0) {
                palette[0] &= 0xfff;
            }
            // Sub-palettes map pixel bytes to those colours; the sheet size is stored halved.
            int paletteCount = readSignedByte(packedStream) & 0xff;
            short[][] palettes = new short[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                byte entries = readSignedByte(packedStream);
                palettes[i] = new short[entries];
                for (int j = 0; j < entries; j++) {
                    int colorIdx = readSignedByte(packedStream) & 0xff;
                    palettes[i][j] = palette[colorIdx];
                }
            }
            int imgW = (readSignedByte(packedStream) & 0xff) << 1;
            int imgH = (readSignedByte(packedStream) & 0xff) << 1;
            spriteSheets[slot] = DirectUtils.createImage(imgW, imgH, 0);
            DirectGraphics dg = DirectUtils.getDirectGraphics(spriteSheets[slot].getGraphics());
            int blockCount = readShort(packedStream) & 0xffff;
            // Each block names a sub-palette and a frame and supplies one byte per pixel of that
            // frame, drawn at the frame's place in the sheet with DirectGraphics in the ARGB 4444
            // format.
            for (int i = 0; i < blockCount; i++) {
                int paletteIdx = readSignedByte(packedStream) & 0xff;
                int frame = readShort(packedStream) & 0xffff;
                int w = frameW[slot][frame] & 0x7fff;
                int h = frameH[slot][frame] & 0x7fff;
                short[] pixels = new short[w * h];
                for (int p = 0; p < w * h; p++) {
                    pixels[p] = palettes[paletteIdx][readSignedByte(packedStream)];
                }
                dg.drawPixels(pixels, true, 0, w, frameX[slot][frame], frameY[slot][frame], w, h, 0, 4444);
            }
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
            closeStream(packedStream);
        }
        spriteSlots[sheet] = (byte) slot;
        return slot;
    }

    /**
     * Mirrors the clip given to Graphics so drawFrame can trim against it.
     */
    public void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * frameId holds the sheet in its high 16 bits and the frame in the low ones: 458763 is sheet
     * 7, frame 11. An unloaded sheet is loaded into slot 0 on the spot. The frame is placed by its
     * anchor offset, trimmed to the clip, and drawn by clipping the sheet to the frame's
     * rectangle.
     */
    public void drawFrame(int x, int y, int frameId, Graphics g, DirectGraphics dg) {
        int sheet = frameId >> 16;
        int frame = frameId & 0xffff;
        int slot = spriteSlots[sheet];
        if (slot < 0) {
            slot = loadFrame(sheet, 0);
        }
        int flip = 0;
        // High bit of the width marks a frame drawn mirrored with DirectGraphics.FLIP_HORIZONTAL
        // (8192).
        if ((frameW[slot][frame] & 0x8000) != 0) {
            flip = 8192;
        }
        int offsetX = x - frameOffX[slot][frame];
        int offsetY = y - frameOffY[slot][frame];
        int drawX = offsetX;
        int drawY = offsetY;
        int drawW = frameW[slot][frame] & 0x7fff;
        int drawH = frameH[slot][frame] & 0x7fff;
        if (drawX + drawW > clipX + clipW) {
            drawW = clipX + clipW - drawX;
        }
        if (drawY + drawH > clipY + clipH) {
            drawH = clipY + clipH - drawY;
        }
        if (drawX < clipX) {
            drawW -= clipX - drawX;
            drawX = clipX;
        }
        if (drawY < clipY) {
            drawH -= clipY - drawY;
            drawY = clipY;
        }
        if (drawW > 0 && drawH > 0) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            g.setClip(drawX, drawY, drawW, drawH);
            int imageY = offsetY - frameY[slot][frame];
            if (flip != 0) {
                // In a mirrored sheet the frame's left edge moves to sheet width - x - width.
                int imageX = offsetX
                        - (spriteSheets[slot].getWidth() - frameX[slot][frame] - (frameW[slot][frame] & 0x7fff));
                dg.drawImage(spriteSheets[slot], imageX, imageY, 0, flip);
            } else {
                int imageX = offsetX - frameX[slot][frame];
                g.drawImage(spriteSheets[slot], imageX, imageY, 0);
            }
            // The caller's clip is restored.
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    /**
     * Changing language re-decodes every loaded bank in the new language.
     */
    public void setLanguage(int lang) {
        if (textLanguage != lang) {
            freeText();
            textLanguage = (byte) lang;
            loadTexts();
        }
    }

    public int getTextFrameCount() {
        return 13;
    }

    /**
     * Decodes bank textLoadIndex into its recorded slot if it has one; returns true after all 13
     * banks.
     */
    public boolean loadTextStep() {
        if (textBankIds[textLoadIndex] != -1) {
            decodeTextBank(textLoadIndex, textBankIds[textLoadIndex]);
        }
        if (textLoadIndex == 0 && textBankIds[0] == -2) {
            loadDefaultText();
        }
        textLoadIndex++;
        return textLoadIndex == 13;
    }

    public void freeText() {
        if (textBanks == null) {
            return;
        }
        for (int i = 0; i < 13; i++) {
            if (textBanks[i] != null) {
                for (int j = 0; j < textBanks[i].length; j++) {
                    textBanks[i][j] = null;
                }
                textBanks[i] = null;
            }
        }
        textBanks = null;
        System.gc();
    }

    /**
     * Re-decodes each loaded bank into the same slot.
     */
    public void loadTexts() {
        for (int i = 0; i < 13; i++) {
            if (textBankIds[i] != -1) {
                decodeTextBank(i, textBankIds[i]);
            }
        }
        if (textBankIds[0] == -2) {
            loadDefaultText();
        }
    }

    public void freeTextBank(int bank) {
        byte slot = textBankIds[bank];
        if (slot != -1) {
            for (int i = 0; i < textBanks[slot].length; i++) {
                textBanks[slot][i] = null;
            }
            textBanks[slot] = null;
            textBankIds[bank] = -1;
        }
        System.gc();
    }

    /**
     * Decodes a five-string default bank into slot 0 without recording it in textBankIds.
     */
    public int loadDefaultText() {
        decodeTextBank(-2, 0);
        return 5;
    }

    /**
     * Bank = id >> 16, entry = id & 0xffff: 131094 is bank 2, entry 22. An unloaded bank is
     * decoded into slot 0, replacing whatever is there.
     */
    public char[] getText(int index) {
        int bankIndex = index >> 16;
        int slot = textBankIds[bankIndex];
        if (slot < 0) {
            slot = decodeTextBank(bankIndex, 0);
        }
        return textBanks[slot][index & 0xffff];
    }

    public String charsToString(char[] chars) {
        return new String(chars);
    }

    /**
     * Returns the bank's slot, or decodes it into the first empty slot 1-12, or into slot 0 when
     * all are used.
     */
    public int loadTextBank(int bankIndex) {
        if (textBankIds[bankIndex] != -1) {
            return textBankIds[bankIndex];
        }
        for (int i = 1; i < 13; i++) {
            if (textBanks == null || textBanks[i] == null) {
                return decodeTextBank(bankIndex, i);
            }
        }
        return decodeTextBank(bankIndex, 0);
    }

    /**
     * A directory in D2 at byte 15467 holds, after one byte, a string count per bank followed by
     * five (resource, offset) pairs, one per language. Reading runs through banks 0 to bankIndex
     * and keeps the last bank's pair for the current language. Any bank using the slot loses it.
     */
    public int decodeTextBank(int bankIndex, int slot) {
        if (textBanks == null) {
            textBanks = new char[13][][];
        }
        for (int i = 0; i < 13; i++) {
            if (textBankIds[i] == slot) {
                textBankIds[i] = -1;
            }
        }
        if (textBanks[slot] != null) {
            for (int i = 0; i < textBanks[slot].length; i++) {
                textBanks[slot][i] = null;
            }
            textBanks[slot] = null;
            System.gc();
        }
        short offset = 0;
        int file = 0;
        int count = 5;
        InputStream is = openResource("D2");
        skipBytes(is, 15467);
        if (bankIndex != -2) {
            readByte(is);
            for (int b = 0; b <= bankIndex; b++) {
                count = readByte(is);
                int lang;
                for (lang = 0; lang <= textLanguage; lang++) {
                    file = readByte(is);
                    offset = readShort(is);
                }
                for (; lang < 5; lang++) {
                    readByte(is);
                    readShort(is);
                }
            }
        } else {
            file = readByte(is);
        }
        closeStream(is);
        InputStream bankStream = openResource(new StringBuffer().append("D").append(Integer.toString(file)).toString());
        skipBytes(bankStream, offset);
        char[] chars = new char[1024];
        textBanks[slot] = new char[count][];
        for (int i = 0; i < count; i++) {
            int length = 0;
            // variable-length characters, 7 bits per byte
            for (int c = readByte(bankStream); c != 0; c = readByte(bankStream)) {
                int value = c & 0x7f;
                if ((c & 0x80) != 0) {
                    int nextByte = readByte(bankStream);
                    value |= (nextByte & 0x7f) << 7;
                    if ((nextByte & 0x80) != 0) {
                        value |= readByte(bankStream) << 14;
                    }
                }
                chars[length++] = (char) value;
            }
            textBanks[slot][i] = new char[length];
            System.arraycopy(chars, 0, textBanks[slot][i], 0, length);
        }
        closeStream(bankStream);
        if (bankIndex >= 0) {
            textBankIds[bankIndex] = (byte) slot;
        }
        return slot;
    }

    /**
     * Eleven tables are read once from D2 at byte 15676. Each short packs a bank in its top 6 bits
     * and an entry in the low 10; they become text ids: 0x0805 gives 0x20000 | 5, bank 2 entry 5.
     */
    public int[] getTable(int index) {
        if (tableCache == null) {
            tableCache = new int[11][];
            InputStream is = openResource("D2");
            skipBytes(is, 15676);
            for (int i = 0; i < 11; i++) {
                short len = readShort(is);
                tableCache[i] = new int[len];
                for (int j = 0; j < len; j++) {
                    short value = readShort(is);
                    tableCache[i][j] = (value & 0xfc00) << 6 | value & 0x3ff;
                }
            }
            closeStream(is);
        }
        return tableCache[index];
    }

    public GameScreen(GameMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Sets resumed, which makes the next frames keep music paused and pause play, and counts the
     * event so updateLoading can tell whether another hide came during its frame.
     */
    public void hideNotify() {
        paused = true;
        stopAllSound();
        progress = 0;
        resumed = true;
        tickCount = 0;
        resumeCount++;
    }

    public void showNotify() {
        progress = 0;
        tickCount = 0;
        paused = false;
    }

    /**
     * Reads the sound bank (group table, per-sound bytes, offsets and lengths, zero-terminated
     * strings), ignoring any read error. It then sets up the input ring, sheet slots and text
     * slots, the three 35-entry key maps and every fixed game table from their resources.
     */
    public void loadAll() {
        currentGroup = -1;
        try {
            InputStream in = getClass().getResourceAsStream("SB");
            groupCount = (byte) in.read();
            short tableSize = readShort(in);
            soundTable = new byte[tableSize];
            readBytes(in, soundTable, 0, tableSize);
            soundCount = (byte) in.read();
            soundData = new byte[soundCount];
            readBytes(in, soundData, 0, soundCount);
            soundSizes = new short[soundCount << 1];
            readShorts(in, soundSizes, 0, soundCount << 1);
            int stringCount = in.read();
            strings = new StringBuffer[stringCount];
            for (int i = 0; i < stringCount; i++) {
                strings[i] = new StringBuffer();
                for (int ch = in.read(); ch != 0; ch = in.read()) {
                    strings[i].append((char) ch);
                }
            }
            in.close();
        } catch (Exception e) {
        }
        initSound(2, soundCount);
        keyPressBuf = new int[16];
        releaseBuf = new int[16];
        resetInput();
        setClipRect(0, 0, screenWidth, screenHeight);
        spriteSlots = new byte[19];
        frameX = new short[19][];
        frameY = new short[19][];
        frameW = new short[19][];
        frameH = new short[19][];
        frameOffX = new short[19][];
        frameOffY = new short[19][];
        spriteSheets = new Image[19];
        int i = 0;
        while (i < 19) {
            spriteSlots[i++] = -1;
        }
        textBankIds = new byte[13];
        textLanguage = 0;
        int j = 0;
        while (j < 13) {
            textBankIds[j++] = -1;
        }
        textArgs = new StringBuffer[20];
        rng = new Random();
        spareRng = new Random();
        menuKeyMap = new int[35];
        gameKeyMap = new int[35];
        textKeyMap = new int[35];
        InputStream is = openResource("D0");
        skipBytes(is, 0);
        readInts(is, menuKeyMap, 0, 35);
        readInts(is, gameKeyMap, 0, 35);
        readInts(is, textKeyMap, 0, 35);
        closeStream(is);
        InputStream tableStream = openResource("D6");
        imageTable = new int[3][];
        for (int t = 0; t < 3; t++) {
            int len = imageTableSizes[t];
            imageTable[t] = new int[len];
            readInts(tableStream, imageTable[t], 0, len);
        }
        closeStream(tableStream);
        InputStream layoutStream = openResource("D7");
        readBytes(layoutStream, stageLayout, 0, 72);
        readBytes(layoutStream, waveSpawns, 0, 120);
        readBytes(layoutStream, waveSteps, 0, 120);
        closeStream(layoutStream);
        InputStream spriteStream = openResource("D15");
        readBytes(spriteStream, spriteSet, 0, 7);
        readInts(spriteStream, partFrames, 0, 49);
        readBytes(spriteStream, animMap, 0, 24);
        readBytes(spriteStream, enemyStateAnim, 0, 15);
        readBytes(spriteStream, playerStateAnim, 0, 11);
        readInts(spriteStream, spriteSizes, 0, 21);
        closeStream(spriteStream);
        InputStream stageStream = openResource("D16");
        readInts(stageStream, stageTable, 0, 21);
        readBytes(stageStream, worldUnits, 0, 56);
        readInts(stageStream, triggerTable, 0, 33);
        closeStream(stageStream);
        InputStream unitStream = openResource("D17");
        for (int k = 0; k < 13; k++) {
            readBytes(unitStream, attackDefs[k], 0, 10);
        }
        readBytes(unitStream, skillGroups, 0, 15);
        for (int k = 0; k < 12; k++) {
            readBytes(unitStream, unitDefs[k], 0, 9);
        }
        readInts(unitStream, animTable, 0, 21);
        closeStream(unitStream);
        saveBlob = new byte[56];
        saveBlob[0] = -1;
        sceneMode = -1;
        cheatUnlocked = 0;
        initResources(this);
    }

    /**
     * After loading: a resume keeps music paused until a key and, in a level, shows message 0 on
     * screen 22. Scenes run here; menus run in paint, so here only the key ring advances. Before
     * that, each call loads one sound, sheet or text bank and moves progress.
     */
    public void updateLoading() {
        if (loadPhase == 7) {
            int count = resumeCount;
            soundState = getSoundState(0);
            if (resumed) {
                musicPaused = 1;
                pendingReset = 1;
                resumeFlag = 1;
            } else {
                if (keysPressed != 0) {
                    musicPaused = 0;
                }
                // Deferred work waits for a frame without overlay: the pause message and label
                // redraw requested by pendingLabels.
                if (overlayMode == 0) {
                    if (pendingReset == 1) {
                        pendingReset = 0;
                        needsLabels = 1;
                        if (screenMode == 0 && sceneMode == 0) {
                            messageId = 0;
                            screenMode = 22;
                            nextMode = 22;
                        }
                    }
                    if (pendingLabels == 1) {
                        needsLabels = pendingLabels;
                        pendingLabels = 0;
                    }
                }
                overlayMode = 0;
                if (screenMode == 0) {
                    updateMode();
                } else {
                    advanceKeyBuffer();
                }
                if (overlayMode != 0) {
                    pendingLabels = 1;
                }
            }
            // resumed is cleared only if no hide event arrived during this frame.
            if (count == resumeCount) {
                resumed = false;
            }
        } else {
            frameTime = 0L;
            int total = getFrameCount() + getTextFrameCount() + getSoundCount();
            if ((loadPhase & 1) == 0) {
                if (loadNextSound()) {
                    progress = getSoundCount() - 1;
                    loadPhase |= 1;
                }
            } else if ((loadPhase & 2) == 0) {
                if (progress < getSoundCount()) {
                    progress = getSoundCount();
                }
                if (loadFrameStep()) {
                    progress = getFrameCount() - 1;
                    progress += getSoundCount();
                    loadPhase |= 2;
                }
            } else if ((loadPhase & 4) == 0) {
                if (progress < getSoundCount() + getFrameCount()) {
                    progress = getSoundCount() + getFrameCount();
                }
                if (loadTextStep()) {
                    loadPhase |= 4;
                }
            }
            if (loadPhase == 7) {
                progress = total - 1;
                tickCount = 0;
            }
        }
    }

    /**
     * Keeps the requested music looping: with sound on, no overlay and no pause, the track is
     * played again whenever it is not playing. A new request first passes one frame through the
     * other branch, which stops playback and records the track.
     */
    public void updateSound() {
        if (loadPhase == 7) {
            if (soundOn == 1 && music != -1 && musicPaused != 1 && overlayMode == 0 && music == lastMusic) {
                if (soundState != 0) {
                    playSound(music, 0, soundOn, 1);
                }
            } else {
                if (soundState == 0) {
                    stopSound(0);
                }
                lastMusic = music;
            }
        }
    }

    /**
     * Draws each frame and, for menus, runs the screen logic via updateScreen. During loading it
     * shows the progress bar. Afterwards it draws the scene or the screen, then any loading
     * overlay, then the label strip if needed.
     */
    public void paint(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (loadPhase != 7) {
            if (tickCount == 0) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            int total = getFrameCount() + getTextFrameCount() + getSoundCount();
            progress++;
            drawProgressBar(0, screenHeight - 10, screenWidth, 10, progress, total, 0, 0, graphics);
        } else {
            // After a resume the screen is cleared and input reset, so keys from before the pause
            // are not replayed.
            if (resumed) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                resetInput();
                tickCount = 0;
            }
            if (screenMode == 0) {
                drawMode();
                paintTick++;
                modeTime = 0;
            } else {
                updateScreen();
            }
            // Overlay 1 and 3 blank the screen (3 adds the sheet 1 picture), 2 puts the dots text
            // above the label strip over the scene; frameTime 0 lets loading run without waiting.
            if (overlayMode != 0) {
                // loading overlay with animated dots
                setSoftKeyLabels(null, null);
                setTextFont(graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                int mode = 1;
                int y = screenHeight;
                if (overlayMode == 1 || overlayMode == 3) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    setTextMetrics(11, 12105950, 3223920, 0, screenWidth, 0, 0);
                    if (overlayMode == 3) {
                        drawFrame(screenWidth >> 1, (screenHeight >> 1) - (screenHeight - 11 >> 4), 65536, graphics,
                                directGraphics);
                    }
                }
                if (overlayMode == 2) {
                    y = screenHeight - 11;
                    setTextMetrics(11, 16777215, 0, 0, screenWidth, 0, 0);
                }
                y -= 3;
                textArgs[0] = dots[tickCount % dots.length];
                drawWrappedText(getText(9), 3, y, Graphics.LEFT | Graphics.BOTTOM, mode);
                frameTime = 0L;
            }
        }
        // The strip is redrawn only when labels changed and no overlay covers the screen.
        if (labelsDirty == 1 && overlayMode == 0) {
            labelsDirty = 0;
            graphics.setClip(0, screenHeight - 11, screenWidth, 11);
            graphics.setColor(-1);
            graphics.fillRect(0, screenHeight - 11, screenWidth, 11);
            graphics.setColor(0);
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
            if (rightLabel != null) {
                graphics.drawString(charsToString(rightLabel), screenWidth - 2, screenHeight - 11 + 2,
                        Graphics.RIGHT | Graphics.TOP);
            }
            if (leftLabel != null) {
                graphics.drawString(charsToString(leftLabel), 2, screenHeight - 11 + 2, Graphics.LEFT | Graphics.TOP);
            }
        }
        System.gc();
        // The Graphics is valid only during this paint call, so the references are dropped.
        graphics = null;
        directGraphics = null;
        tickCount++;
    }
}
