/**
 * The tables GameCanvas builds at start: a 256-step circle of 16.16 sines, eight 64-entry arctan
 * rows with the octants' start angles at 512 to 519, and two work arrays.
 */
final class Trig {
    public static int[] sinTable;
    /**
     * Bytes, so angles span -128 to 127 of the 256-step circle.
     */
    public static byte[] atanTable;
    public static int[][] matrix;
    public static int[] scratch;
}
