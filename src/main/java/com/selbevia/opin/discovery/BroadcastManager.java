package com.selbevia.opin.discovery;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.event.EventListenerList;

import org.apache.commons.net.io.Util;

/**
 * Runs one discovery round per call: broadcasts the discovery command once, then polls for replies
 * until a timer interrupts this thread after DISCOVERY_INTERVAL, firing "discovered" events as
 * replies arrive.
 */
public class BroadcastManager implements Runnable {

	// network layer
	static String BROADCAST_ADDRESS  = "255.255.255.255";
	static String DISCOVERY_COMMAND = "discover;013;";
	static int UDP_PORT = 4070;
	static int MAX_MESSAGE_LENGTH = 256;
	static long DISCOVERY_INTERVAL = 5000; // in milliseconds (1000ms = 1 second)
	static long DISCOVERY_POLL_INTERVAL = 100;
	private static Lock broadcastLock = new ReentrantLock();
	

	/**
	 * Last discovered controllers.
	 */
	private ConcurrentLinkedQueue<ControllerAttributes> controllers;
	
	/**
	 * Property change listener list.
	 */
	private EventListenerList listenerList = new EventListenerList();
	
	/**
	 * Create a broadcast manager.
	 */
	public BroadcastManager() {
	}
	
	/**
	 * Add a property change listener.
	 * @param l Listener to add.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {

		listenerList.add(PropertyChangeListener.class, l);
	}

	/**
	 * Try obtain a discovery by broadcast
	 */
	public void run() {
		// The lock is static, so only one round runs at a time across all instances; a call made
		// while another round is in progress returns at once without broadcasting.
		if (broadcastLock.tryLock()) {
			boolean newDiscovery = false;
			final Thread localThread = Thread.currentThread();
			// interrupt this thread once the discovery interval has elapsed
			Timer t = new Timer();
			DatagramChannel ch = null;
			try {
				// The timer is cancelled when the round ends, and its single task ends the
				// polling loop by setting this thread's interrupt flag.
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						localThread.interrupt();
					}
				}, DISCOVERY_INTERVAL);
				
				// A fresh queue is assigned before any socket work, so getControllers returns an
				// empty queue from the moment a round starts until replies arrive.
				controllers = new ConcurrentLinkedQueue<ControllerAttributes>();
				ch = DatagramChannel.open();
				// Non-blocking mode makes receive return null when no datagram is waiting, which
				// lets the loop check the interrupt flag between polls.
				ch.configureBlocking(false);
				SocketAddress sa = new InetSocketAddress(broadcastAddress, UDP_PORT);
				DatagramSocket socket = ch.socket();
				socket.setBroadcast(true);
				
				Charset charset = Charset.forName("US-ASCII");
				ByteBuffer sendBuf = charset.newEncoder().encode(CharBuffer.wrap(DISCOVERY_COMMAND));
				ch.send(sendBuf, sa);

				byte[] receiveData = new byte[MAX_MESSAGE_LENGTH];
				ByteBuffer receiveBuf = ByteBuffer.wrap(receiveData);
				CharsetDecoder decoder = charset.newDecoder();
				
				int count = 0;
				// The loop usually ends with InterruptedException from the sleep, and in that case
				// the channel is closed in the finally block.
				while (!Thread.currentThread().isInterrupted()) {
					sa = ch.receive(receiveBuf);
					if (sa != null) {
						newDiscovery = true;
						decoder.reset();
						// receive leaves the position after the last byte, and flip makes those
						// bytes, and only those, the ones the decoder reads.
						receiveBuf.flip();
						CharBuffer charBuffer = decoder.decode(receiveBuf);
						// Trimming below strips white space only from the event text, and the
						// parser gets the untrimmed message.
						String msg = charBuffer.toString();
						firePropertyChange("discovered", "",
								"Broadcast response " + count + ":" + msg.trim());
						ControllerAttributes row = new ControllerAttributes(msg);
						controllers.add(row);
						receiveBuf.clear();
						count++;
					} else {
						// An empty "discovered" value marks the end of a burst of replies, and it
						// is fired once per burst when the socket first comes up empty.
						if (newDiscovery)
							firePropertyChange("discovered", "", "");
						newDiscovery = false;
						Thread.sleep(DISCOVERY_POLL_INTERVAL);
					}
				}
				
				socket.close();
				ch.close();
				
			} catch (IOException ex) {
				System.out.println("Exception when broadcasting discovery (" + ex.toString() + ").");
				return;
			
			} catch (InterruptedException e) {
				// Ends the final burst if the timeout struck while replies were still being
				// reported.
				if (newDiscovery)
					firePropertyChange("discovered", "", "");
				System.out.println("OPINDiscovery: timeout");
				return;
				
			} finally {
				Util.closeQuietly(ch);
				t.cancel();
				broadcastLock.unlock();
			}

		} else {
			System.out.println("Broadcast manager: failed to obtain lock ...");
		}
	}
	
	/**
	 * Set the discovery address
	 * @param address Address to broadcast on
	 */
	public void setAddress(String address) {
		broadcastAddress = address;
	}

	/**
	 * Return a thread safe version of the last controller list.
	 * @return List of controllers.
	 */
	public ConcurrentLinkedQueue<ControllerAttributes> getControllers() {
		return controllers;
	}

	/**
	 * Fire a property change.
	 * @param propertyName
	 * @param oldValue
	 * @param newValue
	 */
	protected void firePropertyChange(String propertyName, String oldValue, String newValue){
	    
		// Guaranteed to return a non-null array
	    
		Object[] listeners = listenerList.getListenerList();

	    // Process the listeners last to first, notifying
	    // those that are interested in this event
	    for (int i = listeners.length-2; i>=0; i-=2) {
	    	// EventListenerList stores class/listener pairs, so listeners[i] is the class and
	    	// listeners[i+1] is the listener.
	    	if (listeners[i]==PropertyChangeListener.class) {
	    		PropertyChangeEvent event =
	    			new PropertyChangeEvent(this, propertyName, oldValue, newValue);
	    		((PropertyChangeListener)listeners[i+1]).propertyChange(event);
	    	}
	    }
	}
	
	/**
	 * This field is per instance and defaults to the global broadcast address, and it is read when
	 * the next round starts.
	 */
	private String broadcastAddress = BROADCAST_ADDRESS;

}
