/**
 * Holds only an id; the two string arguments are not stored.
 */
final class Choice
{

    public Choice(int i, String s, String s1)
    {
        id = i;
    }

    public int id;
}
