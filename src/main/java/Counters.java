/**
 * The fields are static, so one set of counters is shared by the whole program.
 */
final class Counters {

    public static int counterA;
    public static int counterB;
    public static int counterC;
}
