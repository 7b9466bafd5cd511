/**
 * What a boss fight gets from GameCanvas2 and the script; active is true while the fight runs.
 */
abstract class Controller {

    protected boolean active;

    public abstract boolean init(int maxHealth);

    public abstract int getValue(int index);

    public abstract void startFight(int attackPower, int defense, int accuracy, int unused);

    public abstract boolean release();

    public abstract boolean hitTest(int x, int y, int width, int height);

    public abstract void takeDamage(int damage);

    public abstract void tick();

    public abstract void eraseSprites();

    public abstract void drawSprites();
}
