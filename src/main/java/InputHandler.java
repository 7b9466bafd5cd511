/**
 * Base of the script-opened windows (GameCanvas2.openWindow types 5 and 6: DialogPanel and
 * ScrollingText). The names are the ones the subclasses override; what each call does:
 * handleKey(n) opens the window with room for n entries, onPointer(a, b) adds an entry,
 * isActive() closes it and frees its data, isFinished() is the per-frame update and
 * isPaused() paints it.
 */
abstract class InputHandler {
    public abstract boolean handleKey(int n);

    public abstract void onPointer(int n, int n2);

    public abstract boolean isActive();

    public abstract boolean isFinished();

    public abstract boolean isPaused();
}
