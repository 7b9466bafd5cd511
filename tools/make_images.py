#!/usr/bin/env python3
"""Writes the screen and menu images into src/main/resources as <name>.PNG: blank one-colour RGB
placeholders (the colour comes from the name), each the size the code draws from it (logo: four
regions up to x 240; title: 112 x 52; mmcontentsb/l: seven 53 x 12 strips side by side; item: one
13 x 12 icon per bag item; ...). png() also serves the other tools/make_*.py scripts.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

IMAGES = {
    'logo': (240, 50), 'lvup': (31, 12), 'ui_desc': (64, 10), 'ui_sbarrow': (10, 4), 'ui_key': (46, 12),
    'item': (39, 12), 'equip': (130, 12), 'warpzone': (16, 24), 'map': (76, 6), 'mapkey': (74, 15),
    'menuitem': (100, 21), 'menu_image': (32, 12), 'hotkey': (20, 7), 'storeitem': (102, 21),
    'optionitem': (100, 21), 'sb': (36, 7), 'rednumber': (67, 7), 'bluenumber': (67, 7),
    'title': (112, 52), 'l': (240, 160), 'subtitle': (60, 12), 'mm1': (48, 16), 'mm2': (40, 48),
    'mm3': (40, 48), 'mmpanel': (73, 15), 'mmtpanel': (73, 8), 'mmbpanel': (73, 16),
    'mmcontentsb': (371, 12), 'mmcontentsl': (371, 12), 'ghost': (16, 24), 'grave': (16, 20),
}


def png(name, w, h):
    c = zlib.crc32(name.encode())
    rgb = bytes((64 + (c & 127), 64 + (c >> 8 & 127), 64 + (c >> 16 & 127)))
    raw = b''.join(b'\x00' + rgb * w for _ in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    open(os.path.join(OUT, name + '.PNG'), 'wb').write(data)


if __name__ == '__main__':
    for name, (w, h) in IMAGES.items():
        png(name, w, h)
