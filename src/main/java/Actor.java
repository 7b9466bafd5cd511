abstract class Actor {

    protected int priority;

    protected EventAdapter sprite;

    protected boolean visible;

    public abstract void update();

    /**
     * Final, so subclasses set priority only through the field.
     */
    public final int getPriority() {
        return priority;
    }
}
