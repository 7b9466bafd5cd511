/**
 * A portal on the map: its position in pixels (posY is the bottom edge), the map file it leads
 * to, the entry point there, and flag bits (bit 0: not found by MapManager.findPortalAt, bit 1:
 * not drawn).
 */
final class Portal {
    public int posX;
    public int posY;
    public String mapName;
    public int entry;
    public int flags;

    public final void set(int x, int y, String mapName, int entry, int flags) {
        this.posX = x;
        this.posY = y;
        this.mapName = mapName;
        this.entry = entry;
        this.flags = flags;
    }
}
