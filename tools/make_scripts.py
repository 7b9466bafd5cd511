#!/usr/bin/env python3
"""Writes the map and NPC scripts into src/main/resources as <name>.sc, the layout ScriptRunner
reads (its header comment lists the ops): an int (big-endian), the code's length, the code, then
a count byte and that many strings (one length byte, then ASCII; length 0 is null). Also writes
npc106.PNG, the icon of the text window (WINDOW 5, DialogPanel).

A script below is a list of ops: (NAME, operand, ...) or 'label:'. Operands: an int is a number,
a str is a string (or, where the op takes a jump target, a label), V(n) is the runner's slot n.
Flags are indexes into the 500 save bytes: 12 met the elder, 10 beat the guardian (both also
count as story stages), 20 welcome shown, 21 field shown, 22 the guard has taught.
"""
import os
import struct

from make_images import png

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# name: (op byte, operand kinds): V value, D slot to store into, S string, L jump target
OPS = {
    'END': (0, ''), 'GOTO': (1, 'L'), 'IFEQ': (2, 'VVL'), 'IFNE': (3, 'VVL'), 'IFLT': (4, 'VVL'),
    'SET': (5, 'DV'), 'ADD': (6, 'DV'), 'WAIT': (7, 'V'), 'CHOICE': (8, 'D'),
    'TALK': (9, 'SS'), 'MSG': (10, 'SV'), 'STATUS': (11, 'SV'), 'SHOP': (12, 'V'),
    'SETFLAG': (13, 'VV'), 'GETFLAG': (14, 'DV'), 'LEVEL': (15, 'D'), 'EXP': (16, 'V'),
    'GOLD': (17, 'V'), 'ITEM': (18, 'VV'), 'DROPITEM': (19, 'VV'), 'BAG': (20, 'V'),
    'DROPBAG': (21, 'V'), 'HP': (22, 'V'), 'MP': (23, 'V'), 'JOB': (24, 'V'), 'KEY': (25, 'VV'),
    'LOCK': (26, 'VV'), 'DRAG': (27, 'VV'), 'CAMERA': (28, 'VV'), 'SAVESPEED': (29, 'VV'),
    'RESTORESPEED': (30, ''), 'WINDOW': (31, 'VVVVV'), 'WINSTATE': (32, 'DV'),
    'WINFWD': (33, 'VVVV'), 'WINCLOSE': (34, ''), 'BOSS': (35, 'VVVVV'), 'BOSSVAL': (36, 'DV'),
    'BOSSFWD': (37, 'VVVV'), 'BOSSCLOSE': (38, ''), 'MAP': (39, 'SV'), 'NPC': (40, 'SSVVVS'),
    'SETNPC': (41, 'VSSVVVS'), 'DELNPC': (42, ''), 'PORTAL': (43, 'VVSVV'),
    'SETPORTAL': (44, 'VVVSVV'), 'DELPORTAL': (45, ''), 'SPAWN': (46, 'VVVVVVV'),
    'MUSIC': (47, 'S'),
}
# LOCK numbers
HERO, INPUT, MENU, FREEZE, SCROLL, KEEPMUSIC = range(6)


class V(int):
    """Slot n of the runner's int table."""


def assemble(ops):
    strings, labels, fixups, code = [], {}, [], bytearray()

    def string(text):
        if text not in strings:
            strings.append(text)
        return strings.index(text)

    for op in ops:
        if isinstance(op, str):
            labels[op[:-1]] = len(code)
            continue
        byte, kinds = OPS[op[0]]
        assert len(kinds) == len(op) - 1, op
        code.append(byte)
        for kind, arg in zip(kinds, op[1:]):
            if kind == 'L':
                code.append(0x40)
                fixups.append((len(code), arg))
                code += b'\0\0'
            elif isinstance(arg, V) or kind == 'D':
                assert isinstance(arg, V), op
                code += struct.pack('>Bh', 0x08, arg)
            elif kind == 'S' or isinstance(arg, str):
                code += struct.pack('>Bh', 0x02, string(arg))
            else:
                assert kind == 'V', op
                code += struct.pack('>Bh', 0x01, arg)
    for at, label in fixups:
        code[at:at + 2] = struct.pack('>h', labels[label])
    out = struct.pack('>i', len(code)) + code + bytes([len(strings)])
    for text in strings:
        b = (text or '').encode('ascii')
        out += bytes([len(b)]) + b
    return out


# The village map's script: a welcome on the first visit, the ledge gate once the elder has
# spoken, and the guard at home once the guardian is beaten.
VILLAGE = [
    ('WINCLOSE',),  # the credits of the trainer's stage end when the hero is back
    ('GETFLAG', V(1), 20), ('IFNE', V(1), 0, 'known'),
    ('SETFLAG', 20, 1),
    ('LOCK', MENU, 1),
    ('TALK', 'Guide', 'Welcome to the village! Walk with 4 and 6, jump with 2 and press 5 '
                      'beside someone to talk. The elder stands just ahead.'),
    ('LOCK', MENU, 0),
    'known:',
    ('GETFLAG', V(1), 12), ('IFEQ', V(1), 0, 'end'),
    ('PORTAL', 184, 64, 't02', 0, 0),
    ('GETFLAG', V(1), 10), ('IFEQ', V(1), 0, 'end'),
    ('DELPORTAL',),
    ('NPC', 'N', 'npc2', 240, 176, 0, 'guard'),
    'end:',
    ('END',),
]

# The village NPC: a long first talk with gifts, then a menu: shop, job change, rest.
ELDER = [
    ('GETFLAG', V(1), 12), ('IFNE', V(1), 0, 'menu'),
    ('TALK', 'Elder', 'Ah, a new face. Monsters have come out of the field to the east, and '
                      'our guard cannot hold them back alone. Will you help him? Take these for '
                      'the road, and come back to me when you need to trade or to learn a trade.'),
    ('ITEM', 0, 1),
    ('BAG', 2),
    ('GOLD', 200),
    ('SETFLAG', 12, 1),
    ('STATUS', 'Got gifts and 200 gold', 60),
    ('END',),
    'menu:',
    ('MSG', 'What do you need?\n1. Trade\n2. Change job\n3. Rest', 3),
    ('CHOICE', V(1)),
    ('IFEQ', V(1), 1, 'shop'), ('IFEQ', V(1), 2, 'job'), ('IFEQ', V(1), 3, 'rest'),
    ('END',),
    'shop:',
    ('SHOP', 0),
    ('END',),
    'job:',
    ('LEVEL', V(2)), ('IFLT', V(2), 2, 'weak'),
    ('MSG', 'Which path?\n1. Fighter\n2. Scout\n3. Adept', 3),
    ('CHOICE', V(3)), ('IFEQ', V(3), 0, 'end'),
    ('SET', V(4), V(3)), ('ADD', V(4), V(3)), ('ADD', V(4), -1),  # 1, 3 or 5
    ('LOCK', INPUT, 1),
    ('JOB', V(4)),
    ('KEY', 3, 1),  # a hop in the new gear
    ('WAIT', 8),
    ('LOCK', INPUT, 0),
    ('TALK', 'Elder', 'It suits you. Walk your new path with care.'),
    ('END',),
    'weak:',
    ('TALK', 'Elder', 'You are not ready yet. Let the guard in the field teach you first.'),
    ('GOTO', 'end'),
    'rest:',
    ('LOCK', HERO, 0),
    ('WAIT', 15),
    ('HP', 999), ('MP', 999),
    ('LOCK', HERO, 1),
    ('STATUS', 'You feel rested', 40),
    'end:',
    ('END',),
]

# The field map's script: the guard leaves once the guardian is beaten; the first visit shows a
# title panel and looks along the field.
FIELD = [
    ('GETFLAG', V(1), 10), ('IFEQ', V(1), 0, 'here'),
    ('DELNPC',),
    'here:',
    ('GETFLAG', V(1), 21), ('IFNE', V(1), 0, 'end'),
    ('SETFLAG', 21, 1),
    ('WINDOW', 5, 2, 0, 0, 0),
    ('WINFWD', 'The Field', 0, 0, 0),
    ('WINFWD', 'Monsters roam', 1, 0, 0),  # DialogPanel centres 12 px a letter
    ('WAIT', -1),
    ('WINSTATE', V(2), 0),
    ('WINCLOSE',),
    ('LOCK', FREEZE, 1),  # input stays locked from the window until the camera is back
    ('SAVESPEED', 2, 0),
    ('DRAG', 1, 144),
    ('WAIT', 30),
    ('DRAG', 1, 0),
    ('WAIT', 30),
    ('RESTORESPEED',),
    ('LOCK', FREEZE, 0),
    ('LOCK', INPUT, 0),
    'end:',
    ('END',),
]

# The field NPC (and, once the guardian is beaten, the village's): teaches once, then trades,
# calls up a monster to train on, or sends the hero to the guardian from level 5.
GUARD = [
    ('GETFLAG', V(1), 10), ('IFNE', V(1), 0, 'after'),
    ('GETFLAG', V(1), 22), ('IFNE', V(1), 0, 'ask'),
    ('SETFLAG', 22, 1),
    ('TALK', 'Guard', 'Careful, the field is full of monsters. Watch how I fight, and you will '
                      'learn a thing or two.'),
    ('EXP', 10),
    ('END',),
    'ask:',
    ('MSG', 'What is it?\n1. Sell a herb\n2. Swap shoes\n3. Train\n4. The guardian', 4),
    ('CHOICE', V(1)),
    ('IFEQ', V(1), 1, 'herb'), ('IFEQ', V(1), 2, 'shoes'), ('IFEQ', V(1), 3, 'train'),
    ('IFEQ', V(1), 4, 'boss'),
    ('END',),
    'herb:',
    ('DROPBAG', 0),
    ('GOLD', 15),
    ('STATUS', 'Sold a herb: +15 gold', 40),
    ('END',),
    'shoes:',
    ('DROPITEM', 3, 0),
    ('ITEM', 3, 1),
    ('TALK', 'Guard', 'Boots for your sandals. They suit the field better.'),
    ('END',),
    'train:',
    ('SPAWN', 0, 120, 176, 64, 200, 64, 200),
    ('STATUS', 'A monster comes out', 40),
    ('END',),
    'boss:',
    ('LEVEL', V(2)), ('IFLT', V(2), 5, 'weak'),
    ('TALK', 'Guard', 'The guardian is near. Beat it and the field is safe. Good luck!'),
    ('SETNPC', V(0), 'N', 'npc2', 48, 176, 1, 'guard'),  # steps back and keeps out of it
    ('LOCK', MENU, 1), ('LOCK', KEEPMUSIC, 1),
    ('SETPORTAL', 0, 16, 176, 't01', 1, 1),  # no way back during the fight
    ('MUSIC', 'boss'),
    ('BOSS', 3, 150, 0, 0, 0),
    ('MAP', 't06', 0),  # the arena: it loads the boss's backdrop and parts, and has no map script
    ('BOSSVAL', V(2), 0), ('BOSSVAL', V(3), 1),
    ('CAMERA', V(2), V(3)), ('LOCK', SCROLL, 1),  # the camera stays on the arena
    ('BOSSFWD', 20, 10, 8, 0),
    ('WAIT', -1),
    ('BOSSCLOSE',),
    ('LOCK', SCROLL, 0), ('LOCK', KEEPMUSIC, 0), ('LOCK', MENU, 0),
    ('SETFLAG', 10, 1),
    ('TALK', 'Guard', 'You did it! I will go home to the village now.'),
    ('MAP', 't02', 0),
    'weak:',
    ('TALK', 'Guard', 'You are not strong enough yet. Off to the village with you, and come '
                      'back at level 5.'),
    ('MAP', 't01', 1),
    'after:',
    ('TALK', 'Guard', 'Thanks to you the field is calm again.'),
    ('END',),
]


# The village's trainer: any of the six boss fights (BOSS types 3 to 8) in the arena t06, the text
# window (WINDOW 5), or the credits window (WINDOW 6) on the stage t07. Neither map has a map
# script, so this one goes on there.
TRAINER = [
    ('MSG', 'Want to see a show?\n1. A boss fight\n2. A sign\n3. The credits', 3),
    ('CHOICE', V(1)),
    ('IFEQ', V(1), 1, 'fight'), ('IFEQ', V(1), 2, 'sign'), ('IFEQ', V(1), 3, 'credits'),
    ('END',),
    'fight:',
    ('MSG', 'Which one?\n1. Dragon\n2. Tiger\n3. Phoenix\n4. Turtle\n5. Devil\n6. Devil, last form', 6),
    ('CHOICE', V(1)), ('IFEQ', V(1), 0, 'end'),
    ('ADD', V(1), 2),
    ('LOCK', MENU, 1),
    ('BOSS', V(1), 60, 0, 0, 0),  # hp
    ('MAP', 't06', 0),
    ('BOSSVAL', V(2), 0), ('BOSSVAL', V(3), 1),
    ('CAMERA', V(2), V(3)), ('LOCK', SCROLL, 1),
    ('IFEQ', V(1), 8, 'last'),
    ('BOSSFWD', 12, 10, 8, 0),  # contact damage, defence, accuracy
    ('GOTO', 'fighting'),
    'last:',
    ('BOSSFWD', 0, 12, 10, 0),  # no scripted beam, contact damage, defence
    'fighting:',
    ('WAIT', -1),
    ('BOSSCLOSE',),
    ('LOCK', SCROLL, 0), ('LOCK', MENU, 0),
    ('TALK', 'Trainer', 'Well fought!'),
    ('MAP', 't01', 0),
    'sign:',
    ('WINDOW', 5, 2, 0, 0, 0),
    ('WINFWD', 'Village', 0, 0, 0),
    ('WINFWD', 'Rest here', 1, 0, 0),
    ('WAIT', -1),
    ('WINCLOSE',),
    ('LOCK', INPUT, 0),
    ('END',),
    'credits:',
    ('MAP', 't07', 0),
    ('WINDOW', 6, 3, 0, 0, 0),
    ('WINFWD', 'Made by', 'the team', 0, 0),
    ('WINFWD', 'Art', 'placeholders', 0, 0),
    ('WINFWD', 'Thanks', 'for playing', 0, 0),  # the last pair calls up the training monster
    'end:',
    ('END',),
]


def main():
    for name, ops in (('village', VILLAGE), ('elder', ELDER), ('field', FIELD), ('guard', GUARD),
                      ('trainer', TRAINER)):
        with open(os.path.join(OUT, name + '.sc'), 'wb') as f:
            f.write(assemble(ops))
    png('npc106', 32, 32)


if __name__ == '__main__':
    main()
