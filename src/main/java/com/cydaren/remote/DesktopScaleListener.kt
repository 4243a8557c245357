/*
 * Turns pinch gestures into desktop zoom: each scale step multiplies the view's zoom, clamps it to
 * between 1x and 4x, marks the gesture as multi-touch and redraws.
 */
package com.cydaren.remote

import android.view.ScaleGestureDetector

class DesktopScaleListener(private val desktop: RdpActivity.DesktopView) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // For example, a zoom of 3.5 with a scale factor of 1.5 gives 5.25, which is clamped to
        // 4.0.
        desktop.zoom = (desktop.zoom * detector.scaleFactor).coerceIn(1.0f, 4.0f)
        desktop.multi = true
        desktop.invalidate()
        return true
    }
}
