/**
 * Static, step-wise loading bar. The caller sets the box, colorScheme and steps (pixel offsets
 * from barX), and sets drawIndex negative. Each drawProgress call advances progress, draws the
 * two-line frame and background once, then fills only the newly reached segment, repainting just
 * that area. For example, with steps {0,10,20} and drawIndex -1, the first call draws the frame
 * and fills 0 to 10, and the next fills 10 to 20. After that progress stays at 2 and from equals
 * to, so nothing more is drawn. While visible is false, progress still advances, but nothing is
 * drawn and drawIndex stays put. The fill colour is set only for schemes 0 and 1.
 */
final class ProgressBar {
    static int barX;
    static int barY;
    static int barW;
    static int barH;
    static int colorScheme;
    static int[] steps;
    static int progress;
    static boolean visible;
    static int drawIndex;

    // A negative drawIndex means the frame has not been drawn yet.
    public static void drawProgress() {
        // Each call advances progress by one step, stopping at the last step. steps holds pixel
        // offsets from barX.
        if (progress < steps.length - 1)
            progress++;
        if (visible) {
            if (drawIndex < 0) {
                int outerColor, innerColor, shadowColor;
                if (colorScheme == 0) {
                    outerColor = 4802901;
                    innerColor = 14417919;
                    shadowColor = 11983871;
                } else {
                    outerColor = 4802901;
                    innerColor = 0xffffff;
                    shadowColor = 7180970;
                }
                GameCanvas2.graphics.setColor(outerColor);
                CommonUtil.drawRect(GameCanvas2.graphics, barX - 2, barY - 2, barW + 4, barH + 4);
                GameCanvas2.graphics.setColor(innerColor);
                CommonUtil.drawRect(GameCanvas2.graphics, barX - 1, barY - 1, barW + 2, barH + 2);
                GameCanvas2.graphics.setColor(shadowColor);
                CommonUtil.fillRect(GameCanvas2.graphics, barX, barY, barW, barH);
                GameCanvas2.repaintRegion(barX - 2, barY - 2, barW + 4, barH + 4);
                drawIndex = 0;
                Thread.yield();
            }
            int from = steps[drawIndex];
            int to = steps[progress];
            if (from < to) {
                if (colorScheme == 0) {
                    GameCanvas2.graphics.setColor(4812202);
                } else if (colorScheme == 1) {
                    GameCanvas2.graphics.setColor(56319);
                }
                CommonUtil.fillRect(GameCanvas2.graphics, barX + from, barY, to - from, barH);
                GameCanvas2.repaintRegion(barX + from, barY, to - from, barH);
                drawIndex = progress;
                Thread.yield();
            }
        }
    }
}
