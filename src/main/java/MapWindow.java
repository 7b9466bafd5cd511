import javax.microedition.lcdui.Image;

/**
 * The map window (GameCanvas2.popup): the local map drawn row by row, or the world grid with
 * the current cell blinking; in pickMode a world location is chosen with up and down. open and
 * close are not written yet.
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

    public final void open(boolean world) {
    }

    public final void close(boolean confirmed) {
    }
}
