// Stand-in for Google Play services' vision library, which no registry here serves: only what PriceBook calls.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int QR_CODE = 256;

    public String displayValue;
}
