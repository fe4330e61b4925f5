/*
 * Caps the maximum length reported by every subclass at 9.
 */
package barcode;

public abstract class UpcEanBase extends AbstractReader {

    @Override
    public int getMaxLength() {
        return 9;
    }
}
