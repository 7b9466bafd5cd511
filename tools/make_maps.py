#!/usr/bin/env python3
"""Writes the maps into src/main/resources: <map>.gm, <tileset>.lts, the tile strips
<tileset>b.PNG / <tileset>f.PNG, the backdrop <tileset>.PNG and the NPC images.

<map>.gm, in MapManager.loadMap's order (strings: one length byte, then ASCII; 0 = none):
  string tileset; byte width, height (tiles, at most 80 x 50);
  width*height base tile ids, then width*height overlay tile ids (row by row);
  byte flags (bit 0: return point), byte world map cell (as in tools/make_gamedata.py);
  string title, string music, string map script (tools/make_scripts.py);
  byte portal count, each: byte x, y (tiles, y = the row stood on), string map, byte entry, byte flags;
  byte NPC count, each: string kind, string image, byte x, y (tiles, y = bottom), byte flags, string script;
  byte spawn point count, each: byte y (row stood on), minX, maxX, pushMinX, pushMaxX (tiles);
  byte monster slots (0 to 8); if above 0: byte table count, each: byte level needed, byte type count,
  each: byte unit type, byte weight (of 100).
<tileset>.lts (MapManager.loadTileset): 16 unused bytes, byte count, base tile types by id;
  16 unused bytes, byte count, overlay tile types by id.
Base types: 1 blocks walking and is stood on, 2 is stood on only. Overlay types: 1 ladder,
4 top (stops climbing up), 8 bottom (stops climbing down), 16 end (nothing above to climb).
"""
import os

from make_images import png

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# tile ids
GROUND, PLATFORM = 1, 2
LADDER, TOP, BOTTOM, END = 1, 2, 3, 4
BASE_TYPES = [0, 1, 2]
OVERLAY_TYPES = [0, 1, 4, 1 | 8, 1 | 16]
W, H = 40, 24



def s(text):
    b = text.encode('ascii')
    return bytes([len(b)]) + b


class Map:
    def __init__(self, h=H, ground=22):
        self.base = [[0] * W for _ in range(h)]
        self.over = [[0] * W for _ in range(h)]
        self.fill(0, W - 1, ground, h - 1, GROUND)

    def fill(self, x0, x1, y0, y1, tile):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.base[y][x] = tile

    def ladder(self, x, y0, y1, top):
        """Climbable from row y0 to y1 (the row above the ground); top is the tile at y0 - 1 or y0."""
        for y in range(y0, y1 + 1):
            self.over[y][x] = LADDER
        self.over[y1][x] = BOTTOM
        if top == TOP:
            self.over[y0 - 1][x] = TOP
        else:
            self.over[y0][x] = END

    def bytes(self, tileset, flags, cell, title, portals, npcs, spawns, slots, table, script):
        d = s(tileset) + bytes([W, len(self.base)])
        d += bytes(t for row in self.base for t in row) + bytes(t for row in self.over for t in row)
        d += bytes([flags, cell]) + s(title) + s('') + s(script)
        d += bytes([len(portals)])
        for x, y, name, entry, pflags in portals:
            d += bytes([x, y]) + s(name) + bytes([entry, pflags])
        d += bytes([len(npcs)])
        for kind, image, x, y, nflags, script in npcs:
            d += s(kind) + s(image) + bytes([x, y, nflags]) + s(script)
        d += bytes([len(spawns)])
        for sp in spawns:
            d += bytes(sp)
        d += bytes([slots])
        if slots:
            d += bytes([len(table)])
            for level, types in table:
                d += bytes([level, len(types)]) + bytes(v for t in types for v in t)
        return d


def lts():
    return bytes(16) + bytes([len(BASE_TYPES)] + BASE_TYPES) + bytes(16) + bytes([len(OVERLAY_TYPES)] + OVERLAY_TYPES)


def main():
    # Village: start point (entry 0, hidden), a block to jump onto, a ladder up to a high ledge,
    # the portal to the field (entry 1).
    v = Map()
    v.fill(14, 16, 20, 21, GROUND)
    v.fill(19, 27, 8, 8, PLATFORM)
    v.ladder(22, 8, 21, TOP)
    village = v.bytes('town', 1, 4 * 16 + 7, 'Village', [(4, 22, '', 0, 3), (36, 22, 't02', 0, 0)],
                      [('N', 'npc1', 10, 22, 0, 'elder'), ('N', 'npc3', 26, 22, 0, 'trainer')], [], 0, [],
                      'village')
    # Field: the portal back (entry 0), a rope with a free top end beside a ledge, monsters on the
    # ground and on the ledge.
    f = Map()
    f.fill(15, 24, 13, 13, PLATFORM)
    f.ladder(13, 10, 21, END)
    field = f.bytes('field', 0, 4 * 16 + 8, 'Field', [(2, 22, 't01', 1, 0)],
                    [('N', 'npc2', 8, 22, 0, 'guard')],
                    [(22, 26, 38, 26, 38), (13, 15, 24, 15, 24)], 3, [(0, [(0, 60), (1, 40)])], 'field')
    # The trainer's boss arena (no map script): floor at y 184 under the boss, 29 rows so that the
    # camera can stand at y 72 (Boss.getValue); entry 0 mid-floor.
    arena = Map(29, 23).bytes('field', 0, 4 * 16 + 7, 'Arena', [(14, 23, '', 0, 3)], [], [], 0, [], '')
    # The trainer's credits stage (no map script): floor at y 208 where ScrollingText calls up its
    # training monster, one free monster slot for it, the portal back (entry 1).
    stage = Map(28, 26).bytes('town', 0, 4 * 16 + 7, 'Stage', [(6, 26, '', 0, 3), (2, 26, 't01', 0, 0)],
                              [], [], 1, [], '')
    for name, data in (('t01.gm', village), ('t02.gm', field), ('t06.gm', arena), ('t07.gm', stage),
                       ('town.lts', lts()), ('field.lts', lts())):
        open(os.path.join(OUT, name), 'wb').write(data)
    for tileset in ('town', 'field'):
        png(tileset, 240, 160)
        png(tileset + 'b', 8 * len(BASE_TYPES), 8)
        png(tileset + 'f', 8 * len(OVERLAY_TYPES), 8)
    png('npc1', 16, 24)
    png('npc2', 16, 24)
    png('npc3', 16, 24)


if __name__ == '__main__':
    main()
