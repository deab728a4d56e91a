/*
 * Opens a plain TCP connection to a host and port, 9100 by default, and moves raw bytes over it,
 * reporting results as the int codes OK, ERR_IOError or ERR_UnknownHost instead of throwing. The
 * first WriteData or ReadData call starts a background Timer that wakes every 10 seconds. On each
 * tick it probes the remote address with a separate short-lived connection and checks whether a
 * write is still pending. If either check keeps failing until repeatCheckCount falls to zero, it
 * posts PrtManage.MSG_CLOSE_SOCKET to the Handler given at construction. Close cancels that timer
 * and closes the socket.
 */
package com.eg.anprint.PrtManage;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class AppSocket {
	private Socket socket;
	/**
	 * Used by every Connect overload and by the reachability probes, so setport must be called
	 * before connecting to take effect.
	 */
	private int port = APPSOCKPORT;
	private int sndBufferSize = 64 * 1024 - 1;
	private int readTimeout = 0;
	/**
	 * Shared countdown between the write path and the timer thread: a successful write resets it
	 * to 5, while failed probes or a pending write at a tick decrement it, and reaching zero
	 * triggers the close message.
	 */
	private volatile int repeatCheckCount = 5;
	/**
	 * True from just before a write until it has flushed, so a timer tick that sees it set knows a
	 * write is still pending.
	 */
	private volatile boolean inSocketWrite = false;
	private Handler mHandler;
	/**
	 * Guards against starting a second timer; the timer task clears it when it stops itself.
	 */
	private volatile boolean isStartListener = false;
	private Timer listenerTimer;
	private static final String LOG_TAG = "AppSocket";
	public static final int APPSOCKPORT = 9100;
	public static final int ERR_UnknownHost = -1;
	public static final int ERR_IOError = -2;
	public static final int OK = 0;
	public static final int CONNECT_TIMEOUT = 6000;
	
	public AppSocket() {}
	public AppSocket(Handler mHandler){
		this.mHandler = mHandler;
	}
	
	public void setport(int port) {
		this.port = port;
	}
	
	public int getport() {
		return port;
	}
	
	public void setSendBufferSize(int size) {
		sndBufferSize = size;
	}

	/**
	 * Blocks with no connect timeout and overwrites the socket field; an earlier connection is not
	 * closed here.
	 */
	public int Connect(String host) {
		try {
			InetAddress serverAddr = getInetAddress(host, host);
			try {
				socket = new Socket(serverAddr, port);
				return OK;
			} catch (IOException e) {
				e.printStackTrace();
				return ERR_IOError;
			}		
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return ERR_UnknownHost;
		}
	}
	
	/**
	 * The timeout is in milliseconds and is passed to Socket.connect, where 0 means wait
	 * indefinitely.
	 */
	public int Connect(String host, int timeout) {
		try {
			InetAddress serverAddr = getInetAddress(host, host);
			InetSocketAddress sockaddr = new InetSocketAddress(serverAddr, port);
			Log.d(LOG_TAG, "Connecting....,timeout is[" + timeout + "]");
			try {
				socket = new Socket();
				socket.connect(sockaddr, timeout);
				return OK;
			} catch (IOException e) {
				e.printStackTrace();
				return ERR_IOError;
			}		
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return ERR_UnknownHost;
		}
	}
	
	/**
	 * 判断socket 的地址是否能正常连接（通过临时连接测试），否则返回 false
	 * @param socket 待检测的socket
	 * @return 能连接时返回 true
	 */
	public boolean isCanConnection(Socket socket){
		// The probe goes to the given socket's remote address, but on this object's current port
		// field rather than the socket's own port, and waits at most CONNECT_TIMEOUT (6000 ms);
		// the probe socket is closed in finally whatever the outcome.
		if(socket == null)
			return false;
		boolean state = true;
		Socket tsocket = new Socket();
		try{
			InetAddress serverAddr = socket.getInetAddress();
			SocketAddress socaddress = new InetSocketAddress(serverAddr, port);
			tsocket.connect(socaddress, CONNECT_TIMEOUT);
			state = tsocket.isConnected();
			if(!state)
			   throw new IOException();
		}catch(Exception ex){
			state = false;
		}finally{
			try {
				tsocket.close();
			} catch (IOException e) {
			}
		}
		return state;
	}

	/**
	 * Same probe as the Socket overload, but the address comes from getInetAddress, so a dotted
	 * quad is used directly and anything else is resolved as a hostname.
	 */
	public boolean isCanConnection(String ip) {
		boolean state = true;
		Socket sock = new Socket();
		try {
			InetAddress serverAddr = getInetAddress(ip, ip);
			SocketAddress socaddress = new InetSocketAddress(serverAddr, port);
			sock.connect(socaddress, CONNECT_TIMEOUT);
			state = sock.isConnected();
			if(state == false)
			   throw new IOException();
		} catch(Exception e) {
			state = false;
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
		return state;
	}
	
	/**
	 * InetAddress.getByAddress accepts only 4 or 16 bytes; any other length throws
	 * UnknownHostException and gives ERR_UnknownHost.
	 */
	public int Connect(byte[] host) {
		try {
			InetAddress serverAddr = InetAddress.getByAddress(host);
			try {
				socket = new Socket(serverAddr, port);
				return OK;
			} catch (IOException e) {
				e.printStackTrace();
				return ERR_IOError;
			}		
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return ERR_UnknownHost;
		}
	}
	
	/**
	 * 这里应该主要解决一下: 因为host打印机端关闭或者网络近端关闭，本地socket端一般不会有反应
	 * 	                        仅仅抛出一个Socket closed.的异常，也就是socket可能出现假死
	 *                        这种情况如果不事先作一下判断，有可能导致应用挂起，从而出现ANR
	 *                        另，如果检测到socket出现write io IO error//这种情况时，发送消息 20 通知
	 *                        需要关闭此socket
	 * @param data 待发送的数据
	 * @param offset 数据起始偏移
	 * @param length 发送的数据长度
	 * @return OK 或 ERR_IOError
	 */
	public int WriteData(byte[] data, int offset, int length) {
		if (socket == null)
			return ERR_IOError;
		// 是否关闭
		if(socket.isClosed()){
			return ERR_IOError;
		}
		
		// Lazily starts the watchdog, so it only runs once the connection is actually used.
		if(isStartListener == false){
			startSocketListener();			
			isStartListener = true;
		}
		
		try {
			// Set before the blocking write so a tick that fires while the write is stuck can
			// count it.
			inSocketWrite = true;
			OutputStream os = socket.getOutputStream();
			os.write(data, offset, length);
			os.flush();
			// A completed write proves the link works, so the countdown goes back to its full
			// value of 5.
			synchronized (this) { repeatCheckCount = 5; }
			inSocketWrite = false;
		} catch (IOException e) {
			e.printStackTrace();
			return ERR_IOError;
		}
		return OK;
	}
	
	/**
	 * @return >= 0 read data
	 * @return -1 error
	 */
	public int ReadData(byte[] data, int offset, int length) {
		// Every failure here returns ERR_UnknownHost (-1), not ERR_IOError, so callers read -1 as
		// "no usable connection".
		if (socket == null)
			return ERR_UnknownHost;
		
		if(socket.isClosed()){
			return ERR_UnknownHost;
		}
		
		if(!socket.isConnected()){
			return ERR_UnknownHost;
		}
		
		if(socket.isInputShutdown()){
			return ERR_UnknownHost;
		}
		
		if(isStartListener == false){
			startSocketListener();			
			isStartListener = true;
		}
		
		try {
			InputStream is = socket.getInputStream();
			// Returning 0 when nothing is buffered keeps this call from blocking. When bytes are
			// present, read may return fewer than length, or -1 at end of stream, which matches
			// the error code.
			int ava = is.available();
			if (ava == 0)
				return 0;
			int recv = is.read(data, offset, length);
			return recv;
		} catch (IOException e) {
			e.printStackTrace();
			return ERR_UnknownHost;
		}
	}
	
	public int Close() {
		// This clears the flag and cancels the running timer, so a later write starts a fresh one.
		if(isStartListener == true){
			isStartListener = false;
		}
		// Cancelling the timer stops any further probes or close messages for this connection.
		if (listenerTimer != null) {
			listenerTimer.cancel();
			listenerTimer = null;
		}
		if (socket == null)
			return OK;
		if(socket.isClosed()){
			return OK;
		}
		try {
			socket.close();			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return OK;
	}
	
	/**
	 * Only reflects the local state: it is true if no socket was ever created or Close was called,
	 * and it does not detect a remote side that has gone away.
	 */
	public boolean isClosed(){
		boolean state = true;
		if(socket == null || socket.isClosed()){
			state = true;
		}else{
			state = false;
		}
		return state;
	}
	
	final static InetAddress getInetAddress(String serverName, String serverIp) throws UnknownHostException {
		// Try for an IP address first. If that fails, the hostname will be used.
		InetAddress serverInetAddress;
		StringTokenizer st = new StringTokenizer(serverIp, ".");
		if (st.countTokens() == 4) {
			try {
				byte[] quads = new byte[4];
				int i = 0;
				while (st.hasMoreTokens()) {
					quads[i++] = (byte)Integer.parseInt(st.nextToken());
				}
				// This is a reference comparison; every caller in this class passes the same
				// String for both arguments, so those calls take the IP-only branch.
				if (serverName != serverIp) {
					// Construct a pseudo address with both hostname and IP address.
					serverInetAddress = InetAddress.getByAddress(serverName, quads);
				} else {
					// Construct an address based on the IP address only.
					serverInetAddress = InetAddress.getByAddress(quads);
				}
			} catch (NumberFormatException e) {
				serverInetAddress = InetAddress.getByName(serverName);  // Try hostname resolution
			}
		} else {
			serverInetAddress = InetAddress.getByName(serverName);  // Try hostname resolution
		}
		return serverInetAddress;
	}
	
	public void startSocketListener(){
		 
		 // The first run is immediate (delay 0) and then repeats every 10,000 ms. The timer is
		 // kept in listenerTimer so Close can cancel it.
		 final Timer timer = new Timer();
		 listenerTimer = timer;
		 timer.schedule(new TimerTask(){
			public void run() {
				
				// filter some errors
				if(socket == null || !socket.isConnected() || socket.isClosed()){
					repeatCheckCount = 5;
					isStartListener = false;
					inSocketWrite = false;
					if(timer!=null)
						timer.cancel();
					return;
				}
				
				// Each failed probe can take up to CONNECT_TIMEOUT, so five consecutive failures
				// hold this tick for up to about 30 seconds before the close message is sent.
				while(!isCanConnection(socket)){
					synchronized (AppSocket.this) { repeatCheckCount--; }
					if(repeatCheckCount > 0 || socket == null)
						continue;
					if (mHandler != null)
						mHandler.sendEmptyMessage(PrtManage.MSG_CLOSE_SOCKET);
					if(timer!=null)
						timer.cancel();
					isStartListener = false;
					repeatCheckCount = 5;
					inSocketWrite = false;
					break;
				}
				
				// Example: if a write hangs, each tick that finds inSocketWrite still true lowers
				// the count 5→4→3→2→1→0, roughly 50 seconds. At zero the Handler gets
				// MSG_CLOSE_SOCKET and the watchdog stops.
				if(inSocketWrite){
					synchronized (AppSocket.this) { repeatCheckCount--; }
					if(repeatCheckCount > 0)
						return;
					if (mHandler != null)
						mHandler.sendEmptyMessage(PrtManage.MSG_CLOSE_SOCKET);
					if(timer!=null)
						timer.cancel();
					isStartListener = false;
					inSocketWrite = false;
					repeatCheckCount = 5;
					return;
				}
			}
		 }, 0, 1000*10);
	}
}
