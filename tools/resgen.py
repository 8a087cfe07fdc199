"""Writers for the game's binary resource formats (see /work/shared/notes/resources.md §4).
The files written with it are committed as binary data."""
import struct

def short_list(values):
    """loadParameters: short count, short[count]."""
    return struct.pack('>h', len(values)) + b''.join(struct.pack('>h', v) for v in values)

def bgs(sizes, colour=(128, 128, 128)):
    """A .bgs image set: one flat-colour indexed block per image; sizes = [(w, h), ...] in file units
    (images decode at 2x)."""
    out = bytearray(b'BGS\x01')
    out += bytes([1, 1, 0])            # one palette set, one column, column 0 -> clut 0
    out += bytes([1])                  # one clut
    out += bytes([0]) + bytes(colour)  # 1 colour
    out += bytes([0, 0xFF])            # 1 alpha, opaque
    out += bytes([len(sizes)])
    for k in range(len(sizes)):
        out += bytes([0, 0, k])        # type 0, palette column 0, block k
    out += bytes([len(sizes)])
    for w, h in sizes:
        out += struct.pack('>HHb', w, h, 0)
    for w, h in sizes:
        out += bytes(w * h)            # every pixel colour index 0
    return bytes(out)

def ani(parts, seqs):
    """A .ani file, format 2 (short coords). parts = [[(img, x, y), ...], ...];
    seqs = [[(part, x, y), ...], ...]."""
    out = bytearray(struct.pack('>hhb', len(parts), len(seqs), 2))
    for p in parts:
        out += bytes([len(p)])
        for img, x, y in p:
            out += struct.pack('>Bhh', img, x, y)
    for s in seqs:
        out += bytes([len(s)])
        for part, x, y in s:
            out += struct.pack('>hhh', part, x, y)
    return bytes(out)
