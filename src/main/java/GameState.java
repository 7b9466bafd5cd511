/**
 * Player state lives in static fields, so there is a single shared game state per run.
 */
final class GameState {
    public static int levelIndex;
    public static int strength;
    public static int vitality;
    public static int maxHpBase;
    public static int maxHp;
    public static int hp;
    public static int maxMpBase;
    public static int maxMp;
    public static int mp;
    public static int intelligence;
    public static int wisdom;
    public static int luck;
    public static int attackBase;
    public static int defenseBase;
    public static int agilityBase;
    public static int strengthExp;
    public static int dexterityExp;
    public static int attack;
    public static int defense;
    public static int dodge;
    public static int critChance;
    public static int gold;
    public static int exp;
    public static int level;
    public static int[] equipped;
    public static int[] itemCounts;
    public static int[][] itemIds;
    public static int[][] itemQuantities;
    public static int bagCount;
    public static int[] bagIds;
    public static int[] bagQuantities;
    public static int[] bagFlags;
    public static int skillPoints;
    public static int[] statValues;
    public static int[] slotTypes;   // 8 slots
    public static int weaponSlot;
    public static int shieldSlot;

    /**
     * Each call resets both slots to -1, which means none found. If several slots share a type,
     * the highest index wins.
     */
    public static void findSpecialSlots() {
        weaponSlot = -1;
        shieldSlot = -1;
        for (int i = 0; i < 8; i++) {
            if (slotTypes[i] == 7) {
                weaponSlot = i;
            } else if (slotTypes[i] == 9) {
                shieldSlot = i;
            }
        }
    }

    /**
     * The read order must match writeState field for field, or every later value shifts. maxHp and
     * maxMp are not stored; recalcStats derives them.
     */
    public static boolean readState(ByteReader r) {
        strength = r.readInt();
        vitality = r.readInt();
        maxHpBase = r.readInt();
        hp = r.readInt();
        maxMpBase = r.readInt();
        mp = r.readInt();
        intelligence = r.readInt();
        wisdom = r.readInt();
        luck = r.readInt();
        strengthExp = r.readInt();
        dexterityExp = r.readInt();
        gold = r.readInt();
        exp = r.readInt();
        level = r.readInt();
        int i;
        for (i = 0; i < 8; i++) {
            statValues[i] = r.readByte();
            slotTypes[i] = r.readByte();
        }
        for (i = 0; i < 4; i++) {
            equipped[i] = r.readInt();
        }
        // Yields between sections let other threads run during a long load.
        Thread.yield();
        for (i = 0; i < 4; i++) {
            itemCounts[i] = r.readInt();
            for (int j = 0; j < itemCounts[i]; j++) {
                itemIds[i][j] = r.readInt();
                itemQuantities[i][j] = r.readInt();
            }
            Thread.yield();
        }
        bagCount = r.readInt();
        for (i = 0; i < bagCount; i++) {
            bagIds[i] = r.readInt();
            bagQuantities[i] = r.readInt();
            bagFlags[i] = r.readInt();
        }
        Thread.yield();
        // levelIndex becomes the first i where strength is below expTable[i + 1], or maxLevel when
        // there is none, as addExp caps it.
        levelIndex = GameData.maxLevel;
        for (i = 0; i < GameData.maxLevel; i++) {
            if (strength < GameData.expTable[i + 1]) {
                levelIndex = i;
                break;
            }
        }
        // This runs last because the derived stats need every loaded field, and it clamps the
        // loaded hp and mp to the new maximums.
        recalcStats();
        return true;
    }

    /**
     * Any exception returns false, and some fields may already have been written by then.
     */
    public static boolean writeState(PacketWriter w) {
        try {
            w.writeInt(strength);
            w.writeInt(vitality);
            w.writeInt(maxHpBase);
            w.writeInt(hp);
            w.writeInt(maxMpBase);
            w.writeInt(mp);
            w.writeInt(intelligence);
            w.writeInt(wisdom);
            w.writeInt(luck);
            w.writeInt(strengthExp);
            w.writeInt(dexterityExp);
            w.writeInt(gold);
            w.writeInt(exp);
            w.writeInt(level);
            for (int i = 0; i < 8; i++) {
                w.writeByte(statValues[i]);
                w.writeByte(slotTypes[i]);
            }
            for (int i = 0; i < 4; i++) {
                w.writeInt(equipped[i]);
            }
            for (int i = 0; i < 4; i++) {
                w.writeInt(itemCounts[i]);
                for (int j = 0; j < itemCounts[i]; j++) {
                    w.writeInt(itemIds[i][j]);
                    w.writeInt(itemQuantities[i][j]);
                }
            }
            w.writeInt(bagCount);
            for (int i = 0; i < bagCount; i++) {
                w.writeInt(bagIds[i]);
                w.writeInt(bagQuantities[i]);
                w.writeInt(bagFlags[i]);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For example, a = 1 and mult = 500 gives 500 - 300 = 200.
     */
    public static int scaledOffset(int a, int mult) {
        return mult - (2 + a) * 100;
    }

    /**
     * Each type's list stays sorted by ascending id, which the early break relies on. A stack caps
     * at 99 and a list at 30 entries; -1 means full. For example, ids [2,5,9] plus 7 inserts at
     * index 2, giving [2,5,7,9], and returns 4.
     */
    public static int addItemEntry(int type, int id) {
        int i;
        for (i = 0; i < itemCounts[type]; i++) {
            if (itemIds[type][i] == id) {
                if (itemQuantities[type][i] >= 99) {
                    return -1;
                } else {
                    itemQuantities[type][i]++;
                    return itemCounts[type];
                }
            }
            if (itemIds[type][i] > id) {
                break;
            }
        }
        if (itemCounts[type] >= 30) {
            return -1;
        }
        for (int j = itemCounts[type]; j > i; j--) {
            itemIds[type][j] = itemIds[type][j - 1];
            itemQuantities[type][j] = itemQuantities[type][j - 1];
        }
        itemIds[type][i] = id;
        itemQuantities[type][i] = 1;
        itemCounts[type]++;
        return itemCounts[type];
    }

    /**
     * Returns the new count, or -1 if the id is absent. An entry is removed only when its quantity
     * reaches zero.
     */
    public static int removeItemEntry(int type, int id) {
        for (int i = 0; i < itemCounts[type]; i++) {
            if (itemIds[type][i] == id) {
                itemQuantities[type][i]--;
                if (itemQuantities[type][i] <= 0) {
                    for (int j = i + 1; j < itemCounts[type]; j++) {
                        itemIds[type][j - 1] = itemIds[type][j];
                        itemQuantities[type][j - 1] = itemQuantities[type][j];
                    }
                    itemCounts[type]--;
                }
                return itemCounts[type];
            }
        }
        return -1;
    }

    /**
     * Same sorted-insert rules as addItemEntry. Flags move with their entries, and a new entry
     * starts at flag 0.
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
            bagFlags[i] = bagFlags[i - 1];
        }
        bagIds[idx] = id;
        bagQuantities[idx] = 1;
        bagFlags[idx] = 0;
        bagCount++;
        return bagCount;
    }

    /**
     * Returns the new bag count, or -1 if the id is absent. An emptied entry is removed by
     * shifting later entries left.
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
                bagFlags[i] = 0;
                for (int j = i + 1; j < bagCount; j++) {
                    bagIds[j - 1] = bagIds[j];
                    bagQuantities[j - 1] = bagQuantities[j];
                    bagFlags[j - 1] = bagFlags[j];
                }
                bagCount--;
            }
            return bagCount;
        }
        return -1;
    }

    /**
     * Only the first entry whose flag equals the argument is used.
     */
    public static void useBagFlag(int flag) {
        int i = 0;
        while (i < bagCount) {
            if (bagFlags[i] != flag) {
                i++;
                continue;
            }
            applyItemEffect(bagIds[i]);
            // Items without flag 0x20 are consumed on use
            if ((GameData.enemyTypes[bagIds[i]].flags & 32) == 0) {
                removeBagItem(bagIds[i]);
                return;
            }
            break;
        }
    }

    /**
     * Ids 0–8 restore fixed amounts, and ids 10–14 restore a share of the maximum. For example,
     * maxHp 250 with id 10 restores 75.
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
        // Id 9 has no effect but still plays the sound, as does any id below 15.
        if (id < 15) {
            MusicPlayer.play(GameCanvas2.recoverSound, 6);
        }
    }

    /**
     * Capped at maxHp but not floored, unlike restoreHp.
     */
    public static void setHp(int value) {
        hp = CommonUtil.min(value, maxHp);
        HealthBar.active = true;
    }

    public static void setMp(int value) {
        mp = CommonUtil.min(value, maxMp);
        HealthBar.active = true;
    }

    // Adds to HP, capped at the maximum and floored at zero
    public static void restoreHp(int amount) {
        hp = CommonUtil.min(hp + amount, maxHp);
        if (hp < 0) {
            hp = 0;
        }
        HealthBar.active = true;
    }

    // Adds to MP, capped at the maximum and floored at zero
    public static void restoreMp(int amount) {
        mp = CommonUtil.min(mp + amount, maxMp);
        if (mp < 0) {
            mp = 0;
        }
        HealthBar.active = true;
    }

    /**
     * There is no cap, and a negative amount subtracts.
     */
    public static void addGold(int amount) {
        gold += amount;
    }

    public static void recalcStats() {
        // Base stats
        attackBase = intelligence;
        defenseBase = wisdom;
        agilityBase = luck;
        maxHp = maxHpBase;
        maxMp = maxMpBase;

        if (strengthExp > 0) {
            // Integer division happens before the multiply. For example, strengthExp 12 gives 10 +
            // 22/5*4 = 26, and strengthExp 5 gives 10 + 3*(-3) = 1.
            maxHp += 10 + (10 + strengthExp) / 5 * (strengthExp - 8);
        }

        if (dexterityExp > 0) {
            maxMp += 10 + (10 + dexterityExp) / 5 * (dexterityExp - 8);
        }

        // Equipment bonuses
        for (int i = 0; i < 4; i++) {
            // A negative entry means the slot is empty; otherwise it indexes shopItems[i].
            if (equipped[i] >= 0) {
                attackBase += (GameData.shopItems[i])[equipped[i]].attackBaseBonus;
                defenseBase += (GameData.shopItems[i])[equipped[i]].defenseBaseBonus;
                agilityBase += (GameData.shopItems[i])[equipped[i]].agilityBaseBonus;
                maxHp += (GameData.shopItems[i])[equipped[i]].maxHpBonus;
                maxMp += (GameData.shopItems[i])[equipped[i]].maxMpBonus;
            }
        }

        // For example, attackBase 20 gives attack 32 and defense 32, and defenseBase 15 gives
        // dodge 25 and critChance 10.
        attack = attackBase + (attackBase - 10) * 6 / 5;
        defense = 2 * (attackBase - 5) + (attackBase - 10) / 5;
        dodge = 5 + ((defenseBase - 5) << 1);
        critChance = 5 + (defenseBase - 5) / 2;

        // Equipment ATK/DEF
        for (int i = 0; i < 4; i++) {
            if (equipped[i] >= 0) {
                attack += (GameData.shopItems[i])[equipped[i]].attackBonus;
                defense += (GameData.shopItems[i])[equipped[i]].defenseBonus;
            }
        }

        // Maximums can drop when equipment is removed, so current values are clamped.
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
        HealthBar.active = true;
    }

    // Values derived from the 8 stat values

    public static int getHitChance(int actorModifier) {
        if (actorModifier == 0) {
            // The shift binds looser than the addition. For example, a stat of 6 gives 10 + 7 =
            // 17. Modifiers other than 0, 1, 4 and 6 return 0.
            return 10 + (statValues[0] + 8 >> 1);
        }
        if (actorModifier == 1) {
            return 10 + 3 * statValues[1];
        }
        if (actorModifier == 4) {
            return 10 + statValues[4] + (statValues[4] >> 1);
        }
        if (actorModifier == 6) {
            return 15 + statValues[6] + (statValues[6] >> 1);
        }
        return 0;
    }

    public static int getEscapeRate(int partySize) {
        // Odd vitality starts at 32. With a party, up to 20 is subtracted. For example, even
        // vitality and a stat of 7 give 40 - 14 = 26.
        int base = ((vitality & 1) > 0) ? 32 : 40;
        if (partySize > 0) {
            base -= CommonUtil.min(statValues[1], 10) << 1;
        }
        return base;
    }

    public static int getCarryLimit() {
        // Adds 10 per point above 10, so 13 gives 130.
        return 100 + CommonUtil.max(statValues[1] - 10, 0) * 10;
    }

    public static int getDodgeRate() {
        return 40 + (statValues[2] << 2);
    }

    public static int getCritRate() {
        // Adds 4 per point, capped at 40.
        return CommonUtil.min(statValues[3], 10) << 2;
    }

    public static int getDamageBonus(int base) {
        // The stat is floored at 10, so the result is at least base*2. For example, base 30 with
        // stat 12 gives 72.
        return base * CommonUtil.max(statValues[3], 10) / 5;
    }

    public static int getBlockRate() {
        // Adds 10 per point, capped at 100.
        return CommonUtil.min(statValues[4], 10) * 10;
    }

    public static int getArmorReduction(int base) {
        // Adds 5% per point above 10. For example, base 40 with stat 14 gives 48.
        return base + base * CommonUtil.max(statValues[4] - 10, 0) / 20;
    }

    public static int getMaxStamina() {
        if (vitality == 0) {
            return 95;
        }
        // For example, a stat of 3 gives 60.
        return 25 + 5 * statValues[5] + 20;
    }

    // 40% of the base unless vitality is zero
    public static int getHealAmount(int base) {
        if (vitality != 0) {
            // Truncates, so base 25 gives 10.
            return (base << 2) / 10;
        }
        return base;
    }

    public static int getMagicPower(int base) {
        // 80% plus 4% per point. For example, base 50 with stat 5 gives 50.
        return base * (80 + (statValues[6] << 2)) / 100;
    }

    public static int getSpellDamage(int base) {
        // Adds 4% per point. For example, base 50 with stat 5 gives 60.
        return base + base * statValues[7] / 25;
    }
}
