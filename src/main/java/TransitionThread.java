/*
 * Plays a screen transition on its own thread, drawing into the shared GameCanvas2 graphics
 * clipped to the view. Each frame is repainted, then followed by a pause of 90 ms or more. Mode 0
 * runs five frames of white bars growing in from the four edges around the centred hero. Mode 1
 * shows a shrinking cross, then a sparkle that lasts at least 12 frames and keeps going while
 * loading is true. It then grows a circle under the hero, flashes white three times and holds.
 * loading starts true; another thread must clear it, or mode 1 never ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TransitionThread extends Thread {
    private int mode;
    public volatile boolean loading;

    public TransitionThread(int mode) {
        this.mode = mode;
        loading = true;
    }

    public final void run() {
        Graphics g = GameCanvas2.graphics;
        int x = GameCanvas2.viewX;
        int y = GameCanvas2.viewY;
        int w = GameCanvas2.viewW;
        int h = GameCanvas2.viewH;
        int centerX = x + (w >> 1);
        int centerY = y + (h >> 1);
        g.setClip(x, y, w, h);
        if (mode == 0) {
            // Each step is an eighth of the side, rounded up. With w 176 the step is 22, so by
            // step 4 each bar reaches 88, half the width; step 0 draws no bars.
            int stepW = w + 7 >> 3;
            int stepH = h + 7 >> 3;
            // Centres a 40-pixel band, so h 208 puts it at y+84.
            int stripeY = y + (h - 40 >> 1);
            int stripeX = x + (w - 40 >> 1);
            Image img = SpriteBank.sprites[0].imageRight;
            if (GameCanvas2.facingLeft) {
                img = SpriteBank.sprites[0].imageLeft;
            }
            for (int step = 0; step < 5; step++) {
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(0xffffff);
                g.fillRect(x, stripeY, stepW * step, 40);
                g.fillRect(x + w - stepW * step, stripeY, stepW * step, 40);
                g.fillRect(stripeX, y, 40, stepH * step);
                g.fillRect(stripeX, y + h - stepH * step, 40, stepH * step);
                // Anchor 3 is HCENTER | VCENTER, so the sprite is centred on the view.
                g.drawImage(img, centerX, centerY, 3);
                GameCanvas2.repaintRegion(x, y, w, h);
                CommonUtil.sleep(90L);
            }

        } else if (mode == 1) {
            int step;
            for (step = 0; step < 3; step++) {
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(0xffffff);
                // The band shrinks from 40 to 20 to 10, and (h - band) >> 1 keeps it centred.
                g.fillRect(x, y + (h - (40 >> step) >> 1), w, 40 >> step);
                g.fillRect(x + (w - (40 >> step) >> 1), y, 40 >> step, h);
                GameCanvas2.repaintRegion(x, y, w, h);
                CommonUtil.sleep(90L);
            }

            // Sparkle: a cross and a diagonal star alternate while loading continues.
            step = 0;
            int lineCount = 9;
            int arcExt = 64;
            while (step < 12 || loading) {
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(0xffffff);
                if ((step & 1) == 0) {
                    int cx = centerX;
                    int cy = centerY;
                    // Even frames draw a plus: two bars arcExt long and lineCount thick.
                    g.fillRect(cx - (arcExt >> 1), cy - (lineCount >> 1), arcExt, lineCount);
                    g.fillRect(cx - (lineCount >> 1), cy - (arcExt >> 1), lineCount, arcExt);
                } else {
                    // With lineCount 9 and arcExt 64, count is 5 and sz is (320/7)>>1 = 22, so the
                    // diagonal runs from centre-22 to centre+21.
                    int count = (lineCount - 1 >> 1) + 1;
                    int sz = arcExt * 5 / 7 >> 1;
                    int l_x0 = centerX - sz;
                    int l_y0 = centerY - sz;
                    int l_x1 = centerX + sz - 1;
                    int l_y1 = centerY + sz - 1;
                    int l_offset_x0 = l_x0;
                    int l_offset_y0 = l_y0;
                    int l_offset_x1 = l_x1;
                    int l_offset_y1 = l_y1;
                    g.drawLine(l_x0, l_y0, l_x1, l_y1);

                    // Each pass shifts the endpoints one pixel in turn and draws a line on each
                    // side of the first one, thickening the diagonal.
                    for (int i = 1; i < count; i++) {
                        if ((i & 1) == 0) {
                            l_y0--;
                            l_x1++;
                            l_offset_x0--;
                            l_offset_y1++;
                        } else {
                            l_x0++;
                            l_y1--;
                            l_offset_y0++;
                            l_offset_x1--;
                        }
                        g.drawLine(l_x0, l_y0, l_x1, l_y1);
                        g.drawLine(l_offset_x0, l_offset_y0, l_offset_x1, l_offset_y1);
                    }

                    // The second diagonal runs from bottom-left to top-right and is thickened the
                    // same way.
                    l_y0 = centerY + sz;
                    l_x0 = centerX - sz;
                    l_y1 = centerY - sz + 1;
                    l_x1 = centerX + sz - 1;
                    l_offset_x0 = l_x0;
                    l_offset_y0 = l_y0;
                    l_offset_x1 = l_x1;
                    l_offset_y1 = l_y1;
                    g.drawLine(l_x0, l_y0, l_x1, l_y1);

                    for (int i = 1; i < count; i++) {
                        if ((i & 1) == 0) {
                            l_x0--;
                            l_y1--;
                            l_offset_y0++;
                            l_offset_x1++;
                        } else {
                            l_y0--;
                            l_x1--;
                            l_offset_x0++;
                            l_offset_y1++;
                        }
                        g.drawLine(l_x0, l_y0, l_x1, l_y1);
                        g.drawLine(l_offset_x0, l_offset_y0, l_offset_x1, l_offset_y1);
                    }
                }
                step++;
                // Every fourth frame arcExt drops by 16 and lineCount by 2: frame 4 gives 48 and
                // 7, frame 8 gives 32 and 5. At frame 12 arcExt would be 16, so it is held at 32
                // and lineCount stays 5.
                if ((step & 3) == 0) {
                    arcExt -= 16;
                    if (arcExt >= 32) {
                        lineCount -= 2;
                    } else {
                        arcExt = 32;
                    }
                }
                GameCanvas2.repaintRegion(x, y, w, h);
                CommonUtil.sleep(90L);
            }

            // step now holds the radius unit, an eighth of the shorter side; with 176 by 208 it is
            // 22.
            step = CommonUtil.min(w, h) >> 3;
            lineCount = 10;
            Image img = SpriteBank.sprites[0].imageRight;
            if (GameCanvas2.facingLeft) {
                img = SpriteBank.sprites[0].imageLeft;
            }
            for (arcExt = 1; arcExt < 4; arcExt++) {
                g.setColor(0);
                g.fillRect(x, y, w, h);
                g.setColor(0xffffff);
                g.fillRect(x, y + (h - lineCount >> 1), w, lineCount);
                g.fillRect(x + (w - lineCount >> 1), y, lineCount, h);
                // The shift binds after the product, so the diameter is 2*step*arcExt and the
                // radius grows 22, 44, 66. The bars are 10, 20 and 40 thick, because lineCount
                // doubles after each frame.
                g.fillArc(centerX - step * arcExt, centerY - step * arcExt, step * arcExt << 1, step * arcExt << 1, 0, 360);
                g.drawImage(img, centerX, centerY, 3);
                GameCanvas2.repaintRegion(x, y, w, h);
                CommonUtil.sleep(90L);
                lineCount <<= 1;
            }

            for (step = 0; step < 3; step++) {
                GameCanvas2.graphics.setColor(0xffffff);
                // Each flash fills the view white for 190 ms, then draws the hero sprite over it
                // at its camera-relative spot for another 190 ms.
                CommonUtil.fillRect(GameCanvas2.graphics, x, y, w, h);
                GameCanvas2.repaintRegion(x, y, w, h);
                CommonUtil.sleep(190L);
                SpriteBank.drawSprite(GameCanvas2.heroX - GameCanvas2.camX, GameCanvas2.heroY - GameCanvas2.camY, GameCanvas2.heroFrame,
                        GameCanvas2.facingLeft);
                GameCanvas2.repaintRegion(x, y, w, h);
                CommonUtil.sleep(190L);
            }

            // Holds the last frame before the thread ends.
            CommonUtil.sleep(600L);
        }
    }
}
