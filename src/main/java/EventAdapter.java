/**
 * Gives every tab-bar, list and drawing callback an empty body, so a subclass overrides only the
 * events it handles; calling any method here has no effect. drawListRow passes a row's bounds and
 * flags for an active list and a selected row.
 */
class EventAdapter {
    protected MenuWidget activeControl;

    public void onTabChanged(int from, int to) {
    }

    public void onTabOpened(int tab) {
    }

    public void onTabBarBack() {
    }

    public void onTabBarExit() {
    }

    public void drawTabIcon(int x, int y, int tab) {
    }

    public void drawInfo(int x, int y, int width) {
    }

    public void onSelectionMoved() {
    }

    public void onRowChosen(int listId, int row) {
    }

    public void onListBack(int listId) {
    }

    public void onListExit() {
    }

    public void onRowStep(int listId, int row, int delta) {
    }

    public void onRowHotkey(int listId, int row, int key) {
    }

    public void drawListRow(int listId, int x, int y, int width, int height, int row, boolean listActive, boolean rowSelected) {
    }
}
