import javax.microedition.lcdui.Image;

/**
 * Boss. init sets it up with the starting value in maxHealth, and startFight arms it
 * with health as the running value. tick advances one tick, and eraseSprites and drawSprites draw it. State 0
 * is a claw strike, 1 a three-way fire spread and 2 the defeat countdown.
 */
final class DragonBoss extends Boss {
   private Image headImage;
   private Image clawImage;
   private Image fireImage;
   private int state;
   private int stateTick;
   private int strikeDelay;
   private int clawDamageBonus;
   private int attackPhase;
   private int targetX;
   private int targetY;
   private int phaseTimer;
   private int[] fireActive;
   private int[] fireX;
   private int[] fireY;
   private int[] fireVx;
   private int fireVy;
   private int clawX;
   private int clawY;
   private int headVisible;
   private int timeBias;

   public final boolean init(int maxHealth) {
      MapManager.forceReload = true;
      this.backdropName = "dragon_back";
      this.mode = 100;
      this.anchor = 0;
      this.frameIndex = 0;
      this.width = 49;
      this.height = 57;
      super.srcX = 49;
      super.srcY = 0;
      this.altSrcX = 49;
      this.altSrcY = 24;
      // Centres the 49-wide body on x = 120, so posX = 120 - 24 = 96.
      super.posX = 120 - (this.width >> 1);
      super.posY = 72;
      this.attackPhase = 0;
      this.fireActive = new int[3];
      this.fireX = new int[3];
      this.fireY = new int[3];
      this.fireVx = new int[3];

      for (int i = 0; i < 3; ++i) {
         this.fireActive[i] = 0;
      }

      this.clawX = super.posX + 43;
      this.clawY = super.posY + 37;
      this.headVisible = 0;
      this.timeBias = 0;
      this.strikeDelay = 8;
      this.clawDamageBonus = 0;
      this.fireVy = 6;
      this.maxHealth = maxHealth;
      // Slots 0..2 belong to the fireballs and slot 3 to the claw strike.
      this.allocSlots(4);
      super.active = false;
      return true;
   }

   public final void startFight(int attackPower, int defense, int accuracy, int ignored) {
      GameCanvas2.saveSpeed(2, 0);
      MapManager.forceReload = true;
      this.attackPower = attackPower;
      this.defense = defense;
      this.accuracy = accuracy;
      this.health = this.maxHealth;
      super.active = true;
      this.chooseAttack();
   }

   public final boolean release() {
      // Dropping the references lets System.gc reclaim the images, so loadImages must run again before
      // drawSprites draws.
      this.headImage = null;
      this.clawImage = null;
      this.fireImage = null;
      System.gc();
      return true;
   }

   /**
    * width and height are ignored. A fixed 16x16 box at x, y is tested against the body area
    * posX+16..32, posY+24..48.
    */
   public final boolean hitTest(int x, int y, int width, int height) {
      return !CommonUtil.rangesOverlap(super.posX + 16, super.posX + 32, x, x + 16)
         ? false
         : CommonUtil.rangesOverlap(super.posY + 24, super.posY + 48, y, y + 16);
   }

   public final void takeDamage(int damage) {
      this.health = this.health - GameCanvas2.rollDamage(damage, GameState.accuracy, this.defense);
      // Below a quarter or half of the starting value the boss attacks harder and faster
      if (this.health <= this.maxHealth >> 2) {
         // Added to attackPower only for slot 3, so in the last stage each claw hit carries the whole
         // damage value.
         this.clawDamageBonus = damage;
         this.strikeDelay = 4;
         this.fireVy = 10;
         this.timeBias = -10;
      } else if (this.health <= this.maxHealth >> 1) {
         this.clawDamageBonus = damage >> 1;
         this.strikeDelay = 6;
         this.fireVy = 8;
         this.timeBias = -5;
      }
   }

   private void chooseAttack() {
      if ((CommonUtil.nextRandom() & 1) == 0) {
         this.state = 0;
      } else {
         this.state = 1;
      }

      this.stateTick = 0;
   }

   public final void tick() {
      if (super.active) {
         // Entered only once. Clearing attackPhase drops a claw strike still pending, and the
         // fireballs vanish at the same moment.
         if (this.state != 2 && this.health <= 0) {
            this.state = 2;
            this.stateTick = 0;
            this.attackPhase = 0;

            for (int i = 0; i < 3; ++i) {
               this.fireActive[i] = 0;
            }
         }

         // Timeline after the strike is armed. With strikeDelay 8, phase 2 comes at tick 8, phase
         // 3 at 10, and the hit at 12. With strikeDelay 4 these move to 4, 6 and 8. phaseTimer is
         // incremented after the checks, so the first pass sees 0.
         if (this.attackPhase > 0) {
            if (this.phaseTimer == this.strikeDelay) {
               this.attackPhase = 2;
            } else if (this.phaseTimer == this.strikeDelay + 2) {
               this.attackPhase = 3;
            } else if (this.phaseTimer == this.strikeDelay + 4) {
               this.attackPhase = 0;
               // The hit uses targetX and targetY as captured at stateTick 6, so a player who
               // moves away afterwards is missed.
               this.setSlot(3, this.attackPower + this.clawDamageBonus, this.targetX, this.targetY, 32, 64);
            }

            ++this.phaseTimer;
         }

         for (int i = 0; i < 3; ++i) {
            if (this.fireActive[i] > 0) {
               this.fireX[i] = this.fireX[i] + this.fireVx[i];
               this.fireY[i] = this.fireY[i] + this.fireVy;
               this.setSlot(i, this.attackPower, this.fireX[i], this.fireY[i], 10, 10);
               if (this.fireY[i] > 184) {
                  this.fireActive[i] = 0;
               }
            }
         }

         if (this.state == 0) {
            // The claw moves down 2 on ticks 0 and 1 and back up 2 on ticks 3 and 4, so clawY ends
            // where it started.
            if (this.stateTick == 0) {
               this.clawY += 2;
            } else if (this.stateTick == 1) {
               this.clawY += 2;
            } else if (this.stateTick == 3) {
               this.clawY -= 2;
            } else if (this.stateTick == 4) {
               this.clawY -= 2;
            } else if (this.stateTick == 6) {
               this.attackPhase = 1;
               this.targetX = GameCanvas2.heroX - 8;
               this.targetY = 120;
               this.phaseTimer = 0;
            }

            ++this.stateTick;
            // Runs 31 ticks normally, 26 at half and 21 at a quarter (timeBias -5 or -10).
            if (this.stateTick > 30 + this.timeBias) {
               this.chooseAttack();
            }
         } else if (this.state == 1) {
            if (this.stateTick == 0) {
               this.headVisible = 1;

               for (int i = 0; i < 3; ++i) {
                  this.fireActive[i] = 1;
                  this.fireX[i] = super.posX + 20;
                  this.fireY[i] = super.posY + 42;
                  // Horizontal steps are 8, 0 and -8, which makes a three-way fan.
                  this.fireVx[i] = 8 - (i << 3);
               }
            } else if (this.stateTick == 3) {
               this.headVisible = 0;
            }

            ++this.stateTick;
            if (this.stateTick > 30 + this.timeBias) {
               this.chooseAttack();
            }
         } else if (this.state == 2) {
            ++this.stateTick;
            // After 31 ticks the battle ends and the script's waitFrames is cleared.
            if (this.stateTick > 30) {
               super.active = false;
               GameCanvas2.restoreSpeed();
               GameCanvas2.scriptRunner.waitFrames = 0;
            }
         }

         this.checkSlotTouch();
      }
   }

   public final void eraseSprites() {
      if (super.active) {
         // Positions and sizes here must match the sprites drawn in drawSprites.
         GameCanvas2.drawBackgroundPart(this.clawX - GameCanvas2.camX, this.clawY - GameCanvas2.camY, 19, 20);
         if (this.headVisible > 0) {
            GameCanvas2.drawBackgroundPart(super.posX + 12 - GameCanvas2.camX, super.posY + 39 - GameCanvas2.camY, 25, 19);
         }

         for (int i = 0; i < 3; ++i) {
            if (this.fireActive[i] > 0) {
               GameCanvas2.drawBackgroundPart(
                  this.fireX[i] - GameCanvas2.camX, this.fireY[i] - GameCanvas2.camY, 10, 10
               );
            }
         }
      }
   }

   public final void drawSprites() {
      if (super.active) {
         GameCanvas2.drawImagePart(
            this.clawX - GameCanvas2.camX, this.clawY - GameCanvas2.camY, this.clawImage, 0, 0, 19, 20
         );
         if (this.headVisible > 0) {
            GameCanvas2.drawImagePart(
               super.posX + 12 - GameCanvas2.camX,
               super.posY + 39 - GameCanvas2.camY,
               this.headImage,
               0,
               0,
               25,
               19
            );
         }

         for (int i = 0; i < 3; ++i) {
            if (this.fireActive[i] > 0) {
               GameCanvas2.drawImagePart(
                  this.fireX[i] - GameCanvas2.camX,
                  this.fireY[i] - GameCanvas2.camY,
                  this.fireImage,
                  0,
                  0,
                  10,
                  10
               );
            }
         }
      }
   }

   public final void loadImages() {
      // Collecting first frees room before three images are decoded.
      System.gc();
      this.headImage = ImageLoader.loadPngAsset("dragon_head");
      this.clawImage = ImageLoader.loadPngAsset("dragon_claw");
      this.fireImage = ImageLoader.loadPngAsset("dragon_fire");
   }
}
