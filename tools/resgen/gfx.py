"""Tiny raster helpers for the huluwa resource generator: a 3x5 pixel font, an RGBA canvas,
a PNG writer and the CachedSprite (.img) palette/RLE encoder read by SpriteSet.CachedSprite."""
import struct, zlib

# 3x5 glyphs, rows top to bottom, '#' = ink
FONT = {
    '0': "### #.# #.# #.# ###", '1': ".#. ##. .#. .#. ###", '2': "### ..# ### #.. ###",
    '3': "### ..# .## ..# ###", '4': "#.# #.# ### ..# ..#", '5': "### #.. ### ..# ###",
    '6': "### #.. ### #.# ###", '7': "### ..# .#. .#. .#.", '8': "### #.# ### #.# ###",
    '9': "### #.# ### ..# ###",
    'A': ".#. #.# ### #.# #.#", 'B': "##. #.# ##. #.# ##.", 'C': ".## #.. #.. #.. .##",
    'D': "##. #.# #.# #.# ##.", 'E': "### #.. ##. #.. ###", 'F': "### #.. ##. #.. #..",
    'G': ".## #.. #.# #.# .##", 'H': "#.# #.# ### #.# #.#", 'I': "### .#. .#. .#. ###",
    'J': "..# ..# ..# #.# .#.", 'K': "#.# #.# ##. #.# #.#", 'L': "#.. #.. #.. #.. ###",
    'M': "#.# ### ### #.# #.#", 'N': "##. #.# #.# #.# #.#", 'O': ".#. #.# #.# #.# .#.",
    'P': "##. #.# ##. #.. #..", 'Q': ".#. #.# #.# ##. .##", 'R': "##. #.# ##. #.# #.#",
    'S': ".## #.. .#. ..# ##.", 'T': "### .#. .#. .#. .#.", 'U': "#.# #.# #.# #.# ###",
    'V': "#.# #.# #.# #.# .#.", 'W': "#.# #.# ### ### #.#", 'X': "#.# #.# .#. #.# #.#",
    'Y': "#.# #.# .#. .#. .#.", 'Z': "### ..# .#. #.. ###",
    '%': "#.# ..# .#. #.. #.#", '-': "... ... ### ... ...", '+': "... .#. ### .#. ...",
    ':': "... .#. ... .#. ...", '!': ".#. .#. .#. ... .#.", '?': "##. ..# .#. ... .#.",
    '.': "... ... ... ... .#.", '/': "..# ..# .#. #.. #..", ' ': "... ... ... ... ...",
    '>': "#.. .#. ..# .#. #..", '<': "..# .#. #.. .#. ..#", '=': "... ### ... ### ...",
}


def text_width(s, scale=1):
    return len(s) * 4 * scale - scale if s else 0


class Canvas:
    """RGBA canvas (list of tuples)."""

    def __init__(self, w, h, fill=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [fill] * (w * h)

    def put(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y * self.w + x] = c

    def rect(self, x, y, w, h, c):
        for yy in range(max(0, y), min(self.h, y + h)):
            row = yy * self.w
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[row + xx] = c

    def frame(self, x, y, w, h, c, t=1):
        self.rect(x, y, w, t, c); self.rect(x, y + h - t, w, t, c)
        self.rect(x, y, t, h, c); self.rect(x + w - t, y, t, h, c)

    def text(self, x, y, s, c, scale=1, shadow=None):
        if shadow is not None:
            self.text(x + scale, y + scale, s, shadow, scale)
        for ch in s.upper():
            g = FONT.get(ch, FONT['?']).split()
            for r, row in enumerate(g):
                for col, bit in enumerate(row):
                    if bit == '#':
                        self.rect(x + col * scale, y + r * scale, scale, scale, c)
            x += 4 * scale

    def text_center(self, cx, cy, s, c, scale=1, shadow=None):
        self.text(cx - text_width(s, scale) // 2, cy - (5 * scale) // 2, s, c, scale, shadow)

    def png(self):
        raw = bytearray()
        for y in range(self.h):
            raw.append(0)
            for c in self.px[y * self.w:(y + 1) * self.w]:
                raw += bytes(c)

        def chunk(t, d):
            return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
        return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


# ------------------------------------------------------------------ CachedSprite (.img)
def argb4444(c):
    r, g, b, a = c
    return ((a >> 4) << 12) | ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4)


def cached_sprite(frames, depth_shift=4):
    """frames: list of Canvas. Writes SpriteSet.CachedSprite's RLE mode with a frame-size table
    (flags 0x80000) and s16 frame lengths (flags 0x200000).  Layout (CachedSprite.readData):
      s32 flags | u8 depthShift | s32 pixelBytes | u8 palettes | u8 colours | colours x u16 ARGB4444
      | pixel bytes | u16 frameCount | frameCount x (u8 w, u8 h) | frameCount x s16 byte length.
    RLE byte = ((run-1) << depthShift) | colourIndex; runs may cross rows (decodeFrame is linear)."""
    ncol = 1 << depth_shift
    maxrun = 256 >> depth_shift
    pal = [0x0000]                                   # index 0: transparent
    def idx(c):
        v = 0x0000 if c[3] < 128 else argb4444(c) | 0xF000
        if v not in pal:
            pal.append(v)
            assert len(pal) <= ncol, "too many colours for depthShift %d" % depth_shift
        return pal.index(v)
    data = bytearray(); lens = []; sizes = bytearray()
    for cv in frames:
        assert 0 < cv.w < 256 and 0 < cv.h < 256
        ids = [idx(c) for c in cv.px]
        start = len(data); i = 0
        while i < len(ids):
            j = i
            while j < len(ids) and ids[j] == ids[i] and j - i < maxrun:
                j += 1
            data.append(((j - i - 1) << depth_shift) | ids[i])
            i = j
        lens.append(len(data) - start)
        sizes += bytes([cv.w, cv.h])
    flags = 0x80000 | 0x200000
    out = struct.pack(">iB", flags, depth_shift) + struct.pack(">i", len(data))
    out += struct.pack(">BB", 1, len(pal)) + b"".join(struct.pack(">H", p) for p in pal)
    out += bytes(data) + struct.pack(">H", len(frames)) + bytes(sizes)
    out += b"".join(struct.pack(">h", n) for n in lens)
    return out


def decode_cached(b):
    """Python mirror of CachedSprite.readData/decodeFrame for self-checks. Returns list of (w,h,[argb])."""
    o = 0
    def rd(fmt):
        nonlocal o
        v = struct.unpack_from(fmt, b, o); o += struct.calcsize(fmt); return v
    flags, = rd(">i")
    assert flags & 0x400 == 0
    ds, = rd(">B"); mask = 255 >> (8 - ds)
    n, = rd(">i"); np_, nc = rd(">BB")
    pal = [rd(">H")[0] for _ in range(np_ * nc)]
    px = b[o:o + n]; o += n
    fc, = rd(">H"); sizes = [rd(">BB") for _ in range(fc)]
    lens = [rd(">h")[0] for _ in range(fc)]
    assert o == len(b), "trailing bytes"
    out = []; off = 0
    for (w, h), ln in zip(sizes, lens):
        i = 0; j = off; pix = []
        while i < w * h:
            k = (px[j] >> ds) + 1; p = pal[px[j] & mask]; j += 1
            pix += [p] * k; i += k
        assert i == w * h and j == off + ln, "frame length mismatch"
        out.append((w, h, pix)); off += ln
    assert off == n
    return out
