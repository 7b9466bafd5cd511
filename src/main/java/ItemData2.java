/**
 * Plain mutable record of shop values for one item, with all fields starting at zero.
 */
final class ItemData2 {
    public int itemIndex;
    public int buyPrice;
    public int sellPrice;
    public int stock;
    public int width;
    public int height;

    public ItemData2() {}
}
