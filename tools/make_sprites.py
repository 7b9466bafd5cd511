#!/usr/bin/env python3
"""Writes the hero and effect graphics into src/main/resources (blank one-colour placeholders).

char<charSet><job>.gsp, read by GameCanvas2.loadCharacter (ints big-endian):
  int variants; per weapon type: int size, a PLTE chunk (the palette that type's frames use)
  int frames (16); per frame: int width, height, offsetLeftX, offsetRightX, offsetY,
    int n, n bytes (IHDR chunk), int n, n bytes (IDAT chunk: zlib with one stored block of
    filter-0 rows, 1 byte per pixel), then 8 bytes (Adler-32 and IDAT CRC of the mirrored rows).
    ImageLoader.assemblePng puts the PNG signature, IHDR, the palette, IDAT and IEND together;
    flipImage mirrors the rows in place and puts the 8 bytes over the IDAT tail.
  per weapon type: byte n, n ascending effect ids (entries of effect.lsp)
  byte n; n sound names (byte length, ASCII)
effect.lsp: per effect, 6 ints: width, height, offsetLeftX, offsetRightX, offsetY, mirrored
  (1: effect<N>_L.PNG holds the left-facing image). effect<N>.PNG: plain RGB PNGs.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CHAR_SET = 2
JOBS = range(7)           # jobs 0 to 6, as loadCharacter's skill point steps name them
WEAPON_TYPES = 7          # weapon types 0 to 6 (bits 8-11 of a weapon's flags)
HERO = (16, 30, 0, 0, -30)  # 16 px wide box standing on (heroX, heroY)
SOUNDS = ['attack', 'shoot', 'spell', 'skill']  # SpriteBank.playSound 0 to 3
# width, height, offsetLeftX, offsetRightX, offsetY, mirrored; slot = index
EFFECTS = [
    (16, 24, -16, 16, -24, 1),  # 0 melee swing, over the melee hit box
    (24, 32, -4, -4, -32, 0),   # 1, 2 skill cast around the hero
    (24, 32, -4, -4, -32, 0),
    (16, 8, 0, 0, -8, 0),       # 3, 4 rising aura of attack kind 17
    (16, 8, 0, 0, -8, 0),
    (8, 4, -8, 16, -16, 1),     # 5 shot
    (4, 8, 6, 6, -38, 0),       # 6 shot flying up in boss fights
    (12, 12, -6, -6, -6, 0),    # 7 to 10 impacts (9, 10 also drawn over monsters)
    (12, 12, -6, -6, -6, 0),
    (12, 12, -6, -6, -6, 0),
    (12, 12, -6, -6, -6, 0),
]


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def colour(name):
    c = zlib.crc32(name.encode())
    return bytes((64 + (c & 127), 64 + (c >> 8 & 127), 64 + (c >> 16 & 127)))


def idat(rows):
    raw = b''.join(b'\0' + r for r in rows)
    data = b'\x78\x01\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xffff) + raw + struct.pack('>I', zlib.adler32(raw))
    return chunk(b'IDAT', data)


def frame(w, h, ox_l, ox_r, oy):
    rows = [bytes(w)] * h  # every pixel is palette entry 0
    ihdr = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    flipped = idat([r[::-1] for r in rows])[-8:]
    body = idat(rows)
    return (struct.pack('>5i', w, h, ox_l, ox_r, oy) + struct.pack('>I', len(ihdr)) + ihdr
            + struct.pack('>I', len(body)) + body + flipped)


def rgb_png(w, h, rgb):
    raw = b''.join(b'\0' + rgb * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    for job in JOBS:
        name = 'char%d%d' % (CHAR_SET, job)
        out = struct.pack('>I', WEAPON_TYPES)
        for t in range(WEAPON_TYPES):
            plte = chunk(b'PLTE', colour('%sw%d' % (name, t)))
            out += struct.pack('>I', len(plte)) + plte
        out += struct.pack('>I', 16) + b''.join(frame(*HERO) for _ in range(16))
        for t in range(WEAPON_TYPES):
            out += bytes([len(EFFECTS)]) + bytes(range(len(EFFECTS)))
        out += bytes([len(SOUNDS)]) + b''.join(bytes([len(s)]) + s.encode() for s in SOUNDS)
        write(name + '.gsp', out)

    write('effect.lsp', b''.join(struct.pack('>6i', *e) for e in EFFECTS))
    for n, (w, h, _, _, _, mirrored) in enumerate(EFFECTS):
        write('effect%d.PNG' % n, rgb_png(w, h, colour('effect%d' % n)))
        if mirrored:
            write('effect%d_L.PNG' % n, rgb_png(w, h, colour('effect%d_L' % n)))


if __name__ == '__main__':
    main()
