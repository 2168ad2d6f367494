package fi.lorvonix.common;

/**
 * Converts between doubles and the fixed-point ints of the native library, which keep 16
 * fractional bits (1.0 is 65536).
 */
public final class FbtFixedMath {
    private static final double ONE = 1 << 16;

    private FbtFixedMath() {
    }

    public static double fxtod(int fx) {
        return fx / ONE;
    }

    /**
     * Rounds to the nearest fixed-point step.
     */
    public static int dtofx(double d) {
        return (int) Math.round(d * ONE);
    }
}
