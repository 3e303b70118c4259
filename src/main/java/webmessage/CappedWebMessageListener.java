package webmessage;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.MessageHandler;

/**
 * Web message listener for the "androidBridge" channel, registered only for the trusted origins.
 * kind 2 hands a main-frame message's data to Capacitor's MessageHandler; messages from other
 * frames are dropped.
 */
public final class CappedWebMessageListener implements WebViewCompat.WebMessageListener {
    public final int kind;
    public final MessageHandler handler;

    public CappedWebMessageListener(int kind, MessageHandler handler) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        if (kind != 2 || !isMainFrame || message == null) return;
        handler.postMessage(message.getData());
    }
}
