package services;

import android.content.Context;
import android.content.Intent;

/**
 * The API 26 foreground service start; callers check the level.
 */
public abstract class ForegroundServiceStarter {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
