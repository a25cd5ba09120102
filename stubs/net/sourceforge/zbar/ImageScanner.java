/*
 * Stand-in for ZBar's Java API, which no registry serves for this host: it hands the decoding of a
 * Y800 image to ZXing.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageScanner {
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    /**
     * ZXing reads every row and column of the image, so the scan density has no equivalent there.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /**
     * @return how many barcodes the image holds; getResults gives them
     */
    public int scanImage(Image image) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                image.data, image.width, image.height, 0, 0, image.width, image.height, false)));
        List<Symbol> symbols = new ArrayList<Symbol>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap)) {
                symbols.add(new Symbol(result.getText()));
            }
        } catch (NotFoundException e) {
            // no barcode in this image
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
