/**
 * One shot in flight (GameCanvas2.shots). damage is -1 until rolled; range is the distance
 * left; hitTick counts the impact animation once the shot has hit.
 */
final class Shot {
    public int damage;
    public int speed;
    public int range;
    public int kind;
    public int effect;
    public int weaponFlags;
    public int x;
    public int y;
    public boolean facingLeft;
    public int hitTick;
}
