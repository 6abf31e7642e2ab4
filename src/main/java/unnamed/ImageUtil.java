/*
 * Static MIDP drawing helpers: loading images, rebuilding an image's ARGB pixels with a new alpha,
 * filling translucent rectangles, drawing numbers from a strip of digit glyphs, and painting
 * outlined text and framed panels from a single corner image. drawInt and drawLong store their end
 * position in cursorX and reset the clip to the full area, so callers that set their own clip must
 * set it again. Several helpers also leave the Graphics colour changed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {

    public ImageUtil() {
    }

    /**
     * Returns null instead of throwing when the image cannot be created, so callers must check the
     * result.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception exception) {
            System.out.println("CanNotCreateImage:" + path);
            exception.printStackTrace();
        }
        return image;
    }

    public static int[] getPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int pixels[] = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    public static Image createRgbImage(int pixels[], int width, int height) {
        Image image = Image.createRGBImage(pixels, width, height, true);
        return image;

    }

    public static Image applyAlpha(Image image, int alpha) {
        if (alpha < 0 || alpha > 255)
            return image;
        int width = image.getWidth();
        int height = image.getHeight();
        int pixels[] = getPixels(image);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = withAlpha(pixels[i], alpha);
        }

        return createRgbImage(pixels, width, height);
    }

    public static int withAlpha(int color, int alpha) {
        // Fully transparent pixels keep alpha zero, so holes in a sprite stay invisible. Any other
        // pixel gets its alpha byte replaced, so 0x80FF0000 with alpha 0x40 becomes 0x40FF0000.
        if ((color & 0xff000000) == 0)
            return color;
        else
            return color & 0xffffff | Math.max(0, Math.min(255, alpha)) << 24;
    }

    public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0)
            return;
        // Opaque colours go straight to fillRect, an alpha of zero draws nothing, and anything in
        // between needs a per-pixel ARGB buffer drawn by drawRGB with alpha processing.
        if ((color & 0xff000000) == 0xff000000) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
            return;
        }
        if ((color & 0xff000000) == 0) {
            return;
        } else {
            int pixels[] = new int[w * h];
            pixels[0] = color;
            int chunk;
            // Fills the buffer by doubling: each pass copies the already filled prefix onto the
            // next part. For 6 pixels the copies are 1, 2, then 2 (capped from 4), so only three
            // arraycopy calls are made.
            for (int filled = 1; filled < pixels.length; filled += chunk) {
                chunk = filled;
                if (filled + chunk > pixels.length)
                    chunk = pixels.length - filled;
                System.arraycopy(pixels, 0, pixels, filled, chunk);
            }

            g.drawRGB(pixels, 0, w, x, y, w, h, true);

            return;
        }
    }

    public static void drawInt(Image img, int value, int x, int y, int charW, int space, int align, int areaW, int areaH, Graphics g) {
        // img is read as a horizontal strip of digit glyphs, each charW wide, with 0 at the left.
        // Each digit is shown by clipping to one cell and drawing the strip shifted left by digit
        // * charW. For digit 3, charW 8 and x 100, the strip is drawn at 76, so the clip 100..107
        // shows strip pixels 24..31.
        int i = charW;
        int charH = img.getHeight();
        String strValue = Integer.toString(value);
        // Align 0 writes left to right from x, 1 writes right to left so the last digit ends at x,
        // and 2 centres the number on x.
        if (align == 0) {
            for (int k = 0; k < strValue.length(); k++) {
                int digit = strValue.charAt(k) - 48;
                g.setClip(x, y, i, charH);
                g.drawImage(img, x + digit * -i, y, 0);
                x += i + space;
            }
        } else if (align == 1) {
            for (int k = strValue.length() - 1; k >= 0; k--) {
                x -= i;
                int digit = strValue.charAt(k) - 48;
                g.setClip(x, y, i, charH);
                g.drawImage(img, x + digit * -i, y, 0);
                x -= space;
            }

        } else if (align == 2) {
            // The centring shift counts glyph widths only, not spacing: "42" with charW 10 moves x
            // left by 10.
            x -= (strValue.length() * i) / 2;
            for (int k = 0; k < strValue.length(); k++) {
                int digit = strValue.charAt(k) - 48;
                g.setClip(x, y, i, charH);
                g.drawImage(img, x + digit * -i, y, 0);
                x += i + space;
            }

        }
        // cursorX then holds the next free x for left-aligned and centred text, or the left edge
        // minus space for right-aligned text.
        cursorX = x;
        g.setClip(0, 0, areaW, areaH);
    }

    public static void drawLong(Image img, long value, int x, int y, int charW, int space, int align, int areaW, int areaH, Graphics g) {
        // Uses the same glyph-strip layout and alignment rules as drawInt, applied to long values.
        int i = charW;
        int charH = img.getHeight();
        String strValue = Long.toString(value);
        if (align == 0) {
            for (int k = 0; k < strValue.length(); k++) {
                int digit = strValue.charAt(k) - 48;
                g.setClip(x, y, i, charH);
                g.drawImage(img, x + digit * -i, y, 0);
                x += i + space;
            }
        } else if (align == 1) {
            for (int k = strValue.length() - 1; k >= 0; k--) {
                x -= i;
                int digit = strValue.charAt(k) - 48;
                g.setClip(x, y, i, charH);
                g.drawImage(img, x + digit * -i, y, 0);
                x -= space;
            }

        } else if (align == 2) {
            x -= (strValue.length() * i) / 2;
            for (int k = 0; k < strValue.length(); k++) {
                int digit = strValue.charAt(k) - 48;
                g.setClip(x, y, i, charH);
                g.drawImage(img, x + digit * -i, y, 0);
                x += i + space;
            }

        }
        cursorX = x;
        g.setClip(0, 0, areaW, areaH);
    }


    public static void drawEdgeStrips(Graphics g, Image image, int rowCount, int rowHeight, int leftRow, int rightRow, int areaW, int areaH) {
        if (image != null) {
            // The image is split into rowCount equal horizontal bands, and leftRow or rightRow
            // picks one by 1-based number, with 0 meaning none. For an 80-pixel image and rowCount
            // 4, row 2 starts at y 20. Anchor 33 (BOTTOM|HCENTER) centres each band 12 pixels in
            // from its side, with the band's bottom on areaH - 1.
            int height = image.getHeight() / rowCount;
            if (leftRow != 0) {
                g.drawRegion(image, 0, (leftRow - 1) * height, image.getWidth(), height, 0, 12, areaH - 1, 33);
            }
            if (rightRow != 0) {
                g.drawRegion(image, 0, (rightRow - 1) * height, image.getWidth(), height, 0, areaW - 12, areaH - 1, 33);
            }
        }
    }


    public static void drawOutlinedString(String str, Graphics g, int x, int y, int anchor, int mainColor, int outlineColor) {
        // Outline copies at the four one-pixel offsets go down first, so the main-coloured string
        // drawn last covers their centre.
        g.setColor(outlineColor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.setColor(mainColor);
        g.drawString(str, x, y, anchor);
    }

    public static void drawPanelFrame(Graphics g, Image image, int x, int y, int w, int h) {
        if (image != null) {
            g.setColor(16737792);
            // The interior is filled first, so the corner pieces and border lines drawn afterwards
            // sit on top of it.
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            g.drawImage(image, x, y, 20);
            // The corner image is the top-left piece. The other three corners reuse it through
            // MIDP transforms 5 (rotate 90), 6 (rotate 270) and 3 (rotate 180), each anchored
            // top-left (20) at that corner's offset.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 5, x + w - image.getWidth(), y, 20);
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 6, x, y + h - image.getHeight(), 20);
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x + w - image.getWidth(), y + h - image.getHeight(), 20);

            g.setColor(6684672);
            // The border lines stop one pixel short of each end, so they do not overdraw the
            // outermost corner pixels.
            g.drawLine(x + 1, y, x + w - 2, y);
            g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
            g.drawLine(x, y + 1, x, y + h - 2);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        }
    }

    public static void drawHighlightFrame(Graphics g, Image image, int x, int y, int w, int h) {
        if (image != null) {
            int i = 1;

            // Draws an outer and an inner line in one colour on each side, then fills the
            // one-pixel gap between them with a second colour, giving a two-tone border before the
            // corners are overlaid.
            g.setColor(16776960);
            g.drawLine(x + 2, y, x + w - 2, y);
            g.drawLine(x + 2, y + h - i, x + w - 2, y + h - i);
            g.drawLine(x, y + 2, x, y + h - 2);
            g.drawLine(x + w - i, y + 2, x + w - i, y + h - 2);
            g.drawLine(x + 2, y + i + 1, x + w - 2, y + i + 1);
            g.drawLine(x + 2, y + h - i - 1 - 1, x + w - 2, y + h - i - 1 - 1);
            g.drawLine(x + i + 1, y + 2, x + i + 1, y + h - 2);
            g.drawLine(x + w - i - 1 - 1, y + 2, x + w - i - 1 - 1, y + h - 2);

            g.setColor(16737792);
            g.drawLine(x + 2, y + 1, x + w - 2, y + 1);
            g.drawLine(x + 2, y + h - i - 1, x + w - 2, y + h - i - 1);
            g.drawLine(x + 1, y + 2, x + 1, y + h - 2);
            g.drawLine(x + w - i - 1, y + 2, x + w - i - 1, y + h - 2);


            g.drawImage(image, x, y, 20);
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 5, x + w - image.getWidth(), y, 20);
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 6, x, y + h - image.getHeight(), 20);
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x + w - image.getWidth(), y + h - image.getHeight(), 20);
            g.setColor(558799);
        }
    }

    // x position reached after the last drawn number
    public static int cursorX;
}
