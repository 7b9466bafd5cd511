/**
 * The game's tables: exp per level, unit (monster) types, equipment, bag items, jobs, skills, the
 * world map and texts. load() reads them all from the gamedata.dat resource, in the order and
 * layout tools/make_gamedata.py writes them.
 */
final class GameData {
    public static MonsterEntry[] units;
    public static int maxLevel;
    /** expTable[i] is the exp at which level i starts; it runs to maxLevel + 1. */
    public static int[] expTable;
    /** Equipment per slot type: 0 weapon, 1 hat, 2 armour, 3 shoes. */
    public static ItemData[][] equipment;
    /** The bag items, indexed by the ids GameState.applyItemEffect knows. */
    public static ItemData[] bagItems;
    /** 144 world-map cells in rows of 16: kind in bits 0-2, visited in bit 3. */
    public static byte[] worldMap;
    /** Destinations to pick on the world map: x is the cell, y the entry point. */
    public static Rect[] worldPoints;
    /** Per job, the mask of weapon flag bits 0-2 that job may equip. */
    public static int[] jobWeaponMasks;
    /** Per job, its name. */
    public static String[] jobNames;
    /** Per skill row: maximum points, hotkey allowed (non-zero), name and description. */
    public static int[] skillMaxLevels;
    public static int[] skillHotkeyable;
    public static String[] skillNames;
    public static String[] skillTexts;
    /** Per story stage, the title shown on the save slots. */
    public static String[] stageTitles;
    private static String[] introTexts;
    /** Per shop id, the item codes its buy list offers (see ShopScreen). */
    public static int[][] shopStock;

    public GameData() {
    }

    public static void load() {
        ResourceReader res = new ResourceReader("gamedata.dat");
        ByteReader r = new ByteReader(res);
        res.close();
        int i;
        maxLevel = r.readInt();
        expTable = new int[r.readInt()];
        for (i = 0; i < expTable.length; i++) {
            expTable[i] = r.readInt();
        }
        units = new MonsterEntry[r.readInt()];
        for (i = 0; i < units.length; i++) {
            MonsterEntry unit = units[i] = new MonsterEntry();
            unit.hp = r.readInt();
            unit.attack = (short) r.readInt();
            unit.defense = (short) r.readInt();
            unit.speed = (short) r.readInt();
            unit.expReward = (short) r.readInt();
            unit.accuracy = (short) r.readInt();
            unit.evasion = (short) r.readInt();
            unit.soundName = r.readString();
            unit.spriteRef = r.readInt();
        }
        equipment = new ItemData[4][];
        for (i = 0; i < 4; i++) {
            equipment[i] = readItems(r);
        }
        bagItems = readItems(r);
        jobNames = new String[r.readInt()];
        jobWeaponMasks = new int[jobNames.length];
        for (i = 0; i < jobNames.length; i++) {
            jobNames[i] = r.readString();
            jobWeaponMasks[i] = r.readInt();
        }
        skillNames = new String[r.readInt()];
        skillTexts = new String[skillNames.length];
        skillMaxLevels = new int[skillNames.length];
        skillHotkeyable = new int[skillNames.length];
        for (i = 0; i < skillNames.length; i++) {
            skillNames[i] = r.readString();
            skillTexts[i] = r.readString();
            skillMaxLevels[i] = r.readInt();
            skillHotkeyable[i] = r.readInt();
        }
        worldMap = new byte[144];
        r.readBytes(worldMap, 0, 144);
        worldPoints = new Rect[r.readInt()];
        for (i = 0; i < worldPoints.length; i++) {
            worldPoints[i] = new Rect();
            worldPoints[i].x = r.readInt();
            worldPoints[i].y = r.readInt();
        }
        stageTitles = readStrings(r);
        introTexts = readStrings(r);
        shopStock = new int[r.readInt()][];
        for (i = 0; i < shopStock.length; i++) {
            shopStock[i] = new int[r.readInt()];
            for (int j = 0; j < shopStock[i].length; j++) {
                shopStock[i][j] = r.readInt();
            }
        }
        r.release();
    }

    private static ItemData[] readItems(ByteReader r) {
        ItemData[] items = new ItemData[r.readInt()];
        for (int i = 0; i < items.length; i++) {
            ItemData item = items[i] = new ItemData();
            item.name = r.readString();
            item.description = r.readString();
            item.condition = r.readString();
            item.attribute = r.readString();
            item.effect = r.readString();
            item.flags = r.readInt();
            item.price = r.readInt();
            item.iconIndex = r.readInt();
            item.primaryStat = r.readInt();
            item.secondaryStat = r.readInt();
            item.reqLevel = r.readInt();
            item.reqStrength = r.readInt();
            item.reqDexterity = r.readInt();
            item.reqIntelligence = r.readInt();
            item.strengthBonus = r.readInt();
            item.dexterityBonus = r.readInt();
            item.intelligenceBonus = r.readInt();
            item.maxHpBonus = r.readInt();
            item.maxMpBonus = r.readInt();
            item.attackBonus = r.readInt();
            item.defenseBonus = r.readInt();
        }
        return items;
    }

    private static String[] readStrings(ByteReader r) {
        String[] texts = new String[r.readInt()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = r.readString();
        }
        return texts;
    }

    /** The intro text for a story stage (the stage a save slot records). */
    public static String getIntroText(int stage) {
        return introTexts[stage];
    }
}
