/*
 * Runs one boss fight updated once per tick(). The tail attack rises from the floor and steps
 * toward the hero. The head attack raises the head, launches three fireballs and lowers it again.
 * Fireballs use slots 0 to 2 and the tail uses slot 3, all checked by checkSlotTouch() at the end
 * of each update. hitTest() refuses while the head is down, so only the head attack exposes the
 * boss. takeDamage() speeds both attacks up by health tier, and health at 0 starts a 31-update
 * countdown that deactivates the boss.
 */
import javax.microedition.lcdui.Image;

final class TurtleBoss extends Boss {
    private Image headImage;
    private Image snakeImage;
    private Image fireImage;
    private Image tailImage;
    private int attackType;
    private int attackTimer;
    /**
     * Nonzero from the start of a tail attack until its update 33; draws the snake.
     */
    private int snakeVisible;
    /**
     * Tail animation counter: values 1 to 3 show a frame, while 0 and -1 hide the tail.
     */
    private int tailFrame;
    private int tailDamageBonus;
    private int[] fireActive;
    private int[] fireX;
    private int[] fireY;
    private int[] fireSpeedX;
    private int fireFallSpeed;
    /**
     * 0 is hidden and not hittable, 1 is raised, and 2 is drawn 2 pixels lower.
     */
    private int headState;
    private int tailX;
    private int cooldownOffset;
    /**
     * Pixels the tail shifts toward the hero after each sweep: 15, then 16 below half health and
     * 17 below a quarter.
     */
    private int tailStep;

    TurtleBoss() {
        super();
    }

    public final boolean init(int maxHealth) {
        MapManager.forceReload = true;
        this.backdropName = "turtle_back";
        this.mode = 130;
        this.anchor = 0;
        this.frameIndex = 0;
        this.width = 74;
        this.height = 45;
        this.srcX = 74;
        this.srcY = 0;
        this.altSrcX = 74;
        this.altSrcY = 24;
        // With width 74, posX is 120 - 37 - 7 = 76.
        this.posX = 120 - (this.width >> 1) - 7;
        this.posY = 72;
        this.fireActive = new int[3];
        this.fireX = new int[3];
        this.fireY = new int[3];
        this.fireSpeedX = new int[3];

        for(int i = 0; i < 3; ++i) {
            this.fireActive[i] = 0;
        }

        this.headState = 0;
        this.snakeVisible = 0;
        this.tailFrame = 0;
        this.cooldownOffset = 0;
        this.tailDamageBonus = 0;
        this.fireFallSpeed = 8;
        this.tailStep = 15;
        this.maxHealth = maxHealth;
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
        this.snakeImage = null;
        this.fireImage = null;
        this.tailImage = null;
        return true;
    }

    public final boolean hitTest(int x, int y, int w, int h) {
        // Only x and y matter: the 16-by-16 box at (x, y) is tested against an area from posX+32
        // to posX+46 across and from posY+24 to posY+48 down.
        return this.headState == 0 ? false : CommonUtil.rangesOverlap(this.posX + 32, this.posX + 46, x, x + 16) && CommonUtil.rangesOverlap(this.posY + 24, this.posY + 48, y, y + 16);
    }

    public final void takeDamage(int damage) {
        this.health -= GameCanvas2.rollDamage(damage, GameState.accuracy, this.defense);
        // Tiers use the raw damage as the tail bonus: the full hit below a quarter and half of it
        // below half health.
        if (this.health <= this.maxHealth >> 2) {
            this.tailDamageBonus = damage;
            this.fireFallSpeed = 12;
            this.tailStep = 17;
            this.cooldownOffset = -10;
        } else if (this.health <= this.maxHealth >> 1) {
            this.tailDamageBonus = damage >> 1;
            this.fireFallSpeed = 10;
            this.tailStep = 16;
            this.cooldownOffset = -5;
        }
    }

    private void chooseAttack() {
        this.attackType = CommonUtil.nextRandom() & 1;
        this.attackTimer = 0;
    }

    public final void tick() {
        if (this.active) {
            // Switches to the countdown only once. Fireballs already in flight keep moving, and
            // the head and tail keep their current state.
            if (this.attackType != 2 && this.health <= 0) {
                this.attackType = 2;
                this.attackTimer = 0;
            }

            for(int i = 0; i < 3; ++i) {
                if (this.fireActive[i] > 0) {
                    this.fireX[i] += this.fireSpeedX[i];
                    this.fireY[i] += this.fireFallSpeed;
                    // Fireballs are 13 pixels square and are switched off once past y 184; at
                    // speed 8 from y 92 that takes 12 updates.
                    this.setSlot(i, this.attackPower, this.fireX[i], this.fireY[i], 13, 13);
                    if (this.fireY[i] > 184) {
                        this.fireActive[i] = 0;
                    }
                }
            }

            switch(this.attackType) {
                case 0:
                    if (this.attackTimer == 0) {
                        this.snakeVisible = 1;
                        // The tail starts under the hero's x at launch and after that moves only
                        // by the steps below.
                        this.tailX = GameCanvas2.heroX;
                    } else if (this.attackTimer > 7 && this.attackTimer <= 30) {
                        // On even updates from 8 to 30, tailFrame counts 1, 2, 3 and then goes to
                        // -1 as the tail steps. Starting from 0, the tail steps at updates 14 and
                        // 24, and tailFrame is 2 by update 30.
                        if (this.attackTimer % 2 == 0) {
                            ++this.tailFrame;
                            // after each sweep the tail steps toward the player
                            if (this.tailFrame > 3) {
                                this.tailFrame = -1;
                                // An equal x counts as not right of the hero, so the tail steps
                                // right.
                                if (this.tailX > GameCanvas2.heroX) {
                                    this.tailX -= this.tailStep;
                                } else {
                                    this.tailX += this.tailStep;
                                }
                            }

                            // The slot is refreshed on every even update, including those where
                            // tailFrame is 0 or -1 and drawSprites() shows no tail.
                            this.setSlot(3, this.attackPower + this.tailDamageBonus, this.tailX - 8, this.posY + 80, 22, 38);
                        }
                    } else if (this.attackTimer == 33) {
                        // This reset depends on the cycle reaching update 33; the cycle lasts 46,
                        // 41 or 36 updates by health tier.
                        this.tailFrame = 0;
                        this.snakeVisible = 0;
                    }

                    ++this.attackTimer;
                    if (this.attackTimer > 45 + this.cooldownOffset) {
                        this.chooseAttack();
                    }
                    break;
                case 1:
                    // The head rises at frame 0, takes its lowered pose at 2, fires at 3, lowers
                    // again at 14 and hides at 19. chooseAttack() leaves headState alone, so the
                    // cycle (at least 21 updates) must reach frame 19.
                    switch(this.attackTimer) {
                        case 0:
                            this.headState = 1;
                            break;
                        case 2:
                            this.headState = 2;
                            break;
                        case 3:
                            for(int i = 0; i < 3; ++i) {
                                this.fireActive[i] = 1;
                                this.fireX[i] = this.posX + 34;
                                this.fireY[i] = this.posY + 20;
                                // Steps of 8, 0 and -8 fan the fireballs right, down and left from
                                // (posX+34, posY+20).
                                this.fireSpeedX[i] = 8 - (i << 3);
                            }
                            break;
                        case 14:
                            this.headState = 1;
                            break;
                        case 19:
                            this.headState = 0;
                            break;
                        default:
                            break;
                    }

                    ++this.attackTimer;
                    if (this.attackTimer > 30 + this.cooldownOffset) {
                        this.chooseAttack();
                    }
                    break;
                case 2:
                    ++this.attackTimer;
                    // After 31 countdown updates the boss deactivates, restores the speed saved in
                    // startFight() and zeroes the script runner's waitFrames.
                    if (this.attackTimer > 30) {
                        this.active = false;
                        GameCanvas2.restoreSpeed();
                        GameCanvas2.scriptRunner.waitFrames = 0;
                    }
                    break;
                default:
                    break;
            }

            this.checkSlotTouch();
        }
    }

    public final void eraseSprites() {
        if (this.active) {
            if (this.headState > 0) {
                GameCanvas2.drawBackgroundPart(this.posX + 28 - GameCanvas2.camX, this.posY + 8 - GameCanvas2.camY, 25, 24);
            }

            if (this.snakeVisible > 0) {
                GameCanvas2.drawBackgroundPart(this.posX + 11 - GameCanvas2.camX, this.posY + 24 - GameCanvas2.camY, 19, 20);
            }

            // The tail area is restored only while tailFrame is positive, the same test
            // drawSprites() uses.
            if (this.tailFrame > 0) {
                GameCanvas2.drawBackgroundPart(this.tailX - 8 - GameCanvas2.camX, 146 - GameCanvas2.camY, 22, 38);
            }

            for(int i = 0; i < 3; ++i) {
                if (this.fireActive[i] > 0) {
                    GameCanvas2.drawBackgroundPart(this.fireX[i] - GameCanvas2.camX, this.fireY[i] - GameCanvas2.camY, 13, 13);
                }
            }

        }
    }

    public final void drawSprites() {
        if (this.active) {
            int headOffset = 0;
            if (this.headState > 0) {
                if (this.headState == 2) {
                    headOffset = 2;
                }

                GameCanvas2.drawImagePart(this.posX + 28 - GameCanvas2.camX, this.posY + 8 - GameCanvas2.camY + headOffset, this.headImage, 0, 0, 25, 24);
            }

            if (this.snakeVisible > 0) {
                GameCanvas2.drawImagePart(this.posX + 11 - GameCanvas2.camX, this.posY + 24 - GameCanvas2.camY, this.snakeImage, 0, 0, 19, 20);
            }

            if (this.tailFrame > 0) {
                // Frames 1 and 3 use the tail image at x 0, and frame 2 uses the one at x 22.
                GameCanvas2.drawImagePart(this.tailX - 8 - GameCanvas2.camX, 146 - GameCanvas2.camY, this.tailImage, (this.tailFrame - 1) % 2 * 22, 0, 22, 38);
            }

            for(int i = 0; i < 3; ++i) {
                if (this.fireActive[i] > 0) {
                    GameCanvas2.drawImagePart(this.fireX[i] - GameCanvas2.camX, this.fireY[i] - GameCanvas2.camY, this.fireImage, 0, 0, 13, 13);
                }
            }

        }
    }

    public final void loadImages() {
        this.headImage = ImageLoader.loadPngAsset("turtle_head");
        this.snakeImage = ImageLoader.loadPngAsset("turtle_snake");
        this.fireImage = ImageLoader.loadPngAsset("turtle_fire");
        this.tailImage = ImageLoader.loadPngAsset("turtle_tail");
    }
}
