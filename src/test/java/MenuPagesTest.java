/*
 * Walks the main menu's Instructions, About and Tutorial pages with a player's keys and frames on
 * one game started once for the class, and checks MenuScreen's font on its own. Each page test
 * leaves with the right soft key and must land back on scene 3 with the same item selected, which
 * the next test's atMainMenu check relies on.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J10 and J11: pages opened from the main menu; each test starts and ends at the main menu. */
public class MenuPagesTest extends MenuDriver {

    @BeforeClass
    public static void startBehindTrial() {
        begin();
        toMainMenu();
    }

    @Before
    public void atMainMenu() {
        assertEquals(3, scene());
    }

    static void back(String item) throws Exception {
        key(RIGHT_SOFT);
        until(() -> scene() == 3);
        assertEquals(item, item());
    }

    @Test
    public void j10InstructionsScrollToLastLineAndBackThenAboutAndBack() throws Exception {
        choose("Instructions");
        until(() -> scene() == 8);
        // last is the highest first-line index: the item count minus the lines shown at once.
        // Pressing DOWN last + 3 times must stop there, and pressing UP as often must stop at 0.
        int last = ((String[]) field("items")).length - (Integer) field("visibleItems");
        assertTrue(last > 0);
        for (int k : new int[]{DOWN, UP}) {
            for (int i = 0; i < last + 3; i++) {
                key(k);
            }
            assertEquals(k == DOWN ? last : 0, MenuScreen.selected);
        }
        back("Instructions");

        choose("About");
        until(() -> scene() == 9);
        assertEquals("first line shown", 0, MenuScreen.selected);
        back("About");
    }

    @Test
    public void menuFontWrapsNarrowerThanAGlyphAndDrawsASubRange() {
        // A width of 1 is narrower than one glyph, yet each character still gets a line of its own
        // instead of none.
        assertArrayEquals(new String[]{"A", "B"}, MenuScreen.font.wrap("AB".toCharArray(), 1));
        int[] drawn = {0};
        // The DrawSurface has no image slots and counts drawImageRegion calls instead of drawing.
        // The last two arguments, 2 and 2, must draw only the glyphs from index 2 on.
        MenuScreen.font.draw(new DrawSurface(0) {
            public void resetClip() {
            }

            public void drawImageRegion(int index, int x, int y, int w, int h, int shiftX, int shiftY) {
                drawn[0]++;
            }
        }, 0, 0, "ABCD".toCharArray(), 2, 2);
        assertEquals("C and D", 2, drawn[0]);
    }

    @Test
    public void j11TutorialBoatRunsFourPagesThenBack() throws Exception {
        choose("Tutorial");
        until(() -> scene() == 7);
        AiCar boat = PowerboatRace.tutorialBoat;
        int x = boat.posX, y = boat.posY;
        assertEquals(0, PowerboatRace.tutorialPage);
        // The tutorial pages advance 1, 2, 3 and wrap to 0 on their own, and the boat must already
        // have turned by the time page 1 shows.
        for (int page : new int[]{1, 2, 3, 0}) {
            until(() -> PowerboatRace.tutorialPage == page);
            if (page == 1) {
                assertNotEquals("turned on page 0", 0, boat.heading);
            }
        }
        assertTrue("moved", boat.posX != x || boat.posY != y);
        back("Tutorial");
        // After leaving the tutorial, none of the held-direction flags may still be set.
        assertFalse(PowerboatRace.leftHeld || PowerboatRace.rightHeld || PowerboatRace.downHeld);
    }
}
