/**
 * Integer arithmetic for phones without fast floating point.
 */
public final class MathUtil {
    /**
     * The integer square root of dx * dx + dy * dy, rounded down.
     */
    public static int hypot(int dx, int dy) {
        int n = dx * dx + dy * dy;
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
