import javax.microedition.lcdui.Image;

/**
 * Shop with a buy list (lists[0], driven by buyCodes) and a sell list (lists[1], driven by sellCodes
 * and amounts, rebuilt from inventory).
 */
final class ShopScreen extends EventAdapter {
    public boolean active;
    SelectorPanel rootPanel = new SelectorPanel();
    PanelBorder infoPanel = new PanelBorder();
    ListBox[] lists = new ListBox[2];
    int buyCount;
    int[] buyCodes;
    private int sellCount;
    int[] sellCodes;
    int[] sellAmounts;
    private boolean buyMode;
    private int selectedRow;
    Image tabIcons;

    public ShopScreen() {
        for (int i=0;i<2;i++) lists[i] = new ListBox();
    }

    /**
     * The buy list shows the first buyCount entries of buyCodes, the stock of shop index in
     * GameData.shopStock. The sell list is rebuilt here so it matches current inventory each time
     * the shop opens.
     */
    public final void open(int index) {
        buyCount = GameData.shopStock[index].length;
        System.arraycopy(GameData.shopStock[index], 0, buyCodes, 0, buyCount);
        lists[0].setItemCount(buyCount);
        rebuildSellList();
        for (int n=0;n<2;n++) { lists[n].setVisible(false); lists[n].setActive(false); }
        rootPanel.reset();
        lists[0].setVisible(true);
        rootPanel.needsRepaint = true;
        infoPanel.invalidate(true);
        activeControl = rootPanel;
        active = true;
    }

    public final void update() {
        int qty, type, owned;
        // Runs only while a dialog from onRowChosen is open. The early return keeps
        // activeControl.update from running until a choice is made, and a result of 0 or less leaves gold and items
        // unchanged.
        if (DialogBox.visible) {
            DialogBox.pollChoice();
            if (DialogBox.visible) return;
            if (DialogBox.result > 0) {
                if (buyMode) {
                    if (buyCodes[selectedRow] < 200) {
                        // Choice 1 buys 1, choice 2 buys 5, and choice 3 cancels.
                        if (DialogBox.result < 3) {
                            type = buyCodes[selectedRow]-100;
                            qty = DialogBox.result==1?1:5;
                            // Gold is checked once for the whole amount but taken per unit. A bag
                            // item that reaches 99, or a full bag, stops the loop early, so only
                            // the units actually added are paid for.
                            if (GameState.gold >= GameData.bagItems[type].price*qty) {
                                for (int n=0;n<qty;n++) {
                                    owned = 0;
                                    for (int i=0;i<GameState.bagCount;i++) if (GameState.bagIds[i]==type) { owned = GameState.bagQuantities[i]; break; }
                                    if (owned<99 && GameState.addBagItem(type) >= 0) {
                                        GameState.gold -= GameData.bagItems[type].price;
                                    } else { GameCanvas2.showMessage("\u7121\u6cd5\u518d\u8cb7",0); break; }
                                }
                            } else GameCanvas2.showMessage("\u6953\u5e63\u4e0d\u5920",0);
                        }
                    } else if (DialogBox.result == 1) {
                        // Equipment codes hold (category + 2) * 100 + id. For example, code 305
                        // gives category 1.
                        type = buyCodes[selectedRow]/100-2;
                        int slot = GameState.equipIdFromCode(type, buyCodes[selectedRow]);
                        if (GameState.gold >= GameData.equipment[type][slot].price) {
                            owned = 0;
                            for (int i=0;i<GameState.equipCounts[type];i++) if (GameState.equipIds[type][i]==slot) { owned = GameState.equipQuantities[type][i]; break; }
                            if (owned<99 && GameState.addItemEntry(type, slot) >= 0) {
                                GameState.gold -= GameData.equipment[type][slot].price;
                            } else GameCanvas2.showMessage("\u7121\u6cd5\u518d\u8cb7",0);
                        } else GameCanvas2.showMessage("\u6953\u5e63\u4e0d\u5920",0);
                    }
                    // Rebuilt so a bought item shows up in the sell list straight away.
                    rebuildSellList();
                } else {
                    qty = 0;
                    if (DialogBox.result==1) qty=1;
                    else if (DialogBox.result==2) qty=sellAmounts[selectedRow];
                    else if (DialogBox.result==3) qty=0;
                    if (sellCodes[selectedRow] < 200) {
                        type = sellCodes[selectedRow]-100;
                        // Items sell for half the price, rounded down. A price of 25 pays 12 per
                        // unit.
                        for (int n=0;n<qty;n++) { GameState.removeBagItem(type); GameState.gold += GameData.bagItems[type].price>>1; }
                    } else {
                        type = sellCodes[selectedRow]/100-2;
                        int slot = GameState.equipIdFromCode(type, sellCodes[selectedRow]);
                        for (int n=0;n<qty;n++) { GameState.removeItemEntry(type, slot); GameState.gold += GameData.equipment[type][slot].price>>1; }
                    }
                    rebuildSellList();
                    // Once nothing is left to sell, the empty sell list is closed and control goes
                    // back to the root panel.
                    if (sellCount<=0) { lists[1].setActive(false); activeControl = rootPanel; }
                }
            }
            // Forces a redraw so the new gold amount and quantities appear.
            rootPanel.needsRepaint = true;
            infoPanel.invalidate(true);
            lists[rootPanel.selected].requestRedraw(true);
        }
        activeControl.update();
    }

    // Codes below 200 are bag items (id + 100); others encode (category + 2) * 100 + id.
    // Entries flagged with 0x10 are left out of the sell list.
    private void rebuildSellList() {
        sellCount = 0;
        for (int n=0;n<GameState.bagCount;n++) {
            if ((GameData.bagItems[GameState.bagIds[n]].flags&0x10)==0) {
                sellCodes[sellCount] = 100+GameState.bagIds[n];
                sellAmounts[sellCount] = GameState.bagQuantities[n];
                sellCount++;
            }
        }
        for (int cat=0;cat<4;cat++) {
            for (int n=0;n<GameState.equipCounts[cat];n++) {
                if ((GameData.equipment[cat][GameState.equipIds[cat][n]].flags&0x10)==0) {
                    // This must use the same encoding that update and drawListRow decode.
                    // Category 0 codes start at 200, which keeps them apart from bag codes below
                    // 200.
                    sellCodes[sellCount] = (cat+2)*100+GameState.equipIds[cat][n];
                    sellAmounts[sellCount] = GameState.equipQuantities[cat][n];
                    sellCount++;
                }
            }
        }
        lists[1].setItemCount(sellCount);
    }

    public final void onTabChanged(int from, int to) { infoPanel.invalidate(false); lists[from].setVisible(false); lists[to].setVisible(true); lists[to].setActive(false); }
    public final void onTabOpened(int index) { activeControl = lists[index]; lists[index].setActive(true); }
    public final void onTabBarBack() { active = false; }
    public final void onTabBarExit() { active = false; }
    /**
     * tabIcons is a strip of 51x21 frames, and index selects the frame.
     */
    public final void drawTabIcon(int x, int y, int index) { GameCanvas2.clipCanvas.drawRegion(x, y, tabIcons, index*51, 0, 51, 21); }

    public final void drawInfo(int x, int y, int width) {
        String s = null, sub = null;
        if (activeControl == rootPanel) s = GameState.gold+" \u6953\u5e63";
        else {
            int code = -1;
            int sellMode = 0;
            // sellMode is a shift, so the shown price is halved only for the sell list, matching
            // what update pays.
            if (rootPanel.selected == 0) { if (lists[0].selectedIndex >= 0) code = buyCodes[lists[0].selectedIndex]; }
            else { if (lists[1].selectedIndex >= 0) { code = sellCodes[lists[1].selectedIndex]; sellMode = 1; } }
            if (code >= 0) {
                if (code < 200) {
                    s = (GameData.bagItems[code-100].price>>sellMode)+" \u6953\u5e63";
                    sub = GameData.bagItems[code-100].primaryStat+"/"+GameData.bagItems[code-100].secondaryStat;
                } else {
                    int type = code/100-2;
                    int slot = GameState.equipIdFromCode(type, code);
                    s = (GameData.equipment[type][slot].price>>sellMode)+" \u6953\u5e63";
                    sub = GameData.equipment[type][slot].primaryStat+"/"+GameData.equipment[type][slot].secondaryStat;
                }
            }
        }
        GameCanvas2.graphics.setColor(0);
        if (s != null) GameCanvas2.graphics.drawString(s, x, y, 20);
        if (sub != null) GameCanvas2.graphics.drawString(sub, x, y+GameCanvas2.fontHeight, 20);
    }

    public final void onRowChosen(int listId, int row) {
        // Button 0 is the buy list. The buy dialog offers three choices for bag items and two for
        // equipment, which matches how update reads the result.
        if (listId == 0) {
            buyMode = true;
            selectedRow = row;
            if (buyCodes[row] < 200) GameCanvas2.showMessage(GameState.gold+"\u6301\u6709\u6953\u5e63\n\u8cfc\u8cb7\u6578\u91cf?\n1.1\u500b 2.5\u500b\n3.\u4e0d\u8cb7",3);
            else GameCanvas2.showMessage(GameState.gold+"\u6301\u6709\u6953\u5e63\n\u8981\u8cb7\u55ce?\n1.\u662f\n2.\u4e0d",2);
        } else {
            buyMode = false;
            selectedRow = row;
            GameCanvas2.showMessage(GameState.gold+"\u6301\u6709\u6953\u5e63\n\u8ca9\u8ce3\u6578\u91cf?\n1.1\u500b 2.\u5168\u90e8\n3.\u4e0d\u8ce3",3);
        }
    }

    public final void onListBack(int index) { infoPanel.invalidate(false); lists[index].setActive(false); activeControl = rootPanel; }
    public final void onListExit() { active = false; }
    public final void onSelectionMoved() { infoPanel.invalidate(false); }

    public final void drawListRow(int listId, int x, int y, int w, int h, int row, boolean listActive, boolean rowSelected) {
        int rightX = x + w;
        // The shift binds looser than the subtraction, so this centres the text vertically. With
        // h=20 and fontHeight=12 it gives y+4.
        int textY = y + (h - GameCanvas2.fontHeight >> 1);
        int iconY = y + (h - GameCanvas2.itemImage.getHeight() >> 1);

        if (listId == 0) {
            if (buyCodes[row] < 200) {
                // Icons are 13x12 cells laid side by side, so the name starts one pixel past the
                // icon at x+14.
                GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.itemImage, GameData.bagItems[buyCodes[row]-100].iconIndex*13, 0, 13, 12);
                GameCanvas2.graphics.setColor(0);
                GameCanvas2.graphics.drawString(GameData.bagItems[buyCodes[row]-100].name, x+14, textY, 20);
            } else {
                int type = buyCodes[row]/100-2;
                int slot = GameState.equipIdFromCode(type, buyCodes[row]);
                GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.equipImage, type*13, 0, 13, 12);
                GameCanvas2.graphics.setColor(0);
                GameCanvas2.graphics.drawString(GameData.equipment[type][slot].name, x+14, textY, 20);
            }
        } else if (listId == 1) {
            if (sellCodes[row] < 200) {
                GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.itemImage, GameData.bagItems[sellCodes[row]-100].iconIndex*13, 0, 13, 12);
                GameCanvas2.graphics.setColor(0);
                GameCanvas2.graphics.drawString(GameData.bagItems[sellCodes[row]-100].name, x+14, textY, 20);
                // Anchor 24 is TOP|RIGHT, so the quantity lines up against the right edge. Anchor
                // 20 is TOP|LEFT.
                GameCanvas2.graphics.drawString(""+sellAmounts[row], rightX, textY, 24);
            } else {
                int type = sellCodes[row]/100-2;
                int slot = GameState.equipIdFromCode(type, sellCodes[row]);
                GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.equipImage, type*13, 0, 13, 12);
                GameCanvas2.graphics.setColor(0);
                GameCanvas2.graphics.drawString(GameData.equipment[type][slot].name, x+14, textY, 20);
                GameCanvas2.graphics.drawString(""+sellAmounts[row], rightX, textY, 24);
            }
        }
    }
}
