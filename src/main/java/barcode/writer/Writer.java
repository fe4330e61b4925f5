/*
 * Declares the single encode method that MultiFormatWriter calls on whichever writer it picks.
 */
package barcode.writer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.Map;

public interface Writer {
    r0.b_2 encode(String contents, BarcodeFormat format, int width, int height, Map map) throws WriterException;
}
