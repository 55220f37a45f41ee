import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the game's images and shapes on the Graphics that GameCanvas hands over at each paint.
 * Images 0-145 are loaded from /<index>.png when first drawn; the slots past them keep copies
 * the race makes. Buffered, a frame is drawn on an offscreen image that the next paint shows, so
 * what the scenes draw in update() is shown too.
 */
public class DrawSurface {

    // The game's flip codes, 1 horizontal and 2 vertical, XORed, as MIDP transforms.
    private static final int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    public Image[] images;
    private Graphics g;
    private boolean buffered;
    private Image buffer;
    private int width;
    private int height;

    public DrawSurface(int imageCount) {
        images = new Image[imageCount];
    }

    public void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    public void setGraphics(Graphics screen) {
        // Width and height come from the first Graphics' clip and are never taken again, so the
        // buffer and clearClip keep the size of the first paint.
        if (width == 0) {
            width = screen.getClipX() + screen.getClipWidth();
            height = screen.getClipY() + screen.getClipHeight();
        }
        g = screen;
        if (buffered) {
            if (buffer == null) {
                buffer = Image.createImage(width, height);
            }
            // The buffer is shown before g switches to it, so each paint shows the frame drawn
            // during the previous one and a frame appears one paint late.
            screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g = buffer.getGraphics();
        }
    }

    private Image image(int index) {
        if (images[index] == null) {
            try {
                // A failed load leaves the slot null, so it is tried again at the next draw;
                // drawImage and drawTile then draw nothing.
                images[index] = Image.createImage("/" + index + ".png");
            } catch (Exception e) {
            }
        }
        return images[index];
    }

    // Drops the loaded images so they load again; the copies past index 145 are kept.
    public void refresh() {
        for (int i = 0; i < 146; i++) {
            images[i] = null;
        }
    }

    /**
     * Replaces images first to last with recoloured copies; from[c] maps to to[c], so to must be
     * at least as long as from.
     */
    public void recolor(int first, int last, int[] from, int[] to) {
        for (int index = first; index <= last; index++) {
            Image source = image(index);
            int w = source.getWidth();
            int h = source.getHeight();
            int[] rgb = new int[w * h];
            source.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                for (int c = 0; c < from.length; c++) {
                    // Only the RGB bits are compared and alpha is kept; the first matching entry
                    // wins. The to values are ORed in, so they must carry no alpha bits.
                    if ((rgb[i] & 0xffffff) == from[c]) {
                        rgb[i] = rgb[i] & 0xff000000 | to[c];
                        break;
                    }
                }
            }
            images[index] = Image.createRGBImage(rgb, w, h, true);
        }
    }

    public void translate(int x, int y) {
        g.translate(x, y);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    // The 176x208 play area.
    public void resetClip() {
        // Set in translated coordinates, unlike clearClip.
        g.setClip(0, 0, 176, 208);
    }

    // The whole canvas.
    public void clearClip() {
        // The clip is given in translated coordinates, so subtracting the translation puts it back
        // at the canvas origin.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), width, height);
    }

    public void setColor(int color) {
        g.setColor(color);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawImage(int index, int x, int y) {
        Image img = image(index);
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Shows the w x h region at x, y of the image drawn shifted by shiftX, shiftY.
    public void drawImageRegion(int index, int x, int y, int w, int h, int shiftX, int shiftY) {
        g.setClip(x, y, w, h);
        drawImage(index, x + shiftX, y + shiftY);
    }

    // Draws one region of the image; like the other region draws it leaves the clip on it.
    public void drawTile(int index, int x, int y, int w, int h, int srcX, int srcY, int transform) {
        Image img = image(index);
        g.setClip(x, y, w, h);
        if (img != null) {
            // transform is the flip code 0-3; for example 3, both flips, draws the region rotated
            // 180 degrees.
            g.drawRegion(img, srcX, srcY, w, h, transforms[transform], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // A fill of the play area from x, y in that colour at the given opacity.
    public void fillRgbRect(int x, int y, int percent, int red, int green, int blue) {
        // The fill always runs to the area's right and bottom edge, so x must stay below 176 and y
        // below 208.
        int w = 176 - x;
        int h = 208 - y;
        int[] rgb = new int[w * h];
        // percent becomes alpha 0-255, e.g. 50 gives 127; the colour parts are not masked, so each
        // must be 0-255.
        int color = (percent * 255 / 100) << 24 | red << 16 | green << 8 | blue;
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = color;
        }
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }
}
