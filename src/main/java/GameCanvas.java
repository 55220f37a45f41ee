/*
 * Runs a fixed-rate loop on its own thread that repaints the canvas, and paint first advances the
 * current scene and then draws it into a 176x208 area centred on the screen. Scenes are held in
 * the scenes array and chosen by sceneIndex. Key events, updates and drawing reach that scene
 * through synchronized methods, so they do not interleave on the canvas monitor. hideNotify and
 * showNotify pause the loop and have the loop thread resume the scene before its next repaint, and
 * stop ends the loop and notifies the MIDlet that it is destroyed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas
implements Runnable {

    protected byte sceneIndex;
    protected Scene[] scenes;
    private DrawSurface renderer;
    private static Random random;
    private int frameDelay = 100;
    private MIDlet midlet;
    protected boolean finished;
    protected boolean paused;
    protected boolean resumePending;
    private boolean fullScreen = true;
    /**
     * Extra scene updates per painted frame; both paint and the pass length in run scale with it.
     */
    private int updatesPerFrame;
    protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int offsetX;
    private int offsetY;
    private int marginColor;

    public GameCanvas(MIDlet midlet, short imageCount, short soundCount) {
        this.midlet = midlet;
        setFullScreenMode(true);
        renderer = new DrawSurface(imageCount);
        new SoundManager(soundCount, Display.getDisplay(midlet));
    }

    /**
     * Call only once scenes and sceneIndex are set, since the loop thread's first repaint reads
     * scenes[sceneIndex].
     */
    public void start()
    {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected synchronized void pauseScene()
    {
        scenes[sceneIndex].pause();
    }

    protected synchronized void resumeScene()
    {
        scenes[sceneIndex].resume();
    }

    protected synchronized void paint(Graphics g)
    {
        // Runs updatesPerFrame + 1 updates before drawing, so game logic can run faster than the
        // frame rate.
        for (int n = 0; n <= updatesPerFrame; n++)
            updateScene();

        g.setFont(font);
        renderer.setGraphics(g);
        renderer.translate(offsetX, offsetY);
        scenes[sceneIndex].draw(renderer);
        // The scene draws into a 176x208 area centred by offsetX/offsetY; the margins around it
        // are filled with marginColor.
        if (offsetY > 0 || offsetX > 0) {
            // Undoes the scene translation and widens the clip so the margins can be painted in
            // screen coordinates.
            renderer.translate(-offsetX, -offsetY);
            renderer.setClip(0, 0, getWidth(), getHeight());
            renderer.setColor(marginColor);
        }
        if (offsetY > 0) {
            renderer.fillRect(0, 0, getWidth(), offsetY);
            // The lower band starts just below the 208-pixel area; its height of offsetY + 1
            // covers the odd pixel the halving in setFullScreen can leave.
            renderer.fillRect(0, offsetY + 208, getWidth(), offsetY + 1);
        }
        if (offsetX > 0) {
            renderer.fillRect(0, offsetY, offsetX, 208);
            renderer.fillRect(offsetX + 176, offsetY, offsetX + 1, 208);
        }
    }

    protected synchronized void keyReleased(int keyCode)
    {
        scenes[sceneIndex].keyReleased(keyCode);
    }

    protected synchronized void keyPressed(int keyCode)
    {
        scenes[sceneIndex].keyPressed(keyCode);
    }

    protected synchronized void updateScene()
    {
        scenes[sceneIndex].update();
    }

    public void setFrameDelay(int frameDelay)
    {
        this.frameDelay = frameDelay;
    }

    public void run()
    {
        while (!finished) {
            // Each pass covers all updates of one frame: with the default delay of 100 and no
            // extra updates, a pass lasts 100 ms.
            int passDelay = frameDelay * (updatesPerFrame + 1);
            long delta = System.currentTimeMillis();
            if (!paused) {
                if (resumePending) {
                    resumeScene();
                    resumePending = false;
                }
                repaint();
                // serviceRepaints blocks until paint has run, so the measured time includes the
                // updates and the drawing.
                serviceRepaints();
            }
            delta = System.currentTimeMillis() - delta;
            // Sleeps only the unused part of the pass; an overrunning pass starts the next one at
            // once.
            if (delta < passDelay)
                try {
                    Thread.sleep(passDelay - delta);
                } catch (Exception e) { }
        }

        midlet.notifyDestroyed();
    }

    public DrawSurface getRenderer()
    {
        return renderer;
    }

    public int getSceneIndex()
    {
        return sceneIndex;
    }

    public static int randomInt(int maxValueInclusive)
    {
        // The generator is created lazily on first use and seeded from the clock.
        if (random == null)
            random = new Random(System.currentTimeMillis());

        int n;
        do {
            n = Math.abs(random.nextInt() % (maxValueInclusive + 1));
        } while (n == 0);

        return n - 1;
    }

    public void stop()
    {
        finished = true;
    }

    protected void hideNotify()
    {
        paused = true;
        pauseScene();
    }

    protected void showNotify()
    {
        if (paused) {
            paused = false;
            resumePending = true;
        } else {
            // On a plain show, recomputes the centring offsets in case the canvas size changed.
            setFullScreen(fullScreen, marginColor);
        }
    }

    public void setFullScreen(boolean fullScreen, int marginColor)
    {
        this.fullScreen = fullScreen;
        if (this.fullScreen) {
            // Centres the play area: a 240x320 screen gives offsetX 32 and offsetY 56.
            offsetX = (getWidth() - 176) >> 1;
            offsetY = (getHeight() - 208) >> 1;
            this.marginColor = marginColor;
        } else {
            offsetX = 0;
            offsetY = 0;
        }
    }
    
    /**
     * Returns null instead of passing on any exception from the MIDlet lookup.
     */
    public String getAppProperty(String key)
    {
        try {
            return midlet.getAppProperty(key);
        } catch (Exception e) {
            return null;
        }
    }
}
