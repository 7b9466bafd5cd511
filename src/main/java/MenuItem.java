final class MenuItem extends EventAdapter
{
    public final void onLayout(int i, int j, int k, int l, int i1, int j1, boolean flag, boolean flag1)
    {
        SettingsScreen.drawOptionRow(j, k, l, i1, j1, flag1, true);
    }

    public final void onKey(int i)
    {
        needsRedraw = false;
        SettingsRecord.save();
    }

    public final void onHide() {

        needsRedraw = false;
        SettingsRecord.save();
    }

    /**
     * Selecting an item acts like one step right.
     */
    public final void onHold(int i, int j)
    {
        onScroll(i, j, 1);
    }

    public final void onScroll(int i, int j, int k)
    {
        // Only the item rows are repainted; the list frame stays.
        SettingsScreen.adjustOption(j, k, true);
        list.requestRedraw(false);
    }

    ListBox list;
    public int x;
    public int y;
    public int width;
    public int height;
    boolean focused;
    public boolean needsRedraw;
}
