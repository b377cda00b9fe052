#!/usr/bin/env python3
"""Write every resource file the game loads into src/main/resources.

Data only: blank single-colour placeholder art, silent MIDI, and the level, sprite, script and
text tables laid out exactly as the readers in src/main/java read them. Run from anywhere:

    python3 tools/make_resources.py

Readers (as merged):
  /1.dat       DataReader.loadImage, Sprite.loadImages: "%05d" length + stored PNG; the stored
               bytes are arranged the way these readers read them.
  /font0.png   FontRenderer(): plain PNG strips, as wide as the glyph offsets reach.
  /1.hy        DataReader.loadLevel via readOffsetSpan (varshort count, u16 offsets).
  /2.hy        Sprite.loadSprites/readFrames (counts are readVarShort).
  /3.hy        Sprite.loadImages, two passes (counts are readVarShort).
  /4.hy        GameObject.loadSingleObject/loadLevel/readObject (readIntField mask,
               readPackedShort count/animation/flags, readUnsignedByteField bytes,
               readShortField words).
  /5.hy        ScriptRunner.load/loadScript/readOperand.
  /6.hy        DataReader.loadCampaignData.
  *.mid        DataReader.startMusic (Manager.createPlayer "audio/midi").
"""

import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")

CHAPTERS = 12


# ------------------------------------------------------------------------------------------------
# Primitive writers (big-endian, as java.io.DataInputStream reads)

def u8(v):
    assert 0 <= v <= 255, v
    return bytes([v])


def s8(v):
    assert -128 <= v <= 127, v
    return struct.pack(">b", v)


def u16(v):
    assert 0 <= v <= 0xFFFF, v
    return struct.pack(">H", v)


def s16(v):
    assert -0x8000 <= v <= 0x7FFF, v
    return struct.pack(">h", v)


def s32(v):
    return struct.pack(">i", v)


def utf(s):
    b = s.encode("ascii")
    return u16(len(b)) + b


def varshort(v):
    """DataReader.readVarShort: one byte 0..127, else 0x80|hi, lo (15 bits)."""
    assert 0 <= v <= 0x7FFF, v
    if v < 0x80:
        return bytes([v])
    return bytes([0x80 | (v >> 8), v & 0xFF])


def packed(v):
    """DataReader.readPackedShort, one-byte form only: 0..63 (bit 6 would make it negative)."""
    assert 0 <= v <= 63, v
    return bytes([v])


def offset_table(starts, end):
    """Count + (count+1) u16 offsets, read by DataReader.readOffsetSpan (1.hy, 4.hy).

    starts[i] is entry i's offset counted from the first byte after the table; end is the last
    offset (the total data size)."""
    return varshort(len(starts)) + b"".join(u16(o) for o in list(starts) + [end])


# ------------------------------------------------------------------------------------------------
# Placeholder PNGs: indexed colour (type 3), one palette entry, optional tRNS alpha.

def png_chunk(tag, data):
    return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)


def plain_png(w, h, rgb, alpha=255):
    """A w x h image of one colour. Colour type 3 with a 1-entry PLTE (length 3), as
    Sprite.recolor needs: byte 25 is 3 and the PLTE length's low byte is the entry bytes."""
    ihdr = struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0)
    raw = b"".join(b"\x00" + b"\x00" * w for _ in range(h))
    out = b"\x89PNG\r\n\x1a\n" + png_chunk(b"IHDR", ihdr) + png_chunk(b"PLTE", bytes(rgb))
    if alpha != 255:
        out += png_chunk(b"tRNS", bytes([alpha]))
    out += png_chunk(b"IDAT", zlib.compress(raw, 9)) + png_chunk(b"IEND", b"")
    assert out[25] == 3
    return out


def argb_to_rgb(v):
    v &= 0xFFFFFFFF
    return ((v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF)


def store_png(png):
    """The stored bytes of png, arranged the way DataReader.loadImage and Sprite.loadImages
    read them."""
    n = len(png)
    assert n >= 16
    stored = bytearray(png)
    stored[0:8] = bytes(png[i] for i in (1, 3, 5, 7, 0, 2, 4, 6))
    stored[n - 8:n - 4] = bytes(png[n - k] for k in (7, 5, 8, 6))
    return bytes(stored)


# Sprite.sourcePalette[0] = -2100481: the one colour of every unit sheet, so that the tinted
# (player) copy gets targetPalette[0] and the grey (acted) copy differs as well.
UNIT_RGB = argb_to_rgb(-2100481)

# Sprite sheets named in Sprite.resourceIdFor: name -> 1.dat record.
SHEET_IDS = {
    "/fankuai.png": 16, "/ceshi.png": 17, "/dajiang.png": 18, "/gongjianbin.png": 19,
    "/junshi.png": 20, "/liubang.png": 21, "/magic.png": 22, "/selector.png": 23, "/sfx.png": 24,
    "/shanzei.png": 25, "/shibin.png": 26, "/xiaohe.png": 28, "/zhoubo.png": 31, "/qibin.png": 32,
    "/lishi.png": 33, "/guanying.png": 34, "/xiangyu.png": 35, "/yingbu.png": 36,
    "/zhangliang.png": 37, "/zhangyue.png": 39, "/junzhu.png": 40, "/logo.png": 41, "/cai.png": 42,
    "/tang.png": 43, "/lvup.png": 52,
}

# 1.dat: record -> (width, height, rgb, alpha). Sizes follow the draw calls.
BACKDROP = (176, 320, (40, 60, 90), 0x50)     # drawn at (32,0) over the intro crawl text
TITLE_CARD = (66, 168, (150, 110, 50), 255)   # chapter picture at (87,76)
IMAGES = {
    0: (24, 24, (60, 120, 255), 0x70),    # moveRangeImage: move-range overlay, one cell
    1: (24, 24, (255, 60, 60), 0x70),     # attackRangeImage: attack-range overlay, one cell
    2: (240, 320, (30, 40, 60), 255),     # menuBackground at (0,0)
    3: (161, 126, (230, 200, 80), 0x90),  # menuSelectionImage: menu cursor, 6 frames of 21 px
    4: (192, 24, (200, 160, 120), 255),   # portraitImage: portraits, 24x24 cells, 8 portraits
    5: (32, 32, (90, 140, 130), 255),     # borderImage: frame corner/edges, 16x16 pieces
    6: (90, 36, (200, 200, 220), 255),    # actionIconImage: action icons, 5x2 cells of 18x18
    7: (52, 10, (240, 240, 120), 255),    # trailImage: move trail, 4 frames of 13x10
    8: (24, 24, (255, 255, 255), 0x80),   # arrowImage: path-start marker
    9: (56, 12, (220, 220, 220), 255),    # buttonImage: soft-key icons, 14x12 cells
    10: TITLE_CARD,                       # titleCardImage, chapter 0
    11: (96, 27, (255, 255, 255), 255),   # levelFontImage: 8x9 bitmap font, 12x3 cells
    12: (16, 16, (180, 140, 60), 255),    # loadingBarCapImage: loading-bar end cap
    13: (16, 16, (220, 180, 90), 255),    # loadingBarKnobImage: loading-bar slider
    14: BACKDROP,                         # bgImage, chapter 0
    15: (176, 208, (80, 40, 40), 0x50),   # endingImage: ending overlay over the credits text
    27: (176, 320, (60, 20, 20), 255),    # retryBackground: retry-screen backdrop (text drawn after)
    29: (24, 24, (70, 130, 60), 255),     # layer-1 tileset for "/map11.png" (tile 0)
    30: (24, 24, (110, 90, 70), 255),     # layer-2 overlay tileset (tile 0 = wall)
    38: (24, 24, (120, 120, 60), 255),    # layer-1 tileset for other map names (tile 0)
    44: BACKDROP, 45: TITLE_CARD, 46: BACKDROP, 47: TITLE_CARD, 48: TITLE_CARD,
    49: BACKDROP, 50: BACKDROP, 51: BACKDROP,
}
# Sprite sheets actually used (see SPRITES below); every other sheet id gets a 24x24 unit-colour
# sheet so that the sequential 1.dat scan finds valid records everywhere.
SHEET_LOOKS = {
    "/logo.png": (64, 32, (200, 40, 40), 255),
    "/selector.png": (24, 24, (255, 255, 255), 0x60),
    "/sfx.png": (24, 24, (255, 230, 60), 0xA0),
    "/magic.png": (24, 24, (80, 220, 255), 0xA0),
    "/lvup.png": (24, 24, (120, 255, 120), 0xA0),
}
for _name, _rid in SHEET_IDS.items():
    IMAGES[_rid] = SHEET_LOOKS.get(_name, (24, 24, UNIT_RGB, 255))
assert sorted(IMAGES) == list(range(53))


def make_dat():
    out = b""
    for idx in range(53):
        w, h, rgb, alpha = IMAGES[idx]
        stored = store_png(plain_png(w, h, rgb, alpha))
        assert len(stored) <= 99999
        out += ("%05d" % len(stored)).encode("ascii") + stored
    return out


# FontRenderer.offsets: widest slice ends at x 446 (font 0) and 508 (font 1).
def make_fonts():
    return {"font0.png": plain_png(446, 12, (235, 235, 235)),
            "font1.png": plain_png(508, 14, (235, 235, 235))}


# ------------------------------------------------------------------------------------------------
# /2.hy and /3.hy: sprites

def anim(frames, hold):
    """One animation: u8 length, then u16 (hold << 8) | frameIndex per entry."""
    return u8(len(frames)) + b"".join(u16((hold << 8) | f) for f in frames)


def sprite_block(module_dx, module_dy, n_frames, n_anims, hold):
    """readFrames: u8 flags (0x02 clear), varshort nFrames, per frame u8 nParts + parts
    (u8 module, u8 flags, s8 dx, s8 dy) + 8 skipped bytes; varshort nAnims, animations."""
    b = u8(0) + varshort(n_frames)
    for _ in range(n_frames):
        b += u8(1) + u8(0) + u8(0) + s8(module_dx) + s8(module_dy) + b"\x00" * 8
    b += varshort(n_anims)
    for _ in range(n_anims):
        b += anim(list(range(n_frames)), hold)
    return b


# (name, module rect in the sheet, part offset from the anchor, frames, animations, hold)
# The anchor is an object's bottom centre. Units need frame 5 (hover panel) and animations 0-11;
# the cursor 0-4; the effects 0-9 (object 2 plays 0-9, frame 5 in the hover panel).
SPRITES = [
    ("/logo.png",     (0, 0, 64, 32), (-32, -32), 6, 1, 3),   # 0: loading logo (level 0 obj 4)
    ("/selector.png", (0, 0, 24, 24), (-12, -24), 6, 5, 2),   # 1: map cursor (obj 0)
    ("/sfx.png",      (4, 4, 16, 16), (-8, -20), 6, 10, 1),   # 2: attack effect (obj 1)
    ("/magic.png",    (4, 4, 16, 16), (-8, -20), 6, 10, 1),   # 3: skill/item effect (obj 2)
    ("/lvup.png",     (2, 2, 20, 20), (-10, -22), 6, 10, 1),  # 4: level-up effect (obj 3)
    ("/liubang.png",  (2, 2, 20, 20), (-10, -22), 6, 12, 2),  # 5: leader
    ("/xiaohe.png",   (3, 3, 18, 18), (-9, -21), 6, 12, 2),   # 6: allies
    ("/shibin.png",   (2, 2, 20, 20), (-10, -22), 6, 12, 2),  # 7: enemy soldiers
    ("/shanzei.png",  (4, 4, 16, 16), (-8, -20), 6, 12, 2),   # 8: enemy bandit
]
SP_LOGO, SP_CURSOR, SP_HIT, SP_SKILL, SP_LVUP, SP_LEADER, SP_ALLY, SP_SOLDIER, SP_BANDIT = range(9)
SPRITE_MASK = (1 << len(SPRITES)) - 1   # the same mask in every level


def make_sprites():
    blocks = [sprite_block(dx, dy, nf, na, hold)
              for (_, _, (dx, dy), nf, na, hold) in SPRITES]
    pos = [0]
    for b in blocks:
        pos.append(pos[-1] + len(b))
    hy2 = varshort(len(blocks)) + b"".join(u16(p) for p in pos) + b"".join(blocks)

    # 3.hy pass 1: varshort n1 (= nSprites), u16 cumulative offsets (first = bytes to skip before
    # entry 0), entries: u8 format 0, u8 skipped, u8 imageIndex, u8 ignored, varshort nModules,
    # nModules x (u8 x, y, w, h).
    p1 = []
    for i, (_, (x, y, w, h), _, _, _, _) in enumerate(SPRITES):
        p1.append(u8(0) + u8(0) + u8(i) + u8(0) + varshort(1) + u8(x) + u8(y) + u8(w) + u8(h))
    # pass 2: same table form; entries: UTF name, u8 skipped.
    p2 = [utf(name) + u8(0) for (name, _, _, _, _, _) in SPRITES]

    def table(entries):
        offs = [0]
        for e in entries:
            offs.append(offs[-1] + len(e))
        return varshort(len(entries)) + b"".join(u16(o) for o in offs) + b"".join(entries)

    names = [s[0] for s in SPRITES]
    assert len(set(SHEET_IDS[n] for n in names)) == len(names)   # one 1.dat record each
    return hy2, table(p1) + table(p2)


# ------------------------------------------------------------------------------------------------
# /1.hy: maps

MAP_W, MAP_H = 12, 15          # 12*24 > 240 and 15*24 > 320, so the scroll range is positive
OPEN = (0x00, 0xFF)            # layer-1 tile 0 (cost 1 in both terrain tables), layer 2 empty
WALL = (0x00, 0x00)            # layer-2 tile 0: DataReader.overlayTileCosts[0] = 8 (blocked)


def map_block(tile_name, walls):
    b = utf(tile_name) + utf("") + u16(MAP_W) + u16(MAP_H) + u8(24) + u8(24)
    for row in range(MAP_H):
        for col in range(MAP_W):
            b += bytes(WALL if (col, row) in walls else OPEN)
    return b


# Map 0 ("/map11.png": tileset 29, cost table map11BaseCosts): a wall down column 5, rows 0-6, and
# a short wall on row 11. Map 1 (any other name: tileset 38, cost table defaultBaseCosts): a wall up
# column 5, rows 8-14, and a block at columns 8-9, rows 2-3.
MAP0_WALLS = {(5, r) for r in range(0, 7)} | {(c, 11) for c in (7, 8, 9)}
MAP1_WALLS = {(5, r) for r in range(8, 15)} | {(c, r) for c in (8, 9) for r in (2, 3)}
MAP_OF_CHAPTER = [0] * 6 + [1] * 6


def make_maps():
    blocks = [map_block("/map11.png", MAP0_WALLS), map_block("/map1.png", MAP1_WALLS)]
    starts = [0, len(blocks[0])]
    return offset_table([starts[MAP_OF_CHAPTER[c]] for c in range(CHAPTERS)],
                        len(blocks[0]) + len(blocks[1])) + blocks[0] + blocks[1]


# ------------------------------------------------------------------------------------------------
# /4.hy: level objects and units

F_FLIPH, F_FLIPV, F_UNIT, F_ACTIVE = 1, 2, 4, 8
BOUNDS = (-12, -24, 12, 0)

# Units: (unitId (script id), team, typeId, portrait, col, row, sprite, start anim, visible)
# typeIds are cases of the UnitStats constructor; only the leader has typeId 1.
UNIT_LEADER, UNIT_ALLY, UNIT_ENGAGER, UNIT_DEFEATED, UNIT_HIDDEN, UNIT_REMOVED = 1, 2, 3, 4, 5, 6
UNITS = [
    (UNIT_LEADER,   0, 1,  1, 2, 5,   SP_LEADER,  3, True),
    (UNIT_ALLY,     0, 3,  2, 3, 5,   SP_ALLY,    3, True),
    (UNIT_HIDDEN,   0, 4,  3, 1, 12,  SP_ALLY,    3, False),   # shown by cmd 8 (engage script)
    (UNIT_ENGAGER,  1, 26, 4, 6, 9,   SP_SOLDIER, 1, True),    # type-3 record target
    (UNIT_DEFEATED, 1, 26, 4, 7, 9,   SP_SOLDIER, 1, True),    # type-2 record target
    (UNIT_REMOVED,  1, 27, 5, 10, 13, SP_BANDIT,  1, True),    # removed by cmd 11 (defeat script)
]


def obj(sprite, animation, flags, col, row, unit=None):
    """readObject: u8 (ignored), u8 spriteId, packed animation, packed flags, s16 posX, posY,
    boundX1, boundY1, boundX2, boundY2, u8 dataLen, then (dataLen 12) six s16: team, colour flag,
    unitId, typeId, portrait, growth level. The skip path (skip 2, packed, packed, skip 12, u8 n,
    skip n) lands on the next object only because dataLen is 0 or exactly 12."""
    b = u8(0) + u8(sprite) + packed(animation) + packed(flags)
    b += s16(12 + 24 * col) + s16(24 + 24 * row) + b"".join(s16(v) for v in BOUNDS)
    if unit is None:
        return b + u8(0)
    team, unit_id, type_id, portrait, growth = unit
    return b + u8(12) + b"".join(s16(v) for v in (team, 0, unit_id, type_id, portrait, growth))


def level_block(with_logo):
    objs = [
        obj(SP_CURSOR, 0, F_ACTIVE, 2, 5),   # 0: map cursor
        obj(SP_HIT, 0, 0, 0, 0),             # 1: basic-attack effect
        obj(SP_SKILL, 0, 0, 0, 0),           # 2: skill/item effect
        obj(SP_LVUP, 0, 0, 0, 0),            # 3: level-up effect
    ]
    if with_logo:
        objs.append(obj(SP_LOGO, 0, 0, 0, 0))  # 4: loading-screen logo, no unit, inactive
    for (uid, team, type_id, portrait, col, row, sprite, anim_, visible) in UNITS:
        flags = F_UNIT | (F_ACTIVE if visible else 0)
        objs.append(obj(sprite, anim_, flags, col, row, (team, uid, type_id, portrait, 1)))
    # readIntField sprite mask, readPackedShort count.
    return s32(SPRITE_MASK) + packed(len(objs)) + b"".join(objs)


def make_objects():
    # Level 0 (chapter 0, and the loading screen's loadSingleObject(0, 4)) has the logo as object
    # 4; chapters 1-11 share a block without it. Both use one sprite mask.
    a, b = level_block(True), level_block(False)
    return offset_table([0] + [len(a)] * (CHAPTERS - 1), len(a) + len(b)) + a + b


# ------------------------------------------------------------------------------------------------
# /6.hy: chapter text sheets. Rows are copied unchanged from DataReader.texts (glyph ids, then
# font index and pixel width; every value fits a signed byte).

TEXTS = {
    2: [39, 31, 29, 32, 32, 0, 26],
    3: [32, 25, 42, 25, 32, 0, 30],
    4: [25, 44, 36, 0, 26],
    7: [34, 25, 44, 40, 0, 40, 41, 38, 34, 0, 52],
    11: [54, 25, 32, 36, 0, 28],
    12: [59, 21, 29, 34, 0, 33, 25, 34, 41, 0, 58],
    18: [49, 38, 25, 24, 29, 40, 39, 1, 43],
    19: [62, 38, 35, 30, 25, 23, 40, 0, 50, 29, 38, 25, 23, 40, 35, 38, 1, 99],
    20: [62, 38, 35, 27, 38, 21, 33, 33, 29, 34, 27, 1, 83],
    21: [66, 21, 34, 27, 0, 48, 35, 0, 0, 0, 69, 21, 34, 27, 0, 65, 41, 34, 0, 107],
    22: [50, 25, 39, 29, 27, 34, 1, 45],
    23: [47, 38, 40, 1, 24],
    25: [59, 41, 39, 29, 23, 1, 37],
}

SHEET_CRAWL, SHEET_OPENING, SHEET_OBJECTIVE, SHEET_ENGAGE, SHEET_TURN, SHEET_DEFEAT, SHEET_REWARD = range(7)
SHEETS = [
    [TEXTS[19], TEXTS[20], TEXTS[21]],   # 0 intro crawl (activeSheet, cmd 1 operand 4)
    [TEXTS[18], TEXTS[22], TEXTS[23]],   # 1 chapter-opening speech (cmd 2), two pages
    [TEXTS[7], TEXTS[12]],               # 2 objective message box (cmd 7)
    [TEXTS[2]],                          # 3 engage speech (cmd 2)
    [TEXTS[3], TEXTS[4]],                # 4 turn-2 speech (cmd 2)
    [TEXTS[11]],                         # 5 defeat speech (cmd 2)
    [TEXTS[25]],                         # 6 reward dialogue (cmd 12, texts[39] is appended)
]


def make_texts():
    block = s8(len(SHEETS))
    for rows in SHEETS:
        block += s8(len(rows))
        for row in rows:
            assert len(row) >= 2 and row[-2] in (0, 1) and all(0 <= g <= 73 for g in row[:-2])
            block += s8(len(row)) + b"".join(s8(v) for v in row)
    # s32 block length before each chapter's block; every chapter gets the same sheets.
    return (s32(len(block)) + block) * CHAPTERS


# ------------------------------------------------------------------------------------------------
# /5.hy: scripts

def op(v):
    """Operand of type 17: s8 type, s16 value."""
    return s8(17) + s16(v)


def ins(cmd, *args):
    """s16 command, s8 argument count, operands (command -1 is not used)."""
    assert cmd != -1 and len(args) <= 8
    return s16(cmd) + s8(len(args)) + b"".join(op(a) for a in args)


SCRIPT_TURN, SCRIPT_ENGAGE, SCRIPT_DEFEAT = 12, 13, 14
CHAPTER_PICTURE = (0, 3, 6, 9)   # chapters that load a title card (titleCardImage)


def opening(chapter):
    """Script `chapter`: script 0 is main-menu new game; script c (1..11) is chapter c-1's
    victory record. Load the chapter (crawl on, picture where the chapter has one, crawl sheet
    0), register the records before the first message box, speech, then the objective box."""
    nxt = chapter + 1 if chapter < CHAPTERS - 1 else 0   # ch. 11's victory goes to the ending
    return [
        ins(1, chapter, 1, 1 if chapter in CHAPTER_PICTURE else 0, SHEET_CRAWL),
        ins(3, 1, 4, 0, nxt),                           # victory -> next chapter's opening
        ins(3, 1, 1, 2, SCRIPT_TURN),                   # turn 2
        ins(3, 1, 3, UNIT_ENGAGER, SCRIPT_ENGAGE),      # unit 3 first engages
        ins(3, 1, 2, UNIT_DEFEATED, SCRIPT_DEFEAT),     # unit 4 is defeated
        ins(2, UNIT_LEADER, SHEET_OPENING),             # speech (stops until the panel closes)
        ins(7, SHEET_OBJECTIVE),                        # objective box: gives control back
    ]


SCRIPTS = [opening(c) for c in range(CHAPTERS)] + [
    # 12: turn 2, player's turn.
    [ins(2, UNIT_LEADER, SHEET_TURN),         # speech, leader becomes actingUnit
     ins(12, UNIT_LEADER, SHEET_REWARD),      # reward dialogue by actingUnit, items +1..6
     ins(5, UNIT_ALLY, 0, 0),                 # teleport the ally to (0,0)
     ins(6, UNIT_ALLY, 1, 0),                 # scripted walk to (1,0); resumes on arrival
     ins(10, 5, 3, 63),                       # open the wall cell (5,3): terrain 63 = layer 1
     ins(9)],                                 # input back to the player
    # 13: unit 3 engages (AI turn). The speaker is the engaging unit itself (actingUnit).
    [ins(2, UNIT_ENGAGER, SHEET_ENGAGE),
     ins(8, UNIT_HIDDEN, 1)],                 # show the hidden ally; falls through into 9
    # 14: unit 4 defeated (inside the player's attack). Speaker id 4 no longer matches a listed
    # unit, so actingUnit stays the attacker; the panel shows the defeated unit (state 8).
    [ins(2, UNIT_DEFEATED, SHEET_DEFEAT),
     ins(11, UNIT_REMOVED),                   # remove unit 6
     ins(9)],
]


def make_scripts():
    data = b""                                     # no condition variables
    count = len(SCRIPTS)
    table_pos = 2 + len(data) + 2
    bodies = [s16(len(s)) + b"".join(s) for s in SCRIPTS]
    starts = []
    pos = table_pos + 2 * count
    for b in bodies:
        starts.append(pos)
        pos += len(b)
    # rel[k] is counted from the position just after reading it.
    rel = [starts[k] - (table_pos + 2 * k + 2) for k in range(count)]
    return s16(len(data)) + data + s16(count) + b"".join(s16(r) for r in rel) + b"".join(bodies)


# ------------------------------------------------------------------------------------------------
# Silent MIDI: format 0, one track, 96 ticks per quarter; tempo, a 16-quarter rest, end of track.

def vlq(v):
    out = [v & 0x7F]
    v >>= 7
    while v:
        out.append(0x80 | (v & 0x7F))
        v >>= 7
    return bytes(reversed(out))


def silent_midi():
    track = b"\x00\xff\x51\x03\x07\xa1\x20"                 # tempo 500000 us per quarter
    track += b"\x00\xff\x58\x04\x04\x02\x18\x08"           # 4/4
    track += vlq(16 * 96) + b"\xff\x2f\x00"                # rest, then end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) +
            b"MTrk" + struct.pack(">I", len(track)) + track)


# ------------------------------------------------------------------------------------------------

def main():
    os.makedirs(OUT, exist_ok=True)
    hy2, hy3 = make_sprites()
    files = {
        "1.dat": make_dat(),
        "1.hy": make_maps(),
        "2.hy": hy2,
        "3.hy": hy3,
        "4.hy": make_objects(),
        "5.hy": make_scripts(),
        "6.hy": make_texts(),
    }
    files.update(make_fonts())
    midi = silent_midi()
    for name in ("title.mid", "bgm1.mid", "bgm2.mid", "bgm3.mid", "bgm4.mid"):
        files[name] = midi
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-10s %7d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
