/*
 * Loads sprite definitions and palette-indexed images from packed binary resources and draws them.
 * loadEntries reads a table of SpriteEntry records, each holding image regions, frame part lists,
 * collision boxes, animation sequences and motion offsets. loadSprite then attaches a
 * CachedSprite, which decodes raw or run-length pixel data into Images. Drawing goes from entry to
 * parts to regions to cached frame images, using GameWorld's view offset and a 240x320 clip. The
 * query methods read this loaded data, so loadEntries must run before any of them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet
{
  public ScreenManager manager = null;
    // 初始化Data
    private int[] entryIds;
    /**
     * One 64-bit value per entry, read from the header next to each flag byte; this class only
     * stores it.
     */
    public long[] levelMasks;
    /**
     * Header byte per entry. Bit 0x80 marks an entry that reuses an earlier SpriteEntry, whose
     * index is in the low seven bits.
     */
    private byte[] entryFlags;
    private SpriteEntry[] entries;
    private CachedSprite[] cachedSprites;






    /**
     * Reads the table in two passes: first every flag and level mask, then every entry body in the
     * same order. Any exception ends loading silently and leaves the later slots null.
     */
    public void loadEntries(String resourcePath)
    {

        try {
            DataInputStream dataInputStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            int entryCount = dataInputStream.readUnsignedShort();
            // 读取头文件
            this.entryFlags = new byte[entryCount];
            this.levelMasks = new long[entryCount];
            for (int i = 0; i < entryCount; i++) {
                this.entryFlags[i] = dataInputStream.readByte();
                this.levelMasks[i] = dataInputStream.readLong();
            }
            this.entries = new SpriteEntry[entryCount];
            this.cachedSprites = new CachedSprite[entryCount];
            this.entryIds = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                // A shared slot points at the same SpriteEntry object as the referenced one, so
                // that index must be lower than i or the slot gets null. For example, flag 0x83
                // makes slot i reuse entry 3 and read only its own id.
                if ((this.entryFlags[i] & 0x80) != 0) {
                    // 引用已读取的条目
                    this.entries[i] = this.entries[(this.entryFlags[i] & 0x7F)];
                    this.entryIds[i] = dataInputStream.readInt();
                } else {
                    // 跳过未使用的字段
                    dataInputStream.readUnsignedShort();
                    SpriteEntry entry = new SpriteEntry();
                    this.entries[i] = entry;

                    entry.load(dataInputStream, i);
                    this.entryIds[i] = entry.id;
                }
            }
            dataInputStream.close();
            dataInputStream = null;
        } catch (Exception e) {
        }
    }


    /**
     * Creates an entry's CachedSprite only once. Linking it into the entry makes
     * SpriteEntry.drawFrame use cached images. setupCache(0, 0) decodes every frame with palette 0
     * at once, and clearData then drops the raw data, so nothing is left for later decoding.
     * Entries that share a SpriteEntry see the same link.
     */
    public void loadSprite(int entryId, String path) {
        if (this.cachedSprites[entryId] == null) {
            this.cachedSprites[entryId] = new CachedSprite();
            this.entries[entryId].sprite = this.cachedSprites[entryId];
            this.cachedSprites[entryId].load(path);
            this.cachedSprites[entryId].setupCache(0, 0);
            this.cachedSprites[entryId].clearData();
        }
    }
    // 载入单个图像资源
    public CachedSprite createSprite(String path, int groupId, int typeId) {
        // Same decode-everything-then-drop sequence as loadSprite, but the sprite goes to the
        // caller and is not stored here, so release does not free it.
        CachedSprite sprite = new CachedSprite();
        sprite.groupId = groupId;
        sprite.typeId = typeId;
        sprite.load(path);
        sprite.setupCache(0, 0);
        sprite.clearData();
        return sprite;
    }

    /**
     * Releases every cached sprite and clears every entry slot. levelMasks and entryIds are kept,
     * and the arrays must already exist, so loadEntries has to have run.
     */
    public void release() {
        for (int i = 0; i < this.cachedSprites.length; i++) {
            if (this.cachedSprites[i] != null) {
                this.cachedSprites[i].release();
                this.cachedSprites[i] = null;
            }
        }
        for (int i = 0; i < this.entries.length; i++) {
            if (this.entries[i] != null) {
                this.entries[i] = null;
            }
        }
    }


    /**
     * Draws one frame group of an entry at world position x,y with palette 0. The view offset is
     * subtracted here so the parts are placed in screen coordinates. frame indexes partStart, not
     * a sequence.
     */
    public void drawEntry(Graphics g, int entryId, int frame, int x, int y, boolean mirror, boolean flipY) {
        SpriteEntry entry = this.entries[entryId];


        entry.drawFrame(g, 0, frame, (x - GameWorld.viewX), (y - GameWorld.viewY), mirror, flipY);
    }

    // 获取图片偏移
    public int[] getFrameInfo(int entryId, int seq, int frameIndex) {
        // Each frame in a sequence is two bytes forming a 16-bit value, split into its top 11 bits
        // and its low 5 bits. For example, bytes 0x01 and 0x45 give 325, so res is {10, 5}. The
        // first byte keeps its sign, so a negative byte gives a negative res[0]. On a bad index
        // the error is printed and {0, 0} is returned.
        int[] res = new int[2];
        try {
            int packed = (this.entries[entryId].frameData[seq][(frameIndex << 1)] << 8) + (this.entries[entryId].frameData[seq][(frameIndex << 1) + 1] & 0xFF);
            res[0] = (packed >> 5);
            res[1] = (packed & 0x1F);
            return res;
        } catch (Exception e) {

            e.printStackTrace();
            System.out.println("getFrameInfo_Error:" + e.toString());
        }
        return res;
    }

    /**
     * Returns how many frames one sequence has. It prints the indices and returns 0 when either
     * index is out of range or the entry is missing.
     */
    public int getSequenceLength(int entryId, int seq) {
        try {
            return this.entries[entryId].frameLengths[seq];
        } catch (Exception e) {
            System.out.println("Error:" + entryId + "/" + seq);
        }
        return 0;
    }

    // 获取偏移
    public int[] getMotion(int entryId, int seq, boolean mirror) {
        // Looks up the sequence's motion record and returns its four values with the low 8 bits
        // shifted away, so 0x0300 gives 3 and -512 gives -2. Mirroring negates only the two x
        // values. Unlike the other getters, bad indices are not caught here.
        int[] res = new int[4];

        byte index = this.entries[entryId].motionIds[seq];

        int X1 = this.entries[entryId].motions[(index << 2)] >> 8;

        int Y1 = this.entries[entryId].motions[(index << 2) + 1] >> 8;
        int X2 = this.entries[entryId].motions[(index << 2) + 2] >> 8;
        int Y2 = this.entries[entryId].motions[(index << 2) + 3] >> 8;

        if (mirror) {
            X1 = -X1;
            X2 = -X2;
        }

        res[0] = X1;
        res[1] = Y1;
        res[2] = X2;
        res[3] = Y2;
        return res;
    }



    /**
     * Fills outBox with one of two boxes stored for the sprite's current frame group. There are
     * eight shorts per group: boxGroup 0 takes the first four and any other value the second four.
     * Mirroring swaps and negates the horizontal edges, so {-3, y1, 5, y2} becomes {-5, y1, 3,
     * y2}, and flipping does the same for the vertical edges. The box is then moved by the sprite
     * position, and outBox is returned even if an exception stopped the work part way.
     */
    public short[] getFrameBox(Sprite sprite, int boxGroup, short[] outBox) {
        int startIndex = sprite.loadFrameIndex();
        startIndex <<= 3;
        try {
            System.arraycopy(this.entries[sprite.getType()].boxes,
                    startIndex + (boxGroup == 0 ? 0 : 4), outBox, 0, 4);
            if (sprite.isMirrored()) {
                short left = outBox[0];
                outBox[0] = ((short) -outBox[2]);
                outBox[2] = ((short) -left);
            }
            if (sprite.isFlipped()) {
                short top = outBox[1];
                outBox[1] = ((short) -outBox[3]);
                outBox[3] = ((short) -top);
            }
            DataUtil.translateBox(outBox, sprite.posX, sprite.posY);
        } catch (Exception e) {

            System.out.println("获取框：" + e.toString());
        }
        return outBox;
    }

    /**
     * One sprite definition with flat arrays: four shorts per region, eight shorts per box group,
     * four bytes per part and four shorts per motion.
     */
    public class SpriteEntry {

        public final SpriteSet owner;
        private Image image;
        public short[] regions;
        public short[] boxes;
        public byte[] partCounts;
        public short[] partStart;
        public byte[] parts;

        public byte[] frameLengths;

        public byte[][] frameData;
        public byte[] motionIds;


        public short[] motions;
        public CachedSprite sprite;
        public int sequenceCount = 0;

        public int id;
        public int extra = -1;


        public SpriteEntry() {
            this.owner = SpriteSet.this;
        }

        /**
         * Reads in a fixed order that must match the resource: id, extra, regions, frame groups
         * with their parts and boxes, sequences, then motions.
         */
        public void load(DataInputStream dataInputStream, int index) throws Exception {
            this.id = DataUtil.readInt(dataInputStream);

            this.extra = DataUtil.readUShort(dataInputStream);

            int regionCount = DataUtil.readUShort(dataInputStream);
            this.regions = new short[(regionCount << 2)];
            for (int i = 0; i < regionCount; i++) {
                for (int j = 0; j < 4; j++) {
                    this.regions[(i << 2) + j] = DataUtil.readShort(dataInputStream);
                }
            }
            int groupCount = DataUtil.readUShort(dataInputStream);
            this.boxes = new short[(groupCount << 3)];
            this.partCounts = new byte[groupCount];
            this.partStart = new short[groupCount];
            // offset counts parts across all groups so each group's parts sit next to each other.
            // For example, part counts 2 and 3 give partStart 0 and 2, covering bytes 0-7 and
            // 8-19.
            short offset = 0;

            int totalParts = DataUtil.readUShort(dataInputStream);
            this.parts = new byte[(totalParts << 2)];

            for (int i = 0; i < groupCount; i++) {

                byte flag = DataUtil.readByte(dataInputStream);//箱体的flag
                byte partCount = DataUtil.readByte(dataInputStream);//部件个数

                this.partCounts[i] = partCount;
                this.partStart[i] = offset;


                int partPos = offset << 2;

                offset += partCount;

                int bytesLeft = partCount << 2;
                while (--bytesLeft >= 0) {
                    this.parts[(partPos++)] = DataUtil.readRawByte(dataInputStream);
                }


                // Bit 0x80 of the group flag supplies the first box and bit 0x40 the second, one
                // byte per edge. A box that is absent keeps its zeros.
                if ((flag & 0x80) != 0) {
                    this.boxes[(i * 8)] = DataUtil.readRawByte(dataInputStream);
                    this.boxes[(1 + i * 8)] = DataUtil.readRawByte(dataInputStream);
                    this.boxes[(2 + i * 8)] = DataUtil.readRawByte(dataInputStream);
                    this.boxes[(3 + i * 8)] = DataUtil.readRawByte(dataInputStream);
                }
                if ((flag & 0x40) != 0) {
                    this.boxes[(4 + i * 8)] = DataUtil.readRawByte(dataInputStream);
                    this.boxes[(5 + i * 8)] = DataUtil.readRawByte(dataInputStream);
                    this.boxes[(6 + i * 8)] = DataUtil.readRawByte(dataInputStream);
                    this.boxes[(7 + i * 8)] = DataUtil.readRawByte(dataInputStream);
                }
            }

            int numSequences = this.sequenceCount = DataUtil.readUShort(dataInputStream);

            this.frameLengths = new byte[numSequences];
            this.frameData = new byte[numSequences][];
            this.motionIds = new byte[numSequences];


            // Each sequence is a length byte, two bytes per frame and a motion index. A failure
            // inside the inner try leaves that motion index at 0, and loading goes on with the
            // next sequence.
            for (int i = 0; i < numSequences; i++) {
                byte length = DataUtil.readByte(dataInputStream);
                this.frameLengths[i] = length;
                this.frameData[i] = new byte[(length << 1)];
                try {
                    DataUtil.readFully(dataInputStream, this.frameData[i], 0, this.frameData[i].length);
                    this.motionIds[i] = DataUtil.readByte(dataInputStream);
                } catch (Exception exception) {
                    // 读取失败时保留默认值
                }
            }

            int motionCount = DataUtil.readByte(dataInputStream);
            // The stored count is one less than the number of motion records, so a stored 0 means
            // one record.
            this.motions = new short[++motionCount << 2];
            for (int i = 0; i < motionCount; i++) {
                this.motions[(i << 2)] = DataUtil.readShort(dataInputStream);
                this.motions[(i << 2) + 1] = DataUtil.readShort(dataInputStream);
                this.motions[(i << 2) + 2] = DataUtil.readShort(dataInputStream);
                this.motions[(i << 2) + 3] = DataUtil.readShort(dataInputStream);
            }
        }

        /**
         * Draws every part of frame group frame. Each part's four bytes hold a 14-bit region
         * number, a 2-bit transform, and signed x and y offsets from baseX, baseY. Transform
         * values 0 to 3 match the MIDP Sprite constants: bit 0x2 mirrors horizontally and bit 0x1
         * flips vertically. Anchor 20 is TOP|LEFT.
         */
        public void drawFrame(Graphics g, int palette, int frame, int baseX, int baseY, boolean mirror, boolean flipY) {
            byte[] parts = this.parts;
            int end = (this.partStart[frame] << 2) + (this.partCounts[frame] << 2);
            int index;
            for (int i = this.partStart[frame] << 2; i < end; i += 4) {
                int tr = ((parts[(i + 1)] & 0xFF) >> 6);
                // index is the region number times four, pointing to the region's four shorts. For
                // example, bytes 0x05 and 0x81 give transform 2, region 261 and index 1044.
                index = ((parts[i] & 0xFF) + ((parts[(i + 1)] & 0x3F) << 8) << 2);
                short sx = this.regions[(index)];
                short sy = this.regions[(index + 1)];
                short w = this.regions[(index + 2)];
                short h = this.regions[(index + 3)];
                int x = baseX;
                int y = baseY;
                int tx;
                // Mirroring reflects the offset about baseX and toggles the horizontal bit. A
                // mirrored part then ends at its reference point instead of starting there, which
                // is why w is subtracted below.
                if (mirror) {
                    x -= parts[(i + 2)];
                    tx = x;
                    tr ^= 0x2;
                } else {
                    tx = x + parts[(i + 2)];
                }
                int ty;
                if (flipY) {
                    y -= parts[(i + 3)];
                    ty = y;
                    tr ^= 0x1;
                } else {
                    ty = y + parts[(i + 3)];
                }
                if ((tr & 0x2) != 0) {
                    tx -= w;
                }
                if ((tr & 0x1) != 0) {
                    ty -= h;
                }
                int left = tx;
                int top = ty;
                int right = tx + w;
                int bottom = ty + h;
                // 裁剪到 240x320 屏幕范围
                if (right > 240) {
                    right = 240;
                }
                if (bottom > 320) {
                    bottom = 320;
                }
                if ((right > 0) && (bottom > 0) && (right - left > 0) && (bottom - top > 0)) {
                    g.setClip(left, top, right - left, bottom - top);

                    // With a CachedSprite attached, the region number is used as its frame index,
                    // and palette picks the cached image set.
                    if (this.sprite != null) {
                        this.sprite.setPalette(palette);
                        this.sprite.drawFrame(g, (index >> 2), tx, ty, tr, 20);
                    } else {
                        try {
                            g.drawRegion(this.image, sx, sy, w, h, tr, tx, ty, 20);
                        } catch (Exception e) {

                        }
                    }
                    // Resetting the clip to the full screen after each part keeps one part's clip
                    // from affecting later drawing.
                    g.setClip(0, 0, 240, 320);
                }
            }
        }
    }

    /**
     * Holds one palette-indexed image resource: raw pixel bytes, palettes and per-frame offsets.
     * These are decoded into Images that are cached per frame and palette at slot frame +
     * frameCount * palette.
     */
    public class CachedSprite {

        public final SpriteSet owner;

        public Image image;
        public byte[] pixelData;
        private int[] pixels;
        public int[] frameOffsets;
        public int[][] palettes;
        public int paletteIndex;
        public Image[] frameImages;
        public int[] ringKeys;
        public int ringPos;
        public int ringSize;

        public int flags;
        public int depthShift;
        public int depthMask;
        public byte[] frameSizes;
        public int curWidth;
        private int fixedWidth;
        public int curHeight;
        private int fixedHeight;

        private int frameCount;
        public int groupId;
        public int typeId;
        private int[] pixelBuffer;

        {
            // Frames of up to 2048 pixels decode into this reused buffer; larger frames get a new
            // array each time.
            this.pixelBuffer = new int[2048];

            // -1 means no palette is chosen, and drawFrame draws nothing until setPalette sets
            // one.
            this.paletteIndex = -1;

            this.groupId = 0;
            this.typeId = 0;
        }

        public CachedSprite() {
            this.owner = SpriteSet.this;
        }

        /**
         * A failure while reading is printed and leaves any fields readData had not yet set.
         */
        public void load(String path) {
            try {
                DataInputStream stream = new DataInputStream((getClass()).getResourceAsStream(path));


                readData(stream);
                stream.close();
                stream = null;

            } catch (Exception e) {
                e.printStackTrace();

            }
            System.gc();
        }

        /**
         * Stream order is: flags, the readPalettes block, optional frame sizes, then per-frame
         * data lengths. Flag 0x80000 supplies frameCount and a width/height byte pair per frame.
         * Flag 0x400 means every frame has the fixed size and one byte per pixel.
         */
        private void readData(DataInputStream stream) {
            try {
                this.flags = DataUtil.readInt(stream);


                readPalettes(stream);


                if ((this.flags & 0x80000) != 0) {
                    this.frameCount = DataUtil.readUShort(stream);

                    this.frameSizes = new byte[this.frameCount << 1];
                    DataUtil.readFully(stream, this.frameSizes, 0, this.frameSizes.length);
                }


                this.frameOffsets = new int[this.frameCount];
                int offset = 0;
                // Offsets are running sums. Fixed-size frames advance by width*height without
                // reading. Other frames read their length as an unsigned byte, or as a short when
                // flag 0x200000 is set; for example, lengths 10 and 6 give offsets 0, 10, 16.
                for (int i = 0; i < this.frameCount; i++) {
                    this.frameOffsets[i] = offset;

                    if ((this.flags & 0x400) != 0) {
                        offset += this.fixedWidth * this.fixedHeight;
                    } else {
                        if ((this.flags & 0x200000) == 0) {
                            offset += DataUtil.readRawByte(stream) & 0xFF;
                        } else {
                            offset += DataUtil.readShort(stream);
                        }
                    }
                }
                setPalette(0);
            } catch (Exception e) {

            }
            System.gc();
        }

        // 获取当前帧大小
        private void setFrameSize(int currentFrame) {
            // Width and height come from the fixed size or from the frame's pair in frameSizes,
            // each read unsigned, 0 to 255.
            if ((this.flags & 0x400) != 0) {
                this.curWidth = this.fixedWidth;
                this.curHeight = this.fixedHeight;
            } else {
                currentFrame <<= 1;

                this.curWidth = (this.frameSizes[currentFrame] & 0xFF);
                this.curHeight = (this.frameSizes[(currentFrame + 1)] & 0xFF);
            }

        }

        // 释放资源
        public void release() {
            this.pixelData = null;
            this.frameOffsets = null;
            this.palettes = null;
            this.paletteIndex = -1;
            clearCache();
            this.frameSizes = null;
        }

        /**
         * Drops only the decoding inputs and keeps frameImages and frameSizes, so frames already
         * cached can still be drawn.
         */
        public void clearData() {
            this.pixelData = null;
            this.frameOffsets = null;
            this.palettes = null;
        }

        /**
         * Writes size ARGB values from the current palette, starting at the frame's offset.
         * Fixed-size data maps one byte to one pixel. Otherwise each byte is a run: its top bits
         * give the length minus one and its low bits the palette index, so with depthShift 5 the
         * byte 0x47 writes entry 7 three times.
         */
        private void decodeFrame(int imgFrame, int size) {
            int i = 0;
            if (size > 2048)
                this.pixels = new int[size];
            else {
                this.pixels = this.pixelBuffer;
            }

            int[] pal = this.palettes[this.paletteIndex];
            int j = this.frameOffsets[imgFrame];
            try {
                if ((this.flags & 0x400) != 0) {
                    i--;
                    j--;
                    while (++i < size) {
                        this.pixels[i] = pal[(this.pixelData[(++j)] & 0xFF)];
                    }
                } else {
                    // 游程编码：高位为重复次数，低位为调色板索引
                    while (i < size) {
                        int k = ((this.pixelData[j] & 0xFF) >> this.depthShift) + 1;
                        int p = pal[(this.pixelData[(j++)] & this.depthMask)];
                        while (--k >= 0)
                            this.pixels[(i++)] = p;
                    }
                }
            } catch (Exception e) {

            }
        }

        // 设置调色板
        public boolean setPalette(int index) {
            // Only records the index, which is not range-checked. The palette takes effect at the
            // next decode.
            this.paletteIndex = index;

            return true;
        }

        private void readPalettes(DataInputStream stream) {
            try {
                if ((this.flags & 0x400) != 0) {
                    this.fixedWidth = (DataUtil.readRawByte(stream) & 0xFF);
                    this.fixedHeight = (DataUtil.readRawByte(stream) & 0xFF);
                    this.frameCount = DataUtil.readUShort(stream);
                } else {
                    this.depthShift = (DataUtil.readRawByte(stream) & 0xFF);
                    // The low depthShift bits hold the palette index and the bits above them the
                    // run length. The mask keeps the low bits, so depthShift 4 gives 15.
                    this.depthMask = (255 >> 8 - this.depthShift);
                }

                int imgLength = DataUtil.readInt(stream);

                // The palette count comes first, then the number of colors per palette, each an
                // unsigned byte.
                this.palettes = new int[DataUtil.readRawByte(stream) & 0xFF][];
                int palCount = DataUtil.readRawByte(stream) & 0xFF;

                for (int i = 0; i < this.palettes.length; i++) {
                    this.palettes[i] = new int[palCount];

                    for (int j = 0; j < palCount; j++) {
                        // ARGB4444 扩展为 ARGB8888
                        int c = DataUtil.readUShort(stream);
                        // Multiplying a 4-bit channel by 0x11 repeats it in both nibbles, so
                        // 0xF08C becomes 0xFF0088CC. Each constant is 0x11 shifted to its
                        // channel's byte.
                        this.palettes[i][j] = (((c & 0xF000) >>> 12) * 285212672 & 0xFF000000 | ((c & 0xF00) >>> 8) * 1114112 & 0xFF0000 | ((c & 0xF0) >>> 4) * 4352 & 0xFF00 | (c & 0xF) * 17);
                    }
                }
                this.pixelData = new byte[imgLength];
                DataUtil.readFully(stream, this.pixelData, 0, this.pixelData.length);
            } catch (Exception e) {

            }
            System.gc();
        }

        /**
         * Runs only while frameImages is null. cacheCount 0 decodes every frame for paletteId at
         * once and returns without a ring. Any other count sets up that many ring slots, and
         * drawFrame then decodes frames as they are needed. Frames with zero width or height get
         * no image.
         */
        public void setupCache(int paletteId, int cacheCount) {
            try {
                if (this.frameImages == null) {
                    this.frameImages = new Image[this.palettes.length * this.frameCount];
                    this.paletteIndex = -1;
                    setPalette(paletteId);
                    if (cacheCount == 0)//每帧都有缓存
                    {
                        for (int i = 0; i < this.frameCount; i++) {
                            setFrameSize(i);
                            if ((this.curWidth > 0) && (this.curHeight > 0)) {
                                decodeFrame(i, this.curWidth * this.curHeight);
                                this.frameImages[i] = Image.createRGBImage(this.pixels, this.curWidth, this.curHeight, true);
                            }
                        }
                        return;
                    }

                    this.ringSize = cacheCount;
                    this.ringKeys = new int[cacheCount];
                }
            } catch (Exception e) {

            }
        }

        public void clearCache() {
            if (this.frameImages != null) {
                for (int i = 0; i < this.frameImages.length; i++) {
                    this.frameImages[i] = null;
                }
                this.frameImages = null;
            }
            this.ringKeys = null;

            this.image = null;
        }

        /**
         * Draws frame index with the current palette, decoding and caching its Image first if it
         * is missing. Nothing is drawn for an index at or past frameCount, an unset palette or a
         * zero-sized frame.
         */
        public void drawFrame(Graphics g, int index, int x, int y, int transform, int anchor) {
            if (index < this.frameCount && this.paletteIndex >= 0) {

                setFrameSize(index);
                if ((this.curWidth > 0) && (this.curHeight > 0)) {

                    int cacheIndex = index + this.frameCount * this.paletteIndex;
                    if (this.frameImages[cacheIndex] == null) {

                        // 环形缓存：淘汰最早缓存的帧图像
                        if (this.ringKeys[this.ringPos] >= 0) {
                            this.frameImages[(this.ringKeys[this.ringPos] >> 16)] = null;
                        }
                        this.ringKeys[this.ringPos] = cacheIndex << 16;
                        this.ringKeys[this.ringPos] += 256;
                        this.ringPos = ((this.ringPos + 1) % this.ringSize);
                        decodeFrame(cacheIndex % this.frameCount, this.curWidth * this.curHeight);

                        this.frameImages[cacheIndex] = Image.createRGBImage(this.pixels, this.curWidth, this.curHeight, true);
                    }
                    g.drawRegion(this.frameImages[cacheIndex], 0, 0, this.curWidth, this.curHeight, transform, x, y, anchor);
                    // Dropping the reference after drawing lets a large one-off array be
                    // collected; the reused buffer stays in pixelBuffer.
                    this.pixels = null;
                }
            }
        }
    }

}
