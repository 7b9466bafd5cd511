import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ClippedCanvas
{
    private Graphics graphics; 
    private int      clipX;  
    private int      clipY;  
    private int      clipWidth; 
    private int      clipHeight; 

    public ClippedCanvas(Graphics g) {
        graphics = g;
    }

    public static Image copyOffscreen(int x, int y, int width, int height)
    {
        // Transform 0 leaves the copied region untransformed.
        return Image.createImage(GameCanvas2.offscreen, x, y, width, height, 0);
    }

    /**
     * The clip is stored so that drawRegion can intersect with it and restore it. Call this before
     * drawRegion.
     */
    public final void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(x, y, width, height);
    }

    // draws the given region of the image, clipped to both the region and the current clip
    public final void drawRegion(int destX, int destY, Image image, int srcX, int srcY, int width, int height) {
        int x1 = destX;
        int y1 = destY;
        int x2 = destX + width;
        int y2 = destY + height;
        int left = CommonUtil.max(x1, clipX);
        int top = CommonUtil.max(y1, clipY);
        int right = CommonUtil.min(x2, clipX + clipWidth);
        int bottom = CommonUtil.min(y2, clipY + clipHeight);
        graphics.setClip(left, top, right - left, bottom - top);
        // Anchor 20 is TOP|LEFT. The image is shifted so that (srcX, srcY) lands at (destX,
        // destY): srcX of 5 at destX of 100 draws the image from 95.
        graphics.drawImage(image, destX - srcX, destY - srcY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void fillPixel(int x, int y, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, 1, 1);
    }

}
