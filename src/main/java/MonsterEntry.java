/**
 * One unit (monster) type of GameData.units.
 */
final class MonsterEntry {
    public int hp;
    public short attack;
    public short defense;
    public short speed;
    public short expReward;
    public short accuracy;
    public short evasion;
    public String soundName;
    public int spriteRef;
}
