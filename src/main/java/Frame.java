import javax.microedition.lcdui.Image;

/**
 * One frame of the hero or of an effect: an image for each facing, the size, and the x offset
 * for each facing with a shared y offset.
 */
final class Frame {
    public Image imageLeft;
    public Image imageRight;
    public int width;
    public int height;
    public int offsetLeftX;
    public int offsetRightX;
    public int offsetY;
}
