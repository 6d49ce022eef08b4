/*
 * STAND-IN for the camera device: a plain replacement of the zxing Android app's CameraManager,
 * with only the members this project calls. It opens no camera. Its "preview frames" are the
 * luminance plane of the picture file named by the system property camera.picture (e.g.
 * -Dcamera.picture=/path/barcode.png), read again for every frame, so a run can hold a barcode
 * picture in front of the camera. With none set, or an unreadable one, no frame ever comes.
 * Like a camera's one-shot preview callback, each requestPreviewFrame gets one frame, posted from
 * the camera's own thread FRAME_DELAY_MS later (or as soon as a picture can be read) to the given
 * handler: what = the message asked for, obj = byte[] luminance, arg1 = width, arg2 = height.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

public final class CameraManager {
    public static final String PICTURE_PROPERTY = "camera.picture";
    private static final long FRAME_DELAY_MS = 100L;
    private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

    private static CameraManager cameraManager;

    private final Context context;
    /** The open "camera": the thread that delivers frames; null while closed. */
    private Timer camera;
    private boolean previewing;
    private Handler previewHandler;
    private int previewMessage;
    private int previewWidth;
    private int previewHeight;
    private int requestedWidth;
    private int requestedHeight;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * The holder is ignored and no IOException is ever thrown here, whereas the zxing class opens
     * the device camera, shows its preview on this holder and throws IOException when the camera
     * can't be opened.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = new Timer("camera", true);
            camera.schedule(new TimerTask() {
                @Override
                public void run() {
                    deliverFrame();
                }
            }, FRAME_DELAY_MS, FRAME_DELAY_MS);
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.cancel();
            camera = null;
        }
        previewing = false;
        previewHandler = null;
    }

    public synchronized void startPreview() {
        previewing = camera != null;
    }

    public synchronized void stopPreview() {
        previewing = false;
        previewHandler = null;
    }

    /** One frame goes to the handler as message what. */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (previewing) {
            previewHandler = handler;
            previewMessage = what;
        }
    }

    /** Focus is instant: what comes back to the handler AUTOFOCUS_INTERVAL_MS later. */
    public synchronized void requestAutoFocus(Handler handler, int what) {
        if (previewing) {
            handler.sendMessageDelayed(handler.obtainMessage(what, Boolean.TRUE), AUTOFOCUS_INTERVAL_MS);
        }
    }

    public synchronized void setManualFramingRect(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;
    }

    /** The rectangle to hold the barcode in, in screen pixels: 3/4 of the screen, centred. */
    public synchronized Rect getFramingRect() {
        if (camera == null) {
            return null;
        }
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        int width = requestedWidth > 0 ? Math.min(requestedWidth, screen.widthPixels) : screen.widthPixels * 3 / 4;
        int height = requestedHeight > 0 ? Math.min(requestedHeight, screen.heightPixels) : screen.heightPixels * 3 / 4;
        int left = (screen.widthPixels - width) / 2;
        int top = (screen.heightPixels - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /** The framing rectangle in the coordinates of the last preview frame. */
    public synchronized Rect getFramingRectInPreview() {
        Rect rect = getFramingRect();
        if (rect == null) {
            return null;
        }
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        return new Rect(rect.left * previewWidth / screen.widthPixels, rect.top * previewHeight / screen.heightPixels,
                rect.right * previewWidth / screen.widthPixels, rect.bottom * previewHeight / screen.heightPixels);
    }

    private synchronized void deliverFrame() {
        if (previewHandler == null) {
            return;
        }
        String path = System.getProperty(PICTURE_PROPERTY);
        BufferedImage picture = null;
        try {
            picture = path == null ? null : ImageIO.read(new File(path));
        } catch (IOException e) {
            // unreadable: no frame
        }
        if (picture == null) {
            return;
        }
        previewWidth = picture.getWidth();
        previewHeight = picture.getHeight();
        int[] argb = picture.getRGB(0, 0, previewWidth, previewHeight, null, 0, previewWidth);
        byte[] luminance = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // Grey level here is (R + 2G + B) / 4, so pixel 0xFF8040 gives (255 + 256 + 64) / 4 =
            // 143. The zxing app instead gets the camera's raw preview data (NV21 by default),
            // where only the first width × height bytes are luminance.
            luminance[i] = (byte) ((((argb[i] >> 16) & 0xff) + 2 * ((argb[i] >> 8) & 0xff) + (argb[i] & 0xff)) / 4);
        }
        previewHandler.obtainMessage(previewMessage, previewWidth, previewHeight, luminance).sendToTarget();
        previewHandler = null;
    }
}
