/**
 * Scrolls pairs of script strings leftwards across the top two text rows in a loop. Once the last
 * addEntry fills its capacity, it spawns a randomly chosen unit with its stats swapped for a
 * harmless, near-unkillable set. While active, update moves the columns and keeps the player's hp
 * and mp full. When the first monster sprite's state reaches -1, update puts the unit's saved
 * stats back, unlocks the menu and ends the scroll. update and paint both return false.
 */
final class ScrollingText extends ScriptWindow {
    private int columnCount;
    private int[] columnX;
    private String[] topTexts;
    private String[] bottomTexts;
    private int[] topWidths;
    private int[] bottomWidths;
    private int scrollStep;
    private int lineSpacing;
    private int fontHeight;
    private int monsterSlot;
    private int savedHp;
    private short savedAttack;
    private short savedDefense;
    private short savedSpeed;
    private short savedExpReward;
    private boolean active;

    @Override
    public final boolean open(final int capacity) {
        this.columnX = new int[capacity];
        this.topTexts = new String[capacity];
        this.bottomTexts = new String[capacity];
        this.topWidths = new int[capacity];
        this.bottomWidths = new int[capacity];
        // Column 0 starts at the panel's right edge, so the first text slides in from off screen.
        this.columnX[0] = GameCanvas2.panelW;
        this.fontHeight = GameCanvas2.font.getHeight();
        this.scrollStep = 0;
        // The bottom row sits one pixel below the top row's font height.
        this.lineSpacing = this.fontHeight + 1;
        this.columnCount = 0;
        this.active = false;
        return true;
    }

    @Override
    public final void addEntry(final int topStringId, final int bottomStringId) {
        this.topTexts[this.columnCount] = GameCanvas2.scriptRunner.getString(topStringId);
        this.bottomTexts[this.columnCount] = GameCanvas2.scriptRunner.getString(bottomStringId);
        this.topWidths[this.columnCount] = GameCanvas2.font.stringWidth(this.topTexts[this.columnCount]);
        this.bottomWidths[this.columnCount] = GameCanvas2.font.stringWidth(this.bottomTexts[this.columnCount]);
        if (this.columnCount > 0) {
            // Each new column follows the previous one's wider string plus a 24-pixel gap: x 176
            // with widths 40 and 60 gives 176 + 60 + 24 = 260.
            this.columnX[this.columnCount] = this.columnX[this.columnCount - 1] + CommonUtil.max(this.topWidths[this.columnCount - 1], this.bottomWidths[this.columnCount - 1]) + 24;
        }
        ++this.columnCount;
        // Only the call that fills the last slot starts the scene, so capacity is the exact number
        // of entries expected.
        if (this.columnCount >= this.columnX.length) {
            MapManager.clearMonsterImages();
            int pick = -1;
            while (pick < 0) {
                // A negative remainder or a null entry leaves pick below zero, and the loop draws
                // again.
                pick = CommonUtil.nextRandom() % GameData.units.length;
                if (GameData.units[pick] == null) {
                    pick = -1;
                }
            }
            // remember the real stats and spawn a harmless, nearly unkillable copy
            this.savedHp = GameData.units[pick].hp;
            this.savedAttack = GameData.units[pick].attack;
            this.savedDefense = GameData.units[pick].defense;
            this.savedSpeed = GameData.units[pick].speed;
            this.savedExpReward = GameData.units[pick].expReward;
            GameData.units[pick].hp = 50000;
            GameData.units[pick].attack = 1;
            GameData.units[pick].defense = 0;
            GameData.units[pick].speed = 1;
            GameData.units[pick].expReward = 1;
            // Kept so update can put the saved stats back on this unit.
            this.monsterSlot = pick;
            // Loads the picked unit's sprite frames before it is spawned.
            MonsterImages.loadMonster(pick);
            MapManager.spawnMonster(pick, 300, 208, GameCanvas2.camX, GameCanvas2.camX + GameCanvas2.panelW, GameCanvas2.camX, GameCanvas2.camX + GameCanvas2.panelW);
            MapManager.monsterSprites[0].setPosition(GameCanvas2.camX, GameCanvas2.camY);
            GameCanvas2.menuLocked = true;
            this.active = true;
        }
    }

    @Override
    public final boolean close() {
        this.topTexts = null;
        this.bottomTexts = null;
        this.bottomWidths = null;
        this.topWidths = null;
        this.columnX = null;
        System.gc();
        return true;
    }

    @Override
    public final boolean update() {
        if (this.active) {
            // Redraws the background under both text rows first, erasing the last frame's strings
            // before the columns move.
            GameCanvas2.drawBackgroundPart(0, 0, GameCanvas2.panelW, this.lineSpacing + this.fontHeight);
            for (int col = 0; col < this.columnCount; ++col) {
                // Moves two pixels per frameStep unit each tick.
                this.columnX[col] -= GameCanvas2.frameStep << 1;
                // A column fully off the left edge is placed after its predecessor, with column 0
                // following the last column, so the columns loop.
                if (this.columnX[col] + CommonUtil.max(this.topWidths[col], this.bottomWidths[col]) < 0) {
                    final int prev = (col > 0) ? (col - 1) : (this.columnCount - 1);
                    this.columnX[col] = this.columnX[prev] + CommonUtil.max(this.topWidths[prev], this.bottomWidths[prev]) + 24;
                }
            }
            // Refills hp and mp every tick while the scene runs.
            if (GameState.hp < GameState.maxHp) {
                GameState.restoreHp(GameState.maxHp);
            }
            if (GameState.mp < GameState.maxMp) {
                GameState.restoreMp(GameState.maxMp);
            }
            if (MapManager.monsterSprites[0].state == -1) {
                // Restores the stats saved in addEntry onto the same slot, so the unit fights
                // normally afterwards.
                GameData.units[this.monsterSlot].hp = this.savedHp;
                GameData.units[this.monsterSlot].attack = this.savedAttack;
                GameData.units[this.monsterSlot].defense = this.savedDefense;
                GameData.units[this.monsterSlot].speed = this.savedSpeed;
                GameData.units[this.monsterSlot].expReward = this.savedExpReward;
                GameCanvas2.menuLocked = false;
                this.active = false;
            }
        }
        return false;
    }

    @Override
    public final boolean paint() {
        if (this.active) {
            GameCanvas2.graphics.setColor(0);
            for (int col = 0; col < this.columnCount; ++col) {
                // Only columns starting left of the right edge are drawn; ones partly past the
                // left edge still draw until update wraps them.
                if (this.columnX[col] < GameCanvas2.panelW) {
                    GameCanvas2.graphics.drawString(this.topTexts[col], GameCanvas2.originX + this.columnX[col], GameCanvas2.originY, 20);
                    GameCanvas2.graphics.drawString(this.bottomTexts[col], GameCanvas2.originX + this.columnX[col], GameCanvas2.originY + this.lineSpacing, 20);
                }
            }
            // Marks the two-row strip as needing a repaint.
            GameCanvas2.expandDirty(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, this.lineSpacing + this.fontHeight);
        }
        return false;
    }
}
