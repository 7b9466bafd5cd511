import javax.microedition.lcdui.Image;

/**
 * A monster on the map (MapManager.monsterSprites). state -1 marks a free slot. Only the
 * members the callers use are declared; the methods are not written yet.
 */
final class Actor2 {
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
    public int[] frameWidths;
    public int[] frameHeights;
    public int[] offsetLeftX;
    public int[] offsetRightX;
    public int[] offsetY;
    public int reach;
    public int riseStage;
    public int slowTimer;
    public int effectTimer;
    public int effectX;
    public int effectY;
    public int delay;
    public Shot lastShot;

    public Actor2() {
    }

    public final void reset() {
    }

    public final void init(int unitId, int p1, int p2, int p3, int p4, int p5, int p6) {
    }

    public final void setPosition(int x, int y) {
    }

    public final void updateScreenPos(int camX, int camY) {
    }

    public final boolean hitTest(int x, int y, int w, int h) {
        return false;
    }

    public final void takeDamage(int damage, boolean flagA, boolean flagB) {
    }

    public final void miss() {
    }

    public final boolean seesHero() {
        return false;
    }

    public final void nextAction(boolean chase, boolean flag) {
    }
}
