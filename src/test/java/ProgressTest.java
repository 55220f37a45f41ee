/*
 * Exercises RaceGame's static progress directly, with no key input. It covers a save and load
 * round trip, the caps on money and place counts, and the five sorted best-time slots per level.
 * The game is started behind Trial once for the class, and each test begins from initProgress().
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules J8 (Continue) and J17 (race result) rest on: saving, loading and recording progress. */
public class ProgressTest {

    @BeforeClass
    public static void startBehindTrial() {
        GameDriver.trial(GameDriver.start());
    }

    @Before
    public void freshProgress() {
        RaceGame.initProgress();
    }

    @Test
    public void savedProgressLoadsBackWithRecountedMedals() {
        RaceGame.money = 1234;
        // false loads. The assertion expects no saved progress yet, in which case the fields stay
        // as they are.
        RaceGame.persistProgress(false);
        assertEquals("nothing saved yet: load keeps the fields", 1234, RaceGame.money);

        RaceGame.unlocked[0][13] = true;
        RaceGame.unlocked[1][4] = true;
        RaceGame.recordRace(4, 5000, 0, 0, 1);
        RaceGame.recordRace(4, 4000, 0, 1, 1);
        RaceGame.recordRace(8, 7000, 0, 2, 2);
        // Saves, wipes the statics, then loads again, so every value checked below must come from
        // the record.
        RaceGame.persistProgress(true);
        RaceGame.initProgress();
        RaceGame.persistProgress(false);

        assertEquals(1234, RaceGame.money);
        assertTrue(RaceGame.unlocked[0][13] && RaceGame.unlocked[1][4] && RaceGame.unlocked[0][9]);
        assertFalse(RaceGame.unlocked[0][14] || RaceGame.unlocked[1][5]);
        assertEquals(1, RaceGame.placeCounts[4][3]);
        assertEquals(1, RaceGame.placeCounts[4][4]);
        assertEquals(1, RaceGame.placeCounts[8][8]);
        assertEquals(4000, RaceGame.bestTimes[4][5]);
        assertEquals(5000, RaceGame.bestTimes[4][6]);
        assertEquals(7000, RaceGame.bestTimes[8][10]);
        // The medal totals are recounted from placeCounts on load. Indices 3 and 4 (level 1,
        // places 0 and 1) and index 8 (level 2, place 2) give one gold, one silver and one bronze.
        assertEquals(1, RaceGame.goldMedals);
        assertEquals(1, RaceGame.silverMedals);
        assertEquals(1, RaceGame.bronzeMedals);
    }

    @Test
    public void recordRaceCapsMoneyAndCountsOnlyTopThreePlaces() {
        RaceGame.recordRace(0, 100, 9000, 3, 0);
        RaceGame.recordRace(0, 100, 1500, 3, 0);
        // 9000 + 1500 stops at 9999. Place 3 is outside the top three, so none of the nine counts
        // moves.
        assertEquals(9999, RaceGame.money);
        assertArrayEquals(new byte[9], RaceGame.placeCounts[0]);
        for (int i = 0; i < 120; i++) {
            RaceGame.recordRace(0, 100, 0, 2, 0);
        }
        // 120 second places at level 0 count at index 3 x 0 + 2 and stop at 99.
        assertEquals(99, RaceGame.placeCounts[0][2]);
    }

    @Test
    public void recordRaceKeepsFiveAscendingTimesPerLevel() {
        int[] slots = {
            RaceGame.recordRace(2, 300, 0, 0, 1),
            RaceGame.recordRace(2, 100, 0, 0, 1),
            RaceGame.recordRace(2, 200, 0, 0, 1),
            RaceGame.recordRace(2, 200, 0, 0, 1),
            RaceGame.recordRace(2, 400, 0, 0, 1),
            RaceGame.recordRace(2, 500, 0, 0, 1),
            RaceGame.recordRace(2, 150, 0, 0, 1),
        };
        // Each return is the bestTimes index taken, or -1 when all five kept times are faster.
        // Level 1 uses 5-9. Trace: 300→5, 100→5 pushing 300 down, 200→6, the second 200 goes after
        // the equal one at 7, 400→9, 500 finds the slots full→-1, and 150→6, which drops 400.
        assertArrayEquals(new int[]{5, 5, 6, 7, 9, -1, 6}, slots);
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 100, 150, 200, 200, 300, 0, 0, 0, 0, 0},
                RaceGame.bestTimes[2]);
    }
}
