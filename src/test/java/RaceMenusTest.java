/*
 * Drives one game from the race menu through the shop, waterways and shipyard screens into a race
 * and its result, checking prices, unlocks, best times and saved bytes. The tests share one start
 * and run in name order, each leaving the game where the next expects it: j14 ends on the shipyard
 * screen, j15 starts the race from there, and j17 finishes it. Private PowerboatRace state is read
 * by reflection, and star drawing is checked by swapping a sprite sheet for solid magenta.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J12-J15 and J17 on one start, up to a race on what was chosen and its result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceMenusTest extends RaceDriver {

    @BeforeClass
    public static void toRaceMenu() {
        toRaceMenu(false);
    }

    /**
     * Presses a key and returns the new selection once it changes, so a key that leaves the
     * selection unchanged makes until fail.
     */
    static int scroll(int code) {
        int from = PowerboatRace.selectedItem;
        key(code);
        until(() -> PowerboatRace.selectedItem != from);
        return PowerboatRace.selectedItem;
    }

    @Test
    public void j12RaceMenuShopOrRaceTotalsBack() {
        // Place counts are indexed 3 x level + place, so these give 2 gold at level 0, 1 silver at
        // level 1 and 3 bronze at level 2.
        RaceGame.placeCounts[2][0] = 2;
        RaceGame.placeCounts[5][4] = 1;
        RaceGame.placeCounts[8][8] = 3;
        RaceGame.money = 1234;
        until(() -> PowerboatRace.displayedMoney == 1234);
        key(UP, LEFT_SOFT);
        screen(1);
        key(RIGHT_SOFT);
        screen(0);
        frames(game, 2);
        assertArrayEquals("medal totals recounted and drawn", new Object[]{2, 1, 3},
            new Object[]{race("cachedGold"), race("cachedSilver"), race("cachedBronze")});
        key(DOWN, FIRE);
        screen(3);
        key(RIGHT_SOFT);
        screen(0);
        key(RIGHT_SOFT);
        scene(3);
        // From scene 3 the left soft key returns to the race menu, which the later tests start
        // from.
        press(LEFT_SOFT); // "Resume Game": back for the next tests
        scene(11);
        screen(0);
    }

    @Test
    public void j13ShopPricesRefusesBuysSaves() throws Exception {
        RaceGame.unlocked[0][11] = true; // Amazon 03 already owned on level 2: it costs 2 x 3000
        RaceGame.money = 5000;
        key(UP, LEFT_SOFT);
        screen(1);
        scroll(RIGHT);
        assertEquals(2, scroll(RIGHT));
        key(LEFT_SOFT);
        assertEquals(true, race("purchasePrompt"));
        // At 5000 the 6000 price is out of reach. The prompt opens, but the next two keys close it
        // without buying.
        assertEquals("not enough money", false, race("canAfford"));
        key(LEFT_SOFT, RIGHT_SOFT);
        assertEquals(5000, RaceGame.money);
        assertFalse(RaceGame.unlocked[0][2] || RaceGame.unlocked[0][20]);

        RaceGame.money = 6500;
        key(LEFT_SOFT, LEFT_SOFT);
        // 6500 - 6000 = 500, and the one purchase unlocks both entries that track 2 still lacked,
        // 2 and 20.
        assertEquals(500, RaceGame.money);
        assertTrue(RaceGame.unlocked[0][2] && RaceGame.unlocked[0][20]);
        key(LEFT_SOFT, DOWN); // shipyard tab
        assertEquals(1, scroll(RIGHT));
        RaceGame.money = 1000;
        // Boat 1 costs 800, since 1000 - 800 = 200. In the saved record, money is at offset 1,
        // track flags start at 5 and boat flags at 32.
        key(FIRE, FIRE, FIRE);
        assertEquals(200, RaceGame.money);
        assertTrue(RaceGame.unlocked[1][1]);
        ByteBuffer saved = ByteBuffer.wrap(ResourceStore.readRecord("eB", 1));
        assertEquals(200, saved.getInt(1));
        assertEquals("Amazon 03, level 3", 1, saved.get(5 + 20));
        assertEquals("boat 1", 1, saved.get(5 + 27 + 1));
    }

    @Test
    public void j14WaterwaysOwnedTracksLevelsTimes() {
        // Only the level 1 entry is set, not the level 2 entry 4 + 9 = 13, so DOWN while Venice 02
        // is selected cannot raise the level.
        RaceGame.unlocked[0][4] = true; // Venice 02 owned on level 1 only, as an old save may hold
        RaceGame.bestTimes[2][0] = 14321;
        RaceGame.bestTimes[2][5] = 12345;
        key(RIGHT_SOFT, DOWN, FIRE);
        screen(3);
        assertEquals(2, scroll(RIGHT));
        // Times are stored as minutes x 10000 + seconds x 100 + centiseconds, so 14321 reads
        // 01:43:21 in level 0's first row.
        assertTrue(times(0).contains("01:43:21"));
        assertEquals(4, scroll(RIGHT));
        key(DOWN);
        assertEquals("level 2 lacks Venice 02", 0, PowerboatRace.difficulty);
        assertEquals(0, scroll(RIGHT));
        assertEquals(2, scroll(RIGHT));
        key(DOWN);
        assertEquals(1, PowerboatRace.difficulty);
        // Level 1 shows its own first slot, index 5: 12345 reads 01:23:45.
        assertTrue(times(0).contains("01:23:45"));
        assertEquals(0, scroll(RIGHT));
        // On level 1 only tracks 0 and 2 are offered (entries 9 and 11), so right from 2 wraps to
        // 0 and left goes back to 2.
        assertEquals(2, scroll(LEFT));
        key(FIRE);
        screen(2);
        assertEquals(2, PowerboatRace.selectedTrack);
    }

    static String times(int row) {
        return new String(((char[][]) race("timeBuffers"))[row]);
    }

    @Test
    public void j15ShipyardBoatsStarsStartRace() {
        screen(2);
        assertArrayEquals(new int[]{3, 2, 1}, stars());
        assertEquals(1, scroll(RIGHT));
        assertArrayEquals(new int[]{2, 3, 4}, stars());
        // With two boats, right from 1 wraps to 0 and left from 0 goes to 1.
        assertEquals(0, scroll(RIGHT));
        assertEquals(1, scroll(LEFT));
        key(FIRE);
        until(() -> PowerboatRace.menuActive == 0);
        assertEquals(0, PowerboatRace.phase);
        assertEquals(1, PowerboatRace.selectedBoat);
        // Both values are for track 2 on level 1. 1506 packs cellX 15 and cellY 6 as cellX x 100 +
        // cellY.
        assertEquals("every third track is one lap", 1, PowerboatRace.maxLaps);
        assertEquals("at the map's start", 1506, PowerboatRace.playerBoat.cellX * 100 + PowerboatRace.playerBoat.cellY);
    }

    /** Stars drawn per stat row: the star sprite's image is swapped for a magenta one. */
    static int[] stars() {
        // spriteImages[51] gives the renderer slot of the star sheet. With that sheet solid
        // magenta, each star drawn becomes a 9 x 9 magenta block.
        int sheet = RaceGame.spriteImages[51];
        Image[] images = game.getRenderer().images;
        int[] magenta = new int[256 * 256];
        java.util.Arrays.fill(magenta, 0xffff00ff);
        int[] rgb;
        synchronized (game) {
            Image kept = images[sheet];
            images[sheet] = Image.createRGBImage(magenta, 256, 256, false);
            // The real sheet goes back between the drawn frame and the paint that shows its
            // buffer, so later frames draw normally.
            rgb = frameDrawn(() -> images[sheet] = kept);
        }
        int[] stars = new int[3];
        for (int i = 151 * 176; i < 184 * 176; i++) { // three 11-pixel rows from y 151, 9x9 stars
            stars[(i / 176 - 151) / 11] += (rgb[i] & 0xffffff) == 0xff00ff ? 1 : 0;
        }
        // Each star is 81 pixels, so for example 243 magenta pixels in a row means 3 stars.
        return java.util.Arrays.stream(stars).map(n -> n / 81).toArray();
    }

    @Test
    public void j17ResultRewardRecordPlayAgainContinue() throws Exception {
        RaceGame.money = 100;
        int place = finishAndShowResult();
        int time = PowerboatRace.minutes * 10000 + PowerboatRace.seconds * 100 + PowerboatRace.centiseconds;
        // Trace: 6000 / 3 = 2000, and 2000 x 96 / 100 = 1920. The array then scales by place, for
        // example second place gets 1920 x 3 / 5 = 1152.
        int reward = 2 * 3000 / 3 * 96 / 100; // level 2, Amazon 03, boat 1
        reward = new int[]{reward, reward * 3 / 5, reward * 2 / 5, reward / 10, reward / 20, reward / 10 / 3}[place];
        assertEquals(Integer.toString(reward), race("resultReward"));
        assertEquals(String.format("%02d:%02d:%02d", time / 10000, time / 100 % 100, time % 100), race("resultTime"));
        assertEquals(100 + reward, RaceGame.money);
        byte[] counts = {2, 0, 0, 0, 0, 0, 0, 0, 0};
        // placeCounts[2] still holds j12's 2 at index 0. This race at level 1 counts at 3 + place,
        // and only for the top three places.
        counts[3 + place] += place < 3 ? 1 : 0;
        assertArrayEquals(counts, RaceGame.placeCounts[2]);
        assertEquals(time, RaceGame.bestTimes[2][5]);
        ByteBuffer saved = ByteBuffer.wrap(ResourceStore.readRecord("eB", 1));
        assertEquals(RaceGame.money, saved.getInt(1));
        // Offset trace: 5 + 27 track flags + 6 boat flags = 38. Tracks 0 and 1 take 2 x (9 counts
        // + 15 four-byte times) = 138. Track 2's 9 counts and level 1's first slot at 5 x 4 add
        // 29, for 205 in total.
        assertEquals(time, saved.getInt(5 + 27 + 6 + 2 * (9 + 15 * 4) + 9 + 5 * 4)); // Amazon 03, level 2

        key(RIGHT_SOFT); // Play Again
        assertEquals("line-up, no laps, clock 0", 0, PowerboatRace.menuActive + PowerboatRace.phase
            + PowerboatRace.playerBoat.lapCount + PowerboatRace.minutes + PowerboatRace.seconds + PowerboatRace.centiseconds);
        RaceGame.money = 9990;
        finishAndShowResult();
        // 9990 plus any reward stops at 9999.
        assertEquals(9999, RaceGame.money);
        key(LEFT_SOFT); // Continue
        screen(0);
    }

    /** Drives to the finish (autopilot, see below), a key opens the result; returns the place. */
    static int finishAndShowResult() {
        phase(2);
        PowerboatRace.firstBoatIndex = 0; // updateRace steers the player's boat with AiCar.steerAI too
        int ahead = 0;
        // Rivals that had already finished at the frame the player did are counted as ahead, and
        // that count becomes the returned place.
        synchronized (game) {
            until(() -> PowerboatRace.playerBoat.lapCount >= PowerboatRace.maxLaps);
            for (int i = 1; i < 6; i++) {
                ahead += PowerboatRace.boats[i].lapCount >= PowerboatRace.maxLaps ? 1 : 0;
            }
            frames(game, 1);
            assertEquals(3, PowerboatRace.phase);
            // For 50 ticks the result ignores keys: a FIRE pressed at tick 50 must not open the
            // menu on the next frame, and only the later FIRE does.
            until(() -> PowerboatRace.stateTicks == 50);
            press(FIRE);
            frames(game, 1);
            assertEquals("keys wait 50 ticks", 0, PowerboatRace.menuActive);
        }
        press(FIRE);
        until(() -> PowerboatRace.menuActive == 1);
        assertEquals(7, PowerboatRace.screenState);
        return ahead;
    }
}
