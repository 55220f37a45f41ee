import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** J19: screens start their tracks, turbo and contact vibrate; not once both are off. */
public class MusicVibrationTest extends RaceDriver {

    static int vibrations;

    /** Waits until SoundManager's started player is the track's (-1: none). */
    static void plays(int track) {
        Player[] players = (Player[]) get(SoundManager.class, "players");
        // The index of the first started player, or -1 if none, must equal the track.
        waitFor(() -> java.util.stream.IntStream.range(0, players.length).filter(i -> players[i] != null
            && players[i].getState() == Player.STARTED).boxed().findFirst().orElse(-1) == track);
    }

    static void turboAndContact(int vibrates) {
        // Turbo is ready when the drift meter is full and the boat is not drifting.
        until(() -> !PowerboatRace.playerBoat.drifting && PowerboatRace.playerBoat.driftMeter >= 1000);
        synchronized (game) {
            int before = vibrations;
            press(FIRE);
            assertTrue(PowerboatRace.playerBoat.drifting);
            assertEquals("turbo", before + vibrates, vibrations);
            bump();
            assertTrue(RaceGame.shakeTime > 0);
            // With vibration on, the contact adds at least one call beyond the turbo's; with it
            // off, none.
            assertEquals("contact", vibrates > 0, vibrations > before + vibrates);
        }
    }

    @Test
    public void tracksPerScreenAndVibrationFollowSettings() throws Exception {
        toRaceMenu(true);
        // Display.vibrate goes to the emulated device, which does nothing with it: count the calls there.
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        Device device = (Device) field.get(null);
        field.set(null, java.lang.reflect.Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class<?>[]{Device.class}, (proxy, method, args) -> {
                vibrations += method.getName().equals("vibrate") ? 1 : 0;
                return method.invoke(device, args);
            }));
        // Race menu plays 1, shop 2, back to 1, waterways 4, line-up 3, race 5.
        plays(1);
        key(UP, LEFT_SOFT);
        plays(2);
        key(RIGHT_SOFT);
        plays(1);
        key(DOWN, FIRE);
        plays(4);
        key(FIRE, FIRE);
        until(() -> PowerboatRace.menuActive == 0);
        plays(3);
        phase(2);
        plays(5);
        game.keyPressed(DOWN); // held: the player's boat stays on the grid
        turboAndContact(1);

        press(RIGHT_SOFT);
        scene(6);
        // The pause menu (scene 6) stops the track.
        plays(-1);
        press(DOWN, DOWN, LEFT_SOFT); // Settings
        press(LEFT_SOFT, DOWN, LEFT_SOFT, RIGHT_SOFT); // Sound Off, Vibration Off
        scene(6);
        press(UP, UP, UP, LEFT_SOFT); // Resume Game
        turboAndContact(0);

        press(RIGHT_SOFT);
        scene(6);
        press(DOWN, LEFT_SOFT); // Restart: line-up and race tracks, sound off
        phase(2);
        // Lets a track that starts late show up, since plays(-1) returns at once while nothing
        // plays.
        Thread.sleep(300);
        plays(-1);
    }
}
