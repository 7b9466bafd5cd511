/*
 * Drives the game on a full-screen canvas. It sizes the view and panels from the screen and the
 * available memory, shows the title menu, loads and saves sessions, and runs the play loop one
 * frame at a time. Almost all state sits in static fields shared with helpers such as MapManager,
 * GameState, KeyState and ScreenState, which scripts, menus and bosses read and change directly.
 * Each play pass resets a dirty rectangle, then runs checkScroll, updateOverlays and either a
 * script step or updateWorld, and finally paintFrame, which draws into an offscreen image and
 * repaints only that rectangle. Sprites are moved by erasing and redrawing: a backdrop copy of the
 * map restores the areas under old sprites before anything moves. run() depends on the layout
 * fields that init sets.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Runnable whose run() is the game thread. After loading it alternates forever between showTitle
 * and playGame, so fields set in one session carry into the next unless resetGame or a load
 * overwrites them.
 */
public final class GameCanvas2 extends GameCanvas implements Runnable {

   /**
    * Set in init. repaintRegion sends every region repaint through it, so nothing may repaint
    * before init has run.
    */
   public static GameCanvas2 canvasInstance;

   /**
    * The MIDlet that owns this canvas. The title menu's exit row calls notifyDestroyed on it.
    */
   private static MapleStory game;

   /**
    * Save slot to start. run() shows the title whenever this is negative, the title's first row
    * sets 0, and playGame sets it back to -1 once loading is done.
    */
   public static int selectedSlot;

   /**
    * Graphics of the offscreen image, the same object as offGraphics. Every frame is composed here
    * and then copied to the display.
    */
   public static Graphics graphics;

   /**
    * Wrapper around offGraphics that draws image regions and single pixels.
    */
   public static ClippedCanvas clipCanvas;

   /**
    * 16 unless the 120 x 96 memory estimate fails at that depth, in which case it drops to 8.
    * fitsMemory uses it when sizing the view.
    */
   public static int bitDepth;

   /**
    * Set when the canvas is shown again. The title loop and paintFrame then invalidate every open
    * panel and clear this flag.
    */
   public static boolean needsFullRedraw;

   private static MusicPlayer musicPlayer;

   /**
    * Graphics of offscreen, created once in init.
    */
   private static Graphics offGraphics;

   /**
    * Screen-sized buffer. paint copies it to the display with one drawImage, so anything not drawn
    * here is not shown.
    */
   public static Image offscreen;

   /**
    * Set in init at 8-bit depth when neither a 128 x 96 nor a 120 x 104 view fits in memory.
    */
   public static boolean lowColor;

   /**
    * Set in init when even the smallest 120 x 96 view fails the memory estimate at the chosen
    * depth.
    */
   public static boolean lowMemory;

   /**
    * First number after "char" in the character pack name. With charSet 2 and job 3 the file is
    * char23.gsp.
    */
   public static int charSet = 2;

   /**
    * Time the current play-loop pass began. Frame pacing measures the pass against it.
    */
   private static long frameStart;

   /**
    * Number of consecutive passes that used up the whole frame budget. It drives the one-time
    * slow-device hint.
    */
   private static int slowFrames;

   /**
    * Time the current session was loaded. saveGame adds the seconds elapsed since then to
    * savedPlayTime.
    */
   private static long playStart;

   /**
    * Play time in seconds taken from the slot summary when the session was loaded.
    */
   private static int savedPlayTime;

   /**
    * Ticks advanced per frame, 1 or 2 as set by setActionSpeed. Every timer and animation counter
    * steps by it, so a counter compared with == can only match values reachable in those steps.
    */
   public static int frameStep;

   /**
    * Pixels moved per frame: 2 with frameStep 1 and 4 with frameStep 2, so movement per tick stays
    * the same.
    */
   private static int moveStep;

   /**
    * Jump arc in use. Entry stateCounter is the rise in pixels for that tick, and falling reads
    * the same table backwards.
    */
   private static int[] jumpSteps;

   /**
    * Knockback arc in use, indexed by tick and giving pixels per frame. It serves both the hero
    * and pushed monsters.
    */
   public static int knockbackSteps[];

   /**
    * Read at every index when frameStep is 1: rises of 6, 5, 4, 3, 2 and 1 px, 21 px in all.
    */
   private static int[] jumpArcFast = new int[]{6, 5, 4, 3, 2, 1};

   /**
    * Read at indexes 0, 2 and 4 when frameStep is 2, giving 11 + 7 + 3 = 21 px. That is the same
    * height as the fast arc in half the frames, and the zeros sit on the indexes that are skipped.
    */
   private static int[] jumpArcSlow = new int[]{11, 0, 7, 0, 3, 0};

   /**
    * Knockback per tick with frameStep 1: 7 + 5 + 3 + 1 = 16 px in all.
    */
   private static int[] knockbackArcFast = new int[]{7, 5, 3, 1};

   /**
    * With frameStep 2 only indexes 0 and 2 are read, giving 12 + 4 = 16 px, the same distance as
    * the fast arc.
    */
   private static int[] knockbackArcSlow = new int[]{12, 0, 4, 0};

   /**
    * Speed level passed to setDifficulty. The slow-device hint is offered only while it is 0.
    */
   public static int difficulty;

   /**
    * Frame budget in milliseconds from setDifficulty. The loop waits for the whole budget with
    * frameStep 2 and for half of it with frameStep 1.
    */
   private static int frameDelay;

   /**
    * Mode 0 scrolls 1 tile per frame and mode 1 scrolls 2. Mode 2 scrolls half of checkScroll's
    * scroll length, rounded up. Mode 3 finishes a checkScroll scroll in one frame.
    */
   public static int scrollMode; //scroll method

   /**
    * When true, keys 1 and 3 jump diagonally; when false, they use bag hotkeys. init sets it
    * false.
    */
   public static boolean useJumpKeys = true;

   /**
    * While set, updateWorld clears the keys and returns before moving anything, checkScroll does
    * nothing and frame pacing is skipped.
    */
   public static boolean overlayActive;

   /**
    * Follows overlayActive after each updateOverlays call. While set, the script runner is not
    * stepped.
    */
   public static boolean overlayUpdate;

   /**
    * Turns off automatic edge scrolling in checkScroll.
    */
   public static boolean suppressed;

   /**
    * While set, key callbacks are ignored. The ghost sequence sets it and clears it again at tick
    * 100.
    */
   public static boolean inputLocked;

   /**
    * Stops the star, 0 and pound keys from opening the character menu, the map window and settings
    * during play.
    */
   public static boolean menuLocked;

   /**
    * While set, the idle state continuation, hero physics, the invulnerability countdown and the
    * horizontal view clamp are all skipped.
    */
   public static boolean freezeUpdates;

   /**
    * When set, the music stop before a portal's map sound and before the ghost respawn is skipped.
    */
   public static boolean keepMusic;

   /**
    * Set by setCamera. paintFrame then redraws all tiles and takes a new backdrop before drawing
    * sprites.
    */
   public static boolean needsMapRedraw;

   /**
    * Asks paintFrame to restore the whole view from the backdrop, wiping sprites and overlays, and
    * then redraw the scene. On the title screen it asks for the background to be repainted.
    */
   public static boolean needsFullPaint;

   /**
    * Asks paintFrame to run drawScene this frame. On the title screen it asks for the seven menu
    * rows to be redrawn.
    */
   public static boolean dirtyRegion;

   /**
    * Counts frames of the title mascot blink, which ends at 5.
    */
   private static int flashTick;

   public static int screenWidth;

   public static int screenHeight;

   /**
    * View width captured in init and used as the total width of the HP, MP and EXP bars.
    */
   public static int lastViewWidth;

   /**
    * Height of the band above the view that holds the three status bars.
    */
   public static int topMargin;

   /**
    * Left edge of the panel, which is centered horizontally on the screen.
    */
   private static int panelX0;

   /**
    * Top edge of the panel. The status bars are drawn starting here.
    */
   public static int panelY0;

   /**
    * Largest allowed view width in tiles: the screen width in tiles, capped at 30.
    */
   private static int maxTilesW;

   /**
    * Largest allowed view height in tiles, after the top band and one status line, capped at 20.
    */
   private static int maxTilesH;

   /**
    * Pixel limits for fitsMemory. Any size wider or taller than these is rejected before memory is
    * estimated.
    */
   private static int maxPixelW;

   private static int maxPixelH;

   public static int tilesW; //width of view window in tiles

   public static int tilesH;

   public static int viewW; //viewW = tilesW * 8

   public static int viewH;

   /**
    * Screen position of the view's top-left corner. View-relative drawing adds it.
    */
   public static int viewX;

   public static int viewY;

   /**
    * Width of the status line below the view.
    */
   public static int panelWidth;

   /**
    * Status line height: one font line plus 1 px, which init may grow to two lines or to fill the
    * spare space below the view.
    */
   public static int statusHeight;

   /**
    * Screen position of the status line, directly under the view.
    */
   public static int hudX;

   public static int hudY;

   /**
    * Size of the whole panel: top band, view and status line. Menus and windows clip to it.
    */
   public static int panelW;

   public static int panelH;

   /**
    * Screen position of the panel's top-left corner.
    */
   public static int originX;

   public static int originY;

   public static Font font;

   /**
    * Height of the default font, used for line spacing in every panel.
    */
   public static int fontHeight;

   /**
    * Map window. Key 0 opens it during play, and it shows either the local mini map or the world
    * grid.
    */
   private static MapWindow popup;

   public static CharacterMenu charMenu;

   private static TalkBox talkBox;

   public static ShopScreen shopScreen;

   private static SettingsScreen settings;

   /**
    * Loaded when the ghost sequence starts and released before respawn.
    */
   private static Image ghostImage;
   private static Image graveImage;
   /**
    * Level-up caption drawn above the beam during its late stages.
    */
   private static Image levelUpImage;
   public static Image descImage;
   public static Image scrollArrowImage;
   public static Image keyImage;
   public static Image itemImage;
   public static Image equipImage;
   public static Image warpImage;
   /**
    * Sounds read once in run() and kept for use elsewhere.
    */
   public static byte itemSound[];
   public static byte recoverSound[];
   /**
    * Runner for the current map or NPC script. It is stepped each pass unless an overlay is taking
    * input.
    */
   public static ScriptRunner scriptRunner;
   public static byte[] saveData; //save memory

   /**
    * Active boss fight. While set, it replaces the monster update, drawing, erasing and contact
    * test, and shots fly upward.
    */
   public static Boss bossController;
   /**
    * Window opened by a script. While set, the play loop lets it update and paint before the
    * normal frame.
    */
   private static ScriptWindow scriptWindow;

   /**
    * Map size in tiles and in pixels (tiles times 8), taken from the last enterMap call.
    */
   private static int mapTileW;
   private static int mapTileH;
   private static int mapPixelW;
   private static int mapPixelH;
   /**
    * Camera position in tiles. camX and camY hold the same position in pixels and stay multiples
    * of 8.
    */
   private static int camTileX;
   private static int camTileY;
   public static int camX;
   public static int camY;
   /**
    * Map that the ghost respawn loads and that saves record. Only maps flagged in bit 0 of
    * mapFlags replace it.
    */
   private String respawnMapId;
   /**
    * Copy of the view area holding the map without sprites. Erasing draws regions of it back over
    * old sprite positions.
    */
   public static Image backdrop;
   /**
    * Hero position in map pixels. heroX is the left edge of a 16 px wide body and heroY is the
    * feet, with the body 30 px tall above them.
    */
   public static int heroX;
   public static int heroY;
   /**
    * Facing direction. It also sets the direction of walking and of attack hit boxes.
    */
   public static boolean facingLeft;
   /**
    * 0 stand, 1 walk, 2 jump, 3 fall, 4 climb, 5 hurt, 6 ghost. updateWorld chooses movement and
    * input handling by this value.
    */
   public static int heroState;
   /**
    * Index into SpriteBank.sprites for the hero's current pose.
    */
   public static int heroFrame;
   /**
    * Tick or mode that depends on the state: walk cycle position; drift in a jump or fall (0 none,
    * 1 left, 2 right); ladder side when climbing; knockback index when hurt; the ghost timer.
    */
   private static int stateTick;
   /**
    * Index into jumpSteps during a jump or fall. When climbing, 0 holds still, 1 moves up and 2
    * moves down.
    */
   private static int stateCounter;
   /**
    * Extra value that depends on the state: 1 when a jump or fall began from walking, so landing
    * resumes the walk; the climb animation phase; or the grave's y during the ghost sequence.
    */
   private static int stateSub;
   public static boolean showHero;
   /**
    * Set after knockback or contact. canBeHit refuses hits until invulnTimer drops below 0.
    */
   private static boolean invulnerable;
   private static int invulnTimer;
   private static DamageDisplay damageDisplay;
   /**
    * True from beginAttack until attackTick passes attackEnd. updateWorld calls updateAttack each
    * frame in between.
    */
   private static boolean attacking;
   /**
    * 0 melee, 1 basic shot, 17 haste, or a skill id plus 16 for the other skills.
    */
   private static int attackKind;
   private static int attackTick;
   /**
    * Number of queued overlay images such as the grave and ghost. drawScene draws them, and the
    * next updateWorld erases and clears them.
    */
   private static int drawCount;
   /**
    * Parallel arrays for the queued images: image, map position, source offset and size, 16
    * entries each.
    */
   private static Image drawImages[];
   private static int drawXs[];
   private static int drawYs[];
   private static int drawOffX[];
   private static int drawOffY[];
   private static int drawWs[];
   private static int drawHs[];
   public static boolean exitRequested;
   /**
    * True while showTitle is running.
    */
   public static boolean titleShowing;
   /**
    * While set, updateWorld returns at once and the title skips its music.
    */
   public static boolean busy;
   /**
    * Chooses the bundled save resource (true) or the record store (false) when a session starts.
    */
   public static boolean newGame = true;
   public static int resetFlag;
   /**
    * -1 when idle. Otherwise it is the tick count into the 20-tick level-up beam.
    */
   private static int levelUpTick;

   /**
    * 0 none, 1 left, 2 up, 3 right, 4 down. While it is non-zero, updateWorld scrolls instead of
    * running the game.
    */
   public static int scrollDir; //scroll dir

   /**
    * Tiles still to scroll. updateWorld takes one step from it each frame, and checkScroll clears
    * scrollDir when it reaches 0.
    */
   private static int scrollRemain;

   /**
    * Length of the current scroll in tiles, set together with scrollRemain.
    */
   private static int scrollStart;
   /**
    * Dirty rectangle in screen pixels. Each pass starts it empty (minimum 65535, maximum -65535),
    * drawing grows it, and only this rectangle is repainted.
    */
   private static int dirtyX0;
   private static int dirtyX1;
   private static int dirtyY0;
   private static int dirtyY1;
   private static GameCanvas2 current;
   /**
    * Up to 4 flying shots. A slot is null when free, and a new shot is dropped when all slots are
    * busy.
    */
   private static Shot shots[];
   /**
    * Remaining haste ticks. getAttackEnd reads this value to decide attack recovery.
    */
   private static int hasteTimer;
   /**
    * Attack timing in ticks: the wind-up frame lasts until strikeTick, the strike frame until
    * strikeEnd, and recovery until attackEnd.
    */
   private static int attackEnd;
   private static int strikeTick;
   private static int strikeEnd;
   /**
    * First hero frame of the attack pose: 10 for melee, 12 for ranged.
    */
   private static int animBase;
   /**
    * Width in pixels of the melee hit box in front of the hero.
    */
   private static int attackRange;
   /**
    * Keeps the title loop or the play loop running. Clearing it ends the loop in progress.
    */
   public static boolean loopRunning;
   /**
    * Set once the slow-device hint has been shown, so it appears at most once per run.
    */
   private static boolean slowWarned;
   /**
    * True while saveSpeed has overridden speed and difficulty. restoreSpeed puts the saved values
    * back.
    */
   public static boolean speedSaved;
   private static int savedSpeed;
   private static int savedDifficulty;

   /**
    * Switches to full-screen mode and builds the helper objects. super(false) leaves key events
    * delivered to keyPressed, keyReleased and keyRepeated.
    */
   public GameCanvas2(MapleStory midlet) {
      super(false);
      this.setFullScreenMode(true);
      current = this;
      musicPlayer = new MusicPlayer();
      game = midlet;
      // Instances that are not stored are created only for their constructors' own setup. The
      // stored ones are used later by this class.
      new MapManager();
      charMenu = new CharacterMenu();
      new ScriptRunner(this);
      settings = new SettingsScreen();
      new Monster();
      shopScreen = new ShopScreen();
      talkBox = new TalkBox();
      popup = new MapWindow();
      new GameState();
      new DialogBox();
      new HelpScreen();
      new SpriteBank();
      new GameData();
      new HealthBar();
      new ScreenState();
      damageDisplay = new DamageDisplay();
      System.gc();
   }

   /**
    * Changes job with two transition animations. The first runs to completion before anything
    * loads. The second plays while loadCharacter rebuilds sprites and effects for the new job, and
    * clearing its loading flag lets that thread finish. Waiting for it keeps the status clear and
    * the full paint after the animation's last drawing.
    */
   public final void doJob(int job) {
      musicPlayer.playSound("job", 1);
      TransitionThread transition;
      (transition = new TransitionThread(0)).start();

      while (transition.isAlive()) Thread.yield();

      TransitionThread loadingTransition;
      (loadingTransition = new TransitionThread(1)).start();
      // GameState.job is updated inside loadCharacter, so skill counts follow the new job once
      // this returns.
      GameCanvas2.loadCharacter(job);
      loadingTransition.loading = false;

      while (loadingTransition.isAlive()) Thread.yield();

      MusicPlayer.stop();
      ScreenState.clearStatusLine();
      needsFullPaint = true;
   }

   protected final void showNotify() {
      // Shown again after a pause (MapleStory.pauseApp sets busy): play goes on and the whole
      // screen is redrawn.
      busy = false;
      needsFullRedraw = true;
   }

   /**
    * Passes the key to KeyState unless input is locked. The flags set there are read by the code
    * that acts on them.
    */
   public final void keyPressed(int keyCode) {
      if (!GameCanvas2.inputLocked) {
         KeyState.pressKey(keyCode);
      }
   }

   public final void keyReleased(int keyCode) {
      if (!GameCanvas2.inputLocked) {
         // Only held keys need release handling. KEY_NUM7 (55) clears m_bKey7, KEY_NUM9 (57)
         // clears m_bKey9, and KEY_NUM5 (53) or the FIRE game action (8) clears m_bFire. Other
         // releases are ignored.
         if (keyCode == 55) {
            KeyState.m_bKey7 = false;
         } else if (keyCode == 57) {
            KeyState.m_bKey9 = false;
         } else if (keyCode == 53) {
            KeyState.m_bFire = false;
         } else if (getCurrent() != null) {
            switch (getCurrent().getGameAction(keyCode)) {
               default:
                  return;
               case 8:
                  KeyState.m_bFire = false;
                  return;
            }
         }
      }
   }

   /**
    * A repeat is treated as a fresh press, so a held key keeps setting its flag.
    */
   public final void keyRepeated(int keyCode) {
      if (!GameCanvas2.inputLocked) {
         KeyState.pressKey(keyCode);
      }
   }

   /**
    * Reads the bundled /saveN.dat resource rather than the record store; playGame uses this path
    * when newGame is set. The GameState.attack and GameState.defense values read here are printed and then set to
    * 100.
    */
   private boolean loadNewGame(int slot) {

      System.out.println("load data 2");
      ByteReader reader = null;

      try {
         String path = new StringBuffer().append("/save").append(slot).append(".dat").toString();
         if (slot == 0) {
            reader = new ByteReader(this.getClass().getResourceAsStream(path));
         } else {
            reader = new ByteReader(this.getClass().getResourceAsStream(path));
         }
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      // Skips the five leading ints: the size value and four slot summary fields, in the same
      // layout loadGameRecord reads.
      Thread.yield();
      reader.readInt();
      reader.readInt();
      reader.readInt();
      reader.readInt();
      reader.readInt();
      String mapFile = reader.readString();
      int mapStart = reader.readInt();
      // The respawn map is restored from the save, so a death before reaching any map flagged in
      // bit 0 still has a target.
      respawnMapId = reader.readString();
      // readState consumes the whole character block. Its length must match writeState for the 500
      // flag bytes after it to line up.
      GameState.readState(reader);
      System.out.println(new StringBuffer().append("atk:").append(GameState.attack).append("  def:").append(GameState.defense).toString());
      GameState.attack = 100;
      GameState.defense = 100;
      Thread.yield();
      // The flag bytes fill saveData, which run() allocated. Script flags read through getFlag
      // come from here.
      reader.readBytes(saveData, 0, 500);
      Thread.yield();
      // Enters at the saved entry point with no loading screen, running the map script and adding
      // and spawning monsters. x0 and y0 are only used when entry is negative.
      this.enterMap(mapFile, mapStart, 0, 0, false, true, true, true);
      Thread.yield();
      // Character graphics load after readState because loadCharacter reads the job and the
      // equipped weapon it restored.
      GameCanvas2.loadCharacter(GameState.job);
      Thread.yield();
      GameCanvas2.facingLeft = false;
      GameCanvas2.heroState = -1;
      GameCanvas2.resetAnim();
      HealthBar.needsRedraw = true;
      // The reader is released only after every field and the flag bytes are consumed.
      reader.release();
      // Play time comes from the slot summary SaveManager.slots[slot], not from the stream.
      GameCanvas2.savedPlayTime = SaveManager.slots[slot].height;
      GameCanvas2.playStart = System.currentTimeMillis();
      return true;
   }

   /**
    * Loads a slot from its record store. Record 1 holds the bytes saveGame wrote, parsed in the
    * same order as loadNewGame. Exceptions while opening or parsing are printed and the method
    * still returns true.
    */
   private boolean loadGameRecord(int slot) {
      ByteReader reader = null;

      try {
         String rsName = new StringBuffer().append("/save").append(slot).append(".dat").toString();

         RecordStore recstore = RecordStoreUtil.openStore(rsName);
         // Record 1 is the single record saveGame keeps per slot.
         reader = new ByteReader(RecordStoreUtil.readRecord(recstore, 1));
         recstore.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      Thread.yield();

      try {
         reader.readInt();
         reader.readInt();
         reader.readInt();
         reader.readInt();
         reader.readInt();
         String mapFile = reader.readString();
         int mapStart = reader.readInt();
         respawnMapId = reader.readString();
         GameState.readState(reader);
         Thread.yield();
         reader.readBytes(saveData, 0, 500);
         Thread.yield();
         this.enterMap(mapFile, mapStart, 0, 0, false, true, true, true);
         Thread.yield();
         GameCanvas2.loadCharacter(GameState.job);
         Thread.yield();
         GameCanvas2.facingLeft = false;
         GameCanvas2.heroState = -1;
         GameCanvas2.resetAnim();
         HealthBar.needsRedraw = true;
         reader.release();
         // As with the bundled path, play time comes from the slot summary rather than the stream.
         GameCanvas2.savedPlayTime = SaveManager.slots[slot].height;
         GameCanvas2.playStart = System.currentTimeMillis();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return true;
   }

   /**
    * Writes the session to the record store named /saveN.dat and updates
    * SaveManager.slots[saveIdx] to match. If anything throws, it prints the error and returns
    * false.
    */
   public final boolean saveGame(int saveIdx) {
      try {
         String fileName = new StringBuffer().append("/save").append(saveIdx).append(".dat").toString();

         // The first value written is 640, plus 8 per entry counted in
         // GameState.equipCounts, plus 12 per GameState.bagCount; counts summing to 10 with 5 bag
         // entries give 780. With the four slot fields, that makes the five
         // values both loaders skip.
         ByteWriter byteStream;
         // The stage is set by the first flag in the list that is still zero. With saveData[12]
         // and saveData[10] set and saveData[185] zero, the stage is 2. If every listed flag is
         // set, it is 9.
         int stage;

         (byteStream = new ByteWriter()).writeInt(640 + (GameState.equipCounts[0] + GameState.equipCounts[1] + GameState.equipCounts[2] + GameState.equipCounts[3] << 3) + GameState.bagCount * 12);

         // progress stage derived from the story flags
         if (saveData[12] == 0) {
            stage = 0;
         } else if (saveData[10] == 0) {
            stage = 1;
         } else if (saveData[185] == 0) {
            stage = 2;
         } else if (saveData[96] == 0) {
            stage = 3;
         } else if (saveData[270] == 0) {
            stage = 4;
         } else if (saveData[250] == 0) {
            stage = 5;
         } else if (saveData[423] == 0) {
            stage = 6;
         } else if (saveData[480] == 0) {
            stage = 7;
         } else if (saveData[491] == 0) {
            stage = 8;
         } else {
            stage = 9;
         }

         // Slot summary fields: x holds the stage, y the level, width the exp and height the play
         // time in seconds. The title and the loaders read them from SaveManager.slots.
         SaveManager.slots[saveIdx].x = stage;

         SaveManager.slots[saveIdx].y = GameState.level;
         SaveManager.slots[saveIdx].width = GameState.exp;
         SaveManager.slots[saveIdx].height = savedPlayTime + (int) ((System.currentTimeMillis() - playStart) / 1000L); //total play time

         // The four slot summary fields follow the size value, and both loaders skip all five.
         byteStream.writeInt(SaveManager.slots[saveIdx].x);
         byteStream.writeInt(SaveManager.slots[saveIdx].y);
         byteStream.writeInt(SaveManager.slots[saveIdx].width);
         byteStream.writeInt(SaveManager.slots[saveIdx].height);

         // The layout after the header must match both loaders: map file name, entry point,
         // respawnMapId, the GameState block, then 500 flag bytes.
         CommonUtil.writeString(byteStream, MapManager.currentMapId);
         // A negative entry is stored as 0, so loading enters at a portal position instead of
         // taking the x0, y0 camera path.
         byteStream.writeInt(CommonUtil.max(MapManager.currentEntry, 0));
         CommonUtil.writeString(byteStream, respawnMapId);

         GameState.writeState(byteStream);
         byteStream.write(saveData, 0, 500);

         RecordStore store;

         // A new store's next record ID is 1, so the first save adds record 1 and later saves
         // overwrite it. Each slot therefore holds a single record.
         if ((store = RecordStore.openRecordStore(fileName, true)).getNextRecordID() == 1) {
            store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
         } else {
            store.setRecord(1, byteStream.toByteArray(), 0, byteStream.size());
         }

         store.closeRecordStore();

         byteStream.close();

         return true;
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("save error:").append(e.getMessage()).append(" ").append(saveIdx).toString());
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Loads a map, places the hero at the entry portal, positions the camera and can start the map
    * script. With showLoading, a loading thread runs during the load and is waited for before the
    * method returns.
    */
   public final boolean enterMap(String mapFile, int entry, int x0, int y0, boolean showLoading, boolean runMapScript, boolean addMapMonsters, boolean spawnMonsters) {
      LoadingScreenThread loadStatus = null;
      if (showLoading) {
         refreshBackdrop();
         if (ScreenState.twoLineStatus) {
            ScreenState.clearStatusLine();
         }
         loadStatus = new LoadingScreenThread();
         loadStatus.start();
      }
      // The map size, portal position, title, script name and flags read below all belong to the
      // map loaded here.
      MapManager.loadMap(mapFile, entry, addMapMonsters, spawnMonsters);
      mapTileW = MapManager.getMapWidth();
      mapTileH = MapManager.getMapHeight();
      // Pixel size is the tile size times 8, for example 40 tiles making 320 px.
      mapPixelW = mapTileW << 3;
      mapPixelH = mapTileH << 3;
      // getPortalPosition(entry) packs the start point, with x in the low 32 bits and y in the high 32.
      GameCanvas2.heroX = (int) MapManager.getPortalPosition(entry);
      GameCanvas2.heroY = (int) (MapManager.getPortalPosition(entry) >> 32); //hero initial pos
      // A negative entry places the camera at x0, y0 instead of centering it on the hero.
      if (entry < 0) {
         GameCanvas2.setCamera(x0, y0);
      } else {
         this.centerOnHero();
      }

      // With a two-line status line, paintFrame draws the map title on its own line, so the
      // message line is blanked. Otherwise the title is shown as the message for 30 passes.
      if (ScreenState.twoLineStatus) {
         ScreenState.showMessage("", 30);
      } else {
         ScreenState.showMessage(MapManager.mapTitle, 30);
      }
      if (runMapScript && MapManager.mapScriptName != null) {

         // The previous runner is dropped before the new one is built, so entering a scripted map
         // replaces any script still running.
         if (GameCanvas2.scriptRunner != null) {
            GameCanvas2.scriptRunner = null;
            System.gc();
         }

         GameCanvas2.scriptRunner = new ScriptRunner(this);

         scriptRunner.start(MapManager.mapScriptName, null, -1); //load map script
      }
      // Only maps with bit 0 of MapManager.mapFlags set replace respawnMapId. It is the map loaded
      // again after the ghost timeout and written into saves.
      if ((MapManager.mapFlags & 1) != 0) {
         this.respawnMapId = MapManager.currentMapId;
      }

      Thread.yield();
      if (showLoading) {
         loadStatus.loading = false;

         while (loadStatus.isAlive()) {
            Thread.yield();
         }

         System.gc();
      }
      // Keys pressed during loading are discarded so they do not act on the new map.
      KeyState.clearKeys();
      return true;
   }

   /**
    * Places the camera so the hero's left edge lies at the middle of the view. setCamera clamps
    * the result to the map.
    */
   private void centerOnHero() {
      setCamera(heroX - (viewW >> 1), heroY - (viewH >> 1));
   }

   /**
    * Clamps the camera to 0 .. map size minus view size, then floors it to a tile boundary. With
    * mapPixelW 1200 and viewW 160, x 1003 becomes tile 125 and camX 1000, and x -5 becomes 0. On a
    * map narrower than the view the camera stays at 0.
    */
   public static void setCamera(int x, int y) {
      GameCanvas2.camTileX = (GameCanvas2.camX = CommonUtil.max(CommonUtil.min(x, mapPixelW - GameCanvas2.viewW), 0)) >> 3;
      GameCanvas2.camX = GameCanvas2.camTileX << 3;
      GameCanvas2.camTileY = (GameCanvas2.camY = CommonUtil.max(CommonUtil.min(y, mapPixelH - GameCanvas2.viewH), 0)) >> 3;
      GameCanvas2.camY = GameCanvas2.camTileY << 3;

      // Monster screen coordinates come from the camera, so they are refreshed whenever the camera
      // jumps.
      for (int idx = 0; idx < MapManager.monsterSlotCount; idx++) MapManager.monsterSprites[idx].updateScreenPos(GameCanvas2.camX, GameCanvas2.camY);

      GameCanvas2.needsMapRedraw = true;
   }

   // read the character graphics from the char*.gsp pack and the effects from effect.lsp
   public static void loadCharacter(int job) {
      // The previous job's effect images and sprites are cleared first, so they can be collected
      // before the new pack is read.
      Monster.effectImageA = null;
      Monster.effectImageB = null;
      SpriteBank.clear();
      int weaponType = 0;
      if (GameState.equipped[0] >= 0) {
         // The weapon type is bits 8 to 11 of the equipped item's flags. With nothing equipped
         // (equipped[0] < 0), type 0 is used.
         weaponType = (GameData.equipment[0][GameState.equipped[0]].flags & 0xf00) >> 8;
      }
      ResourceReader pack;
      // Pack layout: a variant count, one size-prefixed weapon data block per variant, the frame
      // table, one effect id list per variant, then sound names. Only the block for weaponType is
      // kept; the others are skipped by their size.
      int variantCount = (pack = new ResourceReader(new StringBuffer().append("char").append(charSet).append(job).append(".gsp").toString())).readInt();
      byte[] weaponData = null;
      for (int idx = 0; idx < variantCount; idx++) {
         int size = pack.readInt();
         if (idx == weaponType) {
            weaponData = new byte[size];
            pack.readInto(weaponData, 0, size);
         } else {
            pack.skip(size);
         }
      }
      // Each frame holds five ints (size and offsets) followed by image data, which assemblePng
      // combines with the selected weapon block.
      int frameCount = pack.readInt();
      for (int idx = 0; idx < frameCount; idx++) {
         SpriteBank.sprites[idx].width = pack.readInt();
         SpriteBank.sprites[idx].height = pack.readInt();
         SpriteBank.sprites[idx].offsetLeftX = pack.readInt();
         SpriteBank.sprites[idx].offsetRightX = pack.readInt();
         SpriteBank.sprites[idx].offsetY = pack.readInt();
         SpriteBank.sprites[idx].imageRight = ImageLoader.assemblePng(pack, weaponData);
         // Frames 6 to 9 and 14 are not mirrored. The right image and offset serve both
         // directions, and 8 bytes are skipped instead of calling flipImage.
         if (idx >= 6 && idx <= 9 || idx == 14) {
            SpriteBank.sprites[idx].imageLeft = SpriteBank.sprites[idx].imageRight;
            SpriteBank.sprites[idx].offsetLeftX = SpriteBank.sprites[idx].offsetRightX;
            pack.skip(8L);
         } else {
            SpriteBank.sprites[idx].imageLeft = ImageLoader.flipImage(pack, SpriteBank.sprites[idx].width, SpriteBank.sprites[idx].height);
         }
         Thread.yield();
      }
      // Each variant's effect list is a byte count followed by that many effect ids. Only
      // weaponType's list is kept.
      byte[] effectIds = null;
      byte effectCount = 0;
      for (int idx = 0; idx < variantCount; idx++) {
         if (idx == weaponType) {
            effectIds = new byte[effectCount = pack.readByte()];
            pack.readInto(effectIds, 0, effectCount);
         } else {
            pack.skip(pack.readByte());
         }
      }
      // Sound names fill SpriteBank.sounds in file order, so the index passed to
      // SpriteBank.playSound is the position in this list.
      byte soundCount = pack.readByte();
      for (int idx = 0; idx < soundCount; idx++) {
         String soundName = pack.readString().trim();
         SpriteBank.sounds[idx] = MusicPlayer.readSound(soundName);
      }
      pack.close();
      System.gc();
      // effect.lsp holds 24-byte records of six ints in id order, and the ids must ascend. For ids
      // {2, 5} the loop skips records 0 and 1, reads 2, skips 3 and 4, then reads 5.
      ResourceReader effectPack = new ResourceReader("effect.lsp");
      int effectIdx = 0;
      for (int slot = 0; slot < effectCount; slot++) {
         for (; effectIdx < effectIds[slot]; effectIdx++) {
            effectPack.skip(24L);
         }
         SpriteBank.effects[slot] = new Frame();
         SpriteBank.effects[slot].width = effectPack.readInt();
         SpriteBank.effects[slot].height = effectPack.readInt();
         SpriteBank.effects[slot].offsetLeftX = effectPack.readInt();
         SpriteBank.effects[slot].offsetRightX = effectPack.readInt();
         SpriteBank.effects[slot].offsetY = effectPack.readInt();
         // A sixth value of 1 means a separate left-facing image named with an _L suffix.
         // Otherwise the right image and right offset are reused.
         int mirrored = effectPack.readInt();
         String effectName = new StringBuffer().append("effect").append(effectIdx).toString();
         SpriteBank.effects[slot].imageRight = ImageLoader.loadPngAsset(effectName);
         if (mirrored == 1) {
            SpriteBank.effects[slot].imageLeft = ImageLoader.loadPngAsset(new StringBuffer().append(effectName).append("_L").toString());
         } else {
            SpriteBank.effects[slot].imageLeft = SpriteBank.effects[slot].imageRight;
            SpriteBank.effects[slot].offsetLeftX = SpriteBank.effects[slot].offsetRightX;
         }
         effectIdx++;
         Thread.yield();
      }
      // These weapon types need at least two effects. The last two become Monster.effectImageA and
      // effectImageB, drawn over monsters while their effectTimer runs.
      if (weaponType == 1 || weaponType == 3 || weaponType == 4 || weaponType == 6) {
         Monster.effectImageA = SpriteBank.effects[effectCount - 2].imageLeft;
         Monster.effectImageB = SpriteBank.effects[effectCount - 1].imageLeft;
      }
      effectPack.close();
      System.gc();
      // The job is stored after loading, so the skill count and the hotkey lookup below see the
      // new job.
      GameState.job = job;
      // Job 0 sets skillCount to 0, jobs 1-2 to 4, 3-4 to 6, and 5-6 to 8. A job of 7 or more leaves it
      // unchanged.
      if (job == 0) {
         GameState.skillCount = 0;
      } else if (GameState.job < 3) {
         GameState.skillCount = 4;
      } else if (GameState.job < 5) {
         GameState.skillCount = 6;
      } else if (GameState.job < 7) {
         GameState.skillCount = 8;
      }
      // Hotkey skills are looked up again because skillCount may have changed.
      GameState.findHotkeySkills();
   }

   /**
    * Queues an image at map pixel x, y for drawScene to draw over the scene this frame. It returns
    * the queue index, or -1 once 16 images are queued. The next updateWorld erases and clears the
    * queue.
    */
   public static int addImage(Image image, int x, int y) {
      int imgW = image.getWidth();
      int imgH = image.getHeight();
      int w = imgW;
      int sx = 0;
      int sy = 0;
      int dy = y;
      int dx = x;
      Image srcImgId = image;

      if (drawCount < 16) {
         drawImages[drawCount] = srcImgId;
         drawXs[drawCount] = dx;
         drawYs[drawCount] = dy;
         drawOffX[drawCount] = sx;
         drawOffY[drawCount] = sy;
         drawWs[drawCount] = w;
         drawHs[drawCount] = imgH;
         return drawCount++;
      } else {
         return -1;
      }
   }

   public static GameCanvas2 getCurrent() {
      return current;
   }

   /**
    * The old backdrop is released and collected before copying, so the old and new copies need not
    * be held at once. The copy is whatever is on the offscreen image at this moment.
    */
   private static void refreshBackdrop() {
      backdrop = null;
      System.gc();
      GameCanvas2.backdrop = ClippedCanvas.copyOffscreen(GameCanvas2.viewX, GameCanvas2.viewY, GameCanvas2.viewW, GameCanvas2.viewH);
   }

   /**
    * Grows the dirty rectangle to cover the given box. From the empty start, (10, 20, 16, 30)
    * makes it x 10..26 and y 20..50. A later (5, 40, 4, 4) widens it to x 5..26.
    */
   public static void expandDirty(int x, int y, int w, int h) {
      int right = x + w;
      int bottom = y + h;
      if (x < dirtyX0) {
         dirtyX0 = x;
      }
      if (right > dirtyX1) {
         dirtyX1 = right;
      }
      if (y < dirtyY0) {
         dirtyY0 = y;
      }
      if (bottom > dirtyY1) {
         dirtyY1 = bottom;
      }
   }

   /**
    * Restores a view-relative box from the backdrop. Backdrop pixel x, y lines up with view pixel
    * x, y because both cover the view area.
    */
   public static void drawBackgroundPart(int x, int y, int w, int h) {
      GameCanvas2.drawImagePart(x, y, GameCanvas2.backdrop, x, y, w, h);
   }

   public static void drawImage(int x, int y, Image image) {
      GameCanvas2.drawImagePart(x, y, image, 0, 0, image.getWidth(), image.getHeight());
   }

   /**
    * Shifts view-relative dx, dy into screen coordinates and grows the dirty rectangle so the
    * region is repainted.
    */
   public static void drawImagePart(int dx, int dy, Image simg, int sx, int sy, int w, int h) {
      dx += viewX;
      dy += viewY;
      expandDirty(dx, dy, w, h);
      clipCanvas.drawRegion(dx, dy, simg, sx, sy, w, h);
   }

   // damage roll capped at 9999
   public static int rollDamage(int attack, int accuracy, int defense) {
      // For attack 40, accuracy 25 and defense 20 the terms are 40 - 10 = 30 and 30 - 30 * 5 / 25
      // - 1 = 23, and the random part is taken modulo 30 - 23 = 7. An accuracy of 0 throws
      // ArithmeticException.
      int range = CommonUtil.max(attack - (defense >> 1), 1);
      int low = CommonUtil.max(range - range * 5 / accuracy - 1, 1);
      // When range equals low, the divisor is held at 1, so the result is low itself.
      return CommonUtil.min(low + CommonUtil.nextRandom() % CommonUtil.max(range - low, 1), 9999);
   }

   /**
    * Returns to standing pose 0. stateTick and the other counters are left unchanged, so the next
    * state setup must set them.
    */
   public static void resetAnim() {
      GameCanvas2.heroState = 0;
      GameCanvas2.heroFrame = 0;
   }

   /**
    * Starts walking at tick 0 or advances the 8-tick cycle, showing frames 1, 2, 1, 3 for two
    * ticks each. With frameStep 2 the ticks run 0, 2, 4, 6, giving one frame per pose.
    */
   private static void advanceWalk() {
      if (heroState == 1) {
         stateTick = (stateTick + frameStep);
         if (stateTick >= 8)
            stateTick = 0;
      } else {
         heroState = 1;
         stateTick = 0;
      }

      if (stateTick < 2) {
         heroFrame = 1;
      } else if (stateTick < 4) {
         heroFrame = 2;
      } else if (stateTick < 6) {
         heroFrame = 1;
      } else {
         heroFrame = 3;
      }
   }

   /**
    * Starts a jump unless one is already running. Type 0 jumps straight up from standing, or
    * carries momentum in the facing direction when walking or climbing, with stateSub 1 so landing
    * resumes the walk. Types 1 and 2 jump left or right and turn to face that way.
    */
   private static void startJump(int startType) {
      if (heroState != 2) {
         if (startType == 0) {
            if (heroState != 1 && heroState != 4) {
               GameCanvas2.stateTick = 0;
               GameCanvas2.stateSub = 0;
            } else {
               if (facingLeft) {
                  GameCanvas2.stateTick = 1;
               } else {
                  GameCanvas2.stateTick = 2;
               }
               GameCanvas2.stateSub = 1;
            }
         } else {
            if (startType == 1) {
               GameCanvas2.facingLeft = true;
            } else {
               GameCanvas2.facingLeft = false;
            }
            GameCanvas2.stateTick = startType;
            GameCanvas2.stateSub = 0;
         }
         GameCanvas2.heroState = 2;
         GameCanvas2.stateCounter = 0;
         GameCanvas2.heroFrame = 4;
         GameCanvas2.musicPlayer.playSound("jump", 1);
      }
   }

   /**
    * Switches to falling unless already falling. Drift comes from walking (landing resumes the
    * walk) or from climbing (landing stands); a jump's drift is kept. stateCounter starts at the
    * arc's last read index, so with the slow arc the hero falls 3, then 7, then 11 px per frame.
    */
   private static void startFall() {
      if (GameCanvas2.heroState != 3) {
         if (heroState == 1) { //walking
            if (facingLeft) {
               GameCanvas2.stateTick = 1;
            } else {
               GameCanvas2.stateTick = 2;
            }
            GameCanvas2.stateSub = 1;
         } else if (heroState != 2) {
            if (GameCanvas2.heroState == 4) {
               if (facingLeft) {
                  GameCanvas2.stateTick = 1;
               } else {
                  GameCanvas2.stateTick = 2;
               }
               GameCanvas2.stateSub = 0;
            } else {
               GameCanvas2.stateTick = 0;
               GameCanvas2.stateSub = 0;
            }
         }
         GameCanvas2.stateCounter = GameCanvas2.jumpSteps.length - GameCanvas2.frameStep;
         GameCanvas2.heroState = 3;
         GameCanvas2.heroFrame = 4;
      }
   }

   /**
    * The first call grabs the ladder. Tile bit 0 selects the side with frames 6 and 7 and heroX at
    * the column boundary minus 6. Otherwise frames 8 and 9 are used, bit 32 shifts one column
    * left, and heroX is the boundary minus 1. Later calls animate a 4-tick cycle only while moving
    * (stateCounter above 0).
    */
   private static void startClimb(int tileX, int tileY, int tile) {
      if (GameCanvas2.heroState == 4) {
         if (GameCanvas2.stateCounter > 0) {
            GameCanvas2.stateSub += GameCanvas2.frameStep;
            if (GameCanvas2.stateSub >= 4) {
               GameCanvas2.stateSub = 0;
            }
            if (GameCanvas2.stateTick == 0) {
               if (GameCanvas2.stateSub < 2) {
                  GameCanvas2.heroFrame = 6;
               } else {
                  GameCanvas2.heroFrame = 7;
               }
            } else if (GameCanvas2.stateSub < 2) {
               GameCanvas2.heroFrame = 8;
            } else {
               GameCanvas2.heroFrame = 9;
            }
            return;
         }
      } else {
         GameCanvas2.heroState = 4;
         if ((tile & 1) != 0) {
            GameCanvas2.stateTick = 0;
            GameCanvas2.heroFrame = 6;
            GameCanvas2.heroX = (tileX << 3) - 6;
         } else {
            GameCanvas2.stateTick = 1;
            GameCanvas2.heroFrame = 8;
            if ((tile & 32) != 0) {
               --tileX;
            }
            GameCanvas2.heroX = (tileX << 3) - 1;
         }
         if ((MapManager.getOverlayTile(tileX, tileY) & 4) != 0) {
            --GameCanvas2.heroY;
         }
         GameCanvas2.stateCounter = 0;
         GameCanvas2.stateSub = 3;
      }
   }

   /**
    * Enters knockback once, cancelling any attack and playing the damage sound. Calls made while
    * already hurt do nothing.
    */
   public static void startHurt() {
      if (GameCanvas2.heroState != 5) {
         GameCanvas2.heroState = 5;
         GameCanvas2.stateTick = 0;
         GameCanvas2.heroFrame = 5;
         GameCanvas2.attacking = false;
         GameCanvas2.musicPlayer.playSound("damage", 1);
      }
   }

   /**
    * The first call sets up the grave and ghost. Each later call advances the ghost timer and
    * keeps input locked.
    */
   public static void startGhost() {
      if (GameCanvas2.heroState == 6) {
         GameCanvas2.stateTick += GameCanvas2.frameStep;
         KeyState.clearKeys();
         GameCanvas2.inputLocked = true;
      } else {
         ghostImage = ImageLoader.loadPngAsset("ghost");
         graveImage = ImageLoader.loadPngAsset("grave");

         // First call only. heroY drops onto the ground below, but no lower than the bottom of the
         // view. stateSub, the grave's Y, starts at the top of the view and falls at jump speeds
         // until it reaches heroY. Jobs above 0 get GameState.exp set back to
         // GameData.expTable[GameState.level].
         heroState = 6;
         stateTick = 0;
         stateCounter = GameCanvas2.jumpSteps.length - GameCanvas2.frameStep;
         stateSub = GameCanvas2.camY;
         // drop the grave down to the ground below the hero
         while ((MapManager.getTileType(GameCanvas2.heroX >> 3, GameCanvas2.heroY >> 3) & 3) == 0 && GameCanvas2.heroY < GameCanvas2.camY + GameCanvas2.viewH) {
            ++GameCanvas2.heroY;
         }
         GameCanvas2.attacking = false;
         KeyState.clearKeys();
         GameCanvas2.inputLocked = true;
         if (GameState.job > 0) {
            GameState.exp = GameData.expTable[GameState.level];
         }
      }
   }

   /**
    * 60 ticks is 60 frames with frameStep 1 and 30 frames with frameStep 2.
    */
   private static void startInvulnerability() {
      GameCanvas2.invulnerable = true;
      GameCanvas2.invulnTimer = 60;
   }

   /**
    * Hits are refused while the hero is invulnerable, hurt or a ghost.
    */
   public static boolean canBeHit() {
      return !GameCanvas2.invulnerable && GameCanvas2.heroState != 5 && GameCanvas2.heroState != 6;
   }

   /**
    * Starts an attack of the given kind by running its first tick at once. A call during an attack
    * only resets the pose. attacking stays false when that first tick returns false, as happens
    * when haste lacks MP.
    */
   private void beginAttack(int kind) {
      if (attacking) {
         resetAnim();
      } else {
         attackKind = kind;
         attackTick = 0;
         if (updateAttack()) {
            attacking = true;
         }
      }
   }

   /**
    * Looks for a ladder overlay (bit 0 or 1) in column tx or tx + 1 of row ty. It starts climbing
    * on the first one found and returns whether it did.
    */
   private boolean tryLadder(int tx, int ty) {
      for (int idx = 0; idx < 2; idx++) {
         int tile;
         if (((tile = MapManager.getOverlayTile(tx, ty)) & 3) != 0) {
            startClimb(tx, ty, tile);
            return true;
         }
         ++tx;
      }
      return false;
   }

   /**
    * Runs one tick of the current attack. It returns false when the hero may take input again:
    * after strikeEnd, or when haste lacks MP.
    */
   private boolean updateAttack() {
      boolean keepGoing = true;
      // Runs on the first tick only: chooses melee or ranged and sets the timings. Haste (kind 17)
      // skips this and runs its own sequence.
      if (attackTick == 0 && attackKind != 17) {
         // With a job, a plain attack becomes a shot (kind 1). Any monster inside the melee box
         // then turns whatever kind is pending, skills included, back into melee.
         if (GameState.job > 0 && attackKind == 0) {
            attackKind = 1;
         }
         attackRange = 16;
         int hitX = heroX + (facingLeft ? -attackRange : 16);
         for (int idx = 0; idx < MapManager.monsterSlotCount; idx++) {
            if (MapManager.monsterSprites[idx].hitTest(hitX, heroY - 24, attackRange, 24)) {
               attackKind = 0;
               break;
            }
         }
         if (attackKind == 0) {
            animBase = 10;
         } else {
            animBase = 12;
         }
         // Wind-up covers ticks 0 to 3, the strike frame ticks 4 to 7, and recovery lasts until
         // attackEnd.
         strikeTick = 4;
         strikeEnd = 8;
         if (GameState.job == 0) {
            attackEnd = 24;
         } else {
            // Job 0 always recovers after 24 ticks; other jobs take the length from getAttackEnd with
            // the current hasteTimer.
            attackEnd = GameState.getAttackEnd(hasteTimer);
         }
      }
      // Haste charges skill 1's MP on the first tick, or returns false without charging when MP is
      // short. It draws effects 3, 4 and 3 rising 4 px apart, then starts hasteTimer after 6
      // ticks.
      if (attackKind == 17) {
         if (attackTick == 0) {
            int cost = GameState.getSkillMpCost(1);
            if (GameState.mp < cost) {
               return false;
            }
            GameState.restoreMp(-cost);
            SpriteBank.playSound(2, 4);
         }
         if (attackTick < 2) {
            SpriteBank.drawEffect(3, heroX, heroY, facingLeft);
         } else if (attackTick < 4) {
            SpriteBank.drawEffect(4, heroX, heroY - 4, facingLeft);
         } else if (attackTick < 6) {
            SpriteBank.drawEffect(3, heroX, heroY - 8, facingLeft);
         }
         attackTick += frameStep;
         if (attackTick >= 6) {
            attacking = false;
            hasteTimer = GameState.getHasteDuration();
         }
      } else {
         if (attackTick == 0) {
            // Kinds 16, 20 and 22 charge the MP of skills 0, 4 and 6. Without enough MP the attack
            // falls back to a basic shot (kind 1) and nothing is charged.
            int cost = 0;
            if (attackKind == 16) {
               cost = GameState.getSkillMpCost(0);
            } else if (attackKind == 20) {
               cost = GameState.getSkillMpCost(4);
            } else if (attackKind == 22) {
               cost = GameState.getSkillMpCost(6);
            }
            if (GameState.mp >= cost) {
               GameState.restoreMp(-cost);
            } else {
               attackKind = 1;
            }
            // Sound 0 plays for melee, sound 1 for a basic shot and sound 3 for skills.
            if (attackKind == 0) {
               SpriteBank.playSound(0, 4);
            } else if (attackKind == 1) {
               SpriteBank.playSound(1, 4);
            } else {
               SpriteBank.playSound(3, 4);
            }
         }
         if (attackTick < strikeTick) {
            // During a boss fight frame 14 replaces both attack poses.
            if (GameCanvas2.bossController != null) {
               GameCanvas2.heroFrame = 14;
            } else {
               GameCanvas2.heroFrame = GameCanvas2.animBase;
            }
            // Skill attacks add effects 1 and 2 over the first four wind-up ticks.
            if (attackKind > 1) {
               if (attackTick < 2) {
                  SpriteBank.drawEffect(1, GameCanvas2.heroX, GameCanvas2.heroY, GameCanvas2.facingLeft);
               } else if (attackTick < 4) {
                  SpriteBank.drawEffect(2, GameCanvas2.heroX, GameCanvas2.heroY, GameCanvas2.facingLeft);
               }
            }
         } else if (attackTick < strikeEnd) {

            if (GameCanvas2.bossController != null) {
               GameCanvas2.heroFrame = 14;
            } else {
               GameCanvas2.heroFrame = GameCanvas2.animBase + 1;
            }
            if (attackKind == 0 && attackTick < strikeTick + 2) {
               SpriteBank.drawEffect(0, GameCanvas2.heroX, GameCanvas2.heroY, GameCanvas2.facingLeft);
            }
            // The strike happens on the single tick where attackTick equals strikeTick. strikeTick 4
            // is reached from 0 with steps of 1 or 2, so it fires exactly once.
            if (GameCanvas2.attackTick == GameCanvas2.strikeTick) {
               if (GameCanvas2.attackKind != 0) {
                  // The shot takes the first free slot of the 4. With none free, no shot is made.
                  // Damage -1 marks the shot for computing on its first flying frame.
                  for (int idx = 0; idx < 4; ++idx) {
                     if (GameCanvas2.shots[idx] == null) { //new attack effect
                        Shot shot;
                        (shot = new Shot()).damage = -1;
                        // Shot speed is 8 px per tick, so 8 or 16 px per frame.
                        shot.speed = GameCanvas2.frameStep << 3;
                        shot.range = (GameCanvas2.bossController == null) ? GameState.getShotRange() : 80;
                        shot.kind = GameCanvas2.attackKind;
                        shot.effect = 0;
                        shot.weaponFlags = GameData.equipment[0][GameState.equipped[0]].flags;
                        shot.x = GameCanvas2.heroX;
                        shot.y = GameCanvas2.heroY;
                        shot.facingLeft = GameCanvas2.facingLeft;
                        shot.hitTick = 0;
                        GameCanvas2.shots[idx] = shot;
                        break;
                     }
                  }
                  if (GameCanvas2.bossController == null) {
                     SpriteBank.drawEffect(5, GameCanvas2.heroX, GameCanvas2.heroY, GameCanvas2.facingLeft);
                  }
               } else {
                  // The melee box is attackRange px wide in front of the hero (starting 16 px
                  // right of heroX when facing right) and 24 px tall above the feet.
                  final int hitX = GameCanvas2.heroX + (GameCanvas2.facingLeft ? (-GameCanvas2.attackRange) : 16);
                  final int hitChance = GameState.getMeleeHitChance();
                  final int dmg = GameState.getMeleeDamage(GameState.attack) + 10;
                  for (int idx = 0; idx < MapManager.monsterSlotCount; ++idx) {
                     if (MapManager.monsterSprites[idx].hitTest(hitX, GameCanvas2.heroY - 24, GameCanvas2.attackRange, 24)) {
                        // A roll below getMeleeHitChance() percent applies dmg; otherwise the
                        // monster's miss() is called instead.
                        if (CommonUtil.nextRandom() % 100 < hitChance) {
                           MapManager.monsterSprites[idx].takeDamage(dmg, true, GameCanvas2.facingLeft);
                        } else {
                           MapManager.monsterSprites[idx].miss();
                        }
                        // Job 0 stops at the first monster in the box; other jobs strike every
                        // monster in it.
                        if (GameState.job == 0) {
                           break;
                        }
                     }
                  }
               }
            }
         } else {
            // Past strikeEnd this returns false, so updateWorld reads input again, while attacking
            // stays true until attackTick passes attackEnd.
            keepGoing = false;
         }
         GameCanvas2.attackTick += GameCanvas2.frameStep;

         if (GameCanvas2.attackTick > GameCanvas2.attackEnd) {
            GameCanvas2.attacking = false;
         }
      }
      return keepGoing;
   }

   // input handling for the open overlays (map, menus, dialogs, talk box)
   private static void updateOverlays() {
      // Only one overlay takes input per frame, in this priority order. stillOpen false means
      // it closed: the overlay flags drop and needsFullPaint redraws the scene over it.
      boolean stillOpen = true;
      if (popup.visible) {
         final MapWindow mapWindow = popup;
         boolean manualDirty;
         // Keys 0 and command call close(false), while the right softkey and fire call
         // close(true). Either way the overlay ends.
         if (KeyState.m_bKey0) {
            KeyState.m_bKey0 = false;
            mapWindow.close(false);
            manualDirty = false;
         } else if (KeyState.m_bSoftkeyRight) {
            KeyState.m_bSoftkeyRight = false;
            mapWindow.close(true);
            manualDirty = false;
         } else if (KeyState.m_bFire) {
            KeyState.m_bFire = false;
            mapWindow.close(true);
            manualDirty = false;
         } else if (KeyState.m_bKeyCommand) {
            KeyState.m_bKeyCommand = false;
            mapWindow.close(false);
            manualDirty = false;
         } else {
            if (KeyState.m_bKeyStar) {
               KeyState.m_bKeyStar = false;
               // Star switches between the world and local views, except while a world point is
               // being picked.
               if (!mapWindow.pickMode) {
                  mapWindow.showWorld = !mapWindow.showWorld;
                  mapWindow.open(false);
               }
            } else if (KeyState.m_bMoveLeft) {
               KeyState.m_bMoveLeft = false;
               if (mapWindow.pickMode) {
                  // The selection wraps around at both ends of GameData.worldPoints.
                  if (--mapWindow.pickIndex < 0) {
                     mapWindow.pickIndex = GameData.worldPoints.length - 1;
                  }
                  mapWindow.open(true);
               }
            } else if (KeyState.m_bMoveRight) {
               KeyState.m_bMoveRight = false;
               if (mapWindow.pickMode) {
                  if (++mapWindow.pickIndex >= GameData.worldPoints.length) {
                     mapWindow.pickIndex = 0;
                  }
                  mapWindow.open(true);
               }
            }
            manualDirty = true;
         }
         // manualDirty is true only when no closing key was pressed, so it also serves as the
         // still-open result.
         stillOpen = manualDirty;
      } else if (charMenu.active) {
         // The character menu, shop and settings each run their own update and signal closing by
         // clearing active. Closing shows the status line again.
         charMenu.update();
         stillOpen = charMenu.active;
         if (!stillOpen) { //close menu
            ScreenState.setStatusShown(true);
         }
      } else if (shopScreen.active) {
         shopScreen.update();
         stillOpen = shopScreen.active;
         if (!stillOpen) {
            ScreenState.setStatusShown(true);
         }
      } else if (settings.active) {
         settings.update();
         stillOpen = settings.active;
         if (!stillOpen) {
            ScreenState.setStatusShown(true);
         }
      } else if (DialogBox.visible) {
         // pollChoice returns false once the dialog has closed.
         if (!DialogBox.pollChoice()) {
            if (scriptRunner != null) {
               // When the dialog closes, its result DialogBox.result goes to the running script.
               scriptRunner.choice = DialogBox.result; // chosen item for the script
            }
            stillOpen = false;
         }
      } else {
         // With no overlay open, the scene is marked for redrawing and the overlay flags are left
         // as they are.
         if (!talkBox.visible) {
            dirtyRegion = true;
            return;
         }
         TalkBox talk = talkBox;
         boolean talkOpen;
         if (KeyState.m_bFire || KeyState.m_bSoftkeyRight) {
            KeyState.m_bFire = false;
            KeyState.m_bSoftkeyRight = false;
            // Fire or the right softkey closes the box when the last page is already shown or the
            // page drew nothing. Otherwise the next page starts where this one ended.
            if (talk.pageEnd >= talk.text.length || talk.pageEnd <= talk.pageStart) {
               talk.visible = false;
               talkOpen = false;
            } else {
               talk.pageStart = talk.pageEnd;
               talk.dirty = true;
               talkOpen = true;
            }
         } else {
            talkOpen = true;
         }
         stillOpen = talkOpen;
      }

      if (stillOpen) {
         overlayActive = true;

         overlayUpdate = true;
      } else {
         overlayActive = false;

         overlayUpdate = false;

         needsFullPaint = true;
      }
   }

   /**
    * Moves the hero stepCnt pixels one at a time. Once a wall blocks a step the position stays
    * put, so every later step in the loop is blocked too.
    */
   private static void moveHero(boolean left, int stepCnt) {
      for (int step = 0; step < stepCnt; step++) {
         if (left) {
            // Walking is tested per pixel against the tile row just above the feet. The test
            // covers the column being entered and its neighbour; a tile with bit 0 set in getTileType
            // blocks the step. The hero occupies x .. x + 15.
            if ((MapManager.getTileType(GameCanvas2.heroX - 1 >> 3, GameCanvas2.heroY - 1 >> 3) & 1) == 0 && (MapManager.getTileType((GameCanvas2.heroX - 1 >> 3) + 1, GameCanvas2.heroY - 1 >> 3) & 1) == 0) {
               --GameCanvas2.heroX;
            }
         } else if ((MapManager.getTileType(GameCanvas2.heroX + 16 >> 3, GameCanvas2.heroY - 1 >> 3) & 1) == 0 && (MapManager.getTileType((GameCanvas2.heroX + 16 >> 3) - 1, GameCanvas2.heroY - 1 >> 3) & 1) == 0) {
            ++GameCanvas2.heroX;
         }
      }
   }

   /**
    * One game tick: either a scroll step, or erase, input, physics, shots, monsters and contact,
    * in that order. It returns false only after a portal has loaded a new map, which makes the
    * loop skip painting that pass.
    */
   private boolean updateWorld() {
      if (busy) {
         return true;
      }
      // Keys pressed while an overlay is up are discarded so they do not act after it closes.
      if (overlayActive) {
         KeyState.clearKeys();
         return true;
      }
      if (scrollDir > 0) { //scroll the screen step by step
         // Step per frame in tiles, chosen by scrollMode. Horizontally with viewW 160, mode 2
         // gives ((160 - 32) >> 3 + 1) >> 1 = 8 tiles, half of checkScroll's 16-tile scroll. Mode
         // 3 gives 128, which the clamp below cuts to the tiles left.
         int step = 0;
         int space = 0;
         int margin = 0;
         if (scrollDir == 1 || scrollDir == 3) { //left or right
            space = viewW;
            margin = 16;
         } else if (scrollDir == 2 || scrollDir == 4) {
            space = viewH;
            margin = 30;
         }
         if (scrollMode == 0) {
            step = 1;
         } else if (scrollMode == 1) {
            step = 2;
         } else if (scrollMode == 2) {
            step = space - 16 - margin >> 3;
            step = ((step + 1) >> 1);
         } else if (scrollMode == 3) {
            step = space - 16 - margin;
         }
         if (step > scrollRemain) {
            step = scrollRemain;
         }
         scrollRemain = scrollRemain - step;
         if (scrollDir == 1) { //scroll left
            camTileX -= step;
            camX -= step << 3;
         } else if (scrollDir == 3) { //scroll right
            camTileX += step;
            camX += step << 3;
         } else if (scrollDir == 2) { //scroll up
            camTileY -= step;
            camY -= step << 3;
         } else if (scrollDir == 4) { //scroll down
            camTileY += step;
            camY += step << 3;
         }
         for (int idx = 0; idx < MapManager.monsterSlotCount; idx++) {
            MapManager.monsterSprites[idx].updateScreenPos(camX, camY);
         }
         // While scrolling, the whole view is redrawn from tiles every frame and no sprites are
         // drawn.
         graphics.setClip(viewX, viewY, viewW, viewH);
         MapManager.drawMap(clipCanvas, camTileX, camTileY);
         MapManager.drawTiles(camTileX, camTileY);
         MapManager.drawPortals(camX, camY);
         // The new backdrop is taken only once the scroll has finished.
         if (scrollRemain == 0) {
            refreshBackdrop();
         }
      } else {
         // Erase phase: the backdrop is restored under everything drawn last frame before anything
         // moves, so sprites can be redrawn at their new positions.
         graphics.setClip(viewX, viewY, viewW, viewH);
         for (int idx = 0; idx < drawCount; idx++) {
            drawBackgroundPart(drawXs[idx] - camX, drawYs[idx] - camY, drawWs[idx], drawHs[idx]);
            drawImages[idx] = null;
         }
         drawCount = 0;

         // restore the background under monsters
         if (bossController != null) {
            bossController.eraseSprites();
         } else {
            for (int idx = 0; idx < MapManager.monsterSlotCount; idx++) {
               Monster mob;
               // Only live monsters (state >= 0) are erased, using the same on-screen test as
               // drawScene, along with their damage digits and effect overlays.
               if ((mob = MapManager.monsterSprites[idx]).state >= 0) {
                  if (mob.damageDisplay.lifetime > 0) {
                     mob.damageDisplay.drawBackground();
                  }
                  if (mob.screenX > -mob.width && mob.screenX < viewW && mob.screenY > 0 && mob.screenY < viewH + mob.height) {
                     drawBackgroundPart(mob.screenX, mob.screenY - mob.height, mob.width, mob.height);
                     Image image;
                     if ((mob.effectTimer & 0x4) > 0) {
                        image = Monster.effectImageA;
                     } else {
                        image = Monster.effectImageB;
                     }
                     // The effect overlay image alternates every 4 ticks of effectTimer. The erase
                     // uses the timer value drawScene drew with, so the erased box matches the
                     // drawn image.
                     if (mob.facingLeft) {
                        if (mob.effectTimer > 0) {
                           drawBackgroundPart(mob.screenX + mob.offsetLeftX[mob.frame] + mob.effectX, mob.screenY + mob.offsetY[mob.frame] + mob.effectY, image.getWidth(), image.getHeight());
                        }
                     } else if (mob.effectTimer > 0) {
                        drawBackgroundPart(mob.screenX + mob.offsetRightX[mob.frame] + mob.effectX, mob.screenY + mob.offsetY[mob.frame] + mob.effectY, image.getWidth(), image.getHeight());
                     }
                  }
               }
            }
         }
         // The level-up beam runs for 20 ticks. During it, updateWorld returns before input and
         // movement, so the hero and monsters stay frozen. The erased strip is 45 px wide and
         // starts 14 px left of heroX, matching the beam drawn in drawScene.
         if (GameCanvas2.levelUpTick >= 0) {
            GameCanvas2.drawBackgroundPart(GameCanvas2.heroX + 8 - 22 - GameCanvas2.camX, 0, 45, GameCanvas2.heroY - GameCanvas2.camY);
            GameCanvas2.levelUpTick += frameStep;
            if (levelUpTick < 20) {
               return true;
            }
            ScreenState.showMessage("* : 能力值調整", 50);
            levelUpTick = -1;
         } else {
            // The hero is erased at last frame's pose and position, except as a ghost, whose
            // images go through the draw queue.
            if (heroState != 6) {
               int drawX = heroX - camX;
               int drawY = heroY - camY;
               drawBackgroundPart(drawX + (facingLeft ? SpriteBank.sprites[GameCanvas2.heroFrame].offsetLeftX : SpriteBank.sprites[GameCanvas2.heroFrame].offsetRightX), drawY + SpriteBank.sprites[GameCanvas2.heroFrame].offsetY, SpriteBank.sprites[GameCanvas2.heroFrame].width, SpriteBank.sprites[GameCanvas2.heroFrame].height);
            }
            if (damageDisplay.lifetime > 0) {
               damageDisplay.drawBackground();
            }
         }
         // The idle continuation below runs only if input left heroState unchanged.
         int prevState = heroState;
         handleInput:
         {
            // Input is read when no attack is running or when the current attack has passed its
            // strike window.
            if (!attacking || !updateAttack()) {
               if (KeyState.m_bFire) {
                  // Fire when standing or walking first checks for an NPC to talk to, and walking
                  // also stops. Jumping or falling attacks in the air. Other states ignore fire.
                  switch (heroState) {
                     case 0:
                        break;
                     case 1: //walk
                        resetAnim();
                        break;
                     case 2:
                     case 3:
                        beginAttack(0);
                        break handleInput;
                     default:
                        break handleInput;
                  }
                  int npcIdx;
                  // An NPC with a script whose box overlaps the 16 x 30 body starts that script
                  // instead of an attack, and the fire flag is consumed.
                  if ((npcIdx = MapManager.findNpcAt(heroX, heroY, 16, 30)) >= 0 && MapManager.npcs[npcIdx].script != null) {
                     KeyState.m_bFire = false;
                     GameCanvas2.scriptRunner = new ScriptRunner(this);
                     scriptRunner.start(MapManager.npcs[npcIdx].script, null, npcIdx);
                     return true;
                  }
                  beginAttack(0);
               } else if (KeyState.m_bMoveLeft) {
                  KeyState.m_bMoveLeft = false;
                  // Left when standing turns first and walks on the next press. Walking right
                  // stops. Falling at top speed (stateCounter 0) cancels right drift or drifts
                  // left. Climbing jumps off to the left.
                  switch (heroState) {
                     case 0:
                        if (facingLeft) {
                           advanceWalk();
                        } else {
                           facingLeft = true;
                        }
                        break;
                     case 1:
                        if (facingLeft == false) {
                           resetAnim();
                        }
                        break;
                     case 3:
                        if (stateCounter == 0) {
                           if (stateTick == 2) {
                              stateTick = 0;
                           } else {
                              stateTick = 1;
                              facingLeft = true;
                           }
                        }
                        break;
                     case 4:
                        facingLeft = true;
                        startJump(0);
                        break;
                  }
               } else if (KeyState.m_bMoveRight) {
                  KeyState.m_bMoveRight = false;
                  // Right mirrors left: turn or walk, stop a leftward walk, steer a fall, or jump
                  // off a ladder to the right.
                  switch (heroState) {
                     case 0:
                        if (facingLeft) {
                           facingLeft = false;
                        } else {
                           advanceWalk();
                        }
                        break;
                     case 1:
                        if (facingLeft) {
                           resetAnim();
                        }
                        break;
                     case 3:
                        if (stateCounter == 0) {
                           if (stateTick == 1) {
                              stateTick = 0;
                           } else {
                              stateTick = 2;
                              facingLeft = false;
                           }
                        }
                        break;
                     case 4:
                        facingLeft = false;
                        startJump(0);
                        break;
                  }
               } else if (KeyState.m_bMoveUp) { //up
                  KeyState.m_bMoveUp = false;
                  switch (heroState) {
                     case 0:
                     case 1:
                        // The ladder check for going up uses the row 30 px above the feet, at the
                        // head.
                        if (tryLadder(heroX >> 3, heroY - 30 >> 3)) {
                           heroY = heroY - GameCanvas2.moveStep;
                        } else {
                           startJump(0);
                        }
                        break;
                     case 2:
                     case 3:
                        tryLadder(GameCanvas2.heroX >> 3, GameCanvas2.heroY - 30 >> 3);
                        break;
                     case 4:
                        // Up while climbing stops a descent; otherwise it climbs up.
                        if (GameCanvas2.stateCounter == 2) {
                           GameCanvas2.stateCounter = 0;
                        } else {
                           GameCanvas2.stateCounter = 1;
                        }
                        break;
                  }
               } else if (KeyState.m_bMoveDown) { //down
                  KeyState.m_bMoveDown = false;
                  switch (heroState) {
                     case 0:
                     case 1:
                        Portal portal;
                        // A portal at the feet takes priority over a ladder.
                        if ((portal = MapManager.findPortalAt(heroX, heroY, 16)) != null) {
                           // Sprites are drawn into the offscreen image before enterMap takes its
                           // backdrop snapshot.
                           drawScene();

                           if (!keepMusic) {
                              MusicPlayer.stop();
                           }

                           musicPlayer.playSound("map", 1);
                           enterMap(portal.mapName, portal.entry, 0, 0, true, true, true, true);

                           // The map sound is stopped once loading ends.
                           MusicPlayer.stop();

                           resetAnim();
                           redrawMap();
                           // Returning false makes the play loop skip painting and pacing for this
                           // pass.
                           return false;
                        }
                        // The ladder check for going down uses the row at the feet.
                        if (tryLadder(heroX >> 3, heroY >> 3)) {
                           heroY = heroY + GameCanvas2.moveStep;
                        }
                        break;
                     case 4:
                        if (GameCanvas2.stateCounter == 1) {
                           GameCanvas2.stateCounter = 0;
                        } else {
                           GameCanvas2.stateCounter = 2;
                        }
                        break;
                  }

               } else if (KeyState.m_bKey1) {
                  KeyState.m_bKey1 = false;
                  // Key 1 jumps left and key 3 jumps right from standing, walking or climbing.
                  if (useJumpKeys) {
                     switch (heroState) {
                        case 0:
                        case 1:
                        case 4: //climb
                           startJump(1); //jump left
                     }
                  } else {
                     GameState.useBagHotkey(1);
                  }
               } else if (KeyState.m_bKey3) {
                  KeyState.m_bKey3 = false;
                  if (useJumpKeys) {
                     switch (heroState) {
                        case 0:
                        case 1:
                        case 4:
                           startJump(2);
                     }
                  } else {
                     GameState.useBagHotkey(3);
                  }
               } else if (KeyState.m_bKey7) {
                  // Keys 7 and 9 stay set while held and are cleared only on release, so a held
                  // key attacks again as soon as input is read. A negative key7Skill means no
                  // skill is assigned, and the attack kind is the skill id with bit 16 set.
                  switch (heroState) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                        if (GameState.key7Skill < 0) {
                           break;
                        }
                        if (GameState.skillLevels[GameState.key7Skill] > 0) {
                           resetAnim();
                           beginAttack(GameState.key7Skill | 16);
                        }
                        break;
                  }
               } else if (KeyState.m_bKey9) {
                  switch (heroState) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                        if (GameState.key9Skill < 0) {
                           break;
                        }
                        if (GameState.skillLevels[GameState.key9Skill] > 0) {
                           resetAnim();
                           beginAttack(GameState.key9Skill | 16);
                        }
                        break;
                  }
               } else if (KeyState.m_bKeyStar) {
                  KeyState.m_bKeyStar = false;
                  // Opening a menu hides the status line; closing it in updateOverlays shows it
                  // again.
                  if (!menuLocked && !charMenu.active) {
                     ScreenState.setStatusShown(false);
                     charMenu.syncFromGame();
                  }
               } else if (KeyState.m_bKey0) {
                  KeyState.m_bKey0 = false;
                  if (!menuLocked && !popup.visible) {
                     popup.open(false);
                  }
               } else if (KeyState.m_bKeyPound) {
                  KeyState.m_bKeyPound = false;
                  if (!menuLocked && !settings.active) {
                     ScreenState.setStatusShown(false);
                     settings.open();
                  }
               } else if (KeyState.m_bSoftkeyLeft) {
                  KeyState.m_bSoftkeyLeft = false;
               } else if (KeyState.m_bKeyCommand) {
                  KeyState.m_bKeyCommand = false;
               } else if (!freezeUpdates && prevState == heroState) {
                  switch (heroState) { // update hero action
                     default:
                        break;
                     case 0:
                        resetAnim();
                        break;
                     case 1:
                        advanceWalk();
                        break;
                     case 2:
                        startJump(0);
                        break;
                     case 3:
                        startFall();
                        break;
                     case 4:
                        startClimb(0, 0, 0);
                        break;
                     case 5:
                        startHurt();
                        break;
                     case 6:
                        startGhost();
                        break;
                  }
               }
            }
         }
         if (!freezeUpdates) {
            // invulnTimer counts down by frameStep, and the flag drops once it goes negative.
            if (invulnerable && (invulnTimer -= frameStep) < 0) {
               invulnerable = false;
            }
            if (heroState != 0) {
               if (heroState == 1) { //walk
                  moveHero(facingLeft, moveStep);
               } else if (heroState == 2) { //jump
                  if (stateTick == 1) {
                     moveHero(true, moveStep);
                  } else if (stateTick == 2) {
                     moveHero(false, moveStep);
                  }
                  // The hero rises by the current arc entry, and after the last entry the jump
                  // turns into a fall.
                  heroY -= GameCanvas2.jumpSteps[stateCounter];
                  stateCounter += GameCanvas2.frameStep;
                  if (stateCounter >= GameCanvas2.jumpSteps.length) {
                     startFall();
                  }
               } else if (heroState == 3) { //fall
                  // Falls one pixel at a time so landing is caught exactly. Sideways drift of up
                  // to moveStep pixels happens inside the loop, and any drift left over is applied
                  // afterwards.
                  int moved = 0;
                  for (int step = 0; step < GameCanvas2.jumpSteps[stateCounter]; step++) {
                     heroY += 1;
                     if (moved < GameCanvas2.moveStep) {
                        if (stateTick == 1) {
                           moveHero(true, 1);
                        } else if (stateTick == 2) {
                           moveHero(false, 1);
                        }
                        ++moved;
                     }
                     // Ground is tested only when the feet reach a tile boundary, across the tiles
                     // under the body: 2 columns when heroX & 7 is below 4, otherwise 3. For heroX
                     // 21, 21 & 7 = 5, so columns 2, 3 and 4 are tested.
                     if ((heroY & 7) == 0) {
                        int columns = 2 + ((heroX & 7) >> 2);
                        for (int col = 0; col < columns; col++) {
                           if ((MapManager.getTileType((heroX >> 3) + col, heroY >> 3) & 3) != 0) {
                              // Landing resumes walking when the fall carried walking momentum;
                              // otherwise the hero stands.
                              if (stateSub > 0) {
                                 advanceWalk();
                              } else {
                                 resetAnim();
                              }
                              // Setting step to the arc value ends the pixel loop after landing.
                              step = jumpSteps[stateCounter];
                              break;
                           }
                        }
                     }
                  }
                  if (moved < GameCanvas2.moveStep) {
                     if (stateTick == 1) {
                        moveHero(true, GameCanvas2.moveStep - moved);
                     } else if (stateTick == 2) {
                        moveHero(false, GameCanvas2.moveStep - moved);
                     }
                  }
                  // The counter moves toward index 0, the fastest speed, and stays there. After
                  // landing heroState has changed, so the counter is left alone.
                  if (heroState == 3 && (stateCounter -= frameStep) < 0) {
                     stateCounter = 0;
                  }
               } else if (heroState == 4) { //climb up or down
                  // heroX sits 6 or 1 px left of the ladder's column boundary, so heroX - offset
                  // is that boundary. For tile 12, heroX is 90 and 90 + 6 = 96, and 96 >> 3 = 12.
                  int offset = ((stateTick == 0) ? -6 : -1);
                  if (stateCounter == 1) { //up

                     for (int movedStep = 0; movedStep < moveStep; ++movedStep) {
                        // Overlay bit 16 above the head blocks further climbing. Bit 4 at the feet
                        // marks the top, where the hero steps off and stands.
                        if ((MapManager.getOverlayTile(GameCanvas2.heroX - offset >> 3, GameCanvas2.heroY - 30 >> 3) & 16) == 0) {
                           --GameCanvas2.heroY;
                        }
                        if ((MapManager.getOverlayTile(GameCanvas2.heroX - offset >> 3, GameCanvas2.heroY - 1 >> 3) & 4) != 0) {
                           resetAnim();
                           break;
                        }
                     }
                  } else if (GameCanvas2.stateCounter == 2) { //down

                     for (int movedStep = 0; movedStep < GameCanvas2.moveStep; ++movedStep) {
                        // Going down, overlay bit 16 at the feet row blocks movement.
                        if ((MapManager.getOverlayTile(GameCanvas2.heroX - offset >> 3, GameCanvas2.heroY - 1 >> 3) & 16) == 0) {
                           ++GameCanvas2.heroY;
                        }
                        // On solid ground the climb ends if a tile up to four rows above has bit
                        // 8. Without ground, bit 8 at the head means the ladder has ended and the
                        // hero falls.
                        if ((MapManager.getTileType(GameCanvas2.heroX - offset >> 3, GameCanvas2.heroY >> 3) & 3) != 0) {
                           for (int tryRow = 1; tryRow < 5; ++tryRow) {
                              if ((MapManager.getOverlayTile(GameCanvas2.heroX - offset >> 3, (GameCanvas2.heroY >> 3) - tryRow) & 8) != 0) {
                                 resetAnim();
                                 movedStep = GameCanvas2.moveStep;
                                 break;
                              }
                           }
                        } else if ((MapManager.getOverlayTile(GameCanvas2.heroX - offset >> 3, GameCanvas2.heroY - 30 >> 3) & 8) != 0) {
                           startFall();
                           break;
                        }
                     }
                  }
               } else if (heroState == 5) { //hurt
                  // Knockback pushes away from the facing direction along knockbackSteps, then grants
                  // invulnerability and stands the hero up.
                  moveHero(!facingLeft, knockbackSteps[stateTick]);
                  stateTick += frameStep;
                  if (stateTick >= knockbackSteps.length) {
                     startInvulnerability();
                     resetAnim();
                  }
               } else if (heroState == 6) { //death

                  // The grave drops toward heroY by the arc speeds, and the game-over sound plays
                  // once it lands.
                  if (stateSub < heroY) {
                     for (int step = 0; step < GameCanvas2.jumpSteps[stateCounter]; ++step) {
                        if (stateSub < GameCanvas2.heroY) {
                           ++stateSub;
                        }
                     }
                     if (stateSub >= GameCanvas2.heroY) {
                        musicPlayer.playSound("gameover", 2);
                     }
                     if ((stateCounter -= GameCanvas2.frameStep) < 0) {
                        stateCounter = 0;
                     }
                  }

                  // The grave is queued with its bottom at stateSub, and the ghost is queued 8 px
                  // to the right of it.
                  addImage(graveImage, heroX, stateSub - graveImage.getHeight());

                  int ghostY = heroY;
                  int bobPhase;

                  // The ghost bobs over 24 ticks at 12, 8, 4, 4, 8 and 12 px above the feet, one
                  // value per 4 ticks.
                  if ((bobPhase = (stateTick >> 2) % 6) == 0) {
                     ghostY -= 12;
                  } else if (bobPhase == 1) {
                     ghostY -= 8;
                  } else if (bobPhase == 2) {
                     ghostY -= 4;
                  } else if (bobPhase == 3) {
                     ghostY -= 4;
                  } else if (bobPhase == 4) {
                     ghostY -= 8;
                  } else if (bobPhase == 5) {
                     ghostY -= 12;
                  }

                  addImage(ghostImage, heroX + 8, ghostY - ghostImage.getHeight());
                  // stateTick counts from 0 in steps of 1 or 2, so exactly 100 is always reached,
                  // and at 100 input unlocks and the prompt appears. At 120 the game state is
                  // reset and respawnMapId is loaded again.
                  if (stateTick == 100) {
                     inputLocked = false;
                     needsFullPaint = true;
                     showMessage("按下確認鍵回去最近的村莊", 0);
                  } else if (stateTick >= 120) {
                     ghostImage = null;
                     graveImage = null;

                     if (!keepMusic) {
                        MusicPlayer.stop();
                     }

                     resetGame();
                     // Respawns at entry 0 of respawnMapId with 1 HP, after all overlays and
                     // script state have been reset.
                     enterMap(respawnMapId, 0, 0, 0, true, true, true, true);
                     GameState.hp = 1;
                     resetAnim();
                     return true;
                  }
               }
            }
            // The hero is clamped horizontally to the view, 0 to viewW - 16 px from camX.
            if (heroX - camX < 0) {
               heroX = camX;
            }
            if (heroX - camX > viewW - 16) {
               heroX = camX + viewW - 16;
            }
            // Standing or walking with no ground tile (bit 0 or 1) under the body center starts a
            // fall.
            if ((heroState == 0 || heroState == 1) && (MapManager.getTileType(heroX + 8 >> 3, heroY >> 3) & 3) == 0) {
               startFall();
            }
         }

         if (hasteTimer > 0) {
            hasteTimer -= frameStep;
         }

         //update shots
         int effectId = 5;
         // Shots use effect 5, or effect 6 during a boss fight.
         if (bossController != null) {
            effectId = 6;
         }

         for (int slot = 0; slot < 4; slot++) {
            Shot shot;
            if ((shot = GameCanvas2.shots[slot]) != null) {
               final Frame anim = SpriteBank.effects[effectId];
               // centerX, centerY is the center of the shot's effect frame. Hits are tested in a
               // 16 x 16 box around it, moved ahead by this frame's travel.
               final int centerX = shot.x + (shot.facingLeft ? anim.offsetLeftX : anim.offsetRightX) + (anim.width >> 1);
               final int centerY = shot.y + anim.offsetY + (anim.height >> 1);
               // hitTick 0 means the shot is in flight. After a hit it counts through the spark
               // frames up to 5.
               if (shot.hitTick == 0) {
                  int hitX = centerX;
                  int hitY = centerY;
                  // Travel is limited to the remaining range. Once range is 0 the shot travels 0
                  // px and is removed.
                  final int move = CommonUtil.min(shot.range, shot.speed);
                  shot.range -= move;
                  if (bossController != null) {
                     // Against a boss, shots fly straight up.
                     shot.y -= shot.speed;
                     hitY -= move;
                  } else {
                     shot.x += (shot.facingLeft ? (-shot.speed) : shot.speed);
                     hitX += (shot.facingLeft ? (-move) : move);
                  }

                  if (move > 0) {
                     if (shot.kind == 16) {
                        final int spread = shot.facingLeft ? (-4) : 4;
                        SpriteBank.drawEffect(effectId, shot.x + spread, shot.y - 2, shot.facingLeft);
                        SpriteBank.drawEffect(effectId, shot.x - spread, shot.y + 2, shot.facingLeft);
                     } else {
                        SpriteBank.drawEffect(effectId, shot.x, shot.y, shot.facingLeft);
                     }
                     if (shot.damage < 0) { // damage not computed yet
                        // Base power is twice attack, cut to 70 % for odd jobs: attack 50 gives 100,
                        // or 70. Kind 16 doubles it and adds 8 per started third of
                        // skillLevels[0] + 1, so level 4 adds 16. Kind 16 also never takes the
                        // extra getCritRate roll below.
                        int power = GameState.attack << 1;
                        if ((GameState.job & 0x1) > 0) {
                           power = power * 70 / 100;
                        }
                        if (shot.kind == 16) {
                           power = (power << 1) + ((GameState.skillLevels[0] + 2) / 3 << 3);
                        } else if (shot.kind == 20) {
                           power = GameState.getStunShotPower(power);
                           shot.effect = GameState.getStunDuration();
                        } else if (shot.kind == 22) {
                           power = GameState.getPiercingShotPower(power);
                        }
                        int damage = GameState.getShotDamage(power);
                        if (shot.kind != 16 && CommonUtil.nextRandom() % 100 < GameState.getCritRate()) {
                           damage = GameState.getCritDamage(damage);
                        }
                        shot.damage = damage;
                     }
                     // A boss takes the damage directly with no hit roll. Kind 22 keeps flying
                     // after hits; other kinds stop and show the spark.
                     if (bossController != null) {
                        if (bossController.hitTest(hitX - 8, hitY - 8, 16, 16)) {
                           bossController.takeDamage(shot.damage);
                           if (shot.kind != 22) {
                              shot.hitTick += frameStep;
                           }
                        }
                     } else {
                        // The first monster in the box takes the hit, unless the shot is kind 22,
                        // which does not stop and can hit the same monster again on later frames
                        // while they overlap.
                        for (int idx = 0; idx < MapManager.monsterSlotCount; ++idx) {
                           if (MapManager.monsterSprites[idx].hitTest(hitX - 8, hitY - 8, 16, 16)) {
                              final Monster target = MapManager.monsterSprites[idx];
                              // The ratio is (accuracy + 100) * 100 over the unit's evasion. For
                              // example, accuracy 20 against evasion 150 gives 80.
                              int hitChance = CommonUtil.min(CommonUtil.max((GameState.accuracy + 100) * 100 / GameData.units[target.unitId].evasion, 20), 100);
                              if (CommonUtil.nextRandom() % 100 < hitChance) {
                                 // lastShot is set only around the takeDamage call, so the monster
                                 // can read which shot hit it.
                                 MapManager.monsterSprites[idx].lastShot = shot;
                                 MapManager.monsterSprites[idx].takeDamage(shot.damage, true, shot.facingLeft);
                                 MapManager.monsterSprites[idx].lastShot = null;
                              } else {
                                 MapManager.monsterSprites[idx].miss();
                              }
                              if (shot.kind != 22) {
                                 shot.hitTick += frameStep;
                                 break;
                              }
                           }
                        }
                     }
                  } else {
                     shots[slot] = null;
                  }
               } else if (shot.hitTick < 3) {
                  // Spark effects 7 and 8 (9 and 10 for kind 20) show for hitTick 0 to 2 and 3 to
                  // 4, and the slot frees at 5.
                  SpriteBank.drawEffect((shot.kind == 20) ? 9 : 7, centerX, centerY, shot.facingLeft);
                  shot.hitTick += GameCanvas2.frameStep;
               } else if (shot.hitTick < 5) {
                  SpriteBank.drawEffect((shot.kind == 20) ? 10 : 8, centerX, centerY, shot.facingLeft);
                  shot.hitTick += GameCanvas2.frameStep;
                  if (shot.hitTick >= 5) {
                     GameCanvas2.shots[slot] = null;
                  }
               }
            }
         }

         if (bossController != null) {
            bossController.tick();
         } else {
            int mobCount = MapManager.monsterSlotCount;
            for (int idx = 0; idx < mobCount; idx++) {

               Monster mob;

               // Monster states: -1 gone, 0 dying, 1 knocked back, 2 rising into view, 3
               // patrolling, then 4 and 5 as a two-step attack. Only states above 2 can touch the
               // hero.
               if ((mob = MapManager.monsterSprites[idx]).state != -1) {
                  if (mob.state == 0) {
                     // A dying monster shows the hurt frame while timer is above 8, then the fade
                     // frame with its effects cleared. It is removed when timer drops below 0.
                     if (mob.timer <= 8) {
                        mob.frame = mob.fadeFrame;
                        mob.effectTimer = 0;
                        mob.slowTimer = 0;
                     } else {
                        mob.frame = mob.hurtFrame;
                     }
                     mob.timer -= frameStep;
                     if (mob.timer < 0) {
                        mob.state = -1;
                     }
                  } else if (mob.state == 1) {
                     mob.frame = mob.hurtFrame;
                     // A knocked-back monster slides along the knockback arc, then waits out its
                     // timer before choosing its next action.
                     if (mob.pushStep < GameCanvas2.knockbackSteps.length) {
                        // Monsters with unitId 33 to 36 are never pushed. Others slide along the
                        // knockback arc and are held inside pushMinX .. pushMaxX, with screenX
                        // moved by the same amount as x.
                        if (mob.unitId < 33 || mob.unitId > 36) {
                           int push = GameCanvas2.knockbackSteps[mob.pushStep];
                           if (mob.facingLeft) {
                              mob.x += push;
                              mob.screenX += push;
                              if (mob.x > mob.pushMaxX) {
                                 mob.screenX += mob.pushMaxX - mob.x;
                                 mob.x = mob.pushMaxX;
                              }
                           } else {
                              mob.x -= push;
                              mob.screenX -= push;
                              if (mob.x < mob.pushMinX) {
                                 mob.screenX += mob.pushMinX - mob.x;
                                 mob.x = mob.pushMinX;
                              }
                           }
                        }
                        mob.pushStep += GameCanvas2.frameStep;
                     } else {
                        mob.timer -= GameCanvas2.frameStep;
                        if (mob.timer <= 0) {
                           mob.nextAction((mob.flags & 0x1800) != 0, (mob.flags & 0x1800) == 0x1000);
                        }
                     }
                  } else if (mob.state == 2) {
                     mob.frame = 0;
                     // State 2 waits with tick below 0 and riseStage at 1 until seesHero() holds and
                     // the hero is on the side it faces; it turns first if not. riseStage then
                     // steps 2, 3, 4 over 6 ticks, and drawScene shows riseStage quarters of the
                     // sprite height.
                     if (mob.tick < 0) {
                        mob.riseStage = 1;
                        if (mob.seesHero()) {
                           if (mob.x + (mob.width >> 1) < GameCanvas2.heroX + 8) {
                              if (mob.facingLeft) {
                                 mob.facingLeft = false;
                              } else {
                                 mob.tick = 0;
                              }
                           } else if (mob.facingLeft) {
                              mob.tick = 0;
                           } else {
                              mob.facingLeft = true;
                           }
                        }
                     } else if (mob.tick < 2) {
                        mob.riseStage = 2;
                     } else if (mob.tick < 4) {
                        mob.riseStage = 3;
                     } else if (mob.tick < 6) {
                        mob.riseStage = 4;
                     }
                     if (mob.tick >= 0) {
                        mob.tick += GameCanvas2.frameStep;
                        if (mob.tick >= 6) {
                           mob.nextAction(true, false);
                           mob.riseStage = 0;
                        }
                     }
                  } else if (mob.state == 3) {
                     // A patrolling monster first waits out delay.
                     if (mob.delay > 0) {
                        mob.delay -= GameCanvas2.frameStep;
                     } else {
                        // Patrol steps happen only on the exact ticks 0, stepTick1, stepTick2 and
                        // stepTick3 of a cycleLength-tick cycle, moving stepDist0 to stepDist3 px.
                        // With frameStep 2, tick takes only even values, so only even step ticks
                        // can match. Passing minX or maxX turns the monster around, except that
                        // low bits 2 in flags with seesHero() true undo the step and keep the
                        // facing.
                        int moveDist = 0;
                        if (mob.facingLeft) {
                           if (mob.tick == 0) {
                              mob.x -= mob.stepDist0;
                              mob.screenX -= mob.stepDist0;
                              mob.frame = 0;
                              moveDist = mob.stepDist0;
                           } else if (mob.tick == mob.stepTick1) {
                              mob.x -= mob.stepDist1;
                              mob.screenX -= mob.stepDist1;
                              mob.frame = mob.walkFrameA;
                              moveDist = mob.stepDist1;
                           } else if (mob.tick == mob.stepTick2) {
                              mob.x -= mob.stepDist2;
                              mob.screenX -= mob.stepDist2;
                              mob.frame = 0;
                              moveDist = mob.stepDist2;
                           } else if (mob.tick == mob.stepTick3) {
                              mob.x -= mob.stepDist3;
                              mob.screenX -= mob.stepDist3;
                              mob.frame = mob.walkFrameB;
                              moveDist = mob.stepDist3;
                           }
                           if (mob.x < mob.minX) {
                              if ((mob.flags & 0x3) != 0x2) {
                                 mob.facingLeft = false;
                              } else if (mob.seesHero()) {
                                 mob.x += moveDist;
                                 mob.screenX += moveDist;
                              } else {
                                 mob.facingLeft = false;
                              }
                           }
                        } else {
                           if (mob.tick == 0) {
                              mob.x += mob.stepDist0;
                              mob.screenX += mob.stepDist0;
                              mob.frame = 0;
                              moveDist = mob.stepDist0;
                           } else if (mob.tick == mob.stepTick1) {
                              mob.x += mob.stepDist1;
                              mob.screenX += mob.stepDist1;
                              mob.frame = mob.walkFrameA;
                              moveDist = mob.stepDist1;
                           } else if (mob.tick == mob.stepTick2) {
                              mob.x += mob.stepDist2;
                              mob.screenX += mob.stepDist2;
                              mob.frame = 0;
                              moveDist = mob.stepDist2;
                           } else if (mob.tick == mob.stepTick3) {
                              mob.x += mob.stepDist3;
                              mob.screenX += mob.stepDist3;
                              mob.frame = mob.walkFrameB;
                              moveDist = mob.stepDist3;
                           }
                           if (mob.x >= mob.maxX) {
                              if ((mob.flags & 0x3) == 0x2 && mob.seesHero()) {
                                 mob.x -= moveDist;
                                 mob.screenX -= moveDist;
                              } else {
                                 mob.facingLeft = true;
                              }
                           }
                        }
                        mob.tick += GameCanvas2.frameStep;
                        if (mob.tick >= mob.cycleLength) {
                           mob.tick = 0;
                        }
                        // Patrol ends, and the next action is chosen, when timer runs out.
                        mob.timer -= GameCanvas2.frameStep;
                        if (mob.timer <= 0) {
                           mob.nextAction(false, false);
                        }
                        // Monsters with low bits 2 in flags turn toward the hero at cycle ticks 0
                        // and stepTick2, and otherwise start a windup one time in three. Others
                        // with bits 0x1800 in flags call nextAction while seesHero() holds,
                        // unless passive is set.
                        if (mob.seesHero()) {
                           if ((mob.flags & 0x3) == 0x2) {
                              if (mob.tick == 0 || mob.tick == mob.stepTick2) {
                                 if (mob.x + (mob.width >> 1) <= GameCanvas2.heroX + 8 && mob.facingLeft) {
                                    mob.facingLeft = false;
                                 } else if (mob.x + (mob.width >> 1) > GameCanvas2.heroX + 8 && !mob.facingLeft) {
                                    mob.facingLeft = true;
                                 } else if (CommonUtil.nextRandom() % 3 == 0) {
                                    mob.state = 4;
                                    mob.tick = 0;
                                 }
                              }
                           } else if (!mob.passive) {
                              final boolean chase = (mob.flags & 0x1800) != 0x0;
                              final boolean flee = (mob.flags & 0x1800) == 0x1000;
                              if (chase) {
                                 mob.nextAction(chase, flee);
                              }
                           }
                        }
                     }
                  } else if (mob.state == 4) {
                     // State 4 holds frame walkFrameA for 4 ticks. State 5 then shows frame 2 for 6
                     // ticks before nextAction(false, false).
                     mob.frame = mob.walkFrameA;
                     mob.tick += GameCanvas2.frameStep;
                     if (mob.tick >= 4) {
                        mob.state = 5;
                        mob.tick = 0;
                     }
                  } else if (mob.state == 5) {
                     mob.frame = 2;
                     mob.tick += GameCanvas2.frameStep;
                     if (mob.tick >= 6) {
                        mob.nextAction(false, false);
                     }
                  }
               }
               // effectTimer counts down by frameStep, and drawScene shows the effect overlay
               // while it is positive.
               if (mob.effectTimer > 0) {
                  if (mob.effectTimer == 100 && mob.effectTimer % 20 == 0) {
                     mob.takeDamage(0, false, false);
                  }
                  mob.effectTimer -= GameCanvas2.frameStep;
               }
               // When the slow ends, the step ticks and cycle length are halved, so the patrol
               // cycle runs twice as fast as just before.
               if (mob.slowTimer > 0) {
                  mob.slowTimer -= GameCanvas2.frameStep;
                  if (mob.slowTimer <= 0) {
                     mob.stepTick1 >>= 1;
                     mob.stepTick2 >>= 1;
                     mob.stepTick3 >>= 1;
                     mob.cycleLength >>= 1;
                  }
               }
               if (mob.damageDisplay.lifetime > 0) {
                  mob.damageDisplay.moveUp();
               }
            }
            // The contact check runs only while canBeHit holds, and the first touching monster
            // decides this frame's outcome.
            if (canBeHit()) {
               for (int idx = 0; idx < mobCount; idx++) {
                  boolean touching;
                  final Monster mob = MapManager.monsterSprites[idx];
                  final int px = heroX;
                  final int py = heroY;
                  // hit test between monster and hero
                  if (mob.state > 2) {
                     // State 5 uses a reach box centered on frame 2: half of reach wide on the
                     // facing side and 8 px tall at the monster's feet. States 3 and 4 use the
                     // current frame's box. The hero's box is px..px + 16 by py - 30..py.
                     if (mob.state == 5) {
                        final int reachX = mob.x + (mob.facingLeft ? mob.offsetLeftX[2] : mob.offsetRightX[2]) + (mob.frameWidths[2] >> 1);
                        if (mob.facingLeft) {
                           touching = CommonUtil.rangesOverlap(reachX - (mob.reach >> 1), reachX, px, px + 16) && CommonUtil.rangesOverlap(mob.y - 8, mob.y, py - 30, py);
                        } else {
                           touching = CommonUtil.rangesOverlap(reachX, reachX + (mob.reach >> 1), px, px + 16) && CommonUtil.rangesOverlap(mob.y - 8, mob.y, py - 30, py);
                        }
                     } else {
                        final int frame = mob.frame;
                        if (mob.facingLeft) {
                           touching = CommonUtil.rangesOverlap(mob.x + mob.offsetLeftX[frame], mob.x + mob.offsetLeftX[frame] + mob.frameWidths[frame], px, px + 16) && CommonUtil.rangesOverlap(mob.y + mob.offsetY[frame], mob.y + mob.offsetY[frame] + mob.frameHeights[frame], py - 30, py);
                        } else {
                           touching = CommonUtil.rangesOverlap(mob.x + mob.offsetRightX[frame], mob.x + mob.offsetRightX[frame] + mob.frameWidths[frame], px, px + 16) && CommonUtil.rangesOverlap(mob.y + mob.offsetY[frame], mob.y + mob.offsetY[frame] + mob.frameHeights[frame], py - 30, py);
                        }
                     }
                  } else {
                     touching = false;
                  }
                  if (touching) {
                     // Invulnerability starts on contact whether or not the roll hits.
                     startInvulnerability();
                     final int evade = GameState.evasion;
                     // Hit chance in percent from 100 times the unit's accuracy over the hero's
                     // evasion. For accuracy 30 and evasion 60 the ratio is 50.
                     int hitChance = CommonUtil.min(CommonUtil.max(100 * GameData.units[mob.unitId].accuracy / evade, 20), 100);
                     if (CommonUtil.nextRandom() % 100 < hitChance) {
                        int damage;
                        // Damage uses the unit's attack and accuracy against the hero's defense.
                        GameState.restoreHp(-(damage = rollDamage(GameData.units[mob.unitId].attack, GameData.units[mob.unitId].accuracy, GameState.defense)));
                        damageDisplay.show(GameCanvas2.heroX, GameCanvas2.heroY, 16, 30, damage, false);
                        // A climbing hero takes the damage without being knocked off the ladder.
                        if (GameCanvas2.heroState != 4) {
                           startHurt();
                        }
                        break;
                     }
                     // A value of -1 shows a miss.
                     damageDisplay.show(GameCanvas2.heroX, GameCanvas2.heroY, 16, 30, -1, false);
                     break;
                  }
               }
            }
         }

         if (damageDisplay.lifetime > 0) {
            damageDisplay.moveUp();
         }
         if (heroState != 6) {
            // fell off the bottom of the map
            if (heroY - 30 >= mapPixelH) {
               // Runs only once the whole 30 px tall body is below the map. The hero returns to
               // the entry point currentEntry and -(maxHp >> 2) goes to restoreHp, the same call
               // contact damage uses (maxHp 200 gives -50). startInvulnerability then grants its 60-tick grace.
               heroX = (int) MapManager.getPortalPosition(MapManager.currentEntry);
               heroY = (int) (MapManager.getPortalPosition(MapManager.currentEntry) >> 32);

               centerOnHero();
               GameState.restoreHp(-(GameState.maxHp >> 2));
               startInvulnerability();
               resetAnim();
            }
            // An hp of zero or less starts the ghost sequence. Later calls only advance its
            // timer.
            if (GameState.hp <= 0) {
               startGhost();
            }
         }
      }
      return true;
   }

   /**
    * Draws everything that changed into the offscreen image, then repaints the dirty rectangle.
    * This covers the map and backdrop when needed, the scene, open menus and windows, the status
    * bars and the status line.
    */
   private void paintFrame() {
      // After the canvas is shown again, every open panel is invalidated and the strip at the
      // bottom of the panel is cleared.
      if (needsFullRedraw) {
         needsFullPaint = true;
         HealthBar.needsRedraw = true;
         ScreenState.statusDirty = true;
         if (charMenu.active) {
            charMenu.redrawAll(true);
         } else if (settings.active) {
            settings.redrawAll(true);
         } else if (shopScreen.active) {
            ShopScreen shop = shopScreen;
            shop.rootPanel.needsRepaint = true;
            shop.infoPanel.invalidate(true);
            for (int idx = 0; idx < 2; idx++) {
               shop.lists[idx].requestRedraw(true);
            }
         }
         if (popup.visible) {
            popup.open(popup.pickMode);
         }
         if (talkBox.visible) {
            talkBox.invalidate(true);
         }
         if (DialogBox.visible) {
            DialogBox.invalidate(true);
         }
         graphics.setColor(0);
         // Clears a strip one font line plus 2 px high at the bottom of the panel.
         CommonUtil.fillRect(graphics, originX, originY + panelH - fontHeight + 2, panelW, fontHeight + 2);

         needsFullRedraw = false;
      } else {
         // Even without a full redraw, the status bars are redrawn every frame.
         HealthBar.needsRedraw = true;
      }
      graphics.setClip(viewX, viewY, viewW, viewH);
      // A map redraw also refreshes the backdrop, so the backdrop restore below is skipped and
      // only the scene is drawn.
      if (needsMapRedraw) {
         redrawMap();
         needsMapRedraw = false;
         if (needsFullPaint) {
            needsFullPaint = false;
            dirtyRegion = true;
         }
      }
      if (needsFullPaint) {
         drawBackgroundPart(0, 0, viewW, viewH);
         needsFullPaint = false;
         dirtyRegion = true;
      }
      if (dirtyRegion) {
         drawScene();
         // The rectangle is clamped to the view after the scene is drawn. Drawing after this point
         // may grow it again.
         if (dirtyX0 < viewX) {
            dirtyX0 = viewX;
         }
         if (dirtyX1 > viewX + viewW) {
            dirtyX1 = viewX + viewW;
         }
         if (dirtyY0 < viewY) {
            dirtyY0 = viewY;
         }
         if (dirtyY1 > viewY + viewH) {
            dirtyY1 = viewY + viewH;
         }
         dirtyRegion = false;
      }
      // Menus and windows are clipped to the whole panel, not just the view.
      graphics.setClip(originX, originY, panelW, panelH);

      if (charMenu.active) {
         CharacterMenu menu;
         (menu = charMenu).mainMenu.render();
         menu.infoPanel.paint();

         for (int idx = 0; idx < 9; ++idx) {
            menu.lists[idx].paint();
         }

         int badgeValue = -1;
         int tab;

         // Tab 0 shows stat points and tab 2 shows skill points.
         if ((tab = menu.mainMenu.selected) == 0) {
            if (menu.freeStatPoints > 0) {
               badgeValue = GameState.statPoints;
            }
         } else if (tab == 2 && menu.freeUpgradePoints > 0) {
            badgeValue = GameState.skillPoints;
         }
         // The badge shows GameState.statPoints on tab 0 or GameState.skillPoints on tab 2 while the
         // menu's freeStatPoints or freeUpgradePoints is positive. Its width is the text width plus 8 px.
         if (badgeValue >= 0) { // counter badge beside the tab

            String badgeText = Integer.toString(badgeValue);
            char chr[] = badgeText.toCharArray();
            int badgeW = font.charsWidth(chr, 0, chr.length) + 8;
            int badgeH = fontHeight + 6;
            // The badge sits left of the list's text offset and is bottom-aligned with the list's
            // content height.
            final int bx = viewX + 3 + menu.lists[0].textOffset - badgeW - 4;
            final int by = menu.listY + menu.lists[0].contentHeight - badgeH;
            // Outline, highlight and shadow lines give the badge a bevel, and it is then filled
            // and labeled. Anchor 20 is TOP | LEFT.
            graphics.setColor(14380458);
            graphics.drawLine(bx + 3, by, bx + badgeW - 3, by);
            graphics.drawLine(bx, by + 2, bx + 2, by);
            graphics.drawLine(bx, by + 3, bx, by + badgeH - 3);
            graphics.drawLine(bx + 1, by + badgeH - 2, bx + badgeW - 3, by + badgeH - 2);
            graphics.drawLine(bx + badgeW - 2, by + 2, bx + badgeW - 2, by + badgeH - 3);
            graphics.setColor(16767914);
            graphics.drawLine(bx + 2, by + 1, bx + badgeW - 3, by + 1);
            graphics.drawLine(bx + 1, by + 2, bx + 1, by + badgeH - 3);
            graphics.setColor(9577557);
            graphics.drawLine(bx + badgeW - 2, by + 1, bx + badgeW - 1, by + 2);
            graphics.drawLine(bx + badgeW - 1, by + 3, bx + badgeW - 1, by + badgeH - 4);
            graphics.drawLine(bx + badgeW - 1, by + badgeH - 3, bx + badgeW - 2, by + badgeH - 2);
            graphics.drawLine(bx + 2, by + badgeH - 1, bx + badgeW - 3, by + badgeH - 1);
            graphics.setColor(16749226);
            CommonUtil.fillRect(graphics, bx + 2, by + 2, badgeW - 4, badgeH - 4);
            graphics.setColor(0);
            graphics.drawString(badgeText, bx + 4, by + 3, 20);
            expandDirty(bx, by, badgeW, badgeH);
         }

      } else if (settings.active) {
         settings.paint();
      } else if (shopScreen.active) {
         ShopScreen shop;
         (shop = shopScreen).rootPanel.render();
         shop.infoPanel.paint();
         for (int idx = 0; idx < 2; idx++) {
            shop.lists[idx].paint();
         }
      }
      if (popup.visible) { // world map window
         final MapWindow map = popup;
         // The frame and caption images are drawn once after opening, and frameDirty is then
         // cleared.
         if (map.frameDirty) {
            graphics.setColor(9568256);
            graphics.drawLine(map.x - 2, map.y - 4, map.x + map.width + 1, map.y - 4);
            graphics.drawLine(map.x - 3, map.y + map.height + 3, map.x + map.width + 2, map.y + map.height + 3);
            graphics.drawLine(map.x - 4, map.y - 2, map.x - 4, map.y + map.height + 1);
            graphics.drawLine(map.x + map.width + 3, map.y - 2, map.x + map.width + 3, map.y + map.height + 1);
            CommonUtil.drawCornerPixels(clipCanvas, map.x - 3, map.y - 3, map.width + 6, map.height + 6, 9568256); // frame
            graphics.setColor(16767914);
            graphics.drawLine(map.x - 2, map.y - 3, map.x + map.width + 1, map.y - 3);
            graphics.drawLine(map.x - 3, map.y - 2, map.x - 3, map.y + map.height + 1);
            graphics.setColor(16758442);
            graphics.drawLine(map.x - 2, map.y + map.height + 2, map.x + map.width + 1, map.y + map.height + 2);
            graphics.drawLine(map.x + map.width + 2, map.y - 2, map.x + map.width + 2, map.y + map.height + 1);
            graphics.setColor(14389930);
            CommonUtil.drawRect(graphics, map.x - 2, map.y - 2, map.width + 4, map.height + 4);
            graphics.setColor(16777215);
            CommonUtil.fillRect(graphics, map.x - 1, map.y - 1, map.width + 2, map.height + 2);
            if (!map.pickMode) {
               if (map.showWorld) {
                  clipCanvas.drawRegion(map.x - 3, map.y - 6, map.mapImage, 0, 0, 38, 6);
                  clipCanvas.drawRegion(map.x - 3, map.y + map.height + 4, map.keyImage, 37, 0, 37, 15);
               } else {
                  clipCanvas.drawRegion(map.x - 3, map.y - 6, map.mapImage, 38, 0, 38, 6);
                  clipCanvas.drawRegion(map.x - 3, map.y + map.height + 4, map.keyImage, 0, 0, 37, 15);
               }
            }
            map.frameDirty = false;
         }
         // A negative drawRow delays the mini map. After that, two tile rows are plotted per frame
         // at one pixel per tile, and when all rows are done the portals, NPCs and hero are marked
         // once.
         if (!map.pickMode && !map.showWorld) {
            // local mini map, drawn two rows per frame
            if (map.drawRow < 0) {
               map.drawRow += 1;
            } else if (map.drawRow < map.localRows) {
               for (int col = 0; col < map.localCols; col++) {
                  // Non-empty base tiles are plotted in a light color, and solid tiles (type bit 0
                  // or 1) are drawn over them in a darker one.
                  if (MapManager.getBaseTile(col, map.drawRow) != 0) {
                     clipCanvas.fillPixel(map.localX + col, map.localY + map.drawRow, 9737389);
                  }
                  if ((MapManager.getTileType(col, map.drawRow) & 3) != 0) {
                     clipCanvas.fillPixel(map.localX + col, map.localY + map.drawRow, 4868690);
                  }
               }
               ++map.drawRow;
               if (map.drawRow < map.localRows) {
                  for (int col = 0; col < map.localCols; col++) {
                     if (MapManager.getBaseTile(col, map.drawRow) != 0) {
                        clipCanvas.fillPixel(map.localX + col, map.localY + map.drawRow, 9737389);
                     }
                     if ((MapManager.getTileType(col, map.drawRow) & 3) != 0) {
                        clipCanvas.fillPixel(map.localX + col, map.localY + map.drawRow, 4868690);
                     }
                  }
                  ++map.drawRow;
               }
            } else if (map.drawRow == map.localRows) {
               graphics.setColor(255);

               for (int idx = 0; idx < MapManager.portalCount; idx++) {
                  Portal mapItem;
                  // Portals and NPCs with flag bit 1 are not marked, and neither are NPCs of kind
                  // "R".
                  if (((mapItem = MapManager.portals[idx]).flags & 0x2) == 0) {
                     CommonUtil.fillRect(graphics, map.localX + (mapItem.posX >> 3), map.localY + (mapItem.posY >> 3) - 2, 3, 2);
                  }
               }

               graphics.setColor(65280);
               for (int idx = 0; idx < MapManager.npcCount; idx++) {
                  Npc npc;
                  if (((npc = MapManager.npcs[idx]).flags & 0x2) == 0 && (npc.kind == null || !npc.kind.equals("R"))) {
                     CommonUtil.fillRect(graphics, map.localX + (npc.x >> 3), map.localY + (npc.y >> 3) - 3, 2, 3);
                  }
               }
               graphics.setColor(16711680);

               CommonUtil.fillRect(graphics, map.localX + (GameCanvas2.heroX >> 3), map.localY + (GameCanvas2.heroY >> 3) - 3, 2, 3);
               ++map.drawRow;
            }
         } else if (map.blinkTick < 0) {
            // world map grid
            graphics.setColor(16777215);
            // A negative blinkTick means the grid has not been drawn yet. All 144 cells (16
            // columns by 9 rows) are drawn once, and after that only the marked cell blinks.
            CommonUtil.fillRect(graphics, map.x, map.y, map.width, map.height);
            int fillColor = 0;
            int edgeColor = 0;
            byte[] data = GameData.worldMap;
            for (int cell = 0; cell < 144; cell++) {
               if (data[cell] > 0) {
                  // Cells are spaced 6 px across and 5 px down. Cell 35 is row 2, column 3, drawn
                  // at gridX + 19, gridY + 11.
                  int row = cell / 16;
                  final int cellX = map.gridX + (cell - row * 16) * 6 + 1;
                  final int cellY = map.gridY + row * 5 + 1;
                  // The low 3 bits give the cell's color kind and bit 3 marks it visited. Visited
                  // cells use a single solid color.
                  int kind = data[cell] & 0x7;
                  boolean visited = (data[cell] & 0x8) != 0;
                  if (kind == 1) {
                     if (visited) {
                        fillColor = edgeColor = 7143594;
                     } else {
                        fillColor = 14408703;
                        edgeColor = 11955711;
                     }
                  } else if (kind == 2) {
                     if (visited) {
                        fillColor = edgeColor = 16749056;
                     } else {
                        fillColor = 16777130;
                        edgeColor = 16758272;
                     }
                  } else if (kind == 3) {
                     if (visited) {
                        fillColor = edgeColor = 14352554;
                     } else {
                        fillColor = 16758442;
                        edgeColor = 16739754;
                     }
                  } else if (kind == 4) {
                     if (visited) {
                        fillColor = edgeColor = 27989;
                     } else {
                        fillColor = 9633536;
                        edgeColor = 46677;
                     }
                  } else if (kind == 5) {
                     if (visited) {
                        fillColor = edgeColor = 18943;
                     } else {
                        fillColor = 11983871;
                        edgeColor = 37631;
                     }
                  } else if (kind == 6) {
                     fillColor = edgeColor = 14380288;
                  }
                  // The blinking mark is the picked world point while picking. Otherwise it is the
                  // current map's cell, whose title also goes to the status line.
                  if (map.pickMode) {
                     if (cell == GameData.worldPoints[map.pickIndex].x) {
                        map.markX = cellX;
                        map.markY = cellY;
                        map.markColor = fillColor;
                        map.markEdgeColor = edgeColor;
                     }
                  } else if (cell == MapManager.worldCell) {
                     map.markX = cellX;
                     map.markY = cellY;
                     map.markColor = fillColor;
                     map.markEdgeColor = edgeColor;

                     if (!ScreenState.twoLineStatus) {
                        ScreenState.showMessage(MapManager.mapTitle, -1);
                     }
                  }
                  graphics.setColor(edgeColor);
                  CommonUtil.drawRect(graphics, cellX, cellY, 5, 4);
                  graphics.setColor(fillColor);
                  CommonUtil.fillRect(graphics, cellX + 1, cellY + 1, 3, 2);
               }
            }
            map.blinkTick += GameCanvas2.frameStep;
         } else {
            // blink the current cell
            if (map.blinkTick < 10) {
               // The blink runs over 20 ticks: red for ticks 0 to 9, then the cell's own colors
               // for ticks 10 to 19.
               graphics.setColor(16711680);
               CommonUtil.drawRect(graphics, map.markX, map.markY, 5, 4);
               CommonUtil.fillRect(graphics, map.markX + 1, map.markY + 1, 3, 2);
            } else if (map.blinkTick < 20) {
               graphics.setColor(map.markEdgeColor);
               CommonUtil.drawRect(graphics, map.markX, map.markY, 5, 4);
               graphics.setColor(map.markColor);
               CommonUtil.fillRect(graphics, map.markX + 1, map.markY + 1, 3, 2);
            }
            map.blinkTick += GameCanvas2.frameStep;
            if (map.blinkTick > 20) {
               map.blinkTick = 0;
            }
         }
         // The dirty box covers the frame, the caption above it and the key image below it.
         expandDirty(map.x - 4, map.y - 6, map.width + 8, map.height + 25);
      }
      final TalkBox talk;
      if (talkBox.visible && (talk = talkBox).dirty) {
         if (talk.frameDirty) {
            // Both frames are drawn only when the box opens or is invalidated; later pages refill
            // just the interiors.
            DialogBox.drawFrame(talk.titleX - 5, talk.titleY - 5, talk.titleWidth + 13, talk.titleHeight + 11, false);
            DialogBox.drawFrame(talk.textX - 5, talk.textY - 5, talk.textWidth + 14, talk.textHeight + 11, true);
            talk.frameDirty = false;
         }
         graphics.setColor(16772051);
         CommonUtil.fillRect(graphics, talk.titleX - 1, talk.titleY - 1, talk.titleWidth + 2, talk.titleHeight + 2);
         CommonUtil.fillRect(graphics, talk.textX - 1, talk.textY - 1, talk.textWidth + 2, talk.textHeight + 2);
         graphics.setColor(0);
         graphics.drawChars(talk.title, 0, talk.title.length, talk.titleX, talk.titleY, 20);
         // pageEnd becomes the index just past the last character drawn. updateOverlays uses it to page or
         // close, and the key icon switches to its second frame once the text end is shown.
         talk.pageEnd = talk.pageStart + CommonUtil.drawWrappedText(graphics, GameCanvas2.font, talk.text, talk.pageStart, talk.textX, talk.textY, talk.textWidth, 2, true);

         if (talk.pageEnd < talk.text.length) {
            clipCanvas.drawRegion(GameCanvas2.viewX + GameCanvas2.viewW - 1 - 23, talk.textY - 12, keyImage, 0, 0, 23, 12);
         } else {
            clipCanvas.drawRegion(GameCanvas2.viewX + GameCanvas2.viewW - 1 - 23, talk.textY - 12, keyImage, 23, 0, 23, 12);
         }

         // The dirty area spans the full view width, from the title frame down to the view bottom.
         expandDirty(viewX, talk.titleY - 5, viewW, viewY + viewH - talk.titleY + 5);
         talk.dirty = false;
      }
      if (DialogBox.visible) {
         DialogBox.paint();
      }
      if (HealthBar.needsRedraw) { // status bars
         // The HP and MP bars show current against maximum, and each gets its label cut from one
         // strip image.
         HealthBar.drawBar(HealthBar.hpX, HealthBar.hpW, GameState.hp, GameState.maxHp, 16739669, 16720981);
         clipCanvas.drawRegion(HealthBar.hpX + 3, HealthBar.top, HealthBar.labelImage, 0, 0, 11, 7);
         HealthBar.drawBar(HealthBar.mpX, HealthBar.mpW, GameState.mp, GameState.maxMp, 65535, 56319);
         clipCanvas.drawRegion(HealthBar.mpX + 3, HealthBar.top, HealthBar.labelImage, 11, 0, 12, 7);
         // The exp bar shows progress within the current level. With thresholds 100 and 250 and
         // exp at 160, it shows 60 of 150.
         HealthBar.drawBar(HealthBar.expX, HealthBar.expW, GameState.exp - GameData.expTable[GameState.level], GameData.expTable[1 + GameState.level] - GameData.expTable[GameState.level], 16776960, 16758272);
         clipCanvas.drawRegion(HealthBar.expX + 3, HealthBar.top, HealthBar.labelImage, 23, 0, 13, 7);
         expandDirty(HealthBar.hpX, HealthBar.top, HealthBar.width, HealthBar.height);
         HealthBar.needsRedraw = false;
      }
      // Anchor 24 is TOP | RIGHT, so the text is right-aligned at the status line's right edge.
      if (ScreenState.statusDirty && ScreenState.statusShown) {
         graphics.setColor(0);
         CommonUtil.fillRect(graphics, hudX, hudY, panelWidth, statusHeight);
         graphics.setColor(16777215);
         if (ScreenState.twoLineStatus) {
            if (MapManager.mapTitle != null) {
               graphics.drawString(MapManager.mapTitle, hudX + panelWidth - 1, hudY + 1, 24);
            }
            if (ScreenState.message != null) {
               graphics.drawString(ScreenState.message, hudX + panelWidth - 1, hudY + 2 + fontHeight, 24);
            }
         } else if (ScreenState.message != null) {
            graphics.drawString(ScreenState.message, hudX + panelWidth - 1, hudY + 1, 24);
         }
         expandDirty(hudX, hudY, panelWidth, statusHeight);
         ScreenState.statusDirty = false;
      }
      Thread.yield();
      // Only the dirty rectangle is pushed to the display, and serviceRepaints waits for it to be
      // painted.
      repaintRegion(dirtyX0, dirtyY0, dirtyX1 - dirtyX0, dirtyY1 - dirtyY0);
   }

   /**
    * Redraws tiles, tile layers and portals at the camera and takes a new backdrop. It also clears
    * overlayActive, so play resumes after a portal.
    */
   private static void redrawMap() {
      MapManager.drawMap(clipCanvas, camTileX, camTileY);
      MapManager.drawTiles(camTileX, camTileY);
      MapManager.drawPortals(camX, camY);
      refreshBackdrop();
      overlayActive = false;
   }

   /**
    * Draws the moving layer over the restored backdrop: NPCs, then monsters or the boss, the hero,
    * damage digits, queued images, and finally the level-up beam.
    */
   private static void drawScene() {
      MapManager.drawNpcs();
      if (bossController != null) {
         bossController.drawSprites();
      } else {
         for (int idx = 0; idx < MapManager.monsterSlotCount; idx++) {
            final Monster mob;
            // Monsters with a negative frame are skipped.
            if ((mob = MapManager.monsterSprites[idx]).state >= 0 && mob.frame >= 0) {
               final int frame = mob.frame;
               // screenX and screenY are view-relative, and screenY is the sprite's bottom edge. updateWorld
               // restores the backdrop behind monsters with the same test, so exactly the monsters
               // drawn here get erased.
               if (mob.screenX > -mob.width && mob.screenX < viewW && mob.screenY > 0 && mob.screenY < viewH + mob.height) { // visible on screen
                  if (mob.riseStage > 0) {
                     // A growing monster shows M quarters of its frame height, aligned to the
                     // bottom. For height 40 and M 1, the top 10 rows are drawn, 30 px down.
                     final int shownH = (mob.frameHeights[frame] >> 2) * mob.riseStage;
                     final int hiddenH = mob.frameHeights[frame] - shownH;
                     if (mob.facingLeft) {
                        drawImagePart(mob.screenX + mob.offsetLeftX[frame], mob.screenY + mob.offsetY[frame] + hiddenH, MonsterImages.getImage(mob.unitId, frame, true), 0, 0, mob.frameWidths[frame], shownH);
                     } else {
                        drawImagePart(mob.screenX + mob.offsetRightX[frame], mob.screenY + mob.offsetY[frame] + hiddenH, MonsterImages.getImage(mob.unitId, frame, false), 0, 0, mob.frameWidths[frame], shownH);
                     }
                  } else if (mob.facingLeft) {
                     drawImagePart(mob.screenX + mob.offsetLeftX[frame], mob.screenY + mob.offsetY[frame], MonsterImages.getImage(mob.unitId, frame, true), 0, 0, mob.frameWidths[frame], mob.frameHeights[frame]);
                     if (mob.effectTimer > 0) {
                        drawImage(mob.screenX + mob.offsetLeftX[frame] + mob.effectX, mob.screenY + mob.offsetY[frame] + mob.effectY, ((mob.effectTimer & 0x4) > 0 ? Monster.effectImageA : Monster.effectImageB));
                     }
                  } else {
                     drawImagePart(mob.screenX + mob.offsetRightX[frame], mob.screenY + mob.offsetY[frame], MonsterImages.getImage(mob.unitId, frame, false), 0, 0, mob.frameWidths[frame], mob.frameHeights[frame]);
                     if (mob.effectTimer > 0) {
                        drawImage(mob.screenX + mob.offsetRightX[frame] + mob.effectX, mob.screenY + mob.offsetY[frame] + mob.effectY, ((mob.effectTimer & 0x4) > 0 ? Monster.effectImageA : Monster.effectImageB));
                     }
                  }
               }
               if (mob.damageDisplay.lifetime > 0) {
                  mob.damageDisplay.drawDigits();
               }
            }
         }
      }

      // hero blinks while invulnerable
      if (showHero && heroState != 6 && (!invulnerable || invulnTimer / 3 % 2 == 0)) {
         // The sprite is drawn when invulnTimer / 3 is even, so it shows for 3 ticks and hides for
         // 3.
         SpriteBank.drawSprite(heroX - camX, heroY - camY, heroFrame, facingLeft);
      }
      if (damageDisplay.lifetime > 0) {
         damageDisplay.drawDigits();
      }
      // Queued images are stored in map coordinates and shifted by the camera here.
      for (int idx = 0; idx < drawCount; idx++) {
         drawImagePart(drawXs[idx] - camX, drawYs[idx] - camY, drawImages[idx], drawOffX[idx], drawOffY[idx], drawWs[idx], drawHs[idx]);
      }
      // The beam changes shape every 2 ticks and spans from the top of the view down to the hero's
      // feet. It ends at tick 20, when updateWorld sets levelUpTick back to -1.
      if (levelUpTick >= 0) { // level up light beam
         // x0 is 14 px left of heroX in screen space. Every stage fills columns within x0 .. x0 +
         // 44, matching the 45 px strip updateWorld erases.
         int x0 = viewX + heroX + 8 - 22 - camX;
         int y0 = viewY;
         int y1 = viewY + heroY - camY;
         int h = y1 - y0;

         // The first stage is a 23 px flash just above the feet. Later stages span from the view
         // top down to the feet and spread outward, and from tick 14 the caption rises 4 px per
         // stage.
         if (levelUpTick < 2) {
            graphics.setColor(16777215);
            CommonUtil.fillRect(graphics, x0 + 8, y1 - 23, 29, 23);
            return;
         }

         if (levelUpTick < 4) {
            graphics.setColor(16777215);
            CommonUtil.fillRect(graphics, x0 + 8, y0, 29, h);
            return;
         }

         if (levelUpTick < 6) {
            graphics.setColor(9633791);
            CommonUtil.fillRect(graphics, x0 + 8, y0, 6, h);
            CommonUtil.fillRect(graphics, (x0 + 31), y0, 6, h);
            graphics.setColor(16777215);
            CommonUtil.fillRect(graphics, (x0 + 14), y0, 17, h);
            return;
         }

         if (levelUpTick < 8) {
            graphics.setColor(37631);
            CommonUtil.fillRect(graphics, (x0 + 8), y0, 1, h);
            CommonUtil.fillRect(graphics, (x0 + 36), y0, 1, h);
            graphics.setColor(56319);
            CommonUtil.fillRect(graphics, (x0 + 9), y0, 3, h);
            CommonUtil.fillRect(graphics, (x0 + 33), y0, 3, h);
            graphics.setColor(9633791);
            CommonUtil.fillRect(graphics, (x0 + 12), y0, 5, h);
            CommonUtil.fillRect(graphics, (x0 + 28), y0, 5, h);
            graphics.setColor(16777215);
            CommonUtil.fillRect(graphics, (x0 + 17), y0, 11, h);
            return;
         }

         if (levelUpTick < 10) {
            graphics.setColor(56319);
            CommonUtil.fillRect(graphics, (x0 + 8), y0, 2, h);
            CommonUtil.fillRect(graphics, (x0 + 35), y0, 2, h);
            graphics.setColor(9633791);
            CommonUtil.fillRect(graphics, (x0 + 10), y0, 4, h);
            CommonUtil.fillRect(graphics, (x0 + 31), y0, 4, h);
            graphics.setColor(16777215);
            CommonUtil.fillRect(graphics, (x0 + 14), y0, 5, h);
            CommonUtil.fillRect(graphics, (x0 + 26), y0, 5, h);
            return;
         }

         if (levelUpTick < 12) {
            graphics.setColor(56319);
            CommonUtil.fillRect(graphics, (x0 + 6), y0, 1, h);
            CommonUtil.fillRect(graphics, (x0 + 38), y0, 1, h);
            graphics.setColor(9633791);
            CommonUtil.fillRect(graphics, (x0 + 7), y0, 3, h);
            CommonUtil.fillRect(graphics, (x0 + 35), y0, 3, h);
            graphics.setColor(16777215);
            CommonUtil.fillRect(graphics, (x0 + 10), y0, 5, h);
            CommonUtil.fillRect(graphics, (x0 + 30), y0, 5, h);
            return;
         }

         if (levelUpTick < 14) {
            graphics.setColor(9633791);
            CommonUtil.fillRect(graphics, (x0 + 4), y0, 2, h);
            CommonUtil.fillRect(graphics, (x0 + 39), y0, 2, h);
            graphics.setColor(16777215);
            CommonUtil.fillRect(graphics, (x0 + 6), y0, 6, h);
            CommonUtil.fillRect(graphics, (x0 + 33), y0, 6, h);
            return;
         }

         if (levelUpTick < 16) {
            graphics.setColor(9633791);
            CommonUtil.fillRect(graphics, (x0 + 2), y0, 1, h);
            CommonUtil.fillRect(graphics, (x0 + 42), y0, 1, h);
            graphics.setColor(16777215);
            CommonUtil.fillRect(graphics, (x0 + 3), y0, 4, h);
            CommonUtil.fillRect(graphics, (x0 + 38), y0, 4, h);
            clipCanvas.drawRegion((x0 + 7), y1 - 30 - levelUpImage.getHeight(), levelUpImage, 0, 0, levelUpImage.getWidth(), levelUpImage.getHeight());
            return;
         }

         if (levelUpTick < 18) {
            graphics.setColor(16777215);
            CommonUtil.fillRect(graphics, (x0), y0, 3, h);
            CommonUtil.fillRect(graphics, (x0 + 42), y0, 3, h);
            clipCanvas.drawRegion((x0 + 7), y1 - 30 - levelUpImage.getHeight() - 4, levelUpImage, 0, 0, levelUpImage.getWidth(), levelUpImage.getHeight());
            return;
         }

         if (levelUpTick < 20) {
            clipCanvas.drawRegion((x0 + 7), y1 - 30 - levelUpImage.getHeight() - 8, levelUpImage, 0, 0, levelUpImage.getWidth(), levelUpImage.getHeight());
         }
      }
   }

   // start a screen scroll when the hero gets close to an edge
   private void checkScroll() {
      // Starts an edge scroll when the hero moves within 8 px of a view edge toward it and the
      // camera can still move that way. While a scroll runs, it discards keys and ends the scroll
      // once updateWorld has used it up.
      if (overlayActive) {
         return;
      }

      if (scrollDir == 0) {
         int dir = 0;
         int amt = 0;

         boolean towardLeft = false;
         boolean towardRight = false;
         boolean towardUp = false;
         boolean towardDown = false;
         int ty = 0;
         // Walking and hurt use the facing direction, jumps and falls use their drift, and
         // climbing uses its vertical direction.
         if (heroState == 1) {
            if (facingLeft) {
               towardLeft = true;
            } else {
               towardRight = true;
            }
         } else if (heroState == 2) {
            // On the first jump frame the coming rise jumpSteps[0] is added, so the test looks one
            // frame ahead.
            if (stateCounter == frameStep) {
               ty += jumpSteps[0];
               towardUp = true;
            }
            if (stateTick == 1) {
               towardLeft = true;
            } else if (stateTick == 2) {
               towardRight = true;
            }
         } else if (heroState == 3) {
            if (camY + viewH - heroY < 8 && camY < mapPixelH - viewH) {
               towardDown = true;
            }
            if (stateTick == 1) {
               towardLeft = true;
            } else if (stateTick == 2) {
               towardRight = true;
            }
         } else if (heroState == 4) {
            if (stateCounter == 1) {
               towardUp = true;
            } else if (stateCounter == 2) {
               towardDown = true;
            }
         } else if (heroState == 5) {
            if (facingLeft) {
               towardLeft = true;
            } else {
               towardRight = true;
            }
         }

         // Vertical movement wins over horizontal. Up and down scroll viewH - 46 px, and left and
         // right scroll viewW - 32 px; viewW 160 gives 128 px, which is 16 tiles.
         if (towardUp) {
            if (heroY - 30 + ty - camY < 8 && camY > 0) {
               dir = 2;
               amt = viewH - 16 - 30;
            }
         } else if (towardDown) {
            if (camY + viewH - heroY < 8 && camY < mapPixelH - viewH) {
               dir = 4;
               amt = viewH - 16 - 30;
            }
         } else if (towardLeft) {
            if (heroX - camX < 8 && camX > 0) {
               dir = 1;
               amt = viewW - 16 - 16;
            }
         } else if (towardRight) {
            if (camX + viewW - heroX - 16 < 8 && camX < mapPixelW - viewW) {
               dir = 3;
               amt = viewW - 16 - 16;
            }
         }

         // A dir of 0 leaves scrolling off.
         beginScroll(dir, amt);

      } else {
         // The direction is cleared only after updateWorld has used up scrollRemain. Until then,
         // KeyState.clearKeys() runs every frame.
         if (scrollRemain == 0) {
            graphics.setClip(viewX, viewY, viewW, viewH);
            scrollDir = 0;
         } else {
            KeyState.clearKeys();
         }
      }
   }

   /**
    * Converts a pixel length to whole tiles and clamps the target to the map. Scrolling 16 tiles
    * left from camTileX 3 stops at 0, so scrollRemain is 3. A result of zero still sets scrollDir,
    * and checkScroll clears it on its next call.
    */
   private static void beginScroll(int dir, int scrollLen) {
      if (dir != 0) {
         scrollDir = dir;
         int amt = scrollLen >> 3;

         if (scrollDir == 1) {
            int x = camTileX - amt;
            if (x < 0) {
               x = 0;
            }
            scrollRemain = scrollStart = camTileX - x;
         } else if (scrollDir == 3) { //scroll right
            int x = camTileX + amt;
            if (x > mapTileW - tilesW) {
               x = mapTileW - tilesW;
            }
            scrollRemain = scrollStart = x - camTileX;
         } else if (scrollDir == 2) {
            int y = camTileY - amt;
            if (y < 0) {
               y = 0;
            }
            scrollRemain = scrollStart = camTileY - y;
         } else if (scrollDir == 4) {
            int y = camTileY + amt;
            if (y > mapTileH - tilesH) {
               y = mapTileH - tilesH;
            }
            scrollRemain = scrollStart = y - camTileY;
         }
      }
   }

   // grow the view (in tiles) while it still fits in memory
   public static long fitTiles(int bitDepth) {
      // Starting from 15 x 12 tiles, adds a column and then a row whenever fitsMemory accepts,
      // until neither grows. The result packs the width in the low 32 bits and the height in the
      // high 32, which is how init unpacks it.
      int tw = 15;
      int th = 12;
      boolean grow = true;

      while (grow) {
         grow = false;
         if (fitsMemory(tw + 1 << 3, th << 3, bitDepth)) {
            ++tw;
            grow = true;
         }

         if (fitsMemory(tw << 3, th + 1 << 3, bitDepth)) {
            ++th;
            grow = true;
         }
      }
      return CommonUtil.packLong(tw, th);
   }

   /**
    * Rejects sizes beyond the screen limits, then compares an estimate with the runtime's total
    * memory. For 120 x 96 at 8 bits the estimate is 455680 + 46080 + 4320 = 506080 bytes; at 16
    * bits it is 593920 + 80640 + 4320 = 678880. Any other depth leaves the estimate equal to total
    * memory, which fails.
    */
   public static boolean fitsMemory(int w, int h, int bitDepth) {
      if (w <= maxPixelW && h <= maxPixelH) {

         long totalMemory = Runtime.getRuntime().totalMemory();
         long totalNeed = totalMemory;

         if (bitDepth == 8) {
            totalNeed = 455680 + (w * h << 2) + (w * h * 3 >> 3);
         } else if (bitDepth == 16) {
            totalNeed = 593920 + w * h * 7 + (w * h * 3 >> 3);
         }

         if (totalNeed < totalMemory) {
            return true;
         }
      }
      return false;
   }

   /**
    * Sets audio and speed defaults, then creates the offscreen buffer, reads font metrics and lays
    * out the panel from the screen size, memory and saved settings. run() relies on every field
    * set here.
    */
   public final void init() {
      canvasInstance = this;

      // This first repaint happens before the offscreen image exists, and paint draws nothing
      // while graphics is null.
      repaint();
      serviceRepaints();

      CommonUtil.sleep(100L);
      MusicPlayer.setMusicOn(true, null);

      MusicPlayer.setEnabled(true);

      setActionSpeed(2);
      setDifficulty(0);
      setScrollMode(1);

      useJumpKeys = false;
      // The saved view fields are zeroed before loading, so without a saved record they stay 0 and
      // fail the range check below.
      SettingsRecord.tilesWide = 0;
      SettingsRecord.tilesHigh = 0;
      SettingsRecord.colorDepth = 0;
      SettingsRecord.load();
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      topMargin = 10;

      try {
         offscreen = Image.createImage(screenWidth, screenHeight);
      } catch (Exception exception1) {
         exception1.printStackTrace();
      }
      graphics = (offGraphics = GameCanvas2.offscreen.getGraphics());
      clipCanvas = new ClippedCanvas(offGraphics);
      font = Font.getDefaultFont();
      graphics.setFont(GameCanvas2.font);
      GameCanvas2.statusHeight = (GameCanvas2.fontHeight = GameCanvas2.font.getHeight()) + 1;
      // The maximum view is the screen in tiles minus the top band and one status line, capped at
      // 30 x 20.
      maxTilesW = CommonUtil.min(screenWidth >> 3, 30);
      maxTilesH = CommonUtil.min(screenHeight - topMargin - statusHeight >> 3, 20);
      maxPixelW = maxTilesW << 3;
      maxPixelH = maxTilesH << 3;
      bitDepth = 16;

      // 16-bit is tried first, falling back to 8 when 120 x 96 does not fit.
      if (bitDepth == 16 && !fitsMemory(120, 96, bitDepth)) {
         bitDepth = 8;
      }
      if (!fitsMemory(120, 96, bitDepth)) {
         lowMemory = true;
      }
      // The view size and depth read by SettingsRecord.load are kept when they fit this screen; with no
      // settings record they are still 0, so the size is recomputed.
      if ((SettingsRecord.colorDepth != 8 && SettingsRecord.colorDepth != 16) || SettingsRecord.tilesWide < 15 || SettingsRecord.tilesWide > maxTilesW || SettingsRecord.tilesHigh < 12 || SettingsRecord.tilesHigh > maxTilesH) {

         long fit = fitTiles(SettingsRecord.colorDepth = bitDepth);

         SettingsRecord.tilesWide = (int) fit;

         SettingsRecord.tilesHigh = ((int) (fit >> 32));
      }

      // Low color applies only at 8 bits when growing the minimum view by one tile in either
      // direction does not fit.
      if (bitDepth == 8 && !fitsMemory(128, 96, bitDepth) && !fitsMemory(120, 104, bitDepth)) {
         lowColor = true;
      }

      tilesW = SettingsRecord.tilesWide;
      tilesH = SettingsRecord.tilesHigh;
      viewW = tilesW << 3;
      viewH = tilesH << 3;
      lastViewWidth = GameCanvas2.viewW;
      panelWidth = viewW;

      // A second status line is added when it fits below the view and the status line stays within
      // a quarter of the view height; spare space is then added under the same limit. With viewH
      // 160 and fontHeight 14, 15 px grows to 30 when at least 15 px are free.
      int vspace = screenHeight - (topMargin + viewH + statusHeight);
      if (vspace >= fontHeight + 1 && statusHeight + (fontHeight + 1) <= viewH >> 2) {
         statusHeight += fontHeight + 1;
      }

      vspace = screenHeight - (topMargin + viewH + statusHeight);
      if (statusHeight + vspace <= viewH >> 2) {
         statusHeight += vspace;
      }

      panelW = viewW;
      panelH = topMargin + viewH + statusHeight;
      // The panel is centered on the screen, and the view sits below the top band.
      panelX0 = screenWidth - viewW >> 1;
      panelY0 = screenHeight - panelH >> 1;
      viewX = panelX0;
      viewY = panelY0 + topMargin;
      hudX = panelX0;
      hudY = viewY + viewH;
      originX = panelX0;
      originY = panelY0;
      // The image buffer, the first backdrop and the tile arrays need the final view size, so they
      // come last.
      ImageLoader.allocBuffer();
      refreshBackdrop();
      MapManager.allocateTileArrays();
   }

   /**
    * Game thread: finishes loading with a progress bar over the logo, lays out every panel from
    * the view size and allocates the shared arrays. It then loops between the title and play
    * forever.
    */
   public final void run() {
      Thread.currentThread().setPriority(10);
      // loading bar
      int x0 = originX + (panelW - 108 + 16 >> 1);
      int y0 = originY + (panelH - 48 >> 1) - 8 + 48 + 10;
      ProgressBar.colorScheme = 0;
      ProgressBar.barX = x0 + 2;
      ProgressBar.barY = y0 + 2;
      ProgressBar.barW = 88;
      ProgressBar.barH = 8;
      ProgressBar.steps = new int[2];
      ProgressBar.steps[0] = 0;
      ProgressBar.steps[1] = ProgressBar.barW;
      ProgressBar.progress = 0;
      ProgressBar.visible = false;
      ProgressBar.drawIndex = -1;

      // Splits segment ProgressBar.progress of the loading bar into four parts weighted 3:1:6:2.
      // With marks {0, 88} and segment 0, the result is {0, 22, 29, 73, 88}.
      int[] weights = new int[]{3, 1, 6, 2};
      int[] marks = new int[ProgressBar.steps.length + weights.length - 1];
      int markIdx = 0;
      int index = ProgressBar.progress;
      for (int idx = 0; idx < index; ++idx) {
         marks[markIdx] = ProgressBar.steps[idx];
         ++markIdx;
      }
      int total = 0;
      for (int idx = 0; idx < weights.length; ++idx) {
         total += weights[idx];
      }
      int segStart = ProgressBar.steps[ProgressBar.progress];
      int segWidth = ProgressBar.steps[ProgressBar.progress + 1] - segStart;
      int weightSoFar = 0;

      for (int idx = 0, perLen = weights.length; idx < perLen; ++idx) {
         marks[markIdx] = segStart + segWidth * weightSoFar / total;
         weightSoFar += weights[idx];
         ++markIdx;
      }

      for (int idx = ProgressBar.progress + 1, stepCount = ProgressBar.steps.length; idx < stepCount; ++idx) {
         marks[markIdx] = ProgressBar.steps[idx];
         ++markIdx;
      }
      ProgressBar.steps = marks;

      // The logo thread runs while assets load and is waited for before the title appears.
      MapManager.loadLogo("logo");
      LogoThread loader;
      (loader = new LogoThread()).start();
      MapManager.initPools();

      levelUpImage = ImageLoader.loadPngAsset("lvup");
      descImage = ImageLoader.loadPngAsset("ui_desc");
      scrollArrowImage = ImageLoader.loadPngAsset("ui_sbarrow");
      keyImage = ImageLoader.loadPngAsset("ui_key");
      itemImage = ImageLoader.loadPngAsset("item");
      equipImage = ImageLoader.loadPngAsset("equip");
      warpImage = ImageLoader.loadPngAsset("warpzone");
      MusicPlayer.readSound("jump");
      MusicPlayer.readSound("damage");
      GameCanvas2.itemSound = MusicPlayer.readSound("item");
      GameCanvas2.recoverSound = MusicPlayer.readSound("recover");
      MusicPlayer.readSound("map");
      ProgressBar.drawProgress();
      DialogBox.areaX = GameCanvas2.viewX;
      DialogBox.areaY = GameCanvas2.viewY;
      DialogBox.areaWidth = GameCanvas2.viewW;
      DialogBox.areaHeight = GameCanvas2.viewH;
      DialogBox.lineStarts = new int[8];
      DialogBox.lineEnds = new int[8];
      final MapWindow mapWindow;
      (mapWindow = GameCanvas2.popup).mapImage = ImageLoader.loadPngAsset("map");
      mapWindow.keyImage = ImageLoader.loadPngAsset("mapkey");
      // The window is 97 x 50: the larger of 80 and 97, and the larger of 50 and 46. The 97 x 46
      // world grid is centered inside it.
      mapWindow.width = CommonUtil.max(80, 97);
      mapWindow.height = CommonUtil.max(50, 46);
      mapWindow.x = viewX + (viewW - mapWindow.width >> 1);
      mapWindow.y = viewY + (viewH - mapWindow.height - mapWindow.keyImage.getHeight() >> 1);
      mapWindow.gridX = mapWindow.x + (mapWindow.width - 97 >> 1);
      mapWindow.gridY = mapWindow.y + (mapWindow.height - 46 >> 1);

      CharacterMenu menu = charMenu;
      int menuY = viewY;
      int menuLine = fontHeight;
      // Character menu layout: a 25 px tab bar, an info panel two lines plus 6 px high, and nine
      // lists filling the rest of the panel.
      menu.mainMenu.init(viewX, menuY, viewW, 25, 20, 21, 5, 0, menu);
      menuY += 25;
      menu.infoPanel.setup(viewX, menuY, viewW, 6 + (menuLine << 1), 0, menu);
      int menuListY = menuY + (6 + (menuLine << 1));
      menu.listY = menuListY;
      // Rows are at least 14 px tall, or the font height plus 2 when that is larger.
      menu.rowHeight = CommonUtil.max(fontHeight + 2, 14);
      for (int idx = 0; idx < 9; idx++) {
         menu.lists[idx].configure(viewX, menuListY, viewW, originY + panelH - menuListY, 0, menu.rowHeight, idx, menu);
      }
      menu.savedSkillLevels = new int[8];
      menu.tabIcons = ImageLoader.loadPngAsset("menuitem");
      menu.statBarIcons = ImageLoader.loadPngAsset("menu_image");
      menu.markIcons = ImageLoader.loadPngAsset("hotkey");

      TalkBox talk;
      (talk = talkBox).areaWidth = viewW;
      talk.areaHeight = viewH;
      int talkLine = fontHeight;
      talk.textWidth = talk.areaWidth - 14;
      talk.textHeight = talkLine << 1;
      talk.textX = viewX + 5;
      talk.textY = viewY + talk.areaHeight - 6 - talk.textHeight;
      talk.titleWidth = 0;
      talk.titleHeight = talkLine;
      talk.titleX = talk.textX;
      // The talk title sits 9 px above the text box, and the text box sits 6 px above the view
      // bottom.
      talk.titleY = talk.textY - 9 - talk.titleHeight;

      ShopScreen shop = shopScreen;
      int shopY = viewY;
      int shopLine = fontHeight;
      shop.rootPanel.init(viewX, shopY, viewW, 25, 51, 21, 2, 0, shop);
      shopY += 25;
      shop.infoPanel.setup(viewX, shopY, viewW, 6 + (shopLine << 1), 0, shop);
      int shopListY = shopY + (6 + (shopLine << 1));
      for (int idx = 0; idx < 2; idx++) {
         shop.lists[idx].configure(viewX, shopListY, viewW, originY + panelH - shopListY, 0, CommonUtil.max(fontHeight + 2, 14), idx, shop);
      }
      // Shop code arrays hold up to 150 entries each.
      shop.buyCodes = new int[150];
      shop.sellCodes = new int[150];
      shop.sellAmounts = new int[150];
      shop.tabIcons = ImageLoader.loadPngAsset("storeitem");
      settings.setupLayout();

      // status bars: hp, mp, exp
      HealthBar.width = lastViewWidth;
      HealthBar.height = topMargin;
      // EXP takes 30 % of the width and HP and MP split the rest, with any rounding leftover going
      // to EXP. Width 150 gives 45, then HP and MP 52 each, then EXP 46.
      HealthBar.expW = HealthBar.width * 3 / 10;
      HealthBar.hpW = HealthBar.mpW = HealthBar.width - HealthBar.expW >> 1;
      HealthBar.expW += HealthBar.width - (HealthBar.hpW + HealthBar.mpW + HealthBar.expW);
      HealthBar.expX = (HealthBar.mpX = (HealthBar.hpX = originX) + HealthBar.hpW) + HealthBar.mpW;
      HealthBar.top = panelY0;
      HealthBar.labelImage = ImageLoader.loadPngAsset("sb");
      HealthBar.needsRedraw = true;
      // Two status lines are used when the status height holds two font lines of fontHeight + 1.
      if (statusHeight >= fontHeight + 1 << 1) {
         ScreenState.twoLineStatus = true;
      }
      DamageDisplay.critImage = ImageLoader.loadPngAsset("rednumber");
      DamageDisplay.normalImage = ImageLoader.loadPngAsset("bluenumber");
      // There are 16 hero frames and 16 effect slots, matching the indexes loadCharacter fills.
      SpriteBank.sprites = new Frame[16];
      for (int idx = 0; idx < 16; idx++) {
         SpriteBank.sprites[idx] = new Frame();
      }
      SpriteBank.effects = new Frame[16];
      SpriteBank.sounds = new byte[8][];
      GameState.equipped = new int[4];
      GameState.equipCounts = new int[4];
      GameState.equipIds = new int[4][];
      GameState.equipQuantities = new int[4][];
      for (int idx = 0; idx < 4; idx++) {
         GameState.equipIds[idx] = new int[30];
         GameState.equipQuantities[idx] = new int[30];
      }
      GameState.bagIds = new int[30];
      GameState.bagQuantities = new int[30];
      GameState.bagHotkeys = new int[30];
      GameState.skillLevels = new int[8];
      GameState.skillHotkeys = new int[8];
      // Monster tables are sized for 48 unit types.
      MonsterImages.monsterCount = 48;
      MonsterImages.frames = new Image[48][];
      MonsterImages.mirroredFrames = new Image[48][];
      MonsterImages.sounds = new byte[48][];
      MonsterImages.monsterWidths = new byte[48];
      MonsterImages.monsterHeights = new byte[48];
      MonsterImages.frameWidths = new byte[48][];
      MonsterImages.frameHeights = new byte[48][];
      MonsterImages.offsetLeftX = new byte[48][];
      MonsterImages.offsetRightX = new byte[48][];
      MonsterImages.offsetY = new byte[48][];
      saveData = new byte[500];
      drawImages = new Image[16];
      drawXs = new int[16];
      drawYs = new int[16];
      drawOffX = new int[16];
      drawOffY = new int[16];
      drawWs = new int[16];
      drawHs = new int[16];
      long seed = System.currentTimeMillis();
      // Random numbers are seeded from the clock once per run.
      CommonUtil.random = new Random(seed);
      ProgressBar.drawProgress();
      GameData.load();
      ProgressBar.drawProgress();
      SaveManager.loadSlots();
      ProgressBar.drawProgress();

      // The logo thread must finish before the title takes over the screen.
      while (loader.isAlive()) {
         CommonUtil.sleep(1L);
      }
      System.gc();

      GameCanvas2.selectedSlot = -1;
      // Shows the title whenever no slot is selected, then plays. Exceptions from a session are
      // printed and the loop starts again.
      while (true) {
         if (GameCanvas2.selectedSlot < 0) {
            showTitle();
         }
         try {
            playGame();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   /**
    * Runs the title screen until a choice ends it. It draws the backdrop, mascot and seven-row
    * menu, runs the slot, option and info submenus and dialogs, and returns with selectedSlot set
    * for playGame.
    */
   private static void showTitle() {
      titleShowing = true;
      KeyState.clearKeys();
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      CommonUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);

      int px = originX;
      int pw = panelW;
      int py = originY;
      int pyh = panelH;
      // skyH is the part of the panel above the title backdrop map, or 0 when the map fills the
      // panel.
      int skyH = CommonUtil.max(pyh - MapManager.titleBackdropHeight, 0);

      graphics.setClip(px, py, pw, pyh);

      Image imgTitle = ImageLoader.loadPngAsset("title");
      int titleX = originX + (panelW - 108 >> 1) - 2;
      int titleY = originY + (panelH - 48 >> 1) - 8 - 2;
      // The title sits at the panel top, or higher when the sky band is shorter than 21 px.
      int titleTop = CommonUtil.min(py + skyH - 21, py);

      SlotMenu slotMenu = new SlotMenu();
      slotMenu.x = px;
      slotMenu.y = py + 15;
      slotMenu.width = pw;
      int slotLine = (fontHeight << 1) + 2;
      slotMenu.height = (slotLine << 1) + 4 + descImage.getHeight();
      slotMenu.list = new ListBox();
      slotMenu.list.configure(px, slotMenu.y + 2, pw, slotMenu.height, 1, slotLine, 0, slotMenu);
      slotMenu.list.setItemCount(2);

      OptionMenu optionMenu = new OptionMenu();
      optionMenu.x = px;
      optionMenu.y = py + 15;
      optionMenu.width = pw;
      int optionLine = fontHeight + 2;
      optionMenu.height = optionLine * 5 + 4 + descImage.getHeight();
      optionMenu.list = new ListBox();
      optionMenu.list.configure(px, optionMenu.y + 2, pw, optionMenu.height, 1, optionLine, 0, optionMenu);
      optionMenu.list.setItemCount(9);

      HelpScreen infoMenu = new HelpScreen();
      infoMenu.x = px;
      infoMenu.y = py + 15;
      infoMenu.width = pw;
      int infoLine = fontHeight + 2;
      infoMenu.height = infoLine * 5 + 4 + descImage.getHeight();
      infoMenu.list = new ListBox();
      infoMenu.list.configure(px, infoMenu.y + 2, pw, infoMenu.height, 1, infoLine, 0, infoMenu);
      infoMenu.list.setItemCount(6);

      graphics.setClip(px, py, pw, pyh);

      if (!MapManager.logoName.equals("l")) {
         MapManager.loadLogo("l");
      }

      Image imgSubtitle = ImageLoader.loadResourceImage("subtitle");
      Image imgGround = ImageLoader.loadResourceImage("mm1");
      Image imgMascot = ImageLoader.loadResourceImage("mm2");
      Image imgMascotBlink = ImageLoader.loadResourceImage("mm3");
      int mascotW = imgMascot.getWidth();
      int mascotH = imgMascot.getHeight();
      // The mascot sits at the panel's right edge, 16 px above the bottom on the ground strip.
      int mascotX = px + pw - mascotW;
      int mascotY = py + pyh - 16 - mascotH;

      Image mmpanel = ImageLoader.loadResourceImage("mmpanel");
      Image mmtpanel = ImageLoader.loadResourceImage("mmtpanel");
      Image mmbpanel = ImageLoader.loadResourceImage("mmbpanel");
      Image mmcontentsb = ImageLoader.loadResourceImage("mmcontentsb");
      Image mmcontentsl = ImageLoader.loadResourceImage("mmcontentsl");

      Image mascotBackup = null; // background behind the mascot

      clipCanvas.drawRegion(titleX, titleY, imgTitle, 0, 0, 112, 52);
      repaintRegion(0, 0, screenWidth, screenHeight);
      Thread.yield();

      graphics.setColor(16777215);

      int menuX = px + 8 + (pw - 120 >> 3);
      int menuY = py + pyh - mmbpanel.getHeight() - 105;
      int menuX2 = menuX + (mmpanel.getWidth() >> 1) - (mmbpanel.getWidth() >> 1);

      int menuIndex = 0;

      // The cursor starts on row 1 when slot 1 or 2 holds a save (x >= 0).
      if (SaveManager.slots[1].x >= 0 || SaveManager.slots[2].x >= 0) {
         menuIndex = 1;
      }

      needsFullPaint = true;
      System.gc();

      if (!busy) {
         musicPlayer.playSound("l", 1);
      }

      loopRunning = true;
      boolean mascotBlinking = false;

      // Each pass handles at most one input branch, redraws what changed and repaints the panel.
      while (loopRunning) {
         CommonUtil.sleep(10L);

         if (GameCanvas2.needsFullRedraw) {
            GameCanvas2.needsFullPaint = true;
            if (slotMenu.active) {
               slotMenu.list.requestRedraw(true);
               slotMenu.needsRedraw = true;
            } else if (optionMenu.active) {
               optionMenu.list.requestRedraw(true);
               optionMenu.needsRedraw = true;
            } else if (infoMenu.active) {
               infoMenu.list.requestRedraw(true);
               infoMenu.needsRedraw = true;
            }

            if (DialogBox.visible) {
               DialogBox.invalidate(true);
            }
            GameCanvas2.needsFullRedraw = false;
         }
         if (slotMenu.active) {
            slotMenu.list.update();
            if (!slotMenu.active) {
               GameCanvas2.needsFullPaint = true;
            }
         } else if (optionMenu.active) {
            if (DialogBox.visible) {
               DialogBox.pollChoice();
               if (!DialogBox.visible) {
                  // Result 2 mutes a tip: rows 6 and 7 set sizeTipMuted and row 8 sets
                  // depthTipMuted.
                  if (DialogBox.result == 2) {
                     int row;
                     // After the dialog closes with result 2, rows 6 and 7 set SettingsScreen.sizeTipMuted
                     // and row 8 sets SettingsScreen.depthTipMuted.
                     if ((row = optionMenu.list.selectedIndex) != 6 && row != 7) {
                        if (row == 8) {
                           SettingsScreen.depthTipMuted = true;
                        }
                     } else {
                        SettingsScreen.sizeTipMuted = true;
                     }
                  }
                  GameCanvas2.needsFullRedraw = true;
               }
            } else {
               optionMenu.list.update();
            }

            if (!optionMenu.active) {
               GameCanvas2.needsFullPaint = true;
            }
         } else if (infoMenu.active) {
            if (DialogBox.visible) {
               DialogBox.pollChoice();
               if (!DialogBox.visible) {
                  GameCanvas2.needsFullRedraw = true;
               }
            } else {
               infoMenu.list.update();
            }

            if (!infoMenu.active) {
               GameCanvas2.needsFullPaint = true;
            }
         } else if (DialogBox.visible) {
            DialogBox.pollChoice();
            if (!DialogBox.visible) {
               GameCanvas2.needsFullRedraw = true;
            }
         } else if (KeyState.m_bMoveUp) { //up
            // The cursor wraps across rows 0 to 6 and starts the mascot blink.
            --menuIndex;
            if (menuIndex < 0) {
               menuIndex = 6;
            }
            GameCanvas2.dirtyRegion = true;
            mascotBlinking = true;
         } else if (KeyState.m_bMoveDown) { //down
            ++menuIndex;
            if (menuIndex >= 7) {
               menuIndex = 0;
            }
            GameCanvas2.dirtyRegion = true;
            mascotBlinking = true;
         } else if (KeyState.m_bSoftkeyRight || KeyState.m_bFire) {
            // Row 0 starts a new game from slot 0, rows 1, 2 and 4 open submenus, rows 3 and 5
            // show dialogs, and row 6 exits.
            if (menuIndex == 0) {
               newGame = true;
               selectedSlot = 0;
               loopRunning = false;
            } else if (menuIndex == 1) {
               slotMenu.needsRedraw = true;
               slotMenu.list.setActive(true);
               slotMenu.list.setVisible(true);
               slotMenu.active = true;
            } else if (menuIndex == 2) {
               infoMenu.needsRedraw = true;
               infoMenu.list.setActive(true);
               infoMenu.list.setVisible(true);
               infoMenu.active = true;
            } else if (menuIndex == 3) {
               DialogBox.show("\u672c\u904a\u6232\u63a1\u55ae\u6b21\u4e0b\u8f09\u6536\u8cbb\u5236\u5ea6\uff0c\u6bcf\u6b21\u4e0b\u8f09\u8cbb\u752870\u5143\uff0c\u4e26\u4f9d\u5404\u96fb\u4fe1\u516c\u53f8\u8cbb\u7387\u6536\u53d6\u4e0b\u8f09\u50b3\u8f38\u8cbb\uff0c\u4e0b\u8f09\u5f8c\u53ef\u7121\u9650\u66a2\u73a9\u3002", 0, 1);
            } else if (menuIndex == 4) {
               optionMenu.needsRedraw = true;
               optionMenu.list.setActive(true);
               optionMenu.list.setVisible(true);
               optionMenu.active = true;
            } else if (menuIndex == 5) {
               DialogBox.show(" 本遊戲由甲公司委託乙公司製作    台灣區客服專線  00-0000-0000  " + MapleStory.version, 0, 1);
            } else if (menuIndex == 6) {
               game.notifyDestroyed();
            }
         }

         //draw background
         if (GameCanvas2.needsFullPaint) {

            // The lower part of the panel shows the title backdrop map, and the top skyH px are
            // filled with sky color.
            MapManager.drawMapPart(clipCanvas, 0, 0, px, py + skyH, pw, CommonUtil.min(pyh, MapManager.titleBackdropHeight));

            graphics.setColor(37631);

            CommonUtil.fillRect(graphics, px, py, pw, skyH);
            // The mascot's background is copied once, before the mascot is first drawn, so the
            // blink can restore it.
            if (mascotBackup == null) {
               mascotBackup = ClippedCanvas.copyOffscreen(mascotX, mascotY, mascotW, mascotH);
            }

            clipCanvas.drawRegion(px + pw - imgMascot.getWidth(), py + pyh - imgGround.getHeight() - imgMascot.getHeight(), imgMascot, 0, 0, imgMascot.getWidth(), imgMascot.getHeight());

            // Ground tiles repeat every 48 px across the panel.
            for (int groundX = 0; groundX < pw; groundX += 48) {
               clipCanvas.drawRegion(px + groundX, py + pyh - 16, imgGround, 0, 0, imgGround.getWidth(), imgGround.getHeight());
            }

            clipCanvas.drawRegion(titleX, titleTop, imgTitle, 0, 0, 112, 52);
            clipCanvas.drawRegion(titleX + 108 + 4 - imgSubtitle.getWidth(), titleTop + 48 + 4 + 5, imgSubtitle, 0, 0, imgSubtitle.getWidth(), imgSubtitle.getHeight());

            graphics.drawImage(mmtpanel, menuX2, menuY - mmtpanel.getHeight() + 5, 20);
            graphics.drawImage(mmbpanel, menuX2, py + pyh - mmbpanel.getHeight(), 20);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            GameCanvas2.dirtyRegion = true;
            GameCanvas2.needsFullPaint = false;
         }

         // The blink shows the blink image for 5 passes, then restores the background and the
         // normal mascot. It runs only on screens wider than 120 px.
         if (mascotBlinking && GameCanvas2.screenWidth > 120) {
            if (GameCanvas2.flashTick == 0) {
               graphics.drawImage(mascotBackup, mascotX, mascotY, 20);
            }

            ++GameCanvas2.flashTick;
            graphics.drawImage(imgMascotBlink, mascotX, mascotY, 20);
            if (GameCanvas2.flashTick >= 5) {
               graphics.drawImage(mascotBackup, mascotX, mascotY, 20);
               graphics.drawImage(imgMascot, mascotX, mascotY, 20);
               GameCanvas2.flashTick = 0;
               mascotBlinking = false;
               GameCanvas2.dirtyRegion = true;
            }
         }
         if (GameCanvas2.dirtyRegion) {
            // Seven rows 15 px apart, each labeled with a 53 px slice of a strip; the selected row
            // uses the highlighted strip.
            for (int row = 0; row < 7; ++row) {
               graphics.drawImage(mmpanel, menuX, menuY + row * 15, 20);
               clipCanvas.drawRegion(menuX + 10, menuY + row * 15 + 2, (menuIndex == row) ? mmcontentsl : mmcontentsb, row * 53, 0, 53, 12);
            }
            GameCanvas2.dirtyRegion = false;
         }
         if (slotMenu.active) {
            GameCanvas2.flashTick = 5;
            if (slotMenu.needsRedraw) {
               graphics.setColor(11955456);
               CommonUtil.fillRect(graphics, slotMenu.x, slotMenu.y, slotMenu.width, 2);
               graphics.setColor(9586944);
               CommonUtil.fillRect(graphics, slotMenu.x, slotMenu.y + 2 + slotMenu.height, slotMenu.width, 1);
               slotMenu.needsRedraw = false;
            }
            slotMenu.list.paint();
            graphics.drawImage(mmpanel, slotMenu.x + (slotMenu.width - mmpanel.getWidth() >> 1), py, 20);
            clipCanvas.drawRegion(slotMenu.x + (slotMenu.width - mmpanel.getWidth() >> 1) + 10, py + 2, mmcontentsl, 53, 0, 53, 12);
         } else if (optionMenu.active) {
            GameCanvas2.flashTick = 5;
            if (optionMenu.needsRedraw) {
               graphics.setColor(11955456);
               CommonUtil.fillRect(graphics, optionMenu.x, optionMenu.y, optionMenu.width, 2);
               graphics.setColor(9586944);
               CommonUtil.fillRect(graphics, optionMenu.x, optionMenu.y + 2 + optionMenu.height, optionMenu.width, 1);
               optionMenu.needsRedraw = false;
            }
            optionMenu.list.paint();
            graphics.drawImage(mmpanel, slotMenu.x + (slotMenu.width - mmpanel.getWidth() >> 1), py, 20);
            clipCanvas.drawRegion(slotMenu.x + (slotMenu.width - mmpanel.getWidth() >> 1) + 10, py + 2, mmcontentsl, 212, 0, 53, 12);
         } else if (infoMenu.active) {
            GameCanvas2.flashTick = 5;
            if (infoMenu.needsRedraw) {
               graphics.setColor(11955456);
               CommonUtil.fillRect(graphics, infoMenu.x, infoMenu.y, infoMenu.width, 2);
               graphics.setColor(9586944);
               CommonUtil.fillRect(graphics, infoMenu.x, infoMenu.y + 2 + infoMenu.height, infoMenu.width, 1);
               infoMenu.needsRedraw = false;
            }
            infoMenu.list.paint();
            graphics.drawImage(mmpanel, slotMenu.x + (slotMenu.width - mmpanel.getWidth() >> 1), py, 20);
            clipCanvas.drawRegion(slotMenu.x + (slotMenu.width - mmpanel.getWidth() >> 1) + 10, py + 2, mmcontentsl, 106, 0, 53, 12);
         }
         if (DialogBox.visible) {
            DialogBox.paint();
         }
         // Keys are cleared every pass, so each press acts once.
         KeyState.clearKeys();

         // The title repaints the whole panel every pass rather than a dirty rectangle.
         repaintRegion(px, py, pw, pyh);
         Thread.yield();
      }

      // Leaving the title stops its music and drops pending keys.
      titleShowing = false;
      MusicPlayer.stop();
      KeyState.clearKeys();
      System.gc();
   }

   /**
    * Closes every overlay and clears session-wide flags, script, window, boss and shots before a
    * load or respawn. It also restores any speed saved by saveSpeed.
    */
   private static void resetGame() {
      talkBox.visible = false;
      DialogBox.visible = false;
      charMenu.active = false;
      settings.close();
      shopScreen.active = false;
      ScreenState.setStatusShown(true);
      restoreSpeed();
      showHero = true;
      overlayActive = false;
      overlayUpdate = false;
      suppressed = false;
      inputLocked = false;
      menuLocked = false;
      freezeUpdates = false;
      levelUpTick = -1;
      scriptWindow = null;
      scriptRunner = null;
      bossController = null;
      shots = new Shot[4];
      System.gc();
   }

   /**
    * Loads the selected slot behind the intro scroller, then runs the play loop until loopRunning
    * is cleared, and finally unloads the map and sprites.
    */
   private void playGame() {

      KeyState.clearKeys();
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      CommonUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);

      repaintRegion(0, 0, screenWidth, screenHeight);

      MapManager.clearNames();
      resetGame();
      // The slot's stage value picks the intro text.
      int startMapId = SaveManager.slots[selectedSlot].x;

      GameCanvas2.musicPlayer.playSound("intro", 1);
      // The intro scroller runs on its own thread while the save loads, then is asked to skip and
      // is waited for.
      final StoryScroller introAnim;
      (introAnim = new StoryScroller(GameData.getIntroText(startMapId))).start();
      Thread.yield();

      System.out.println("run Game:" + selectedSlot + " m_bIsNewGame:" + newGame);

      // newGame reads the bundled resource for the slot, and a continue reads the record store.
      if (newGame) {
         loadNewGame(selectedSlot);
      } else {
         loadGameRecord(selectedSlot);
      }

      selectedSlot = -1;
      // The slot is cleared so that the next run() pass shows the title after this session.
      introAnim.skipRequested = true;
      while (introAnim.isAlive()) {
         Thread.yield();
      }
      MusicPlayer.stop();
      System.gc();
      GameCanvas2.slowFrames = 0;
      KeyState.clearKeys();
      // playGame runs until loopRunning is cleared.
      GameCanvas2.loopRunning = true;

      while (GameCanvas2.loopRunning) {

         CommonUtil.sleep(1L);

         GameCanvas2.frameStart = System.currentTimeMillis();

         // The dirty rectangle starts empty so the first expandDirty sets it.
         GameCanvas2.dirtyX0 = 65535;
         GameCanvas2.dirtyX1 = -65535;
         GameCanvas2.dirtyY0 = 65535;
         GameCanvas2.dirtyY1 = -65535;

         // The status message counts down once per pass and clears itself at 0.
         if (ScreenState.messageTimer > 0 && --ScreenState.messageTimer == 0) {
            ScreenState.message = null;
            ScreenState.statusDirty = true;
         }
         // A script window takes each pass first. Only when its update returns false does the
         // normal game step run, and its paint returning true replaces paintFrame.
         if (GameCanvas2.scriptWindow != null) {
            if (!GameCanvas2.scriptWindow.update()) {
               if (!GameCanvas2.suppressed) {
                  checkScroll();
               }

               updateOverlays();
               // Order matters here. updateWorld runs only when there is no script or the script's
               // step() returns false. A true from step(), or a false from updateWorld, skips painting,
               // the yield and frame pacing for this pass. updateWorld returns false right after a
               // portal has loaded a new map.
               if (GameCanvas2.scriptRunner != null && !GameCanvas2.overlayUpdate && GameCanvas2.scriptRunner.step() || !updateWorld()) {
                  continue;
               }
            }
            // paintFrame runs only when the window did not paint this pass.
            if (GameCanvas2.scriptWindow == null || !GameCanvas2.scriptWindow.paint()) {
               paintFrame();
            }
         } else {
            if (!GameCanvas2.suppressed) {
               checkScroll();
            }

            updateOverlays();
            if (GameCanvas2.scriptRunner != null && !GameCanvas2.overlayUpdate && GameCanvas2.scriptRunner.step() || !updateWorld()) {
               continue;
            }
            paintFrame();
         }
         // Pacing applies only outside scrolls and overlays.
         Thread.yield();

         // keep a steady frame rate and warn once when the device is too slow
         if (GameCanvas2.scrollDir == 0 && !GameCanvas2.overlayActive) {
            // Yields until the frame budget is used up. Any wait resets slowFrames, so slowFrames
            // counts only consecutive frames that ran over budget.
            while (System.currentTimeMillis() - GameCanvas2.frameStart < ((GameCanvas2.frameStep > 1) ? GameCanvas2.frameDelay : (GameCanvas2.frameDelay >> 1))) {
               GameCanvas2.slowFrames = 0;
               Thread.yield();
            }
            if (!GameCanvas2.slowWarned && GameCanvas2.scriptWindow == null && GameCanvas2.scriptRunner == null) {

               ++GameCanvas2.slowFrames;

               // The hint appears after 50 slow passes with frameStep 2 or 100 with frameStep 1,
               // only at difficulty 0 and only with no script or window active. It suggests the
               // coarser speed, 16-bit depth or a smaller view, in that order.
               if ((GameCanvas2.frameStep == 2 && GameCanvas2.slowFrames > 50 || GameCanvas2.frameStep == 1 && GameCanvas2.slowFrames > 100) && GameCanvas2.difficulty == 0) {
                  String prefix = "速度慢的話 ";
                  String msg;
                  if (frameStep == 1) {
                     msg = prefix + "動作設定請選擇<粗魯地>\n";
                  } else if (bitDepth == 16 && SettingsRecord.colorDepth == 8) {
                     msg = prefix + "解析度請選擇<16bit>\n";
                  } else {
                     if (tilesW <= 15 && tilesH <= 12) {
                        // When the view is already at its minimum size there is nothing to
                        // suggest. continue starts the next pass, so the check repeats.
                        continue;
                     }
                     msg = prefix + "畫面尺寸請調小一點\n";
                  }

                  slowWarned = true;
                  showMessage(msg, 0);
               }
            }
         }

      }

      // The session's map and sprites are released before run() returns to the title.
      MapManager.unloadMap();
      SpriteBank.clear();
      MusicPlayer.stop();
      System.gc();
   }

   /**
    * Copies the whole offscreen image to the display with anchor 20 (TOP | LEFT), once init has
    * created it.
    */
   public final void paint(final Graphics screenGraphics) {
      if (GameCanvas2.graphics != null) {
         screenGraphics.drawImage(GameCanvas2.offscreen, 0, 0, 20);
      }
   }

   /**
    * Requests a repaint of one region and blocks until it has been painted.
    */
   public static void repaintRegion(final int x, final int y, final int width, final int height) {
      canvasInstance.repaint(x, y, width, height);
      canvasInstance.serviceRepaints();
   }

   /**
    * Speed 1 uses one tick per frame with fine steps. Any other value uses two ticks per frame,
    * double moves and the slow arcs.
    */
   public static void setActionSpeed(final int speed) {
      if (1 == speed) {
         GameCanvas2.frameStep = 1;
         GameCanvas2.moveStep = 2;
         GameCanvas2.jumpSteps = jumpArcFast;
         GameCanvas2.knockbackSteps = knockbackArcFast;
      } else {
         GameCanvas2.frameStep = 2;
         GameCanvas2.moveStep = 4;
         GameCanvas2.jumpSteps = jumpArcSlow;
         GameCanvas2.knockbackSteps = knockbackArcSlow;
      }
   }

   /**
    * The frame budget is (100 / (2 + difficulty)) << 1 ms: 100 for 0, 66 for 1 and 50 for 2.
    */
   public static void setDifficulty(final int difficult) {
      GameCanvas2.difficulty = difficult;
      GameCanvas2.frameDelay = 100 / (2 + GameCanvas2.difficulty) << 1;
   }

   public static void setScrollMode(final int scrollMode_) {
      GameCanvas2.scrollMode = scrollMode_;
   }

   /**
    * Saves the current speed and difficulty and forces speed 2 and difficulty 0. Only the first
    * call before restoreSpeed does anything.
    */
   public static void saveSpeed(final int n, final int n2) {
      if (!speedSaved) {
         savedSpeed = frameStep;
         savedDifficulty = difficulty;
         setActionSpeed(2);
         setDifficulty(0);
         speedSaved = true;
      }
   }

   /**
    * Does nothing unless saveSpeed has run since the last restore.
    */
   public static void restoreSpeed() {
      if (GameCanvas2.speedSaved) {
         GameCanvas2.speedSaved = false;
         setActionSpeed(savedSpeed);
         setDifficulty(savedDifficulty);
      }
   }

   /**
    * Opens the talk box at the first page and marks it as an active overlay, so play pauses until
    * it closes.
    */
   public static void showTalk(final String title, final String text) {
      final TalkBox talkBox = GameCanvas2.talkBox;
      talkBox.title = title.toCharArray();
      talkBox.text = text.toCharArray();
      System.out.println(new StringBuffer().append("m_strTalk:").append((Object) talkBox.text).toString());
      talkBox.titleWidth = GameCanvas2.font.charsWidth(talkBox.title, 0, talkBox.title.length);
      talkBox.pageEnd = 0;
      talkBox.pageStart = 0;
      talkBox.invalidate(true);
      talkBox.visible = true;
      GameCanvas2.overlayActive = true;
   }

   /**
    * Shows a dialog and marks an overlay active, so play pauses until it closes.
    */
   public static void showMessage(final String message, final int choiceCount) {
      DialogBox.show(message, choiceCount, 0);
      GameCanvas2.overlayActive = true;
   }

   /**
    * Stores the value as a byte, so values outside -128..127 wrap: 200 reads back as -56.
    */
   public static void setFlag(int index, int value) {
      saveData[index] = (byte) value;
   }

   /**
    * Returns the signed byte stored at the index.
    */
   public static int getFlag(int index) {
      return saveData[index];
   }

   public static int getLevel() {
      return GameState.level;
   }

   /**
    * Lets scripts press or release keys: 0 fire, 1 left, 2 right, 3 up, 4 down, 5 key 7, 6 key 9.
    * Any non-zero state sets the flag.
    */
   public static void setKeyState(int key, int state) {

      boolean bstate = (state != 0);

      if (key == 0) {
         KeyState.m_bFire = bstate;
      } else if (key == 1) {
         KeyState.m_bMoveLeft = bstate;
      } else if (key == 2) {
         KeyState.m_bMoveRight = bstate;
      } else if (key == 3) {
         KeyState.m_bMoveUp = bstate;
      } else if (key == 4) {
         KeyState.m_bMoveDown = bstate;
      } else if (key == 5) {
         KeyState.m_bKey7 = bstate;
      } else if (key == 6) {
         KeyState.m_bKey9 = bstate;
      }
   }

   /**
    * Hides the status line, opens the shop and marks an overlay active.
    */
   public static void showShop(int shopId) {
      ScreenState.setStatusShown(false);
      shopScreen.open(shopId);
      overlayActive = true;
   }

   /**
    * Type 5 opens a DialogPanel and type 6 a ScrollingText, passing p1. Any other type clears the
    * window.
    */
   public static void openWindow(int type, int p1, int p2, int p3, int p4) {
      if (type == 5) {
         scriptWindow = new DialogPanel();
      } else if (type == 6) {
         scriptWindow = new ScrollingText();
      } else {
         scriptWindow = null;
      }
      if (scriptWindow != null) {
         scriptWindow.open(p1);
      }
   }

   public static int getWindowState(int p) {
      if (scriptWindow != null) {
         return 0;
      }
      return 0;
   }

   /**
    * Passes an entry to the open script window, if there is one.
    */
   public static void forwardWindow(int textId, int p1, int p2, int p3) {
      if (scriptWindow != null) {
         scriptWindow.addEntry(textId, p1);
      }
   }

   /**
    * Closes the script window and releases it.
    */
   public static void closeWindow() {
      if (scriptWindow != null) {
         scriptWindow.close();
      }
      scriptWindow = null;
      System.gc();
   }

   /**
    * Types 3 to 8 create a boss controller and initialize it with p1. Other types leave the
    * current controller unchanged.
    */
   public static void createBoss(int type, int p1, int p2, int p3, int p4) {
      if (type == 3) {
         bossController = new DragonBoss();
      } else if (type == 4) {
         bossController = new TigerBoss();
      } else if (type == 5) {
         bossController = new PhoenixBoss();
      } else if (type == 6) {
         bossController = new TurtleBoss();
      } else if (type == 7) {
         bossController = new DevilBoss2();
      } else if (type == 8) {
         bossController = new DevilBoss();
      } else {
         return;
      }
      bossController.init(p1);
   }

   /**
    * Returns the boss's value for p1, or 0 when there is no boss.
    */
   public static int getBossValue(int p1) {
      if (bossController != null) {
         return bossController.getValue(p1);
      }
      return 0;
   }

   /**
    * Starts the fight of the current boss, if there is one.
    */
   public static void forwardBoss(int p1, int p2, int p3, int p4) {
      if (bossController != null) {
         bossController.startFight(p1, p2, p3, p4);
      }
   }

   /**
    * Releases the boss controller and drops it, so monsters update again.
    */
   public static void closeBoss() {
      if (bossController != null) {
         bossController.release();
      }
      bossController = null;
      System.gc();
   }

   /**
    * Adds doubled experience, levels up as far as the new total reaches, grows the stat bases and
    * starts the level-up beam with full HP and MP.
    */
   public static void addExp(int exp) {

      System.out.println(exp);

      boolean lvUp;

      // Experience counts double. The loop climbs levels while exp reaches the next threshold and
      // stops at GameData.maxLevel, where exp is pinned to that level's threshold. Growth is
      // applied once, using the final level, even after several levels.
      int gained = exp + exp;

      if (GameState.level < GameData.maxLevel) {
         GameState.exp = GameState.exp + gained;
         HealthBar.needsRedraw = true;
         int level;
         // With expTable[6] = 200 and expTable[7] = 350, exp rising to 360 at level 5 climbs to
         // level 7.
         for (level = GameState.level; level != GameData.maxLevel && GameState.exp >= GameData.expTable[level + 1]; ++level) {
         }
         if (level > GameState.level) {
            GameState.level = level;
            if (level == GameData.maxLevel) {
               GameState.exp = GameData.expTable[GameState.level];
            }

            // Example: level 10 with strength 17 adds 5 + 21 / 7 = 8 to maxHpBase.
            GameState.maxHpBase += GameState.level / 2 + (GameState.strength - 10) * 3 / 7;
            GameState.maxMpBase += (GameState.level << 1) / 5 + (GameState.intelligence - 10) * 3 / 7;
            GameState.statPoints += 3;
            if (GameState.job > 0) GameState.skillPoints += 2;
            GameState.recalcStats();
            lvUp = true;
         } else {
            lvUp = false;
         }
      } else {
         lvUp = false;
      }

      // A level-up refills HP and MP and starts the beam, during which updateWorld freezes
      // movement.
      if (lvUp) {
         GameState.setHp(GameState.maxHp);
         GameState.setMp(GameState.maxMp);
         levelUpTick = 0; //start level up animation
         musicPlayer.playSound("lvup", 1);
      }
   }

   // type 0 scrolls vertically, anything else horizontally, towards coord
   public final void dragCamera(int type, int coord) {
      // The distance from the camera to coord is passed in pixels; beginScroll converts it to
      // tiles and clamps it to the map.
      if (type == 0) {
         if (coord < camY)
            beginScroll(2, camY - coord);
         else
            beginScroll(4, coord - camY);
      } else if (coord < camX)
         beginScroll(1, camX - coord);
      else
         beginScroll(3, coord - camX);
   }
}
