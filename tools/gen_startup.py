#!/usr/bin/env python3
"""Writes the start-up data of the game (issue 6), the more-games image (issue 7) and the story
text groups of cp with both language files (issue 8) into src/main/resources, plus
$TMPDIR/texts-needed.tsv (the texts these files refer to). The story texts and groups live in
story.py; the level maps and animations are written by gen_levels.py.

    python3 tools/gen_startup.py [resources-dir]

The files it writes are committed beside it. Formats: shared/notes/resources.md §4,
checked against GameCanvas.loadMenuData (mu), GameEngine.loadGameData (ca, cp),
GameEngine.2 buildBackground (bg), SpriteAnimation (.ani/.bgs), GameCanvas.loadImages (/mg).
"""
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from resgen import short_list, ani  # noqa: E402
import story  # noqa: E402

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
TSV = os.path.join(os.environ.get("TMPDIR", "/tmp"), "texts-needed.tsv")


# --------------------------------------------------------------------------------------------
# Writers
# --------------------------------------------------------------------------------------------

def bgs_flat(images):
    """A .bgs image set (version 1): one palette set of width 1, one clut holding one colour per
    image, and one indexed block per image filled with that image's colour (a blank flat-colour
    placeholder). images = [(w, h, (r, g, b)), ...] in file pixels; they decode at 2x."""
    colours = []
    for _, _, c in images:
        if c not in colours:
            colours.append(c)
    assert 1 <= len(colours) <= 256 and 1 <= len(images) <= 255
    out = bytearray(b'BGS\x01')
    out += bytes([1, 1, 0])                 # one palette set, one column, column 0 -> clut 0
    out += bytes([1])                       # one clut
    out += bytes([len(colours) - 1])
    for r, g, b in colours:
        out += bytes([r, g, b])
    out += bytes([0, 0xFF])                 # one alpha entry: colour 0 opaque (the rest are too)
    out += bytes([len(images)])
    for k in range(len(images)):
        out += bytes([0, 0, k])             # image type 0, palette column 0, block k
    out += bytes([len(images)])
    for w, h, _ in images:
        assert 0 < w < 256 and 0 < h < 256
        out += struct.pack('>HHb', w, h, 0)  # indexed block
    for w, h, c in images:
        out += bytes([colours.index(c)]) * (w * h)
    return bytes(out)


def png_flat(w, h, rgb):
    """A truecolour PNG of one flat colour."""
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))

    def chunk(tag, data):
        return (struct.pack('>I', len(data)) + tag + data
                + struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def image_list(pngs):
    """GameCanvas.loadImages format (/s, /mg): int count, then per entry int length + the bytes."""
    out = struct.pack('>i', len(pngs))
    for p in pngs:
        out += struct.pack('>i', len(p)) + p
    return out


def midi(notes, program, tempo_us=500000):
    """A Standard MIDI File, type 0, one track: notes = [(key, beats), ...] (key None = rest)."""
    tpq = 96

    def vlq(v):
        b = [v & 0x7F]
        v >>= 7
        while v:
            b.insert(0, 0x80 | (v & 0x7F))
            v >>= 7
        return bytes(b)
    ev = bytearray()
    ev += vlq(0) + b'\xFF\x51\x03' + tempo_us.to_bytes(3, 'big')
    ev += vlq(0) + bytes([0xC0, program])
    pending = 0
    for key, beats in notes:
        ticks = int(beats * tpq)
        if key is None:
            pending += ticks
            continue
        ev += vlq(pending) + bytes([0x90, key, 96])
        ev += vlq(ticks) + bytes([0x80, key, 0])
        pending = 0
    ev += vlq(pending) + b'\xFF\x2F\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, tpq)
            + b'MTrk' + struct.pack('>I', len(ev)) + bytes(ev))


# --------------------------------------------------------------------------------------------
# Texts: id -> (English, Polish). Ids avoid the ones the code fixes (0-4 more-games captions,
# 30, 73, 74, 98, 102, 156, 164, 169, 171, 1000+j); 0, 169 and 171 are used with their fixed
# meaning (more-games caption, "Language", "More games").
# --------------------------------------------------------------------------------------------

TEXTS = {}


def text(tid, en, pl):
    assert tid not in TEXTS and tid not in (30, 73, 74, 98, 102, 156, 164) and tid < 1000
    TEXTS[tid] = (en, pl)
    return tid


T_MOREGAMES = text(0, 'More games at this address', 'Więcej gier pod tym adresem')
T_ON = text(5, 'On', 'Wł.')
T_OFF = text(6, 'Off', 'Wył.')
T_MAX = text(7, 'Max', 'Maks.')
T_SOUND_Q = text(8, 'Play with sound? Fire: yes. Right soft key: no.',
                 'Grać z dźwiękiem? Środkowy klawisz: tak. Prawy klawisz: nie.')
T_NEW = text(9, 'New game', 'Nowa gra')
T_CONTINUE = text(10, 'Continue', 'Kontynuuj')
T_LEVELS = text(11, 'Choose a level', 'Wybierz poziom')
T_ARENA = text(12, 'Arena', 'Arena')
T_OPTIONS = text(13, 'Options', 'Opcje')
T_SCORES = text(14, 'High scores', 'Najlepsze wyniki')
T_HELP = text(15, 'Help', 'Pomoc')
T_ABOUT = text(16, 'About', 'O grze')
T_EXIT = text(17, 'Exit', 'Wyjście')
T_RESUME = text(18, 'Resume', 'Wróć do gry')
T_MAINMENU = text(19, 'Main menu', 'Menu główne')
T_VOLUME = text(20, 'Volume', 'Głośność')
T_VIBRATION = text(21, 'Vibration', 'Wibracje')
T_HINTS = text(22, 'Hints', 'Podpowiedzi')
T_CLEAR = text(23, 'Clear high scores', 'Wyczyść wyniki')
T_CLEAR_Q = text(24, 'Clear the high score table? Fire: clear it. Right soft key: keep it.',
                 'Wyczyścić tabelę wyników? Środkowy klawisz: wyczyść. Prawy klawisz: zostaw.')
T_QUIT_Q = text(25, 'Leave this game for the main menu? Fire: leave. Right soft key: play on.',
                'Przerwać grę i wrócić do menu głównego? Środkowy klawisz: tak. '
                'Prawy klawisz: graj dalej.')
T_ARENA_LOCKED = text(26, 'The arena opens once you have finished the story.',
                      'Arena otworzy się, gdy ukończysz opowieść.')
T_HELP_TEXT = text(
    27,
    'Left and right (4, 6) walk. Up (2) jumps and down (8) blocks. Fire (5) strikes with the '
    'sword; press a direction during a strike for a combo. The left soft key (0) casts the '
    'chosen sign, * chooses the next sign and # switches between the steel and the silver '
    'sword. Jumps, blocks and signs use energy, which comes back by itself. The right soft key '
    'pauses the game. Fire on this page shows the signs.',
    'Lewo i prawo (4, 6) to marsz. Góra (2) to skok, dół (8) to blok. Środkowy klawisz (5) to '
    'cios mieczem; kierunek wciśnięty w trakcie ciosu daje kombinację. Lewy klawisz (0) rzuca '
    'wybrany znak, * wybiera następny znak, a # zmienia miecz stalowy na srebrny i z powrotem. '
    'Skoki, bloki i znaki zużywają energię, która sama się odnawia. Prawy klawisz zatrzymuje '
    'grę. Środkowy klawisz na tej stronie pokazuje znaki.')
T_SIGNS_TITLE = text(28, 'The four signs', 'Cztery znaki')
T_SIGN_PUSH = text(29, 'The push sign throws enemies back.', 'Znak pchnięcia odrzuca wrogów.')
T_SIGN_HOLD = text(31, 'The binding sign holds an enemy in place for a while.',
                   'Znak więzów na chwilę unieruchamia wroga.')
T_SIGN_FIRE = text(32, 'The fire sign burns enemies.', 'Znak ognia pali wrogów.')
T_SIGN_SHIELD = text(33, 'The shield sign keeps you from harm for a while.',
                     'Znak tarczy na chwilę chroni cię przed ciosami.')
T_VERSION = text(34, 'Version', 'Wersja')
T_ABOUT_TEXT = text(35, 'A side-scrolling action game with a sword and four magic signs.',
                    'Gra akcji z przewijanym ekranem, mieczem i czterema magicznymi znakami.')
T_MADE_BY = text(36, 'Made by', 'Autorzy')
T_EXIT_TEXT = text(38, 'Thank you for playing! Find more games at',
                   'Dziękujemy za grę! Więcej gier znajdziesz pod adresem')
T_NEW_RECORD = text(39, 'New high score!', 'Nowy rekord!')
T_ENTER_NAME = text(40, 'Type your name:', 'Wpisz swoje imię:')
T_LEVEL = [text(41 + k, 'Level %d' % (k + 1), 'Poziom %d' % (k + 1)) for k in range(12)]
# cp text groups
T_POT_TITLE = text(54, 'Brew a potion:', 'Uwarz eliksir:')
T_POT_NONE = text(55, 'You cannot brew a potion this time.',
                  'Tym razem nie uwarzysz eliksiru.')
T_POT_F = text(56, 'Potion of strength: your sword hits harder.',
               'Eliksir siły: miecz zadaje mocniejsze ciosy.')
T_POT_D = text(57, 'Potion of speed: you move faster.',
               'Eliksir szybkości: poruszasz się szybciej.')
T_POT_E = text(58, 'Potion of toughness: enemies hurt you less.',
               'Eliksir wytrzymałości: wrogowie ranią cię słabiej.')
T_POT_SKIP = text(59, 'Brew nothing', 'Nie warz niczego')
T_GO_ON = text(60, 'Go on', 'Dalej')
T_FOUND = text(61, 'These are the ingredients you found.', 'Oto składniki, które znalazłeś.')
T_FOUND_NONE = text(62, 'You found no ingredients on this level.',
                    'Na tym poziomie nie znalazłeś składników.')
T_SIGN_UP = text(63, 'Choose a sign with up and down and press fire to make it stronger. '
                     'Press fire again to go on.',
                 'Wybierz znak strzałkami w górę i w dół i wciśnij środkowy klawisz, aby go '
                 'wzmocnić. Wciśnij go ponownie, aby iść dalej.')
T_INGREDIENT = text(64, 'You found an ingredient for a potion.',
                    'Znalazłeś składnik eliksiru.')
T_LANGUAGE = text(169, 'Language', 'Język')           # code-fixed id (removed with one language)
T_MORE = text(171, 'More games', 'Więcej gier')        # code-fixed id (removed without /mg)

# texts at ids the code fixes: 1..4 the captions of more-games links 2..5, 30 the line before a
# picture page (98 enemy, 102 picture, 156 animated picture), 73/74 level loading, 164 the
# score table header
FIXED_TEXTS = {
    1: ('Second address with more games', 'Drugi adres z grami'),
    2: ('Third address with more games', 'Trzeci adres z grami'),
    3: ('Fourth address with more games', 'Czwarty adres z grami'),
    4: ('Fifth address with more games', 'Piąty adres z grami'),
    30: ('Picture:\\n\\n\\n\\n', 'Obrazek:\\n\\n\\n\\n'),
    73: ('Loading', 'Wczytywanie'),
    74: ('Press 5 or fire to continue', 'Naciśnij 5 lub środkowy klawisz, aby kontynuować'),
    98: ('\\n\\n\\n\\nAn enemy from the game.', '\\n\\n\\n\\nPrzeciwnik z gry.'),
    102: ('A picture from the game.', 'Obrazek z gry.'),
    156: ('An animated picture from the game.', 'Animowany obrazek z gry.'),
    164: ('High scores', 'Najlepsze wyniki'),
}

FONT_ROW0, FONT_ROW1 = 10000, 10001                     # "font rows": no text, font 0 / 1


# --------------------------------------------------------------------------------------------
# /e0.bgs: the menu images (loaded with every image decoded)
# --------------------------------------------------------------------------------------------

IMG_CURSOR, IMG_DISABLED, IMG_OK, IMG_BACK = 0, 1, 2, 3
E0 = [
    (132, 11, (110, 24, 24)),    # 0 cursor bar behind the selected list item (264x22 on screen)
    (132, 1, (150, 150, 150)),   # 1 disabled-item mark: a line struck through the label
    (24, 10, (40, 140, 40)),     # 2 left soft key "OK"; also the engine's "continue" prompt
    (24, 10, (160, 40, 40)),     # 3 right soft key "Back"
]


# --------------------------------------------------------------------------------------------
# mu: the menu tree
# --------------------------------------------------------------------------------------------

# node ids (8, 12, 13, 17, 18, 21 are fixed by the code; 1 and 2 are the two nodes on which the
# first key after the canvas comes back does not restart the menu music: the sound prompt and
# the first-run language list, shown before the player has answered the sound question)
N_OPTIONS, N_SOUND, N_LANG_FIRST, N_PAUSE, N_HELP, N_SIGNS, N_ABOUT, N_MOREGAMES = range(8)
N_SCORES, N_LANG_OPTIONS, N_EXIT, N_CLEAR, N_MENU, N_LEVELS, N_QUIT = 8, 9, 10, 11, 12, 13, 14
N_NAME, N_SCORES_AFTER, N_ARENA_LOCKED = 17, 18, 21
NODE_COUNT = 22

# actions
A_NONE, A_LAST, A_FIRST, A_VOLUME, A_VIBRATION, A_LANG_FIRST, A_LANG_OPTIONS = -1, 100, 101, 102, 103, 104, 105
A_CLEAR_SCORES, A_EXIT, A_NEW, A_CONTINUE, A_SOUND, A_RESUME, A_LINK = 106, 107, 108, 109, 110, 111, 113
A_PLAY_LEVEL, A_ARENA, A_HINTS = 150, 151, 152

# node types and background styles
LIST, PAGE, ABOUT, SCORES, NAME, LINKS, EXITPAGE, ICONPAGE = 0, 1, 2, 3, 4, 5, 6, 100
BLACK, BACKDROP, GAME = 0, 1, 2

# text blocks: (x, xOff, y, yOff, right, rightOff, bottom, bottomOff, flags, spacing)
# x,y in 1/128 of 352x416; flags 17 = HCENTER|TOP (a valid anchor for text and images; bit 0 also
# marks disabled list items with IMG_DISABLED); spacing is doubled into pixels below each line.
B_LIST, B_PAGE, B_SIGNS, B_BOX = 0, 1, 2, 3
BLOCKS = [
    (16, 0, 36, 0, 112, 0, 112, 0, 17, 2),   # 0 lists: x 44..308, y 116..362
    (8, 0, 16, 0, 120, 0, 112, 0, 17, 2),    # 1 long pages: x 22..330 (scroll bar at 338), y 52..364
    (8, 0, 16, 0, 120, 0, 112, 0, 17, 10),   # 2 the signs page: 20 px under each line for the icons
    (12, 0, 44, 0, 116, 0, 100, 0, 17, 2),   # 3 short pages: x 33..319, y 142..324
]

# soft-key icon sets (left, right); set 3's left image is also the engine's "continue" prompt
I_NONE, I_OK_BACK, I_BACK, I_OK = 0, 1, 2, 3
ICONS = [(-1, -1), (IMG_OK, IMG_BACK), (-1, IMG_BACK), (IMG_OK, -1)]


def node(ntype, target, items, style=BACKDROP, block=B_LIST, icons=I_OK_BACK, group=0):
    return (ntype, target, style, group, block, icons, items)


NODES = {
    N_OPTIONS: node(LIST, N_MENU, [       # target set on entry from the main or the pause menu
        (T_VOLUME, A_VOLUME), (T_VIBRATION, A_VIBRATION), (T_HINTS, A_HINTS),
        (T_LANGUAGE, N_LANG_OPTIONS), (T_CLEAR, N_CLEAR)]),
    N_SOUND: node(PAGE, A_SOUND, [(T_SOUND_Q, A_SOUND)], block=B_BOX),
    N_LANG_FIRST: node(LIST, A_FIRST, [], icons=I_OK),          # items: one per language, 104
    N_PAUSE: node(LIST, A_RESUME, [
        (T_RESUME, A_RESUME), (T_OPTIONS, N_OPTIONS), (T_HELP, N_HELP),
        (T_MAINMENU, N_QUIT), (T_EXIT, A_EXIT)], style=GAME),
    N_HELP: node(PAGE, N_MENU, [(T_HELP_TEXT, N_SIGNS)], block=B_PAGE),
    N_SIGNS: node(ICONPAGE, N_HELP, [
        (T_SIGNS_TITLE, N_HELP), (T_SIGN_PUSH, A_NONE), (T_SIGN_HOLD, A_NONE),
        (T_SIGN_FIRE, A_NONE), (T_SIGN_SHIELD, A_NONE)], block=B_SIGNS),
    N_ABOUT: node(ABOUT, N_MENU, [
        (FONT_ROW1, A_NONE), (T_VERSION, A_NONE), (T_ABOUT_TEXT, A_NONE), (T_MADE_BY, A_NONE),
        (FONT_ROW1, A_NONE)], block=B_BOX, icons=I_BACK),
    N_MOREGAMES: node(LINKS, N_MENU, [(T_MOREGAMES, A_LINK)], block=B_PAGE),
    N_SCORES: node(SCORES, N_MENU, [], icons=I_BACK),            # items set by the code
    N_LANG_OPTIONS: node(LIST, N_OPTIONS, []),                   # items: one per language, 105
    N_EXIT: node(EXITPAGE, A_EXIT, [(T_EXIT_TEXT, A_LINK)], block=B_PAGE),
    N_CLEAR: node(PAGE, N_OPTIONS, [(T_CLEAR_Q, A_CLEAR_SCORES)], block=B_BOX),
    N_MENU: node(LIST, A_LAST, [
        (T_NEW, A_NEW), (T_CONTINUE, A_CONTINUE), (T_LEVELS, N_LEVELS), (T_ARENA, A_ARENA),
        (T_OPTIONS, N_OPTIONS), (T_SCORES, N_SCORES), (T_HELP, N_HELP), (T_ABOUT, N_ABOUT),
        (T_MORE, N_MOREGAMES), (T_EXIT, A_EXIT)]),
    N_LEVELS: node(LIST, N_MENU, [(T_LEVEL[k], A_PLAY_LEVEL) for k in range(12)]),
    N_QUIT: node(PAGE, N_PAUSE, [(T_QUIT_Q, N_MENU)], block=B_BOX),
    N_NAME: node(NAME, -1, [
        (T_NEW_RECORD, N_SCORES_AFTER), (FONT_ROW1, N_SCORES_AFTER),
        (T_ENTER_NAME, N_SCORES_AFTER), (FONT_ROW0, N_SCORES_AFTER)], block=B_BOX),
    N_SCORES_AFTER: node(SCORES, N_MENU, []),                    # items set by the code
    N_ARENA_LOCKED: node(PAGE, N_MENU, [(T_ARENA_LOCKED, N_MENU)], block=B_BOX),
}
UNUSED = node(PAGE, N_MENU, [], icons=I_NONE, style=BLACK)


def build_mu():
    d = [IMG_CURSOR, IMG_DISABLED, T_ON, T_OFF, T_MAX]
    d += [1, 0]                       # one decoration group, empty
    d += [len(BLOCKS)]
    for b in BLOCKS:
        d += list(b)
    d += [len(ICONS)]
    for left, right in ICONS:
        d += [left, right]
    d += [N_MENU, N_PAUSE, N_SOUND, N_LANG_FIRST, N_LANG_OPTIONS, N_MOREGAMES, N_EXIT]
    d += [NODE_COUNT]
    for i in range(NODE_COUNT):
        ntype, target, style, group, block, icons, items = NODES.get(i, UNUSED)
        d += [ntype, target, style, group, block, icons, len(items)]
        for tid, action in items:
            d += [tid, action]
    return d


# --------------------------------------------------------------------------------------------
# Character animations: one layout for every kind (the ca rows and the cp entries point into it)
#   sequence s (0..47)  = animation state s (even faces left, odd faces right):
#     0/1 stand, 2/3 walk, 4/5 dying, 6/7 dead, 8/9 hurt, 10/11 knocked back, 12/13 recover after
#     a strike, 14/15 block held, 16/17 block raised, 18/19 block lowered, 20/21 hanging,
#     22..27 scripted poses, 28/29 jump, 30/31 fall, 32/33 take-off, 34/35 climbing up,
#     36..39 changing swords, 40/41 swimming, 42..45 spare, 46/47 leap off a wall
#   sequence 48 + j     = the strike of entry j of the kind's cp table (kind 0: 48 entries, 48..95;
#                         the other kinds: 5 entries, 48..52)
# Frame offsets stay 0: frame-to-frame offsets move the character (updateState adds them to the
# velocity).
# --------------------------------------------------------------------------------------------

STATE_COUNT = 48
STRIKE_BASE = 48
CHARACTER_SEQS = STATE_COUNT + 5   # an enemy kind's sequences: 48 states, 5 strikes
# Kinds sharing one animation file with another kind start their sequences further on: the beast
# (kind 11) follows the wraith (kind 6) in c7, so it can have a body of its own.
SEQ_BASE = {11: CHARACTER_SEQS}
PLAYER_ENTRIES = 48
ENEMY_ENTRIES = 5


def character_frames(state):
    """Frame list (of part names) for a state sequence."""
    side = 'L' if state % 2 == 0 else 'R'
    pair = state // 2
    if pair == 2:                  # dying
        return ['body', 'body', 'lying', 'lying']
    if pair == 3:                  # dead
        return ['lying']
    if pair in (1, 4, 5, 16, 20):  # walk, hurt, knocked back, take-off, swim
        return ['body', 'body']
    if pair == 6:                  # recovering after a strike
        return ['sword' + side, 'body']
    if pair in (7, 8, 9):          # block held / raised / lowered
        return ['guard' + side]
    if pair == 17:                 # climbing up a ledge
        return ['body', 'body', 'body']
    if pair in (18, 19):           # changing swords
        return ['guard' + side, 'body']
    return ['body']


CHARACTER_IMAGES = {'body': 0, 'sword': 1, 'lying': 2, 'raised': 3}


def character_ani(strikes, body=(12, 28), img=CHARACTER_IMAGES):
    """The shared character layout. body = (w, h) of the body image in file pixels (feet at the
    origin); img maps the body, sword (14x3), lying (h x 8) and raised sword (3x14) images to
    their indexes in the character's .bgs."""
    w, h = body
    names = ['body', 'swordL', 'swordR', 'lying', 'guardL', 'guardR']
    at = (img['body'], -(w // 2), -h)
    parts = [
        [at],
        [at, (img['sword'], -(w // 2) - 14, -(h * 9 // 14))],
        [at, (img['sword'], w - w // 2, -(h * 9 // 14))],
        [(img['lying'], -(h // 2), -8)],
        [at, (img['raised'], -(w // 2) - 4, -(h - 2))],
        [at, (img['raised'], w - w // 2 + 1, -(h - 2))],
    ]
    seqs = []
    for s in range(STATE_COUNT):
        seqs.append([(names.index(p), 0, 0) for p in character_frames(s)])
    for j in range(strikes):
        sword = names.index('swordL' if j % 2 == 0 else 'swordR')
        seqs.append([(0, 0, 0), (sword, 0, 0), (sword, 0, 0)])
    return ani(parts, seqs)


C0_IMAGES = [(12, 28, (70, 90, 150)), (14, 3, (210, 210, 220)), (28, 8, (70, 90, 150)),
             (3, 14, (210, 210, 220))]


# --------------------------------------------------------------------------------------------
# e1.ani/.bgs (slot 8): effects ("shots") and the three ingredients
#   sequences 0..15 = shot kinds 0..15, 16/17/18 = ingredients (objects 11/12/13, fixed by the
#   code), 19 = shot kind 16
# --------------------------------------------------------------------------------------------

E1_IMAGES = [
    (6, 6, (255, 240, 160)),    # 0 spark
    (10, 10, (255, 140, 30)),   # 1 flame
    (12, 16, (150, 200, 255)),  # 2 push wave
    (12, 4, (170, 90, 220)),    # 3 binding ring
    (20, 28, (120, 230, 255)),  # 4 shield bubble
    (4, 4, (150, 20, 20)),      # 5 spark in the air
    (16, 16, (60, 170, 60)),    # 6 ingredient A
    (16, 16, (150, 100, 50)),   # 7 ingredient B
    (16, 16, (60, 90, 200)),    # 8 ingredient C
    (2, 2, (255, 255, 255)),    # 9 trail dot
    (24, 32, (90, 30, 110)),    # 10 aura
]


def e1_ani():
    parts = [
        [(0, -3, -22)], [(0, 0, -16)],                 # 0,1 spark (high, lower)
        [(1, -26, -22)], [(1, 16, -22)],               # 2,3 near flame L/R
        [(1, -40, -24)], [(1, 30, -24)],               # 4,5 far flame L/R
        [(3, -34, -4)], [(3, 22, -4)],                 # 6,7 binding cast L/R
        [(2, -30, -22)], [(2, 18, -22)],               # 8,9 push wave L/R
        [(3, -6, -3)], [(3, -6, -5)],                  # 10,11 binding ring on an enemy
        [(1, -5, -28)],                                # 12 burning enemy
        [(4, -10, -30)],                               # 13 shield
        [(5, -2, -20)], [(5, -2, -14)],                # 14,15 spark in the air
        [(9, -1, -1)], [(9, -1, -3)],                  # 16,17 trail dot
        [(6, -8, -28)], [(7, -8, -28)], [(8, -8, -28)],  # 18,19,20 ingredients A, B, C
        [(10, -12, -34)],                              # 21 aura
    ]
    seqs = [
        [(0, 0, 0), (1, 0, 0)], [(0, 0, 0), (1, 0, 0)],              # 0,1 hit sparks
        [(2, 0, 0), (2, 0, 0), (4, 0, 0)], [(3, 0, 0), (3, 0, 0), (5, 0, 0)],  # 2,3 fire
        [(4, 0, 0), (4, 0, 0), (2, 0, 0)], [(5, 0, 0), (5, 0, 0), (3, 0, 0)],  # 4,5 fire
        [(6, 0, 0), (6, 0, 0)], [(7, 0, 0), (7, 0, 0)],              # 6,7 binding cast
        [(8, 0, 0), (8, 0, 0), (8, 0, 0)], [(9, 0, 0), (9, 0, 0), (9, 0, 0)],  # 8,9 push
        [(10, 0, 0), (11, 0, 0)],                                    # 10 binding on an enemy
        [(12, 0, 0), (12, 0, 0), (12, 0, 0)],                        # 11 burning
        [(13, 0, 0), (13, 0, 0)],                                    # 12 shield
        [(14, 0, 0), (15, 0, 0)], [(14, 0, 0), (15, 0, 0)],          # 13,14 air sparks
        [(16, 0, 0), (17, 0, 0), (16, 0, 0), (17, 0, 0)],            # 15 trail
        [(18, 0, 0)], [(19, 0, 0)], [(20, 0, 0)],                    # 16,17,18 ingredients
        [(21, 0, 0), (21, 0, 0)],                                    # 19 aura (shot 16)
    ]
    return ani(parts, seqs)


# shot kinds 0..16: (animation slot, sequence, looping, temporary, drawn behind the characters)
SHOTS = [(8, k, 0, 1, 0) for k in range(10)]                 # sparks, fire, binding and push casts
SHOTS += [(8, 10, 1, 1, 0), (8, 11, 0, 1, 0), (8, 12, 1, 1, 0)]  # binding, burning, shield
SHOTS += [(8, 13, 0, 1, 0), (8, 14, 0, 1, 0), (8, 15, 1, 1, 0)]  # air sparks, trail
SHOTS += [(8, 19, 1, 1, 1)]                                  # 16: the aura around boss kind 10
SHOT_SLOTS = 24


# --------------------------------------------------------------------------------------------
# e3.ani/.bgs (slot 6): HUD, menu arrows, sign icons (images 5..8 also for node type 100)
# --------------------------------------------------------------------------------------------

E3_IMAGES = [
    (84, 12, (40, 40, 48)),     # 0 panel behind the health and energy bars
    (40, 14, (40, 40, 48)),     # 1 bottom-left plate
    (10, 10, (150, 160, 170)),  # 2 steel sword
    (10, 10, (235, 235, 245)),  # 3 silver sword
    (12, 10, (200, 180, 120)),  # 4 menu icon
    (8, 8, (90, 160, 255)),     # 5 push
    (8, 8, (170, 90, 220)),     # 6 binding
    (8, 8, (255, 120, 30)),     # 7 fire
    (8, 8, (255, 220, 60)),     # 8 shield
    (8, 8, (255, 255, 255)),    # 9 arrow
    (8, 8, (230, 40, 40)),      # 10 alarm
    (8, 8, (60, 180, 60)),      # 11 calm
    (10, 10, (220, 190, 60)),   # 12 story-choice mark
    (16, 16, (200, 200, 200)),  # 13 picture shown in dialogue texts (tags 102, 156)
]
ARROW_L, ARROW_D, ARROW_R, ARROW_U = (-16, -36), (-4, -24), (8, -36), (-4, -30)


def e3_ani():
    parts = []
    seqs = []

    def seq(*frames):
        fr = []
        for imgs in frames:
            parts.append(list(imgs))
            fr.append((len(parts) - 1, 0, 0))
        seqs.append(fr)

    def arrows(*where):
        return [(9, x, y) for x, y in where]
    seq([(0, 42, 3)])                                   # 0 bar panel (drawn at 0,0)
    seq([(1, 0, -14)])                                  # 1 bottom-left plate (at 0,416)
    seq([(2, 2, -12)])                                  # 2 steel sword
    seq([(3, 2, -12)])                                  # 3 silver sword
    for b in range(4):                                  # 4..7 selected sign
        seq([(5 + b, 16, -11)])
    seq([(4, -13, -12)])                                # 8 menu icon (at 352,416)
    seq(arrows(ARROW_D, ARROW_R))                       # 9 combo hint: down, right
    seq(arrows((-24, -14), (16, -14)))                  # 10 combo hint left+right; link arrows
    seq(arrows(ARROW_L, ARROW_D))                       # 11 combo hint: left, down
    seq(arrows(ARROW_U))                                # 12 list scroll arrow (at 156,436)
    seq(arrows(ARROW_D))                                # 13 scroll arrow (196,436); hint: down
    seq(arrows(ARROW_L))                                # 14 hint / QTE: left
    seq(arrows(ARROW_R))                                # 15 hint / QTE: right
    seq([(11, 128, 5)])                                 # 16 enemies calm (at 0,0)
    seq([(10, 128, 5)])                                 # 17 alarm
    seq([(1, 1, 2)])                                    # 18 plate behind the portrait (0,0)
    seq([(12, 140, 4)], [(12, 140, 5)])                 # 19 choice mark; tag 102 picture
    seq([(12, 152, 4)])                                 # 20
    seq([(12, 164, 4)])                                 # 21
    seq([(12, 152, 4), (12, 164, 4)])                   # 22
    for b in range(4):                                  # 23..26 sign-upgrade grid icons
        seq([(5 + b, -4, -4)])
    seq(arrows(ARROW_L, ARROW_D, ARROW_R))              # 27 combo hint: all three
    seq([(13, 0, 0)], [(13, 0, 1)], [(13, 0, 2)], [(13, 0, 1)])  # 28 tag 156 picture
    return ani(parts, seqs)


# --------------------------------------------------------------------------------------------
# ca: sequence per animation state, rows 0..8, 10, 11 (row 9 copies row 3)
# --------------------------------------------------------------------------------------------

def build_ca():
    rows = []
    for k in list(range(9)) + [10, 11]:
        base = SEQ_BASE.get(k, 0)
        rows += [STATE_COUNT] + [base + s for s in range(STATE_COUNT)]
    return rows


# --------------------------------------------------------------------------------------------
# cp: constants, kind tables, shots, text groups (GameEngine.loadGameData read order)
# Lengths are file pixels (the code doubles them; boxes and speeds become fixed point).
# --------------------------------------------------------------------------------------------

MAX_ENERGY = 100        # baseHealth: the energy bar's full value
ENERGY_REGEN = 1        # energyRegen: energy won back every tick (10 per second)
JUMP_COST = 8           # goldCost: jumping, leaping off a wall or a ledge
BLOCK_COST = 5          # blockEnergyCost: blocking a blow from the front
# signs: 0 push (knocks back), 1 binding (holds in place), 2 fire (magic damage), 3 shield;
# 5 levels each
SIGN_COST = [[30, 28, 26, 24, 22], [35, 32, 29, 26, 23], [40, 37, 34, 31, 28],
             [50, 46, 42, 38, 34]]
HOLD_TICKS = [30, 40, 50, 60, 70]      # buttonX: how long the binding sign holds an enemy, per level
SHIELD_TICKS = [40, 55, 70, 85, 100]      # buttonY: how long the shield sign lasts, per level
# kind-0 entries cast by each sign: abilityIds[sign][2*level + (facing right)]
# (entries 26/27 are the code's stab from beneath a beast's arm, GameEngine scene 31 step 4)
E_PUSH, E_HOLD, E_SHIELD, E_FIRE = 14, 16, 18, 28
SIGN_ENTRIES = [
    [E_PUSH, E_PUSH + 1] * 5,
    [E_HOLD, E_HOLD + 1] * 5,
    [E_FIRE + k for k in range(10)],                  # the fire sign grows stronger with each level
    [E_SHIELD, E_SHIELD + 1] * 5,
]
POTION_STRENGTH = 25    # strengthPotionBonus: + % sword damage (ingredients A+C)
POTION_SPEED = 20       # speedPotionBonus: + % walking speed (A+B)
POTION_TOUGHNESS = -25  # toughnessPotionBonus: + % damage taken (B+C), so a quarter less
CHOICE_TOUGHNESS = -10  # choiceToughnessBonus: + % damage taken after the level-5 outcome 2
CHOICE_STRENGTH = 10    # choiceStrengthBonus: + % sword damage after sparing the kind-10 boss

# Kinds 9 (the bandit chief, level 0 and 2; the captive on level 1) and 11 (the beast, level 11)
# are never fought as themselves: scene 7's "kill him" and scene 31's "kill the beast" end with
# one scripted blow and wait for the death state, so their health is 1. The level-2 rematch
# turns the chief into kind 1 with kind 1's health.
# per kind: health, defence against the steel sword %, against the silver sword %, against
# signs %, box (top, bottom, left, right), walk speed, (unused), leap speed, jump speed
KINDS = [
    # name          hp  stl slv mag  top bot  l  r  walk unused leap jump
    ('hero',        200,  0,  0,  0,  28, 0, 6, 6,   3,  0,    4,  20),
    ('wolf',         40, 20, 20, 10,  14, 0, 10, 10, 2,  0,    3,  10),
    ('bandit',       60,  0, 40, 10,  28, 0, 6, 6,   2,  0,    2,  12),
    ('soldier',      80, 10, 40, 20,  28, 0, 7, 7,   2,  0,    2,  12),
    ('ghoul',        70, 50,  0, 20,  20, 0, 8, 8,   2,  0,    3,  12),
    ('chain link',   50, 60,  0, 50,  10, 0, 6, 6,   0,  0,    0,   0),
    ('wraith',       90, 40,  0, 30,  30, 0, 7, 7,   2,  0,    2,  10),
    ('fiend',       300, 30, 30, 30,  36, 0, 12, 12, 2,  0,    3,  12),
    ('plant',        60, 30,  0, 10,  24, 0, 8, 8,   0,  0,    0,   0),
    ('boss',          1, 40, 20, 30,  32, 0, 8, 8,   2,  0,    3,  14),
    ('knight',      250, 10, 50, 30,  30, 0, 7, 7,   2,  0,    3,  14),
    ('beast',         1, 60, 10, 40,  44, 0, 20, 20, 1,  0,    2,   8),
]

# player strike areas: (reach forward, reach behind, top, bottom) from the feet
PLAYER_PIECES = [
    (22, 4, 26, 0),    # 0 sword
    (26, 4, 30, 2),    # 1 combo blow
    (24, 6, 34, 8),    # 2 blow in the air
    (6, 24, 26, 0),    # 3 turning blow behind
    (40, 0, 28, 0),    # 4 push
    (30, 0, 12, 0),    # 5 binding
    (36, 0, 26, 0),    # 6 fire
    (12, 12, 30, 0),   # 7 shield
    (30, 6, 30, 0),    # 8 finishing blow
    (10, 10, 70, 0),   # 9 stab upwards at the arm the hero hangs from (its head is 106 px up)
]


def player_entries():
    """kind 0: 48 entries (damage, strike sequence, recovery sequence, area, cooldown)."""
    out = []
    for j in range(PLAYER_ENTRIES):
        recover = 12 + (j % 2)          # even entries strike facing left (state 12), odd right
        if j in (0, 1):
            dmg, piece = 10, 0           # basic blow
        elif 2 <= j <= 13:
            dmg, piece = 12 + (j - 2) // 2, 1   # combo blows (iconRows links), 12..17
        elif j in (E_PUSH, E_PUSH + 1):
            dmg, piece = 0, 4            # push pushes, no damage
        elif j in (E_HOLD, E_HOLD + 1):
            dmg, piece = 0, 5
        elif j in (E_SHIELD, E_SHIELD + 1):
            dmg, piece = 0, 7
        elif j in (22, 23):
            dmg, piece = 15, 2           # blow in the air
        elif j in (24, 25):
            dmg, piece = 12, 3           # turning blow at an enemy behind
        elif j in (26, 27):
            dmg, piece = 20, 9           # stab at a beast's arm (scene 31)
        elif E_FIRE <= j < E_FIRE + 10:
            dmg, piece = 20 + 5 * ((j - E_FIRE) // 2), 6   # fire 20..40 by level
        elif 44 <= j <= 47:
            dmg, piece = 25, 8           # finishing blows (from level 6)
        else:
            dmg, piece = 10, 0           # spare entries (20, 21, 38..43): a basic blow
        out.append((dmg, STRIKE_BASE + j, recover, piece, 0))
    return out


# Follow-up sequences (unitPathStep) of enemy entries; -1 elsewhere. The beast's arms (kind 5)
# slam down with entries 0 (left) and 1 (right) and must then lie on the ground (c8 sequences 53
# and 54): only an arm that played a follow-up turns to state 2/3, the moment the hero can jump
# onto it (GameEngine.finishAnimation, handleCutsceneInput). Entries 2 and 3 lift it again.
FOLLOW = {5: {0: CHARACTER_SEQS, 1: CHARACTER_SEQS + 1}}


def enemy_kind(damage, reach, cooldown, base=0, follow=None):
    pieces = [(reach, 4, 26, 0), (reach + 8, 4, 30, 0)]
    follow = follow or {}
    entries = [(damage if j < 3 else damage + damage // 2, base + STRIKE_BASE + j,
                follow.get(j, -1), 0 if j < 3 else 1,
                cooldown) for j in range(ENEMY_ENTRIES)]
    return pieces, entries


ENEMIES = {  # kind: (damage, reach, cooldown ticks); gentle, so that testers can walk the maps
    1: (4, 14, 15), 2: (6, 20, 20), 3: (7, 22, 20), 4: (7, 18, 18), 5: (5, 12, 25),
    6: (8, 20, 22), 7: (10, 30, 18), 8: (6, 24, 25), 9: (11, 26, 16), 10: (10, 24, 16),
    11: (15, 40, 30),
}


def page(*lines):
    return [1, len(lines)] + list(lines)


def text_groups():
    g = [[-1] for _ in range(max(90, max(story.GROUPS) + 1))]
    g[20] = page(T_POT_NONE, T_GO_ON)                            # potion screen, by ingredients
    g[21] = page(T_POT_TITLE, T_POT_F, T_POT_SKIP)
    g[22] = page(T_POT_TITLE, T_POT_D, T_POT_SKIP)
    g[23] = page(T_POT_TITLE, T_POT_E, T_POT_SKIP)
    g[24] = page(T_POT_TITLE, T_POT_F, T_POT_D, T_POT_E, T_POT_SKIP)
    g[66] = [0, T_FOUND]
    g[67] = [0, T_FOUND_NONE]
    g[68] = [0, T_SIGN_UP]
    g[73] = [0, T_INGREDIENT]
    # the story (story.py): intro, briefings, outcomes, endings, chapter pages, the scenes'
    # dialogues and choices, hints. Pages -> rows x columns.
    for i, pgs in story.GROUPS.items():
        assert g[i] == [-1], i
        g[i] = [len(pgs), len(pgs[0])] + [tid for pg in pgs for tid in pg]
    # groups the code starts without a null check must all be filled
    for i in (0, 5, 6, 52, 53, 54, 55, 56, 57, 58, 63, 64, 65, 69, 70, 71, 72, 73, 85, 86, 87,
              88, 89, 76, 20, 21, 22, 23, 24, 66, 67, 68):
        assert g[i] != [-1], i
    # -1 (skipped): the ids nothing names
    return g


def build_cp():
    d = [MAX_ENERGY, ENERGY_REGEN, JUMP_COST, BLOCK_COST]
    for row in SIGN_COST:
        d += row
    d += HOLD_TICKS + SHIELD_TICKS
    for row in SIGN_ENTRIES:
        d += row
    d += [POTION_STRENGTH, POTION_SPEED, POTION_TOUGHNESS, CHOICE_TOUGHNESS, CHOICE_STRENGTH]
    for k, (_, *stats) in enumerate(KINDS):
        d += stats
        if k == 0:
            pieces, entries = PLAYER_PIECES, player_entries()
        else:
            pieces, entries = enemy_kind(*ENEMIES[k], base=SEQ_BASE.get(k, 0), follow=FOLLOW.get(k))
        d += [len(pieces)]
        for p in pieces:
            d += list(p)
        d += [len(entries)]
        for e in entries:
            d += list(e)
    d += [len(SHOTS)]
    for s in SHOTS:
        d += list(s)
    d += [SHOT_SLOTS]
    groups = text_groups()
    d += [len(groups)]
    for grp in groups:
        d += grp
    return d


# --------------------------------------------------------------------------------------------
# bg: 5 blocks of (top rgb, bottom rgb, parallax spacing, parallax band height, 4 parallax
# sequences of t1/t2/t3): level groups 0..3 (levels 3k..3k+2; arena 100+k) and block 4, the
# colours of level 5
# --------------------------------------------------------------------------------------------

BG = [
    (110, 160, 215, 200, 225, 245, 40, 60, 0, 1, 2, 3),   # 0 forest by day
    (55, 65, 85, 140, 115, 85, 40, 60, 0, 1, 2, 3),       # 1 marsh at dusk (no parallax drawn)
    (150, 160, 170, 192, 207, 216, 48, 50, 0, 1, 2, 3),   # 2 town in fog (grey fill)
    (12, 12, 40, 60, 40, 80, 36, 70, 0, 1, 2, 3),         # 3 night
    (30, 30, 30, 90, 60, 40, 0, 0, 0, 0, 0, 0),           # 4 level 5 colours (cave)
]


# --------------------------------------------------------------------------------------------
# music: 0 menu (loops), 1..4 the four chapters (and arena stages)
# --------------------------------------------------------------------------------------------

TRACKS = [
    ([(62, 1), (65, 1), (69, 1), (67, 1), (65, 2), (62, 2)], 48, 600000),   # 0 menu: strings
    ([(60, .5), (64, .5), (67, .5), (72, 1), (67, .5), (64, 1)], 73, 450000),  # 1 flute
    ([(57, 1), (60, .5), (62, .5), (64, 1), (62, 1), (57, 2)], 71, 550000),  # 2 clarinet
    ([(55, .5), (58, .5), (62, .5), (58, .5), (55, 1), (50, 1)], 32, 500000),  # 3 bass
    ([(64, .5), (64, .5), (67, .5), (69, .5), (71, 1), (69, 1)], 56, 400000),  # 4 trumpet
]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def write_lang(name, texts, lang):
    """TextRenderer's format: one text a line, the line number being the text id; a
    two-character backslash-n is a forced break. Ids without a text stay empty lines."""
    lines = [''] * (max(texts) + 1)
    for tid, pair in texts.items():
        assert '\n' not in pair[lang] and tid < 1000
        lines[tid] = pair[lang]
    with open(os.path.join(OUT, name), 'w', encoding='utf-8', newline='\n') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    os.makedirs(OUT, exist_ok=True)
    write('e0.bgs', bgs_flat(E0))
    write('mu', short_list(build_mu()))
    write('ca', short_list(build_ca()))
    write('cp', short_list(build_cp()))
    write('bg', short_list([v for block in BG for v in block]))
    write('c0.ani', character_ani(PLAYER_ENTRIES))
    write('c0.bgs', bgs_flat(C0_IMAGES))
    write('e1.ani', e1_ani())
    write('e1.bgs', bgs_flat(E1_IMAGES))
    write('e3.ani', e3_ani())
    write('e3.bgs', bgs_flat(E3_IMAGES))
    for i, (notes, program, tempo) in enumerate(TRACKS):
        write('%d.mid' % i, midi(notes, program, tempo))
    write('mg', image_list([png_flat(96, 64, (60, 80, 120))]))
    texts = dict(TEXTS)
    for tid, pair in story.TEXTS.items():
        assert tid not in texts, tid
        texts[tid] = pair
    with open(TSV, 'w', encoding='utf-8') as f:
        for tid in sorted(texts):
            en, pl = texts[tid]
            f.write('%d\t%s\t%s\n' % (tid, en, pl))
    texts.update(FIXED_TEXTS)
    write_lang('lang0.txt', texts, 0)
    write_lang('lang1.txt', texts, 1)


if __name__ == '__main__':
    main()
