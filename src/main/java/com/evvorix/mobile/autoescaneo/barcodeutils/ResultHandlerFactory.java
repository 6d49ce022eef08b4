/*
 * Turns a raw zxing Result into a ResultHandler; ResultParser.parseResult picks the kind of parsed
 * result from the decoded text and its format.
 */
package com.evvorix.mobile.autoescaneo.barcodeutils;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

/**
 * Makes the ResultHandler for a decoded barcode.
 */
public final class ResultHandlerFactory {

    private ResultHandlerFactory() {
    }

    public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
        return new ResultHandler(ResultParser.parseResult(rawResult));
    }
}
