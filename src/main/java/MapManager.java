import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图管理器
 * 
 * Handles map loading, tile rendering, collision detection, portals, NPCs, monsters
 */
final class MapManager {

    public static int titleBackdropHeight = 160;
    private static int mapDisplayLimit = 314;
    // Logo/background
    public static String logoName;
    private static Image logoImage;
    private static int logoWidth;
    private static int logoHeight;
    private static int parallaxX;
    private static int parallaxY;
    // Tileset
    private static String loadedTilesetPath;
    private static int tileTypeCount;
    private static int[] tileTypes;
    private static int overlayTypeCount;
    private static int[] overlayTypes;
    private static Image tileBaseImage;
    private static Image tileOverlayImage;
    // Map references
    public static String currentMapId;
    public static int currentEntry;
    private static int mapWidth;  // in tiles
    private static int mapHeight;  // in tiles
    private static int mapPixelWidth;  // Cached: mapWidth << 3
    private static int mapPixelHeight;  // Cached: mapHeight << 3
    private static byte[] tileBaseData;
    private static byte[] tileOverlayData;
    // Map properties
    public static int mapFlags;
    public static int worldCell;
    public static String mapTitle;
    public static byte[] musicData;
    public static String mapScriptName;
    // Portals
    public static int portalCount;
    public static Portal[] portals;
    // NPCs
    public static int npcCount;
    public static Npc[] npcs;
    // Spawn system
    private static int spawnPointCount;
    private static SpawnPoint[] spawnPoints;
    public static int monsterSlotCount;
    private static int monsterTypeCount;
    private static int[] monsterTypeIds;
    private static int[] monsterTypeWeights;
    public static Monster[] monsterSprites;
    public static boolean forceReload;  // Forces the tileset to be reloaded on the next map load
    public static boolean initialized = false;

    public MapManager() {
    }

    /**
     * Allocates tile data arrays
     */
    public static boolean allocateTileArrays() {
        // 4000 bytes per layer is the 80 by 50 tile maximum that loadMap checks.
        tileBaseData = new byte[4000];
        tileOverlayData = new byte[4000];
        // These tables are indexed by raw tile ids: tileTypes by base ids and overlayTypes by
        // overlay ids.
        tileTypes = new int[192];
        overlayTypes = new int[128];
        return true;
    }

    /**
     * Initializes all pool arrays
     */
    public static boolean initPools() {
        // The pools are allocated once and reused by every map: 8 portals, 8 NPCs, 16 spawn
        // points and 8 spawned sprite slots.
        loadedTilesetPath = "";
        currentMapId = "";
        portals = new Portal[8];
        for (int i = 0; i < 8; i++) {
            portals[i] = new Portal();
        }
        npcs = new Npc[8];
        for (int i = 0; i < 8; i++) {
            npcs[i] = new Npc();
        }
        spawnPoints = new SpawnPoint[16];
        for (int i = 0; i < 16; i++) {
            spawnPoints[i] = new SpawnPoint();
        }
        monsterTypeIds = new int[8];
        monsterTypeWeights = new int[8];
        monsterSprites = new Monster[8];
        for (int i = 0; i < 8; i++) {
            monsterSprites[i] = new Monster();
        }
        return true;
    }

    /**
     * Clears name properties
     */
    public static boolean clearNames() {
        // With the path and id cleared, the next loadMap no longer matches the previous map or
        // tileset and reloads both.
        loadedTilesetPath = "";
        logoName = "";
        currentMapId = "";
        return true;
    }

    /**
     * Load a map
     * @param mapId Map ID (filename without extension)
     * @param entry Entry point (portal index) the hero starts at
     * @param addMapMonsters Add the NPCs stored in the file?
     * @param spawnMons Load monster images and spawn monsters?
     */
    public static boolean loadMap(String mapId, int entry, boolean addMapMonsters, boolean spawnMons) {
        // Already loaded
        if (mapId.compareTo(currentMapId) == 0) return true;
        
        // Purge previous map
        unloadMap();
        
        ResourceReader reader = new ResourceReader(mapId + ".gm");
        // The yields through the load give other threads a turn during this long parse.
        Thread.yield();
        
        // Tileset name
        String tilesetPath = reader.readString();

        // The tileset is reloaded only when its path changes or forceReload is set. Nothing here
        // clears forceReload.
        if (tilesetPath.compareTo(loadedTilesetPath) != 0 || MapManager.forceReload) {
            loadTileset(tilesetPath);
        }

        mapWidth = reader.read();
        mapHeight = reader.read();

        // The tile arrays hold 4000 bytes, exactly 80 by 50 tiles, so larger maps are rejected
        // before reading into them. The previous map has already been unloaded by this point, so
        // its id is cleared and a later load of it reads it again.
        if (mapWidth > 80 || mapHeight > 50) {
            reader.close();
            currentMapId = "";
            return false;
        }

        reader.readInto(tileBaseData, 0, mapWidth * mapHeight);
        reader.readInto(tileOverlayData, 0, mapWidth * mapHeight);
        Thread.yield();
        mapPixelWidth = mapWidth << 3;
        mapPixelHeight = mapHeight << 3;

        // Remaining data is read through a ByteReader
        ByteReader br = new ByteReader(reader);
        reader.close();  // Close underlying reader

        Thread.yield();

        // Flags (bit 0: a return point) and world map cell
        mapFlags = CommonUtil.toUnsigned(br.readByte());
        worldCell = CommonUtil.toUnsigned(br.readByte());

        // Map title (stored in file but replaced below)
        mapTitle = br.readString();
        // Override map titles based on map ID
        if (mapId.equals("t01")) {
            mapTitle = "\u795E\u6BBF\u5165\u53E3"; // 神殿入口
        } else if (mapId.equals("t02")) {
            mapTitle = "\u795E\u6BBF\u9644\u8FD1"; // 神殿附近
        } else if (mapId.equals("t03")) {
            mapTitle = "\u795E\u6BBF\u9644\u8FD1"; // 神殿附近
        } else if (mapId.equals("t04")) {
            mapTitle = "\u795E\u6BBF\u9644\u8FD1"; // 神殿附近
        } else if (mapId.equals("t05")) {
            mapTitle = "\u795E\u6BBF"; // 神殿
        } else if (mapId.equals("t06") || mapId.equals("t07")) {
            mapTitle = ""; // no title
        } else if (mapId.equals("d01")) {
            mapTitle = "\u8FF7\u9014\u4E2D\u7684\u53E2\u6797"; // 迷途中的叢林
        } else if (mapId.equals("d02")) {
            mapTitle = "\u4E0D\u540C\u7684\u8DEF"; // 不同的路
        } else if (mapId.equals("d03")) {
            mapTitle = "\u4E0D\u540C\u7684\u8DEF"; // 不同的路
        } else if (mapId.equals("d04")) {
            mapTitle = "\u9B54\u754C\u7684\u5165\u53E3"; // 魔界的入口
        } else if (mapId.equals("d05")) {
            mapTitle = "\u61F8\u5D16\u7684\u526F\u672C2"; // 懸崖的副本2
        } else if (mapId.equals("d06")) {
            mapTitle = "\u9ED1\u6697\u7684\u901A\u8DEF"; // 黑暗的通路
        } else if (mapId.equals("d07")) {
            mapTitle = "\u61F8\u5D16\u7684\u526F\u672C3"; // 懸崖的副本3
        } else if (mapId.equals("d08")) {
            mapTitle = "\u6DF1\u5C71\u72E9\u7375\u5834"; // 深山狩獵場
        } else if (mapId.equals("d09")) {
            mapTitle = "\u8056\u8005\u7194\u5CA9\u50CF\u9818\u57DF1"; // 聖者熔岩像領域1
        } else if (mapId.equals("d10")) {
            mapTitle = "\u8056\u8005\u7194\u5CA9\u50CF\u9818\u57DF2"; // 聖者熔岩像領域2
        } else if (mapId.equals("e00")) {
            mapTitle = "\u9B54\u6CD5\u68EE\u6797"; // 魔法森林
        } else if (mapId.equals("e01")) {
            mapTitle = "\u53E2\u6797\u7684\u5165\u53E31"; // 叢林的入口1
        } else if (mapId.equals("e02")) {
            mapTitle = "\u53E2\u6797\u7684\u5165\u53E32"; // 叢林的入口2
        } else if (mapId.equals("e03")) {
            mapTitle = "\u9B54\u6CD5\u68EE\u6797\u5317\u90E8\u53E2\u6797"; // 魔法森林北部叢林
        } else if (mapId.equals("e04")) {
            mapTitle = "\u8FF7\u9014\u4E2D\u7684\u53E2\u6797"; // 迷途中的叢林
        } else if (mapId.equals("e05")) {
            mapTitle = "\u9078\u64C7\u7684\u5206\u53C9\u8DEF"; // 選擇的分叉路
        } else if (mapId.equals("e06")) {
            mapTitle = "\u6DF1\u5C71\u7684\u53E2\u67971"; // 深山的叢林1
        } else if (mapId.equals("e07")) {
            mapTitle = "\u6DF1\u5C71\u7684\u53E2\u67972"; // 深山的叢林2
        } else if (mapId.equals("e08")) {
            mapTitle = "\u53E2\u6797\u7684\u4E2D\u592E"; // 叢林的中央
        } else if (mapId.equals("e09")) {
            mapTitle = "\u7CBE\u9748\u5E02\u5834"; // 精靈市場
        } else if (mapId.equals("e10")) {
            mapTitle = ""; // no title
        } else if (mapId.equals("h00")) {
            mapTitle = "\u5F13\u7BAD\u624B\u6751"; // 弓箭手村
        } else if (mapId.equals("h01")) {
            mapTitle = "\u5F13\u7BAD\u624B\u6751\u897F\u908A1"; // 弓箭手村西邊1
        } else if (mapId.equals("h02")) {
            mapTitle = "\u5F13\u7BAD\u624B\u6751\u897F\u908A2"; // 弓箭手村西邊2
        } else if (mapId.equals("h03")) {
            mapTitle = "\u5F13\u7BAD\u624B\u6751\u897F\u908A3"; // 弓箭手村西邊3
        } else if (mapId.equals("h04")) {
            mapTitle = "\u81E8\u6642\u6751\u838A"; // 臨時村莊
        } else if (mapId.equals("h05")) {
            mapTitle = "\u5F13\u7BAD\u624B\u6751\u6771\u908A1"; // 弓箭手村東邊1
        } else if (mapId.equals("h06")) {
            mapTitle = "\u5F13\u7BAD\u624B\u6751\u6771\u908A2"; // 弓箭手村東邊2
        } else if (mapId.equals("h07")) {
            mapTitle = "\u5F13\u7BAD\u624B\u6751\u6771\u908A3"; // 弓箭手村東邊3
        } else if (mapId.equals("h08")) {
            mapTitle = "\u5F13\u7BAD\u624B\u6751\u5317\u908A1"; // 弓箭手村北邊1
        } else if (mapId.equals("h09")) {
            mapTitle = "\u5F13\u7BAD\u624B\u6751\u5317\u908A2"; // 弓箭手村北邊2
        } else if (mapId.equals("h10")) {
            mapTitle = "\u65AF\u5766\u7684\u623F\u9593"; // 斯坦的房間
        } else if (mapId.equals("h11")) {
            mapTitle = "\u66B4\u9F8D\u9818\u57DF"; // 暴龍領域
        } else if (mapId.equals("h12") || mapId.equals("h13") || mapId.equals("h14") || mapId.equals("h15")) {
            mapTitle = ""; // no title
        } else if (mapId.equals("l01")) {
            mapTitle = "\u7DAD\u591A\u5229\u4E9E\u6E2F\u5165\u53E3"; // 維多利亞港入口
        } else if (mapId.equals("l02")) {
            mapTitle = "\u6E2F\u53E3\u7684\u5CAC\u89D21"; // 港口的岬角1
        } else if (mapId.equals("l03")) {
            mapTitle = "\u6E2F\u53E3\u7684\u5CAC\u89D22"; // 港口的岬角2
        } else if (mapId.equals("l04")) {
            mapTitle = "\u6E2F\u53E3\u7684\u5357\u90E81"; // 港口的南部1
        } else if (mapId.equals("l05")) {
            mapTitle = "\u6E2F\u53E3\u7684\u5357\u90E82"; // 港口的南部2
        } else if (mapId.equals("l06")) {
            mapTitle = "\u7DAD\u591A\u5229\u4E9E\u6E2F\u9644\u8FD11"; // 維多利亞港附近1
        } else if (mapId.equals("l07")) {
            mapTitle = "\u7DAD\u591A\u5229\u4E9E\u6E2F\u9644\u8FD12"; // 維多利亞港附近2
        } else if (mapId.equals("l08")) {
            mapTitle = "\u6E2F\u53E3\u7684\u5317\u90E8"; // 港口的北部
        } else if (mapId.equals("l11")) {
            mapTitle = "\u9B54\u9F8D\u51FA\u6C92\u5730\u57DF"; // 魔龍出沒地域
        } else if (mapId.equals("l12")) {
            mapTitle = "\u4EBA\u9B5A\u6751\u838A"; // 人魚村莊
        } else if (mapId.equals("l13")) {
            mapTitle = ""; // no title
        } else {
            mapTitle = ""; // no title
        }
        
        System.out.println("strMap:" + mapId);
        System.out.println("Map Title:" + mapTitle);

        // Background music
        String bgm = br.readString();
        if (bgm != null) {
            musicData = MusicPlayer.readSound(bgm);
        } else {
            musicData = null;
        }
        mapScriptName = br.readString();

        // Portals
        int portalCount = CommonUtil.toUnsigned(br.readByte());
        for (int i = 0; i < portalCount; i++) {
            int x = CommonUtil.toUnsigned(br.readByte());
            x = x << 3;  // Tile to pixel
            int y = CommonUtil.toUnsigned(br.readByte());
            y = y << 3;  // Tile to pixel
            String mapName = br.readString();
            int targetEntry = CommonUtil.toUnsigned(br.readByte());
            int flags = CommonUtil.toUnsigned(br.readByte());
            addPortal(x, y, mapName, targetEntry, flags);
        }

        Thread.yield();

        // NPCs
        int npcCount = CommonUtil.toUnsigned(br.readByte());
        if (addMapMonsters) {
            for (int i = 0; i < npcCount; i++) {
                String kind = br.readString();
                String imagePath = br.readString();
                int x = CommonUtil.toUnsigned(br.readByte()) << 3; // Tile to pixel
                int y = CommonUtil.toUnsigned(br.readByte()) << 3; // Tile to pixel
                int flags = CommonUtil.toUnsigned(br.readByte());
                String script = br.readString();
                addNpc(kind, imagePath, x, y, flags, script);
            }
        } else {
            // Skip NPC entries
            for (int i = 0; i < npcCount; i++) {
                br.readString(); // kind
                br.readString(); // imagePath
                br.readByte();   // x
                br.readByte();   // y
                br.readByte();   // flags
                br.readString(); // script
            }
        }
        Thread.yield();

        // Spawn points
        int spawnCount = CommonUtil.toUnsigned(br.readByte());
        // spawnPointCount is reset in unloadMap, not here. The 16 pooled slots bound the total.
        for (int i = 0; i < spawnCount; i++) {
            int y = CommonUtil.toUnsigned(br.readByte()) << 3;
            int minX = CommonUtil.toUnsigned(br.readByte()) << 3;
            int maxX = CommonUtil.toUnsigned(br.readByte()) << 3;
            int pushMinX = CommonUtil.toUnsigned(br.readByte()) << 3;
            int pushMaxX = CommonUtil.toUnsigned(br.readByte()) << 3;

            // placed counts the monsters spawnMonsters puts there.
            SpawnPoint spawn = spawnPoints[spawnPointCount];
            spawn.y = y;
            spawn.minX = minX;
            spawn.maxX = maxX;
            spawn.pushMinX = pushMinX;
            spawn.pushMaxX = pushMaxX;
            spawn.placed = 0;
            spawnPointCount++;
        }

        Thread.yield();  // Yield after spawn points

        // Level-based spawn table → determine which monster types to spawn
        MapManager.monsterSlotCount = 0;
        MapManager.monsterTypeCount = 0;
        MapManager.monsterSlotCount = CommonUtil.toUnsigned(br.readByte());
        // monsterSprites has 8 slots. A larger count is treated as zero, which also skips reading
        // the spawn table.
        if (MapManager.monsterSlotCount > 8) {
            MapManager.monsterSlotCount = 0;
        }

        if (MapManager.monsterSlotCount > 0) {
            int entryCount = CommonUtil.toUnsigned(br.readByte());
            // Entries are read in file order, and each accepted entry overwrites the type table.
            // The last entry whose requirement is at most GameState.level therefore wins, and
            // the first entry above that level stops reading. The entry argument plays no part
            // here.
            for (int i = 0; i < entryCount; i++) {
                int levelReq = CommonUtil.toUnsigned(br.readByte());
                if (levelReq > GameState.level) break;
                
                MapManager.monsterTypeCount = CommonUtil.toUnsigned(br.readByte());
                for (int j = 0; j < MapManager.monsterTypeCount; j++) {
                    monsterTypeIds[j] = CommonUtil.toUnsigned(br.readByte());
                    monsterTypeWeights[j] = CommonUtil.toUnsigned(br.readByte());
                }
            }
        }

        Thread.yield();  // Yield after monster spawn config

        // The reader is released before spawning, since nothing more is read from the file.
        br.release();
        // Load monster images and spawn monsters
        if (spawnMons) {
            loadMonsterImages();
            spawnMonsters();
        }

        Thread.yield();  // Yield after monster setup

        currentEntry = entry;
        // This is set last, so a load that returned false early never records the new id.
        MapManager.currentMapId = mapId;

        // Let the boss load its images for the newly loaded map
        if (GameCanvas2.bossController != null) {
            GameCanvas2.bossController.loadImages();
        }

        System.gc();

        return true;
    }

    /**
     * Internal: Load map data files
     */
    private static boolean loadTileset(String tilesetPath) {
        loadLogo(tilesetPath);
        // The old strips are dropped and collected before the new ones load, so both sets need not
        // be held at once.
        tileBaseImage = null;
        tileOverlayImage = null;
        System.gc();
        
        // Load .lts file (tile types)
        ResourceReader ltsFile = new ResourceReader(tilesetPath + ".lts");
        // The .lts layout is 16 skipped bytes, a count byte and that many base type bytes, then 16
        // more skipped bytes, a count byte and that many overlay type bytes. The counts must not
        // exceed 192 and 128, the table sizes. The 256-byte buffer fits any byte count.
        ltsFile.skip(16L);
        
        byte[] buffer = new byte[256];
        tileTypeCount = ltsFile.read();
        ltsFile.readInto(buffer, 0, tileTypeCount);
        for (int i = 0; i < tileTypeCount; i++) {
            tileTypes[i] = CommonUtil.toUnsigned(buffer[i]);
        }
        
        ltsFile.skip(16L);
        overlayTypeCount = ltsFile.read();
        ltsFile.readInto(buffer, 0, overlayTypeCount);
        for (int i = 0; i < overlayTypeCount; i++) {
            overlayTypes[i] = CommonUtil.toUnsigned(buffer[i]);
        }
        
        // Load tileset images
        tileBaseImage = ImageLoader.loadPngAsset(tilesetPath + "b");
        tileOverlayImage = ImageLoader.loadPngAsset(tilesetPath + "f");
        loadedTilesetPath = tilesetPath;
        
        ltsFile.close();
        return true;
    }

    /**
     * Load a logo image
     */
    public static boolean loadLogo(String logoPath) {
        logoImage = null;
        System.gc();
        // In a boss fight, use its backdrop name instead of the tileset path
        Boss boss = null;
        if (GameCanvas2.bossController != null) {
            boss = GameCanvas2.bossController;
        }
        if (boss != null) {
            // In a boss fight, its backdrop name replaces the given path as the image name, and
            // logoName records the name actually loaded.
            logoPath = boss.backdropName;
        }
        // Load logo/tileset reference image
        logoImage = ImageLoader.loadPngAsset(logoPath);
        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        logoName = logoPath;
        return true;
    }

    /**
     * Load a background music
     */
    public static boolean loadMusic(String name) {
        if (musicData != null) {
            musicData = null;
            System.gc();
        }
        musicData = MusicPlayer.readSound(name);
        return true;
    }

    public static Image getLogoImage() {
        return logoImage;
    }

    public static int getMapWidth() {
        return mapWidth;
    }

    public static int getMapHeight() {
        return mapHeight;
    }

    /**
     * Draw the tile map
     * @param scrollX Scroll X position (tiles)
     * @param scrollY Scroll Y position (tiles)
     */
    public static void drawTiles(int scrollX, int scrollY) {
        int viewCols = GameCanvas2.tilesW;
        int viewRows = GameCanvas2.tilesH;
        int mapCols = mapWidth;
        int tileStride = mapCols;
        // There is no bounds check. scrollX plus viewCols must stay within mapWidth, and scrollY
        // plus viewRows within mapHeight, or the reads run into the next row or past the data.
        int tileStart = scrollY * tileStride + scrollX;
        
        Graphics gfx = GameCanvas2.graphics;
        
        for (int y = 0; y < viewRows; y++) {
            int mapIndex = tileStart;
            tileStart += tileStride;
            
            for (int x = 0; x < viewCols; x++) {
                int destX = (x << 3) + GameCanvas2.viewX;
                int destY = (y << 3) + GameCanvas2.viewY;
                // Set clipping for this tile (prevents drawing outside tile area)
                gfx.setClip(destX, destY, 8, 8);
                int mapTileId;
                // Draw base layer
                if ((mapTileId = CommonUtil.toUnsigned(tileBaseData[mapIndex])) > 0) {
                    // The tileset is one horizontal strip of 8-pixel tiles. Tile id 5 starts at x
                    // 40, so the strip is drawn 40 px left of the cell and the 8 by 8 clip shows
                    // only that tile. Id 0 is an empty cell and is not drawn.
                    int tileX = mapTileId << 3;
                    // Shift the tile strip so the wanted tile falls inside the clip
                    gfx.drawImage(MapManager.tileBaseImage, destX - tileX, destY, Graphics.TOP | Graphics.LEFT);
                }
                // Draw overlay layer
                if ((mapTileId = CommonUtil.toUnsigned(tileOverlayData[mapIndex])) > 0) {
                    int tileX = mapTileId << 3;
                    // Same for the overlay strip
                    gfx.drawImage(MapManager.tileOverlayImage, destX - tileX, destY, Graphics.TOP | Graphics.LEFT);
                }
                mapIndex++;
            }
        }
        // Repaint the view area
        GameCanvas2.repaintRegion(GameCanvas2.viewX, GameCanvas2.viewY, 
                                GameCanvas2.viewW, GameCanvas2.viewH);
    }

    /**
     * Draw the map background (parallax logo)
     */
    public static void drawMap(ClippedCanvas canvas, int x, int y) {
        drawMapPart(canvas, x, y, GameCanvas2.viewX, GameCanvas2.viewY, GameCanvas2.viewW, GameCanvas2.viewH);
    }

    /**
     * Draws a part of the logo/map background
     */
    public static void drawMapPart(ClippedCanvas canvas, int x, int y, int destX, int destY, int width, int height) {
        // In a boss fight, the backdrop is left to the boss and no parallax is computed.
        if (GameCanvas2.bossController != null) {
            Boss boss = GameCanvas2.bossController;
            // The boss draws the backdrop itself
            boss.drawBackdrop(logoImage);
            return;
        }
        // Only apply parallax when the view is narrower than the map
        if (width < mapPixelWidth) {
            // Horizontal travel spans twice the logo width, so the backdrop wraps once across the
            // map. With a 100 px logo, a 160 px view, a 400 px map and x of 30 tiles (240 px), the
            // result is (200 - 160) * 240 / (400 - 160) = 40. The guard keeps the divisor
            // positive.
            parallaxX = ((logoWidth << 1) - width) * (x << 3) / (mapPixelWidth - width);
        } else {
            parallaxX = 0;
        }
        // Only apply parallax when the view is lower than the map
        if (height < mapPixelHeight) {
            // Vertical travel does not wrap. It runs from the logo's top to logoHeight - height at
            // the bottom of the map.
            parallaxY = (logoHeight - height) * (y << 3) / (mapPixelHeight - height);
        } else {
            parallaxY = 0;
        }
        // Draw logo with horizontal wrapping
        if (parallaxX >= logoWidth) {
            int left = parallaxX - logoWidth;
            canvas.drawRegion(destX, destY, logoImage, left, parallaxY, width, height);
            return;
        }
        // When the view straddles the logo's right edge, it is drawn in two pieces. With a 200 px
        // logo, parallaxX 150 and width 160, the pieces are 50 px from x 150, then 110 px from x
        // 0.
        if (parallaxX + width > logoWidth) {
            int offset1 = logoWidth - parallaxX;
            int offset2 = width - offset1;
            canvas.drawRegion(destX, destY, logoImage, parallaxX, parallaxY, offset1, height);
            canvas.drawRegion(destX + offset1, destY, logoImage, 0, parallaxY, offset2, height);
            return;
        }
        canvas.drawRegion(destX, destY, logoImage, parallaxX, parallaxY, width, height);
    }

    /**
     * Outside the map, all three lookups return 0. getBaseTile returns the raw id, while the other
     * two return its type from the .lts tables.
     */
    public static int getBaseTile(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return 0;
        return CommonUtil.toUnsigned(tileBaseData[y * mapWidth + x]);
    }

    public static int getTileType(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return 0;
        return tileTypes[CommonUtil.toUnsigned(tileBaseData[y * mapWidth + x])];
    }

    public static int getOverlayTile(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return 0;
        return overlayTypes[CommonUtil.toUnsigned(tileOverlayData[y * mapWidth + x])];
    }

    /**
     * Finds the portal the character stands at
     * @param x Left edge of character
     * @param y Y position
     * @param extra Not used
     * @return Portal at position, or null if none
     */
    public static Portal findPortalAt(int x, int y, int extra) {
        for (int i = 0; i < portalCount; i++) {
            Portal portal = portals[i];
            if ((portal.flags & 1) != 0) continue;  // Skip deactivated portals
            // The character counts as 16 px wide and must stand on exactly the portal's y. Flag
            // bit 0 excludes a portal from this search.
            if (y == portal.posY && CommonUtil.rangesOverlap(x, x + 16, portal.posX, portal.posX + 16)) {
                return portal;
            }
        }
        return null;
    }

    public static long getPortalPosition(int i) {
        // An out-of-range index falls back to slot 0. The portal's pixel position is packed
        // into a long.
        if (i < 0 || i >= portalCount) i = 0;
        return CommonUtil.packLong(portals[i].posX, portals[i].posY);
    }

    /**
     * Draw portals on the map
     */
    public static void drawPortals(int cameraX, int cameraY) {
        for (int i = 0; i < portalCount; i++) {
            Portal portal = portals[i];
            // Flag bit 1 hides a portal. It is separate from bit 0, which findPortalAt checks.
            if ((portal.flags & 2) != 0) continue;
            
            int drawX = portal.posX - cameraX;
            // posY is the portal's bottom edge. The 16 by 24 sprite is the top-left region of
            // GameCanvas2.warpImage.
            int drawY = (portal.posY - cameraY) - 24;
            GameCanvas2.drawImagePart(drawX, drawY, GameCanvas2.warpImage, 0, 0, 16, 24);
        }
    }

    /**
     * Find an NPC touching the given position
     * @param x Left edge of character
     * @param y Y position (bottom) of character
     * @param extra1 Not used
     * @param extra2 Not used
     * @return NPC index at position, or -1 if none
     */
    public static int findNpcAt(int x, int y, int extra1, int extra2) {
        long ms = System.currentTimeMillis();
        for (int i = 0; i < npcCount; i++) {
            Npc npc = npcs[i];
            if ((npc.flags & 1) != 0) continue;  // Bit 0 excludes it from this search
            // The character box is 16 px wide and 30 px tall above y, and an NPC spans y - height
            // to y. An NPC matches only once its deadline has passed.
            if (CommonUtil.rangesOverlap(x, x + 16, npc.x, npc.x + npc.width) &&
                    CommonUtil.rangesOverlap(y - 30, y, npc.y - npc.height, npc.y) &&
                    npc.deadline < ms) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draw NPCs on the map
     */
    public static void drawNpcs() {
        for (int i = 0; i < npcCount; i++) {
            Npc npc = npcs[i];
            // Flag bit 1 hides an NPC, while bit 0 excludes it from collisions.
            if ((npc.flags & 2) != 0) continue;
            
            if (npc.x > GameCanvas2.camX - npc.width && npc.x < GameCanvas2.camX + GameCanvas2.viewW && npc.y > GameCanvas2.camY && npc.y - npc.height < GameCanvas2.camY + GameCanvas2.viewH) {
                int drawX = npc.x - GameCanvas2.camX;
                int drawY = (npc.y - npc.height) - GameCanvas2.camY;
                GameCanvas2.drawImagePart(drawX, drawY, npc.image, 0, 0, npc.width, npc.height);
            }
        }
    }

    /**
     * Add a portal to the map
     */
    public static int addPortal(int x, int y, String mapName, int entry, int flags) {
        // There are only 8 slots, so at most 8 portals can be added. The return value is the new
        // portal's index.
        portals[portalCount].set(x, y, mapName, entry, flags);
        return ++portalCount - 1;
    }

    public static void updatePortal(int index, int x, int y, String mapName, int entry, int flags) {
        portals[index].set(x, y, mapName, entry, flags);
    }

    public static void removeLastPortal() {
        // Call this only when at least one portal exists. The slot stays in the pool and only its
        // name is dropped.
        portalCount--;
        Portal portal = portals[portalCount];
        portal.mapName = null;
        System.gc();
    }

    /**
     * Add an NPC to the map
     */
    public static int addNpc(String kind, String imagePath, int x, int y, int flags, String script) {
        npcs[npcCount].setup(kind, imagePath, x, y, flags, script);
        return ++npcCount - 1;
    }

    public static void updateNpc(int index, String kind, String imagePath, int x, int y, int flags, String script) {
        npcs[index].setup(kind, imagePath, x, y, flags, script);
    }

    public static void removeLastNpc() {
        // At least one NPC must exist. The slot stays pooled with its strings and image
        // dropped.
        npcCount--;
        Npc npc = npcs[npcCount];
        npc.kind = npc.imagePath = null;
        npc.image = null;
        System.gc();
    }

    /**
     * Load all monster images for current map
     */
    public static void loadMonsterImages() {
        int count = monsterTypeCount;
        int[] ids = monsterTypeIds;
        for (int i = 0; i < count; i++) {
            System.out.println("MonsterIDArray[i]:" + i + " : " + ids[i]);
            MonsterImages.loadMonster(ids[i]);
            int unitId = ids[i];
            // The sound data is read only when sounds holds nothing for this unit id.
            if (MonsterImages.sounds[unitId] == null) {
                MonsterImages.sounds[unitId] = MusicPlayer.readSound("mon" + (GameData.units[unitId].soundName));
            }
        }
    }

    /**
     * Clear all loaded monster images
     */
    public static void clearMonsterImages() {
        MonsterImages.unloadAll();
    }

    /**
     * Spawn monsters
     */
    public static void spawnMonsters() {
        // resetSpawns frees every sprite slot, so each outer pass fills the next free slot until
        // monsterSlotCount slots are used.
        resetSpawns();
        
        for (int i = 0; i < monsterSlotCount; i++) {
            // Without a type table, nothing spawns.
            if (monsterTypeCount <= 0) continue;
            // Find dead monster slot
            for (int j = 0; j < monsterSlotCount; j++) {
                if (monsterSprites[j].state == -1) {
                    // Select monster type based on weights
                    int monsterId = monsterTypeIds[0];
                    int totalWeight = 0;
                    // The roll is taken modulo 100 and compared against cumulative weights.
                    // Weights 60 and 40 give the first type for rolls 0 to 59 and the second for
                    // 60 to 99. If the weights sum to no more than the roll, monsterTypeIds[0] is
                    // kept.
                    int roll = CommonUtil.nextRandom() % 100;
                    for (int k = 0; k < monsterTypeCount; k++) {
                        totalWeight += monsterTypeWeights[k];
                        if (roll < totalWeight) {
                            monsterId = monsterTypeIds[k];
                            break;
                        }
                    }
                    // Find least-used spawn point
                    int spawnIndex = 0;
                    for (int k = 1; k < spawnPointCount; k++) {
                        if (spawnPoints[k].placed < spawnPoints[spawnIndex].placed) {
                            spawnIndex = k;
                        }
                    }
                    SpawnPoint spawn = spawnPoints[spawnIndex];
                    monsterSprites[j].reset();
                    // The second argument is minX plus a random offset below maxX minus minX.
                    // Those two values must differ, or the remainder throws
                    // ArithmeticException.
                    monsterSprites[j].init(monsterId, spawn.minX + (CommonUtil.nextRandom() % (spawn.maxX - spawn.minX)), spawn.y, spawn.minX, spawn.maxX, spawn.pushMinX, spawn.pushMaxX);
                    // This counts placements, so the next monster goes to a less used point.
                    spawn.placed++;
                    break;
                }
            }
        }
    }

    /**
     * Reset all spawn points and monster sprites
     */
    public static void resetSpawns() {
        // Clears the placement counters and marks sprite slots free with state -1, the value
        // spawnMonsters and spawnMonster look for.
        for (int i = 0; i < spawnPointCount; i++) {
            spawnPoints[i].placed = 0;
        }
        for (int i = 0; i < monsterSlotCount; i++) {
            monsterSprites[i].state = -1;
        }
    }

    /**
     * Spawn a specific monster at a position
     */
    public static void spawnMonster(int monsterId, int x, int y, int rangeX, int rangeWidth, int spawnX, int spawnY) {
        // This does nothing when every slot is occupied.
        for (int i = 0; i < monsterSlotCount; i++) {
            if (monsterSprites[i].state == -1) {
                monsterSprites[i].reset();
                monsterSprites[i].init(monsterId, x, y, rangeX, rangeWidth, spawnX, spawnY);
                return;
            }
        }
    }

    /**
     * Unload current map
     */
    public static void unloadMap() {
        musicData = null;
        
        for (int i = 0; i < portalCount; i++) {
            Portal item = portals[i];
            item.mapName = null;
        }
        portalCount = 0;
        
        for (int i = 0; i < npcCount; i++) {
            Npc monster = npcs[i];
            monster.kind = monster.imagePath = null;
            monster.image = null;
        }
        npcCount = 0;
        // resetSpawns uses the previous map's counts, so it runs before spawnPointCount is zeroed.
        // currentMapId is left unchanged here.
        resetSpawns();
        spawnPointCount = 0;
        System.gc();
        MonsterImages.unloadAll();
    }
}
