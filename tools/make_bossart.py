#!/usr/bin/env python3
"""Writes the boss battle images into src/main/resources as <name>.PNG: blank one-colour RGB
placeholders (the colour comes from the name), each the size the boss classes draw from it.

<boss>_back is the backdrop Boss.drawBackdrop takes from it: the body (0, 0, width,
height) and, right of the body, the floor tile (srcX, srcY, 48, 24) with the tile below it
(altSrcX, altSrcY, 48, 24). The parts are cut at (0, 0) or side by side in frames.
"""
from make_images import png

IMAGES = {
    # DevilBoss and DevilBoss2
    'devil_back': (121, 58),    # body 73x58, floor tiles at x 73, y 0 and 24
    'devil_head': (22, 23),
    'devil_hand': (51, 21),     # two 25x21 frames, at x 0 and 26
    'devil_eye': (7, 7),
    'devil_planet': (16, 22),
    'devil_laser1': (54, 23),   # drawn whole under the beam
    'devil_laser2': (54, 23),
    'devil_bead': (11, 11),
    # DragonBoss
    'dragon_back': (97, 57),    # body 49x57, floor tiles at x 49
    'dragon_head': (25, 19),
    'dragon_claw': (19, 20),
    'dragon_fire': (10, 10),
    # PhoenixBoss
    'phnx_back': (120, 70),     # body 120x46, floor tiles under it at x 0 and 48, y 46
    'phnx_head': (24, 39),
    'phnx_fire': (11, 11),
    'phnx_feather': (13, 18),
    'phnx_ball': (32, 16),      # lit frame at x 0, dim frame at x 16
    'phnx_shine': (24, 14),     # two 12x14 frames
    # TigerBoss
    'tiger_back': (111, 59),    # body 63x59, floor tiles at x 63
    'tiger_head': (22, 23),
    'tiger_clawl': (156, 35),   # six 26x35 frames, 26 * phase for phases 0 to 5
    'tiger_clawr': (156, 35),
    'tiger_fire': (11, 11),
    'tiger_attack': (1, 1),     # loaded, never drawn
    # TurtleBoss
    'turtle_back': (122, 48),   # body 74x45, floor tiles at x 74
    'turtle_head': (25, 24),
    'turtle_snake': (19, 20),
    'turtle_fire': (13, 13),
    'turtle_tail': (44, 38),    # two 22x38 frames
}


def main():
    for name, (w, h) in IMAGES.items():
        png(name, w, h)


if __name__ == '__main__':
    main()
