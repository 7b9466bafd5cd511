#!/usr/bin/env python3
# Writes src/main/resources/save0.dat, the new game's start save that GameCanvas2.loadNewGame reads.
# Ints are big-endian (4 bytes), strings one length byte then ASCII bytes. Layout, as saveGame
# writes a record: five ints (size hint, stage, level, exp, play time; the loader skips them), the
# map file name, the entry point, the village map name, the GameState block in readState's order,
# then 500 story flag bytes.
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'save0.dat')

# GameState fields in readState order
STATE = [
    ('exp', 0),           # expTable[1] = 0, so this is level 1
    ('job', 0),
    ('maxHpBase', 50), ('hp', 50), ('maxMpBase', 20), ('mp', 20),
    ('baseStrength', 12), ('baseDexterity', 10), ('baseIntelligence', 6),
    ('hpPoints', 0), ('mpPoints', 0),
    ('gold', 100),
    ('statPoints', 0),
    ('skillPoints', 0),
]
SKILL_LEVELS = [0] * 8
SKILL_HOTKEYS = [0] * 8
EQUIPPED = [0, 0, -1, -1]            # Wood Stick, Cloth Cap
ITEMS = [[], [], [(0, 1)], [(0, 1)]]  # (id, quantity) per slot type: Cloth Shirt, Sandals
BAG = [(0, 3, 0), (1, 2, 0)]          # (id, quantity, hotkey): Red Herb, Blue Herb


def i32(v):
    return struct.pack('>i', v)


def s(text):
    b = text.encode('ascii')
    return bytes([len(b)]) + b


def main():
    out = bytearray()
    out += i32(640 + (sum(len(t) for t in ITEMS) << 3) + len(BAG) * 12)
    out += i32(0) + i32(1) + i32(0) + i32(0)
    out += s('t01') + i32(0) + s('t01')
    out += b''.join(i32(v) for _, v in STATE)
    for st, sl in zip(SKILL_LEVELS, SKILL_HOTKEYS):
        out += bytes([st, sl])
    out += b''.join(i32(v) for v in EQUIPPED)
    for items in ITEMS:
        out += i32(len(items)) + b''.join(i32(i) + i32(q) for i, q in items)
    out += i32(len(BAG)) + b''.join(i32(i) + i32(q) + i32(f) for i, q, f in BAG)
    out += bytes(500)
    with open(OUT, 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
