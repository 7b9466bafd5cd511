/**
 * A splash thread that repeatedly draws the backdrop over black in the view area. If loading is
 * still set afterwards, it shows a centred Loading... message and spins until another thread
 * clears the loading flag.
 */
final class LoadingScreenThread extends Thread
{

    public LoadingScreenThread()
    {
        loading = true;
    }

    public final void run()
    {
        GameCanvas2.graphics.setClip(GameCanvas2.viewX, GameCanvas2.viewY, GameCanvas2.viewW, GameCanvas2.viewH);
        // shifts the mask left until it is empty, giving a fixed number of splash frames
        int i = 254;
        while(i > 0)
        {
            // Masking with 0xfe keeps bit 0 clear, so 254 runs 252, 248, 240, 224, 192, 128, 0.
            // That draws 7 frames.
            i = i << 1 & 0xff & 0xfe;
            GameCanvas2.graphics.setColor(0);
            GameCanvas2.graphics.fillRect(GameCanvas2.viewX, GameCanvas2.viewY, GameCanvas2.viewW, GameCanvas2.viewH);
            GameCanvas2.clipCanvas.drawRegion(GameCanvas2.viewX, GameCanvas2.viewY, GameCanvas2.backdrop, 0, 0, GameCanvas2.viewW, GameCanvas2.viewH);
            GameCanvas2.repaintRegion(GameCanvas2.viewX, GameCanvas2.viewY, GameCanvas2.viewW, GameCanvas2.viewH);
            // Once loading is cleared, the remaining frames run without sleeping, so the thread
            // ends quickly.
            if(loading)
                CommonUtil.sleep(200L);
            else
                Thread.yield();
        }
        // Holds the last frame up to a second longer while loading continues.
        for(int j = 0; j < 5; j++)
            if(loading)
                CommonUtil.sleep(200L);

        if(loading)
        {
            GameCanvas2.graphics.setColor(0xffffff);
            GameCanvas2.graphics.drawString("Loading...", GameCanvas2.viewX + (GameCanvas2.viewW >> 1), GameCanvas2.viewY + (GameCanvas2.viewH - GameCanvas2.fontHeight >> 1), 1 | 0x10);
            GameCanvas2.repaintRegion(GameCanvas2.viewX, GameCanvas2.viewY, GameCanvas2.viewW, GameCanvas2.viewH);
        }
        while(loading) 
            Thread.yield();
    }

    /**
     * Cleared by another thread to end the wait. It is volatile so the spin loop sees the change.
     */
    public volatile boolean loading;
}
