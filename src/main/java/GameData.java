/**
 * The game's tables: exp per level, unit (monster) types, equipment, bag items, the world map
 * and texts. The tables are declared with the types the callers need; load() does not fill them
 * yet.
 */
final class GameData {
    public static MonsterEntry[] units;
    public static int maxLevel;
    public static int[] expTable;
    public static ItemData[][] shopItems;
    public static ItemData[] enemyTypes;
    public static byte[] worldMap;
    public static Rect[] worldPoints;
    public static int[] itemCounts;
    public static String[] itemNames;
    public static int[] menuIds;
    public static int[] menuFlags;
    public static String[] menuNames;
    public static String[] menuTexts;
    public static String[] messageTitles;

    public GameData() {
    }

    public static void load() {
    }

    /** The intro text for a start map. */
    public static String getIntroText(int mapId) {
        return null;
    }
}
