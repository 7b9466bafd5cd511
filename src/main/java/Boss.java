/*
 * Base for boss fights: it paints a tiled backdrop with the boss picture over it, and runs hit
 * slots that can hurt the player. A subclass sizes the slots with allocSlots and arms them with
 * setSlot. checkSlotTouch later clears armed slots in order until one of them hits. The other
 * hooks do nothing unless a subclass overrides them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class Boss extends Controller {
    protected int posX;
    protected int posY;
    protected int anchor;
    protected int frameIndex;
    protected int width;
    protected int height;
    protected int srcX;
    protected int srcY;
    protected int altSrcX;
    protected int altSrcY;
    protected int maxHealth;
    protected int health;
    public String backdropName;
    protected int attackPower;
    protected int defense;
    protected int accuracy;
    public int mode;
    private int slotCount;
    private int[] slotPower;
    private int[] slotX;
    private int[] slotY;
    private int[] slotW;
    private int[] slotH;

    public final void drawBackdrop(Image backdrop) {
        Graphics g = GameCanvas2.graphics;
        ClippedCanvas cc = GameCanvas2.clipCanvas;
        int x = GameCanvas2.viewX;
        int y = GameCanvas2.viewY;
        int w = GameCanvas2.viewW;
        int h = GameCanvas2.viewH;
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(x, y, w, h);

        int tileX = x;
        // Both counts round up so the tiles cover the view. For example, viewW 176 gives
        // (176+47)/48 = 4 columns, and viewH 208 gives (208-80+23)/24 = 6 rows of alt tiles below
        // the first row at y+80.
        int tilesX = (w + 47) / 48;
        int tilesY = (h - 80 + 23) / 24;
        for (int i = 0; i < tilesX; i++) {
            int tileY = y + 80;
            cc.drawRegion(tileX, tileY, backdrop, srcX, srcY, 48, 24);
            for (int j = 0; j < tilesY; j++) {
                tileY += 24;
                cc.drawRegion(tileX, tileY, backdrop, altSrcX, altSrcY, 48, 24);
            }

            tileX += 48;
        }

        // The boss picture is the width-by-height region at the backdrop image's origin. It is
        // drawn at its world position minus the camera.
        cc.drawRegion(x + posX - GameCanvas2.camX, y + posY - GameCanvas2.camY, backdrop, 0, 0, width, height);
    }

    public final int getValue(int index) {
        if (index == 0)
            return 240 - GameCanvas2.viewW >> 1;
        if (index == 1)
            return 72;
        return 0;
    }

    /**
     * Replaces every slot array, so any earlier slots are lost; setSlot indexes must stay below
     * count.
     */
    protected final void allocSlots(int count) {
        slotCount = count;
        slotPower = new int[count];
        slotX = new int[count];
        slotY = new int[count];
        slotW = new int[count];
        slotH = new int[count];
    }

    protected final void setSlot(int idx, int power, int x, int y, int w, int h) {
        // A positive power arms the slot until checkSlotTouch clears it.
        slotPower[idx] = power;
        slotX[idx] = x;
        slotY[idx] = y;
        slotW[idx] = w;
        slotH[idx] = h;
    }

    // Applies the first pending slot hit that overlaps the player.
    protected final void checkSlotTouch() {
        // A pending hit is cleared even when it misses, and the first hit ends the scan, so at
        // most one hit lands per call. The player box is 16 wide and reaches 30 up from heroY.
        for (int i = 0; i < slotCount; i++) {
            if (slotPower[i] > 0) {
                int power = slotPower[i];
                slotPower[i] = 0;
                if (GameCanvas2.canBeHit() && CommonUtil.rangesOverlap(GameCanvas2.heroX, GameCanvas2.heroX + 16, slotX[i], slotX[i] + slotW[i]) && CommonUtil.rangesOverlap(GameCanvas2.heroY - 30, GameCanvas2.heroY, slotY[i], slotY[i] + slotH[i])) {
                    // Damage is rolled from the slot power and the boss accuracy against the
                    // player's defense, then negated so restoreHp takes it off hp.
                    GameState.restoreHp(-GameCanvas2.rollDamage(power, accuracy, GameState.defense));
                    if (GameState.hp > 0)
                        GameCanvas2.startHurt();
                    else
                        GameCanvas2.startGhost();
                    return;
                }
            }
        }

    }

    public void eraseSprites() {}

    public boolean hitTest(int x, int y, int width, int height) {
        // By default nothing hits the boss unless a subclass overrides this.
        return false;
    }

    public void takeDamage(int damage) {}

    public abstract void loadImages();

    public void tick() {}

    public void drawSprites() {}
}
