/**
 * A scrollable list widget driven once per frame. update consumes one latched key flag from
 * KeyState, moves the selection or the visible window, and reports to the EventAdapter listener.
 * paint redraws the frame and the rows only when needsFrame or needsItems is set, then marks the
 * area dirty. The listener draws each row's contents through drawListRow, so the list keeps only
 * counts and indices. configure must run first because it sizes rowY; setItemCount then resets the
 * selection.
 */
final class ListBox extends MenuWidget
{

    /**
     * Fits as many whole rows as the height allows after a 4-pixel margin and the description
     * image at the bottom. For example, height 100, a 16-pixel image and rowHeight 12 give
     * (100-4-16)/12 = 6 rows. The height must leave room for at least one row, or the store into
     * rowY[0] fails.
     */
    public final void configure(int x, int y, int width, int height, int style, int rowHeight, int id, EventAdapter listener)
    {
        this.id = id;
        this.listener = listener;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        // textOffset sets both the scroll-arrow column (x+3+textOffset-6) and the row width passed
        // to drawListRow (textOffset-6).
        textOffset = width - 5;
        itemHeight = rowHeight;
        visibleRows = (height - 4 - GameCanvas2.descImage.getHeight()) / rowHeight;
        rowY = new int[visibleRows];
        rowY[0] = y + 2;
        for(int row = 1; row < visibleRows; row++)
            rowY[row] = rowY[row - 1] + rowHeight;
        
        // contentHeight covers the row area only. The frame adds 4 pixels around it, and the
        // description image sits below it.
        contentHeight = visibleRows * rowHeight;
    }

    /**
     * Changing the count resets the window and the selection to the top through setActive, keeping
     * the current active state.
     */
    public final void setItemCount(int j)
    {
        itemCount = j;
        setActive(active);
    }

    /**
     * The selection and first row become 0 when there are items and -1 when there are none. At -1
     * the fire, step and hotkey branches of update do nothing. An active list notifies the
     * listener at once, as if the selection had moved.
     */
    public final void setActive(boolean active)
    {
        if(itemCount > 0)
        {
            firstRow = 0;
            selectedIndex = 0;
        } else
        {
            firstRow = -1;
            selectedIndex = -1;
        }
        this.active = active;
        if(active)
            listener.onSelectionMoved();
        // Passing false repaints only the rows and leaves the frame untouched.
        requestRedraw(false);
    }

    /**
     * Showing the list schedules a repaint of both the frame and the rows. Hiding it clears both
     * flags, so paint draws nothing.
     */
    public final void setVisible(boolean flag)
    {
        if(flag)
        {
            visible = true;
            needsFrame = true;
            needsItems = true;
        } else
        {
            visible = false;
            needsFrame = false;
            needsItems = false;
        }
    }

    /**
     * This is ignored while the list is hidden, so a hidden list never queues paint work. Rows
     * always redraw; the frame redraws only when frame is true.
     */
    public final void requestRedraw(boolean frame)
    {
        if(visible)
        {
            if(frame)
                needsFrame = true;
            needsItems = true;
        }
    }

    /**
     * Handles at most one key per call, checking the flags in a fixed priority: up, down, fire or
     * right soft key, left, right, star or command, pound or left soft key, then digits 1, 3, 7
     * and 9. The flag that is checked is cleared even when it has no effect. Any lower-priority
     * flag stays set for the next call.
     */
    public final void update() {
        
        if(KeyState.m_bMoveUp)
        {
            KeyState.m_bMoveUp = false;
            if(selectedIndex > 0)
            {
                // At the top visible row the window scrolls along with the selection; otherwise
                // only the selection moves. At index 0 the key is still consumed, but nothing else
                // happens.
                if(selectedIndex == firstRow)
                {
                    if(firstRow > 0)
                    {
                        firstRow--;
                        selectedIndex--;
                    }
                } else
                {
                    selectedIndex--;
                }
                listener.onSelectionMoved();
                requestRedraw(false);
                return;
            }
        } else
        if(KeyState.m_bMoveDown)
        {
            KeyState.m_bMoveDown = false;
            if(selectedIndex < itemCount - 1)
            {
                // Take 6 visible rows and 10 items. Selection 5 at firstRow 0 is in the bottom
                // slot, so both advance, to firstRow 1 and selection 6. firstRow stops at 10 - 6 =
                // 4.
                if(selectedIndex == (firstRow + visibleRows) - 1)
                {
                    if(firstRow < itemCount - visibleRows)
                    {
                        firstRow++;
                        selectedIndex++;
                    }
                } else
                {
                    selectedIndex++;
                }
                listener.onSelectionMoved();
                requestRedraw(false);
                return;
            }
        } else
        if(KeyState.m_bFire || KeyState.m_bSoftkeyRight)
        {
            KeyState.m_bFire = false;
            KeyState.m_bSoftkeyRight = false;
            if(selectedIndex >= 0)
            {
                // Handlers receive id as the list's id, plus the selected index.
                listener.onRowChosen(id, selectedIndex);
                return;
            }
        } else
        if(KeyState.m_bMoveLeft)
        {
            KeyState.m_bMoveLeft = false;
            if(selectedIndex >= 0)
            {
                // Left and right report a step of -1 or +1 for the selected row without moving the
                // selection.
                listener.onRowStep(id, selectedIndex, -1);
                return;
            }
        } else
            
        if(KeyState.m_bMoveRight)
        {
            KeyState.m_bMoveRight = false;
            if(selectedIndex >= 0)
            {
                listener.onRowStep(id, selectedIndex, 1);
                return;
            }
        } else
        if(KeyState.m_bKeyStar || KeyState.m_bKeyCommand)
        {
            KeyState.m_bKeyStar = false;
            KeyState.m_bKeyCommand = false;
            // Back and exit are reported even for an empty list, because they do not depend on a
            // selection.
            listener.onListBack(id);
            return;
        } else
        if(KeyState.m_bKeyPound || KeyState.m_bSoftkeyLeft)
        {
            KeyState.m_bKeyPound = false;
            KeyState.m_bSoftkeyLeft = false;
            listener.onListExit();
            return;
        } else
        if(KeyState.m_bKey1)
        {
            KeyState.m_bKey1 = false;
            if(selectedIndex >= 0)
            {
                // The digit pressed is passed through as the key argument.
                listener.onRowHotkey(id, selectedIndex, 1);
                return;
            }
        } else
        if(KeyState.m_bKey3)
        {
            KeyState.m_bKey3 = false;
            if(selectedIndex >= 0)
            {
                listener.onRowHotkey(id, selectedIndex, 3);
                return;
            }
        } else
        if(KeyState.m_bKey7)
        {
            KeyState.m_bKey7 = false;
            if(selectedIndex >= 0)
            {
                listener.onRowHotkey(id, selectedIndex, 7);
                return;
            }
        } else
        if(KeyState.m_bKey9)
        {
            KeyState.m_bKey9 = false;
            if(selectedIndex >= 0)
                listener.onRowHotkey(id, selectedIndex, 9);
        }
    }

    /**
     * Draws in two independent passes, and each pass clears its own flag. A pass repeats only
     * after requestRedraw or setVisible sets its flag again.
     */
    public final void paint()
    {
        if(needsFrame)
        {
            // Styles 0 and 1 draw the same border shapes in different colours. Any other style
            // draws no border but still draws the description image.
            if(style == 0)
            {
                GameCanvas2.graphics.setColor(0xffdbaa);
                CommonUtil.drawRect(GameCanvas2.graphics, x + 1, y, width - 2, contentHeight + 4);
                GameCanvas2.graphics.setColor(0xdb6daa);
                CommonUtil.drawRect(GameCanvas2.graphics, x + 2, y + 1, width - 4, contentHeight + 2);
                GameCanvas2.graphics.setColor(9568256);
                GameCanvas2.graphics.drawLine(x, y, x, (y + contentHeight) + 3);
                GameCanvas2.graphics.drawLine((x + width) - 1, y, (x + width) - 1, (y + contentHeight) + 3);
                // Fills the strip below the bordered area, height - contentHeight - 4 pixels tall,
                // where the description image is then drawn.
                CommonUtil.fillRect(GameCanvas2.graphics, x, (y + contentHeight) + 4, width, height - contentHeight - 4);
                CommonUtil.drawCornerPixels(GameCanvas2.clipCanvas, x + 1, y, width - 2, contentHeight + 4, 9568256);
            } else
            if(style == 1)
            {
                GameCanvas2.graphics.setColor(14408618);
                CommonUtil.drawRect(GameCanvas2.graphics, x + 1, y, width - 2, contentHeight + 4);
                GameCanvas2.graphics.setColor(11955456);
                CommonUtil.drawRect(GameCanvas2.graphics, x + 2, y + 1, width - 4, contentHeight + 2);
                GameCanvas2.graphics.setColor(11955456);
                GameCanvas2.graphics.drawLine(x, y, x, (y + contentHeight) + 3);
                GameCanvas2.graphics.drawLine((x + width) - 1, y, (x + width) - 1, (y + contentHeight) + 3);
                CommonUtil.fillRect(GameCanvas2.graphics, x, (y + contentHeight) + 4, width, height - contentHeight - 4);
                CommonUtil.drawCornerPixels(GameCanvas2.clipCanvas, x + 1, y, width - 2, contentHeight + 4, 11955456);
            }
            // Centres the description image. (width - imageWidth) >> 1 halves the spare width, so
            // width 80 and a 40-pixel image give an offset of 20.
            GameCanvas2.clipCanvas.drawRegion(x + (width - GameCanvas2.descImage.getWidth() >> 1), (y + contentHeight) + 4, GameCanvas2.descImage, 0, 0, GameCanvas2.descImage.getWidth(), GameCanvas2.descImage.getHeight());
            GameCanvas2.expandDirty(x, y, width, height);
            needsFrame = false;
        }
        if(needsItems)
        {
            if(style == 0)
            {
                GameCanvas2.graphics.setColor(0xffb6aa);
                CommonUtil.fillRect(GameCanvas2.graphics, x + 3, y + 2, width - 6, contentHeight);
                if(active)
                {
                    // l is the visible slot of the selection. With no items it stays 0, so the
                    // highlight marks the first slot.
                    int l = 0;
                    if(itemCount > 0)
                        l = selectedIndex - firstRow;
                    GameCanvas2.graphics.setColor(14389930);
                    GameCanvas2.graphics.drawLine(x + 3, rowY[l], (x + width) - 4, rowY[l]);
                    GameCanvas2.graphics.drawLine(x + 3, (rowY[l] + itemHeight) - 1, (x + width) - 4, (rowY[l] + itemHeight) - 1);
                    GameCanvas2.graphics.setColor(0xFFFFFF);
                    CommonUtil.fillRect(GameCanvas2.graphics, x + 3, rowY[l] + 1, width - 6, itemHeight - 2);
                }
                // The first 5-pixel cell of the arrow image is drawn near the top when rows are
                // scrolled off above. The second cell is drawn near the bottom when rows remain
                // below the window.
                if(firstRow > 0)
                    GameCanvas2.clipCanvas.drawRegion(((x + 3) + textOffset) - 6, y + 3, GameCanvas2.scrollArrowImage, 0, 0, 5, 4);
                if(firstRow + visibleRows < itemCount)
                    GameCanvas2.clipCanvas.drawRegion(((x + 3) + textOffset) - 6, ((y + 2) + contentHeight) - 5, GameCanvas2.scrollArrowImage, 5, 0, 5, 4);
            }
            else if(this.style == 1)
            {
                GameCanvas2.graphics.setColor(14408618);
                CommonUtil.fillRect(GameCanvas2.graphics, x + 3, y + 2, width - 6, contentHeight);
                if(active)
                {
                    int l = 0;
                    if(itemCount > 0)
                        l = selectedIndex - firstRow;
                    GameCanvas2.graphics.setColor(0xffffaa);
                    CommonUtil.fillRect(GameCanvas2.graphics, x + 3, rowY[l], width - 6, itemHeight);
                }
                if(firstRow > 0)
                    GameCanvas2.clipCanvas.drawRegion(((x + 3) + textOffset) - 6, y + 3, GameCanvas2.scrollArrowImage, 0, 0, 5, 4);
                if(firstRow + visibleRows < itemCount)
                    GameCanvas2.clipCanvas.drawRegion(((x + 3) + textOffset) - 6, ((y + 2) + contentHeight) - 5, GameCanvas2.scrollArrowImage, 5, 0, 5, 4);
            }
            // Draws at most visibleRows rows starting from firstRow and stops early at the last
            // item. The listener receives the list id, row origin, usable width, row height, item
            // index, active state and whether that row is selected.
            if(itemCount > 0)
            {
                int i = 0;
                for(int j = firstRow; i < visibleRows && j < itemCount; j++)
                {
                    listener.drawListRow(id, x + 3, rowY[i], textOffset - 6, itemHeight, j, active, j == selectedIndex);
                    i++;
                }
            }
            // The whole widget area is marked dirty even when only the rows changed.
            GameCanvas2.expandDirty(x, y, width, height);
            needsItems = false;
        }
    }
    

    private int        x;
    private int        y;
    private int        width;            
    private int        height;           
    int                contentHeight;    
    private int        style;            
    int                textOffset;            
    private int        visibleRows;      
    private int        itemHeight;       
    int                itemCount;        
    /**
     * Index of the item shown in the top slot; -1 when there are no items.
     */
    private int        firstRow;         
    int                selectedIndex;    
    /**
     * Screen y of each visible slot, spaced itemHeight apart and starting 2 pixels below y.
     */
    private int        rowY[]; 
    private boolean    needsItems;       
    private boolean    needsFrame;       
    private boolean    active;           
}
