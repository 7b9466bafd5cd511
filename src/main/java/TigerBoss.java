/*
 * Runs the tiger boss fight. tick moves two claws and up to three fireballs and steps a random
 * attack state, eraseSprites restores the background under the last frame's sprites, and
 * drawSprites paints head, claws and fire. Each claw slams down from its home beside the body and
 * climbs back, reporting hits through slot 3 (left) or slot 4 (right). Fireballs use slots 0 to 2,
 * and checkSlotTouch tests all of them at the end of each tick. takeDamage raises fire speed, the
 * claw bonus and the attack tempo at half and quarter health.
 */
import javax.microedition.lcdui.Image;

/**
 * Boss with two claws that slam downwards, a three-way fire spread (state 1) and a defeat
 * countdown (state 2). The method roles match DragonBoss.
 */
final class TigerBoss extends Boss {
   private Image headImage;
   private Image clawLeftImage;
   private Image clawRightImage;
   private Image fireImage;
   private int state;
   private int stateTick;
   /**
    * -1 means idle at home, 3 to 5 striking and 0 to 2 returning. The value also selects the
    * 26-pixel frame column of the claw image, and the return value is the strike value minus 3.
    */
   private int leftClawPhase;
   /**
    * With posX 89 the home is at (63, 96): 26 pixels left of the body and 35 above its bottom.
    */
   private int leftClawHomeX;
   private int leftClawHomeY;
   private int leftClawX;
   private int leftClawY;
   /**
    * Step per tick while striking; returning subtracts the same step, so the claw retraces its
    * path.
    */
   private int leftClawDx;
   private int leftClawDy;
   /**
    * Mirror of the left claw, homed at (152, 96) against the body's right edge; its sideways steps
    * are negative.
    */
   private int rightClawPhase;
   private int rightClawHomeX;
   private int rightClawHomeY;
   private int rightClawX;
   private int rightClawY;
   private int rightClawDx;
   private int rightClawDy;
   private int clawDamageBonus;
   private int[] fireActive;
   private int[] fireX;
   private int[] fireY;
   private int[] fireVx;
   /**
    * Fall speed shared by all fireballs: 6, then 8 at half health and 10 at a quarter.
    */
   private int fireVy;
   /**
    * 1 for the first three ticks of a fire spread; erase and draw show the head only then.
    */
   private int headVisible;
   /**
    * Added to 30 to end each attack, so attacks last 31, 26 or 21 ticks.
    */
   private int timeBias;

   /**
    * posX = 120 - (63 >> 1) = 89 and posY 72 fix both claw homes. The boss stays inactive until
    * startFight, and both claws start idle.
    */
   public final boolean init(int maxHealth) {
      MapManager.forceReload = true;
      this.backdropName = "tiger_back";
      this.mode = 120;
      this.anchor = 0;
      this.frameIndex = 0;
      this.width = 63;
      this.height = 59;
      super.srcX = 63;
      super.srcY = 0;
      this.altSrcX = 63;
      this.altSrcY = 24;
      super.posX = 120 - (this.width >> 1);
      super.posY = 72;
      this.leftClawPhase = -1;
      this.leftClawHomeX = super.posX - 26;
      this.leftClawHomeY = super.posY + this.height - 35;
      this.leftClawX = this.leftClawHomeX;
      this.leftClawY = this.leftClawHomeY;
      this.rightClawPhase = -1;
      this.rightClawHomeX = super.posX + this.width;
      this.rightClawHomeY = this.leftClawHomeY;
      this.rightClawX = this.rightClawHomeX;
      this.rightClawY = this.rightClawHomeY;
      this.fireActive = new int[3];
      this.fireX = new int[3];
      this.fireY = new int[3];
      this.fireVx = new int[3];

      for (int i = 0; i < 3; ++i) {
         this.fireActive[i] = 0;
      }

      this.headVisible = 0;
      this.timeBias = 0;
      this.fireVy = 6;
      this.clawDamageBonus = 0;
      this.maxHealth = maxHealth;
      // Slots 0 to 2 are for fire, 3 for the left claw and 4 for the right claw.
      this.allocSlots(5);
      super.active = false;
      return true;
   }

   /**
    * Accuracy comes from the caller here. The speed saved here is restored when the defeat
    * countdown ends in tick.
    */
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
      System.gc();
      return true;
   }

   /**
    * Only x and y of the probe are read. With posX 89, a 16 by 16 box at (x, y) hits when it
    * overlaps x 105..121 and y 96..120.
    */
   public final boolean hitTest(int x, int y, int width, int height) {
      return !CommonUtil.rangesOverlap(super.posX + 16, super.posX + 32, x, x + 16)
         ? false
         : CommonUtil.rangesOverlap(super.posY + 24, super.posY + 48, y, y + 16);
   }

   /**
    * Health falls by the rolled damage, but the claw bonus is taken from the raw damage argument.
    * With maxHealth 200, health 100 or less gives the claws half the raw damage, and 50 or less
    * the full raw damage.
    */
   public final void takeDamage(int damage) {
      this.health = this.health - GameCanvas2.rollDamage(damage, GameState.accuracy, this.defense);
      if (this.health <= this.maxHealth >> 2) {
         // Both claws share clawDamageBonus as their bonus, and unlike the dragon no timing frame changes
         // here.
         this.clawDamageBonus = damage;
         this.fireVy = 10;
         this.timeBias = -10;
      } else if (this.health <= this.maxHealth >> 1) {
         this.clawDamageBonus = damage >> 1;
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
         // On defeat both claws stop where they are and are drawn with frame 0, and all fire
         // stops.
         if (this.state != 2 && this.health <= 0) {
            this.state = 2;
            this.stateTick = 0;
            this.leftClawPhase = -1;
            this.rightClawPhase = -1;

            for (int i = 0; i < 3; ++i) {
               this.fireActive[i] = 0;
            }
         }

         // Phases 3..5 strike downwards; 0..2 pull the claw back home
         if (this.leftClawPhase >= 0) {
            if (this.leftClawPhase < 3) {
               this.leftClawX -= this.leftClawDx;
               this.leftClawY -= this.leftClawDy;
               // The return stops once y is back at home height; the claw then shows frame 0
               // again.
               if (this.leftClawY <= this.leftClawHomeY) {
                  this.leftClawPhase = -1;
               }
            } else {
               // From home y 96 with dy 12 the claw passes 108, 120, 132, 144, 156 and 168. That
               // makes six strike ticks before y reaches 160 or more, and the hit slot is
               // refreshed at each step.
               this.leftClawX += this.leftClawDx;
               this.leftClawY += this.leftClawDy;
               this.setSlot(3, this.attackPower + this.clawDamageBonus, this.leftClawX, this.leftClawY, 26, 35);
               if (this.leftClawY >= 160) {
                  // Subtracting 3 keeps the frame offset and turns the strike into a return. Six
                  // steps of -12 bring y from 168 back to exactly 96, and x returns home as well,
                  // since dx is undone the same number of times.
                  this.leftClawPhase -= 3;
               }
            }
         }

         // Same motion for the right claw, through slot 4.
         if (this.rightClawPhase >= 0) {
            if (this.rightClawPhase < 3) {
               this.rightClawX -= this.rightClawDx;
               this.rightClawY -= this.rightClawDy;
               if (this.rightClawY <= this.rightClawHomeY) {
                  this.rightClawPhase = -1;
               }
            } else {
               this.rightClawX += this.rightClawDx;
               this.rightClawY += this.rightClawDy;
               this.setSlot(4, this.attackPower + this.clawDamageBonus, this.rightClawX, this.rightClawY, 26, 35);
               if (this.rightClawY >= 160) {
                  this.rightClawPhase -= 3;
               }
            }
         }

         // Fireballs share fireVy, report through slots 0 to 2 with an 11 by 11 box and stop once
         // y passes 184.
         for (int i = 0; i < 3; ++i) {
            if (this.fireActive[i] > 0) {
               this.fireX[i] = this.fireX[i] + this.fireVx[i];
               this.fireY[i] = this.fireY[i] + this.fireVy;
               this.setSlot(i, this.attackPower, this.fireX[i], this.fireY[i], 11, 11);
               if (this.fireY[i] > 184) {
                  this.fireActive[i] = 0;
               }
            }
         }

         if (this.state == 0) {
            // At the start of a claw attack a coin flip picks one claw, and the hero's x relative
            // to the body picks the slant. The claw on the hero's side comes straight down with
            // phase 3, a hero over the body gets phase 4 with an 8-pixel sideways step, and the
            // far side gets phase 5 with 16. For example, the left claw aimed at a hero right of
            // the body drifts 6 × 16 = 96 pixels during its strike.
            if (this.stateTick == 0) {
               if ((CommonUtil.nextRandom() & 1) == 0) {
                  if (GameCanvas2.heroX < super.posX) {
                     this.leftClawPhase = 3;
                     this.leftClawDx = 0;
                  } else if (GameCanvas2.heroX < super.posX + this.width) {
                     this.leftClawPhase = 4;
                     this.leftClawDx = 8;
                  } else {
                     this.leftClawPhase = 5;
                     this.leftClawDx = 16;
                  }

                  this.leftClawDy = 12;
               } else {
                  if (GameCanvas2.heroX < super.posX) {
                     this.rightClawPhase = 5;
                     this.rightClawDx = -16;
                  } else if (GameCanvas2.heroX < super.posX + this.width) {
                     this.rightClawPhase = 4;
                     this.rightClawDx = -8;
                  } else {
                     this.rightClawPhase = 3;
                     this.rightClawDx = 0;
                  }

                  this.rightClawDy = 12;
               }
            }

            ++this.stateTick;
            // A strike plus its return takes 12 ticks, shorter than the 21-tick minimum attack
            // length, so a claw is back home before state 0 can launch it again.
            if (this.stateTick > 30 + this.timeBias) {
               this.chooseAttack();
            }
         } else if (this.state == 1) {
            if (this.stateTick == 0) {
               this.headVisible = 1;

               // The three fireballs start at (posX+25, posY+45) = (114, 131) and move 8, 0 and -8
               // sideways.
               for (int i = 0; i < 3; ++i) {
                  this.fireActive[i] = 1;
                  this.fireX[i] = super.posX + 25;
                  this.fireY[i] = super.posY + 45;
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
            // After 30 further ticks the boss goes inactive, the saved speed is restored and the
            // script runner's waitFrames is set to 0.
            if (this.stateTick > 30) {
               super.active = false;
               GameCanvas2.restoreSpeed();
               GameCanvas2.scriptRunner.waitFrames = 0;
            }
         }

         this.checkSlotTouch();
      }
   }

   /**
    * Both claws are cleared every frame, idle or moving, since drawSprites always draws them; the
    * head is cleared only while headVisible is set.
    */
   public final void eraseSprites() {
      if (super.active) {
         if (this.headVisible > 0) {
            GameCanvas2.drawBackgroundPart(super.posX + 21 - GameCanvas2.camX, super.posY + 34 - GameCanvas2.camY, 22, 23);
         }

         GameCanvas2.drawBackgroundPart(this.leftClawX - GameCanvas2.camX, this.leftClawY - GameCanvas2.camY, 26, 35);
         GameCanvas2.drawBackgroundPart(this.rightClawX - GameCanvas2.camX, this.rightClawY - GameCanvas2.camY, 26, 35);

         for (int i = 0; i < 3; ++i) {
            if (this.fireActive[i] > 0) {
               GameCanvas2.drawBackgroundPart(
                  this.fireX[i] - GameCanvas2.camX, this.fireY[i] - GameCanvas2.camY, 11, 11
               );
            }
         }
      }
   }

   public final void drawSprites() {
      if (super.active) {
         if (this.headVisible > 0) {
            GameCanvas2.drawImagePart(
               super.posX + 21 - GameCanvas2.camX, super.posY + 34 - GameCanvas2.camY, this.headImage, 0, 0, 22, 23
            );
         }

         // A moving claw uses frame column 26 × phase from its sheet, for example 104 for phase 4;
         // an idle claw uses column 0.
         if (this.leftClawPhase >= 0) {
            GameCanvas2.drawImagePart(
               this.leftClawX - GameCanvas2.camX,
               this.leftClawY - GameCanvas2.camY,
               this.clawLeftImage,
               26 * this.leftClawPhase,
               0,
               26,
               35
            );
         } else {
            GameCanvas2.drawImagePart(
               this.leftClawX - GameCanvas2.camX, this.leftClawY - GameCanvas2.camY, this.clawLeftImage, 0, 0, 26, 35
            );
         }

         if (this.rightClawPhase >= 0) {
            GameCanvas2.drawImagePart(
               this.rightClawX - GameCanvas2.camX,
               this.rightClawY - GameCanvas2.camY,
               this.clawRightImage,
               26 * this.rightClawPhase,
               0,
               26,
               35
            );
         } else {
            GameCanvas2.drawImagePart(
               this.rightClawX - GameCanvas2.camX, this.rightClawY - GameCanvas2.camY, this.clawRightImage, 0, 0, 26, 35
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
                  11,
                  11
               );
            }
         }
      }
   }

   /**
    * Loads the head, fire and both claw sheets, whose frames are 26 pixels wide; drawSprites needs
    * them before the first frame is drawn.
    */
   public final void loadImages() {
      this.headImage = ImageLoader.loadPngAsset("tiger_head");
      this.clawLeftImage = ImageLoader.loadPngAsset("tiger_clawl");
      this.clawRightImage = ImageLoader.loadPngAsset("tiger_clawr");
      this.fireImage = ImageLoader.loadPngAsset("tiger_fire");
      ImageLoader.loadPngAsset("tiger_attack");
   }
}
