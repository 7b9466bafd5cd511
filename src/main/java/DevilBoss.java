/*
 * Runs the devil boss fight. tick advances one frame of an attack state machine, eraseSprites
 * restores the background under everything drawn on the last frame, and drawSprites paints head,
 * eyes, hand, beam and projectiles for the current pose and mode. init sets geometry and arrays.
 * loadImages must run before startFight, because chooseAttack copies image references. startFight
 * fills health and picks the first attack. The beam and projectiles report hits through setSlot,
 * and checkSlotTouch tests them at the end of each tick. takeDamage raises speeds and bonuses at
 * half and quarter health, and tick reads them on later frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Boss with four modes. Mode 0 is a vertical beam, 1 a three-way bead spread, 2 six
 * falling planets and 3 the defeat countdown. A positive scriptedBeamX makes a single beam at x =
 * scriptedBeamX followed straight away by defeat.
 */
final class DevilBoss extends Boss {
   private Image headImage;
   private Image handImage;
   private Image eyeImage;
   private Image planetImage;
   private Image laser1Image;
   private Image laser2Image;
   private Image beadImage;
   /**
    * Image drawn for every active projectile; chooseAttack sets it to the bead or planet image for
    * modes 1 and 2.
    */
   private Image currentBulletImage;
   /**
    * Set by chooseAttack or startFight, and forced to 3 by tick once health reaches zero or a
    * scripted beam finishes.
    */
   private int attackMode;
   /**
    * Ticks since the current mode began; chooseAttack resets it to 0, and each mode's timeline is
    * keyed on its value.
    */
   private int modeTick;
   /**
    * World position of the hand sprite, fixed by init; it is erased and redrawn every frame
    * whatever the pose.
    */
   private int handX;
   private int handY;
   /**
    * 1 while a projectile moves; index i reports its hits through setSlot slot i.
    */
   private int[] bulletActive;
   private int[] bulletX;
   private int[] bulletY;
   private int[] bulletVx;
   private int beadFallSpeed;
   private int bulletWidth;
   private int bulletHeight;
   /**
    * How many array entries tick moves and the draw methods visit: 0 in beam mode, 3 for beads, 6
    * for planets.
    */
   private int bulletCount;
   /**
    * Vertical speed shared by every projectile, set when a bead or planet volley spawns.
    */
   private int bulletVy;
   /**
    * Body pose set by each mode's timeline: 1 planets, 2 beads, 3 beam aim, 0 rest; drawSprites
    * and eraseSprites both read it.
    */
   private int pose;
   /**
    * 0 while no beam is shown; tick sets it to 1 at beam tick 10, and each drawSprites call then
    * advances it.
    */
   private int flashCount;
   /**
    * World x of the beam in mode 0, but the column index 0..2 in mode 2.
    */
   private int targetX;
   private int beamDamageBonus;
   private int planetDamageBonus;
   private int beamScreenX;
   private int beamScreenY;
   private int beamHeight;
   /**
    * Positive for a one-shot scripted beam at that world x; zero or less gives the normal random
    * fight.
    */
   private int scriptedBeamX;
   /**
    * Added to 30 to end each attack: 0, then -5 at half health and -10 at a quarter, so attacks
    * last 31, 26 or 21 ticks.
    */
   private int timeBias;
   /**
    * Used for the direct beam fills and laser images in drawSprites.
    */
   private Graphics graphics;

   /**
    * Prepares the boss without starting it: it stays inactive until startFight, damage bonuses and
    * pose start at 0, and beads start with fall speed 6. maxHealth is stored here and copied into
    * health only by startFight.
    */
   public final boolean init(int maxHealth) {
      MapManager.forceReload = true;
      this.backdropName = "devil_back";
      this.mode = 121;
      this.anchor = 0;
      this.frameIndex = 0;
      this.width = 73;
      this.height = 58;
      super.srcX = 73;
      super.srcY = 0;
      this.altSrcX = 73;
      this.altSrcY = 24;
      this.bulletActive = new int[6];
      this.bulletX = new int[6];
      this.bulletY = new int[6];
      this.bulletVx = new int[6];

      for (int i = 0; i < 6; ++i) {
         this.bulletActive[i] = 0;
      }

      this.beadFallSpeed = 6;
      // With width 73, posX = 120 - 36 + 10 = 94, and the hand then sits at (124, 109), since
      // handY = 72 + 58 - 21.
      super.posX = 120 - (this.width >> 1) + 10;
      super.posY = 72;
      this.handX = super.posX + 30;
      this.handY = super.posY + this.height - 21;
      this.pose = 0;
      this.flashCount = 0;
      this.beamDamageBonus = 0;
      this.planetDamageBonus = 0;
      this.maxHealth = maxHealth;
      // tick uses slot 0 for the beam hit box and slots 0 to 5 for projectiles.
      this.allocSlots(7);
      super.active = false;
      // Copied once, so GameCanvas2.graphics must already be set when init runs.
      this.graphics = GameCanvas2.graphics;
      return true;
   }

   /**
    * Unlike the other bosses, the first argument is scriptedBeamX and accuracy is fixed at 100.
    */
   public final void startFight(int scriptedBeamX, int attackPower, int defense, int ignored) {
      // Paired with restoreSpeed, which tick calls when the defeat countdown ends.
      GameCanvas2.saveSpeed(2, 0);
      MapManager.forceReload = true;
      this.attackPower = attackPower;
      this.defense = defense;
      this.accuracy = 100;
      this.health = this.maxHealth;
      super.active = true;
      this.scriptedBeamX = scriptedBeamX;
      // A scripted fight skips chooseAttack and goes straight to the beam with no projectiles.
      if (this.scriptedBeamX > 0) {
         this.attackMode = 0;
         this.bulletCount = 0;
      } else {
         this.chooseAttack();
      }
   }

   /**
    * Drops the seven loaded images and requests a collection, so loadImages must run again before
    * the boss is drawn.
    */
   public final boolean release() {
      this.headImage = null;
      this.handImage = null;
      this.eyeImage = null;
      this.planetImage = null;
      this.laser1Image = null;
      this.laser2Image = null;
      this.beadImage = null;
      System.gc();
      return true;
   }

   /**
    * Only x and y of the probe are read. A 16 by 16 box at (x, y) hits when it overlaps x from
    * posX+15 to posX+25 and y from posY+24 to posY+48, which with posX 94 and posY 72 is x
    * 109..119 and y 96..120.
    */
   public final boolean hitTest(int x, int y, int width, int height) {
      return !CommonUtil.rangesOverlap(super.posX + 15, super.posX + 25, x, x + 16)
         ? false
         : CommonUtil.rangesOverlap(super.posY + 24, super.posY + 48, y, y + 16);
   }

   public final void takeDamage(int damage) {
      // The rolled amount may take health to zero or below; tick notices that and starts the
      // defeat countdown.
      this.health = this.health - GameCanvas2.rollDamage(damage, GameState.accuracy, this.defense);
      // planetDamageBonus is damage>>1 above half, damage<<1 from half down, and at a quarter it keeps
      // the value set by the last earlier hit.
      if (this.health <= this.maxHealth >> 2) {
         // At a quarter or less the beam's bonus becomes the full raw damage argument, beads fall
         // at 10 and each attack ends 10 ticks sooner. With maxHealth 200 this band begins at
         // health 50, and the half band at 100.
         this.beamDamageBonus = damage;
         this.beadFallSpeed = 10;
         this.timeBias = -10;
      } else {
         if (this.health <= this.maxHealth >> 1) {
            // From half down, planets get double the raw damage and the beam half of it, beads
            // fall at 8 and attacks end 5 ticks sooner. The early return keeps the line below from
            // overwriting the planet bonus.
            this.planetDamageBonus = damage << 1;
            this.beamDamageBonus = damage >> 1;
            this.beadFallSpeed = 8;
            this.timeBias = -5;
            return;
         }

         this.planetDamageBonus = damage >> 1;
      }
   }

   /**
    * Picks the next attack from nextRandom() % 5: remainders 0 and 1 give the beam, 2 and 3 the
    * bead spread, 4 the planets. A remainder outside 0..4 matches no case, so the mode and
    * projectile settings stay as they were and only modeTick restarts.
    */
   private void chooseAttack() {
      switch (CommonUtil.nextRandom() % 5) {
         case 0:
         case 1:
            this.attackMode = 0;
            // No projectiles, so the movement and draw loops visit no array entries in beam mode.
            this.bulletCount = 0;
            break;
         case 2:
         case 3:
            this.attackMode = 1;
            this.bulletWidth = 11;
            this.bulletHeight = 11;
            this.bulletCount = 3;
            // The image reference is copied here, so loadImages must have run before
            // startFight calls chooseAttack.
            this.currentBulletImage = this.beadImage;
            break;
         case 4:
            this.attackMode = 2;
            this.bulletWidth = 16;
            this.bulletHeight = 22;
            this.bulletCount = 6;
            this.currentBulletImage = this.planetImage;
      }

      // Restarting at 0 makes the new mode run its spawn or aim step on the next tick.
      this.modeTick = 0;
   }

   /**
    * Each frame runs in this order: check for defeat, move live projectiles and refresh their hit
    * slots, run the current mode's timeline, then let checkSlotTouch test all slots. An attack
    * ends once modeTick exceeds 30 + timeBias, and chooseAttack then picks the next one.
    */
   public final void tick() {
      if (super.active) {
         // The check skips while already in mode 3, so further hits do not restart the countdown.
         if (this.attackMode != 3 && this.health <= 0) {
            this.attackMode = 3;
            this.modeTick = 0;
         }

         int damageBonus;
         // Only planets carry planetDamageBonus as a bonus.
         if (this.attackMode == 2) {
            damageBonus = this.planetDamageBonus;
         } else {
            damageBonus = 0;
         }

         for (int i = 0; i < this.bulletCount; ++i) {
            // Each projectile moves by its own bulletVx and the shared bulletVy, and it is dropped
            // once its y passes 184; its hit slot is refreshed on each frame it moves.
            if (this.bulletActive[i] > 0) {
               this.bulletX[i] = this.bulletX[i] + this.bulletVx[i];
               this.bulletY[i] = this.bulletY[i] + this.bulletVy;
               this.setSlot(i, this.attackPower + damageBonus, this.bulletX[i], this.bulletY[i], this.bulletWidth, this.bulletHeight);
               if (this.bulletY[i] > 184) {
                  this.bulletActive[i] = 0;
               }
            }
         }

         switch (this.attackMode) {
            case 0:
               // Beam timeline: tick 0 aims and shows the eyes, tick 2 returns to rest, tick 10
               // starts the flash drawn by drawSprites, ticks 11 to 13 arm the hit box, and tick
               // 15 ends a scripted beam. Other ticks only advance modeTick.
               switch (this.modeTick) {
                  case 0:
                     this.pose = 3;
                     // The normal beam locks onto the hero's x at this tick, so the hero can step
                     // out of it before the hit box arms.
                     if (this.scriptedBeamX > 0) {
                        this.targetX = this.scriptedBeamX;
                     } else {
                        this.targetX = GameCanvas2.heroX;
                     }

                     // beamScreenX is already in screen coordinates, and beamHeight reaches the y =
                     // 184 ground line on screen.
                     this.beamScreenX = this.targetX - 6 - GameCanvas2.camX;
                     this.beamScreenY = 0;
                     this.beamHeight = 184 - GameCanvas2.camY;
                     break;
                  case 2:
                     this.pose = 0;
                     break;
                  case 10:
                     this.flashCount = 1;
                     break;
                  case 11:
                  case 12:
                  case 13:
                     // The hit box is 29 wide by 60 tall, from targetX - 8 and 30 above heroY. It
                     // follows the hero's current y but keeps the x chosen at aim time, and it is
                     // set again on each of three ticks.
                     this.setSlot(0, this.attackPower + this.beamDamageBonus, this.targetX - 8, GameCanvas2.heroY - 30, 29, 60);
                     break;
                  case 15:
                     // The scripted beam jumps to mode 3 with modeTick already 40. The next tick
                     // raises it to 41, past 30, so the fight ends at once. Returning here also
                     // skips checkSlotTouch for this tick.
                     if (this.scriptedBeamX > 0) {
                        this.attackMode = 3;
                        this.modeTick = 40;
                        return;
                     }
               }

               ++this.modeTick;
               // With timeBias 0 the beam runs 31 ticks, modeTick 0 through 30, before
               // chooseAttack; with -10 it still runs 21, so tick 15 is always reached.
               if (this.modeTick > 30 + this.timeBias) {
                  this.chooseAttack();
               }
               break;
            case 1:
               if (this.modeTick == 0) {
                  this.pose = 2;
                  // Bead fall speed follows beadFallSpeed: 6, then 8 at half, then 10 at a quarter.
                  this.bulletVy = this.beadFallSpeed;

                  // Three beads start together at (posX+15, posY+35) = (109, 107) with x speeds 8,
                  // 0 and -8, fanning right, straight down and left.
                  for (int i = 0; i < this.bulletCount; ++i) {
                     this.bulletActive[i] = 1;
                     this.bulletX[i] = super.posX + 15;
                     this.bulletY[i] = super.posY + 35;
                     this.bulletVx[i] = 8 - (i << 3);
                  }
               } else if (this.modeTick == 3) {
                  this.pose = 0;
               }

               ++this.modeTick;
               if (this.modeTick > 30 + this.timeBias) {
                  this.chooseAttack();
               }
               break;
            case 2:
               if (this.modeTick == 0) {
                  this.pose = 1;
                  this.bulletVy = 12;
                  // Column (0..2) of the player below the boss
                  if (GameCanvas2.heroX < super.posX - 10) {
                     this.targetX = 0;
                  } else if (GameCanvas2.heroX < super.posX + 40) {
                     this.targetX = 1;
                  } else {
                     this.targetX = 2;
                  }

                  // Each planet starts further right and higher: spreadX grows by 5 per planet (10
                  // to 35) and spreadY by 10 (10 to 60). Column c places the group from posX +
                  // 50c, plus up to 29 of jitter. With a non-negative nextRandom, the first planet
                  // starts at y 0 minus up to 19 and the sixth at -25 minus up to 69, so later
                  // planets land later.
                  int spreadX = 10;
                  int spreadY = 10;

                  for (int i = 0; i < this.bulletCount; spreadX += 5) {
                     this.bulletActive[i] = 1;
                     this.bulletX[i] = super.posX + this.targetX * 50 + spreadX + CommonUtil.nextRandom() % 30;
                     this.bulletY[i] = 5 - (spreadY >> 1) - CommonUtil.nextRandom() % (spreadY + 10);
                     // This extra draw advances the generator between planets, and its value is
                     // discarded.
                     CommonUtil.nextRandom();
                     // All planets drift left 5 per tick while falling 12.
                     this.bulletVx[i] = -5;
                     ++i;
                     spreadY += 10;
                  }
               } else if (this.modeTick == 3) {
                  this.pose = 0;
               }

               ++this.modeTick;
               if (this.modeTick > 30 + this.timeBias) {
                  this.chooseAttack();
               }
               break;
            case 3:
               ++this.modeTick;
               // After more than 30 ticks the boss goes inactive, the speed saved by startFight is
               // restored and the script runner's waitFrames is set to 0.
               if (this.modeTick > 30) {
                  super.active = false;
                  GameCanvas2.restoreSpeed();
                  GameCanvas2.scriptRunner.waitFrames = 0;
               }
         }

         this.checkSlotTouch();
      }
   }

   /**
    * Paints background over the areas the last drawSprites covered, so positions and sizes here
    * must track those there.
    */
   public final void eraseSprites() {
      if (super.active) {
         if (this.pose > 0) {
            // Covers posX+11..+33 and posY+20..+50, enough for the head at posY+27 (23 tall) and
            // both eyes starting at posY+22 and posY+23 (7 tall).
            GameCanvas2.drawBackgroundPart(super.posX + 11 - GameCanvas2.camX, super.posY + 27 - GameCanvas2.camY - 7, 22, 30);
         }

         // drawSprites advances flashCount each frame it draws the beam, and this method ends the flash
         // once it passes 5.
         if (this.flashCount == 2) {
            // Clears the flare drawn at flashCount 1, which sits in the 23 pixels above the beam
            // base and spans beamScreenX-12 to beamScreenX+42.
            GameCanvas2.drawBackgroundPart(this.beamScreenX - 12, this.beamHeight - 23, 54, 23);
         }

         if (this.flashCount > 5) {
            // Restores the whole beam column, the same rectangle drawSprites marks dirty.
            GameCanvas2.drawBackgroundPart(this.beamScreenX - 6, 0, 42, this.beamHeight);
            this.flashCount = 0;
         }

         // The hand is always drawn, so its area is always cleared.
         GameCanvas2.drawBackgroundPart(this.handX - GameCanvas2.camX, this.handY - GameCanvas2.camY, 25, 21);

         for (int i = 0; i < this.bulletCount; ++i) {
            if (this.bulletActive[i] > 0) {
               GameCanvas2.drawBackgroundPart(
                  this.bulletX[i] - GameCanvas2.camX, this.bulletY[i] - GameCanvas2.camY, this.bulletWidth, this.bulletHeight
               );
            }
         }
      }
   }

   /**
    * The pose cases fall through. Pose 1 lifts the hand 2 pixels and draws head, eyes and hand;
    * pose 2 draws head, eyes and hand; pose 3 eyes and hand; any other pose the hand alone. After
    * the hand, attackMode decides whether the beam or the projectiles are drawn.
    */
   public final void drawSprites() {
      if (super.active) {
         int handShift = 0;
         switch (this.pose) {
            case 1:
               handShift = -2;
            case 2:
               GameCanvas2.drawImagePart(super.posX + 11 - GameCanvas2.camX, super.posY + 27 - GameCanvas2.camY, this.headImage, 0, 0, 22, 23);
            case 3:
               GameCanvas2.drawImagePart(super.posX + 11 - GameCanvas2.camX, super.posY + 23 - GameCanvas2.camY, this.eyeImage, 0, 0, 7, 7);
               GameCanvas2.drawImagePart(super.posX + 22 - GameCanvas2.camX, super.posY + 22 - GameCanvas2.camY, this.eyeImage, 0, 0, 7, 7);
            default:
               GameCanvas2.drawImagePart(
                  this.handX - GameCanvas2.camX, this.handY - GameCanvas2.camY + handShift, this.handImage, 0, 0, 25, 21
               );
               switch (this.attackMode) {
                  case 0:
                     if (this.flashCount > 0) {
                        // beamScreenX is in screen space, and viewX and viewY shift it into the
                        // Graphics coordinates used by the direct fills below.
                        int beamX = this.beamScreenX + GameCanvas2.viewX;
                        int beamY = GameCanvas2.viewY;
                        // Marks the full beam column dirty on every flash frame.
                        GameCanvas2.expandDirty(this.beamScreenX - 6, 0, 42, this.beamHeight);
                        // Frame 1 draws only the flare image at the beam base. Frames 2 and 4 fill
                        // seven vertical stripes, 29 pixels wide in all, in one palette, and
                        // frames 3 and 5 fill the same stripes in another. Frames 2 to 5 each add
                        // the second laser image at the base.
                        switch (this.flashCount) {
                           case 1:
                              GameCanvas2.expandDirty(beamX - 12, beamY + this.beamHeight - 23, 54, 23);
                              // HCENTER | BOTTOM anchors the image's bottom centre at beamX + 15,
                              // the middle of the 29-pixel beam, on its base line.
                              this.graphics.drawImage(this.laser1Image, beamX + 15, beamY + this.beamHeight, Graphics.HCENTER | Graphics.BOTTOM);
                              break;
                           case 2:
                           case 4:
                              this.graphics.setColor(16739584);
                              this.graphics.fillRect(beamX, beamY, 4, this.beamHeight);
                              this.graphics.setColor(16767744);
                              this.graphics.fillRect(beamX + 4, beamY, 3, this.beamHeight);
                              this.graphics.setColor(16776960);
                              this.graphics.fillRect(beamX + 7, beamY, 2, this.beamHeight);
                              this.graphics.setColor(16777215);
                              this.graphics.fillRect(beamX + 9, beamY, 11, this.beamHeight);
                              this.graphics.setColor(16776960);
                              this.graphics.fillRect(beamX + 20, beamY, 2, this.beamHeight);
                              this.graphics.setColor(16767744);
                              this.graphics.fillRect(beamX + 22, beamY, 3, this.beamHeight);
                              this.graphics.setColor(16739584);
                              this.graphics.fillRect(beamX + 25, beamY, 4, this.beamHeight);
                              this.graphics.drawImage(this.laser2Image, beamX + 15, beamY + this.beamHeight, Graphics.HCENTER | Graphics.BOTTOM);
                              break;
                           case 3:
                           case 5:
                              this.graphics.setColor(16720896);
                              this.graphics.fillRect(beamX, beamY, 4, this.beamHeight);
                              this.graphics.setColor(16730368);
                              this.graphics.fillRect(beamX + 4, beamY, 3, this.beamHeight);
                              this.graphics.setColor(16749056);
                              this.graphics.fillRect(beamX + 7, beamY, 2, this.beamHeight);
                              this.graphics.setColor(16767744);
                              this.graphics.fillRect(beamX + 9, beamY, 11, this.beamHeight);
                              this.graphics.setColor(16749056);
                              this.graphics.fillRect(beamX + 20, beamY, 2, this.beamHeight);
                              this.graphics.setColor(16730368);
                              this.graphics.fillRect(beamX + 22, beamY, 3, this.beamHeight);
                              this.graphics.setColor(16720896);
                              this.graphics.fillRect(beamX + 25, beamY, 4, this.beamHeight);
                              this.graphics.drawImage(this.laser2Image, beamX + 15, beamY + this.beamHeight, Graphics.HCENTER | Graphics.BOTTOM);
                        }

                        // Advancing here, in the draw pass, ties the flash length to drawn frames
                        // rather than to tick calls.
                        ++this.flashCount;
                        break;
                     }
                     break;
                  case 1:
                  case 2:
                     // Beads and planets share one loop; currentBulletImage and the sizes set by
                     // chooseAttack decide which sprite is cut.
                     for (int i = 0; i < this.bulletCount; ++i) {
                        if (this.bulletActive[i] > 0) {
                           GameCanvas2.drawImagePart(
                              this.bulletX[i] - GameCanvas2.camX,
                              this.bulletY[i] - GameCanvas2.camY,
                              this.currentBulletImage,
                              0,
                              0,
                              this.bulletWidth,
                              this.bulletHeight
                           );
                        }
                     }
               }
         }
      }
   }

   /**
    * Loads the seven sprites. The bead and planet images must be present before chooseAttack
    * copies them, and release clears them again.
    */
   public final void loadImages() {
      this.headImage = ImageLoader.loadPngAsset("devil_head");
      this.handImage = ImageLoader.loadPngAsset("devil_hand");
      this.eyeImage = ImageLoader.loadPngAsset("devil_eye");
      this.planetImage = ImageLoader.loadPngAsset("devil_planet");
      this.laser1Image = ImageLoader.loadPngAsset("devil_laser1");
      this.laser2Image = ImageLoader.loadPngAsset("devil_laser2");
      this.beadImage = ImageLoader.loadPngAsset("devil_bead");
   }
}
