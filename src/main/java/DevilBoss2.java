/*
 * Runs one boss fight as a per-update state machine. init() fixes the body rectangle, parks the
 * hand at its home point and leaves the boss inactive. startFight() fills stats and health,
 * activates the boss and picks the first attack. Each tick() moves the hand and beads, registers
 * their hit rectangles with setSlot() and ends with checkSlotTouch(). eraseSprites() and
 * drawSprites() then repaint those rectangles, which needs loadImages() to have run. Once health
 * reaches 0 the boss spends 31 more updates in attack type 2, then deactivates and calls
 * GameCanvas2.restoreSpeed() to pair with the saveSpeed() call in startFight().
 */
import javax.microedition.lcdui.Image;

/**
 * Boss with two alternating attacks: a hand slam aimed at the player and a three-bead spread.
 * Health starts at maxHealth and counts down in health.
 */
final class DevilBoss2 extends Boss {
    /**
     * Null until loadImages() runs; drawSprites() draws headImage and eyeImage only while eyesOpen
     * is set.
     */
    private Image headImage;
    private Image handImage;
    private Image beadImage;
    private Image eyeImage;
    /**
     * 0 is the hand slam and 1 the bead spread, both picked by chooseAttack(); 2 is set only by
     * tick() once health is 0 or less, and it runs the closing countdown.
     */
    private int attackType;
    /**
     * Updates spent in the current attack; chooseAttack() sets it back to 0, and attacks 0 and 1
     * launch at step 0.
     */
    private int attackTimer;
    /**
     * Negative while parked, 2 to 5 while falling and 0 to 1 while rising; drawSprites() uses the
     * second hand frame while the state is 4 or 5.
     */
    private int handState;
    private int handHomeX;
    private int handHomeY;
    private int handX;
    private int handY;
    private int handSpeedX;
    private int handSpeedY;
    private int handDamageBonus;
    private int[] beadActive;
    private int[] beadX;
    private int[] beadY;
    private int[] beadSpeedX;
    /**
     * Pixels each bead falls per update: 6, then 8 below half health and 10 below a quarter.
     */
    private int beadFallSpeed;
    /**
     * Nonzero for the first three updates of the bead attack; shows the eyes and head.
     */
    private int eyesOpen;
    /**
     * Added to the 30-update limit that ends attacks 0 and 1; it is 0, -5 or -10 by health tier.
     */
    private int cooldownOffset;

    DevilBoss2() {
        super();
    }

    public final boolean init(int maxHealth) {
        MapManager.forceReload = true;
        this.backdropName = "devil_back";
        this.mode = 121;
        this.anchor = 0;
        this.frameIndex = 0;
        this.width = 73;
        this.height = 58;
        this.srcX = 73;
        this.srcY = 0;
        this.altSrcX = 73;
        this.altSrcY = 24;
        // The body is centred on x 120 and shifted 10 right: with width 73, posX is 120 - 36 + 10
        // = 94.
        this.posX = 120 - (this.width >> 1) + 10;
        this.posY = 72;
        // A negative handState keeps the hand parked at home; tick() only moves it while the
        // state is 0 or more.
        this.handState = -1;
        // With posX 94, posY 72 and height 58, home is (124, 109); the fall and the rise in tick()
        // take the same number of steps, so the hand returns to this exact point.
        this.handHomeX = this.posX + 30;
        this.handHomeY = this.posY + this.height - 21;
        this.handX = this.handHomeX;
        this.handY = this.handHomeY;
        this.beadActive = new int[3];
        this.beadX = new int[3];
        this.beadY = new int[3];
        this.beadSpeedX = new int[3];

        for(int i = 0; i < 3; ++i) {
            this.beadActive[i] = 0;
        }

        this.eyesOpen = 0;
        this.cooldownOffset = 0;
        this.beadFallSpeed = 6;
        this.handDamageBonus = 0;
        this.maxHealth = maxHealth;
        // Slots 0 to 2 are the beads and slot 3 is the falling hand.
        this.allocSlots(4);
        // tick(), eraseSprites() and drawSprites() do nothing until startFight() sets active.
        this.active = false;
        GameCanvas2.resetFlag = 0;
        return true;
    }

    /**
     * The fourth argument is not read.
     */
    public final void startFight(int attackPower, int defense, int accuracy, int ignored) {
        GameCanvas2.saveSpeed(2, 0);
        MapManager.forceReload = true;
        this.attackPower = attackPower;
        this.defense = defense;
        this.accuracy = accuracy;
        this.health = this.maxHealth;
        this.active = true;
        // Picks attack 0 or 1 and zeroes attackTimer, so the first tick() launches it.
        this.chooseAttack();
    }

    public final boolean release() {
        // loadImages() must run again before drawSprites() draws them.
        this.headImage = null;
        this.handImage = null;
        this.beadImage = null;
        this.eyeImage = null;
        System.gc();
        return true;
    }

    public final boolean hitTest(int x, int y, int w, int h) {
        // Only x and y are used: a 16-by-16 box at (x, y) is tested against a body area from
        // posX+15 to posX+25 across and from posY+24 to posY+48 down.
        return CommonUtil.rangesOverlap(this.posX + 15, this.posX + 25, x, x + 16) && CommonUtil.rangesOverlap(this.posY + 24, this.posY + 48, y, y + 16);
    }

    public final void takeDamage(int damage) {
        // Health loses what GameCanvas2.rollDamage() returns for the raw damage, the global
        // GameState.accuracy and this boss's defense; the tier fields below are set from the raw
        // damage, not from the rolled amount.
        this.health -= GameCanvas2.rollDamage(damage, GameState.accuracy, this.defense);
        // The quarter test comes first so the harder tier wins. With maxHealth 200, health at 100 or
        // less adds half the hit's damage to the hand and gives a 26-update cycle; at 50 or less
        // it adds the full damage and gives a 21-update cycle.
        if (this.health <= this.maxHealth >> 2) {
            this.handDamageBonus = damage;
            this.beadFallSpeed = 10;
            this.cooldownOffset = -10;
        } else if (this.health <= this.maxHealth >> 1) {
            this.handDamageBonus = damage >> 1;
            this.beadFallSpeed = 8;
            this.cooldownOffset = -5;
        }
    }

    private void chooseAttack() {
        // Masking with 1 yields only 0 or 1, so attack 2 is reached only through the health check
        // in tick().
        this.attackType = CommonUtil.nextRandom() & 1;
        this.attackTimer = 0;
    }

    public final void tick() {
        if (this.active) {
            // Switches to the countdown only once. Beads are cleared at once, but the hand block
            // below still runs and brings a moving hand home.
            if (this.attackType != 2 && this.health <= 0) {
                this.attackType = 2;
                this.attackTimer = 0;

                for(int i = 0; i < 3; ++i) {
                    this.beadActive[i] = 0;
                }
            }

            // states 2..5 move the hand down, 0..1 bring it back up
            if (this.handState >= 0) {
                if (this.handState < 2) {
                    // Rising undoes the fall step by step. handY starts at 109 and falls 12 per
                    // update to 169, which takes 5 steps, before the state drops by 2. It then
                    // climbs the same 5 steps back to 109, so handX also ends exactly at home.
                    this.handX -= this.handSpeedX;
                    this.handY -= this.handSpeedY;
                    if (this.handY <= this.handHomeY) {
                        this.handState = -1;
                    }
                } else {
                    this.handX += this.handSpeedX;
                    this.handY += this.handSpeedY;
                    // Only the falling hand has a hitbox, valued at attackPower plus handDamageBonus.
                    this.setSlot(3, this.attackPower + this.handDamageBonus, this.handX, this.handY, 25, 21);
                    if (this.handY >= 160) {
                        // From 4 or 5 this gives 2 or 3, so the hand falls one more step to 181
                        // before turning; it then needs 6 rising steps and still ends at home.
                        this.handState -= 2;
                    }
                }
            }

            // Each active bead moves, re-registers its slot and is switched off once past y 184;
            // at fall speed 6 from y 107 that takes 13 updates.
            for(int i = 0; i < 3; ++i) {
                if (this.beadActive[i] > 0) {
                    this.beadX[i] += this.beadSpeedX[i];
                    this.beadY[i] += this.beadFallSpeed;
                    this.setSlot(i, this.attackPower, this.beadX[i], this.beadY[i], 11, 11);
                    if (this.beadY[i] > 184) {
                        this.beadActive[i] = 0;
                    }
                }
            }

            // The hand is aimed by the hero's position relative to posX. With posX 94, heroX below
            // 84 gives state 5 and x step -16, below 114 gives state 4 and -8, below 146 gives
            // state 3 and 0, and anything else gives state 2 and +8. Because this runs after the
            // hand block, the hand first moves on the next update.
            if (this.attackType == 0) {
                if (this.attackTimer == 0) {
                    if (GameCanvas2.heroX < this.posX - 10) {
                        this.handState = 5;
                        this.handSpeedX = -16;
                    } else if (GameCanvas2.heroX < this.posX + 20) {
                        this.handState = 4;
                        this.handSpeedX = -8;
                    } else if (GameCanvas2.heroX < this.posX + 52) {
                        this.handState = 3;
                        this.handSpeedX = 0;
                    } else {
                        this.handState = 2;
                        this.handSpeedX = 8;
                    }

                    this.handSpeedY = 12;
                }

                ++this.attackTimer;
                // An attack lasts 31 updates at full health, 26 below half and 21 below a quarter.
                // The longest hand trip is 12 updates, so the hand is home before another slam is
                // aimed.
                if (this.attackTimer > 30 + this.cooldownOffset) {
                    this.chooseAttack();
                }
            } else if (this.attackType == 1) {
                if (this.attackTimer == 0) {
                    this.eyesOpen = 1;

                    for(int i = 0; i < 3; ++i) {
                        this.beadActive[i] = 1;
                        this.beadX[i] = this.posX + 15;
                        this.beadY[i] = this.posY + 35;
                        // Horizontal steps of 8, 0 and -8 send the three beads right, straight
                        // down and left from one start point.
                        this.beadSpeedX[i] = 8 - (i << 3);
                    }
                } else if (this.attackTimer == 3) {
                    this.eyesOpen = 0;
                }

                ++this.attackTimer;
                if (this.attackTimer > 30 + this.cooldownOffset) {
                    this.chooseAttack();
                }
            } else if (this.attackType == 2) {
                // After 31 countdown updates the boss goes inactive, restores the speed saved in
                // startFight() and zeroes the script runner's waitFrames.
                ++this.attackTimer;
                if (this.attackTimer > 30) {
                    this.active = false;
                    GameCanvas2.restoreSpeed();
                    GameCanvas2.scriptRunner.waitFrames = 0;
                }
            }

            this.checkSlotTouch();
        }
    }

    public final void eraseSprites() {
        if (this.active) {
            if (this.eyesOpen > 0) {
                // One rectangle from posY+20 to posY+50 covers both eyes, drawn from posY+22 and
                // posY+23, and the head, drawn from posY+27 to posY+50.
                GameCanvas2.drawBackgroundPart(this.posX + 11 - GameCanvas2.camX, this.posY + 27 - GameCanvas2.camY - 7, 22, 30);
            }

            // The hand area is restored every frame, parked or not, because drawSprites() always
            // draws the hand.
            GameCanvas2.drawBackgroundPart(this.handX - GameCanvas2.camX, this.handY - GameCanvas2.camY, 25, 21);

            for(int i = 0; i < 3; ++i) {
                if (this.beadActive[i] > 0) {
                    GameCanvas2.drawBackgroundPart(this.beadX[i] - GameCanvas2.camX, this.beadY[i] - GameCanvas2.camY, 11, 11);
                }
            }

        }
    }

    public final void drawSprites() {
        if (this.active) {
            if (this.eyesOpen > 0) {
                GameCanvas2.drawImagePart(this.posX + 11 - GameCanvas2.camX, this.posY + 23 - GameCanvas2.camY, this.eyeImage, 0, 0, 7, 7);
                GameCanvas2.drawImagePart(this.posX + 22 - GameCanvas2.camX, this.posY + 22 - GameCanvas2.camY, this.eyeImage, 0, 0, 7, 7);
                GameCanvas2.drawImagePart(this.posX + 11 - GameCanvas2.camX, this.posY + 27 - GameCanvas2.camY, this.headImage, 0, 0, 22, 23);
            }

            // States 4 and 5 are the two left-moving aims, and they use the frame at x 26 in
            // handImage.
            if (this.handState >= 4) {
                GameCanvas2.drawImagePart(this.handX - GameCanvas2.camX, this.handY - GameCanvas2.camY, this.handImage, 26, 0, 25, 21);
            } else {
                GameCanvas2.drawImagePart(this.handX - GameCanvas2.camX, this.handY - GameCanvas2.camY, this.handImage, 0, 0, 25, 21);
            }

            for(int i = 0; i < 3; ++i) {
                if (this.beadActive[i] > 0) {
                    GameCanvas2.drawImagePart(this.beadX[i] - GameCanvas2.camX, this.beadY[i] - GameCanvas2.camY, this.beadImage, 0, 0, 11, 11);
                }
            }

        }
    }

    public final void loadImages() {
        this.headImage = ImageLoader.loadPngAsset("devil_head");
        this.handImage = ImageLoader.loadPngAsset("devil_hand");
        this.beadImage = ImageLoader.loadPngAsset("devil_bead");
        this.eyeImage = ImageLoader.loadPngAsset("devil_eye");
    }
}
