/**
 * Holds the player's character as static state: experience and level, base and derived stats, HP
 * and MP, gold, spare points, four equipment slots each with a sorted list of owned items, a bag
 * of up to 30 items, and eight skill levels with hotkeys. writeState and readState move the same
 * fields in the same order; level is not among them and is rebuilt from exp. readState then calls
 * recalcStats, which derives the combat stats from bases, points and equipped items. The add and
 * remove helpers keep every list sorted by id with quantities capped at 99, and the skill getters
 * turn skill levels into combat numbers. Nothing here allocates the arrays, so they must exist
 * before any method runs.
 */
final class GameState {
    public static int level;
    public static int exp;
    public static int job;
    public static int maxHpBase;
    public static int maxHp;
    public static int hp;
    public static int maxMpBase;
    public static int maxMp;
    public static int mp;
    public static int baseStrength;
    public static int baseDexterity;
    public static int baseIntelligence;
    public static int strength;
    public static int dexterity;
    public static int intelligence;
    public static int hpPoints;
    public static int mpPoints;
    public static int attack;
    public static int defense;
    public static int accuracy;
    public static int evasion;
    public static int gold;
    public static int statPoints;
    public static int skillPoints;
    /**
     * Index into GameData.equipment for each of the four slots; a negative value marks an empty
     * slot.
     */
    public static int[] equipped;
    public static int[] equipCounts;
    /**
     * Per slot, the owned item ids in ascending order; only the first equipCounts[slot] entries
     * are live.
     */
    public static int[][] equipIds;
    public static int[][] equipQuantities;
    public static int bagCount;
    public static int[] bagIds;
    public static int[] bagQuantities;
    public static int[] bagHotkeys;
    public static int skillCount;
    public static int[] skillLevels;
    public static int[] skillHotkeys;   // 8 slots
    /**
     * Index of the skill bound to hotkey 7, or -1 after findHotkeySkills when no skill has that
     * key.
     */
    public static int key7Skill;
    public static int key9Skill;

    /**
     * Both results are reset to -1 first, so a binding removed since the last call is cleared. If
     * several skills share a key, the highest index wins.
     */
    public static void findHotkeySkills() {
        key7Skill = -1;
        key9Skill = -1;
        for (int i = 0; i < 8; i++) {
            if (skillHotkeys[i] == 7) {
                key7Skill = i;
            } else if (skillHotkeys[i] == 9) {
                key9Skill = i;
            }
        }
    }

    /**
     * Reads fields in exactly the order writeState writes them, so a change to one must be
     * mirrored in the other. Counts are used as read, and a count larger than its array throws.
     * There is no try block here, so anything the reader throws reaches the caller; otherwise the
     * result is always true.
     */
    public static boolean readState(ByteReader r) {
        exp = r.readInt();
        job = r.readInt();
        maxHpBase = r.readInt();
        hp = r.readInt();
        maxMpBase = r.readInt();
        mp = r.readInt();
        baseStrength = r.readInt();
        baseDexterity = r.readInt();
        baseIntelligence = r.readInt();
        hpPoints = r.readInt();
        mpPoints = r.readInt();
        gold = r.readInt();
        statPoints = r.readInt();
        skillPoints = r.readInt();
        int i;
        // Each skill is stored as a level byte followed by a hotkey byte.
        for (i = 0; i < 8; i++) {
            skillLevels[i] = r.readByte();
            skillHotkeys[i] = r.readByte();
        }
        for (i = 0; i < 4; i++) {
            equipped[i] = r.readInt();
        }
        // Yields between sections to give other threads time during a long load.
        Thread.yield();
        for (i = 0; i < 4; i++) {
            equipCounts[i] = r.readInt();
            for (int j = 0; j < equipCounts[i]; j++) {
                equipIds[i][j] = r.readInt();
                equipQuantities[i][j] = r.readInt();
            }
            Thread.yield();
        }
        bagCount = r.readInt();
        for (i = 0; i < bagCount; i++) {
            bagIds[i] = r.readInt();
            bagQuantities[i] = r.readInt();
            bagHotkeys[i] = r.readInt();
        }
        Thread.yield();
        // level becomes the first i where exp is below expTable[i + 1], or maxLevel when
        // there is none, as addExp caps it.
        level = GameData.maxLevel;
        for (i = 0; i < GameData.maxLevel; i++) {
            if (exp < GameData.expTable[i + 1]) {
                level = i;
                break;
            }
        }
        // Derived stats are not saved, so they must be rebuilt here. This also clamps hp and mp to
        // the new maximums.
        recalcStats();
        return true;
    }

    /**
     * Any exception ends the write and returns false, though part of the state may already have
     * been written.
     */
    public static boolean writeState(ByteWriter w) {
        try {
            w.writeInt(exp);
            w.writeInt(job);
            w.writeInt(maxHpBase);
            w.writeInt(hp);
            w.writeInt(maxMpBase);
            w.writeInt(mp);
            w.writeInt(baseStrength);
            w.writeInt(baseDexterity);
            w.writeInt(baseIntelligence);
            w.writeInt(hpPoints);
            w.writeInt(mpPoints);
            w.writeInt(gold);
            w.writeInt(statPoints);
            w.writeInt(skillPoints);
            for (int i = 0; i < 8; i++) {
                w.writeByte(skillLevels[i]);
                w.writeByte(skillHotkeys[i]);
            }
            for (int i = 0; i < 4; i++) {
                w.writeInt(equipped[i]);
            }
            for (int i = 0; i < 4; i++) {
                w.writeInt(equipCounts[i]);
                for (int j = 0; j < equipCounts[i]; j++) {
                    w.writeInt(equipIds[i][j]);
                    w.writeInt(equipQuantities[i][j]);
                }
            }
            w.writeInt(bagCount);
            for (int i = 0; i < bagCount; i++) {
                w.writeInt(bagIds[i]);
                w.writeInt(bagQuantities[i]);
                w.writeInt(bagHotkeys[i]);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For example, slotType 1 and code 345 give 345 - 300 = 45.
     */
    public static int equipIdFromCode(int slotType, int code) {
        return code - (2 + slotType) * 100;
    }

    /**
     * The scan either finds the id or stops at the first larger id, leaving i as the insert
     * position. An existing id only gains quantity and returns the unchanged count. The result is
     * -1 when the quantity is already 99 or the list already holds 30 entries. For example, adding
     * id 5 to ids [3, 7] stops at i = 1, moves 7 to index 2 and returns 3.
     */
    public static int addItemEntry(int type, int id) {
        int i;
        for (i = 0; i < equipCounts[type]; i++) {
            if (equipIds[type][i] == id) {
                if (equipQuantities[type][i] >= 99) {
                    return -1;
                } else {
                    equipQuantities[type][i]++;
                    return equipCounts[type];
                }
            }
            if (equipIds[type][i] > id) {
                break;
            }
        }
        if (equipCounts[type] >= 30) {
            return -1;
        }
        // The copy runs from the end backward so each entry is moved before it is overwritten.
        for (int j = equipCounts[type]; j > i; j--) {
            equipIds[type][j] = equipIds[type][j - 1];
            equipQuantities[type][j] = equipQuantities[type][j - 1];
        }
        equipIds[type][i] = id;
        equipQuantities[type][i] = 1;
        equipCounts[type]++;
        return equipCounts[type];
    }

    /**
     * Takes one unit from the matching entry. At zero, later entries shift left and the count
     * drops, and the old last slot keeps its stale values. The result is the new count, or -1 if
     * the id is not owned.
     */
    public static int removeItemEntry(int type, int id) {
        for (int i = 0; i < equipCounts[type]; i++) {
            if (equipIds[type][i] == id) {
                equipQuantities[type][i]--;
                if (equipQuantities[type][i] <= 0) {
                    for (int j = i + 1; j < equipCounts[type]; j++) {
                        equipIds[type][j - 1] = equipIds[type][j];
                        equipQuantities[type][j - 1] = equipQuantities[type][j];
                    }
                    equipCounts[type]--;
                }
                return equipCounts[type];
            }
        }
        return -1;
    }

    /**
     * Works like addItemEntry, and the hotkey moves with its entry. A new item starts with hotkey
     * 0 and quantity 1.
     */
    public static int addBagItem(int id) {
        int idx;
        for (idx = 0; idx < bagCount; idx++) {
            if (bagIds[idx] == id) {
                if (bagQuantities[idx] >= 99) {
                    return -1;
                } else {
                    bagQuantities[idx]++;
                    return bagCount;
                }
            }
            if (bagIds[idx] > id) {
                break;
            }
        }
        if (bagCount >= 30) {
            return -1;
        }
        for (int i = bagCount; i > idx; i--) {
            bagIds[i] = bagIds[i - 1];
            bagQuantities[i] = bagQuantities[i - 1];
            bagHotkeys[i] = bagHotkeys[i - 1];
        }
        bagIds[idx] = id;
        bagQuantities[idx] = 1;
        bagHotkeys[idx] = 0;
        bagCount++;
        return bagCount;
    }

    /**
     * Removes one unit; at zero the entry is cleared, then overwritten by the left shift unless it
     * was last. The result is the new count, or -1 if the id is absent.
     */
    public static int removeBagItem(int id) {
        for (int i = 0; i < bagCount; i++) {
            if (bagIds[i] != id) {
                continue;
            }
            bagQuantities[i]--;
            if (bagQuantities[i] <= 0) {
                bagIds[i] = 0;
                bagQuantities[i] = 0;
                bagHotkeys[i] = 0;
                for (int j = i + 1; j < bagCount; j++) {
                    bagIds[j - 1] = bagIds[j];
                    bagQuantities[j - 1] = bagQuantities[j];
                    bagHotkeys[j - 1] = bagHotkeys[j];
                }
                bagCount--;
            }
            return bagCount;
        }
        return -1;
    }

    /**
     * Only the first bag entry bound to key is used; if none matches, nothing happens.
     */
    public static void useBagHotkey(int key) {
        int i = 0;
        while (i < bagCount) {
            if (bagHotkeys[i] != key) {
                i++;
                continue;
            }
            applyItemEffect(bagIds[i]);
            // Items without flag 0x20 are consumed on use
            if ((GameData.bagItems[bagIds[i]].flags & 32) == 0) {
                // The id is read before removal. Removal may shift the list, so the method returns
                // at once.
                removeBagItem(bagIds[i]);
                return;
            }
            break;
        }
    }

    /**
     * Ids 0 to 8 restore fixed amounts and ids 10 to 14 restore a share of the maximum. For
     * example, id 10 with maxHp 250 restores 75. Id 9 restores nothing, yet every id below 15,
     * including 9 and negatives, plays the recover sound.
     */
    public static void applyItemEffect(int id) {
        if (id == 0) {
            restoreHp(50);
        } else if (id == 1) {
            restoreMp(40);
        } else if (id == 2) {
            restoreHp(40);
            restoreMp(50);
        } else if (id == 3) {
            restoreHp(100);
        } else if (id == 4) {
            restoreMp(80);
        } else if (id == 5) {
            restoreHp(100);
            restoreMp(100);
        } else if (id == 6) {
            restoreHp(500);
        } else if (id == 7) {
            restoreMp(500);
        } else if (id == 8) {
            restoreHp(500);
            restoreMp(500);
        } else if (id == 10) {
            restoreHp(maxHp * 3 / 10);
        } else if (id == 11) {
            restoreHp(maxHp * 5 / 10);
        } else if (id == 12) {
            restoreMp(maxMp * 3 / 10);
        } else if (id == 13) {
            restoreMp(maxMp * 5 / 10);
        } else if (id == 14) {
            restoreHp(maxHp);
            restoreMp(maxMp);
        }
        if (id < 15) {
            MusicPlayer.play(GameCanvas2.recoverSound, 6);
        }
    }

    /**
     * Caps at maxHp but, unlike restoreHp, does not floor at zero.
     */
    public static void setHp(int value) {
        hp = CommonUtil.min(value, maxHp);
        HealthBar.needsRedraw = true;
    }

    public static void setMp(int value) {
        mp = CommonUtil.min(value, maxMp);
        HealthBar.needsRedraw = true;
    }

    // Adds to HP, capped at the maximum and floored at zero
    public static void restoreHp(int amount) {
        hp = CommonUtil.min(hp + amount, maxHp);
        if (hp < 0) {
            hp = 0;
        }
        HealthBar.needsRedraw = true;
    }

    // Adds to MP, capped at the maximum and floored at zero
    public static void restoreMp(int amount) {
        mp = CommonUtil.min(mp + amount, maxMp);
        if (mp < 0) {
            mp = 0;
        }
        HealthBar.needsRedraw = true;
    }

    /**
     * Not capped, and a negative amount subtracts.
     */
    public static void addGold(int amount) {
        gold += amount;
    }

    /**
     * Equipment stat bonuses are added before attack and defense are derived, so strength from
     * gear also raises attack. Equipment attack and defense bonuses are added only after that.
     */
    public static void recalcStats() {
        // Base stats
        strength = baseStrength;
        dexterity = baseDexterity;
        intelligence = baseIntelligence;
        maxHp = maxHpBase;
        maxMp = maxMpBase;

        if (hpPoints > 0) {
            // Integer division happens before the multiply. For example, hpPoints 12 gives 10 +
            // 22/5*4 = 26, and hpPoints 5 gives 10 + 3*(-3) = 1.
            maxHp += 10 + (10 + hpPoints) / 5 * (hpPoints - 8);
        }

        if (mpPoints > 0) {
            // Uses the same formula as HP. For example, mpPoints 10 gives 10 + 4*2 = 18.
            maxMp += 10 + (10 + mpPoints) / 5 * (mpPoints - 8);
        }

        // Equipment bonuses
        for (int i = 0; i < 4; i++) {
            // A negative entry means the slot is empty; otherwise it indexes GameData.equipment[i].
            if (equipped[i] >= 0) {
                strength += (GameData.equipment[i])[equipped[i]].strengthBonus;
                dexterity += (GameData.equipment[i])[equipped[i]].dexterityBonus;
                intelligence += (GameData.equipment[i])[equipped[i]].intelligenceBonus;
                maxHp += (GameData.equipment[i])[equipped[i]].maxHpBonus;
                maxMp += (GameData.equipment[i])[equipped[i]].maxMpBonus;
            }
        }

        // For example, strength 20 gives attack 32 and defense 32, and dexterity 15 gives
        // accuracy 25 and evasion 10.
        attack = strength + (strength - 10) * 6 / 5;
        defense = 2 * (strength - 5) + (strength - 10) / 5;
        accuracy = 5 + ((dexterity - 5) << 1);
        evasion = 5 + (dexterity - 5) / 2;

        // Equipment ATK/DEF
        for (int i = 0; i < 4; i++) {
            if (equipped[i] >= 0) {
                attack += (GameData.equipment[i])[equipped[i]].attackBonus;
                defense += (GameData.equipment[i])[equipped[i]].defenseBonus;
            }
        }

        // maxHp or maxMp may have dropped, for example after unequipping, so current values are
        // clamped to them.
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
        HealthBar.needsRedraw = true;
    }

    // Values derived from the 8 skill levels

    public static int getSkillMpCost(int skill) {
        if (skill == 0) {
            // The shift binds looser than the addition. For example, a skill level of 6 gives 10 + 7
            // = 17. Skills other than 0, 1, 4 and 6 return 0.
            return 10 + (skillLevels[0] + 8 >> 1);
        }
        if (skill == 1) {
            // For example, level 4 gives 22.
            return 10 + 3 * skillLevels[1];
        }
        if (skill == 4) {
            // Adds one and a half times the level, rounded down. For example, level 5 gives 10 + 5
            // + 2 = 17.
            return 10 + skillLevels[4] + (skillLevels[4] >> 1);
        }
        if (skill == 6) {
            // For example, level 5 gives 15 + 5 + 2 = 22.
            return 15 + skillLevels[6] + (skillLevels[6] >> 1);
        }
        return 0;
    }

    public static int getAttackEnd(int hasteTimer) {
        // Odd jobs start at 32. While haste runs, 2 per level of skill 1, up to 20, is subtracted.
        // For example, an even job and a skill level of 7 give 40 - 14 = 26.
        int base = ((job & 1) > 0) ? 32 : 40;
        if (hasteTimer > 0) {
            base -= CommonUtil.min(skillLevels[1], 10) << 1;
        }
        return base;
    }

    public static int getHasteDuration() {
        // Stays 100 up to level 10 and then adds 10 per level. For example, level 13 gives 130.
        return 100 + CommonUtil.max(skillLevels[1] - 10, 0) * 10;
    }

    public static int getShotRange() {
        // Adds 4 per level. For example, level 3 gives 52.
        return 40 + (skillLevels[2] << 2);
    }

    public static int getCritRate() {
        // The level is capped at 10, so the rate is at most 40. For example, level 7 gives 28.
        return CommonUtil.min(skillLevels[3], 10) << 2;
    }

    public static int getCritDamage(int base) {
        // The skill level is floored at 10, so the result is at least base*2. For example, base 30 with
        // stat 12 gives 72.
        return base * CommonUtil.max(skillLevels[3], 10) / 5;
    }

    public static int getStunDuration() {
        // Capped at 100. For example, level 4 gives 40.
        return CommonUtil.min(skillLevels[4], 10) * 10;
    }

    public static int getStunShotPower(int base) {
        // Adds 5% per point above 10. For example, base 40 with skill level 14 gives 48.
        return base + base * CommonUtil.max(skillLevels[4] - 10, 0) / 20;
    }

    public static int getMeleeHitChance() {
        if (job == 0) {
            return 95;
        }
        // For example, a skill level of 3 gives 60.
        return 25 + 5 * skillLevels[5] + 20;
    }

    // 40% of the base unless job is zero
    public static int getMeleeDamage(int base) {
        if (job != 0) {
            // For example, base 25 gives 100 / 10 = 10, with integer division rounding down.
            return (base << 2) / 10;
        }
        return base;
    }

    public static int getPiercingShotPower(int base) {
        // 80% plus 4% per point. For example, base 50 with skill level 5 gives 50.
        return base * (80 + (skillLevels[6] << 2)) / 100;
    }

    public static int getShotDamage(int base) {
        // Adds 4% per point. For example, base 50 with skill level 5 gives 60.
        return base + base * skillLevels[7] / 25;
    }
}
