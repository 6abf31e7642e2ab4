/*
 * Keeps a lazily filled static cache of images with one slot per entry of imageNames, addressed by
 * that entry's index. Slots stay null until loadImage succeeds or after unloadImage, and getImage
 * and drawImage handle that by returning null or drawing nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank {
    public static final String imageNames[] = {
            "diaoxue",
            "diaoxueshuzi",
            "jingyanzhi",
            "jingyanzhi_shu",
            "shanbi",
            "shijie",
            "ShowKey5"
    };
    public static Image images[];

    public ImageBank() {
    }

    public static void loadImage(int i) {
        // A loaded slot is kept, and a failed load leaves it null, so a later call tries again.
        if (images[i] == null)
            try {
                images[i] = Image.createImage("/" + imageNames[i] + ".img");
            } catch (IOException ioexception) {
                System.out.println("Load IMGID=" + i);
                ioexception.printStackTrace();
            }
    }

    public static void unloadImage(int i) {
        images[i] = null;
    }

    public static Image getImage(int i) {
        if (images[i] != null)
            return images[i];
        else
            return null;
    }

    public static void drawImage(int i, Graphics g, int x, int y, int anchor) {
        if (images[i] != null)
            g.drawImage(images[i], x, y, anchor);

    }

    static {
        images = new Image[imageNames.length];
    }
}
