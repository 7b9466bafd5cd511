/**
 * A single-row tab bar of itemCount equal boxes. init() spaces the boxes evenly across the panel.
 * update() acts on one key flag per call, clears it and reports to the listener, wrapping the
 * selection at both ends. render() draws only when needsRepaint is set: it asks the listener for
 * each icon, outlines the selected box and marks the panel dirty. reset() returns to the first tab
 * and forces a redraw.
 */
final class SelectorPanel extends MenuWidget {
    boolean needsRepaint;
    private int x;
    private int y;
    private int width;
    private int height;
    private int itemWidth;
    private int itemHeight;
    private int[] itemX;
    private int itemCount;
    int selected;

    /**
     * Height is fixed at 25 and item height at 21 whatever is passed; panelHeight, itemHeight and
     * anchor are not read.
     */
    public final void init(int posX, int posY, int panelWidth, int panelHeight, int itemWidth, int itemHeight, int itemCount, int anchor, EventAdapter parent) {
        this.id = 0;
        this.listener = parent;
        this.itemCount = itemCount;
        this.selected = 0;
        this.x = posX;
        this.y = posY;
        this.width = panelWidth;
        this.height = 25;
        this.itemWidth = itemWidth;
        this.itemHeight = 21;
        this.itemX = new int[itemCount];
        // The free width is the panel minus a 3-pixel border on each side and a 2-pixel frame per
        // item; spacing splits it by itemCount, so itemCount must be at least 1. margin is half of
        // spacing plus the remainder. Example: width 176, itemWidth 21 and 5 items give free width
        // 55, spacing 11 and margin 5, with boxes at posX+9, +43, +77, +111 and +145.
        int spacing = (panelWidth - 6 - (itemWidth + 2) * itemCount) / itemCount;
        int margin = spacing + (panelWidth - 6 - (itemWidth + 2) * itemCount) - spacing * itemCount >> 1;
        this.itemX[0] = posX + 3 + margin + 1;

        for(int i = 1; i < itemCount; ++i) {
            this.itemX[i] = this.itemX[i - 1] + this.itemWidth + 2 + spacing;
        }

    }

    public final void reset() {
        this.selected = 0;
        this.needsRepaint = true;
    }

    public final void update() {
        // One key is handled per call, checked in this order: left, right, pound or left softkey,
        // fire or right softkey, then star or command. Each handled flag is cleared so it acts
        // only once.
        if (KeyState.m_bMoveLeft) {
            KeyState.m_bMoveLeft = false;
            int previous = this.selected;
            --this.selected;
            // Moving left from 0 wraps to the last item, and moving right past the end wraps to 0.
            if (this.selected < 0) {
                this.selected = this.itemCount - 1;
            }

            this.needsRepaint = true;
            // onTabChanged receives the old and the new index.
            this.listener.onTabChanged(previous, this.selected);
        } else if (KeyState.m_bMoveRight) {
            KeyState.m_bMoveRight = false;
            int previous = this.selected;
            ++this.selected;
            if (this.selected >= this.itemCount) {
                this.selected = 0;
            }

            this.needsRepaint = true;
            this.listener.onTabChanged(previous, this.selected);
        } else if (!KeyState.m_bKeyPound && !KeyState.m_bSoftkeyLeft) {
            if (!KeyState.m_bFire && !KeyState.m_bSoftkeyRight) {
                if (KeyState.m_bKeyStar || KeyState.m_bKeyCommand) {
                    KeyState.m_bKeyStar = false;
                    KeyState.m_bKeyCommand = false;
                    this.listener.onTabBarBack();
                }
            } else {
                KeyState.m_bFire = false;
                KeyState.m_bSoftkeyRight = false;
                // Opening reports the current index without changing it.
                this.listener.onTabOpened(this.selected);
            }
        } else {
            KeyState.m_bKeyPound = false;
            KeyState.m_bSoftkeyLeft = false;
            this.listener.onTabBarExit();
        }

    }

    public final void render() {
        if (this.needsRepaint) {
            GameCanvas2.graphics.setColor(9568256);
            CommonUtil.fillRect(GameCanvas2.graphics, this.x, this.y, this.width, this.height);
            GameCanvas2.graphics.setColor(14389930);
            CommonUtil.drawRect(GameCanvas2.graphics, this.x + 1, this.y, this.width - 2, this.height);
            CommonUtil.drawCornerPixels(GameCanvas2.clipCanvas, this.x + 1, this.y, this.width - 2, this.height, 9568256);
            CommonUtil.drawCornerPixels(GameCanvas2.clipCanvas, this.x + 2, this.y + 1, this.width - 4, this.height - 2, 14389930);
            GameCanvas2.graphics.setColor(11936768);
            GameCanvas2.graphics.drawLine(this.x + 2, this.y + 2, this.x + 2, this.y + this.height - 3);
            GameCanvas2.graphics.drawLine(this.x + this.width - 3, this.y + 2, this.x + this.width - 3, this.y + this.height - 3);
            // With height 25 this 7-pixel band starts at y + 8 and spans the inner width.
            CommonUtil.fillRect(GameCanvas2.graphics, this.x + 3, this.y + (this.height - 9 >> 1), this.width - 6, 7);

            for(int i = 0; i < this.itemCount; ++i) {
                GameCanvas2.graphics.setColor(11936768);
                CommonUtil.drawRect(GameCanvas2.graphics, this.itemX[i] - 1, this.y + 1, this.itemWidth + 2, this.itemHeight + 2);
                CommonUtil.drawCornerPixels(GameCanvas2.clipCanvas, this.itemX[i] - 1, this.y + 1, this.itemWidth + 2, this.itemHeight + 2, 9568256);
                // The listener draws each icon one pixel inside its box's frame.
                this.listener.drawTabIcon(this.itemX[i], this.y + 2, i);
            }

            GameCanvas2.graphics.setColor(16758272);
            // The selected box gets an outline one pixel outside its normal frame, and its inner
            // frame is redrawn in a second colour.
            CommonUtil.drawRect(GameCanvas2.graphics, this.itemX[this.selected] - 2, this.y, this.itemWidth + 4, this.itemHeight + 4);
            GameCanvas2.graphics.setColor(16776960);
            CommonUtil.drawRect(GameCanvas2.graphics, this.itemX[this.selected] - 1, this.y + 1, this.itemWidth + 2, this.itemHeight + 2);
            CommonUtil.drawCornerPixels(GameCanvas2.clipCanvas, this.itemX[this.selected], this.y + 2, this.itemWidth, this.itemHeight, 16776960);
            // Only the panel rectangle is marked dirty. Clearing the flag makes later calls do
            // nothing until a key press or reset() sets it again.
            GameCanvas2.expandDirty(this.x, this.y, this.width, this.height);
            this.needsRepaint = false;
        }

    }
}
