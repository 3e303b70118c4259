package app.downloads.notification;

/**
 * How MainActivity.hardenBridge left the bridge: 0 the message handler was not found, 1 the capped
 * web message listener is in place (the WebView filters origins), 2 legacy bridge or no listener
 * support. PluginPermissionGuard reads it.
 */
public final class CallGuard {
    public static volatile int state = 0;

    private CallGuard() {
    }
}
