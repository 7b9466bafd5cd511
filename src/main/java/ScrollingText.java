/**
 * Pairs of strings scroll left as looping columns. After the last pair, a random monster is
 * spawned with replaced stats, and HP and MP are kept full.
 */
final class ScrollingText extends ScriptWindow {
    private int rowCount;
    private int[] xPositions;
    private String[] leftTexts;
    private String[] rightTexts;
    private int[] leftWidths;
    private int[] rightWidths;
    private int scrollStep;
    private int rowSpan;
    private int fontHeight;
    private int monsterSlot;
    private int savedHp;
    private short savedAttack;
    private short savedDefense;
    private short savedSpeed;
    private short savedLevel;
    private boolean active;

    @Override
    public final boolean open(final int n) {
        this.xPositions = new int[n];
        this.leftTexts = new String[n];
        this.rightTexts = new String[n];
        this.leftWidths = new int[n];
        this.rightWidths = new int[n];
        this.xPositions[0] = GameCanvas2.panelW;
        this.fontHeight = GameCanvas2.font.getHeight();
        this.scrollStep = 0;
        this.rowSpan = 0 + this.fontHeight + 1;
        this.rowCount = 0;
        this.active = false;
        return true;
    }

    @Override
    public final void addEntry(final int n, final int n2) {
        this.leftTexts[this.rowCount] = GameCanvas2.scriptRunner.getString(n);
        this.rightTexts[this.rowCount] = GameCanvas2.scriptRunner.getString(n2);
        this.leftWidths[this.rowCount] = GameCanvas2.font.stringWidth(this.leftTexts[this.rowCount]);
        this.rightWidths[this.rowCount] = GameCanvas2.font.stringWidth(this.rightTexts[this.rowCount]);
        if (this.rowCount > 0) {
            // Each column starts 24 px after the wider text of the previous one: x 240 with widths
            // 50 and 70 gives 334.
            this.xPositions[this.rowCount] = this.xPositions[this.rowCount - 1] + CommonUtil.max(this.leftWidths[this.rowCount - 1], this.rightWidths[this.rowCount - 1]) + 24;
        }
        ++this.rowCount;
        // Filling the last slot triggers the monster spawn, once.
        if (this.rowCount >= this.xPositions.length) {
            MapManager.clearMonsterImages();
            int pick = -1;
            // Retries until a non-null unit is found; with every entry null this never ends.
            while (pick < 0) {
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
            this.savedLevel = GameData.units[pick].expReward;
            GameData.units[pick].hp = 50000;
            GameData.units[pick].attack = 1;
            GameData.units[pick].defense = 0;
            GameData.units[pick].speed = 1;
            GameData.units[pick].expReward = 1;
            // Kept so update can put the saved stats back on this unit.
            this.monsterSlot = pick;
            MonsterImages.loadMonster(pick);
            MapManager.spawnMonster(pick, 300, 208, GameCanvas2.camX, GameCanvas2.camX + GameCanvas2.panelW, GameCanvas2.camX, GameCanvas2.camX + GameCanvas2.panelW);
            MapManager.monsterSprites[0].setPosition(GameCanvas2.camX, GameCanvas2.camY);
            GameCanvas2.menuLocked = true;
            this.active = true;
        }
    }

    @Override
    public final boolean close() {
        this.leftTexts = null;
        this.rightTexts = null;
        this.rightWidths = null;
        this.leftWidths = null;
        this.xPositions = null;
        System.gc();
        return true;
    }

    @Override
    public final boolean update() {
        if (this.active) {
            GameCanvas2.drawBackgroundPart(0, 0, GameCanvas2.panelW, this.rowSpan + this.fontHeight);
            for (int row = 0; row < this.rowCount; ++row) {
                // Moves two pixels per frameStep unit each tick.
                this.xPositions[row] -= GameCanvas2.frameStep << 1;
                // A column fully off the left edge is placed after its predecessor, with row 0
                // following the last row, so the columns loop.
                if (this.xPositions[row] + CommonUtil.max(this.leftWidths[row], this.rightWidths[row]) < 0) {
                    final int prev = (row > 0) ? (row - 1) : (this.rowCount - 1);
                    this.xPositions[row] = this.xPositions[prev] + CommonUtil.max(this.leftWidths[prev], this.rightWidths[prev]) + 24;
                }
            }
            // HP and MP are refilled every tick while active.
            if (GameState.hp < GameState.maxHp) {
                GameState.restoreHp(GameState.maxHp);
            }
            if (GameState.mp < GameState.maxMp) {
                GameState.restoreMp(GameState.maxMp);
            }
            // State -1 on the first monster sprite ends the sequence and restores the saved stats.
            if (MapManager.monsterSprites[0].state == -1) {
                GameData.units[this.monsterSlot].hp = this.savedHp;
                GameData.units[this.monsterSlot].attack = this.savedAttack;
                GameData.units[this.monsterSlot].defense = this.savedDefense;
                GameData.units[this.monsterSlot].speed = this.savedSpeed;
                GameData.units[this.monsterSlot].expReward = this.savedLevel;
                GameCanvas2.menuLocked = false;
                this.active = false;
            }
        }
        // Always returns false, even while active.
        return false;
    }

    @Override
    public final boolean paint() {
        if (this.active) {
            GameCanvas2.graphics.setColor(0);
            for (int row = 0; row < this.rowCount; ++row) {
                // Columns still past the right edge are not drawn.
                if (this.xPositions[row] < GameCanvas2.panelW) {
                    GameCanvas2.graphics.drawString(this.leftTexts[row], GameCanvas2.originX + this.xPositions[row], GameCanvas2.originY, 20);
                    GameCanvas2.graphics.drawString(this.rightTexts[row], GameCanvas2.originX + this.xPositions[row], GameCanvas2.originY + this.rowSpan, 20);
                }
            }
            GameCanvas2.expandDirty(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, this.rowSpan + this.fontHeight);
        }
        return false;
    }
}
