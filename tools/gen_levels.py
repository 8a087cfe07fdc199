#!/usr/bin/env python3
"""Writes the level data of the story (issue 8) into src/main/resources:

    python3 tools/gen_levels.py [resources-dir]

  plansza0.wmp .. plansza11.wmp   the 12 maps (drawn below as text, 16 rows by 48 columns)
  b1.ani b2.ani b3.ani b4.ani     tiles; b1.ani is drawn with b4.bgs (GameEngine.loadAnimation),
  b2.bgs b3.bgs b4.bgs            so b4.bgs holds chapter 4's images and then chapter 1's
  c1 .. c8 (.ani/.bgs)            the enemies, in the character layout of gen_startup.py
  t0 .. t3 (.ani/.bgs)            sky sprites (t0) and parallax rows (t1..t3)
  e2.ani/.bgs                     the chapter cards of levels 3, 6, 9 (sequences 0, 2, 4)
  arena0.wmp .. arena3.wmp        the arena's four stages (levels 100..103, issue 9)

The files it writes are committed beside it. Run gen_startup.py too: it writes
ca/cp (whose story groups and kind tables these maps rely on) and the language files. Formats:
shared/notes/resources.md §4, checked against GameEngine.loadLevelData, initLevel,
loadAnimation, drawTileLayer, drawBackground, drawBackdrop2 and drawArmSegments.

Placeholder art: every image is one flat colour; every sequence, frame and image the code
indexes exists.
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from resgen import ani  # noqa: E402
from gen_startup import (bgs_flat, character_ani, CHARACTER_IMAGES, ENEMY_ENTRIES,  # noqa: E402
                         SEQ_BASE)
import story  # noqa: E402

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# --------------------------------------------------------------------------------------------
# Characters: c1..c8. Which kinds each file draws (GameEngine entryGroup and loadAnimation):
#   c1 slot 5, levels 0-2: kind 2 bandit       c5 slot 5, levels 3, 4, 9, 10: kind 4 ghoul
#   c2 slot 4, levels 1-2: kind 1 wolf         c6 slot 9, levels 3, 4, 6-8: kind 8 plant
#   c3 slot 7, levels 0-2, 6-8: kinds 3 soldier, 9 chief, 10 grey knight (drawn recoloured:
#      no part uses images 31..46)
#   c4 slot 4, level 5: kind 7 fiend           c7 slot 10, levels 3, 4, 9-11: kind 6 wraith, then
#   c8 slot 4, level 11: kind 5, the beast's      kind 11 the beast from sequence 53 (SEQ_BASE)
#      arms; drawArmSegments draws its images 2, 3, 4 as the links of an arm; sequences 53, 54 are an arm
#      lying on the ground after a slam
# --------------------------------------------------------------------------------------------

def character_images(body, colour, extra=()):
    """Body (w, h), sword, lying body, raised sword, then extra images; returns (images, map)."""
    w, h = body
    imgs = [(w, h, colour), (14, 3, (210, 210, 220)), (h, 8, colour), (3, 14, (210, 210, 220))]
    return imgs + list(extra), CHARACTER_IMAGES


def character_set(name, body, colour):
    imgs, imap = character_images(body, colour)
    return {name + '.ani': character_ani(ENEMY_ENTRIES, body, imap), name + '.bgs': bgs_flat(imgs)}


def shared_set(name, kinds):
    """One file for several kinds: kinds = [(kind, body, colour)], each kind's sequences from
    SEQ_BASE; the parts and images of each kind follow the previous kind's."""
    out = b''
    images, parts, seqs = [], [], []
    for kind, body, colour in kinds:
        assert SEQ_BASE.get(kind, 0) == len(seqs), kind
        imgs, _ = character_images(body, colour)
        imap = {k: v + len(images) for k, v in CHARACTER_IMAGES.items()}
        p, s = parse_ani(character_ani(ENEMY_ENTRIES, body, imap))
        seqs += [[(part + len(parts), x, y) for part, x, y in fr] for fr in s]
        parts += p
        images += imgs
        out = ani(parts, seqs)
    return {name + '.ani': out, name + '.bgs': bgs_flat(images)}


def parse_ani(data):
    """Reads back a format-2 .ani written by resgen.ani: (parts, seqs)."""
    p = 5
    n_parts, n_seqs = struct.unpack_from('>hh', data, 0)
    parts, seqs = [], []
    for _ in range(n_parts):
        n = data[p]
        p += 1
        parts.append([struct.unpack_from('>Bhh', data, p + 5 * i) for i in range(n)])
        p += 5 * n
    for _ in range(n_seqs):
        n = data[p]
        p += 1
        seqs.append([struct.unpack_from('>hhh', data, p + 6 * i) for i in range(n)])
        p += 6 * n
    return parts, seqs


def arms_set():
    """c8: the beast's arms (kind 5). An arm is four entities; its links are images 2 (top), 3
    (side) and 4 (body), drawn 10 px up and left of each point (20x20 on screen)."""
    colour = (80, 40, 90)
    w, h = 12, 12
    imgs = [(w, h, colour), (14, 3, (210, 210, 220)),
            (10, 10, (110, 60, 120)), (10, 10, (95, 50, 105)), (10, 10, (70, 35, 80)),
            (h, 8, colour), (3, 14, (210, 210, 220))]
    imap = {'body': 0, 'sword': 1, 'lying': 5, 'raised': 6}
    parts, seqs = parse_ani(character_ani(ENEMY_ENTRIES, (w, h), imap))
    # 53, 54: an arm lying on the ground after slamming down (cp's FOLLOW for kind 5)
    seqs += [[(3, 0, 0)] * 3, [(3, 0, 0)] * 3]
    return {'c8.ani': ani(parts, seqs), 'c8.bgs': bgs_flat(imgs)}


def characters():
    files = {}
    files.update(character_set('c1', (12, 28), (130, 85, 50)))      # bandit
    files.update(character_set('c2', (20, 14), (115, 115, 120)))    # wolf
    files.update(character_set('c3', (14, 30), (95, 105, 125)))     # soldier, chief, knight
    files.update(character_set('c4', (24, 36), (130, 30, 30)))      # fiend
    files.update(character_set('c5', (16, 20), (90, 125, 90)))      # ghoul
    files.update(character_set('c6', (16, 24), (40, 140, 50)))      # plant
    files.update(shared_set('c7', [(6, (14, 30), (185, 185, 215)),   # wraith
                                   (11, (40, 44), (30, 70, 80))]))   # beast
    files.update(arms_set())
    return files


# --------------------------------------------------------------------------------------------
# Sky and parallax.
# t0 (slot 2): sequence 0 is drawn at (-160,-16) on levels 0 and 2; the screen flashes grey and
#   white while it shows frames 0 and 3 (drawBackground), so it has 60 frames: a storm flash every
#   6 s. Sequence 1 is drawn at (352,60) on levels 3 and 4, sequence 2 at (0,20) on level 1 and
#   sliding down the screen during level 5's fight.
# t1/t2/t3 (slot 3): parallax sequences bgTint[0..3] (= 0..3, gen_startup's bg), standing on a
#   line near the bottom of the screen: chapter 1 (t1), 3 (t2) and 4 (t3).
# --------------------------------------------------------------------------------------------

def sky():
    imgs = [(16, 16, (250, 240, 190)),     # 0 sun / moon
            (24, 24, (225, 225, 200)),     # 1 pale moon over the marsh
            (40, 12, (235, 235, 240))]     # 2 cloud
    parts = [[(0, 150, 20)], [(1, -90, 0)], [(2, 30, 10)]]
    seqs = [[(0, 0, 0)] * 60, [(1, 0, 0)], [(2, 0, 0)], [(2, 0, 0)]]
    return {'t0.ani': ani(parts, seqs), 't0.bgs': bgs_flat(imgs)}


def parallax(name, colours):
    dark, light = colours
    imgs = [(14, 40, dark), (20, 12, light), (40, 24, dark), (12, 10, light)]
    parts = [[(k, -(w // 2), -h)] for k, (w, h, _) in enumerate(imgs)]
    seqs = [[(k, 0, 0)] for k in range(4)]
    return {name + '.ani': ani(parts, seqs), name + '.bgs': bgs_flat(imgs)}


def chapter_cards():
    """e2 (slot 12): the title picture of chapters 2, 3 and 4, sequences 0, 2 and 4, drawn at the
    screen centre on a light backdrop (drawBackdrop2); 1, 3 and 5 are spare."""
    imgs = [(80, 60, (70, 90, 60)), (80, 60, (120, 120, 130)), (80, 60, (30, 40, 80))]
    parts = [[(k, -40, -30)] for k in range(3)]
    seqs = [[(0, 0, 0)], [(0, 0, 0)], [(1, 0, 0)], [(1, 0, 0)], [(2, 0, 0)], [(2, 0, 0)]]
    return {'e2.ani': ani(parts, seqs), 'e2.bgs': bgs_flat(imgs)}


# --------------------------------------------------------------------------------------------
# Tiles (slot 0): tile type t is drawn as sequence t-1 with its image's top left at the cell's
# top left (16x16 file pixels fill a 32x32 cell); sequence 9 is the one map objects would use.
# --------------------------------------------------------------------------------------------

T_GROUND, T_TOP, T_PLATFORM, T_WATER, T_MUD, T_SIGN, T_GATE, T_WALL, T_POOL = range(1, 10)
TILE_SHAPES = [  # per tile type 1..9, then sequence 9: (w, h, x, y, colour index)
    (16, 16, 0, 0, 0),    # 1 ground
    (16, 16, 0, 0, 1),    # 2 ground top
    (16, 16, 0, 0, 2),    # 3 platform
    (16, 16, 0, 0, 3),    # 4 water (front plane)
    (16, 16, 0, 0, 4),    # 5 mud
    (4, 16, 6, 0, 5),     # 6 signpost at a hint zone (back plane)
    (12, 16, 2, 0, 6),    # 7 gate at an exit zone (back plane)
    (16, 16, 0, 0, 7),    # 8 wall
    (16, 4, 0, 12, 8),    # 9 dark pool where the beast wakes (back plane)
    (8, 8, 4, 8, 5),      # sequence 9: map objects (unused)
]
PALETTES = {  # ground, top, platform, water, mud, sign, gate, wall, pool
    'forest': [(95, 70, 45), (60, 130, 50), (130, 100, 60), (50, 90, 200), (70, 55, 35),
               (200, 170, 90), (230, 200, 60), (110, 110, 105), (20, 20, 30)],
    'marsh': [(70, 65, 45), (85, 105, 55), (110, 95, 60), (40, 80, 90), (55, 45, 30),
              (200, 170, 90), (230, 200, 60), (90, 90, 80), (20, 20, 30)],
    'town': [(105, 100, 95), (140, 135, 125), (150, 120, 90), (60, 80, 120), (80, 70, 60),
             (220, 190, 110), (240, 210, 70), (120, 115, 110), (20, 20, 30)],
    'night': [(40, 40, 60), (55, 70, 95), (80, 75, 95), (25, 45, 110), (45, 40, 50),
              (180, 160, 100), (220, 190, 60), (70, 70, 90), (10, 10, 20)],
}


def tile_images(palette):
    return [(w, h, PALETTES[palette][c]) for w, h, _, _, c in TILE_SHAPES]


def tile_ani(first_image):
    parts = [[(first_image + k, x, y)] for k, (_, _, x, y, _) in enumerate(TILE_SHAPES)]
    seqs = [[(k, 0, 0)] for k in range(len(TILE_SHAPES))]
    return ani(parts, seqs)


def tiles():
    night, forest = tile_images('night'), tile_images('forest')
    return {
        'b1.ani': tile_ani(len(night)),          # chapter 1: drawn with b4.bgs, images 10..19
        'b2.ani': tile_ani(0), 'b2.bgs': bgs_flat(tile_images('marsh')),
        'b3.ani': tile_ani(0), 'b3.bgs': bgs_flat(tile_images('town')),
        'b4.ani': tile_ani(0), 'b4.bgs': bgs_flat(night + forest),
    }


# --------------------------------------------------------------------------------------------
# Maps. Each is 16 rows (top to bottom) by 16*chunks columns of 32-pixel cells (16x16-cell
# chunks, 16-pixel tiles in the file). The ground's surface is row 10: the hero stands in row 9,
# six cells above the bottom (the beast's arms start five cells under their anchor).
#   .  air                  =  ground top (solid)      #  ground (solid)     -  platform (solid)
#   %  mud (solid)          ~  water (zone 30 in every water cell)
#   zones (one cell, triggered by overlapping it; the tile in brackets marks it, back plane):
#   E  exit, zone 6 [gate]       h  hint, zone 8 [signpost]: the level's hints, left to right
#   B  the chief, zone 7         F  the chief's rematch, zone 21
#   S  sinking ground, zone 32 (stand on the mud below it)    M  the beast wakes, zone 31 [pool]
#   anchors: P hero (4); 1, 2, 7 enemies by chapter (anchor kinds 1, 2, 7); k kind 14 (wolf);
#   f kind 16 (fiend); C kind 5 (chief; the captive on level 1); K kind 17 (grey knight);
#   A kind 15 (the beast's two arms); a, b, c the three ingredients (objects 11, 12, 13)
# What each anchor becomes depends on the level's chapter (GameEngine.initLevel); LOADS lists the
# kinds whose animations loadAnimation loads on each level, and every map sticks to them.
# --------------------------------------------------------------------------------------------

AIR = '.'
SOLID = {'=': T_TOP, '#': T_GROUND, '-': T_PLATFORM, '%': T_MUD}
ZONES = {'E': 6, 'h': 8, 'B': 7, 'F': 21, 'S': 32, 'M': 31}
ZONE_TILES = {'E': T_GATE, 'h': T_SIGN, 'M': T_POOL}
ANCHORS = {'P': 4, '1': 1, '2': 2, '7': 7, 'k': 14, 'f': 16, 'C': 5, 'K': 17, 'A': 15,
           'a': 11, 'b': 12, 'c': 13}
# anchor order inside a chunk: the chief first (scene 21 fights the first kind-9-or-1 entity)
ANCHOR_ORDER = 'PCK'

# kind each anchor makes in each chapter (None: no entity of its own, or the player's kind)
CHAPTER_KINDS = [
    {'1': 2, 'k': 1, 'C': 9},                              # 0: levels 0-2
    {'1': 8, '2': 6, '7': 4, 'f': 7, 'C': 9},              # 1: levels 3-5
    {'1': 3, '2': 8, '7': 8, 'K': 10, 'C': 9},             # 2: levels 6-8
    {'1': 4, '2': 6, '7': 11, 'A': 5, 'C': 9},             # 3: levels 9-11
]
ENTRY_GROUP = {1: 4, 2: 5, 3: 7, 4: 5, 5: 4, 6: 10, 7: 4, 8: 9, 9: 7, 10: 7, 11: 10}
LOADS = {  # animation slots loadAnimation fills per level (besides 1, 6, 8 loaded at start-up)
    0: {0, 7, 3, 2, 5}, 1: {0, 7, 4, 3, 2, 5}, 2: {0, 7, 4, 3, 2, 5},
    3: {0, 10, 9, 2, 5}, 4: {0, 10, 9, 2, 5}, 5: {0, 4, 2},
    6: {0, 7, 3, 9}, 7: {0, 7, 3, 9}, 8: {0, 7, 3, 9},
    9: {0, 3, 10, 5}, 10: {0, 3, 10, 5}, 11: {0, 3, 4, 10},
    100: {0, 3, 2, 5}, 101: {0, 2, 5}, 102: {0, 7, 3}, 103: {0, 3, 10},
}
# in the arena every kind-1 anchor makes the stage's kind, at the start and in each wave
ARENA_KINDS = {100: 2, 101: 4, 102: 3, 103: 6}

LEVELS = {}

# Level 0, the village road: hints, bandits, the chief met at B (scene 7, three-way choice). The
# chief stands right of B: the scripted blow of "Kill him" strikes to the right.
LEVELS[0] = dict(hints=[story.HINT_WALK, story.HINT_STRIKE, story.HINT_INGREDIENTS,
                        story.HINT_BLOCK, story.HINT_SIGNS, story.HINT_SWORDS, story.HINT_CHIEF,
                        story.HINT_EXIT], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
.....................b.h........................
.P.h..h...1..h.a.h..=====..1..h..c.h.B...C..h.E.
====================#####=======================
################################################
################################################
################################################
################################################
################################################''')

# Level 1, the forest: a dip two cells deep (the hero hangs on its far edge and climbs out with
# up), bandits, the pack leader (k: the only wolf) guarding the captive (C); when the wolf dies,
# scene 20 walks the hero to the captive and ends the level (the ingredients lie before the wolf:
# a pickup on that walk would replace the scene).
LEVELS[1] = dict(hints=[], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
................................................
........................-----...................
................................................
.P.....1.a..b.1..c..............k.......C.....E.
=====.==========================================
#####.##########################################
################################################
################################################
################################################
################################################''')

# Level 2, the bandit camp: the chief's rematch at F (scene 21: he comes back at full or half
# health, or not at all if he was killed on level 0); wolves come after him in anchor order.
LEVELS[2] = dict(hints=[], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
................................................
..............-----.............................
................................................
.P......1..a........F....C..b..k....k..1..c...E.
================================================
################################################
################################################
################################################
################################################
################################################''')

# Level 3, the edge of the marsh (chapter card): plants (1), wraiths (2), ghouls (7).
LEVELS[3] = dict(hints=[], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
................................................
...................----.........................
................................................
.P.......7.a......1....b.....2...====..c.7....E.
=================================####===========
################################################
################################################
################################################
################################################
################################################''')

# Level 4, the deep marsh: sinking ground at S (scene 32, press the arrows shown to climb out).
LEVELS[4] = dict(hints=[story.HINT_MUD], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
.P.......1..a...h...S......b.2......7..c......E.
===================%%%==========================
################################################
################################################
################################################
################################################
################################################''')

# Level 5, the fiend's hollow: the timed fight starts with the level (scene 34). Any other scene
# (a hint, an ingredient's message) would replace it, so the ingredients lie where the hero
# starts: they are all picked up during the opening bars, before the fight begins.
LEVELS[5] = dict(hints=[], ingredients_at_start=True, rows='''
................................
................................
................................
................................
................................
................................
................................
................................
................................
...P...........f.............E..
================================
################################
################################
################################
################################
################################''')

# Level 6, the town gate (chapter card): soldiers (1) and plants (2, 7).
LEVELS[6] = dict(hints=[], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
.P.......1..a.....2...b....===..1....c..7.....E.
===========================###==================
################################################
################################################
################################################
################################################
################################################''')

# Level 7, the foggy streets: platforms to climb, soldiers and plants.
LEVELS[7] = dict(hints=[], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
...................b..........c.................
.................-----......-----...............
................................................
.P......1..a..........7...............1..2....E.
================================================
################################################
################################################
################################################
################################################
################################################''')

# Level 8, the keep: the grey knight (K); beaten, he yields (scene 35: spare him or fight on).
# The ingredients lie before him: scene 35 starts with play ticks, and a pickup's message then
# would replace it.
LEVELS[8] = dict(hints=[story.HINT_SPARE], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
.P.......1..a...c...b..h....1..K..........1...E.
================================================
################################################
################################################
################################################
################################################
################################################''')

# Level 9, the lake shore (chapter card): a pool of deep water left of the start (scene 30),
# ghouls (1) and wraiths (2).
LEVELS[9] = dict(hints=[story.HINT_WATER], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
....h.P.....1..a.......2...b....1.....c..2....E.
=~~~============================================
#~~~############################################
################################################
################################################
################################################
################################################''')

# Level 10, the sunken ruins: walls and platforms, ghouls and wraiths.
LEVELS[10] = dict(hints=[], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
......................b.........................
....................-----.......................
................................................
.P......1..a.....##........2....##...c...1....E.
================================================
################################################
################################################
################################################
################################################
################################################''')

# Level 11, the beast's den: stepping on M wakes the beast (7) and its two arms (A) rise
# (scene 31): jump onto an arm, hold on, stab it; with both arms beaten, spare or kill the beast.
# The ingredients and the hint come before M: a pickup's message would end the scene.
# The arms stand on a bridge over a trench: the code lets the hero jump onto an arm whose head is
# at most 64 px above his feet, then holds him 106 px under that head (GameEngine.handleCutsceneInput,
# scene 31 steps 4-5), so the ground under the arms must be hollow: they stand on a one-cell
# bridge over a trench three cells deep. A hero thrown off drops into the trench and climbs back
# at either end of the bridge (jump, hang on its edge, up); the trench also cuts the way in and
# out, the same way.
LEVELS[11] = dict(hints=[story.HINT_ARMS], rows='''
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
................................................
.P...a...2..b...c.h.M........A..7............E..
======================..===========..===========
######################...............###########
######################...............###########
######################===============###########
################################################
################################################''')


# The arena, one room for its four stages (tiles and enemies change with the stage): walled at
# both ends, the hero on the left, three gates (1) where the waves come in. It has no exit: a
# stage ends when its time bar runs out (GameEngine.spawnWaves).
for stage in range(4):
    LEVELS[100 + stage] = dict(hints=[], rows='''
#..............................#
#..............................#
#..............................#
#..............................#
#..............................#
#..............................#
#..............................#
#.........------...............#
#..............................#
#.P.......1..........1.......1.#
================================
################################
################################
################################
################################
################################''')


def parse(level):
    """The map's rows; the story's maps get a wall at both ends, so nobody walks off them."""
    spec = LEVELS[level]
    rows = spec['rows'].strip('\n').split('\n')
    assert len(rows) == 16 and len(set(map(len, rows))) == 1 and len(rows[0]) % 16 == 0, level
    if level < 100:
        rows = [('#' + r[1:-1] + '#') if y < 10 else r for y, r in enumerate(rows)]
    return rows


def hint_groups(level, rows):
    """The level's hint groups go to its h zones from left to right: (x, y) -> group."""
    cells = sorted((x, y) for y, row in enumerate(rows) for x, ch in enumerate(row) if ch == 'h')
    assert len(cells) == len(LEVELS[level]['hints']), level
    return dict(zip(cells, LEVELS[level]['hints']))


def chunk_bytes(level, rows, cx):
    """One 16x16 chunk: three tile planes, three empty decor planes, collision, zones, anchors."""
    spec = LEVELS[level]
    hints = hint_groups(level, rows)
    planes = [[], [], []]       # (type, cell) for the back, middle and front planes
    solid = [0] * 256
    zones, anchors = [], []
    for y in range(16):
        for x in range(16):
            ch = rows[y][cx * 16 + x]
            cell = y * 16 + x
            if ch in SOLID:
                planes[1].append((SOLID[ch], cell))
                solid[cell] = 0xF
            elif ch == '~':
                planes[2].append((T_WATER, cell))
                zones.append((30, x, y, []))
            elif ch in ZONES:
                param = []
                if ch == 'h':
                    param = [hints[cx * 16 + x, y]]
                zones.append((ZONES[ch], x, y, param))
                if ch in ZONE_TILES:
                    planes[0].append((ZONE_TILES[ch], cell))
            elif ch in ANCHORS:
                anchors.append((ANCHORS[ch], x, y, ch))
            else:
                assert ch == AIR, (level, ch)
    if spec.get('ingredients_at_start'):
        for a in [a for a in anchors if a[0] == 4]:
            anchors += [(k, a[1], a[2], c) for k, c in ((11, 'a'), (12, 'b'), (13, 'c'))]
    anchors.sort(key=lambda a: ANCHOR_ORDER.index(a[3]) if a[3] in ANCHOR_ORDER else 9)

    out = bytearray([0, 0, cx, 0])              # chunk column cx, row 0 (from the top)
    for plane in planes:
        out += struct.pack('>h', len(plane))
        for tile, cell in plane:
            out += struct.pack('>bB', tile, cell)
        out += bytes((len(plane) + 3) // 4)     # lift: 0 for every tile
    for _ in range(3):
        out += struct.pack('>h', 0)             # no decor
    for t in range(128):                        # cell 2t in the low nibble, 2t+1 in the high
        out.append(solid[2 * t] | solid[2 * t + 1] << 4)
    out += struct.pack('>h', len(zones))
    for ztype, x, y, param in zones:
        out += struct.pack('>bbbb', ztype, x, y, len(param))
        for v in param:
            out += struct.pack('>h', v)
    out += struct.pack('>h', len(anchors))
    for kind, x, y, _ in anchors:
        out += struct.pack('>bbbb', kind, x, y, 0)
    return bytes(out)


def wmp(level):
    rows = parse(level)
    chunks = len(rows[0]) // 16
    out = bytearray([0, 0, chunks, 1, 16, 16, 16, 16, 0, 0, 0])
    out += struct.pack('>h', chunks)
    for cx in range(chunks):
        out += chunk_bytes(level, rows, cx)
    return bytes(out)


def check(level):
    """What the code needs of each map (initLevel, loadAnimation, the scenes)."""
    rows = parse(level)
    text = ''.join(rows)
    chapter_kinds = {'1': ARENA_KINDS[level]} if level >= 100 else CHAPTER_KINDS[level // 3]
    assert text.count('P') == 1, level                       # exactly one player anchor
    if level < 100:
        assert text.count('E') >= 1, level                   # an exit zone
        ingredients = 3 if LEVELS[level].get('ingredients_at_start') else sum(
            text.count(c) for c in 'abc')
        assert ingredients == 3, level
    else:
        assert 1 <= text.count('1') <= 10 and set(text) <= set('.=#-P1'), level
    assert text.count('h') == len(LEVELS[level]['hints']), level
    kinds = set()
    for ch in text:
        if ch in '12kfCKA7':
            kind = chapter_kinds.get(ch)
            assert kind is not None, (level, ch)
            if ch == 'A':
                assert level == 11                           # kind 5 only where c8 loads
            kinds.add(kind)
            assert ENTRY_GROUP[kind] in LOADS[level], (level, ch, kind)
    # the scenes: 7 and 21 need the chief, 31 the beast and its arms
    if 'B' in text or 'F' in text:
        assert 'C' in text
    if 'B' in text:
        assert text.index('C') % len(rows[0]) > text.index('B') % len(rows[0]), level
    if 'M' in text:
        assert '7' in text and 'A' in text
    # the beast's arms start five cells under their anchor: keep them above the map bottom
    for y, row in enumerate(rows):
        if 'A' in row:
            assert 15 - y >= 6, level
    # every anchor stands on something solid
    for y, row in enumerate(rows):
        for x, ch in enumerate(row):
            if ch in ANCHORS or ch in 'EhBFSM':
                below = rows[y + 1][x]
                assert below in SOLID, (level, ch, x, y)
                if ch == 'S':
                    assert below == '%', level
    return kinds


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    files.update(characters())
    files.update(sky())
    files.update(parallax('t1', ((40, 90, 45), (70, 120, 60))))     # forest
    files.update(parallax('t2', ((150, 160, 170), (170, 180, 185))))  # town in fog
    files.update(parallax('t3', ((20, 25, 50), (35, 40, 70))))       # night
    files.update(chapter_cards())
    files.update(tiles())
    for level in sorted(LEVELS):
        check(level)
        files[('plansza%d.wmp' % level) if level < 100 else ('arena%d.wmp' % (level - 100))] = \
            wmp(level)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    return files


if __name__ == '__main__':
    main()
