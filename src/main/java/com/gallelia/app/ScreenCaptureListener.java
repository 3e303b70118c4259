/*
 * Forwards each screen-capture callback from Android to the activity so it can emit a screenshot
 * event.
 */
package com.gallelia.app;

public final class ScreenCaptureListener implements android.app.Activity.ScreenCaptureCallback {
    public ScreenCaptureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScreenCaptured() {
        MainActivity.invokeEmitScreenshot(activity);
    }

    public final MainActivity activity;
}
