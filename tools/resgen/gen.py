#!/usr/bin/env python3
"""Writes every resource the huluwa MIDlet loads into ./res (then copied to src/main/resources).

Formats follow the game's reading code:
UTF-16LE tables (Rules.readResourceText), Actorlist.bin (loadStringTable), a.bin
(SpriteSet.loadEntries), CachedSprite .img (SpriteSet.CachedSprite), p*.bin/c.bin (GameWorld.loadMap/
loadEntities through DataUtil.openDataStream), s_*.bin (LogicLoader.loadLogic), s_ai.bin (loadAiLogic),
s.bin (GameWorld.loadStrings), ValueTable files (PubProps.bin), PNG images, MIDI.

Usage: python3 gen.py [outdir] [--no-map-items]   (default ./res)
  --no-map-items  leaves out the two pickups lying on the maps (for a Rules.onObjectUpdate that still
                  dereferences a null child for them)
"""
import os, struct, sys, shutil

import art
from art import *
from gfx import Canvas, cached_sprite, decode_cached, text_width

ARGS = [a for a in sys.argv[1:] if not a.startswith("--")]
MAP_ITEMS = "--no-map-items" not in sys.argv    # pickups placed in c.bin need Rules to give them a 111 child
OUT = ARGS[0] if ARGS else os.path.join(os.path.dirname(os.path.abspath(__file__)), "res")
WRITTEN = []


def w(path, data):
    p = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, "wb") as f:
        f.write(data)
    WRITTEN.append((path, len(data)))


def s8(v): return struct.pack(">b", v)
def u8(v): return struct.pack(">B", v)
def s16(v): return struct.pack(">h", v)
def u16(v): return struct.pack(">H", v)
def s32(v): return struct.pack(">i", v)
def u32(v): return struct.pack(">I", v)
def s64(v): return struct.pack(">q", v)


def utf(s):
    """DataOutputStream.writeUTF (modified UTF-8)."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 1 <= c <= 0x7F: b.append(c)
        elif c <= 0x7FF: b += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else: b += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    return u16(len(b)) + bytes(b)


def raw(s):
    """s16 length + bytes, read back with new String(byte[]) (platform charset): ASCII only."""
    b = s.encode("ascii")
    return s16(len(b)) + b


def utf16_lines(lines):
    """Rules.readResourceText: 2 skipped bytes (BOM), UTF-16LE, lines split on \\n; no trailing newline."""
    return b"\xff\xfe" + "\n".join(lines).encode("utf-16-le")


def packed(chunks):
    """DataUtil.openDataStream container: u16 N, N x u32 cumulative end offsets, then the chunks."""
    out = u16(len(chunks)); end = 0
    for c in chunks:
        end += len(c); out += u32(end)
    return out + b"".join(chunks)


def valuetable(pairs):
    """ValueTable.load: s16 n, n x (RAW16 name, s8 type (1 bool, else int), s16 value)."""
    out = s16(len(pairs))
    for name, typ, val in pairs:
        out += raw(name) + s8(typ) + s16(val)
    return out


# =================================================================== levels and ids
L_VILLAGE, L_FOREST, L_CAVE, L_WORLD = 0, 2, 3, 1000
# story levels the code names: the 169 defeat sends the hero to level 3; boss 70's death opens level 20;
# level 29 (index 28) is a boss level that fights from story 30000; level 54 at story 32270 shows the ending
# card and goes on to level 39 (a boss level, story 500); boss 72 fights at story 510 on a level off that list
L_LAIR, L_ARENA, L_GUARDED, L_HALL, L_AFTER, L_CARD = 4, 5, 20, 28, 39, 54
LEVELS = [L_VILLAGE, L_FOREST, L_CAVE, L_LAIR, L_ARENA, L_GUARDED, L_HALL, L_AFTER, L_CARD, L_WORLD]
ST_TASK, ST_AMBUSH, ST_HEALED, ST_HALL, ST_CARD, ST_AFTER, ST_FINAL = 101, 169, 200, 30000, 32270, 500, 510

T_HERO, T_BLANK, T_SPRING, T_CHEST, T_SAVE, T_SHOP = 0, 1, 3, 14, 24, 29
T_WUGONG, T_GOBLIN, T_BOSS = 45, 46, 47
T_GRANDPA, T_VILLAGER, T_ZONE = 63, 61, 62           # talkers of /task.bin (kind 1, 1, 5)
T_SIGN = 65                                          # hint sign: params[0] 100 shows s.bin text 105 + S.tishi - 1
T_ANGERFX, T_DOOR, T_FX, T_LVUP, T_NODE, T_FX2 = 80, 100, 101, 102, 103, 104
T_ITEM, T_PICKFX, T_GOLD, T_BOLT1, T_BOLT2 = 105, 111, 113, 118, 119
T_BOSS70, T_SHOT70, T_BOSS72, T_SHOT72 = 70, 71, 72, 73             # Rules.boundaryIds and their projectiles
T_Z_LAIR, T_Z_CAVE, T_Z_HALL, T_Z_GUARD, T_Z_AFTER = 64, 66, 67, 68, 69   # story talk zones (kind 5), one per level

ITEMS = ["Potion", "Ether", "Elixir", "Ginseng", "Sword"]   # PropsEname: item ids = logic variable names (ASCII)
ITEM_NAMES = ["金创药", "回气丹", "仙丹", "人参", "木剑"]      # Props_bupin (and Props_zhuangbei for gear): display names, indexed by stat field [9]
#         kind HP+  MP+ DEF ATK Crit Dodge buy sell nameIdx   (StatBlock / ItemView field order)
ITEM_STATS = [[0, 50, -1, -1, -1, -1, -1, 20, 10, 0],     # HP potion: item menu offers "set as auto-HP"
              [0, -1, 30, -1, -1, -1, -1, 20, 10, 1],     # MP potion: "set as auto-MP"
              [0, 100, 60, -1, -1, -1, -1, 60, 30, 2],    # HP+MP potion: plain "use"
              [5, 20, -1, -1, -1, -1, -1, 100, 50, 3]]    # kind 5: permanent MaxHP +20
GEAR_STATS = [1, -1, -1, -1, 5, -1, -1, 80, 40, 4]       # item 4, kind 1 = gear for equipment slot 0: ATK +5

TXT_DROP_GOBLIN, TXT_DROP_CHEST, TXT_DROP_BOSS = 141, 142, 143

# =================================================================== a.bin entries + their .img
class Entry:
    def __init__(self, img):
        self.img = img
        self.modules = []; self.frames = []; self.seqs = []; self.anchors = [(0, 0, 0, 0)]

    def mod(self, canvas):
        self.modules.append(canvas); return len(self.modules) - 1

    def frame(self, parts, A=None, B=None):
        self.frames.append((parts, A, B)); return len(self.frames) - 1

    def anchor(self, vx=0, vy=0, ax=0, ay=0):
        self.anchors.append((vx, vy, ax, ay)); return len(self.anchors) - 1

    def seq(self, steps, tag=0):
        self.seqs.append((steps, tag)); return len(self.seqs) - 1

    def pad(self, n, steps, tag=0):
        while len(self.seqs) < n:
            self.seq(steps, tag)

    def body(self):
        """SpriteEntry.load layout (after the skipped u16)."""
        out = s32(0) + u16(0)                                        # id, extra
        out += u16(len(self.modules))
        for m in self.modules:
            out += s16(0) + s16(0) + s16(m.w) + s16(m.h)              # sx, sy unused; w, h clip
        out += u16(len(self.frames))
        out += u16(sum(len(p) for p, _, _ in self.frames))            # total parts
        for parts, A, B in self.frames:
            flag = (0x80 if A else 0) | (0x40 if B else 0)
            out += s8(flag - 256 if flag >= 128 else flag) + s8(len(parts))
            for (m, tr, dx, dy) in parts:
                assert m < len(self.modules)
                out += u8(m & 0xFF) + u8(((m >> 8) & 0x3F) | (tr << 6)) + s8(dx) + s8(dy)
            if A: out += b"".join(s8(v) for v in A)
            if B: out += b"".join(s8(v) for v in B)
        out += u16(len(self.seqs))
        for steps, tag in self.seqs:
            assert tag < len(self.anchors)
            out += s8(len(steps))
            for f, hold in steps:
                assert f < len(self.frames) and 0 <= hold <= 31
                out += u16((f << 5) | hold)
            out += s8(tag)
        out += s8(len(self.anchors) - 1)
        for a in self.anchors:
            out += b"".join(s16(v * 256) for v in a)                 # 8.8 fixed point, used >> 8
        return out

    def imgdata(self):
        return cached_sprite(self.modules)


def P(m, dx, dy, tr=0):
    return (m, tr, dx, dy)


def e_hero():
    e = Entry("hero_hlw.img")
    stand, walk, jump = e.mod(hero_body("stand")), e.mod(hero_body("walk")), e.mod(hero_body("jump"))
    hurt, sword, arc = e.mod(hero_body("stand", WHITE)), e.mod(bar(16, 4, YELLOW, ORANGE)), e.mod(wave(40, 36))
    A = (-6, -32, 6, 0)
    F_STAND = e.frame([P(stand, -8, -32)], A)
    F_WALK = e.frame([P(walk, -8, -32)], A)
    F_WALK2 = e.frame([P(stand, -8, -33)], A)
    F_JUMP = e.frame([P(jump, -8, -28)], (-6, -28, 6, 0))
    F_WIND = e.frame([P(stand, -9, -32)], A)
    F_ATK = e.frame([P(stand, -7, -32), P(sword, 7, -20)], A, (6, -26, 30, -10))
    F_SWUNG = e.frame([P(stand, -7, -32), P(sword, 7, -20)], A)   # the same look without the attack box
    # A swing hits once: the box is on a middle frame held one draw, so one update sees it (a first frame is
    # seen again when the anim wraps at its end, before the sequence moves on).
    ATK, ATK4 = [(F_SWUNG, 1), (F_ATK, 1), (F_SWUNG, 1)], [(F_SWUNG, 1), (F_ATK, 1), (F_SWUNG, 2)]
    F_HURT = e.frame([P(hurt, -8, -32)], A)
    F_SKILL = e.frame([P(stand, -7, -32), P(arc, 6, -36)], A, (4, -38, 48, 0))
    WALK = e.anchor(6)                    # seq 1 moves the hero 6 px a tick (walking is sequence motion)
    TAKEOFF = e.anchor(0, -20)            # leaves the ground on the first tick (a diagonal jump keeps its drift)
    RISE = e.anchor(0, -38, 0, 4)         # against 15 px/tick gravity: about 75 px in 5 ticks
    APEX = e.anchor(0, -15)               # hangs at the top
    KNOCK = e.anchor(-4)
    FLY = e.anchor(14)                    # anger clones fly off screen
    idle = [(F_STAND, 8)]
    S = {0: (idle, 0), 1: ([(F_WALK, 2), (F_WALK2, 2), (F_STAND, 2)], WALK),
         2: ([(F_JUMP, 1)], TAKEOFF), 3: ([(F_JUMP, 5)], RISE), 4: ([(F_JUMP, 3)], APEX), 5: ([(F_JUMP, 2)], 0),
         6: ([(F_JUMP, 2)], 0), 7: ([(F_STAND, 1)], 0), 8: ([(F_JUMP, 5)], RISE), 9: ([(F_JUMP, 3)], APEX),
         10: ([(F_HURT, 5)], KNOCK),
         17: ([(F_WIND, 1)], 0), 18: (ATK, 0), 19: ([(F_WIND, 2)], 0),
         20: ([(F_WIND, 1)], 0), 21: (ATK, 0), 22: ([(F_WIND, 2)], 0),
         23: ([(F_WIND, 1)], 0), 24: (ATK4, 0), 25: ([(F_WIND, 2)], 0),
         26: (ATK, 0), 27: ([(F_WIND, 2)], 0), 28: ([(F_SKILL, 4)], 0), 29: ([(F_WIND, 2)], 0),
         31: ([(F_STAND, 2)], 0), 32: ([(F_WIND, 2)], 0), 33: ([(F_SKILL, 3)], 0), 34: ([(F_SKILL, 3)], 0),
         35: ([(F_WIND, 2)], 0), 36: ([(F_SKILL, 6)], 0), 49: (ATK4, 0),
         50: ([(F_ATK, 4)], FLY), 51: ([(F_ATK, 4)], FLY), 52: ([(F_ATK, 4)], FLY), 53: ([(F_ATK, 4)], FLY),
         54: ([(F_SKILL, 2), (F_SKILL, 2), (F_SKILL, 2)], 0),
         42: ([(F_HURT, 4)], KNOCK), 43: ([(F_HURT, 6)], 0), 44: ([(F_HURT, 8)], 0)}   # the story-169 fall
    for i in range(64):
        steps, tag = S.get(i, (idle, 0))
        e.seq(steps, tag)
    return e


def e_monster(img, big=False):
    """Monsters face LEFT when not mirrored (clampToBounds, applyCollision and updateMovement agree);
    the attack box covers both sides because LogicLoader.tryGroupMatch turns ordinary monsters away."""
    e = Entry(img)
    if big:
        st, wk, at, hu = (e.mod(boss_body(p)) for p in ("stand", "stand", "attack", "hurt"))
        dn = e.mod(Canvas(40, 12, (120, 40, 120, 255)))
        cl = e.mod(claw())
        A = (-18, -44, 18, 0)
        F_STAND = e.frame([P(st, -20, -44)], A); F_WALK = e.frame([P(wk, -20, -45)], A)
        F_WIND = e.frame([P(st, -20, -46)], A)
        F_ATK = e.frame([P(at, -20, -44), P(cl, -30, -26), P(cl, 20, -26, 2)], A, (-40, -34, 40, -10))
        F_HURT = e.frame([P(hu, -20, -44)], A); F_DOWN = e.frame([P(dn, -20, -12)], (-20, -12, 20, 0))
    else:
        st, wk, at, hu = (e.mod(monster_body(p)) for p in ("stand", "walk", "attack", "hurt"))
        dn, cl = e.mod(monster_down()), e.mod(claw())
        A = (-10, -24, 10, 0)
        F_STAND = e.frame([P(st, -11, -24)], A); F_WALK = e.frame([P(wk, -11, -24)], A)
        F_WIND = e.frame([P(st, -11, -25)], A)
        F_ATK = e.frame([P(at, -11, -24), P(cl, -20, -16), P(cl, 10, -16, 2)], A, (-24, -18, 24, -6))
        F_HURT = e.frame([P(hu, -11, -24)], A); F_DOWN = e.frame([P(dn, -12, -10)], (-12, -10, 12, 0))
    F_NONE = e.frame([])
    WALK = e.anchor(-2)                   # walks the way it faces (left unless mirrored)
    BACK = e.anchor(3)                    # knocked backwards
    UP = e.anchor(4, -24, 0, 3)           # knocked up and back
    idle = [(F_STAND, 4)]
    S = {0: ([(F_WALK, 3), (F_STAND, 3)], WALK), 1: (idle, 0), 2: ([(F_HURT, 4)], BACK),
         3: ([(F_HURT, 4)], UP), 4: ([(F_HURT, 2)], 0), 5: ([(F_HURT, 2)], 0), 6: ([(F_DOWN, 6)], 0),
         8: ([(F_DOWN, 6)], 0), 9: ([(F_STAND, 3)], 0),
         10: ([(F_DOWN, 2), (F_NONE, 2), (F_DOWN, 2), (F_NONE, 2), (F_DOWN, 2), (F_NONE, 2)], 0),
         11: ([(F_STAND, 6)], 0), 12: ([(F_WIND, 4), (F_ATK, 3), (F_STAND, 2)], 0),
         13: ([(F_WIND, 3), (F_ATK, 4), (F_STAND, 2)], 0)}
    for i in range(16):
        steps, tag = S.get(i, (idle, 0))
        e.seq(steps, tag)
    return e


def e_boss(img, col):
    """Bosses 70 and 72: like the big monster, but with no knock motion (Rules never knocks a boss back),
    a long fall (6: boss 72's death ends the game when it has played) and three attacks 12-14 whose end
    makes Rules fire the projectiles (70: 71 from above the hero, in front, above itself; 72: 73 in front)."""
    e = Entry(img)
    st, at, hu = (e.mod(boss_body(p, col)) for p in ("stand", "attack", "hurt"))
    dn = e.mod(Canvas(40, 12, col)); cl = e.mod(claw())
    A = (-18, -44, 18, 0)
    F_STAND = e.frame([P(st, -20, -44)], A); F_WALK = e.frame([P(st, -20, -45)], A)
    F_WIND = e.frame([P(at, -20, -47)], A)
    F_ATK = e.frame([P(at, -20, -44), P(cl, -30, -26), P(cl, 20, -26, 2)], A, (-40, -34, 40, -10))
    F_HURT = e.frame([P(hu, -20, -44)], A); F_DOWN = e.frame([P(dn, -20, -12)], (-20, -12, 20, 0))
    F_NONE = e.frame([])
    WALK = e.anchor(-2)
    idle = [(F_STAND, 4)]
    S = {0: ([(F_WALK, 3), (F_STAND, 3)], WALK), 1: (idle, 0), 2: ([(F_HURT, 4)], 0), 3: ([(F_HURT, 4)], 0),
         4: ([(F_HURT, 2)], 0), 5: ([(F_HURT, 2)], 0), 6: ([(F_DOWN, 12)], 0), 8: ([(F_DOWN, 6)], 0),
         10: ([(F_DOWN, 2), (F_NONE, 2), (F_DOWN, 2), (F_NONE, 2), (F_DOWN, 2), (F_NONE, 2)], 0),
         11: ([(F_STAND, 6)], 0), 12: ([(F_WIND, 5), (F_ATK, 3), (F_STAND, 2)], 0),
         13: ([(F_WIND, 3), (F_ATK, 4), (F_STAND, 2)], 0), 14: ([(F_WIND, 6), (F_ATK, 3), (F_STAND, 2)], 0)}
    for i in range(16):
        steps, tag = S.get(i, (idle, 0))
        e.seq(steps, tag)
    return e


def e_shot(img, canvas, moves):
    """A boss projectile: anim k flies with moves[k] = (vx, vy, ticks) and ends (Rules removes it then)."""
    e = Entry(img)
    m = e.mod(canvas)
    hw, hh = canvas.w // 2, canvas.h // 2
    f = e.frame([P(m, -hw, -hh)], (-3, -3, 3, 3), (-hw, -hh, hw, hh))   # small body: it flies close to walls
    for vx, vy, ticks in moves:
        e.seq([(f, ticks)], e.anchor(vx, vy))
    e.pad(4, [(f, 4)])
    return e


def e_still(img, canvases, A, n=16, holds=6):
    """An actor with one looping animation made of the given canvases (all sequences alike)."""
    e = Entry(img)
    fr = []
    for c in canvases:
        m = e.mod(c)
        fr.append(e.frame([P(m, -(c.w // 2), -c.h)], A))
    e.pad(n, [(f, holds) for f in fr])
    return e


def e_blank():
    e = Entry("blank.img")
    e.mod(Canvas(1, 1))
    f = e.frame([])
    e.pad(64, [(f, 4)])
    return e


def e_zone():
    """/task.bin's ZONE talker: kind 5 (touch = hero's feet inside its area), nothing drawn."""
    e = Entry("zone.img")
    e.mod(Canvas(1, 1))
    f = e.frame([])
    e.pad(16, [(f, 8)])
    return e


def e_sign():
    """actor 65: the hint sign's touch box; Sprite.drawActor never draws type 65 (the map tile is the sign)."""
    e = Entry("sign.img")
    e.mod(Canvas(1, 1))
    f = e.frame([], (-8, -24, 8, 0))
    e.pad(8, [(f, 8)])
    return e


def e_chest():
    e = Entry("chest.img")
    m = [e.mod(chest(k)) for k in range(3)]
    A = (-9, -16, 9, 0)
    f = [e.frame([P(x, -9, -16)], A) for x in m]
    e.seq([(f[0], 8)]); e.seq([(f[1], 4), (f[2], 2)]); e.seq([(f[2], 8)])
    e.pad(8, [(f[2], 8)])
    return e


def e_door():
    e = Entry("door.img")
    m0, m1 = e.mod(door()), e.mod(door(DARKGRAY))
    A = (-12, -40, 12, 0)
    fd = e.frame([P(m0, -12, -40)], A)
    fa = e.frame([P(m1, -12, -40)], A)
    fn = e.frame([])
    e.seq([(fd, 8)]); e.seq([(fd, 8)]); e.seq([(fa, 8)]); e.seq([(fn, 8)])   # 0,1 press 5; 2 automatic; 3 entry point
    e.pad(8, [(fd, 8)])
    return e


def e_spring():
    e = Entry("spring.img")
    m0, m1 = e.mod(pool()), e.mod(pool(True))
    A = (-16, -14, 16, 0)
    f0, f1 = e.frame([P(m0, -16, -14)], A), e.frame([P(m1, -16, -14)], A)
    e.seq([(f0, 8)]); e.seq([(f1, 3), (f0, 2), (f1, 3), (f0, 2), (f1, 3)])
    e.pad(8, [(f0, 8)])
    return e


def e_items():
    e = Entry("items.img")
    cols = [potion(RED), potion(BLUE), potion(PURPLE), root(), sword()]
    A = (-6, -12, 6, 0)
    fr = [e.frame([P(e.mod(c), -5, -12)], A) for c in cols]
    for i in range(8):
        e.seq([(fr[i % len(fr)], 8)])
    return e


def e_gold():
    e = Entry("gold.img")
    a, b = e.mod(coin(0)), e.mod(coin(1))
    A = (-5, -8, 5, 0)
    fa, fb = e.frame([P(a, -4, -8)], A), e.frame([P(b, -4, -8)], A)
    e.pad(4, [(fa, 3), (fb, 3)])
    return e


def e_pickfx():
    """actor 111: the 'effect' child of a pickup; anim 0 idle glint, anim 1 plays once when taken."""
    e = Entry("pickfx.img")
    r, s1, s2 = e.mod(ring(6, WHITE)), e.mod(star(12)), e.mod(star(8, WHITE, YELLOW))
    f0 = e.frame([])
    fr = e.frame([P(r, -3, -16)])
    f1, f2 = e.frame([P(s1, -6, -18)]), e.frame([P(s2, -4, -22)])
    e.seq([(f0, 6), (fr, 2)]); e.seq([(f1, 2), (f2, 2), (f1, 2)])
    e.pad(4, [(f0, 4)])
    return e


def e_fx():
    """actor 101 (and 104): 0 hit spark, 1 anger spark, 2 walking dust, 3 landing dust; removed at the end."""
    e = Entry("fx.img")
    s1, s2 = e.mod(star(14)), e.mod(star(10, ORANGE, YELLOW))
    d1, d2, d3 = e.mod(dust(10, 4)), e.mod(dust(6, 3)), e.mod(dust(20, 5))
    fs1, fs2 = e.frame([P(s1, -7, -7)]), e.frame([P(s2, -5, -5)])
    fd1, fd2, fd3 = e.frame([P(d1, -5, -4)]), e.frame([P(d2, -3, -4)]), e.frame([P(d3, -10, -5)])
    e.seq([(fs1, 2), (fs2, 2)]); e.seq([(fs2, 1), (fs1, 1)]); e.seq([(fd1, 2), (fd2, 2)]); e.seq([(fd3, 3)])
    e.pad(8, [(fs1, 2)])
    return e


def e_lvup():
    e = Entry("levelup.img")
    a, b = e.mod(lvup(YELLOW)), e.mod(lvup(WHITE))
    fa, fb = e.frame([P(a, -12, -7)]), e.frame([P(b, -12, -9)])
    e.pad(4, [(fa, 6), (fb, 6), (fa, 6), (fb, 6)])
    return e


def e_bolt():
    e = Entry("bolt.img")
    m = e.mod(fireball())
    f = e.frame([P(m, -6, -4)], (-6, -4, 6, 4), (-6, -4, 6, 4))
    e.pad(4, [(f, 4)])
    return e


def e_node():
    """actor 103: world-map node (level 1000); anim 0 locked, 1 open."""
    e = Entry("node.img")
    a, b = e.mod(ring(12, GRAY)), e.mod(star(12, YELLOW, RED))
    A = (-6, -12, 6, 0)
    fa, fb = e.frame([P(a, -6, -12)], A), e.frame([P(b, -6, -12)], A)
    e.seq([(fa, 8)]); e.seq([(fb, 4), (fa, 2)])
    e.pad(4, [(fa, 8)])
    return e


REAL = {}          # type -> Entry
ALIAS = {}         # type -> type of the entry it shares


def build_entries():
    REAL[T_HERO] = e_hero()
    REAL[T_BLANK] = e_blank()
    REAL[T_SPRING] = e_spring()
    REAL[T_CHEST] = e_chest()
    REAL[T_SAVE] = e_still("savepoint.img", [crystal(False), crystal(True)], (-7, -26, 7, 0))
    REAL[T_SHOP] = e_still("shopkeeper.img", [person(PURPLE, hat=ORANGE)], (-6, -32, 6, 0))
    REAL[T_WUGONG] = e_monster("enemy_wugong.img")     # BattleScreen's enemy slot 45; the goblin 46 shares it
    REAL[T_BOSS] = e_monster("boss.img", big=True)
    REAL[T_BOSS70] = e_boss("yaowang.img", (120, 40, 120, 255))
    REAL[T_BOSS72] = e_boss("huobaowang.img", (200, 60, 20, 255))
    REAL[T_SHOT70] = e_shot("yaoqi.img", star(14, PURPLE, WHITE), [(0, 10, 9), (8, 0, 14), (0, 9, 9)])
    REAL[T_SHOT72] = e_shot("huoqiu.img", star(16, ORANGE, YELLOW), [(8, 0, 16)])
    REAL[T_GRANDPA] = e_still("grandpa.img", [person(BROWN, hair=WHITE, beard=True)], (-6, -32, 6, 0))
    REAL[T_VILLAGER] = e_still("villager.img", [person(BLUE)], (-6, -32, 6, 0))
    REAL[T_ZONE] = e_zone()
    REAL[T_SIGN] = e_sign()
    REAL[T_DOOR] = e_door()
    REAL[T_FX] = e_fx()
    REAL[T_LVUP] = e_lvup()
    REAL[T_NODE] = e_node()
    REAL[T_ITEM] = e_items()
    REAL[T_PICKFX] = e_pickfx()
    REAL[T_GOLD] = e_gold()
    REAL[T_BOLT1] = e_bolt()
    ALIAS[T_GOBLIN] = T_WUGONG
    ALIAS[T_FX2] = T_FX
    ALIAS[T_BOLT2] = T_BOLT1
    for t in (106, 107, 108, 109):      # other pickup kinds look like items
        ALIAS[t] = T_ITEM
    for t in (T_Z_LAIR, T_Z_CAVE, T_Z_HALL, T_Z_GUARD, T_Z_AFTER):
        ALIAS[t] = T_ZONE


def actor_file(t):
    if t in REAL: return REAL[t].img
    if t in ALIAS: return REAL[ALIAS[t]].img
    return "blank.img"


# =================================================================== maps
class Map:
    def __init__(self, wd, ht):
        self.w, self.h = wd, ht
        self.layers = [bytearray(b"\x7f" * (wd * ht)) for _ in range(4)] + [bytearray(wd * ht)]

    def set(self, layer, x, y, v):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.layers[layer][y * self.w + x] = v

    def fill(self, layer, x0, y0, x1, y1, v):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.set(layer, x, y, v)

    def solid(self, x0, y0, x1, y1, look=None, top=None):
        self.fill(4, x0, y0, x1, y1, 10)
        if look is not None:
            self.fill(1, x0, y0, x1, y1, look)
        if top is not None:
            self.fill(1, x0, y0, x1, y0, top)

    def bin(self):
        """GameWorld.loadMap chunk 0: 1 skipped byte, then 5 x (s16 w, s16 h, 2 unused, w*h tile bytes)."""
        chunk = b"\x00"
        for lay in self.layers:
            chunk += s16(self.w) + s16(self.h) + s16(0) + bytes(lay)
        return packed([chunk])


GROUND_Y = 271          # feet of actors standing on the ground (rows 17-19 solid, y >= 272)


def house(m, x, wd=5):
    m.fill(0, x, 12, x + wd - 1, 16, 0)            # walls rows 12-16
    m.set(0, x + 1, 13, 1); m.set(0, x + wd - 2, 13, 1)
    m.set(0, x + wd // 2, 15, 5); m.set(0, x + wd // 2, 16, 5)
    m.set(0, x - 1, 11, 2); m.fill(0, x, 11, x + wd - 1, 11, 3); m.set(0, x + wd, 11, 4)


def tree(m, x):
    m.fill(0, x, 13, x, 16, 6)
    m.fill(0, x - 1, 10, x + 1, 12, 7); m.set(0, x, 9, 8)


def map_village():
    m = Map(30, 20)
    m.solid(0, 17, 29, 19, look=1, top=0)
    m.solid(0, 0, 0, 16)                            # the left end (x -15..-1 reads column 0; the right end is outside)
    house(m, 4); house(m, 17, 6); tree(m, 12); tree(m, 26)
    for x in (2, 10, 14, 24, 28):
        m.set(2, x, 16, 0)
    for x in (9, 15, 23):
        m.set(3, x, 16, 1)
    m.fill(2, 0, 16, 0, 16, 2)
    m.set(2, 27, 16, 3)                             # sign next to the exit
    return m


def map_forest():
    m = Map(40, 20)
    m.solid(0, 17, 39, 19, look=1, top=0)
    m.solid(0, 0, 0, 16)                            # the left end; its exit door at x 16 stays in reach
    m.solid(14, 13, 17, 13, look=3)                 # a ledge to jump on (top at y=208)
    for x in (3, 8, 21, 27, 33):
        tree(m, x)
    for x in (5, 11, 19, 25, 30, 36):
        m.set(2, x, 16, 1)
    for x in (12, 31):
        m.set(3, x, 16, 4)
    m.set(2, 38, 16, 3)
    return m


def map_cave():
    m = Map(20, 20)
    m.fill(0, 0, 0, 19, 16, 9)                      # cave wall behind
    m.solid(0, 17, 19, 19, look=6, top=5)
    m.solid(0, 0, 19, 1, look=6)                    # ceiling
    m.solid(0, 0, 0, 16)                            # the left end
    for x in (4, 15):
        m.set(2, x, 16, 4)
    return m


def map_room(wd, floor, top, rock=None, wall=None, barrier=None):
    """A closed room one to two screens wide for the story levels (the map's outside counts as solid);
    barrier: a tile column from floor to top that the hero can't pass."""
    m = Map(wd, 20)
    if wall is not None:
        m.fill(0, 0, 0, wd - 1, 16, wall)
    m.solid(0, 17, wd - 1, 19, look=floor, top=top)
    m.solid(0, 0, 0, 16, look=2)                   # the left wall keeps a knocked-back hero on the screen
    if barrier is not None:
        m.solid(barrier, 0, barrier + 1, 16, look=2)
    for x in range(3, wd, 6):
        if rock is not None:
            m.set(2, x, 16, rock)
    return m


def map_world():
    m = Map(15, 20)                                  # 240x320: the camera clamps to this
    m.solid(0, 19, 14, 19)
    return m


# =================================================================== c.bin entities
def entity(typ, anim, x, y, params, z=5, flags=0, area=(0, 0, 0, 0)):
    """GameWorld.readEntity record: u16 size | s8 type | s8 anim | u32 flags | s8 z | u8 2P | u16 x | u16 y
    | 4 x s16 area | P x s16 params.  size = record length - 6."""
    p = b"".join(s16(v) for v in params)
    rec = (s8(typ) + s8(anim) + u32(flags) + s8(z) + u8(len(p)) + u16(x) + u16(y)
           + b"".join(s16(v) for v in area) + p)
    return u16(len(rec) - 4) + rec


AWAKE = 0x10          # readEntity flag bit 4: always updated, even off screen
LEFT = 0x01           # flag bit 0: mirrored (facing left for right-facing art)

ENTS = {}
ENTS[L_VILLAGE] = [
    entity(T_HERO, 0, 60, GROUND_Y - 10, [0], z=10),    # the game puts him on entry 0; BattleScreen leaves him here
    entity(T_DOOR, 3, 40, GROUND_Y, [0], z=1, flags=AWAKE),                  # entry 0: new game
    entity(T_GRANDPA, 0, 104, GROUND_Y, [0], z=4, flags=AWAKE | LEFT),
    entity(T_VILLAGER, 0, 168, GROUND_Y, [0], z=4, flags=AWAKE | LEFT),
    entity(T_SHOP, 0, 232, GROUND_Y, [0], z=4, flags=AWAKE | LEFT),
    entity(T_SAVE, 0, 290, GROUND_Y, [0], z=3, flags=AWAKE),
    entity(T_CHEST, 0, 340, GROUND_Y, [1, TXT_DROP_CHEST], z=3, flags=AWAKE),
] + ([entity(T_ITEM, 2, 384, GROUND_Y, [0], z=6, flags=AWAKE)] if MAP_ITEMS else []) + [   # an Elixir on the road
    entity(T_DOOR, 3, 420, GROUND_Y, [2], z=1, flags=AWAKE),               # entry 2: back from the forest
    entity(T_SIGN, 0, 440, GROUND_Y, [100], z=1, flags=AWAKE),             # the sign tile's text (once a visit)
    entity(T_DOOR, 0, 456, GROUND_Y, [5], z=1, flags=AWAKE),               # exit (press 5) -> forest
    # BattleScreen's enemies (it loads p0 + c.bin 0 and the image of 45 itself); the game's village doesn't
    # load that image (see a_bin), so there they are neither drawn nor, having no AI group, fighting
    entity(T_WUGONG, 0, 90, GROUND_Y, [0], z=8, area=(-100, 190, 200, 290)),
    entity(T_WUGONG, 0, 200, GROUND_Y, [1], z=8, area=(-100, 190, 240, 290)),
]
ENTS[L_FOREST] = [
    entity(T_HERO, 0, 48, GROUND_Y - 10, [0], z=10),
    entity(T_DOOR, 0, 16, GROUND_Y, [5], z=1, flags=AWAKE),                # exit (press 5) -> village
    entity(T_DOOR, 3, 48, GROUND_Y, [1], z=1, flags=AWAKE),                # entry 1: from the village
    entity(T_ZONE, 0, 110, GROUND_Y, [0], z=1, flags=AWAKE, area=(92, 200, 128, 290)),
    entity(T_SPRING, 0, 170, GROUND_Y, [0], z=2, flags=AWAKE),
] + ([entity(T_ITEM, 1, 256, 200, [0], z=6, flags=AWAKE)] if MAP_ITEMS else []) + [   # an Ether on the ledge
    entity(T_GOBLIN, 11, 330, GROUND_Y, [0, TXT_DROP_GOBLIN], z=8, area=(296, 190, 420, 290)),
    entity(T_GOBLIN, 11, 500, GROUND_Y, [1, TXT_DROP_GOBLIN], z=8, area=(450, 190, 600, 290)),
    entity(T_DOOR, 3, 600, GROUND_Y, [3], z=1, flags=AWAKE),               # entry 3: back from the cave
    entity(T_DOOR, 2, 626, GROUND_Y, [6], z=1, flags=AWAKE),               # exit (automatic) -> world map
]
ENTS[L_CAVE] = [
    entity(T_HERO, 0, 40, GROUND_Y - 10, [0], z=10),
    entity(T_DOOR, 3, 40, GROUND_Y, [1], z=1, flags=AWAKE),                # entry 1: from the world map
    entity(T_DOOR, 0, 16, GROUND_Y, [5], z=1, flags=AWAKE),                # exit (press 5) -> forest
    entity(T_BOSS, 11, 200, GROUND_Y, [0, TXT_DROP_BOSS], z=8, area=(90, 150, 310, 290)),
]
# The world map's nodes 1-6, laid out as SkillTrigger.handleMagic links them (1: up/left 2, right 3;
# 2: up 5, down 1, right 3; 3: up 6, down 1, left 5; 4: down 5, right 6; 5: up 4, down 2, right 3;
# 6: down 3, left 4).  node id -> x, y, level, entry marker on that level, label
WORLD_NODES = [(1, 120, 280, L_FOREST, 4, "FOREST"), (2, 56, 224, L_VILLAGE, 2, "VILLAGE"),
               (3, 184, 176, L_CAVE, 1, "CAVE"), (4, 56, 72, L_HALL, 1, "HALL"),
               (5, 56, 148, L_LAIR, 1, "LAIR"), (6, 184, 72, L_GUARDED, 1, "SHRINE")]
WORLD_LINKS = [(1, 2), (1, 3), (2, 5), (2, 3), (3, 6), (3, 5), (4, 5), (4, 6), (5, 3)]
ENTS[L_WORLD] = [entity(T_HERO, 0, 120, 270, [0], z=10)] + [
    entity(T_NODE, 0, x, y, [k], z=2, flags=AWAKE) for (k, x, y, _, _, _) in WORLD_NODES]
ENTS[L_FOREST].append(entity(T_DOOR, 3, 560, GROUND_Y, [4], z=1, flags=AWAKE))   # entry 4: from the world map


def story_room(zone, zone_x, boss=None, exits=(), more=()):
    """Hero at entry 1 (x 40); the left door (press 5) leads back to the world map; a talk zone (kind 5)."""
    out = [entity(T_HERO, 0, 40, GROUND_Y - 10, [0], z=10),
           entity(T_DOOR, 3, 40, GROUND_Y, [1], z=1, flags=AWAKE)]
    out += [entity(T_DOOR, anim, x, GROUND_Y, [k], z=1, flags=AWAKE) for (anim, x, k) in exits]
    if zone is not None:
        out.append(entity(zone, 0, zone_x, GROUND_Y, [0], z=1, flags=AWAKE,
                          area=(zone_x - 16, 200, zone_x + 16, 290)))
    if boss is not None:
        t, x, x0, x1 = boss
        out.append(entity(t, 11, x, GROUND_Y, [0, TXT_DROP_BOSS], z=8, area=(x0, 150, x1, 290)))
    return out + list(more)


# 4: the demon king's lair: talking to him at story 101 makes it 169; he sits behind a wall that the hero
# can't pass and strikes from above (story 169: he wins, and Rules moves the hero to the cave)
ENTS[L_LAIR] = story_room(T_Z_LAIR, 100, (T_BOSS70, 240, -40, 320), exits=[(0, 16, 5)])
# 28 (a boss level): no fighting until he speaks (his zone is behind him) and makes the story 30000;
# his defeat opens the door to 20
ENTS[L_HALL] = story_room(T_Z_HALL, 250, (T_BOSS70, 220, 60, 320), exits=[(0, 16, 5), (0, 300, 7)])
# 20: the shrine the king guarded; its talk makes the story 32270 and the door on the right leads to 54.
# From here to the end the levels lead only onward: Rules.bossDefeated is not saved, so no save may be made
# after his defeat (a save at 30000 fights him again)
ENTS[L_GUARDED] = story_room(T_Z_GUARD, 120, exits=[(2, 290, 7)])
# 54: the ending card covers it; 39 (a boss level): the talk makes it 510, the door leads to the arena
ENTS[L_CARD] = story_room(None, 0)
ENTS[L_AFTER] = story_room(T_Z_AFTER, 90, exits=[(2, 200, 7)])
# 5: the final boss
ENTS[L_ARENA] = story_room(None, 0, (T_BOSS72, 230, 60, 320))
# the cave, where the story-169 defeat sends the hero: a voice tells him what to do next
ENTS[L_CAVE].insert(3, entity(T_Z_CAVE, 0, 80, GROUND_Y, [0], z=1, flags=AWAKE, area=(64, 200, 96, 290)))


def level_chunk(ents):
    return u16(len(ents)) + b"".join(ents) + s8(0)    # trailing scriptCount = 0


def c_bin(upto):
    chunks = []
    for L in range(upto + 1):
        chunks.append(level_chunk(ENTS[L]) if L in ENTS else b"")
    return packed(chunks)


def types_on(L):
    out = set()
    for rec in ENTS.get(L, []):
        out.add(struct.unpack_from(">b", rec, 2)[0] & 0xFF)
    return out


# =================================================================== a.bin
def level_bit(L):
    return 1 << (L % 64)                           # Rules uses 1L << handle (Java masks the shift)


def a_bin():
    n = 120
    masks = [0] * n
    for L in LEVELS:
        used = types_on(L)
        if used & {T_GOBLIN, T_BOSS, T_CHEST, T_ITEM, 13, 15, 16}:
            used.add(T_PICKFX)                     # drops and pickups get an actor-111 'effect'
        if L == L_VILLAGE:
            used.discard(T_WUGONG)                 # BattleScreen's enemies: not the game's
        for t in used:
            masks[t] |= level_bit(L)
    hdr = u16(n); bodies = b""
    for i in range(n):
        if i in REAL:
            info = 0
            bodies += u16(0) + REAL[i].body()
        else:
            k = ALIAS.get(i, T_BLANK)
            assert k < i and k in REAL
            info = 0x80 | k
            bodies += s32(0)
        m = masks[i]
        hdr += u8(info) + s64(m - (1 << 64) if m >= 1 << 63 else m)
    return hdr + bodies


# =================================================================== Actorlist.bin
TILESETS = [("xuanfengditukuai3.img", "96", "48"), ("xuanfengditukuai1.img", "128", "256"),
            ("xuanfengditukuai2.img", "128", "224"), ("xuanfengditukuai2.img", "128", "224"),
            ("wuli_16x16.img", "256", "32")]


def actorlist():
    names = [actor_file(t) for t in range(120)]
    out = s32(len(names)) + b"".join(utf(x) for x in names)
    nlev = max(L for L in LEVELS if L != L_WORLD) + 1
    out += s32(nlev)
    for L in range(nlev):
        tri = TILESETS if L in ENTS else []
        out += s32(len(tri)) + b"".join(utf(a) + utf(b) + utf(c) for a, b, c in tri)
    return out


# =================================================================== logic s_<L+1>.bin
VARS = ["hp", "MaxHP", "mp", "MaxMP", "PlayLevel", "exp", "atk", "def", "Dodge", "Crit",
        "Anger", "AngerCount", "money", "csjadd", "hdjadd", "csjLevel", "hdjLevel"] + ITEMS
HERO = {"hp": 100, "MaxHP": 100, "mp": 50, "MaxMP": 50, "PlayLevel": 1, "exp": 0, "atk": 12, "def": 2,
        "Dodge": 20, "Crit": 50, "Anger": 0, "AngerCount": 0, "money": 0, "csjadd": 0, "hdjadd": 0,
        "csjLevel": 0, "hdjLevel": 0, "Potion": 2, "Ether": 1, "Elixir": 0, "Ginseng": 0, "Sword": 0}
GOBLIN = {"hp": 40, "MaxHP": 40, "atk": 9, "def": 1, "exp": 30, "money": 0, "Dodge": 50, "Crit": 0}
BOSS = {"hp": 160, "MaxHP": 160, "atk": 15, "def": 2, "exp": 200, "money": 0, "Dodge": 0, "Crit": 100}
KIND = {T_GRANDPA: 1, T_VILLAGER: 1, T_ZONE: 5}     # unit kind (Sprite.layer = talkType): 1 touch box, 5 area


def action(anims=(), cond="", var="", value="", subject=-1, subject_inst=-1, passable=True, hidden=False,
           deferred=False, flip=0, delay=0, after=(), new_player=-1, new_player_inst=-1, stage=0, pan=0,
           set_x=-1, set_y=-1, hit_filter=0):
    """One action of a rule (LogicLoader.loadLogic field order)."""
    out = s16(subject) + s8(subject_inst) + s8(0)          # subjType (-1 = the touched unit), inst, useUnit=false
    out += s8(len(anims)) + b"".join(s16(a) for a in anims)
    out += raw(cond) + raw(var) + raw(value)
    out += s8(hit_filter) + s8(1 if passable else 0) + s8(1 if hidden else 0) + s8(1 if deferred else 0)
    out += s8(flip) + s16(delay) + s8(0)
    out += s8(len(after)) + b"".join(s16(a) for a in after)
    out += s16(new_player) + s8(new_player_inst) + s8(stage) + s8(pan) + s16(set_x) + s16(set_y)
    return out


def rule(actions, on_hit=False, src=-1, dst=-1, src_inst=-1, dst_inst=-1, src_state=-1, dst_state=-1):
    cond_type = 1 if (src_state != -1 or dst_state != -1) else 0
    out = s8(1 if on_hit else 0) + s8(cond_type) + s16(src) + s8(src_inst) + s16(src_state)
    out += s16(dst) + s8(dst_inst) + s16(dst_state) + s16(len(actions)) + b"".join(actions)
    return out


# The healing spring of the forest: works once the village elder has given the task (P.story 101,
# set by /task.bin's talk); HP and MP are raised to their maximum by an expression, and the pool sparkles.
SPRING_RULE = rule([
    action(anims=(1, 0), cond="P.story >= 101 && H.hp < H.MaxHP", var="H.hp", value="H.MaxHP"),
    action(cond="P.story >= 101 && H.mp < H.MaxMP", var="H.mp", value="H.MaxMP"),
], src=T_HERO, dst=T_SPRING)

# The sign shows its text on touch (Rules.onCollision); the rule hides its touch box so that the text
# does not come straight back after it is closed while the hero still stands there.
SIGN_RULE = rule([action(hidden=True)], src=T_HERO, dst=T_SIGN)

# The forest has two doors but one set of S-variables (map_num, map_en_id, map_face) that every exit reads.
# Touch rules keyed on the door's animation (0 = press-5 door, 2 = automatic door) re-point the variables
# before Rules.handleStoryEvent reads them (onCollision runs the rules first).
def exit_rule(door_anim, map_num, en_id, face=0):
    return rule([action(var="S.map_num", value=str(map_num)),
                 action(var="S.map_en_id", value=str(en_id)),
                 action(var="S.map_face", value=str(face))],
                src=T_HERO, dst=T_DOOR, dst_state=door_anim)


def door_rule(inst, map_num, en_id, face=0, unit=T_DOOR):
    """The same, keyed on the exit's id (params[0]): several press-5 doors, or the world map's nodes.
    The exit must stay touchable until 5 is pressed, so these actions don't hide it."""
    return rule([action(var="S.map_num", value=str(map_num)),
                 action(var="S.map_en_id", value=str(en_id)),
                 action(var="S.map_face", value=str(face))],
                src=T_HERO, dst=unit, dst_inst=inst)


def exits(map_num=0, en_id=0):
    return [("map_num", 0, map_num), ("map_en_id", 0, en_id), ("map_face", 0, 0), ("tishi", 0, 1)]


WUGONG = {"hp": 30, "MaxHP": 30, "atk": 5, "def": 0, "exp": 0, "money": 0, "Dodge": 0, "Crit": 0}
KING_UNBEATEN = dict(BOSS, **{"hp": 9999, "MaxHP": 9999, "atk": 45, "def": 50})   # story 169: he always wins
KING = dict(BOSS, **{"hp": 60, "MaxHP": 60, "atk": 12, "def": 0})
LAST_BOSS = dict(KING, exp=500)

LOGIC = {
    # level: (S-vars, rules, inits)
    L_VILLAGE: ([("map_num", 0, L_FOREST + 1), ("map_en_id", 0, 1), ("map_face", 0, 0), ("tishi", 0, 1)],
                [SIGN_RULE], [(T_HERO, HERO), (T_WUGONG, WUGONG)]),
    L_FOREST: ([("map_num", 0, L_VILLAGE + 1), ("map_en_id", 0, 2), ("map_face", 0, 0), ("tishi", 0, 1)],
               [SPRING_RULE, exit_rule(0, L_VILLAGE + 1, 2), exit_rule(2, L_WORLD + 1, 1)],
               [(T_HERO, HERO), (T_GOBLIN, GOBLIN)]),
    L_CAVE: ([("map_num", 0, L_FOREST + 1), ("map_en_id", 0, 3), ("map_face", 0, 0), ("tishi", 0, 1)],
             [], [(T_HERO, HERO), (T_BOSS, BOSS)]),
    L_WORLD: (exits(), [door_rule(k, L + 1, en, unit=T_NODE) for (k, _, _, L, en, _) in WORLD_NODES],
              [(T_HERO, HERO)]),
    L_LAIR: (exits(L_WORLD + 1, 5), [], [(T_HERO, HERO), (T_BOSS70, KING_UNBEATEN)]),
    L_HALL: (exits(), [door_rule(5, L_WORLD + 1, 4), door_rule(7, L_GUARDED + 1, 1)],
             [(T_HERO, HERO), (T_BOSS70, KING)]),
    L_GUARDED: (exits(), [door_rule(7, L_CARD + 1, 1)], [(T_HERO, HERO)]),
    L_CARD: (exits(), [], [(T_HERO, HERO)]),
    L_AFTER: (exits(L_ARENA + 1, 1), [], [(T_HERO, HERO)]),
    L_ARENA: (exits(), [], [(T_HERO, HERO), (T_BOSS72, LAST_BOSS)]),
}
KIND.update({T_Z_LAIR: 5, T_Z_CAVE: 5, T_Z_HALL: 5, T_Z_GUARD: 5, T_Z_AFTER: 5})
NO_GRAVITY = {T_BOSS72}    # standing still while it falls, so its fall (anim 6) can end


def logic(L, kinds=KIND):
    svars, rules, inits = LOGIC[L]
    out = valuetable(svars)
    out += s16(len(VARS)) + b"".join(raw(v) + s8(0) for v in VARS)          # (b) names, all int
    nE = max(max(kinds), max(NO_GRAVITY)) + 1                                # (c) per actor type
    out += s16(nE)
    for t in range(nE):
        k = kinds.get(t, 0)
        out += s16(-1) + s16(-1) + s8(0 if t in NO_GRAVITY else 1) + s8(k)   # no mover, no delay, gravity, kind
    out += s16(0)                                    # (d) no movers
    out += s16(len(rules)) + b"".join(rules)         # (e) rules
    out += s16(len(inits))                           # (f) initial values per type
    for t, d in inits:
        out += s16(t) + s16(len(d))
        for name, val in d.items():
            assert name in VARS
            out += raw(name) + s16(val)
    return out


# =================================================================== s_ai.bin
def ai_group(unit, rows, inst=-1):
    out = s16(unit) + s8(inst) + s16(0) + s16(0) + s16(len(rows))
    for lo, hi, target, state, anims, act in rows:
        out += s16(lo) + s16(hi) + s16(target) + s16(state) + s8(len(anims)) + b"".join(s16(a) for a in anims) + s16(act)
    return out


def s_ai():
    groups = [
        # goblin: when the hero stands within 34 px (and inside its area) it strikes (12) or waits (11)
        ai_group(T_GOBLIN, [(-1, 34, T_HERO, -1, (12, 11), 0), (-1, 34, T_HERO, -1, (11, 11), 0),
                            (-1, 34, T_HERO, -1, (12, 11), 0)]),
        ai_group(T_BOSS, [(-1, 56, T_HERO, -1, (12, 11), 0), (-1, 56, T_HERO, -1, (13, 11), 0),
                          (-1, 56, T_HERO, -1, (11, 11), 0)]),
        # the demon king (Rules fires 71 when 12, 13 or 14 ends) and the last boss (73 when 14 ends);
        # Rules runs them only at the story values it names
        ai_group(T_BOSS70, [(-1, 220, T_HERO, -1, (12, 11), 0), (-1, 220, T_HERO, -1, (12, 11), 0),
                            (30, 220, T_HERO, -1, (13, 11), 0), (-1, 220, T_HERO, -1, (14, 11), 0)]),
        ai_group(T_BOSS72, [(-1, 60, T_HERO, -1, (12, 11), 0), (30, 220, T_HERO, -1, (14, 11), 0),
                            (-1, 220, T_HERO, -1, (11, 11), 0)]),
    ]
    return s16(len(groups)) + b"".join(groups)


# =================================================================== s.bin
def s_bin():
    t = [""] * 144
    t[105] = "提示：按5键或确认键开门、开宝箱、存档和购物。"
    task = "当前任务：和村里的爷爷谈谈，然后去山林打败妖怪。山洞深处还有妖王。"
    for i in range(106, 114):
        t[i] = task
    t[106] = "地图限制：这里现在还去不了，先完成当前的任务吧。"    # world map, rank 1 (106 + rank - 1)
    t[108] = "当前任务：妖王太厉害了。去山洞养好伤，再到妖王殿找他算账。"   # rank 2 (story 146..291)
    # story blocks: first number = story value, then 1 per open world-map node 1..6
    # (forest, village, cave, hall 28, lair 4, shrine 20)
    t[118] = "100,1,1,1,0,0,0"; t[119] = "101,1,1,1,0,1,0"
    t[120] = "%d,1,1,1,1,0,0" % ST_HEALED; t[121] = "%d,1,1,1,1,0,1" % ST_HALL
    for i in range(122, 126):
        t[i] = "0"
    t[126] = str(len(ITEM_STATS))
    for b, st in enumerate(ITEM_STATS):
        t[127 + b] = ",".join(str(v) for v in st)
    for i in (131, 133, 135, 137, 139):
        t[i] = "0"
    t[131] = "1"                                   # second item group: the gear, item index 4
    t[132] = ",".join(str(v) for v in GEAR_STATS)
    t[TXT_DROP_GOBLIN] = "金币,10,20,补品,100,0,补品,40,1"
    t[TXT_DROP_CHEST] = "金币,30,30,补品,100,3,补品,100,4"
    t[TXT_DROP_BOSS] = "金币,100,150,补品,100,2,补品,100,3"
    assert 127 + len(ITEM_STATS) <= 131
    return u16(len(t)) + b"".join(utf(x) for x in t)


# =================================================================== MIDI
def midi(notes, tempo=500000):
    def vlq(v):
        b = [v & 0x7F]; v >>= 7
        while v:
            b.insert(0, (v & 0x7F) | 0x80); v >>= 7
        return bytes(b)
    trk = b"\x00\xff\x51\x03" + struct.pack(">I", tempo)[1:] + b"\x00\xc0\x49"   # tempo, flute
    for n, d in notes:
        trk += b"\x00\x90" + bytes([n, 0x50]) + vlq(d) + b"\x80" + bytes([n, 0x40])
    trk += b"\x00\xff\x2f\x00"
    return b"MThd" + u32(6) + u16(0) + u16(1) + u16(240) + b"MTrk" + u32(len(trk)) + trk


# =================================================================== PNG images
def panel(wd, ht, fill, edge=(255, 230, 120, 255), label=None, scale=2, col=(255, 255, 255, 255)):
    c = Canvas(wd, ht, fill)
    if edge and wd > 2 and ht > 2:
        c.frame(0, 0, wd, ht, edge)
    if label:
        c.text_center(wd // 2, ht // 2, label, col, scale, shadow=(0, 0, 0, 255))
    return c


def strips(wd, ht, labels, vertical=True, fill=(120, 60, 20, 255), col=(255, 255, 255, 255), scale=2,
           edge=(255, 200, 80, 255), fills=None):
    """N labelled cells stacked (vertical) or side by side."""
    c = Canvas(wd, ht)
    n = len(labels)
    for i, lab in enumerate(labels):
        f = fills[i] if fills else fill
        if vertical:
            y0, y1 = ht * i // n, ht * (i + 1) // n
            c.rect(0, y0, wd, y1 - y0, f); c.frame(0, y0, wd, y1 - y0, edge)
            if lab: c.text_center(wd // 2, (y0 + y1) // 2, lab, col, scale)
        else:
            x0, x1 = wd * i // n, wd * (i + 1) // n
            c.rect(x0, 0, x1 - x0, ht, f); c.frame(x0, 0, x1 - x0, ht, edge)
            if lab: c.text_center((x0 + x1) // 2, ht // 2, lab, col, scale)
    return c


def glyphs(chars, cell_w, ht, scale, col, shadow=(0, 0, 0, 255)):
    """Digit strip: glyph i in the cell [i*cell_w, (i+1)*cell_w)."""
    c = Canvas(cell_w * len(chars), ht)
    for i, ch in enumerate(chars):
        c.text_center(i * cell_w + cell_w // 2, ht // 2, ch, col, scale, shadow)
    return c


def sky(wd, ht, top, bottom, hills=None, label=None):
    c = Canvas(wd, ht)
    for y in range(ht):
        k = y / max(1, ht - 1)
        c.rect(0, y, wd, 1, tuple(int(top[i] + (bottom[i] - top[i]) * k) for i in range(3)) + (255,))
    if hills:
        for (cx, r, col) in hills:
            for y in range(ht - r, ht):
                dx = int((r * r - (y - ht) ** 2) ** 0.5) if r * r >= (y - ht) ** 2 else 0
                c.rect(cx - dx, y, 2 * dx, 1, col)
    if label:
        c.text_center(wd // 2, 60, label, (255, 255, 255, 255), 4, shadow=(60, 30, 0, 255))
    return c


def arrow(wd, ht, col=(255, 220, 0, 255)):
    """two stacked halves (opNext): a down-pointing triangle in each."""
    c = Canvas(wd, ht)
    for half in range(2):
        y0 = half * ht // 2
        for r in range(ht // 2 - 1):
            w_ = max(0, wd - 2 - 2 * r)
            c.rect((wd - w_) // 2, y0 + r, w_, 1, col)
    return c


def lr_arrows(wd, ht, col=(255, 220, 0, 255)):
    """two halves side by side, each a left-pointing triangle (the code mirrors it for the right one)."""
    c = Canvas(wd, ht)
    for half in range(2):
        x0 = half * wd // 2
        for r in range(wd // 2 - 1):
            h_ = max(0, 2 * r * ht // wd)
            c.rect(x0 + r, (ht - h_) // 2, 1, h_, col)
    return c


def pngs():
    P_ = {}
    BROWN_ = (110, 55, 20, 255); DARK = (40, 25, 15, 255); GOLD = (255, 210, 80, 255)
    W = (255, 255, 255, 255); TRANS = (0, 0, 0, 0); SEMI = (30, 20, 10, 190)
    # --- splash (/logo)
    P_["/logo/logo.png"] = panel(120, 48, (200, 40, 30, 255), GOLD, "HULUWA", 3)
    P_["/logo/b.png"] = panel(100, 16, TRANS, None, "PRESENTS", 2)
    P_["/logo/soundAsk.png"] = strips(240, 40, ["MUSIC ON?", "LEFT=YES  RIGHT=NO"], fill=(60, 30, 10, 255))
    P_["/logo/bg.png"] = sky(240, 320, (250, 150, 60), (120, 30, 10), [(60, 90, (90, 40, 20, 255)), (190, 120, (70, 30, 15, 255))])
    for i in range(6):
        P_["/logo/logo%d.png" % i] = panel(36, 36, (200 - i * 20, 40 + i * 30, 30, 255), GOLD, str(i + 1), 3)
    P_["/logo/logo51.png"] = panel(120, 40, (200, 40, 30, 255), GOLD, "HULUWA", 3)
    P_["/logo/logo52.png"] = panel(120, 20, (90, 30, 10, 255), GOLD, "RPG", 2)
    P_["/logo/last.png"] = panel(160, 60, (60, 30, 10, 255), GOLD, "THANKS", 3)
    # --- main menu
    P_["/GameUI/gameOp.png"] = strips(23, 64, ["MENU", "BACK", "OK", "NO"], fill=(90, 40, 10, 220), scale=1)   # centred 12 px from an edge
    P_["/GameUI/main_menu_str.png"] = strips(112, 112, ["NEW GAME", "CONTINUE", "MORE", "SETTINGS", "HELP",
                                                        "ABOUT", "EXIT"], fill=(150, 40, 20, 255), scale=2)
    P_["/GameUI/main_menu_str_ant.png"] = lr_arrows(24, 16)
    P_["/GameUI/main_menu_bg.png"] = sky(240, 320, (120, 190, 250), (250, 230, 170),
                                         [(50, 100, (70, 150, 60, 255)), (200, 140, (50, 120, 50, 255))], "HULUWA")
    P_["/GameUI/mainBg.png"] = sky(240, 320, (250, 200, 120), (160, 90, 40))
    P_["/GameUI/G_M_S_S_8.png"] = lr_arrows(16, 16)
    P_["/GameUI/G_M_T_2.png"] = panel(8, 8, GOLD, None)
    P_["/GameUI/G_M_S_L_2.png"] = panel(80, 16, BROWN_, GOLD, "LOAD")
    P_["/GameUI/G_M_S_S_1.png"] = panel(80, 16, BROWN_, GOLD, "VOLUME")
    P_["/GameUI/G_M_S_S_2.png"] = panel(32, 16, (60, 160, 60, 255), GOLD, "ON", 1)
    P_["/GameUI/G_M_S_S_3.png"] = panel(16, 16, (160, 60, 60, 255), GOLD)
    for i in range(4, 8):
        P_["/GameUI/G_M_S_S_%d.png" % i] = panel(16, 16, BROWN_, GOLD)
    P_["/GameUI/opNext.png"] = arrow(16, 16)
    P_["/GameUI/rim_1_0.png"] = panel(8, 8, (150, 70, 20, 255), None); P_["/GameUI/rim_1_0.png"].rect(0, 0, 8, 2, GOLD)
    P_["/GameUI/rim_1_1.png"] = panel(8, 8, GOLD, (150, 70, 20, 255))
    P_["/GameUI/rim_1_2.png"] = panel(8, 8, GOLD, (150, 70, 20, 255))
    for k, lab in ((1, "CHAPTER 1"), (2, "CHAPTER 3"), (3, "CHAPTER 2")):
        P_["/GameUI/CG%d.png" % k] = sky(200, 120, (80, 120, 200), (240, 200, 140),
                                         [(60, 50, (60, 130, 60, 255)), (150, 70, (40, 100, 40, 255))])
        P_["/GameUI/CG%d.png" % k].text_center(100, 20, lab, W, 2, shadow=DARK)
    # --- loading screen
    ant = Canvas(128, 16)
    for i in range(8):
        ant.rect(i * 16 + 3, 4 + (i % 2) * 2, 10, 8, (60, 30, 10, 255)); ant.rect(i * 16 + 10, 5 + (i % 2) * 2, 3, 3, GOLD)
    P_["/GameUI/loadingANT.png"] = ant
    P_["/GameUI/loadingStr.png"] = panel(96, 24, TRANS, None, "LOADING", 2)
    P_["/GameUI/loadingAdorn.png"] = panel(16, 12, GOLD, (150, 70, 20, 255))
    P_["/GameUI/loadingPro.png"] = panel(200, 4, (255, 240, 100, 255), None)
    P_["/GameUI/G_I_4.png"] = glyphs("0123456789%", 18, 16, 3, GOLD)
    # --- HUD
    hud = Canvas(120, 64)
    hud.rect(2, 2, 58, 44, SEMI); hud.frame(2, 2, 58, 44, GOLD)
    hud.rect(6, 6, 24, 24, (250, 200, 150, 255)); hud.rect(6, 6, 24, 7, (20, 20, 20, 255))
    hud.rect(20, 16, 3, 3, (20, 20, 20, 255)); hud.rect(14, 0, 8, 6, (90, 200, 80, 255))
    hud.rect(60, 26, 58, 10, SEMI); hud.rect(60, 45, 58, 10, SEMI)
    hud.text(62, 28, "HP", W); hud.text(62, 47, "MP", W)
    P_["/GameUI/G_I_0.png"] = hud
    hp = Canvas(34, 10)
    hp.rect(0, 0, 34, 5, (230, 40, 40, 255)); hp.rect(0, 5, 34, 5, (60, 110, 240, 255))
    P_["/GameUI/G_I_1.png"] = hp
    P_["/GameUI/G_I_2.png"] = panel(54, 4, (250, 150, 30, 255), None)
    P_["/GameUI/G_I_3.png"] = panel(16, 8, TRANS, None, "LV", 1, GOLD)
    P_["/GameUI/G_I_5.png"] = strips(72, 12, ["", "", "", "", "", ""], vertical=False,
                                     fills=[(255, 120 + 20 * i, 0, 255) for i in range(6)], edge=(120, 40, 0, 255))
    P_["/GameUI/G_I_6.png"] = panel(24, 24, SEMI, GOLD, "EX", 1, GOLD)
    xp = Canvas(96, 8)
    xp.rect(0, 0, 96, 4, (120, 230, 120, 255)); xp.rect(0, 4, 96, 4, (40, 60, 40, 200))
    P_["/GameUI/G_I_7.png"] = xp
    cb = Canvas(64, 32)
    cb.rect(0, 0, 32, 32, SEMI); cb.frame(0, 0, 32, 32, GOLD); cb.rect(32, 0, 32, 32, (120, 60, 20, 230)); cb.frame(32, 0, 32, 32, GOLD)
    P_["/GameUI/commomBox.png"] = cb
    P_["/GameUI/skillBox.png"] = panel(26, 26, SEMI, GOLD)
    P_["/GameUI/skillKey.png"] = glyphs("579", 8, 8, 1, W)
    P_["/GameUI/skillAdorn.png"] = panel(8, 16, GOLD, (150, 70, 20, 255))
    ic = {1: ((250, 120, 40, 255), "7"), 2: ((80, 160, 250, 255), "9"), 3: ((250, 60, 60, 255), "0"),
          4: ((150, 150, 150, 255), "W"), 5: ((130, 80, 40, 255), "A")}    # 4, 5: equipment slots 0, 1 (status page 1)
    for k, (col, lab) in ic.items():
        P_["/GameUI/icon00%d.png" % k] = panel(16, 16, col, W, lab, 2)
    # --- dialogs
    P_["/GameUI/D_bg_0.png"] = panel(230, 55, (40, 25, 15, 220), GOLD)
    P_["/GameUI/D_bg_1.png"] = panel(6, 6, GOLD, (150, 70, 20, 255))
    face = Canvas(48, 48)
    face.rect(4, 8, 40, 38, (250, 210, 170, 255)); face.rect(4, 4, 40, 8, W); face.rect(10, 32, 28, 14, W)
    face.rect(14, 20, 5, 4, DARK); face.rect(30, 20, 5, 4, DARK); face.frame(0, 0, 48, 48, GOLD)
    P_["/GameUI/D_h_1.png"] = face
    kid = Canvas(48, 48)
    kid.rect(6, 10, 36, 34, (250, 200, 150, 255)); kid.rect(6, 6, 36, 10, DARK); kid.rect(18, 0, 12, 8, (90, 200, 80, 255))
    kid.rect(14, 22, 5, 5, DARK); kid.rect(30, 22, 5, 5, DARK); kid.frame(0, 0, 48, 48, GOLD)
    P_["/GameUI/D_h_2.png"] = kid
    # --- in-game menu
    tabs = ["STATUS", "SKILL", "ITEM", "TASK", "SYSTEM"]
    P_["/GameUI/G_M_0.png"] = strips(64, 80, tabs, fill=(110, 55, 20, 255))
    P_["/GameUI/G_M_1.png"] = strips(64, 80, tabs, fill=(230, 140, 30, 255))
    P_["/GameUI/G_M_2.png"] = strips(80, 16, ["", "", "", "", ""], vertical=False, fills=[GOLD] * 5, edge=(150, 70, 20, 255))
    sys_ = ["RESUME", "LOAD", "VOLUME", "HELP", "TO MENU"]
    P_["/GameUI/G_M_S_0.png"] = strips(96, 80, sys_, fill=(110, 55, 20, 255))
    P_["/GameUI/G_M_S_1.png"] = strips(96, 80, sys_, fill=(230, 140, 30, 255))
    nsz = {0: (64, 16, "STATUS"), 1: (16, 16, None), 2: (24, 24, None), 3: (48, 16, "HERO"), 4: (48, 8, None),
           5: (32, 32, None), 6: (24, 36, None), 7: (96, 18, None), 8: (48, 16, "LEVEL"), 9: (16, 16, None),
           10: (16, 16, None), 11: (4, 10, None), 12: (16, 36, None), 13: (16, 16, None), 14: (16, 16, None)}
    for k, (a, b, lab) in nsz.items():
        P_["/GameUI/G_M_N_%d.png" % k] = panel(a, b, BROWN_, GOLD if min(a, b) > 2 else None, lab, 1 if b < 16 else 2)
    # status page tabs: 0 = both tabs (page 0 look), 1 = the lit tab of page 1 (equipment), drawn over the right half
    P_["/GameUI/G_M_N_0.png"] = strips(128, 16, ["STATUS", "EQUIP"], vertical=False, fills=[(230, 140, 30, 255), BROWN_])
    P_["/GameUI/G_M_N_1.png"] = panel(64, 16, (230, 140, 30, 255), GOLD, "EQUIP")
    P_["/GameUI/G_M_N_5.png"] = strips(32, 32, ["AT", "DF", "DG", "CR"], fill=BROWN_, scale=1)
    P_["/GameUI/G_M_N_6.png"] = strips(24, 36, ["HP", "MP", "EX"], fill=BROWN_, scale=1)
    P_["/GameUI/G_M_N_7.png"] = strips(96, 18, ["", "", ""], fills=[(230, 40, 40, 255), (60, 110, 240, 255),
                                                                    (120, 230, 120, 255)], edge=(0, 0, 0, 0))
    P_["/GameUI/G_M_N_12.png"] = strips(16, 36, ["", "", ""], fills=[(230, 40, 40, 255), (60, 110, 240, 255),
                                                                     (120, 230, 120, 255)])
    for k, lab in enumerate(["SKILLS", "KEY 9", "KEY 7"]):
        P_["/GameUI/G_M_SK_%d.png" % k] = panel(64, 16, BROWN_, GOLD, lab)
    P_["/GameUI/G_M_IT_1.png"] = panel(64, 16, BROWN_, GOLD, "ITEMS")
    P_["/GameUI/G_M_E_1.png"] = panel(64, 16, BROWN_, GOLD, "EQUIP")
    P_["/GameUI/G_M_T_0.png"] = panel(64, 16, BROWN_, GOLD, "TASK")
    P_["/GameUI/G_M_T_1.png"] = panel(64, 16, BROWN_, GOLD, "CURRENT")
    P_["/GameUI/G_M_S_H.png"] = panel(64, 16, BROWN_, GOLD, "HELP")
    P_["/GameUI/G_S_1.png"] = panel(64, 16, BROWN_, GOLD, "SAVE")
    P_["/GameUI/G_M_SHOP_0.png"] = panel(48, 16, BROWN_, GOLD, "BUY")
    P_["/GameUI/G_M_SHOP_1.png"] = panel(48, 16, BROWN_, GOLD, "SELL")
    P_["/GameUI/num_0.png"] = glyphs("0123456789", 8, 10, 2, GOLD)
    P_["/GameUI/num_1.png"] = glyphs("0123456789", 8, 10, 2, W)
    P_["/GameUI/num_2.png"] = glyphs("0123456789", 8, 10, 2, (120, 230, 120, 255))
    P_["/GameUI/num_3.png"] = glyphs("0123456789", 6, 8, 1, W)
    P_["/GameUI/dian.png"] = panel(4, 4, W, None)
    P_["/GameUI/HeroProperty.png"] = panel(64, 16, BROWN_, GOLD, "HERO")
    # --- level backgrounds (named in /mapname.bin)
    P_["/shandongbeijing1-0.png"] = sky(240, 320, (110, 180, 250), (230, 240, 250),
                                        [(40, 90, (150, 200, 150, 255)), (170, 130, (120, 180, 120, 255))])
    P_["/bg_forest.png"] = sky(240, 320, (70, 130, 90), (170, 210, 160),
                               [(30, 120, (40, 90, 50, 255)), (150, 160, (30, 80, 40, 255))])
    P_["/bg_cave.png"] = sky(240, 320, (30, 20, 40), (80, 60, 90))
    # --- ImageBank (PNG data under .img names)
    P_["/diaoxue.img"] = glyphs("-0123456789", 16, 16, 3, (255, 80, 40, 255))           # critical damage
    P_["/diaoxueshuzi.img"] = glyphs("-0123456789", 10, 12, 2, (255, 230, 230, 255))    # damage
    P_["/jingyanzhi.img"] = panel(26, 12, TRANS, None, "EXP", 2, (120, 240, 120, 255))
    P_["/jingyanzhi_shu.img"] = glyphs("+0123456789", 9, 12, 2, (120, 240, 120, 255))
    P_["/shanbi.img"] = panel(34, 12, TRANS, None, "MISS", 2, W)
    P_["/ShowKey5.img"] = panel(24, 16, SEMI, GOLD, "5", 2)
    wm = sky(240, 320, (120, 190, 120), (200, 180, 120), [(40, 60, (90, 150, 90, 255)), (200, 80, (110, 160, 90, 255))])
    pos = dict((k, (x, y)) for (k, x, y, _, _, _) in WORLD_NODES)
    for i, j in WORLD_LINKS:
        a, b = pos[i], pos[j]
        for t in range(0, 101, 2):
            wm.rect(a[0] + (b[0] - a[0]) * t // 100 - 1, a[1] + (b[1] - a[1]) * t // 100 - 6, 3, 3, (150, 100, 50, 255))
    wm.text_center(184, 8, "WORLD MAP", W, 2, shadow=DARK)
    for (k, x, y, _, _, label) in WORLD_NODES:
        wm.text(x - text_width(label) // 2, y + 3, label, W, 1, shadow=DARK)
    P_["/shijie.img"] = wm
    return P_


# =================================================================== everything
def main():
    if os.path.isdir(OUT):
        shutil.rmtree(OUT)
    build_entries()
    # text tables (UTF-16LE)
    w("/LodingTalk.bin", utf16_lines(["提示：方向键4、6行走，2键跳跃，5键攻击。",
                                      "提示：7键和9键是法术，会消耗法力。",
                                      "提示：在存档点按5键可以保存游戏。",
                                      "提示：商人那里可以买到补品。"]))
    w("/s_story.txt", utf16_lines(["100", "0"]))
    names = {L_VILLAGE: ("村庄", "shandongbeijing1-0.png"), L_FOREST: ("山林", "bg_forest.png"),
             L_CAVE: ("妖洞", "bg_cave.png"), L_LAIR: ("妖王洞", "bg_cave.png"), L_ARENA: ("火焰山", "bg_cave.png"),
             L_GUARDED: ("山神庙", "bg_forest.png"), L_HALL: ("妖王殿", "bg_cave.png"),
             L_AFTER: ("千年之后", "bg_forest.png"), L_CARD: ("山神庙后", "bg_forest.png")}
    nmap = max(names) + 1
    lines = []
    for L in range(nmap):
        n, bg = names.get(L, ("", "null"))
        lines += [n, bg]
    lines += ["", ""] * (L_WORLD - nmap) + ["世界地图", "null"]      # 4..999 never entered; 1000 world map
    w("/mapname.bin", utf16_lines(lines))
    w("/Props_bupin.bin", utf16_lines(ITEM_NAMES))
    w("/PropsEname.bin", utf16_lines(ITEMS))
    w("/Props_zhuangbei.bin", utf16_lines(ITEM_NAMES))
    # EXP[n] is what level n needs to rise (Rules.updateLevelProgress); the stat rows start at level 1:
    # Rules.applyLevelStats(n) gives level n+1 the values at index n (and the HERO values are index 0).
    tables = {"HP": [100, 120, 145, 170, 200, 230, 265, 300, 340, 380],
              "MP": [50, 60, 70, 80, 90, 100, 110, 120, 130, 140],
              "ATK": [12, 14, 17, 20, 23, 26, 30, 34, 38, 42],
              "DEF": [2, 3, 4, 5, 6, 7, 8, 9, 10, 11],
              "EXP": [50, 50, 120, 200, 300, 420, 560, 720, 900, 1100, 1300],
              "Crit": [50, 60, 60, 70, 70, 80, 80, 90, 90, 100],
              "Dodge": [20, 30, 30, 40, 40, 50, 50, 60, 60, 70]}
    for k, v in tables.items():
        w("/txt_hero%s.bin" % k, utf16_lines([str(x) for x in v]))
    w("/Skill_level.bin", utf16_lines(["20", "30", "10", "30", "45", "20"]))
    w("/cfValue.bin", b"".join(s16(1) + s16(1) for _ in range(90)))
    # actors
    w("/Actorlist.bin", actorlist())
    w("/a.bin", a_bin())
    done = set()
    for t, e in sorted(REAL.items()):
        if e.img not in done:
            data = e.imgdata()
            decode_cached(data)
            w("/" + e.img, data); done.add(e.img)
    tiles = {"xuanfengditukuai1.img": art.ground_tiles(), "xuanfengditukuai3.img": art.deco_tiles(),
             "xuanfengditukuai2.img": art.overlay_tiles(), "wuli_16x16.img": art.physics_tiles()}
    for name, frames in tiles.items():
        data = cached_sprite(frames); decode_cached(data); w("/" + name, data)
    # maps, entities, logic
    maps = {L_VILLAGE: map_village(), L_FOREST: map_forest(), L_CAVE: map_cave(), L_WORLD: map_world(),
            L_LAIR: map_room(20, 6, 5, rock=4, wall=9, barrier=10), L_HALL: map_room(20, 2, None, rock=4, wall=9),
            L_ARENA: map_room(20, 6, 5, rock=4, wall=9), L_GUARDED: map_room(20, 1, 0, rock=1),
            L_CARD: map_room(15, 1, 0), L_AFTER: map_room(15, 1, 0, rock=0)}
    for L, m in maps.items():
        w("/p%d.bin" % L, m.bin())
    w("/c.bin", c_bin(L_WORLD))
    for L in LOGIC:
        w("/s_%d.bin" % (L + 1), logic(L))
    w("/aa.bin", logic(L_VILLAGE, dict(list(KIND.items()) + [(T_WUGONG, 1)])))   # BattleScreen's logic (map p0 + c.bin 0):
    # its enemies 45 are of kind 1 (BattleScreen.onHeroCollide); in the game's village they are of kind 0
    w("/s_ai.bin", s_ai())
    w("/s.bin", s_bin())
    w("/PubProps.bin", valuetable([("story", 0, 100), ("talk", 0, 0)]))
    # music
    tune = [(67, 240), (69, 240), (72, 480), (69, 240), (67, 240), (64, 480), (62, 240), (64, 240), (67, 720)]
    w("/sound/game_huangshan.mid", midi(tune))
    w("/logo/sound1.mid", midi([(72, 240), (76, 240), (79, 480), (84, 720)]))
    # images
    for name, cv in pngs().items():
        w(name, cv.png())
    total = sum(n for _, n in WRITTEN)
    print("wrote %d files, %d bytes, to %s" % (len(WRITTEN), total, OUT))


if __name__ == "__main__":
    main()
