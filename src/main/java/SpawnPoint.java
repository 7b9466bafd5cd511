/**
 * A monster spawn point of the map: its row y, the x range monsters start in (minX to maxX),
 * the range they can be pushed back in (pushMinX to pushMaxX), and how many were placed there.
 */
final class SpawnPoint {
    public int y;
    public int minX;
    public int maxX;
    public int pushMinX;
    public int pushMaxX;
    public int placed;

    public SpawnPoint() {}
}
