import javax.microedition.lcdui.Image;

/**
 * An NPC on the map: its kind, image path and image, position (y is the bottom edge), size,
 * flag bits in flags (bit 0: not found by MapManager.findNpcAt, bit 1: not drawn), the
 * script it runs when talked to, and the time before which it cannot be touched. setup loads the
 * image (imagePath.PNG) and takes its size.
 */
final class Npc {
    public String kind;
    public String imagePath;
    public Image image;
    public int x;
    public int y;
    public int width;
    public int height;
    public int flags;
    public String script;
    public long deadline;

    public final void setup(String kind, String imagePath, int x, int y, int flags, String script) {
        this.kind = kind;
        this.imagePath = imagePath;
        this.image = ImageLoader.loadPngAsset(imagePath);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.script = script;
    }
}
