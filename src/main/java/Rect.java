/**
 * A plain mutable rectangle: position and size as public int fields.
 */
final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;
}
