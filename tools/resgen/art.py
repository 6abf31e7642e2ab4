"""Placeholder pixel art for the actors and tile sets (Canvas objects, encoded later as CachedSprite .img)."""
from gfx import Canvas

T = (0, 0, 0, 0)
BLACK = (20, 20, 20, 255)
WHITE = (250, 250, 250, 255)
SKIN = (250, 200, 150, 255)
RED = (210, 50, 40, 255)
DARKRED = (140, 30, 30, 255)
ORANGE = (250, 150, 40, 255)
YELLOW = (250, 220, 60, 255)
GREEN = (60, 170, 60, 255)
DARKGREEN = (30, 100, 40, 255)
LEAF = (90, 200, 80, 255)
BLUE = (60, 110, 220, 255)
LIGHTBLUE = (140, 200, 250, 255)
CYAN = (80, 230, 230, 255)
PURPLE = (150, 70, 190, 255)
BROWN = (130, 80, 40, 255)
DARKBROWN = (80, 50, 25, 255)
GRAY = (150, 150, 150, 255)
DARKGRAY = (80, 80, 90, 255)
PINK = (250, 160, 190, 255)


def hero_body(pose="stand", tint=None):
    """16x32 gourd kid facing right (x grows to the right). pose: stand, walk, jump(16x28), hurt."""
    h = 28 if pose == "jump" else 32
    c = Canvas(16, h)
    tunic = tint or RED
    skin = WHITE if tint == WHITE else SKIN
    y0 = 0
    c.rect(6, y0, 3, 2, LEAF); c.rect(8, y0 + 1, 3, 2, GREEN)           # gourd leaf on the head
    c.rect(4, y0 + 3, 9, 8, skin); c.rect(3, y0 + 5, 1, 4, skin)        # head
    c.rect(4, y0 + 3, 9, 2, BLACK)                                      # hair
    c.put(10, y0 + 6, BLACK); c.put(11, y0 + 6, BLACK)                  # eye (looks right)
    c.rect(9, y0 + 9, 3, 1, DARKRED)                                     # mouth
    body_top = y0 + 11
    body_h = 7 if pose == "jump" else 10
    c.rect(3, body_top, 10, body_h, tunic)                               # tunic
    c.rect(3, body_top + body_h - 3, 10, 2, YELLOW)                      # belt
    c.rect(12, body_top + 1, 2, 5, skin)                                 # arm
    leg_top = body_top + body_h
    leg_h = h - leg_top
    if pose == "walk":
        c.rect(2, leg_top, 4, leg_h, DARKBROWN); c.rect(10, leg_top, 4, leg_h, DARKBROWN)
    elif pose == "jump":
        c.rect(3, leg_top, 4, leg_h - 2, DARKBROWN); c.rect(9, leg_top + 2, 4, leg_h - 2, DARKBROWN)
    else:
        c.rect(4, leg_top, 3, leg_h, DARKBROWN); c.rect(9, leg_top, 3, leg_h, DARKBROWN)
    c.frame(0, 0, 16, h, T)                                              # keep a clear margin
    return c


def bar(w, h, col, edge=None):
    c = Canvas(w, h, col)
    if edge:
        c.frame(0, 0, w, h, edge)
    return c


def wave(w, h):
    """skill energy arc"""
    c = Canvas(w, h)
    for x in range(w):
        t = abs(x - w // 2) * (h // 2) // (w // 2 + 1)
        c.rect(x, t, 1, h - 2 * t, ORANGE if x % 3 else YELLOW)
    return c


def monster_body(pose="stand"):
    """22x24 goblin facing LEFT by default (monster art convention of the engine)."""
    c = Canvas(22, 24)
    body = (220, 235, 200, 255) if pose == "hurt" else (70, 140, 90, 255)
    c.rect(3, 4, 16, 14, body)
    c.rect(5, 1, 2, 3, YELLOW); c.rect(15, 1, 2, 3, YELLOW)               # horns
    c.rect(5, 7, 3, 3, WHITE); c.put(5, 8, BLACK)                         # eye looking left
    c.rect(3, 13, 6, 2, DARKRED if pose == "attack" else BLACK)           # mouth on the left
    if pose == "attack":
        c.rect(3, 12, 7, 4, DARKRED)
    if pose == "walk":
        c.rect(4, 18, 4, 6, DARKGREEN); c.rect(15, 18, 4, 6, DARKGREEN)
    else:
        c.rect(6, 18, 4, 6, DARKGREEN); c.rect(12, 18, 4, 6, DARKGREEN)
    return c


def monster_down():
    c = Canvas(24, 10)
    c.rect(1, 2, 22, 8, (70, 140, 90, 255)); c.rect(2, 3, 3, 2, BLACK); c.rect(18, 1, 2, 2, YELLOW)
    return c


def claw():
    c = Canvas(10, 6)
    c.rect(0, 1, 10, 4, GRAY); c.rect(0, 0, 3, 6, WHITE)
    return c


def boss_body(pose="stand", col=(120, 40, 120, 255)):
    """40x44 big demon facing LEFT."""
    c = Canvas(40, 44)
    body = (240, 200, 200, 255) if pose == "hurt" else col
    c.rect(4, 8, 32, 26, body)
    c.rect(6, 0, 4, 8, YELLOW); c.rect(30, 0, 4, 8, YELLOW)
    c.rect(7, 14, 6, 5, WHITE); c.rect(7, 15, 2, 3, RED)
    c.rect(4, 24, 12, 4, DARKRED if pose == "attack" else BLACK)
    c.rect(8, 34, 8, 10, DARKBROWN); c.rect(24, 34, 8, 10, DARKBROWN)
    return c


def person(robe, hair=BLACK, beard=False, hat=None):
    """16x32 villager facing right."""
    c = Canvas(16, 32)
    c.rect(4, 2, 9, 9, SKIN); c.rect(4, 2, 9, 2, hair)
    if hat:
        c.rect(2, 0, 13, 3, hat)
    c.put(10, 6, BLACK)
    if beard:
        c.rect(5, 8, 8, 6, WHITE)
    c.rect(3, 11, 11, 16, robe); c.rect(12, 13, 2, 5, SKIN)
    c.rect(4, 27, 3, 5, DARKBROWN); c.rect(9, 27, 3, 5, DARKBROWN)
    return c


def crystal(glow=False):
    c = Canvas(14, 26)
    if glow:
        c.rect(0, 4, 14, 18, (200, 255, 255, 255))
    for y in range(20):
        w = min(y, 19 - y) // 2 + 2
        c.rect(7 - w, y + 1, 2 * w, 1, CYAN if y % 4 else WHITE)
    c.rect(3, 21, 8, 5, GRAY)
    return c


def chest(state):
    c = Canvas(18, 16)
    if state == 0:
        c.rect(1, 4, 16, 12, BROWN); c.rect(1, 4, 16, 3, DARKBROWN); c.rect(8, 7, 2, 3, YELLOW)
    elif state == 1:
        c.rect(1, 6, 16, 10, BROWN); c.rect(1, 1, 16, 4, DARKBROWN); c.rect(3, 5, 12, 2, YELLOW)
    else:
        c.rect(1, 6, 16, 10, BROWN); c.rect(1, 0, 16, 3, DARKBROWN); c.rect(3, 6, 12, 3, BLACK)
    return c


def door(col=BROWN):
    c = Canvas(24, 40)
    c.rect(0, 0, 24, 40, col); c.rect(4, 6, 16, 34, (30, 20, 40, 255)); c.rect(15, 22, 2, 3, YELLOW)
    c.rect(0, 0, 24, 3, DARKBROWN)
    return c


def pool(sparkle=False):
    c = Canvas(32, 14)
    c.rect(0, 8, 32, 6, GRAY); c.rect(2, 9, 28, 4, LIGHTBLUE); c.rect(4, 10, 24, 2, BLUE)
    if sparkle:
        for x, y in ((6, 2), (15, 0), (24, 3), (11, 5), (20, 6)):
            c.rect(x, y, 2, 2, WHITE); c.put(x - 1, y, CYAN); c.put(x + 2, y + 1, CYAN)
    return c


def potion(col):
    c = Canvas(10, 12)
    c.rect(3, 0, 4, 2, BROWN); c.rect(4, 2, 2, 2, WHITE); c.rect(1, 4, 8, 8, col); c.rect(2, 5, 2, 2, WHITE)
    return c


def sword():
    c = Canvas(10, 12)
    c.rect(4, 0, 2, 8, WHITE); c.rect(1, 8, 8, 1, YELLOW); c.rect(4, 9, 2, 3, BROWN)
    return c


def root():
    c = Canvas(10, 12)
    c.rect(3, 0, 4, 3, LEAF); c.rect(3, 3, 4, 7, (230, 200, 120, 255)); c.rect(1, 9, 3, 3, (230, 200, 120, 255))
    c.rect(6, 9, 3, 3, (230, 200, 120, 255))
    return c


def coin(phase):
    c = Canvas(8, 8)
    if phase == 0:
        c.rect(1, 0, 6, 8, YELLOW); c.rect(0, 1, 8, 6, YELLOW); c.rect(3, 2, 2, 4, ORANGE)
    else:
        c.rect(3, 0, 2, 8, YELLOW); c.rect(2, 1, 4, 6, ORANGE)
    return c


def star(size, col=YELLOW, core=WHITE):
    c = Canvas(size, size)
    m = size // 2
    c.rect(m - 1, 0, 2, size, col); c.rect(0, m - 1, size, 2, col)
    for i in range(size):
        c.put(i, i, col); c.put(size - 1 - i, i, col)
    c.rect(m - 2, m - 2, 4, 4, core)
    return c


def ring(size, col=YELLOW):
    c = Canvas(size, size)
    c.frame(1, 1, size - 2, size - 2, col)
    return c


def dust(w, h):
    c = Canvas(w, h)
    c.rect(1, h // 2, w - 2, h - h // 2, (200, 200, 190, 255)); c.rect(w // 4, 0, w // 2, h, (220, 220, 210, 255))
    return c


def lvup(col=YELLOW):
    c = Canvas(24, 7)
    c.text(0, 1, "LV UP", col)
    c.rect(20, 0, 1, 1, col)
    return c


def fireball():
    c = Canvas(12, 8)
    c.rect(2, 1, 8, 6, ORANGE); c.rect(5, 2, 5, 4, YELLOW); c.rect(0, 3, 3, 2, RED)
    return c


# ------------------------------------------------------------------ tiles (16x16)
def tile(base, top=None, spots=None, edge=None):
    c = Canvas(16, 16, base)
    if top:
        c.rect(0, 0, 16, 4, top)
        for x in range(0, 16, 4):
            c.rect(x + 1, 4, 2, 2, top)
    if spots:
        for (x, y) in ((3, 8), (10, 11), (7, 13), (12, 7)):
            c.rect(x, y, 2, 2, spots)
    if edge:
        c.frame(0, 0, 16, 16, edge)
    return c


def ground_tiles():
    """xuanfengditukuai1.img: terrain for tile layer 1."""
    dirt = (150, 100, 55, 255)
    return [tile(dirt, top=GREEN, spots=DARKBROWN),          # 0 grass top
            tile(dirt, spots=DARKBROWN),                      # 1 dirt
            tile(GRAY, spots=DARKGRAY, edge=DARKGRAY),        # 2 stone brick
            tile(BROWN, top=(190, 130, 70, 255), edge=DARKBROWN),  # 3 wooden platform
            tile((90, 60, 35, 255), spots=BLACK),             # 4 dark dirt
            tile((90, 80, 100, 255), top=(140, 120, 150, 255), spots=DARKGRAY),  # 5 cave floor
            tile((60, 50, 70, 255), spots=(40, 30, 50, 255))]  # 6 cave rock


def deco_tiles():
    """xuanfengditukuai3.img: background decoration for tile layer 0 (walls, roofs, trees)."""
    wall = (235, 215, 170, 255)
    out = []
    out.append(tile(wall, edge=(200, 180, 140, 255)))                         # 0 wall
    w = tile(wall); w.rect(3, 3, 10, 10, DARKBROWN); w.rect(4, 4, 8, 8, LIGHTBLUE); w.rect(7, 4, 2, 8, DARKBROWN)
    out.append(w)                                                              # 1 window
    for k in range(3):                                                         # 2,3,4 roof l/m/r
        r = Canvas(16, 16)
        for y in range(16):
            if k == 0:
                r.rect(15 - y, y, y + 1, 1, DARKRED)
            elif k == 1:
                r.rect(0, y, 16, 1, DARKRED if y % 4 else RED)
            else:
                r.rect(0, y, y + 1, 1, DARKRED)
        out.append(r)
    d = tile(wall); d.rect(3, 2, 10, 14, DARKBROWN); d.rect(10, 9, 2, 2, YELLOW)
    out.append(d)                                                              # 5 house door
    t = Canvas(16, 16); t.rect(5, 0, 6, 16, BROWN); t.rect(6, 0, 1, 16, DARKBROWN)
    out.append(t)                                                              # 6 trunk
    l = Canvas(16, 16, DARKGREEN); l.rect(2, 2, 5, 4, LEAF); l.rect(9, 8, 5, 4, LEAF)
    out.append(l)                                                              # 7 leaves
    e = Canvas(16, 16); e.rect(2, 2, 12, 12, DARKGREEN); e.rect(4, 4, 4, 3, LEAF)
    out.append(e)                                                              # 8 leaves edge
    s = Canvas(16, 16, (70, 60, 80, 255)); s.rect(2, 3, 4, 3, (90, 80, 100, 255)); s.rect(9, 10, 5, 3, (50, 40, 60, 255))
    out.append(s)                                                              # 9 cave wall
    return out


def overlay_tiles():
    """xuanfengditukuai2.img: small overlays for tile layers 2 and 3."""
    out = []
    f = Canvas(16, 16); f.rect(7, 8, 2, 8, GREEN); f.rect(5, 4, 6, 5, PINK); f.rect(7, 5, 2, 2, YELLOW)
    out.append(f)                                                              # 0 flower
    g = Canvas(16, 16)
    for x in (2, 5, 8, 11, 13):
        g.rect(x, 9 + x % 3, 2, 7 - x % 3, LEAF)
    out.append(g)                                                              # 1 grass tuft
    fe = Canvas(16, 16); fe.rect(2, 4, 3, 12, BROWN); fe.rect(11, 4, 3, 12, BROWN); fe.rect(0, 7, 16, 2, BROWN)
    fe.rect(0, 12, 16, 2, BROWN)
    out.append(fe)                                                             # 2 fence
    sg = Canvas(16, 16); sg.rect(7, 6, 2, 10, BROWN); sg.rect(1, 1, 14, 7, (200, 160, 100, 255)); sg.text(2, 2, "GO", BLACK)
    out.append(sg)                                                             # 3 sign "GO"
    m = Canvas(16, 16); m.rect(3, 10, 10, 6, DARKGRAY); m.rect(5, 8, 6, 3, GRAY)
    out.append(m)                                                              # 4 rock
    return out


def physics_tiles():
    """wuli_16x16.img: the collision layer's set (layer 4 is never drawn); 11 transparent frames."""
    return [Canvas(16, 16) for _ in range(11)]
