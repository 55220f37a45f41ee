import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/** Support for the race tests: the way in, menu keys, the game's private state. */
class RaceDriver extends GameDriver {

    static RaceGame game;

    /** Trial, sound prompt (Yes or No), title, New Game, erase: Yes; ends in the race menu. */
    static void toRaceMenu(boolean sound) {
        game = trial(start());
        // One frame draws the sound prompt before it is answered.
        frames(game, 1);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        scene(2);
        press(FIRE, LEFT_SOFT);
        until(() -> (Boolean) get(MenuScreen.class, "erasePrompt"));
        press(LEFT_SOFT);
        scene(11);
        screen(0);
    }

    static void until(BooleanSupplier condition) {
        // Races run long, so up to 3000 frames.
        framesUntil(game, condition, 3000);
    }

    /** Presses each key once the race menus take keys again. */
    static void key(int... codes) {
        for (int code : codes) {
            // Menus take keys only when no transition runs and the state has lasted 8 ticks.
            until(() -> !PowerboatRace.transitioning && PowerboatRace.stateTicks >= 8);
            press(game, code);
        }
    }

    /**
     * Presses at once, for keys inside a race or a prompt.
     */
    static void press(int... codes) {
        for (int code : codes) {
            press(game, code);
        }
    }

    static void hold(int code, int frames) {
        game.keyPressed(code);
        frames(game, frames);
        game.keyReleased(code);
    }

    static void screen(int state) {
        until(() -> PowerboatRace.screenState == state && !PowerboatRace.transitioning
            && PowerboatRace.selectedItem >= 0);
    }

    static void scene(int index) {
        until(() -> game.getSceneIndex() == index);
    }

    static void phase(int phase) {
        until(() -> PowerboatRace.phase == phase);
    }

    static Object race(String name) {
        return get(PowerboatRace.class, name);
    }

    /** Under the game's lock: rival 1 against the player's right side, one frame. */
    static void bump() {
        until(() -> (Integer) race("contactTimer") > 10);
        // 8000 units to the player's right on the same row.
        PowerboatRace.boats[1].posX = PowerboatRace.playerBoat.posX + 8000;
        PowerboatRace.boats[1].posY = PowerboatRace.playerBoat.posY;
        frames(game, 1);
    }

    /** Under the game's lock: a frame, afterFrame, and the 176x208 area the frame drew. */
    static int[] frameDrawn(Runnable afterFrame) {
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(screen.getGraphics());
        afterFrame.run();
        game.paint(screen.getGraphics()); // shows the buffer the first frame drew into
        int[] rgb = new int[176 * 208];
        // The canvas may be larger, with the 176x208 area in its middle; a 240x320 canvas reads
        // from 32, 56.
        screen.getRGB(rgb, 0, 176, (game.getWidth() - 176) / 2, (game.getHeight() - 208) / 2, 176, 208);
        return rgb;
    }
}
