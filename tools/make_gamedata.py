#!/usr/bin/env python3
# Writes src/main/resources/gamedata.dat, the tables GameData.load reads. Ints are big-endian
# (4 bytes), strings are one length byte then ASCII bytes (length 0 reads as null). Layout:
#   maxLevel, n, n exp thresholds (expTable[i] is the exp at which level i starts; index 0 unused)
#   units: count, per unit hp, attack, defense, speed, expReward, accuracy, evasion, soundName,
#          spriteRef (sprite file number << 16 | image index)
#   equipment: for each of the 4 slot types (weapon, hat, armour, shoes) count, then items
#   bag items: count, then items
#     item: name, description, condition, attribute, effect, then 16 ints: flags, price,
#           iconIndex, primaryStat, secondaryStat, reqLevel, reqStrength, reqDexterity,
#           reqIntelligence, strengthBonus, dexterityBonus, intelligenceBonus, maxHpBonus,
#           maxMpBonus, attackBonus, defenseBonus
#   jobs: count, per job name and weapon mask (the low 3 weapon flag bits it may use)
#   skills: count, per skill name, text, maximum points, hotkey flag
#   world map: 144 cell bytes (kind in bits 0-2), then points: count, per point cell, entry point
#   stage titles: count, strings; intro texts: count, strings (one per stage)
#   shops: count, per shop count, then item codes (100 + bag id, or (slot type + 2) * 100 + id)
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'gamedata.dat')

EXP = [0, 0, 15, 40, 80, 140, 220, 330, 470, 650, 880, 1200]
MAX_LEVEL = 10

# hp, attack, defense, speed, expReward, accuracy, evasion, soundName, spriteRef
UNITS = [
    (30, 6, 2, 1, 1, 60, 40, '1', 1 << 16),
    (60, 10, 4, 2, 3, 70, 50, '2', 2 << 16),
]


def item(name, desc='', cond='', attr='', effect='', flags=0, price=0, icon=0, p1=0, p2=0,
         lv=0, rs=0, rd=0, ri=0, ab=0, db=0, gb=0, hp=0, mp=0, atk=0, dfn=0):
    return (name, desc, cond, attr, effect,
            [flags, price, icon, p1, p2, lv, rs, rd, ri, ab, db, gb, hp, mp, atk, dfn])


EQUIPMENT = [
    [item('Wood Stick', 'ATK +3', 'none', flags=7, price=10, p1=3, atk=3),
     item('Short Sword', 'ATK +8', 'LV 3', flags=1, price=120, p1=8, lv=3, atk=8),
     item('Iron Club', 'ATK +14', 'LV 5 STR 15', flags=3, price=300, p1=14, lv=5, rs=15, atk=14),
     item('Bamboo Pole', 'ATK +5', 'none', flags=7, price=40, p1=5, atk=5)],
    [item('Cloth Cap', 'DEF +2', 'none', price=20, p2=2, dfn=2),
     item('Leather Hat', 'DEF +5 HP +10', 'LV 4', price=150, p2=5, lv=4, hp=10, dfn=5)],
    [item('Cloth Shirt', 'DEF +3', 'none', price=30, p2=3, dfn=3),
     item('Leather Vest', 'DEF +7 DEX +1', 'LV 4', price=200, p2=7, lv=4, db=1, dfn=7)],
    [item('Sandals', 'DEF +1', 'none', price=15, p2=1, dfn=1),
     item('Leather Boots', 'DEF +3 INT +1', 'LV 3', price=110, p2=3, lv=3, gb=1, dfn=3)],
]

# ids follow GameState.applyItemEffect: 0 restores 50 hp, 1 restores 40 mp, 2 both; all use icon 0
# (item.PNG holds one 13 px icon)
BAG = [
    item('Red Herb', attr='herb', effect='HP +50', price=20, p1=50),
    item('Blue Herb', attr='herb', effect='MP +40', price=30, p2=40),
    item('Mixed Herb', attr='herb', effect='HP +40 MP +50', price=60, p1=40, p2=50),
]

JOBS = [('Novice', 7), ('Fighter', 3), ('Guard', 3), ('Scout', 4), ('Ranger', 4),
        ('Adept', 4), ('Sage', 4)]

SKILLS = [('Slash', 'A strong swing', 10, 1), ('Haste', 'Move faster', 10, 1),
          ('Long Reach', 'Shots fly further', 10, 0), ('Keen Eye', 'More critical hits', 10, 0),
          ('Stun Blow', 'Hits can stun', 10, 0), ('Double Hit', 'Hits can strike twice', 10, 0),
          ('Focus', 'Stronger spells', 10, 1), ('Spark', 'A bolt of light', 10, 1)]

# 9 rows of 16 cells; kind 1 village, 2 field
VILLAGE_CELL = 4 * 16 + 7
FIELD_CELL = VILLAGE_CELL + 1
WORLD = [0] * 144
WORLD[VILLAGE_CELL] = 1
WORLD[FIELD_CELL] = 2
POINTS = [(VILLAGE_CELL, 0), (FIELD_CELL, 0)]

TITLES = ['Green Village', 'Quiet Field', 'Old Bridge', 'Deep Wood', 'Stone Hill',
          'Misty Lake', 'Cold Pass', 'Dark Cave', 'High Tower', 'Final Gate']

INTROS = [
    'A small village lies at the edge of a wide field. A young traveller wakes up there, '
    'ready to see what lies beyond the gate.',
    'The field is full of restless creatures. The traveller sets out to calm the land.',
    'An old bridge waits to the east. Nobody has crossed it in years.',
    'The wood grows deeper and darker with every step.',
    'Stones on the hill hum with a strange old tune.',
    'Mist hides the lake. Something moves beneath the water.',
    'The pass is cold and the wind never rests.',
    'Deep in the cave a faint light still burns.',
    'The tower reaches above the clouds. The end is near.',
    'One gate is left. The traveller takes a deep breath.',
]

# per shop id (GameCanvas2.showShop), the codes ShopScreen lists for sale
SHOPS = [
    [100, 101, 102, 200, 203, 201, 300, 400, 500],
]


def i32(v):
    return struct.pack('>i', v)


def s(text):
    b = text.encode('ascii')
    assert len(b) < 256
    return bytes([len(b)]) + b


def main():
    out = bytearray()
    out += i32(MAX_LEVEL) + i32(len(EXP)) + b''.join(i32(v) for v in EXP)
    out += i32(len(UNITS))
    for u in UNITS:
        out += b''.join(i32(v) for v in u[:7]) + s(u[7]) + i32(u[8])
    for items in EQUIPMENT + [BAG]:
        out += i32(len(items))
        for it in items:
            out += b''.join(s(t) for t in it[:5]) + b''.join(i32(v) for v in it[5])
    out += i32(len(JOBS)) + b''.join(s(n) + i32(m) for n, m in JOBS)
    out += i32(len(SKILLS)) + b''.join(s(n) + s(t) + i32(m) + i32(f) for n, t, m, f in SKILLS)
    out += bytes(WORLD) + i32(len(POINTS)) + b''.join(i32(c) + i32(e) for c, e in POINTS)
    out += i32(len(TITLES)) + b''.join(s(t) for t in TITLES)
    out += i32(len(INTROS)) + b''.join(s(t) for t in INTROS)
    out += i32(len(SHOPS)) + b''.join(i32(len(c)) + b''.join(i32(v) for v in c) for c in SHOPS)
    with open(OUT, 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
