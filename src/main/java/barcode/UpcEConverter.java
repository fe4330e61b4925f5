/*
 * Expands a compressed code into its twelve-character form: the first character, then six digits
 * rearranged with zeros inserted, then an optional trailing check character. The check-digit and
 * guard tables come from UpcEanChecksum.
 */
package barcode;

public abstract class UpcEConverter extends UpcEanChecksum {

    private static final int[] upceEndGuard = {1, 1, 1, 1, 1, 1};
    static final int[][] upcePatterns = {
            {56, 52, 50, 49, 44, 38, 35, 42, 41, 37},
            {7, 11, 13, 14, 19, 25, 28, 21, 22, 26}
    };

    /**
     * The input needs at least seven characters or getChars throws. The sixth digit, matched by
     * its char code (48 is '0'), decides where the zeros go. For "01234565", the digits "123456"
     * end in '6', so the default case builds "0"+"12345"+"0000"+"6", and the check '5' makes
     * "012345000065".
     */
    public static String expandUpcE(String upce) {
        char[] digits = new char[6];
        upce.getChars(1, 7, digits, 0);

        StringBuilder result = new StringBuilder(12);
        result.append(upce.charAt(0));
        char lastDigit = digits[5];
        switch (lastDigit) {
            case 48:
            case 49:
            case 50:
                result.append(digits, 0, 2);
                result.append(lastDigit);
                result.append("0000");
                result.append(digits, 2, 3);
                break;
            case 51:
                result.append(digits, 0, 3);
                result.append("00000");
                result.append(digits, 3, 2);
                break;
            case 52:
                result.append(digits, 0, 4);
                result.append("00000");
                result.append(digits[4]);
                break;
            default:
                result.append(digits, 0, 5);
                result.append("0000");
                result.append(lastDigit);
        }

        if (upce.length() >= 8) {
            result.append(upce.charAt(7));
        }

        return result.toString();
    }
}
