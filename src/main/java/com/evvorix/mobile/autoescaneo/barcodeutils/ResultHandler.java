/*
 * Wraps a zxing ParsedResult so that callers get its display text in one call.
 */
package com.evvorix.mobile.autoescaneo.barcodeutils;

import com.google.zxing.client.result.ParsedResult;

/**
 * Gives the text of a decoded barcode, as parsed by zxing.
 */
public class ResultHandler {
    private final ParsedResult result;

    public ResultHandler(ParsedResult result) {
        this.result = result;
    }

    /**
     * The digits of a product code, or the text of any other barcode, without carriage returns.
     */
    public CharSequence getDisplayContents() {
        // Only carriage returns are removed; line feeds stay.
        return result.getDisplayResult().replace("\r", "");
    }
}
