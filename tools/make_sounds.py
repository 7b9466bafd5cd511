#!/usr/bin/env python3
"""Writes the placeholder sounds into src/main/resources: <name>.wav, silent clips that
MusicPlayer.readSound reads and plays through javax.microedition.media as "audio/x-wav".

Layout: a plain RIFF/WAVE file, one "fmt " chunk (PCM, 1 channel, 8000 Hz, 16-bit signed
little-endian) and one "data" chunk of zero samples. Music is 1 s long (it loops where the code
asks), sounds are 0.2 s.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
RATE = 8000

# the names GameCanvas2, LogoThread and GameState play
MUSIC = ['logo', 'l', 'intro', 'map', 'job', 'lvup', 'gameover']
SOUNDS = ['jump', 'damage', 'item', 'recover',
          'attack', 'shoot', 'spell', 'skill',  # the hero's pack (tools/make_sprites.py)
          'mon1', 'mon2']                        # "mon" + unit image name (tools/make_gamedata.py)


def wav(seconds):
    data = bytes(2 * int(RATE * seconds))
    fmt = struct.pack('<HHIIHH', 1, 1, RATE, RATE * 2, 2, 16)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt
            + b'data' + struct.pack('<I', len(data)) + data)


for names, seconds in ((MUSIC, 1.0), (SOUNDS, 0.2)):
    for name in names:
        with open(os.path.join(OUT, name + '.wav'), 'wb') as f:
            f.write(wav(seconds))
