#!/usr/bin/env python3
"""Writes the monster sprites into src/main/resources: mon<N>.gsm, blank one-colour placeholders,
in MonsterImages.loadMonster's layout (ints big-endian):
  byte width, byte height (the box the monster stands in; its bottom is the monster's y)
  int images; per image: int size, a PLTE chunk (a unit's spriteRef picks one by its low 16 bits)
  int frames (6: standing, step, strike, step, hurt, fading, as Monster uses them);
  per frame: byte width, height, offsetLeftX, offsetRightX, offsetY (from the box's left and
    bottom), then the IHDR, IDAT and mirrored-IDAT-tail pieces of tools/make_sprites.py, which
    ImageLoader.assemblePng and flipImage put together.
N is a unit's spriteRef >> 16 (tools/make_gamedata.py); its sound is mon<imageName>.wav
(tools/make_sounds.py).
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from make_sprites import OUT, chunk, colour, frame, write  # noqa: E402

# sprite number: box (width, height), frames (width, height), each centred in the box's width
MONSTERS = {
    1: ((20, 16), [(18, 14), (18, 13), (20, 16), (18, 15), (16, 16), (18, 8)]),
    2: ((24, 20), [(22, 18), (22, 17), (24, 20), (22, 19), (20, 20), (22, 10)]),
}


def gsm(n, box, frames):
    bw, bh = box
    plte = chunk(b'PLTE', colour('mon%d' % n))
    out = bytes(box) + struct.pack('>I', 1) + struct.pack('>I', len(plte)) + plte
    out += struct.pack('>I', len(frames))
    for w, h in frames:
        ox = (bw - w) // 2
        # frame() starts with five ints for the hero's pack; a monster frame has five bytes
        out += struct.pack('>5b', w, h, ox, ox, -h) + frame(w, h, ox, ox, -h)[20:]
    return out


if __name__ == '__main__':
    for n, (box, frames) in MONSTERS.items():
        write('mon%d.gsm' % n, gsm(n, box, frames))
