/*
 * Gives MainActivity one Runnable class for six actions: the kind and the activity are fixed when
 * it is built, and run() hands the activity to exactly one static entry point chosen by that kind.
 */
package com.gallelia.app;

// Runs one of MainActivity's deferred actions, selected by kind.
public final class MainActivityTask implements Runnable {
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.invokeDisallowCapture(activity);
                return;
            case 1:
                MainActivity.invokeSetNetworkAvailable(activity);
                return;
            case 2:
                MainActivity.invokeShowDiagnosticIfStillBlank(activity);
                return;
            case 3:
                MainActivity.invokeOfflineTimeoutCheck(activity);
                return;
            case 4:
                MainActivity.invokeRecreateIfNotFinishing(activity);
                return;
            // Any kind outside 0 to 4, negatives included, runs the validated-network dispatch.
            default:
                MainActivity.invokeDispatchNetValidated(activity);
                return;
        }
    }

    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
