// Stand-in for Google Play services' vision library: decodes for real with ZXing, in the formats asked for.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int _formats) {
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if ((_formats & Barcode.QR_CODE) != 0) formats.add(BarcodeFormat.QR_CODE);
        if ((_formats & Barcode.CODE_39) != 0) formats.add(BarcodeFormat.CODE_39);
        if ((_formats & Barcode.CODE_128) != 0) formats.add(BarcodeFormat.CODE_128);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    protected SparseArray<Barcode> detect(int _width, int _height, int[] _pixels) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            Barcode barcode = new Barcode();
            barcode.displayValue = reader.decodeWithState(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(_width, _height, _pixels)))).getText();
            // Decodes at most one code per picture and stores it at index 0, whereas Play
            // services' detector can report several codes per frame.
            barcodes.append(0, barcode);
        } catch (NotFoundException e) {
            // no code in this picture
        }
        return barcodes;
    }

    public static class Builder {
        private int formats;

        public Builder(Context _context) {
        }

        public Builder setBarcodeFormats(int _formats) {
            formats = _formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
