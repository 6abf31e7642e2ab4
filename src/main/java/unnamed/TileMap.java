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
    public int[] layerOffsetX;
    public int[] layerOffsetY;
    private static boolean enabled=true;

    // 视图缓冲区宽
    private static int viewWidth;

    // 视图缓冲区高
    private static int viewHeight;
    //全局世界
    private GameWorld source = null;
    //分层数据
    private Vector sprites = null;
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

    public void setSource(GameWorld solar) {
        source = solar;
        // 读取背景分层数据
        loadSprites();
    }

    //从全局世界获取背景分层数据
    private void loadSprites() {
        sprites = source.getOverlays();

    }


    //加载背景图片
    public void loadBackground(String s) {
        try {
            background = Image.createImage(s);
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
    public void drawScene(Graphics g, int i, int j) {
        int k = i % viewWidth;
        int l = j % viewHeight;
        int i1 = (i + 240) % viewWidth;
        int j1 = (j + 320) % viewHeight;
        g.setClip(0, 0, viewWidth, viewHeight);
        if (!source.drawFade(g)) {
            int k1 = 240 / background.getWidth();
            if (240 % background.getWidth() != 0)
                k1++;
            for (byte col = 0; col < k1; col++)
                g.drawImage(background, col * background.getWidth(), 0, 20);

            return;
        }
    }

    //绘制瓦片
    private void drawTiles(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        int k1 = 0;
        SpriteSet.CachedSprite worldobj = null;

        if (i < 0)
            i = 0;
        if (j < 0)
            j = 0;
        if (k >= layerWidths[0])
            k = layerWidths[0] - 1;
        if (l >= layerHeights[0])
            l = layerHeights[0] - 1;
        int i2 = (i * 16) % viewWidth;
        int j2 = ((j * 16) % viewHeight) - (j1 < viewHeight ? j1 : j1 % viewHeight);
        g.setColor(0xffffff);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.fillRect(0, 0, viewWidth, viewHeight);
        drawScene(g, i1, j1);
        int k2 = j2;
        for (int l2 = j; l2 <= l; l2++) {
            int i3 = ((i * 16) % viewWidth) - (i1 < viewWidth ? i1 : i1 % viewWidth);
            for (int j3 = i; j3 <= k; j3++) {
                g.setClip(i3, k2, 16, 16);
                for (int k3 = 0; k3 < layerCount; k3++) {
                    int l3 = layerWidths[k3] * l2 + j3;
                    worldobj = (SpriteSet.CachedSprite) sprites.elementAt(k3);
                    int i4 = tileIds[k3][l3] & 0xff;
                    byte transform = 0;
                    if ((i4 & 0x80) != 0)
                        transform |= 2;
                    k1 = i4 & 0x7f;
                    if (k1 == 127)
                        continue;
                    if (k3 != 4)
                        worldobj.drawFrame(g, k1, i3, k2, transform, 0x14);
                }

                i3 += 16;
                if (i3 >= viewWidth)
                    i3 -= viewWidth;
            }

            k2 += 16;
            if (k2 >= viewHeight)
                k2 -= viewHeight;
        }

    }

    //绘制地图
    public void drawMap(Graphics g, int i, int j) {
        int k = i / 16;
        int l = i / 16;
        int i1 = j / 16;
        int j1 = i1 + 20;
        drawTiles(g, k, i1, l + 15, j1, i, j);
    }
}
