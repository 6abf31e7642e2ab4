#!/usr/bin/env python3
"""Writes /task.bin, the talk table read by unnamed.QuestManager.load.

Format (big-endian, java.io.DataInputStream):
  s16 count
  count x {
    s16 unitType      speaker = getAnimState() of the touched unit (kind 1 or 5)
    s16 story         P.story must equal this (-1 = any)
    s16 talk          P.talk  must equal this (-1 = any)
    UTF text          readUTF: u16 byte length + (modified) UTF-8
    s8  signedHeaderIndex  portrait /GameUI/D_h_|n|.png, >0 left, <0 mirrored right, 0 none; -10..10
    s8  bgType        /GameUI/D_bg_n.png: 0 bottom talk box (mode 1), 1 centred notice (mode 3)
    s16 nextStory     P.story after the talk is closed (-1 = keep)
    s16 nextTalk      P.talk  after the talk is closed (-1 = keep)
  }
The first entry (file order) whose unitType/story/talk match is shown.

Usage: python3 mktask.py [output]   (default: /work/main/src/main/resources/task.bin)
"""
import struct
import sys

ANY = -1
KEEP = -1

GRANDPA = 63   # layer (kind) 1: talks when body boxes touch
VILLAGER = 61  # layer 1
ZONE = 62      # layer 5: talks when the hero's feet are inside its area (c.bin x1,y1,x2,y2)
# story zones (layer 5), one unit type per level so that their story values can't meet in another level
LAIR, CAVE, HALL, SHRINE, AFTER = 64, 66, 67, 68, 69

NPC = 1        # portrait D_h_1.png on the left
NONE = 0       # no portrait
BOX = 0        # D_bg_0.png bottom box
NOTICE = 1     # D_bg_1.png centred framed box

# (unitType, story, talk, text, signedHeaderIndex, bgType, nextStory, nextTalk)
ENTRIES = [
    # Grandpa: the opening conversation at story 100, talk 0..3, then the task notice moves story to 101.
    (GRANDPA, 100, 0, "爷爷：孩子，你可算来了！山林里来了一群妖怪，乡亲们都不敢上山砍柴了。", NPC, BOX, KEEP, 1),
    (GRANDPA, 100, 1, "葫芦娃：爷爷别怕，我这就去山林，把妖怪统统打跑！", NONE, BOX, KEEP, 2),
    (GRANDPA, 100, 2, "爷爷：好孩子！山路难走，受了伤就吃补品，补品可以在村里的商人那儿买到。", NPC, BOX, KEEP, 3),
    (GRANDPA, 100, 3, "接到任务：到山林里打败妖怪。按右软键可以查看当前任务。", NONE, NOTICE, 101, 0),
    (GRANDPA, 101, ANY, "爷爷：山林就在村子外面，打不过就先回来歇一歇。", NPC, BOX, KEEP, KEEP),
    (GRANDPA, ANY, ANY, "爷爷：孩子，一路上要小心。", NPC, BOX, KEEP, KEEP),
    # Villager: one line per chapter, never moves progress.
    (VILLAGER, 100, ANY, "村民：听说山林里有妖怪出没，你先去找爷爷问问吧。", NPC, BOX, KEEP, KEEP),
    (VILLAGER, ANY, ANY, "村民：有你在，村子里就安心多了。", NPC, BOX, KEEP, KEEP),
    # Forest entrance zone: a one-time warning once the task is taken (talk 0 -> 1), a hint before.
    (ZONE, 101, 0, "前面就是妖怪的地盘了，小心它们偷袭！", NONE, NOTICE, KEEP, 1),
    (ZONE, 100, ANY, "这里妖气好重……还是先回村里找爷爷问问吧。", NONE, NOTICE, KEEP, KEEP),
    # The story levels, with the story values the code names (Rules: boss 70 fights at 169 and from 390,
    # level 29 fights from 30000, level 55 at 32270 shows the ending card and sets 500, boss 72 fights at 510).
    (LAIR, 101, ANY, "妖王：哪里来的小娃娃，也敢闯我的妖王洞！今天就让你有来无回！", NONE, NOTICE, 169, KEEP),
    (CAVE, 169, ANY, "一个声音：孩子，现在的你还打不过妖王。在这里养好伤，再去妖王殿找他算账吧！", NONE, NOTICE, 200, KEEP),
    (HALL, 200, ANY, "妖王：又是你！上次让你逃了，这次看你往哪儿跑！", NONE, NOTICE, 30000, KEEP),
    (SHRINE, 30000, ANY, "山神：葫芦娃，你打败了妖王，山里又太平了。往前走吧……", NONE, NOTICE, 32270, KEEP),
    (AFTER, 500, ANY, "火爆王：哈哈哈，一千年了，我终于回来了！葫芦娃，到火焰山来决一死战吧！", NONE, NOTICE, 510, KEEP),
]


def s16(v):
    assert -32768 <= v <= 32767, v
    return struct.pack(">h", v)


def utf(text):
    assert "\0" not in text and all(ord(c) <= 0xFFFF for c in text), text
    data = text.encode("utf-8")  # == Java modified UTF-8 for BMP text without NUL
    assert len(data) <= 65535
    return struct.pack(">H", len(data)) + data


def build(entries):
    out = bytearray(s16(len(entries)))
    for unit, story, talk, text, header, bg, next_story, next_talk in entries:
        assert 0 <= unit < 120, unit            # a.bin / Actorlist index
        assert text
        assert -10 <= header <= 10, header      # GameMenuScreen.setParams keeps offsets <= 10
        assert bg in (0, 1), bg                 # only D_bg_0 and D_bg_1 exist
        assert not (bg != 0 and header != 0), "bgType 1 draws no portrait"
        out += s16(unit) + s16(story) + s16(talk) + utf(text)
        out += struct.pack(">bb", header, bg) + s16(next_story) + s16(next_talk)
    return bytes(out)


def main():
    path = sys.argv[1] if len(sys.argv) > 1 else "/work/main/src/main/resources/task.bin"
    data = build(ENTRIES)
    with open(path, "wb") as f:
        f.write(data)
    print("%s: %d entries, %d bytes" % (path, len(ENTRIES), len(data)))


if __name__ == "__main__":
    main()
