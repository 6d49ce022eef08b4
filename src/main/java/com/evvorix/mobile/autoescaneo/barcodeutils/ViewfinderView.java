/*
 * Draws the scanning overlay from the camera's framing rectangle each time the view is drawn.
 * drawViewfinder only asks for a redraw, so the overlay appears as soon as the camera provides a
 * rectangle.
 */
package com.evvorix.mobile.autoescaneo.barcodeutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;
import com.evvorix.mobile.autoescaneo.R;

/**
 * Shows, over the camera picture, where to hold a barcode: the part the camera reads stays clear
 * and outlined, the rest is shaded, and a line across the clear part shows that reading goes on.
 * With the camera closed it shows nothing.
 */
public final class ViewfinderView extends View {
    private final Paint shade = new Paint();
    private final Paint outline = new Paint();
    private final Paint line = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(getResources().getColor(R.color.viewfinder_mask));
        outline.setColor(getResources().getColor(R.color.viewfinder_frame));
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2);
        line.setColor(getResources().getColor(R.color.viewfinder_laser));
        line.setStrokeWidth(3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect area = CameraManager.get().getFramingRect();
        if (area == null) {
            return;
        }
        // Four shade bands: top and bottom span the full width, while left and right cover only
        // the rectangle's height, so no area is shaded twice. Example: in a 480 × 800 view with
        // the rectangle (90, 250)–(390, 550), the bands are top 0–250, bottom 550–800, and sides
        // 0–90 and 390–480.
        canvas.drawRect(0, 0, getWidth(), area.top, shade);
        canvas.drawRect(0, area.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, area.top, area.left, area.bottom, shade);
        canvas.drawRect(area.right, area.top, getWidth(), area.bottom, shade);
        canvas.drawRect(area, outline);
        canvas.drawLine(area.left, area.centerY(), area.right, area.centerY(), line);
    }

    public void drawViewfinder() {
        invalidate();
    }
}
