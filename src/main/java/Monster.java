import javax.microedition.lcdui.Image;

/**
 * A monster on the map (MapManager.monsterSprites). state -1 marks a free slot, 0 dying, 1 hurt,
 * 2 rising, 3 walking, 4 and 5 the wind-up and the strike. x is the left edge of the width x
 * height box and y its bottom, in map pixels; screenX and screenY are the same corner in the
 * view. The frame tables are the unit's rows of MonsterImages; a sprite file holds six frames:
 * 0 standing, 1 and 3 the two steps (1 also the wind-up), 2 the strike, 4 hurt, 5 fading.
 */
final class Monster {
    public static Image effectImageA;
    public static Image effectImageB;

    public int walkFrameA;
    public int walkFrameB;
    public int hurtFrame;
    public int fadeFrame;
    public int unitId;
    public int flags;
    public int width;
    public int height;
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    public boolean facingLeft;
    public int frame;
    public int minX;
    public int maxX;
    public int pushMinX;
    public int pushMaxX;
    public int state;
    public int pushStep;
    public int timer;
    public int tick;
    public int stepDist0;
    public int stepTick1;
    public int stepDist1;
    public int stepTick2;
    public int stepDist2;
    public int stepTick3;
    public int stepDist3;
    public int cycleLength;
    public DamageDisplay damageDisplay;
    public boolean passive;
    public byte[] frameWidths;
    public byte[] frameHeights;
    public byte[] offsetLeftX;
    public byte[] offsetRightX;
    public byte[] offsetY;
    public int reach;
    public int riseStage;
    public int slowTimer;
    public int effectTimer;
    public int effectX;
    public int effectY;
    public int delay;
    public Shot lastShot;
    private int hp;

    public Monster() {
        damageDisplay = new DamageDisplay();
        state = -1;
    }

    /** Clears what a previous monster in this slot left behind. */
    public final void reset() {
        state = -1;
        tick = 0;
        pushStep = 0;
        riseStage = 0;
        slowTimer = 0;
        effectTimer = 0;
        delay = 0;
        damageDisplay.lifetime = 0;
        lastShot = null;
    }

    /**
     * Places a unit at x on the row y. It walks between minX and maxX and is pushed back no
     * further than pushMinX and pushMaxX.
     */
    public final void init(int unitId, int x, int y, int minX, int maxX, int pushMinX, int pushMaxX) {
        MonsterEntry unit = GameData.units[unitId];
        this.unitId = unitId;
        this.x = x;
        this.y = y;
        this.minX = minX;
        this.maxX = maxX;
        this.pushMinX = pushMinX;
        this.pushMaxX = pushMaxX;
        width = MonsterImages.monsterWidths[unitId];
        height = MonsterImages.monsterHeights[unitId];
        // loadMonster reads each frame's width, height, left x, right x and y offsets into these
        frameWidths = MonsterImages.frameWidths[unitId];
        frameHeights = MonsterImages.frameHeights[unitId];
        offsetLeftX = MonsterImages.offsetLeftX[unitId];
        offsetRightX = MonsterImages.offsetRightX[unitId];
        offsetY = MonsterImages.offsetY[unitId];
        walkFrameA = 1;
        walkFrameB = 3;
        hurtFrame = 4;
        fadeFrame = 5;
        reach = frameWidths[2];
        hp = unit.hp;
        // a step of speed px every 2 ticks
        stepDist0 = stepDist1 = stepDist2 = stepDist3 = unit.speed;
        stepTick1 = 2;
        stepTick2 = 4;
        stepTick3 = 6;
        cycleLength = 8;
        // The unit table holds no behaviour bits: every monster walks its range and chases the
        // hero once it has been hit.
        flags = 0x800;
        passive = true;
        frame = 0;
        nextAction(false, false);
    }

    /** The screen position for the camera; ScrollingText places its monster with it. */
    public final void setPosition(int camX, int camY) {
        updateScreenPos(camX, camY);
    }

    public final void updateScreenPos(int camX, int camY) {
        screenX = x - camX;
        screenY = y - camY;
    }

    /** Whether a living monster's box overlaps the w x h box at (x, y), all in map pixels. */
    public final boolean hitTest(int x, int y, int w, int h) {
        return state > 0 && CommonUtil.rangesOverlap(this.x, this.x + width, x, x + w) && CommonUtil.rangesOverlap(this.y - height, this.y, y, y + h);
    }

    /**
     * Takes a hit of damage from an attacker facing left or right. The unit's defense takes off
     * part of it in the same roll that contact damage uses, with the hero's accuracy as the shot
     * hit chance counts it (accuracy + 100); critical picks the red digits. A monster left with no
     * hp dies and gives its level as exp; otherwise it turns to the attacker and is pushed back,
     * and a shot with an effect (a stun) slows it and shows the effect images for that many
     * ticks.
     */
    public final void takeDamage(int damage, boolean critical, boolean attackerFacingLeft) {
        MonsterEntry unit = GameData.units[unitId];
        int dealt = GameCanvas2.rollDamage(damage, GameState.accuracy + 100, unit.defense);
        hp -= dealt;
        damageDisplay.show(x, y, width, height, dealt, critical);
        facingLeft = !attackerFacingLeft;
        passive = false;
        if (hp <= 0) {
            state = 0;
            // hurtFrame for 8 ticks, then fadeFrame for 8
            timer = 16;
            MusicPlayer.play(MonsterImages.sounds[unitId], 5);
            GameCanvas2.addExp(unit.expReward);
            return;
        }
        state = 1;
        pushStep = 0;
        timer = 8;
        if (lastShot != null && lastShot.effect > 0) {
            if (slowTimer <= 0) {
                // updateWorld halves these again when slowTimer runs out
                stepTick1 <<= 1;
                stepTick2 <<= 1;
                stepTick3 <<= 1;
                cycleLength <<= 1;
            }
            slowTimer = lastShot.effect;
            effectTimer = lastShot.effect;
            effectX = frameWidths[hurtFrame] - effectImageA.getWidth() >> 1;
            effectY = -effectImageA.getHeight();
        }
    }

    /** Shows the miss mark over the monster. */
    public final void miss() {
        damageDisplay.show(x, y, width, height, -1, true);
    }

    /** Whether the hero stands within this monster's walking range, level with it. */
    public final boolean seesHero() {
        return CommonUtil.rangesOverlap(minX, maxX + width, GameCanvas2.heroX, GameCanvas2.heroX + 16) && CommonUtil.rangesOverlap(y - height, y, GameCanvas2.heroY - 30, GameCanvas2.heroY);
    }

    /**
     * Walks again (state 3). chase turns toward the hero, or away from it with flee, for 60
     * ticks; otherwise the monster wanders a random way for 40 to 79 ticks, one time in three
     * after a pause of 20.
     */
    public final void nextAction(boolean chase, boolean flee) {
        state = 3;
        if (chase) {
            facingLeft = (x + (width >> 1) > GameCanvas2.heroX + 8) != flee;
            delay = 0;
            timer = 60;
        } else {
            facingLeft = (CommonUtil.nextRandom() & 1) == 0;
            delay = (CommonUtil.nextRandom() % 3 == 0) ? 20 : 0;
            timer = 40 + CommonUtil.nextRandom() % 40;
        }
    }
}
