"""Contact sheet of every actor/tile .img (decoded with the Python mirror of CachedSprite) for a visual check."""
import os, sys
from gfx import Canvas, decode_cached
res = sys.argv[1]
imgs = sorted(f for f in os.listdir(res) if f.endswith('.img'))
frames = []
for f in imgs:
    b = open(os.path.join(res, f), 'rb').read()
    if b[:4] == b'\x89PNG': continue
    for (w, h, pix) in decode_cached(b):
        frames.append((f, w, h, pix))
W = 480; x = y = 0; rowh = 0; pos = []
for f, w, h, pix in frames:
    w2, h2 = w * 2, h * 2
    if x + w2 + 4 > W: x = 0; y += rowh + 4; rowh = 0
    pos.append((x, y)); x += w2 + 4; rowh = max(rowh, h2)
c = Canvas(W, y + rowh + 4, (255, 0, 255, 255))
for (f, w, h, pix), (px, py) in zip(frames, pos):
    for j in range(h):
        for i in range(w):
            v = pix[j * w + i]
            a = (v >> 12) & 15
            if a:
                col = (((v >> 8) & 15) * 17, ((v >> 4) & 15) * 17, (v & 15) * 17, 255)
                c.rect(px + i * 2, py + j * 2, 2, 2, col)
open(sys.argv[2], 'wb').write(c.png())
