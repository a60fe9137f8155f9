package com.sina.push.connection.wesync;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Opens the socket to a wesync server: TLS checked by the given trust managers, or a plain socket
 * for a test server (isTest 1) or when no trust managers are given.
 */
public class WesyncSocketManager {
    private final String serverAddr;
    private final int serverPort;
    private final TrustManager[] trustManagers;
    private final int isTest;
    private Socket socket;

    public WesyncSocketManager(Context context, String serverAddr, int serverPort, TrustManager[] trustManagers, int isTest) {
        this.serverAddr = serverAddr;
        this.serverPort = serverPort;
        this.trustManagers = trustManagers;
        this.isTest = isTest;
    }

    public synchronized Socket createSocket() throws Exception {
        if (trustManagers == null || isTest == 1) {
            socket = new Socket(serverAddr, serverPort);
        } else {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trustManagers, null);
            socket = ssl.getSocketFactory().createSocket(serverAddr, serverPort);
        }
        return socket;
    }

    public synchronized void shutdown() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
