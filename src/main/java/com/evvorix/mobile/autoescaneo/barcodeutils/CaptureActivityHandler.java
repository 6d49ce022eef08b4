/*
 * Runs the scan loop on the main thread between the camera, the decoding thread and the
 * AddAProduct screen. The constructor starts the decoder and the preview, then requests the first
 * frame and the first focus. Each decode answer comes back here as a message. reading is the only
 * state that decides whether focus and restart messages are acted on.
 */
package com.evvorix.mobile.autoescaneo.barcodeutils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.activities.AddAProduct;

import java.util.Vector;

/**
 * The scan loop of a scanning screen, on the main thread. It asks the camera for one frame at a
 * time and hands each to a DecodeThread, until a frame holds a barcode; that code goes to the
 * screen, and the loop waits until the screen sends R.id.restart_preview. Without formats the
 * decoder reads DecodeFormatManager.DEFAULT_FORMATS.
 */
public final class CaptureActivityHandler extends Handler {
    private final AddAProduct screen;
    private final DecodeThread decoder;
    /** True while frames are being read, false once a code was found. */
    private boolean reading;

    public CaptureActivityHandler(AddAProduct screen, Vector<BarcodeFormat> formats, String characterSet) {
        // Bound to the main looper, so the decoder's answers and the focus callbacks are handled
        // on the thread where the screen can be changed.
        super(Looper.getMainLooper());
        this.screen = screen;
        decoder = new DecodeThread(this, formats, characterSet);
        decoder.start();
        CameraManager.get().startPreview();
        startReading();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode_succeeded) {
            reading = false;
            screen.handleDecode((Result) message.obj, null);
        } else if (message.what == R.id.decode_failed) {
            // No code was found in that frame, so the next frame goes straight to the decoder with
            // no delay.
            CameraManager.get().requestPreviewFrame(decoder.getHandler(), R.id.decode);
        } else if (message.what == R.id.restart_preview && !reading) {
            startReading();
        } else if (message.what == R.id.auto_focus && reading) {
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
        }
    }

    /** Stops the loop and the decoder; returns once the decoder has ended, with nothing of it left queued. */
    public void quitSynchronously() {
        CameraManager.get().stopPreview();
        decoder.quit();
        try {
            decoder.join();
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        removeCallbacksAndMessages(null);
    }

    private void startReading() {
        reading = true;
        CameraManager.get().requestPreviewFrame(decoder.getHandler(), R.id.decode);
        CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
        screen.drawViewfinder();
    }
}
