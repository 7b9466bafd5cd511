/**
 * One equipment entry (GameData.equipment) or bag item (GameData.bagItems). Bits 8 to 11 of
 * flags hold the weapon type.
 */
final class ItemData {
    public String name;
    public String description;
    public String condition;
    public String attribute;
    public String effect;
    public int flags;
    public int price;
    public int iconIndex;
    public int primaryStat;
    public int secondaryStat;
    public int reqLevel;
    public int reqStrength;
    public int reqDexterity;
    public int reqIntelligence;
    public int strengthBonus;
    public int dexterityBonus;
    public int intelligenceBonus;
    public int maxHpBonus;
    public int maxMpBonus;
    public int attackBonus;
    public int defenseBonus;
}
