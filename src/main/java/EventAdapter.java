/**
 * Base class whose handlers all do nothing, so subclasses override only the events they need.
 */
class EventAdapter {
    protected Actor screen;

    public void onPress(int x, int y) {
    }

    public void onRelease(int key) {
    }

    public void onUpdate() {
    }

    public void onClose() {
    }

    public void onDrag(int x, int y, int z) {
    }

    public void onTouch(int x, int y, int z) {
    }

    public void onShow() {
    }

    public void onHold(int x, int y) {
    }

    public void onKey(int key) {
    }

    public void onHide() {
    }

    public void onScroll(int x, int y, int z) {
    }

    public void onZoom(int x, int y, int z) {
    }

    public void onLayout(int x, int y, int width, int height, int dx, int dy, boolean flagA, boolean one) {
    }
}
