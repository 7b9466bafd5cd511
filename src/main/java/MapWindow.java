import javax.microedition.lcdui.Image;

/**
 * The map window (GameCanvas2.popup): the local map drawn row by row, or the world grid with
 * the current cell blinking; in pickMode a world location (GameData.worldPoints) is chosen with
 * left and right. GameCanvas2 sets the window's place and images, handles its keys and paints it.
 */
final class MapWindow {
    public boolean visible;
    public boolean frameDirty;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean pickMode;
    public int pickIndex;
    public boolean showWorld;
    public Image mapImage;
    public Image keyImage;
    public int localX;
    public int localY;
    public int localCols;
    public int localRows;
    public int drawRow;
    public int gridX;
    public int gridY;
    public int markX;
    public int markY;
    public int markColor;
    public int markEdgeColor;
    public int blinkTick;

    /**
     * Opens the window, or restarts its painting: the frame first, then the local map one pair of
     * rows a frame, centred in the window, or the world grid once and then the blinking cell.
     */
    public final void open(boolean pick) {
        visible = true;
        frameDirty = true;
        pickMode = pick;
        localCols = MapManager.getMapWidth();
        localRows = MapManager.getMapHeight();
        localX = x + (width - localCols >> 1);
        localY = y + (height - localRows >> 1);
        drawRow = -1;
        blinkTick = -1;
    }

    /** Closes the window; a confirmed pick hands the running script 1 + pickIndex, else 0. */
    public final void close(boolean confirmed) {
        visible = false;
        if (pickMode && GameCanvas2.scriptRunner != null) {
            GameCanvas2.scriptRunner.choice = confirmed ? pickIndex + 1 : 0;
        }
    }
}
