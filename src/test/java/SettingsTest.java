/*
 * Toggles sound from the title's Settings and vibration from the pause menu's Settings, and checks
 * that a change reaches SoundManager and the GameEffect records only when the screen is left with
 * RIGHT_SOFT. raceMenu gates each race-menu key: it waits for the wanted screen, no transition, an
 * item selected and at least 4 ticks, so no key is lost. The end restarts the midlet to show that
 * the stored vibration setting replaces a forced value.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J9: Settings from the title and the pause menu; leaving stores them; they hold after a restart. */
public class SettingsTest extends MenuDriver {

    static void raceMenu(int screen, int key) {
        until(() -> PowerboatRace.screenState == screen && !PowerboatRace.transitioning
                && PowerboatRace.selectedItem >= 0 && PowerboatRace.stateTicks >= 4);
        key(key);
    }

    @Test
    public void settingsToggleAndStoreFromTitleAndPauseAndHoldAfterRestart() throws Exception {
        begin();
        toMainMenu();
        choose("Settings");
        until(() -> scene() == 4);
        assertEquals("Sound Off", item());
        key(FIRE);
        assertEquals("Sound On", item());
        assertFalse("stored only on leaving", SoundManager.isSoundOn());
        key(RIGHT_SOFT);
        assertTrue(SoundManager.isSoundOn());
        // GameEffect record 1 holds sound and record 2 vibration, with first byte 1 for on and 0
        // for off.
        assertEquals(1, ResourceStore.readRecord("GameEffect", 1)[0]);
        until(() -> scene() == 3);
        assertEquals("Settings", item());

        // to the pause menu: race menu, Race, waterway, boat, race, right soft key
        choose("Continue");
        until(() -> scene() == 11);
        // DOWN and confirm on screen 0, then confirm on screens 3 and 2, then wait for the race to
        // start.
        raceMenu(0, DOWN);
        raceMenu(0, LEFT_SOFT);
        raceMenu(3, LEFT_SOFT);
        raceMenu(2, LEFT_SOFT);
        until(() -> PowerboatRace.menuActive == 0);
        key(RIGHT_SOFT);
        until(() -> scene() == 6);
        // Two DOWN and LEFT_SOFT open scene 5; then LEFT_SOFT turns sound off, and DOWN with
        // LEFT_SOFT turns vibration off.
        key(DOWN, DOWN, LEFT_SOFT);
        assertEquals(5, scene());
        key(LEFT_SOFT, DOWN, LEFT_SOFT);
        assertEquals("Vibration Off", item());
        key(RIGHT_SOFT);
        assertFalse(SoundManager.isSoundOn() || SoundManager.isVibrationOn());
        assertEquals(0, ResourceStore.readRecord("GameEffect", 1)[0]);
        assertEquals(0, ResourceStore.readRecord("GameEffect", 2)[0]);
        until(() -> scene() == 6);
        assertEquals("Settings", item());

        // a fresh process holds vibration on until SoundManager reads GameEffect
        java.lang.reflect.Field on = SoundManager.class.getDeclaredField("vibrationOn");
        // Forcing vibrationOn to true means the check after restart passes only if record 2 is
        // read back.
        on.setAccessible(true);
        on.set(null, true);
        midlet = restart(midlet);
        game = trial(midlet);
        assertEquals(0, scene());
        assertFalse(SoundManager.isVibrationOn());
        assertEquals(0, ResourceStore.readRecord("GameEffect", 2)[0]);
        assertFalse("the sound prompt asks again", SoundManager.isSoundOn());
    }
}
