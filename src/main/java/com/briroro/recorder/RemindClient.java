package com.briroro.recorder;

import android.os.Handler;

import io.socket.client.Socket;

/**
 * The live message channel to the maker's backend (socket.io over CookieSocketClient, at the base
 * URL the system property fenix.api.base names). Each "message" it receives goes to
 * LiveMessageCenter and, as MSG_MESSAGE, to the handler; connection changes go to the handler too.
 */
public class RemindClient {
    public static final int MSG_CONNECTED = 1;
    public static final int MSG_DISCONNECTED = 2;
    public static final int MSG_MESSAGE = 3;

    private CookieSocketClient client;

    public void connect(final Handler handler, String roomId) {
        String base = System.getProperty("fenix.api.base", "https://account.example");
        client = new CookieSocketClient(base + "/remind?room=" + roomId);
        client.addListener(Socket.EVENT_CONNECT, args -> handler.sendEmptyMessage(MSG_CONNECTED));
        client.addListener(Socket.EVENT_DISCONNECT, args -> handler.sendEmptyMessage(MSG_DISCONNECTED));
        client.addListener("message", args -> {
            LiveMessage message = args.length > 0 ? LiveMessage.parse(String.valueOf(args[0])) : null;
            if (message != null) {
                LiveMessageCenter.getInstance().dispatch(message);
                handler.obtainMessage(MSG_MESSAGE, message).sendToTarget();
            }
        });
        client.connect();
        client.open();
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void send(String message) {
        if (client != null) {
            client.emit("message", message);
        }
    }

    public void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }
}
