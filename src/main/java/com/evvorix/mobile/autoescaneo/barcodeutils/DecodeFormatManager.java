/*
 * Holds the default barcode formats and reads the formats a scan intent asks for; DecodeThread
 * falls back to the defaults when the result is null or empty.
 */
package com.evvorix.mobile.autoescaneo.barcodeutils;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Vector;

/**
 * Which barcode formats the scanner reads.
 */
public final class DecodeFormatManager {

    /** The product codes the scanning screens take (EAN-13, EAN-8, UPC-A, UPC-E) and CODE 128. */
    public static final Vector<BarcodeFormat> DEFAULT_FORMATS = new Vector<BarcodeFormat>(Arrays.asList(
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.CODE_128));

    private DecodeFormatManager() {
    }

    /**
     * The formats a scan request names in its extra SCAN_FORMATS, comma-separated (e.g.
     * "EAN_13,CODE_128"); null when it names none or an unknown one, so the defaults apply.
     */
    public static Vector<BarcodeFormat> parseDecodeFormats(Intent intent) {
        String names = intent.getStringExtra("SCAN_FORMATS");
        if (names == null) {
            return null;
        }
        Vector<BarcodeFormat> formats = new Vector<BarcodeFormat>();
        try {
            // Names are trimmed, so "EAN_13, CODE_128" gives both formats. valueOf is
            // case-sensitive, so "ean_13" is rejected. An empty extra splits into one empty name,
            // which valueOf also rejects, so the result is null.
            for (String name : names.split(",")) {
                formats.add(BarcodeFormat.valueOf(name.trim()));
            }
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        return formats;
    }
}
