/**
 * Input and drawing contract; initialized tracks setup.
 */
abstract class Controller {

    protected boolean initialized;

    public abstract boolean isKeyHeld(int keyCode);

    public abstract int getKeyState(int id);

    public abstract void drawRegion(int x, int y, int w, int h);

    public abstract boolean isReady();

    public abstract boolean isInside(int left, int top, int right, int bottom);

    public abstract void onKey(int keyEvent);

    public abstract void reset();

    public abstract void start();

    public abstract void stop();
}
