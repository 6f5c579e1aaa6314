package org.renveno.net;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * A TCP client for a line-answering controller. It connects on the first command, so one client
 * can be shared before the controller is reached.
 */
public class SocketClient {
    private final String mHost;
    private final int mPort;
    private Socket mSocket;
    private BufferedReader mReader;

    public SocketClient(String host, int port) {
        mHost = host;
        mPort = port;
    }

    /**
     * Sends one command and returns the controller's one-line reply, without its line end.
     */
    public synchronized byte[] sendReceive(byte[] msg) throws IOException {
        if (mSocket == null) {
            Socket socket = new Socket(mHost, mPort);
            mReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            mSocket = socket;
        }
        mSocket.getOutputStream().write(msg);
        mSocket.getOutputStream().flush();
        String reply = mReader.readLine();
        if (reply == null) {
            throw new EOFException("connection closed by " + mHost + ":" + mPort);
        }
        return reply.getBytes();
    }

    public synchronized void close() throws IOException {
        if (mSocket != null) {
            mSocket.close();
        }
    }
}
