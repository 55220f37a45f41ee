import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

/** Test support for the menu scenes: a player's keys and frames on one game, MenuScreen's state. */
class MenuDriver extends GameDriver {

    static GameMidlet midlet;
    static RaceGame game;

    /** Starts behind the purchase form and presses Trial, as a player does. */
    static void begin() {
        midlet = start();
        game = trial(midlet);
    }

    static void key(int... keys) {
        for (int k : keys) {
            press(game, k);
        }
    }

    static void until(BooleanSupplier done) {
        // At most 400 frames before failing.
        framesUntil(game, done, 400);
    }

    static int scene() {
        return game.getSceneIndex();
    }

    static Object field(String name) {
        return get(MenuScreen.class, name);
    }

    static String item() throws Exception {
        return ((String[]) field("items"))[MenuScreen.selected];
    }

    /** From the sound prompt (shown, then answered No) past the title to the main menu. */
    static void toMainMenu() {
        // One frame draws the sound prompt; RIGHT_SOFT answers No, and FIRE on the title (scene 2)
        // opens the main menu (scene 3) at once.
        frames(game, 1);
        key(RIGHT_SOFT);
        until(() -> scene() == 2);
        key(FIRE);
        assertEquals(3, scene());
    }

    /** Scrolls the main menu right to the item, then confirms it. */
    static void choose(String label) throws Exception {
        // At most seven steps right; the assert afterwards fails if the label was never reached.
        for (int i = 0; i < 7 && !label.equals(item()); i++) {
            int from = MenuScreen.selected;
            key(RIGHT);
            until(() -> MenuScreen.selected != from);
            frames(game, 3);
        }
        assertEquals(label, item());
        // LEFT_SOFT confirms the selected item.
        key(LEFT_SOFT);
    }
}
