/**
 * Callbacks a game canvas drives on its current scene: lifecycle, per-frame update, key events and
 * drawing.
 */
public interface Scene {

    public void reset();

    public void init();

    public void pause();

    public void resume();

    public void update();

    public void keyReleased(int keycode);

    public void keyPressed(int keycode);

    public void draw(DrawSurface renderer);
}
