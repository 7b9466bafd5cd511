/**
 * A portal on the map: its position in pixels (posY is the bottom edge), the map file it leads
 * to, the entry point there, and flag bits (bit 0: not found by MapManager.findItemAt, bit 1:
 * not drawn).
 */
final class MapItem {
    public int posX;
    public int posY;
    public String name;
    public int target;
    public int flags;

    public final void setItem(int x, int y, String name, int target, int flags) {
        this.posX = x;
        this.posY = y;
        this.name = name;
        this.target = target;
        this.flags = flags;
    }
}
