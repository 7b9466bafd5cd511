/**
 * Acts as the ListBox listener for the options list, drawing and changing each row through
 * SettingsScreen. Choosing a row steps its option once to the right, and leaving the list by back
 * or by exit clears active and writes the settings with SettingsRecord.save.
 */
final class OptionMenu extends EventAdapter
{
    public final void drawListRow(int listId, int x, int y, int width, int height, int row, boolean listActive, boolean rowSelected)
    {
        SettingsScreen.drawOptionRow(x, y, width, height, row, rowSelected, true);
    }

    public final void onListBack(int listId)
    {
        active = false;
        SettingsRecord.save();
    }

    public final void onListExit() {

        active = false;
        SettingsRecord.save();
    }

    /**
     * Selecting an item acts like one step right.
     */
    public final void onRowChosen(int listId, int row)
    {
        onRowStep(listId, row, 1);
    }

    /**
     * Steps do not save, so a changed option is written only when the menu is left by back or
     * exit.
     */
    public final void onRowStep(int listId, int row, int delta)
    {
        // Only the item rows are repainted; the list frame stays.
        SettingsScreen.adjustOption(row, delta, true);
        list.requestRedraw(false);
    }

    ListBox list;
    public int x;
    public int y;
    public int width;
    public int height;
    boolean needsRedraw;
    public boolean active;
}
