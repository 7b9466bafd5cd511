/**
 * The title's load-game slot menu, a ListBox listener like OptionMenu and HelpScreen. Row n shows
 * save slot n + 1 on two lines: the stage title, then the level and the play time.
 */
final class SlotMenu extends EventAdapter {
    public boolean active;
    public ListBox list;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean needsRedraw;

    /**
     * A filled slot ends the title loop with that slot to load; an empty one leaves the menu open.
     */
    public final void onRowChosen(int menuId, int index) {
        int slot = index + 1;
        if (SaveManager.slots[slot].x >= 0) {
            GameCanvas2.newGame = false;
            GameCanvas2.selectedSlot = slot;
            active = false;
            GameCanvas2.loopRunning = false;
        }
    }

    public final void onListBack(int keyCode) {
        active = false;
    }

    public final void onListExit() {
        active = false;
    }

    public final void drawListRow(int areaX, int textX, int rowY, int rowWidth, int rowHeight, int index,
            boolean focused, boolean highlighted) {
        int slot = index + 1;
        int textY = rowY + (rowHeight - (GameCanvas2.fontHeight << 1) >> 1);
        GameCanvas2.graphics.setColor(highlighted ? 14352384 : 0);
        if (SaveManager.slots[slot].x < 0) {
            GameCanvas2.graphics.drawString("無資料", textX, textY, 20);
        } else {
            GameCanvas2.graphics.drawString(SaveManager.getLevelName(slot), textX, textY, 20);
            GameCanvas2.graphics.drawString(SaveManager.getLevelLabel(slot), textX, textY + GameCanvas2.fontHeight, 20);
            GameCanvas2.graphics.drawString(SaveManager.formatTime(slot), textX + rowWidth, textY + GameCanvas2.fontHeight, 24);
        }
    }
}
