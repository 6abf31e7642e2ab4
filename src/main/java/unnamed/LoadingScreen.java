/*
 * Shows a loading screen while another screen loads in steps. Each paint draws a tiled frame, a
 * scrolling backdrop, a title, one page of a random tip, and a progress bar with an animated ant
 * and the percent in digit images. It then calls update, which passes the current percent to the
 * next screen's loader. paint raises percent by one per frame, so loading is paced by frames. At
 * 100, update sets GameCanvas.wasActive back to true and drops the images. The constructor resets
 * percent, so tips must be filled before one is built.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class LoadingScreen extends BaseScreen implements Drawable {
    /**
     * Shared by all screens, because it is static.
     */
    public static SoundManager sound = new SoundManager();

    /**
     * Static and shared. Starting at 0, the 101st paint calls update with 100, because drawing and
     * update come before the increment.
     */
    public static int percent = 0;

    private Image antImage;

    /**
     * Selects one of 8 equal-width frames in antImage and wraps from 7 back to 0.
     */
    private int frameIndex;

    /**
     * Index 0 is the edge tile repeated around the frame. Indexes 1 and 2 are the corner pieces.
     */
    private Image[] rimImages;

    private Image digitsImage;

    private Image titleImage;

    private Image adornImage;

    private Image progressImage;

    private TextPager tipText;

    public static Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private Image bgImage;

    /**
     * Horizontal scroll offset of the backdrop, advanced once per paint.
     */
    private int bgOffset;

    public static final Random random = new Random();

    public static String[] tips;

    /**
     * Receives the progress in update when it is a MainMenuScreen or Rules.
     */
    public BaseScreen nextScreen;

    public LoadingScreen(String name, ScreenManager manager) {
        super(name, manager);
        percent = 0;
        initView();
        SoundManager.stopMusic();
    }

    private void initView() {
        // randomInt(0, tips.length - 1) gives an index in the array's range. An empty tips array
        // would make the range invalid.
        tipText = new TextPager(tips[randomInt(0, tips.length - 1)], 200, 200,
                5, font);
        loadImages();
    }

    /**
     * Each line is drawn twice, first in black offset by one pixel down and right as a shadow,
     * then in white. Line i sits at y + i * (font height + spaceY), so with a 12-pixel font and
     * spaceY 0 the third line is at y + 24.
     */
    private void drawLines(Graphics g, int x, int y, String[] lines,
            int spaceY, int anchor) {
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                g.setColor(0x000000);
                g.drawString(lines[i], x + 1, y + 1 + i
                        * (font.getHeight() + spaceY), anchor);
                g.setColor(0xffffff);
                g.drawString(lines[i], x, y + i * (font.getHeight() + spaceY),
                        anchor);
            }
        }
    }

    /**
     * Loads only fields that are still null, so calling it again reuses loaded images. The result
     * is true when every image except bgImage loaded.
     */
    private boolean loadImages() {
        if (antImage == null) {
            antImage = ImageUtil.loadImage("/GameUI/loadingANT.png");
        }
        if (bgImage == null) {
            bgImage = ImageUtil.loadImage("/GameUI/mainBg.png");
        }
        if (rimImages == null) {
            rimImages = new Image[3];
            for (int i = 0; i < rimImages.length; i++) {
                rimImages[i] = ImageUtil.loadImage("/GameUI/rim_1_" + i
                        + ".png");
            }
        }
        if (digitsImage == null) {
            digitsImage = ImageUtil.loadImage("/GameUI/G_I_4.png");
        }
        if (titleImage == null) {
            titleImage = ImageUtil.loadImage("/GameUI/loadingStr.png");
        }
        if (adornImage == null) {
            adornImage = ImageUtil.loadImage("/GameUI/loadingAdorn.png");
        }
        if (progressImage == null) {
            progressImage = ImageUtil.loadImage("/GameUI/loadingPro.png");
        }
        return antImage != null && rimImages != null && digitsImage != null
                && titleImage != null && adornImage != null
                && progressImage != null;
    }

    /**
     * Drops every image reference so the memory can be reclaimed once loading ends.
     */
    public void releaseImages() {
        if (antImage != null) {
            antImage = null;
        }
        bgImage = null;
        if (rimImages != null) {
            for (int i = 0; i < rimImages.length; i++) {
                rimImages[i] = null;
            }
            rimImages = null;
        }
        if (digitsImage != null) {
            digitsImage = null;
        }
        if (titleImage != null) {
            titleImage = null;
        }
        if (adornImage != null) {
            adornImage = null;
        }
        if (progressImage != null) {
            progressImage = null;
        }
    }

    /**
     * The bar spans maxLen = 240 - 2x - 2 * adorn width, so it fits between the two end pieces.
     * With x 20, an adorn width of 20 and progress 50, maxLen is 160 and the fill is 80 pixels.
     */
    private void drawProgress(Graphics g, int x, int y, int progress) {
        g.setColor(0x990000);
        g.fillRect(x + 15, y + 1, 240 - x * 2 - adornImage.getWidth() * 2, 9);
        g.setColor(0xff6600);
        g.drawLine(x + 14, y + 1, 240 - x - adornImage.getWidth(), y + 1);
        g.drawLine(x + 14, y + 10, 240 - x - adornImage.getWidth(), y + 10);

        g.setColor(0xffff00);
        g.drawLine(x + 14, y + 3, 240 - x - adornImage.getWidth(), y + 3);
        g.drawLine(x + 14, y + 8, 240 - x - adornImage.getWidth(), y + 8);
        int maxLen = 240 - x * 2 - adornImage.getWidth() * 2;
        // The clip limits progressImage to the filled width, and the next line after the draw
        // restores the full 240x320 clip so later drawing is not cut.
        g.setClip(x + 15, y + 3 + 1, maxLen * progress / 100, 4);
        g.drawImage(progressImage, x + 14, y + 4,
                Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
        g.drawImage(adornImage, x, y, Graphics.LEFT | Graphics.TOP);
        // The same end piece is mirrored and anchored at its right edge on 240 - x, matching the
        // left one.
        g.drawRegion(adornImage, 0, 0, adornImage.getWidth(), adornImage
                .getHeight(), Sprite.TRANS_MIRROR, 240 - x, y, Graphics.RIGHT
                | Graphics.TOP);

        // The ant frame is drawn with its bottom on y at the end of the fill, so it walks along
        // the bar as progress grows.
        g.drawRegion(antImage, frameIndex * (antImage.getWidth() / 8), 0,
                antImage.getWidth() / 8, antImage.getHeight(),
                Sprite.TRANS_NONE, x + maxLen * progress / 100, y,
                Graphics.LEFT | Graphics.BOTTOM);
        frameIndex = ++frameIndex >= 8 ? 0 : frameIndex;

        ImageUtil.drawInt(digitsImage, percent, 120, 320 - digitsImage.getHeight()
                * 2, Graphics.TOP | Graphics.VCENTER, 0, 2, 0xf0, 0x140, g);
        // digitsImage is cut into 11 equal cells, and this draws cell index 10 at x 160 beside the
        // number.
        g.drawRegion(digitsImage, 10 * (digitsImage.getWidth() / 11), 0, digitsImage
                .getWidth() / 11, digitsImage.getHeight(), Sprite.TRANS_NONE,
                0xa0, 320 - digitsImage.getHeight() * 2, Graphics.HCENTER
                        | Graphics.TOP);

    }

    /**
     * Edge tiles are counted with integer division, so any remainder of 240 or 320 not divisible
     * by the tile size stays uncovered. Left and right edges use rotated tiles, so they step by
     * the tile width, which is the rotated height.
     */
    private void drawBackground(Graphics g) {

        // 绘制上下边框
        for (int i = 0; i < 240 / this.rimImages[0].getWidth(); i++) {
            g.drawImage(rimImages[0], 0 + i * rimImages[0].getWidth(), 0,
                    Graphics.LEFT | Graphics.TOP);
            g.drawRegion(rimImages[0], 0, 0, rimImages[0].getWidth(),
                    rimImages[0].getHeight(), Sprite.TRANS_ROT180, 0 + i
                            * rimImages[0].getWidth(), 320
                            - rimImages[0].getHeight(), Graphics.LEFT
                            | Graphics.TOP);
        }
        for (int i = 0; i < 320 / this.rimImages[0].getHeight(); i++) {
            // 绘制左右边框
            g.drawRegion(rimImages[0], 0, 0, rimImages[0].getWidth(),
                    rimImages[0].getHeight(), Sprite.TRANS_ROT270, 0, 0 + i
                            * rimImages[0].getWidth(), Graphics.LEFT
                            | Graphics.TOP);
            g.drawRegion(rimImages[0], 0, 0, rimImages[0].getWidth(),
                    rimImages[0].getHeight(), Sprite.TRANS_ROT90, 240
                            - rimImages[0].getHeight(), 0 + i
                            * rimImages[0].getWidth(), Graphics.LEFT
                            | Graphics.TOP);
        }
        // 绘制四个角
        g.drawImage(rimImages[1], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(rimImages[2], 240 - rimImages[2].getWidth(), 0,
                Graphics.LEFT | Graphics.TOP);
        g.drawRegion(rimImages[1], 0, 0, rimImages[1].getWidth(), rimImages[1]
                .getHeight(), Sprite.TRANS_ROT180, 240
                - rimImages[1].getWidth(), 320 - rimImages[1].getHeight(),
                Graphics.LEFT | Graphics.TOP);
        g.drawRegion(rimImages[2], 0, 0, rimImages[2].getWidth(), rimImages[2]
                .getHeight(), Sprite.TRANS_ROT180, 0, 320
                - rimImages[2].getHeight(), Graphics.LEFT | Graphics.TOP);

    }

    /**
     * Both bounds are inclusive. For example (0, 4) takes the absolute value modulo 5 and adds 0,
     * giving 0 to 4.
     */
    public static int randomInt(int lower, int upper) {
        return Math.abs(random.nextInt()) % (upper - lower + 1) + lower;
    }

    public void setNextScreen(BaseScreen nextScreen) {
        this.nextScreen = nextScreen;
    }

    public void paint(Graphics g) {
        // setColor ignores the top byte, so this fills with 0xff9900.
        g.setColor(0xffff9900);
        g.fillRect(0, 0, 240, 320);
        drawBackground(g);
        // Ten copies side by side, starting one image width left of bgOffset, keep the scrolling
        // backdrop across the screen.
        for (int i = 0; i < 10; i++) {
            g.drawImage(bgImage, -bgImage.getWidth() + i * bgImage.getWidth()
                    + bgOffset, 0, Graphics.LEFT | Graphics.TOP);
        }
        // The post-increment compares the old value. With width 100, an offset of 100 becomes 101,
        // and on the next frame 101 > 100 resets it to -100.
        bgOffset = bgOffset++ > bgImage.getWidth() ? -bgImage.getWidth()
                : bgOffset;
        g.drawImage(titleImage, 120, 30, Graphics.HCENTER | Graphics.TOP);
        // Only page 1 of the tip is ever shown.
        drawLines(g, 120, 90, tipText.getPage(1), 0,
                Graphics.HCENTER | Graphics.TOP);
        drawProgress(g, 20, 260, percent);
        update();
        percent++;
    }

    public void keyChanged(int keyCode, boolean repeated) {
        super.keyChanged(keyCode, repeated);
    }

    public void update() {
        // wasActive is held false while loading runs and set true again once percent reaches 100.
        GameCanvas.wasActive = false;
        // Any other kind of next screen gets no progress calls, and percent simply counts on.
        if (nextScreen instanceof MainMenuScreen) {
            ((MainMenuScreen) nextScreen).loadAssets(percent);
        } else if (nextScreen instanceof Rules) {
            ((Rules) nextScreen).onStateChange(Rules.currentLevelId, percent);
        }

        if (percent == 100) {// 加载完成
            GameCanvas.wasActive = true;
            releaseImages();
        }
    }

}
