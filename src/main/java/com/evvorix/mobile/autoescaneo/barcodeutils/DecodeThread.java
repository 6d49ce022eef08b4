/*
 * Decodes camera frames on its own looper thread for CaptureActivityHandler. The camera posts each
 * preview frame to the handler from getHandler. handleMessage crops the frame to the framing
 * rectangle through Area, then runs the zxing reader with the hints set in the constructor. A
 * decode that ends in a result or a ReaderException posts a success or failure message back, and
 * the loop requests the next frame only after that.
 */
package com.evvorix.mobile.autoescaneo.barcodeutils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.evvorix.mobile.autoescaneo.R;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads barcodes in camera frames, off the main thread. A frame comes as R.id.decode (obj: its
 * grey levels, one byte a pixel, row after row; arg1: width; arg2: height); only the part inside
 * the camera's framing rectangle is read. The answer goes to the scan loop: R.id.decode_succeeded
 * with the Result, or R.id.decode_failed.
 */
final class DecodeThread extends HandlerThread implements Handler.Callback {
    private final Handler scanLoop;
    private final MultiFormatReader reader = new MultiFormatReader();
    private Handler frames;

    DecodeThread(Handler scanLoop, Vector<BarcodeFormat> formats, String characterSet) {
        super("decode");
        this.scanLoop = scanLoop;
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
                formats == null || formats.isEmpty() ? DecodeFormatManager.DEFAULT_FORMATS : formats);
        if (characterSet != null && characterSet.length() > 0) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
    }

    /** Where frames are sent; waits until the thread runs. */
    synchronized Handler getHandler() {
        // getLooper waits for the thread's looper, and it returns null if the thread was not
        // started, so this must be called after start, as CaptureActivityHandler does; the handler
        // is created once and then reused.
        if (frames == null) {
            frames = new Handler(getLooper(), this);
        }
        return frames;
    }

    @Override
    public boolean handleMessage(Message frame) {
        // Area uses this rectangle to index the frame bytes, so it must lie inside the frame: left
        // + width ≤ arg1 and top + height ≤ arg2.
        Rect area = CameraManager.get().getFramingRectInPreview();
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new Area((byte[]) frame.obj, frame.arg1, area))));
        } catch (ReaderException e) {
            // nothing readable in this frame: the loop asks for another
        } finally {
            // reset runs after every frame, found or not, so the reader's state from one frame
            // never carries into the next.
            reader.reset();
        }
        // Success carries the Result as obj; failure carries null.
        scanLoop.obtainMessage(result == null ? R.id.decode_failed : R.id.decode_succeeded, result).sendToTarget();
        return true;
    }

    /** The grey levels of a frame inside a rectangle, as zxing's readers take them. */
    private static final class Area extends LuminanceSource {
        private final byte[] pixels;
        private final int frameWidth;
        private final Rect area;

        Area(byte[] pixels, int frameWidth, Rect area) {
            super(area.width(), area.height());
            this.pixels = pixels;
            this.frameWidth = frameWidth;
            this.area = area;
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            byte[] out = row != null && row.length >= getWidth() ? row : new byte[getWidth()];
            // Example: frame width 640, area left 80 and top 120. Row 0 starts at byte 120 × 640 +
            // 80 = 76880 and takes area.width() bytes.
            System.arraycopy(pixels, (area.top + y) * frameWidth + area.left, out, 0, getWidth());
            return out;
        }

        @Override
        public byte[] getMatrix() {
            byte[] all = new byte[getWidth() * getHeight()];
            for (int y = 0; y < getHeight(); y++) {
                // Output row y starts at y × width, so the cropped rows are packed with no gap
                // between them.
                System.arraycopy(pixels, (area.top + y) * frameWidth + area.left, all, y * getWidth(), getWidth());
            }
            return all;
        }
    }
}
