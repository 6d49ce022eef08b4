package com.evvorix.mobile.autoescaneo.barcodeutils;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Vector;

/**
 * Barcode format sets for the scanner, and the formats a SCAN intent asks for.
 */
public final class DecodeFormatManager {

    /**
     * The formats the scanning screens accept, used when no formats are given.
     */
    public static final Vector<BarcodeFormat> DEFAULT_FORMATS = formats(BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128);
    static final Vector<BarcodeFormat> PRODUCT_FORMATS = formats(BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14);
    static final Vector<BarcodeFormat> ONE_D_FORMATS = formats(BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF);
    static final Vector<BarcodeFormat> QR_CODE_FORMATS = formats(BarcodeFormat.QR_CODE);
    static final Vector<BarcodeFormat> DATA_MATRIX_FORMATS = formats(BarcodeFormat.DATA_MATRIX);

    private DecodeFormatManager() {
    }

    private static Vector<BarcodeFormat> formats(BarcodeFormat... formats) {
        return new Vector<BarcodeFormat>(Arrays.asList(formats));
    }

    /**
     * Formats from the extra SCAN_FORMATS (comma-separated names) or else SCAN_MODE; null when
     * neither names any.
     */
    public static Vector<BarcodeFormat> parseDecodeFormats(Intent intent) {
        String scanFormats = intent.getStringExtra("SCAN_FORMATS");
        if (scanFormats != null) {
            try {
                Vector<BarcodeFormat> formats = new Vector<BarcodeFormat>();
                for (String name : scanFormats.split(",")) {
                    formats.add(BarcodeFormat.valueOf(name.trim()));
                }
                return formats;
            } catch (IllegalArgumentException iae) {
                // an unknown name: fall back on the mode
            }
        }
        String mode = intent.getStringExtra("SCAN_MODE");
        if ("PRODUCT_MODE".equals(mode)) {
            return PRODUCT_FORMATS;
        } else if ("ONE_D_MODE".equals(mode)) {
            return ONE_D_FORMATS;
        } else if ("QR_CODE_MODE".equals(mode)) {
            return QR_CODE_FORMATS;
        } else if ("DATA_MATRIX_MODE".equals(mode)) {
            return DATA_MATRIX_FORMATS;
        }
        return null;
    }
}
