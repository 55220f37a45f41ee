/*
 * Runs New Game and then Continue in name order on one start made for the class. j7 checks that No
 * on the erase prompt keeps the main menu, and that Yes resets money, unlocks and best times and
 * writes record eB. j8 saves set progress, restarts the MIDlet in this JVM and expects Continue to
 * bring it back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J7 then J8: New Game saves fresh progress; after a restart Continue loads what was saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameContinueTest extends MenuDriver {

    @BeforeClass
    public static void startBehindTrial() {
        begin();
        toMainMenu();
    }

    /**
     * Reads MenuScreen's private erasePrompt flag and turns reflection failures into assertion
     * errors, so it can serve as a wait condition.
     */
    static boolean prompt() {
        try {
            return (Boolean) field("erasePrompt");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void atRaceMenu() {
        assertEquals(11, scene());
        assertEquals(0, PowerboatRace.screenState);
        assertEquals(1, PowerboatRace.menuActive);
    }

    @Test
    public void j7NewGameErasePromptNoKeepsMenuYesResetsSavesAndOpensRaceMenu() throws Exception {
        choose("New Game");
        until(NewGameContinueTest::prompt);
        key(RIGHT, RIGHT_SOFT); // the prompt swallows RIGHT; No closes it
        assertFalse(prompt());
        frames(game, 5);
        assertEquals(3, scene());
        assertEquals("New Game", item());

        key(FIRE);
        until(NewGameContinueTest::prompt);
        // These are set while the prompt is already open, so only the Yes answer can have reset
        // them.
        RaceGame.money = 700; // progress that Yes must erase
        RaceGame.unlocked[1][2] = true;
        RaceGame.bestTimes[0][0] = 900;
        key(LEFT_SOFT);
        atRaceMenu();
        assertEquals(0, RaceGame.money);
        assertFalse(RaceGame.unlocked[1][2]);
        assertEquals(0, RaceGame.bestTimes[0][0]);
        assertTrue(RaceGame.unlocked[0][0] && RaceGame.unlocked[0][9] && RaceGame.unlocked[1][0]);
        byte[] saved = ResourceStore.readRecord("eB", 1);
        // Byte 0 is 1, and bytes 1-4 hold money 0 as the int read at offset 1. Byte 5 is
        // unlocked[0][0], which is set, and byte 6 is unlocked[0][1], which is clear.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 1, 0}, java.util.Arrays.copyOf(saved, 7));
        // Boat flags follow the 27 track flags, so boat 2 sits at 5 + 27 + 2 = 34.
        assertEquals("boat 2 not owned", 0, saved[5 + 27 + 2]);
    }

    @Test
    public void j8ContinueAfterRestartLoadsSavedProgressIntoRaceMenu() throws Exception {
        RaceGame.money = 4321;
        RaceGame.unlocked[0][4] = true;
        RaceGame.unlocked[1][3] = true;
        // By the indexing the asserts below expect, track 4 with place 1 and last argument 2
        // counts at placeCounts[4][3 x 2 + 1 = 7], and its time takes the first slot of that
        // level, bestTimes[4][5 x 2 = 10].
        RaceGame.recordRace(4, 5000, 0, 1, 2);
        RaceGame.persistProgress(true);

        midlet = restart(midlet);
        game = trial(midlet);
        // The statics survive the restart inside this JVM, so clearing them here leaves the record
        // store as the only source for the values checked below.
        RaceGame.initProgress(); // what a fresh process holds
        toMainMenu();
        choose("Continue");
        until(() -> scene() == 11);
        atRaceMenu();
        assertEquals(4321, RaceGame.money);
        assertTrue(RaceGame.unlocked[0][4] && RaceGame.unlocked[1][3] && RaceGame.unlocked[1][0]);
        assertFalse(RaceGame.unlocked[0][5] || RaceGame.unlocked[1][4]);
        assertEquals(1, RaceGame.placeCounts[4][7]);
        assertEquals(1, RaceGame.silverMedals);
        assertEquals(0, RaceGame.goldMedals + RaceGame.bronzeMedals);
        assertEquals(5000, RaceGame.bestTimes[4][10]);
    }
}
