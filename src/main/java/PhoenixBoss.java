/*
 * Runs one boss fight as a per-update state machine. startFight() fills stats and health and picks
 * an attack. Each tick() then moves feathers and fireballs, registers their hit rectangles and
 * calls checkSlotTouch(). A ball attack steps one ball through its lit and shining states and
 * drops feathers from it, while the fire attack shows the head briefly and launches three
 * fireballs. hitTest() counts only lit balls, so the boss can be hit only during a ball attack;
 * eraseSprites() and drawSprites() repaint what tick() moved, using images from loadImages().
 */
import javax.microedition.lcdui.Image;

/**
 * Boss with three balls that light up and drop feathers, and a head that throws a three-way fire
 * spread. Health counts down in health from maxHealth.
 */
final class PhoenixBoss extends Boss {
    private Image headImage;
    private Image fireImage;
    private Image featherImage;
    private Image ballImage;
    private Image shineImage;
    private int attackType;
    private int attackTimer;
    /**
     * Index of the ball used by the current ball attack; it is 3 when the fire attack was picked.
     */
    private int ballIndex;
    /**
     * Per ball: 0 is dim and not hittable, 1 is lit, and 2 and 3 are lit with one of two shine
     * frames.
     */
    private int[] ballState;
    private int[] ballX;
    private int[] ballY;
    private int[] featherActive;
    private int[] featherX;
    private int[] featherY;
    /**
     * Feathers spawned per ball attack, which also sets the width of their shared hitbox: 1, then
     * 2 below half health and 3 below a quarter.
     */
    private int featherCount;
    private int featherDamageBonus;
    /**
     * Spawn offsets from the ball for feathers 0, 1 and 2: the second and third sit 12 pixels to
     * either side and 4 and 8 pixels higher than the first.
     */
    private int[] featherOffsetX = new int[]{0, -12, 12};
    private int[] featherOffsetY = new int[]{0, -4, -8};
    private int[] fireActive;
    private int[] fireX;
    private int[] fireY;
    private int[] fireSpeedX;
    private int fireFallSpeed;
    /**
     * Nonzero for the first three updates of the fire attack; shows the head.
     */
    private int headVisible;
    private int cooldownOffset;

    PhoenixBoss() {
        super();
    }

    public final boolean init(int maxHealth) {
        MapManager.forceReload = true;
        this.backdropName = "phnx_back";
        this.mode = 120;
        this.anchor = 0;
        this.frameIndex = 0;
        this.width = 120;
        this.height = 46;
        this.srcX = 0;
        this.srcY = 46;
        this.altSrcX = 48;
        this.altSrcY = 46;
        // With width 120, posX is 120 - 60 - 4 = 56, which puts the balls at (64, 78), (154, 78)
        // and (108, 112).
        this.posX = 120 - (this.width >> 1) - 4;
        this.posY = 72;
        this.ballState = new int[3];
        this.ballX = new int[3];
        this.ballY = new int[3];
        this.ballX[0] = this.posX + 8;
        this.ballY[0] = this.posY + 6;
        this.ballX[1] = this.posX + 98;
        this.ballY[1] = this.posY + 6;
        this.ballX[2] = this.posX + 52;
        this.ballY[2] = this.posY + 40;
        this.featherDamageBonus = 0;
        this.featherActive = new int[3];
        this.featherX = new int[3];
        this.featherY = new int[3];
        this.fireActive = new int[3];
        this.fireX = new int[3];
        this.fireY = new int[3];
        this.fireSpeedX = new int[3];
        this.featherCount = 1;
        this.fireFallSpeed = 6;
        this.maxHealth = maxHealth;
        this.cooldownOffset = 0;
        // Slots 0 to 2 hold the fireballs and slot 3 holds the combined feather hitbox.
        this.allocSlots(4);
        this.active = false;
        return true;
    }

    public final void startFight(int attackPower, int defense, int accuracy, int ignored) {
        GameCanvas2.saveSpeed(2, 0);
        MapManager.forceReload = true;
        this.attackPower = attackPower;
        this.defense = defense;
        this.accuracy = accuracy;
        this.health = this.maxHealth;
        this.active = true;
        this.chooseAttack();
    }

    /**
     * loadImages() must run again before drawSprites() draws them.
     */
    public final boolean release() {
        this.headImage = null;
        this.fireImage = null;
        this.featherImage = null;
        this.ballImage = null;
        this.shineImage = null;
        return true;
    }

    public final boolean hitTest(int x, int y, int w, int h) {
        for(int i = 0; i < 3; ++i) {
            // w and h are ignored. The 16-by-16 box at (x, y) is tested against an area from ballX
            // to ballX+16 across and from ballY+16 to ballY+32 down, and only for balls whose
            // state is not 0.
            if (this.ballState[i] != 0 && CommonUtil.rangesOverlap(this.ballX[i], this.ballX[i] + 16, x, x + 16) && CommonUtil.rangesOverlap(this.ballY[i] + 16, this.ballY[i] + 32, y, y + 16)) {
                return true;
            }
        }

        return false;
    }

    public final void takeDamage(int damage) {
        this.health -= GameCanvas2.rollDamage(damage, GameState.accuracy, this.defense);
        // Tiers use the raw damage: below a quarter the feathers carry the full hit as a bonus and
        // three spawn, and below half they carry half the hit and two spawn.
        if (this.health <= this.maxHealth >> 2) {
            this.featherDamageBonus = damage;
            this.featherCount = 3;
            this.fireFallSpeed = 10;
            this.cooldownOffset = -10;
        } else if (this.health <= this.maxHealth >> 1) {
            this.featherDamageBonus = damage >> 1;
            this.featherCount = 2;
            this.fireFallSpeed = 8;
            this.cooldownOffset = -5;
        }
    }

    private void chooseAttack() {
        // indices 0..2 pick a ball to light up, 3 selects the fire attack
        this.ballIndex = CommonUtil.nextRandom() & 3;
        if (this.ballIndex < 3) {
            this.attackType = 0;
        } else {
            this.attackType = 1;
        }

        this.attackTimer = 0;
    }

    public final void tick() {
        if (this.active) {
            // Death clears every ball, feather and fireball and hides the head, so only dim balls
            // are drawn during the countdown.
            if (this.attackType != 2 && this.health <= 0) {
                this.attackType = 2;
                this.attackTimer = 0;
                this.headVisible = 0;

                int i;
                for(i = 0; i < 3; ++i) {
                    this.ballState[i] = 0;
                }

                for(i = 0; i < 3; ++i) {
                    this.featherActive[i] = 0;
                }

                for(i = 0; i < 3; ++i) {
                    this.fireActive[i] = 0;
                }
            }

            for(int i = 0; i < 3; ++i) {
                if (this.featherActive[i] > 0) {
                    this.featherY[i] += 12;
                    // one hitbox covering all falling feathers
                    this.setSlot(3, this.attackPower + this.featherDamageBonus, this.featherX[0] - (this.featherCount - 1 << 2), this.featherY[0], this.featherCount << 3, 16);
                    // Feathers fall 12 per update; one spawned from a top ball at y 77 is switched
                    // off after 9 updates, at y 185.
                    if (this.featherY[i] > 184) {
                        this.featherActive[i] = 0;
                    }
                }
            }

            for(int i = 0; i < 3; ++i) {
                if (this.fireActive[i] > 0) {
                    this.fireX[i] += this.fireSpeedX[i];
                    this.fireY[i] += this.fireFallSpeed;
                    this.setSlot(i, this.attackPower, this.fireX[i], this.fireY[i], 11, 11);
                    if (this.fireY[i] > 184) {
                        this.fireActive[i] = 0;
                    }
                }
            }

            // Ball timeline by attackTimer: 1 lights the ball, 2 and 3 show the two shine frames,
            // and 4 returns it to plain lit and spawns the feathers. It stays lit from 5 to 24 and
            // is dimmed from 25 on.
            if (this.attackType == 0) {
                if (this.attackTimer == 0) {
                    this.ballState[this.ballIndex] = 0;
                } else if (this.attackTimer == 1) {
                    this.ballState[this.ballIndex] = 1;
                } else if (this.attackTimer == 2) {
                    this.ballState[this.ballIndex] = 2;
                } else if (this.attackTimer == 3) {
                    this.ballState[this.ballIndex] = 3;
                } else if (this.attackTimer == 4) {
                    this.ballState[this.ballIndex] = 1;

                    // Only the first featherCount feathers spawn, using the count at this moment.
                    for(int i = 0; i < this.featherCount; ++i) {
                        this.featherActive[i] = 1;
                        this.featherX[i] = this.ballX[this.ballIndex] + 1 + this.featherOffsetX[i];
                        this.featherY[i] = this.ballY[this.ballIndex] - 1 + this.featherOffsetY[i];
                    }
                } else if (this.attackTimer < 25) {
                    this.ballState[this.ballIndex] = 1;
                } else {
                    this.ballState[this.ballIndex] = 0;
                }

                ++this.attackTimer;
                // A ball attack lasts 38 updates, 33 below half health and 28 below a quarter.
                // Each of these reaches timer 25, so the ball is dim again before the next attack
                // is chosen.
                if (this.attackTimer > 37 + this.cooldownOffset) {
                    this.chooseAttack();
                }
            } else if (this.attackType == 1) {
                if (this.attackTimer == 0) {
                    this.headVisible = 1;

                    for(int i = 0; i < 3; ++i) {
                        this.fireActive[i] = 1;
                        this.fireX[i] = this.posX + 55;
                        this.fireY[i] = this.posY + 30;
                        // Steps of 8, 0 and -8 send the three fireballs right, down and left from
                        // (posX+55, posY+30).
                        this.fireSpeedX[i] = 8 - (i << 3);
                    }
                } else if (this.attackTimer == 3) {
                    this.headVisible = 0;
                }

                ++this.attackTimer;
                if (this.attackTimer > 30 + this.cooldownOffset) {
                    this.chooseAttack();
                }
            } else if (this.attackType == 2) {
                ++this.attackTimer;
                // After 31 countdown updates the boss deactivates, restores the speed saved in
                // startFight() and zeroes the script runner's waitFrames.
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
            if (this.headVisible > 0) {
                GameCanvas2.drawBackgroundPart(this.posX + 48 - GameCanvas2.camX, this.posY - GameCanvas2.camY, 24, 39);
            }

            for(int i = 0; i < 3; ++i) {
                // ballState is only ever set to 0 to 3, so all three balls are restored every
                // frame, matching drawSprites(), which draws every ball.
                if (this.ballState[i] >= 0) {
                    GameCanvas2.drawBackgroundPart(this.ballX[i] - GameCanvas2.camX, this.ballY[i] - GameCanvas2.camY, 16, 16);
                }
            }

            for(int i = 0; i < 3; ++i) {
                if (this.featherActive[i] > 0) {
                    GameCanvas2.drawBackgroundPart(this.featherX[i] - GameCanvas2.camX, this.featherY[i] - GameCanvas2.camY, 13, 18);
                }
            }

            for(int i = 0; i < 3; ++i) {
                if (this.fireActive[i] > 0) {
                    GameCanvas2.drawBackgroundPart(this.fireX[i] - GameCanvas2.camX, this.fireY[i] - GameCanvas2.camY, 11, 11);
                }
            }

        }
    }

    public final void drawSprites() {
        if (this.active) {
            if (this.headVisible > 0) {
                GameCanvas2.drawImagePart(this.posX + 48 - GameCanvas2.camX, this.posY - GameCanvas2.camY, this.headImage, 0, 0, 24, 39);
            }

            for(int i = 0; i < 3; ++i) {
                int state;
                // State 0 uses the dim frame at x 16 of ballImage. Any positive state uses the lit
                // frame at x 0, with a shine frame laid over it for states 2 and 3.
                if ((state = this.ballState[i]) == 0) {
                    GameCanvas2.drawImagePart(this.ballX[i] - GameCanvas2.camX, this.ballY[i] - GameCanvas2.camY, this.ballImage, 16, 0, 16, 16);
                } else if (state > 0) {
                    GameCanvas2.drawImagePart(this.ballX[i] - GameCanvas2.camX, this.ballY[i] - GameCanvas2.camY, this.ballImage, 0, 0, 16, 16);
                    if (state == 2) {
                        GameCanvas2.drawImagePart(this.ballX[i] - GameCanvas2.camX + 2, this.ballY[i] - GameCanvas2.camY + 1, this.shineImage, 12, 0, 12, 14);
                    } else if (state == 3) {
                        GameCanvas2.drawImagePart(this.ballX[i] - GameCanvas2.camX + 2, this.ballY[i] - GameCanvas2.camY + 1, this.shineImage, 0, 0, 12, 14);
                    }
                }
            }

            for(int i = 0; i < 3; ++i) {
                if (this.featherActive[i] > 0) {
                    GameCanvas2.drawImagePart(this.featherX[i] - GameCanvas2.camX, this.featherY[i] - GameCanvas2.camY, this.featherImage, 0, 0, 13, 18);
                }
            }

            for(int i = 0; i < 3; ++i) {
                if (this.fireActive[i] > 0) {
                    GameCanvas2.drawImagePart(this.fireX[i] - GameCanvas2.camX, this.fireY[i] - GameCanvas2.camY, this.fireImage, 0, 0, 11, 11);
                }
            }

        }
    }

    public final void loadImages() {
        this.headImage = ImageLoader.loadPngAsset("phnx_head");
        this.fireImage = ImageLoader.loadPngAsset("phnx_fire");
        this.featherImage = ImageLoader.loadPngAsset("phnx_feather");
        this.ballImage = ImageLoader.loadPngAsset("phnx_ball");
        this.shineImage = ImageLoader.loadPngAsset("phnx_shine");
    }
}
