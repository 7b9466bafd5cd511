import javax.microedition.lcdui.Image;

/**
 * Shop with a buy list (slots[0], driven by itemCodes) and a sell list (slots[1], driven by codes
 * and amounts, rebuilt from inventory).
 */
final class ShopScreen extends EventAdapter {
    public boolean busy;
    SelectorPanel rootPanel = new SelectorPanel();
    PanelBorder highlight = new PanelBorder();
    ListBox[] slots = new ListBox[2];
    int startIndex;
    int[] itemCodes;
    private int count;
    int[] codes;
    int[] amounts;
    private boolean buyMode;
    private int selectedRow;
    Image coinIcon;

    public ShopScreen() {
        for (int i=0;i<2;i++) slots[i] = new ListBox();
    }

    /**
     * The buy list shows the first startIndex entries of itemCodes, the stock of shop index in
     * GameData.shopStock. The sell list is rebuilt here so it matches current inventory each time
     * the shop opens.
     */
    public final void open(int index) {
        startIndex = GameData.shopStock[index].length;
        System.arraycopy(GameData.shopStock[index], 0, itemCodes, 0, startIndex);
        slots[0].setItemCount(startIndex);
        rebuildList();
        for (int n=0;n<2;n++) { slots[n].setFocus(false); slots[n].setActive(false); }
        rootPanel.reset();
        slots[0].setFocus(true);
        rootPanel.needsRepaint = true;
        highlight.invalidate(true);
        screen = rootPanel;
        busy = true;
    }

    public final void executeTrade() {
        int qty, type, owned;
        // Runs only while a dialog from onHold is open. The early return keeps screen.onUpdate
        // from running until a choice is made, and a result of 0 or less leaves gold and items
        // unchanged.
        if (DialogBox.visible) {
            DialogBox.pollChoice();
            if (DialogBox.visible) return;
            if (DialogBox.result > 0) {
                if (buyMode) {
                    if (itemCodes[selectedRow] < 200) {
                        // Choice 1 buys 1, choice 2 buys 5, and choice 3 cancels.
                        if (DialogBox.result < 3) {
                            type = itemCodes[selectedRow]-100;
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
                        type = itemCodes[selectedRow]/100-2;
                        int slot = GameState.equipIdFromCode(type, itemCodes[selectedRow]);
                        if (GameState.gold >= GameData.equipment[type][slot].price) {
                            owned = 0;
                            for (int i=0;i<GameState.equipCounts[type];i++) if (GameState.equipIds[type][i]==slot) { owned = GameState.equipQuantities[type][i]; break; }
                            if (owned<99 && GameState.addItemEntry(type, slot) >= 0) {
                                GameState.gold -= GameData.equipment[type][slot].price;
                            } else GameCanvas2.showMessage("\u7121\u6cd5\u518d\u8cb7",0);
                        } else GameCanvas2.showMessage("\u6953\u5e63\u4e0d\u5920",0);
                    }
                    // Rebuilt so a bought item shows up in the sell list straight away.
                    rebuildList();
                } else {
                    qty = 0;
                    if (DialogBox.result==1) qty=1;
                    else if (DialogBox.result==2) qty=amounts[selectedRow];
                    else if (DialogBox.result==3) qty=0;
                    if (codes[selectedRow] < 200) {
                        type = codes[selectedRow]-100;
                        // Items sell for half the price, rounded down. A price of 25 pays 12 per
                        // unit.
                        for (int n=0;n<qty;n++) { GameState.removeBagItem(type); GameState.gold += GameData.bagItems[type].price>>1; }
                    } else {
                        type = codes[selectedRow]/100-2;
                        int slot = GameState.equipIdFromCode(type, codes[selectedRow]);
                        for (int n=0;n<qty;n++) { GameState.removeItemEntry(type, slot); GameState.gold += GameData.equipment[type][slot].price>>1; }
                    }
                    rebuildList();
                    // Once nothing is left to sell, the empty sell list is closed and control goes
                    // back to the root panel.
                    if (count<=0) { slots[1].setActive(false); screen = rootPanel; }
                }
            }
            // Forces a redraw so the new gold amount and quantities appear.
            rootPanel.needsRepaint = true;
            highlight.invalidate(true);
            slots[rootPanel.selected].requestRedraw(true);
        }
        screen.update();
    }

    // Codes below 200 are bag items (id + 100); others encode (category + 2) * 100 + id.
    // Entries flagged with 0x10 are left out of the sell list.
    private void rebuildList() {
        count = 0;
        for (int n=0;n<GameState.bagCount;n++) {
            if ((GameData.bagItems[GameState.bagIds[n]].flags&0x10)==0) {
                codes[count] = 100+GameState.bagIds[n];
                amounts[count] = GameState.bagQuantities[n];
                count++;
            }
        }
        for (int cat=0;cat<4;cat++) {
            for (int n=0;n<GameState.equipCounts[cat];n++) {
                if ((GameData.equipment[cat][GameState.equipIds[cat][n]].flags&0x10)==0) {
                    // This must use the same encoding that executeTrade and onLayout decode.
                    // Category 0 codes start at 200, which keeps them apart from bag codes below
                    // 200.
                    codes[count] = (cat+2)*100+GameState.equipIds[cat][n];
                    amounts[count] = GameState.equipQuantities[cat][n];
                    count++;
                }
            }
        }
        slots[1].setItemCount(count);
    }

    public final void onPress(int from, int to) { highlight.invalidate(false); slots[from].setFocus(false); slots[to].setFocus(true); slots[to].setActive(false); }
    public final void onRelease(int index) { screen = slots[index]; slots[index].setActive(true); }
    public final void onUpdate() { busy = false; }
    public final void onClose() { busy = false; }
    /**
     * coinIcon is a strip of 51x21 frames, and index selects the frame.
     */
    public final void onDrag(int x, int y, int index) { GameCanvas2.clipCanvas.drawRegion(x, y, coinIcon, index*51, 0, 51, 21); }

    public final void onTouch(int x, int y, int extra) {
        String s = null, sub = null;
        if (screen == rootPanel) s = GameState.gold+" \u6953\u5e63";
        else {
            int code = -1;
            int sellMode = 0;
            // sellMode is a shift, so the shown price is halved only for the sell list, matching
            // what executeTrade pays.
            if (rootPanel.selected == 0) { if (slots[0].selectedIndex >= 0) code = itemCodes[slots[0].selectedIndex]; }
            else { if (slots[1].selectedIndex >= 0) { code = codes[slots[1].selectedIndex]; sellMode = 1; } }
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

    public final void onHold(int button, int row) {
        // Button 0 is the buy list. The buy dialog offers three choices for bag items and two for
        // equipment, which matches how executeTrade reads the result.
        if (button == 0) {
            buyMode = true;
            selectedRow = row;
            if (itemCodes[row] < 200) GameCanvas2.showMessage(GameState.gold+"\u6301\u6709\u6953\u5e63\n\u8cfc\u8cb7\u6578\u91cf?\n1.1\u500b 2.5\u500b\n3.\u4e0d\u8cb7",3);
            else GameCanvas2.showMessage(GameState.gold+"\u6301\u6709\u6953\u5e63\n\u8981\u8cb7\u55ce?\n1.\u662f\n2.\u4e0d",2);
        } else {
            buyMode = false;
            selectedRow = row;
            GameCanvas2.showMessage(GameState.gold+"\u6301\u6709\u6953\u5e63\n\u8ca9\u8ce3\u6578\u91cf?\n1.1\u500b 2.\u5168\u90e8\n3.\u4e0d\u8ce3",3);
        }
    }

    public final void onKey(int index) { highlight.invalidate(false); slots[index].setActive(false); screen = rootPanel; }
    public final void onHide() { busy = false; }
    public final void onShow() { highlight.invalidate(false); }

    public final void onLayout(int listIndex, int x, int y, int w, int h, int row, boolean selected, boolean focused) {
        int rightX = x + w;
        // The shift binds looser than the subtraction, so this centres the text vertically. With
        // h=20 and fontHeight=12 it gives y+4.
        int textY = y + (h - GameCanvas2.fontHeight >> 1);
        int iconY = y + (h - GameCanvas2.itemImage.getHeight() >> 1);

        if (listIndex == 0) {
            if (itemCodes[row] < 200) {
                // Icons are 13x12 cells laid side by side, so the name starts one pixel past the
                // icon at x+14.
                GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.itemImage, GameData.bagItems[itemCodes[row]-100].iconIndex*13, 0, 13, 12);
                GameCanvas2.graphics.setColor(0);
                GameCanvas2.graphics.drawString(GameData.bagItems[itemCodes[row]-100].name, x+14, textY, 20);
            } else {
                int type = itemCodes[row]/100-2;
                int slot = GameState.equipIdFromCode(type, itemCodes[row]);
                GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.equipImage, type*13, 0, 13, 12);
                GameCanvas2.graphics.setColor(0);
                GameCanvas2.graphics.drawString(GameData.equipment[type][slot].name, x+14, textY, 20);
            }
        } else if (listIndex == 1) {
            if (codes[row] < 200) {
                GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.itemImage, GameData.bagItems[codes[row]-100].iconIndex*13, 0, 13, 12);
                GameCanvas2.graphics.setColor(0);
                GameCanvas2.graphics.drawString(GameData.bagItems[codes[row]-100].name, x+14, textY, 20);
                // Anchor 24 is TOP|RIGHT, so the quantity lines up against the right edge. Anchor
                // 20 is TOP|LEFT.
                GameCanvas2.graphics.drawString(""+amounts[row], rightX, textY, 24);
            } else {
                int type = codes[row]/100-2;
                int slot = GameState.equipIdFromCode(type, codes[row]);
                GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.equipImage, type*13, 0, 13, 12);
                GameCanvas2.graphics.setColor(0);
                GameCanvas2.graphics.drawString(GameData.equipment[type][slot].name, x+14, textY, 20);
                GameCanvas2.graphics.drawString(""+amounts[row], rightX, textY, 24);
            }
        }
    }
}
