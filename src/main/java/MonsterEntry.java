/**
 * One unit (monster) type of GameData.units.
 */
final class MonsterEntry {
    public int hp;
    public short attack;
    public short defense;
    public short speed;
    public short level;
    public short accuracy;
    public short evasion;
    public String imageName;
    public int spriteRef;
}
