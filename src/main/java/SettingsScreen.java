/*
 * Runs a five-tab menu screen. A tab bar sits at the top, an info panel below it, and one list per
 * tab fills the rest of the panel, for the save, load, option, key-help and exit tabs. The widgets
 * call back into this class for drawing and for tab, row and back events, and activeControl
 * decides which widget gets update each frame. setupLayout must run before open, which resets the
 * lists and gives focus to the tab bar. The static adjustOption and drawOptionRow change and draw
 * option rows, using the fromTitle and highlight flags, without needing an instance.
 */
import javax.microedition.lcdui.Image;

final class SettingsScreen extends EventAdapter
{

  /**
   * Cleared by close, by the back and exit callbacks, by opening tab 4 and by loading a slot;
   * update calls SettingsRecord.save once it reads false.
   */
  public boolean active;
  private SelectorPanel mainMenu;
  private PanelBorder infoPanel;
  /**
   * One list per tab, indexed by the tab number that the tab bar passes to the callbacks and by
   * the list id passed to the row callbacks.
   */
  private ListBox[] lists;
  private Image optionImage;
  /**
   * Static, so a muted prompt stays muted for later instances of this screen; only update sets
   * these, from a dialog answer, and only adjustOption reads them.
   */
  public static boolean sizeTipMuted = false;
  public static boolean depthTipMuted    = false;

  /**
   * Creates the widgets only; they have no position or size until setupLayout runs.
   */
  public SettingsScreen()
  {
    this.mainMenu = new SelectorPanel();
    this.infoPanel = new PanelBorder();
    this.lists     = new ListBox[5];
    for (int i = 0; i < 5; i++)
    {
      this.lists[i] = new ListBox();
    }
  }

  public final boolean setupLayout()
  {
    // i is a running y position down the screen. The tab bar takes 25 pixels, then the info panel
    // takes two text lines plus 6, so 38 pixels with a 16-pixel font. The lists share whatever
    // height is left.
    int i = GameCanvas2.viewY;
    int j = GameCanvas2.fontHeight;

    this.mainMenu.init(GameCanvas2.originX, i, GameCanvas2.panelWidth, 20 + 5, 20, 20 + 1, 5, 0, this);
    i += 20 + 5;
    this.infoPanel.setup(GameCanvas2.originX, i, GameCanvas2.panelWidth, 5 + (j << 1) + 1, 0, this);
    i += 5 + (j << 1) + 1;

    // All five lists get the same rectangle because only one is visible at a time. k becomes the
    // list id that comes back in the row callbacks, and row height is at least 14, so a 10-pixel
    // font still gets 14-pixel rows.
    for (int k = 0; k < 5; k++)
    {
      this.lists[k].configure(GameCanvas2.originX, i, GameCanvas2.panelWidth,
        GameCanvas2.originY + GameCanvas2.panelH - i, 0, CommonUtil.max(GameCanvas2.fontHeight + 2, 14), k, this);
    }

    // drawTabIcon cuts its frames from this image, so setupLayout must run before the tab bar is
    // painted.
    this.optionImage = ImageLoader.loadPngAsset("optionitem");
    return true;
  }

  /**
   * Only clears active and saves nothing itself.
   */
  public final boolean close()
  {
    this.active = false;
    return true;
  }

  public final void open()
  {
    // Item counts per menu: two save slots, two load slots, nine option rows, eight key-help lines,
    // and none for exit.
    this.lists[0].itemCount = 2;
    this.lists[1].itemCount = 2;
    this.lists[2].setItemCount(9);
    this.lists[3].itemCount = 8;
    this.lists[4].itemCount = 0;
    // Every list is hidden and deactivated before list 0 alone is shown, so a reopened screen
    // starts on the first tab whatever was left visible last time.
    for (int i = 0; i < 5; i++)
    {
      this.lists[i].setVisible(false);
      this.lists[i].setActive(false);
    }
    this.mainMenu.reset();
    this.lists[0].setVisible(true);
    this.mainMenu.needsRepaint = true;
    this.infoPanel.invalidate(true);


    // Focus starts on the tab bar; a list only gets it through onTabOpened.
    this.activeControl = this.mainMenu;
    this.active = true;
  }

  public final void update()
  {
    // While a dialog is up it takes all input: pollChoice runs each frame and the rest of update
    // is skipped until the dialog closes.
    if (DialogBox.visible)
    {
      DialogBox.pollChoice();
      if (DialogBox.visible)
      {
        return;
      }
      // Only once the dialog has closed: choice 2 under the settings menu sets a flag that stops
      // the restart prompt from showing again. Options 6 and 7 share sizeTipMuted, and option 8 has
      // its own flag.
      if ((this.mainMenu.selected == 2) && (DialogBox.result == 2))
      {
        switch (this.lists[2].selectedIndex)
        {
          case 6:
          case 7:
            sizeTipMuted = true;
            break;
          case 8:
            depthTipMuted = true;
        }

      }

      // After the dialog closes, the tab bar, the info panel and the current tab's list are all
      // marked for repaint.
      this.mainMenu.needsRepaint = true;
      this.infoPanel.invalidate(true);
      this.lists[this.mainMenu.selected].requestRedraw(true);
    }
    // activeControl is either the tab bar or the opened list. Its callbacks may clear active
    // during this call, so the check below acts in the same frame.
    this.activeControl.update();
    if (!this.active)
    {
      // This runs again on every later update call for as long as active stays false.
      SettingsRecord.save();
    }
  }

  /**
   * Marks the tab bar, the info panel and all five lists for a full redraw.
   */
  public final void redrawAll(boolean force)
  {
    this.mainMenu.needsRepaint = true;
    this.infoPanel.invalidate(true);

    for (int i = 0; i < 5; i++)
    {
      this.lists[i].requestRedraw(true);
    }
  }

  public final void paint()
  {
    this.mainMenu.render();
    this.infoPanel.paint();

    for (int i = 0; i < 5; i++)
    {
      this.lists[i].paint();
    }
  }

  public final void onTabChanged(int from, int to)
  {
    this.infoPanel.invalidate(false);

    // Moves focus from the previous list to the new one, which stays inactive until opened.
    this.lists[from].setVisible(false);
    this.lists[to].setVisible(true);
    this.lists[to].setActive(false);
  }

  public final void onTabOpened(int tab)
  {
    // Tab 4 exits instead of opening a list. It stops the main loop and closes this screen, so the
    // empty list 4 never gets focus.
    if (tab == 4)
    {
      GameCanvas2.loopRunning = false;
      this.active = false;
      return;
    }
    this.activeControl = this.lists[tab];
    this.lists[tab].setActive(true);
  }

  public final void onTabBarBack()
  {
    this.active = false;
  }

  public final void onTabBarExit()
  {
    this.active = false;
  }

  public final void drawTabIcon(int x, int y, int tab)
  {
    // Draws frame tab of a horizontal strip of 20x21 icons, so frame 2 starts at x = 40.
    GameCanvas2.clipCanvas.drawRegion(x, y, this.optionImage, 20 * tab, 0, 20,
      21);
  }

  public final void drawInfo(int x, int y, int width)
  {
    int     i;
    String  str1 = null;
    String  str2 = null;
    String  str3 = null;

    // The text depends on the highlighted tab and on where focus is. With the tab bar focused, the
    // panel names the tab. Inside the save or load list, it describes the highlighted slot.
    switch (this.mainMenu.selected)
    {
      case 0:
      case 1:
        if (this.activeControl == this.mainMenu)
        {
          str1 = "遊戲";
          str2 = (this.mainMenu.selected == 0) ? "儲存" : "呼出";
        }
        else
        {
          // List row 0 maps to save slot 1, because SaveManager slots are numbered from 1. A
          // negative x marks an empty slot.
          i = this.lists[this.mainMenu.selected].selectedIndex + 1;
          if (SaveManager.slots[i].x < 0)
          {
            str1 = "無資料";
          }
          else
          {
            str1 = SaveManager.getLevelName(i);
            str2 = SaveManager.getLevelLabel(i);
            str3 = SaveManager.formatTime(i);
          }
        }
        break;
      case 2:
        str1 = "遊戲的環境";
        str2 = "設定";
        break;
      case 3:
        str1 = "按鍵操作方法";
        str2 = "說明";
        break;
      case 4:
        str1 = "遊戲";
        str2 = "結束";
    }

    // str1 and str2 go on two lines at the left with anchor 20 (TOP|LEFT). str3 sits on the second
    // line, right-aligned to x + width with anchor 24 (TOP|RIGHT).
    GameCanvas2.graphics.setColor(0);
    if (str1 != null)
    {
      GameCanvas2.graphics.drawString(str1, x, y, 20);
    }
    if (str2 != null)
    {
      GameCanvas2.graphics.drawString(str2, x, y + GameCanvas2.fontHeight, 20);
    }
    if (str3 != null)
    {
      GameCanvas2.graphics.drawString(str3, x + width, y + GameCanvas2.fontHeight, 24);
    }
  }

  public final void onSelectionMoved()
  {
    this.infoPanel.invalidate(false);
  }

  /**
   * row counts from zero and slots count from 1, so row 0 saves to or loads from slot 1.
   */
  public final void onRowChosen(int listId, int row)
  {
    int i;
    switch (listId)
    {
      case 0:
        // The progress message is shown first, then replaced by the success or failure message
        // once saveGame returns.
        DialogBox.showMessage("儲存中…", 0);
        if (GameCanvas2.canvasInstance.saveGame(row + 1))
        {
          GameCanvas2.showMessage("儲存完成", 0);
        }
        else
        {
          GameCanvas2.showMessage("儲存失敗!! 儲存空間不足或檔案系統異常", 0);
        }
        break;
      case 1:
        // Loading only goes ahead for a slot whose x is not negative, so choosing an empty slot
        // does nothing. The flags below pass the chosen slot to GameCanvas2 with newGame false and
        // stop the loop.
        if (SaveManager.slots[(i = row + 1)].x >= 0)
        {
          GameCanvas2.newGame = false;
          GameCanvas2.selectedSlot = i;
          this.active = false;//失去作用
          ScreenState.setStatusShown(true);
          GameCanvas2.overlayActive = false;
          GameCanvas2.overlayUpdate = false;
          GameCanvas2.suppressed = true;
          GameCanvas2.needsFullPaint = true;
          GameCanvas2.loopRunning = false;
        }
        break;
      case 2:
        // Choosing a settings row steps that option forward by one, the same path as scrolling
        // right.
        onRowStep(listId, row, 1);
      // Key-help rows do nothing when chosen.
      case 3:
    }
  }

  /**
   * Gives focus back to the tab bar but leaves the list visible, so the same tab's contents stay
   * on screen.
   */
  public final void onListBack(int listId)
  {
    this.infoPanel.invalidate(false);
    this.lists[listId].setActive(false);
    this.activeControl = this.mainMenu;
  }

  public final void onListExit()
  {
    this.active = false;
  }

  /**
   * Only the option list reacts to left and right steps, and it always passes fromTitle as false.
   */
  public final void onRowStep(int listId, int row, int delta)
  {
    switch (listId)
    {
      case 0:
      case 1:
      case 3:
      default:
        break;
      case 2:
        adjustOption(row, delta, false);
        this.lists[listId].requestRedraw(false);
    }
  }

  public final void drawListRow(int listId, int x, int y, int width, int height, int row, boolean listActive, boolean rowSelected)
  {
    // i centres one text line in the row: with height 16 and a 12-pixel font, the text starts 2
    // pixels down.
    int     i = y + ((height - GameCanvas2.fontHeight) >> 1);
    String  str = null;
    switch (listId)
    {
      case 0:
        str = row == 0 ? "SLOT #1" :
          row == 1 ? "SLOT #2" : null;
        break;
      case 1:
        str = row == 0 ? "SLOT #1" :
          row == 1 ? "SLOT #2" : null;
        break;
      case 2:
        // Option rows draw themselves and leave str null, so nothing more is drawn below.
        // highlight is false here, so a selected row keeps the normal colour.
        drawOptionRow(x, y, width, height, row, rowSelected, false);
        System.out.println("nItem:" + row);
        break;
      case 3:
        str = row == 0 ? "4,左 移動左側" :
          (row == 1) ? "6,右 移動右側" :
            (row == 2) ? "2,上 跳躍" :
              (row == 3) ? "8,下 使用入口" :
                (row == 4) ? "5   攻擊" :
                  (row == 5) ? "7,9 使用必殺技" :
                    (row == 6) ? "1,3 道具&跳躍" :
                      (row == 7) ? "0 World/迷你地圖" : null;
    }
    GameCanvas2.graphics.setColor(0);
    if (str != null)
    {
      GameCanvas2.graphics.drawString(str, x, i, 20);
    }
  }

  /**
   * Each branch changes one setting. Toggles and changes that succeed return at once. Options 2
   * and 3 reach the DialogBox.show at the end only when GameCanvas2.speedSaved blocks the change.
   * Options 6 to 8 show their own restart prompt, passing 1 as the last argument when fromTitle is
   * true.
   */
  static void adjustOption(int option, int delta, boolean fromTitle)
  {
    String str;
    int     i = 0;
    int j = 0;
    if (option == 0)
    {
      if (MusicPlayer.isMusicOn())
      {
        MusicPlayer.setMusicOn(false, null);
      }
      else
      {
        // Turning music on passes the current map's music data; turning it off passes null.
        MusicPlayer.setMusicOn(true, MapManager.musicData);
      }
      return;
    }
    else if (option == 1)
    {
      if (MusicPlayer.isEnabled())
      {
        MusicPlayer.setEnabled(false);
      }
      else
      {
        MusicPlayer.setEnabled(true);
      }
      return;
    }
    else if (option == 2)
    {
      if (!GameCanvas2.speedSaved)
      {
        // Swaps frameStep between 1 and 2; any other value is left as it is.
        if (GameCanvas2.frameStep == 1) // soft
        {
          GameCanvas2.setActionSpeed(2);
        }
        else if (GameCanvas2.frameStep == 2) // rough
        {
          GameCanvas2.setActionSpeed(1);
        }
        return;
      }
      else
      {
        str = "無法變更設定";
        i = 0;
      }

    }
    else if (option == 3)
    {
      if (!GameCanvas2.speedSaved)
      {
        int k;
        // Difficulty wraps in 0..4: a step of -1 from 0 gives 4, and +1 from 4 gives 0.
        if ((k = GameCanvas2.difficulty + delta) < 0)
        {
          k = 4;
        }
        if (k > 4)
        {
          k = 0;
        }
        GameCanvas2.setDifficulty(k);
        return;
      }
      else
      {
        str = "無法變更設定";
        i = 0;
      }
    }
    else if (option == 4)
    {
      int k;
      // Scroll mode wraps the same way in 0..3, so 3 plus 1 becomes 0.
      if ((k = GameCanvas2.scrollMode + delta) < 0)
      {
        k = 3;
      }
      if (k > 3)
      {
        k = 0;
      }
      GameCanvas2.setScrollMode(k);
      return;
    }
    else if (option == 5)
    {
      // delta is not read, so both directions flip the flag.
      GameCanvas2.useJumpKeys = !GameCanvas2.useJumpKeys;
      return;
    }
    else if (option == 6)
    {
       if (delta > 0){
        SettingsRecord.tilesWide += 1;
        // tilesWide stays in 15..30. Stepping past 30, or onto a value whose seed check fails,
        // wraps to 15. The check takes the value times 8, so 20 is checked as 160.
        if(SettingsRecord.tilesWide > 30 || !GameCanvas2.fitsMemory(SettingsRecord.tilesWide << 3, SettingsRecord.tilesHigh << 3, SettingsRecord.colorDepth)){
          SettingsRecord.tilesWide = 15;
        }
      }else{
        // Stepping down from 15 wraps to the largest width from 30 down that passes fitsMemory. If
        // 30 and 29 fail and 28 passes, the width becomes 28. The scan stops at 15 without
        // checking it.
        SettingsRecord.tilesWide -= 1;
        if(SettingsRecord.tilesWide < 15){
          SettingsRecord.tilesWide = 30;

          while(SettingsRecord.tilesWide > 15 && !GameCanvas2.fitsMemory(SettingsRecord.tilesWide << 3, SettingsRecord.tilesHigh << 3, SettingsRecord.colorDepth)){
            SettingsRecord.tilesWide -= 1;
          }
        }
      }

      if(!sizeTipMuted){
        DialogBox.show("程式必須重新開始才可套用。\n1.確認\n2.不再提示", 2, (fromTitle ? 1 : 0));
      }
      return;

    }

    else if (option == 7)
    {
      if (delta > 0){
        SettingsRecord.tilesHigh += 1;
        // tilesHigh follows the same rule as tilesWide but in 12..20: past 20 or failing the check
        // goes to 12.
        if(SettingsRecord.tilesHigh > 20 || !GameCanvas2.fitsMemory(SettingsRecord.tilesWide << 3, SettingsRecord.tilesHigh << 3, SettingsRecord.colorDepth)){
          SettingsRecord.tilesHigh = 12;
        }
      }else{
        SettingsRecord.tilesHigh -= 1;
        if(SettingsRecord.tilesHigh < 12){
          // Height uses the same downward wrap: from 12 it goes to 20 and scans down to the first
          // height that fits, stopping at 12.
          SettingsRecord.tilesHigh = 20;
          while(SettingsRecord.tilesHigh > 12 && !GameCanvas2.fitsMemory(SettingsRecord.tilesWide << 3, SettingsRecord.tilesHigh << 3, SettingsRecord.colorDepth)){
            SettingsRecord.tilesHigh -= 1;
          }
        }
      }

      if(!sizeTipMuted){
        DialogBox.show("程式必須重新開始才可套用。\n1.確認\n2.不再提示", 2, (fromTitle ? 1 : 0));
      }
      return;
    }
    else if (option == 8){
      // Toggles colorDepth between 8 and 16; any other value becomes 8. The loaded seed then
      // overwrites both counters: low 32 bits to tilesWide, high 32 bits to tilesHigh.
      if(SettingsRecord.colorDepth == 8){
        SettingsRecord.colorDepth = 16;
      }else{
        SettingsRecord.colorDepth = 8;
      }
      long seed = GameCanvas2.fitTiles(SettingsRecord.colorDepth);
      // For example, a seed of (16L << 32) | 20 gives tilesWide 20 and tilesHigh 16.
      SettingsRecord.tilesWide = (int)seed;
      SettingsRecord.tilesHigh = (int)(seed >> 32);
      if(!depthTipMuted){
        DialogBox.show("程式必須重新開始才可套用。\n1.確認\n2.不再提示", 2, (fromTitle ? 1 : 0));
      }
      return;
    }
    else
    {
      return;
    }

    // Only options 2 and 3 reach this, and only when speedSaved is set; i and j are both 0 here.
    DialogBox.show(str, i, j);
  }

  /**
   * Draws one option row: the label at the left edge and the current value right-aligned at x +
   * width, both centred vertically. Difficulty and scroll mode are shown counting from one, and
   * height 16 shows as 128.
   */
  public static void drawOptionRow(int x, int y, int width, int height,
    int option, boolean rowSelected, boolean highlight)
  {
    try
    {
      String str1 = null;
      String str2 = null;
      if (option == 0)
      {
        str1 = "背景音樂";
        str2 = MusicPlayer.isMusicOn() ? "開" : "關";
      }
      else if (option == 1)
      {
        str1 = "效果音";
        str2 = MusicPlayer.isEnabled() ? "開" : "關";
      }
      else
      {
        if (option == 2)
        {
          str1 = "動作";
          str2 = GameCanvas2.frameStep == 1 ? "溫和地" : "粗魯地";
        }
        else if (option == 3)
        {
          str1 = "難易度";
          str2 = String.valueOf(GameCanvas2.difficulty + 1);
        }
        else if (option == 4)
        {
          str1 = "捲動";
          str2 = String.valueOf(GameCanvas2.scrollMode + 1);
        }
        else if (option == 5)
        {
          str1 = "1,3鍵";
          str2 = GameCanvas2.useJumpKeys ? "跳躍" : "道具";
        }
        else if (option == 6)
        {
          str1 = "畫面寬";
          str2 = String.valueOf(SettingsRecord.tilesWide << 3);
        }
        else if (option == 7)
        {
          str1 = "畫面高";
          str2 = String.valueOf(SettingsRecord.tilesHigh << 3);
        }
        else if (option == 8)
        {
          str1 = "解析度";
          str2 = SettingsRecord.colorDepth + "bit";
        }
      }

      // Red is used only when the row is selected and highlight is set.
      if ((rowSelected) && (highlight)) {
        GameCanvas2.graphics.setColor(0xDB0000);
      } else {
        GameCanvas2.graphics.setColor(0);
      }


      // width becomes the right edge so the value can be drawn with anchor 24 (TOP|RIGHT).
      width += x;
      y += ((height - GameCanvas2.fontHeight) >> 1);

      GameCanvas2.graphics.drawString(str1, x, y, 20);
      GameCanvas2.graphics.drawString(str2, width, y, 24);
    } catch(Exception e){
      e.printStackTrace();
    }

  }
}
