/*
 * Routes an encode request to a writer chosen by BarcodeFormat and returns whatever that writer
 * produces. The class has no fields, and each call builds a new writer instance, so nothing
 * carries over from one call to the next. A format with no case in the switch fails with
 * IllegalArgumentException before any encoding starts.
 */
package barcode.writer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.oned.Code128Writer;

import java.util.Map;

import barcode.d_2;
import barcode.f_2;
import barcode.h_2;
import barcode.i_2;
import barcode.j_2;
import barcode.m_2;
import barcode.q_2;

public final class MultiFormatWriter implements Writer {
    // Picks the encoder for the requested format and delegates to it.
    @Override
    public r0.b_2 encode(String contents, BarcodeFormat format, int width, int height, Map map) throws WriterException {
        // The chosen writer receives contents, format, width, height and the map exactly as they
        // arrived here; nothing is validated or changed on the way through.
        Writer writer;
        switch (format) {
            case EAN_8:
                writer = new i_2();
                break;
            case UPC_E:
                writer = new q_2();
                break;
            case EAN_13:
                writer = new h_2();
                break;
            case UPC_A:
                writer = new m_2();
                break;
            case QR_CODE:
                writer = new y0.a_2();
                break;
            case CODE_39:
                writer = new d_2();
                break;
            case CODE_93:
                writer = new f_2();
                break;
            case CODE_128:
                writer = new Code128Writer();
                break;
            case ITF:
                writer = new j_2();
                break;
            case PDF_417:
                writer = new w0.a_2();
                break;
            case CODABAR:
                writer = new v0.b_2();
                break;
            case DATA_MATRIX:
                writer = new t0.a_2();
                break;
            case AZTEC:
                writer = new p0.a_2();
                break;
            // A null format never reaches this branch, because switching on a null enum throws
            // NullPointerException at the switch itself.
            default:
                throw new IllegalArgumentException("No encoder available for format " + format);
        }
        return writer.encode(contents, format, width, height, map);
    }
}
