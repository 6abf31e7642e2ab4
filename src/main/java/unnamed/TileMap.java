/*
 * Draws a scrolling map of 16-pixel tiles from five stacked layers into a 256x336 view, with a
 * background image underneath. setWorld must run before drawing because it takes the per-layer
 * tilesets from the world, and the background, layerWidths, layerHeights and tileIds must also be
 * set first. drawMap turns the scroll position into a tile range. drawTiles then clears the view,
 * draws the background, and draws each cell's layers bottom to top, wrapping positions at the view
 * edges.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    // 游戏背景层数 - 固定为5层
    private static int layerCount=5;
    // 每层宽度（地块数）
    public int[] layerWidths;
    // 每层高度（地块数）
    public int[] layerHeights;


    // 每层的地块数据：低7位为地块序号，最高位表示水平翻转
    public byte[][] tileIds;
    public byte[][] tileFlags;
    public int[] layerIndices;
    public int[] tileAttributes;
    public int[] layerPixelWidths;
    public int[] layerPixelHeights;
    private static boolean enabled=true;

    // 视图缓冲区宽
    private static int viewWidth;

    // 视图缓冲区高
    private static int viewHeight;
    //全局世界
    private GameWorld world = null;
    //分层数据
    private Vector tilesets = null;
    //游戏背景图
    private Image background = null;
    // 背景图宽
    private int imageWidth;
    // 背景图高
    private  int imageHeight;


    public TileMap() {
        //设置游戏视图的宽和高
        setViewSize();
    }

    public void setWorld(GameWorld world) {
        this.world = world;
        // 读取背景分层数据
        loadTilesets();
    }

    //从全局世界获取背景分层数据
    private void loadTilesets() {
        tilesets = world.getTilesets();

    }


    //加载背景图片
    public void loadBackground(String path) {
        try {
            background = Image.createImage(path);
            imageWidth = background.getWidth();
            imageHeight = background.getHeight();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    //设置游戏视图的宽和高
    private void setViewSize() {
        viewWidth = 256;
        viewHeight = 336;
    }

    //清除
    public void clearLayers() {
        tileIds = null;
        tileFlags = null;
        layerIndices = null;
        tileAttributes = null;
    }

    //绘制背景
    public void drawBackground(Graphics g, int viewX, int viewY) {
        g.setClip(0, 0, viewWidth, viewHeight);
        // The background is tiled only when the world's drawFade returns false.
        if (!world.drawFade(g)) {
            // Counts the copies needed to span 240 pixels, rounded up: a 100-pixel image gives 2,
            // plus 1 for the remainder.
            int count = 240 / background.getWidth();
            if (240 % background.getWidth() != 0)
                count++;
            for (byte col = 0; col < count; col++)
                g.drawImage(background, col * background.getWidth(), 0, 20);

            return;
        }
    }

    //绘制瓦片
    private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow, int viewX, int viewY) {
        int tile = 0;
        SpriteSet.CachedSprite tileset = null;

        if (startCol < 0)
            startCol = 0;
        if (startRow < 0)
            startRow = 0;
        // The end bounds are clamped against layer 0's size only.
        if (endCol >= layerWidths[0])
            endCol = layerWidths[0] - 1;
        if (endRow >= layerHeights[0])
            endRow = layerHeights[0] - 1;
        // Gives the screen y of the first row: the row's pixel position minus the scroll, both
        // taken modulo viewHeight. viewY 40 gives startRow 2 and startY 32 - 40 = -8, so the top
        // row is partly hidden.
        int startY = ((startRow * 16) % viewHeight) - (viewY < viewHeight ? viewY : viewY % viewHeight);
        g.setColor(0xffffff);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.fillRect(0, 0, viewWidth, viewHeight);
        drawBackground(g, viewX, viewY);
        int y = startY;
        for (int row = startRow; row <= endRow; row++) {
            int x = ((startCol * 16) % viewWidth) - (viewX < viewWidth ? viewX : viewX % viewWidth);
            for (int col = startCol; col <= endCol; col++) {
                g.setClip(x, y, 16, 16);
                for (int layer = 0; layer < layerCount; layer++) {
                    int index = layerWidths[layer] * row + col;
                    tileset = (SpriteSet.CachedSprite) tilesets.elementAt(layer);
                    // Masking reads the signed byte as 0..255 so the high bit can be tested.
                    int cell = tileIds[layer][index] & 0xff;
                    byte transform = 0;
                    // A set high bit requests transform 2, which is MIDP's TRANS_MIRROR.
                    if ((cell & 0x80) != 0)
                        transform |= 2;
                    tile = cell & 0x7f;
                    // Tile number 127 draws nothing for this layer.
                    if (tile == 127)
                        continue;
                    // Layer 4 is read but never drawn.
                    if (layer != 4)
                        tileset.drawFrame(g, tile, x, y, transform, 0x14);
                }

                x += 16;
                // Positions wrap back by the view size, matching the modulo used for the start
                // offsets.
                if (x >= viewWidth)
                    x -= viewWidth;
            }

            y += 16;
            if (y >= viewHeight)
                y -= viewHeight;
        }

    }

    //绘制地图
    public void drawMap(Graphics g, int viewX, int viewY) {
        int startCol = viewX / 16;
        int startRow = viewY / 16;
        // Covers 16 columns and 21 rows from the top-left visible tile; viewX 40 starts at column
        // 2 and ends at column 17.
        int endRow = startRow + 20;
        drawTiles(g, startCol, startRow, startCol + 15, endRow, viewX, viewY);
    }
}
