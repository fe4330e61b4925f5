/*
 * Turns a string into an Aztec barcode bitmap. The public encode overloads read optional hints for
 * charset, error-correction percent and layer count, and the four-argument form passes null hints
 * so every default comes from one place. encodeAztec checks the format and runs the ZXing Aztec
 * encoder on the string's bytes. renderMatrix then scales the module grid by a whole-number factor
 * and centres it in the requested size.
 */
package app.encode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import barcode.writer.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * This object renders an Aztec code as a {@link BitMatrix}.
 */
public final class AztecWriter implements Writer {

    private static BitMatrix encodeAztec(String contents,
                                         BarcodeFormat format,
                                         int width,
                                         int height,
                                         Charset charset,
                                         int eccPercent,
                                         int layers) {
        if (format != BarcodeFormat.AZTEC) {
            throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
        }
        // The text is turned into bytes with the chosen charset before encoding, so characters
        // that charset cannot represent become the charset's replacement bytes rather than raising
        // an error.
        AztecCode aztec = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
        return renderMatrix(aztec, width, height);
    }

    private static BitMatrix renderMatrix(AztecCode aztec, int width, int height) {
        BitMatrix matrix = aztec.getMatrix();
        if (matrix == null) {
            throw new IllegalStateException();
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // The output is never smaller than the code itself: a requested size of 0×0, or any size
        // below the module count, yields one pixel per module.
        int outputWidth = Math.max(width, matrixWidth);
        int outputHeight = Math.max(height, matrixHeight);

        // Only a whole-number scale is used, and the leftover space is split evenly as padding.
        // Example: a 25×25 code in a 100×80 request gives scale min(4, 3) = 3, a 75×75 image, left
        // padding (100-75)/2 = 12 and top padding (80-75)/2 = 2.
        int scale = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
        int leftPadding = (outputWidth - (matrixWidth * scale)) / 2;
        int topPadding = (outputHeight - (matrixHeight * scale)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        // Each dark module becomes a scale×scale block at its padding plus index×scale. Light
        // modules are skipped because a new BitMatrix starts with every bit clear.
        for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += scale) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += scale) {
                if (matrix.get(inputX, inputY)) {
                    output.setRegion(outputX, outputY, scale, scale);
                }
            }
        }

        return output;
    }

    @Override
    public BitMatrix encode(String contents,
                            BarcodeFormat format,
                            int width,
                            int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents,
                            BarcodeFormat format,
                            int width,
                            int height,
                            Map hints) {
        // Defaults: ISO-8859-1, 33% error correction, automatic layer count
        Charset charset = StandardCharsets.ISO_8859_1;
        int eccPercent = 33;
        int layers = 0;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                // The charset name is taken from the hint's toString, so either a Charset or its
                // name works. An unknown name makes Charset.forName throw.
                charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // Both numeric hints are parsed from toString, so an Integer or a numeric String
                // is accepted. Anything else throws NumberFormatException before any encoding
                // starts.
                eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
                layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
            }
        }
        return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
    }

}
