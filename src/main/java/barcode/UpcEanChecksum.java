/*
 * Holds the guard and digit-width tables shared by the barcode readers and computes the mod-10
 * check digit. checkChecksum splits off the last character and compares it with computeChecksum
 * run over the rest.
 */
package barcode;

import com.google.zxing.FormatException;

public abstract class UpcEanChecksum extends HttpConnection {

    static final int[] startGuard = {1, 1, 1};
    static final int[] middleGuard = {1, 1, 1, 1, 1};
    static final int[] sixBarGuard = {1, 1, 1, 1, 1, 1};

    static final int[][] lPatterns = {{3, 2, 1, 1}, {2, 2, 2, 1}, {2, 1, 2, 2}, {1, 4, 1, 1},
            {1, 1, 3, 2}, {1, 2, 3, 1}, {1, 1, 1, 4}, {1, 3, 1, 2}, {1, 2, 1, 3}, {3, 1, 1, 2}};

    /**
     * The L patterns followed by their reversed copies.
     */
    static final int[][] lgPatterns = new int[20][];

    static {
        // Rows 0–9 are the same arrays as lPatterns, since arraycopy copies references. Rows 10–19
        // are new arrays holding each row reversed, so {3, 2, 1, 1} becomes {1, 1, 2, 3}.
        System.arraycopy(lPatterns, 0, lgPatterns, 0, 10);

        for (int i = 10; i < 20; i++) {
            int[] widths = lPatterns[i - 10];
            int[] reversedWidths = new int[widths.length];

            for (int j = 0; j < widths.length; j++) {
                reversedWidths[j] = widths[widths.length - j - 1];
            }

            lgPatterns[i] = reversedWidths;
        }
    }

    static boolean checkChecksum(CharSequence s) throws FormatException {

        int length = s.length();

        if (length == 0) {
            return false;
        }

        // An empty string gives false. A non-digit last character gives -1, which never equals a
        // 0–9 checksum.
        int check = Character.digit(s.charAt(length - 1), 10);
        return computeChecksum(s.subSequence(0, length - 1)) == check;
    }

    /**
     * Weights the rightmost digit and every second one leftward by 3 and the others by 1. For
     * "12": 2×3 + 1 = 7, and (1000 − 7) % 10 = 3. Any non-digit throws.
     */
    static int computeChecksum(CharSequence s) throws FormatException {

        int length = s.length();
        int sum = 0;

        for (int i = length - 1; i >= 0; i -= 2) {
            int digit = s.charAt(i) - '0';

            if (digit < 0 || digit > 9) {
                throw FormatException.a();
            }

            sum += digit;
        }

        sum *= 3;

        for (int i = length - 2; i >= 0; i -= 2) {
            int digit = s.charAt(i) - '0';

            if (digit < 0 || digit > 9) {
                throw FormatException.a();
            }

            sum += digit;
        }

        return (1000 - sum) % 10;
    }
}
