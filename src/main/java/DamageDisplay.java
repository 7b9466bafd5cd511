import javax.microedition.lcdui.Image;

/**
 * 傷害輸出
 * 
 * Handles displaying damage numbers when characters are hit
 */
final class DamageDisplay {
    public int lifetime;
    private int digitCount;
    private int numberWidth;
    private int[] digits;
    private int[] digitX;
    private int[] digitY;
    public static Image critImage;
    public static Image normalImage;
    private Image image;

    public DamageDisplay() {
        digits = new int[4];
        digitX = new int[4];
        digitY = new int[4];
    }

    /**
     * Initializes the damage display
     * @param x X position
     * @param y Y position
     * @param width Width
     * @param height Height/offset
     * @param damage Damage amount
     * @param critical Is critical hit
     */
    public final void show(int x, int y, int width, int height, int damage, boolean critical) {
        // Calculate number of digits
        digitCount = 0;
        // Values of 10000 and above end with zero digits, like negative ones, and show the 17 px
        // image after the digit glyphs instead.
        if (damage < 0) {
            digitCount = 0;
        } else if (damage < 10) {
            digitCount = 1;
        } else if (damage < 100) {
            digitCount = 2;
        } else if (damage < 1000) {
            digitCount = 3;
        } else if (damage < 10000) {
            digitCount = 4;
        }

        // Calculate spacing
        if (digitCount > 0) {
            // Digits advance 4 px and are 5 px wide, so n digits take 4n + 1 px; 3 digits take 13.
            numberWidth = 5 * digitCount - digitCount + 1;
        } else {
            numberWidth = 17;
        }

        // Calculate X positions
        int startX = width - numberWidth >> 1;
        
        if (digitCount > 0) {
            for (int i = 0; i < digitCount; i++) {
                digitX[i] = x + startX + i * 4;
                // Alternate Y for each digit
                digitY[i] = (i & 1) == 0 ? y - height - 7 : y - height - 7 - 1;
            }
        } else {
            digitX[0] = x + startX;
            digitY[0] = y - height - 7;
        }

        // Extract digits
        int remainder = damage;
        int idx = 0;
        if (digitCount >= 4) {
            digits[0] = remainder / 1000;
            remainder = remainder - digits[0] * 1000;
            idx++;
        }
        if (digitCount >= 3) {
            digits[idx] = remainder / 100;
            remainder = remainder - digits[idx] * 100;
            idx++;
        }
        if (digitCount >= 2) {
            digits[idx] = remainder / 10;
            remainder = remainder - digits[idx] * 10;
            idx++;
        }
        if (digitCount >= 1) {
            digits[idx] = remainder;
        }

        // Choose image based on crit
        if (critical) {
            this.image = critImage;
        } else {
            this.image = normalImage;
        }

        // moveUp counts this down by riseSpeed.
        lifetime = 8;
    }

    /**
     * Moves the display upward
     */
    public final void moveUp() {
        // Index 0 moves outside the loop, so the zero-digit image, which uses only slot 0, also
        // rises.
        digitY[0] -= GameCanvas2.frameStep;
        for (int i = 1; i < digitCount; i++) {
            digitY[i] -= GameCanvas2.frameStep;
        }
        lifetime -= GameCanvas2.frameStep;
    }

    /**
     * Draws the background rectangle for the number
     */
    public final void drawBackground() {
        // The box starts one pixel above the digits, and its 8 px height covers the 7 px glyphs
        // and the raised odd digits.
        GameCanvas2.drawBackgroundPart(digitX[0] - GameCanvas2.camX, digitY[0] - 1 - GameCanvas2.camY, numberWidth, 8);
    }

    /**
     * Draws the damage number
     */
    public final void drawDigits() {
        if (digitCount > 0) {
            for (int i = 0; i < digitCount; i++) {
                int digit = digits[i];
                // Digit d is the 5 px glyph at x 5d in the strip.
                GameCanvas2.drawImagePart(digitX[i] - GameCanvas2.camX, digitY[i] - GameCanvas2.camY, image, 5 * digit, 0, 5, 7);
            }
        } else {
            GameCanvas2.drawImagePart(digitX[0] - GameCanvas2.camX, digitY[0] - GameCanvas2.camY, image, 50, 0, 17, 7);
        }
    }
}
