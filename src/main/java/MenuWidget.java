abstract class MenuWidget {

    protected int id;

    protected EventAdapter listener;

    protected boolean visible;

    public abstract void update();

    /**
     * Final, so subclasses set id only through the field.
     */
    public final int getId() {
        return id;
    }
}
