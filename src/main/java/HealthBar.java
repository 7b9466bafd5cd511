import javax.microedition.lcdui.Image;

final class HealthBar
{

    /**
     * Draws at the static top row and uses the static height for the side lines. Value k out of
     * maximum l fills up to j-7 pixels.
     */
    public static void drawBar(int i, int j, int k, int l, int i1, int j1)
    {
        int k1 = top;
        GameCanvas2.graphics.setColor(0xe9819b);
        CommonUtil.drawHLine(GameCanvas2.graphics, i , k1 + 1, j);
        GameCanvas2.graphics.setColor(0xffaa9c);
        CommonUtil.drawHLine(GameCanvas2.graphics, i , k1 + 2, j);
        GameCanvas2.graphics.setColor(0xffceb8);
        CommonUtil.drawBorderStyled(GameCanvas2.graphics, i , k1 + 3, j, 2);
        GameCanvas2.graphics.setColor(0xffaa9c);
        CommonUtil.drawBorderStyled(GameCanvas2.graphics, i  + 1, k1 + 5, 2, 4);
        CommonUtil.drawBorderStyled(GameCanvas2.graphics, i  + j - 2, k1 + 5, 2, 4);
        GameCanvas2.graphics.setColor(0x490000);
        CommonUtil.drawHLine(GameCanvas2.graphics, i , k1, j);
        CommonUtil.drawHLine(GameCanvas2.graphics, i , k1 + 9, j);
        CommonUtil.drawVLine(GameCanvas2.graphics, i , k1, height);
        CommonUtil.drawVLine(GameCanvas2.graphics, i  + j - 1, k1, height);
        CommonUtil.drawCornerPixels(GameCanvas2.clipCanvas, i  + 1, k1 + 1, j - 1, height - 2, 0x490000);
        GameCanvas2.graphics.setColor(0);
        // The black track is drawn first, so the fill covers its left part.
        CommonUtil.drawBorderStyled(GameCanvas2.graphics, i  + 4, k1 + 5, j - 6, 4);
        // Width 57, value 30 and max 100 give 50*30/100 = 15 pixels. A zero maximum throws
        // ArithmeticException.
        int i2 = ((j - 7) * k) / l;
        GameCanvas2.graphics.setColor(i1);
        CommonUtil.drawBorderStyled(GameCanvas2.graphics, i  + 4, k1 + 6, i2, 2);
        GameCanvas2.graphics.setColor(j1);
        CommonUtil.drawBorderStyled(GameCanvas2.graphics, i  + 4, k1 + 8, i2, 1);
    }

    public HealthBar()
    {
    }

    static Image frameImage;
    static int fillColor;
    static int trackColor;
    static int width;
    static int height;
    static int top;
    static int fillMax;
    static int fillValue;
    static int barColor;
    static int reserved;
    static boolean active;
}
