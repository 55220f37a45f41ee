/*
 * Drives one race by key presses and frame stepping, and the two tests run in name order, so the
 * pause-menu test starts from the state the race test leaves. toRace opens the race menu, confirms
 * and waits until no menu is active, then keeps the player's boat for both tests. The first test
 * checks the grid, throttle, clock, steering, minimap and a collision, then lets the autopilot
 * finish four laps. Inside the blocks synchronized on game the tests step frames themselves, so
 * counts such as the clock's hundredths can be checked exactly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J16 and J18 on one start: 4 laps of Amazon 01, then the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends RaceDriver {

    /**
     * The player's boat, read once in toRace and shared by both tests.
     */
    static AiCar player;

    @BeforeClass
    public static void toRace() {
        toRaceMenu(false);
        key(DOWN, FIRE, FIRE, FIRE);
        until(() -> PowerboatRace.menuActive == 0);
        player = PowerboatRace.playerBoat;
    }

    static int clock() {
        // Race time as one int in hundredths, e.g. 1 min 2 s 30 gives 6000 + 200 + 30 = 6230.
        return PowerboatRace.minutes * 6000 + PowerboatRace.seconds * 100 + PowerboatRace.centiseconds;
    }

    @Test
    public void j16RaceFromLineUpToFinish() {
        for (int slot = 0; slot < 6; slot++) { // line-up: a column through the start cell
            // Positions are a cell of 24 shifted left by 10, and every boat sits in column 15.
            assertEquals(15 * 24 << 10, PowerboatRace.boats[slot].posX);
            // Slots alternate about row 6: slot 0 gives 6, then 7, 5, 8, 4, 9 for slots 1 to 5.
            assertEquals((6 + (slot % 2 * 2 - 1) * ((slot + 1) / 2)) * 24 << 10, PowerboatRace.boats[slot].posY);
        }
        phase(1);
        phase(2);
        assertEquals("still on the grid", 15 * 24 << 10, PowerboatRace.boats[3].posX);
        AiCar rival = PowerboatRace.boats[1];
        synchronized (game) {
            int time = clock();
            frames(game, 5);
            int throttle = player.throttle;
            hold(DOWN, 3);
            assertTrue("decrease speed", player.throttle < throttle);
            // 5 stepped frames plus 3 held frames give 8 × 13 = 104 hundredths past the earlier
            // time.
            assertEquals("13 hundredths a frame", time + 8 * 13, clock());
            press(FIRE);
            // FIRE toggles the player's drifting flag, which the test reads as turbo.
            assertTrue("turbo on", player.drifting);
            press(FIRE);
            assertFalse("turbo off", player.drifting);
            int heading = player.heading;
            hold(RIGHT, 2);
            assertTrue("steers right", player.heading > heading);
            heading = player.heading;
            game.keyPressed(LEFT);
            frames(game, 2);
            assertTrue("steers left", player.heading < heading);
            // Turning continues until heading lies between 700 and 800, which faces the boat
            // against the route so wrongWay comes on.
            until(() -> player.heading > 700 && player.heading < 800); // turned round: against the route
            game.keyReleased(LEFT);
            until(() -> (Boolean) race("wrongWay"));

            int[] dot = {0, 1};
            int[] rgb = null;
            // The shake moves the drawing, so frames are drawn again, at most 50 times, until the
            // shake time before plus during the draw is 0; dot[1] starts at 1 so at least one
            // frame is drawn.
            for (int tries = 0; dot[1] > 0 && tries < 50; tries++) { // a frame the shake did not move
                int shake = RaceGame.shakeTime;
                rgb = frameDrawn(() -> {
                    // The minimap is 176 pixels to a row: the row (offset plus cellY) times 176,
                    // plus the column.
                    dot[0] = (PowerboatRace.trackOffsetY + rival.cellY) * 176 + PowerboatRace.trackOffsetX + rival.cellX;
                    dot[1] = shake + RaceGame.shakeTime;
                });
            }
            // dot[0] - 177 is one row up and one column left of the rival's pixel.
            assertEquals("rival 1 on the minimap", 0x990000, rgb[dot[0] - 177] & 0xffffff);
            assertEquals(0xffffff, rgb[dot[0]] & 0xffffff);

            // The rivals 1 to 5 must all pass the player's waypoint, since the player faces away
            // from the route.
            until(() -> java.util.stream.IntStream.range(1, 6) // the rivals follow the waypoints
                .allMatch(i -> PowerboatRace.boats[i].waypointIndex > player.waypointIndex));
            frames(game, 8);
            assertEquals("placed last", 22 + 5, race("placeIcon"));
            bump();
            assertTrue("pushed apart", player.sideImpulseX < 0 && rival.sideImpulseX > 0);
            // Bits 8 and 4 of collisionFlags go with the opposite side impulses: 8 on the player,
            // 4 on the rival.
            assertEquals(8, player.collisionFlags & 12);
            assertEquals(4, rival.collisionFlags & 12);
            assertTrue("shake", RaceGame.shakeTime > 0);

            // Autopilot: firstBoatIndex 0 makes updateRace steer the player's boat with AiCar.steerAI too.
            PowerboatRace.firstBoatIndex = 0;
            // laps grows inside the assertion, so lapCount may rise by at most one a frame; 5000
            // frames bound the loop while phase stays 2.
            for (int frame = 0, laps = 0; PowerboatRace.phase == 2; frame++) {
                assertTrue("laps count up", player.lapCount == laps || player.lapCount == ++laps);
                assertTrue(frame < 5000);
                frames(game, 1);
            }
        }
        assertEquals("finished after 4 laps", 4, player.lapCount);
    }

    @Test
    public void j18PauseMenuAndQuit() {
        until(() -> PowerboatRace.stateTicks > 50);
        press(FIRE);
        until(() -> PowerboatRace.menuActive == 1);
        key(RIGHT_SOFT); // Play Again
        // Waiting past 100 hundredths makes the clock non-zero, so the later Restart back to 0 can
        // be seen.
        until(() -> PowerboatRace.phase == 2 && clock() > 100);
        press(RIGHT_SOFT);
        scene(6);
        int time = clock();
        int x = player.posX;
        frames(game, 10);
        // The clock and posX read when the pause scene opened must be unchanged after 10 paused
        // frames, and the lock lets no frame run before they are checked.
        synchronized (game) {
            press(LEFT_SOFT); // Resume Game
            assertEquals(11, game.getSceneIndex());
            assertEquals(2, PowerboatRace.phase);
            assertEquals("race kept", time, clock());
            assertEquals(x, player.posX);
        }
        press(RIGHT_SOFT);
        scene(6);
        press(DOWN, LEFT_SOFT); // Restart
        assertEquals(11, game.getSceneIndex());
        // One assertion covers both the phase and the clock after Restart.
        assertEquals(0, PowerboatRace.phase + clock());
        press(RIGHT_SOFT);
        scene(6);
        press(DOWN, DOWN, DOWN, LEFT_SOFT); // Back to Title
        assertEquals(3, game.getSceneIndex());
        assertEquals("Resume Game", ((String[]) get(MenuScreen.class, "items"))[0]);
        press(LEFT_SOFT);
        scene(11);
        // Resuming from the title gives scene 11 with no race menu, and LEFT_SOFT there goes back
        // to scene 3.
        assertEquals(0, PowerboatRace.menuActive);
        press(LEFT_SOFT);
        scene(3);
    }
}
