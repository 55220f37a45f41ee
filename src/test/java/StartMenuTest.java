/*
 * Runs the sound prompt and then the title on one started game, and name order makes j5 run first
 * so j6 begins on the title j5 reaches. j5 answers the prompt with LEFT_SOFT and checks sound is
 * stored before scenes go 0, 1, 2; j6 opens the main menu, scrolls it with wrapping and leaves
 * with RIGHT_SOFT.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J5 then J6 on one start: the sound prompt leads to the title, the title to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest extends MenuDriver {

    @BeforeClass
    public static void startBehindTrial() {
        begin();
    }

    @Test
    public void j5SoundPromptYesStoresSoundThenSplashThenTitle() throws Exception {
        assertEquals(0, scene());
        assertFalse(SoundManager.isSoundOn());
        frames(game, 1); // the prompt is shown before it is answered
        key(LEFT_SOFT, RIGHT_SOFT); // the second answer is ignored
        assertTrue(SoundManager.isSoundOn());
        assertEquals(1, ResourceStore.readRecord("GameEffect", 1)[0]);
        until(() -> scene() != 0);
        assertEquals(1, scene());
        until(() -> scene() != 1);
        assertEquals(2, scene());
        assertTrue(SoundManager.isSoundOn());
    }

    @Test
    public void j6AnyKeyOnTitleOpensMainMenuWhichScrollsWrappingAndRightSoftKeyLeaves() throws Exception {
        assertEquals(2, scene());
        key(55);
        assertEquals(3, scene());
        assertEquals("New Game", item());
        // LEFT from New Game wraps to About, the first RIGHT wraps back, and the second moves on
        // to Continue.
        int[] keys = {LEFT, RIGHT, RIGHT};
        String[] expected = {"About", "New Game", "Continue"};
        for (int i = 0; i < keys.length; i++) {
            int from = MenuScreen.selected;
            key(keys[i]);
            // The item is read only after the selection moves, and 3 frames pass before the next
            // key.
            until(() -> MenuScreen.selected != from);
            assertEquals(expected[i], item());
            frames(game, 3);
        }
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        key(RIGHT_SOFT);
        assertTrue(game.finished);
        // game.finished is set at once, but the emulator drops the midlet context later, so it is
        // polled.
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
