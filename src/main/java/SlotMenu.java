/**
 * The title's load-game slot menu, a ListBox listener like MenuItem and HelpScreen. Its
 * handlers are not written yet.
 */
final class SlotMenu extends EventAdapter {
    public boolean active;
    public ListBox list;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean needsRedraw;
}
