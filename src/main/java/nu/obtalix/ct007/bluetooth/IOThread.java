/*
 * Runs the byte stream of one connected BluetoothSocket: run() reads it byte by byte into a Packet
 * and hands each complete Packet to the registered PacketListeners, while send() writes on the
 * caller's thread. The constructor takes both streams from the socket, listeners should be added
 * before start(), and run() reports onStreamReady first. End of stream, any read error or a failed
 * send reports onStreamClosed. close() shuts the streams and socket, which ends a blocked read
 * with an exception and so also reports onStreamClosed.
 */
package nu.obtalix.ct007.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nu.obtalix.ct007.protocol.Packet;
import nu.obtalix.ct007.utilities.CommonUtils;

public class IOThread extends Thread {

	private static String logTag = "IOThread";
	
	private volatile boolean stopped = false;
	private volatile boolean connected = false;
		
	private BluetoothSocket socket;

	private InputStream inputStream;
	private OutputStream outputStream;
	
	private List<PacketListener> listeners = new ArrayList<PacketListener>();

	public IOThread(BluetoothSocket s) {
		Log.d(logTag, "Creating io thread.");
		
		try {
			socket = s;
			// If getting a stream fails, the fields stay null; run() then fails on its first read
			// and reports onStreamClosed, and send() reports it as well.
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			Log.d(logTag, "IO streams could not be created: " + e.toString());
		}
	}

	private void notifyPacket(Packet packet) {
        for(Iterator<PacketListener> i = listeners.iterator(); i.hasNext();) {
        	i.next().onPacketReceived(packet);
        }
    }
	
	private void notifyStreamError() {
        for(Iterator<PacketListener> i = listeners.iterator(); i.hasNext();) {
        	i.next().onStreamClosed();
        }
    }
	
	private void notifyReady() {
		// Set before listeners are told, so isConnected() already returns true inside
		// onStreamReady.
		connected = true;
		
        for(Iterator<PacketListener> i = listeners.iterator(); i.hasNext();) {
        	i.next().onStreamReady();
        }
	}
	
	public void addListener(PacketListener l) {
        
        if(!listeners.contains(l)) {
        	listeners.add(l);
        }
    }

	public void send(byte[] output) {
		try {
			if (outputStream != null) {
				outputStream.write(output);
				outputStream.flush();
				
				Log.d(logTag, "OutGoing: 0x" + CommonUtils.bytesToHex(output));
			} else {
				// A send after close() or on a socket whose streams were never obtained lands here
				// and is reported like an IO error.
				throw new Exception("sendStream is null");
			}
		} catch (IOException e) {
			Log.d(logTag, "Send IO Exception: " + e.toString());
			notifyStreamError();
		} catch (Exception e) {
			Log.d(logTag, "Send General Exception: " + e.toString());
			notifyStreamError();
		}
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public void close() {
		stopped = true;
		try {
			if(inputStream != null) {
				inputStream.close();
				inputStream = null;
			}	
		} catch(Exception e) {
			Log.d(logTag,"Close() of receive stream failed: " + e.toString());
		}
		try {
			if(outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch(Exception e) {
			Log.d(logTag, "Close() of send stream failed: " + e.toString());
		}
		try {
			if(socket != null) {
				socket.close();
				socket = null;
			}
		} catch(Exception e) {
			Log.d(logTag, "Close of socket failed: " + e.toString());
		}
	}

	@Override
	public void run() {
		Log.d(logTag, "Running iothread.");
		
		Packet rxBuf = new Packet();
		int readData = -1;
		
		notifyReady();
		
		while (!stopped) {
			try {
				readData = inputStream.read();
				
				if (readData != -1) {
					// Bytes are appended one at a time, and the Packet's isValid() alone decides
					// when a frame is complete.
					rxBuf.append((byte)readData);
									
					if (rxBuf.isValid()) {
						Log.d(logTag, "Incoming: " + rxBuf.toString());
						notifyPacket(rxBuf);
						
						// Start a new packet after dispatching the complete one
						rxBuf = new Packet();
					}
				} else {
					// read() returns -1 only at end of stream, meaning the remote side closed the
					// link.
					Log.d(logTag, "GOT MINUS ONE: " + String.valueOf(readData));
					notifyStreamError();
					break;
				}
				
			} catch(IOException e) {
				Log.d(logTag, "Receive IO Exception: " + e.toString());
				notifyStreamError();
				break;
			} catch(Exception e) {
				// Also catches the NullPointerException that a null inputStream gives when the
				// streams could not be created.
				notifyStreamError();
				break;
			}
		}
		
		Log.d(logTag, "io thread ended");
	}
}
