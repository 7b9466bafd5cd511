/**
 * Base of the script-opened windows (GameCanvas2.openWindow types 5 and 6: DialogPanel and
 * ScrollingText): open(n) opens the window with room for n entries, addEntry(a, b) adds an
 * entry, close() closes it and frees its data, update() is the per-frame update and paint()
 * paints it.
 */
abstract class ScriptWindow {
    public abstract boolean open(int n);

    public abstract void addEntry(int n, int n2);

    public abstract boolean close();

    public abstract boolean update();

    public abstract boolean paint();
}
