/**
 * The talk box (GameCanvas2.talkBox): a title tab and a paged text box. pageStart is where the
 * shown page starts and pageEnd is just past the last character drawn.
 */
final class TalkBox {
    public boolean visible;
    public boolean dirty;
    public boolean frameDirty;
    public char[] title;
    public char[] text;
    public int areaWidth;
    public int areaHeight;
    public int titleX;
    public int titleY;
    public int titleWidth;
    public int titleHeight;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public int pageStart;
    public int pageEnd;

    /** Asks paintFrame to draw the page again; frame also redraws both frames. */
    public final void invalidate(boolean frame) {
        dirty = true;
        if (frame) {
            frameDirty = true;
        }
    }
}
