/*
 * Draws a status bar: a layered frame of light horizontal bands and side posts, a dark outline, a
 * black trough, and a two-tone fill whose width is proportional to value over max. The row and
 * height come from static fields shared through the class, and every drawing call goes through
 * GameCanvas2's shared graphics and clip canvas.
 */
import javax.microedition.lcdui.Image;

final class HealthBar
{

    /**
     * Draws at the static top row and uses the static height for the side lines. value out of
     * max fills up to w-7 pixels.
     */
    public static void drawBar(int x, int w, int value, int max, int fillColor, int shadeColor)
    {
        int y = top;
        GameCanvas2.graphics.setColor(0xe9819b);
        CommonUtil.drawHLine(GameCanvas2.graphics, x , y + 1, w);
        GameCanvas2.graphics.setColor(0xffaa9c);
        CommonUtil.drawHLine(GameCanvas2.graphics, x , y + 2, w);
        GameCanvas2.graphics.setColor(0xffceb8);
        CommonUtil.fillRect(GameCanvas2.graphics, x , y + 3, w, 2);
        GameCanvas2.graphics.setColor(0xffaa9c);
        CommonUtil.fillRect(GameCanvas2.graphics, x  + 1, y + 5, 2, 4);
        CommonUtil.fillRect(GameCanvas2.graphics, x  + w - 2, y + 5, 2, 4);
        GameCanvas2.graphics.setColor(0x490000);
        // The dark outline is drawn after the light bands, so its side lines cover the band ends
        // at x and x+w-1.
        CommonUtil.drawHLine(GameCanvas2.graphics, x , y, w);
        CommonUtil.drawHLine(GameCanvas2.graphics, x , y + 9, w);
        CommonUtil.drawVLine(GameCanvas2.graphics, x , y, height);
        CommonUtil.drawVLine(GameCanvas2.graphics, x  + w - 1, y, height);
        CommonUtil.drawCornerPixels(GameCanvas2.clipCanvas, x  + 1, y + 1, w - 1, height - 2, 0x490000);
        GameCanvas2.graphics.setColor(0);
        CommonUtil.fillRect(GameCanvas2.graphics, x  + 4, y + 5, w - 6, 4);
        // Integer division truncates: w 50, value 30 and max 60 give (43*30)/60 = 21 pixels. max
        // must be non-zero or the division throws.
        int fillW = ((w - 7) * value) / max;
        GameCanvas2.graphics.setColor(fillColor);
        CommonUtil.fillRect(GameCanvas2.graphics, x  + 4, y + 6, fillW, 2);
        GameCanvas2.graphics.setColor(shadeColor);
        CommonUtil.fillRect(GameCanvas2.graphics, x  + 4, y + 8, fillW, 1);
    }

    public HealthBar()
    {
    }

    static Image labelImage;
    static int hpX;
    static int hpW;
    static int width;
    static int height;
    static int top;
    static int mpX;
    static int mpW;
    static int expX;
    static int expW;
    static boolean needsRedraw;
}
