/*
 * Wraps blocking java.net socket calls for native code: connect or connectSsl opens a Socket, read
 * and write move bytes through its streams, and disconnect closes it. Errors are caught and turned
 * into return values (a null socket, or 0 bytes), so callers must check those values instead of
 * expecting exceptions.
 */
package com.renvaren.tgv.lib;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public final class TGVTcp {
	
	private static final String debugTag = "TGVTcp.java";

	private Context context;
	
	public TGVTcp(Context context){
		this.context = context;
        initTcp();
	}
	
	public Socket connect(String hostname, int port){
        TGVLog.d(debugTag , "connect(" + hostname + ":" + port + ")");

        Socket socket = null;
        try {
            socket = new Socket(hostname, port);
        } catch (UnknownHostException e) {
            TGVLog.d(debugTag , "UnknownHostException when connecting: " + e);
        } catch (IOException e) {
            TGVLog.d(debugTag , "IOException when connecting: " + e);
        } catch (SecurityException e) {
            TGVLog.d(debugTag , "SecurityException when connecting: " + e);
        }
		return socket;
	}
	
    public Socket connectSsl(String hostname, int port){
        TGVLog.d(debugTag , "connectSsl(" + hostname + ":" + port + ")");

        Socket socket = null;
        try {
            // Creates an SSL socket through the platform factory, with 0 passed as the handshake
            // timeout.
            socket = SSLCertificateSocketFactory.getDefault(0).createSocket(hostname, port);
        } catch (IOException e) {
            TGVLog.d(debugTag , "IOException when connecting SSL: " + e);
        }
        return socket;
    }

    public void disconnect(Socket socket){
        TGVLog.d(debugTag , "disconnect");

        try {
            socket.close();
        } catch (IOException e) {
            TGVLog.d(debugTag , "IOException when disconnecting: " + e);
        }
    }
    
    public int read(Socket socket, byte[] buf, int count) {
        int bytesRead=0;
        try {
            InputStream inputStream = socket.getInputStream();
            // Blocks until input is available; returns -1 at end of stream, and the method returns
            // 0 if an IOException is raised.
            bytesRead = inputStream.read(buf, 0, count);
            TGVLog.d(debugTag , "read " + bytesRead + " bytes");
        } catch (IOException e) {
            TGVLog.d(debugTag , "IOException when reading: " + e);
        }
        
        return bytesRead;
    }
    
    public int write(Socket socket, byte[] buf, int count) {
        int i = 0;
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(buf, 0, count);
            // count is reported only once write has finished without error; an IOException yields
            // 0.
            i = count;
            TGVLog.d(debugTag , "wrote " + count + "bytes");
        } catch (IOException e) {
            TGVLog.d(debugTag , "IOException when writing: " + e);
        }
        return i;
    }

    private native void initTcp();
}
