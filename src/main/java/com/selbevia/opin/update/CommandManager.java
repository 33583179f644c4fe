/*
 * Sends one text command about a single controller as a UDP datagram to the broadcast address
 * saved in preferences, then reads one reply into a buffer. Each instance holds a command prefix
 * and a target. run() builds the message with formattedCommand(), and a static lock lets only one
 * instance transmit at a time. A timer interrupts the running thread after COMMAND_TIMEOUT
 * milliseconds; the finally block cancels that timer and releases the lock.
 */
package com.selbevia.opin.update;

import com.selbevia.opin.discovery.ControllerAttributes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.Preferences;

import javax.swing.event.EventListenerList;

import org.apache.commons.net.io.Util;

/**
 * The Class CommandManager.
 */
public class CommandManager implements Runnable {

	/**
	 * cmd is a prefix such as BLINK_ON or BLINK_OFF; targ supplies the MAC address placed in the
	 * message.
	 */
	public CommandManager (String cmd, ControllerAttributes targ)
	{
		command = cmd;
		target = targ;
		listenerList = new EventListenerList();

	}
	/*
	 *  (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		// tryLock does not wait: a run started while another instance holds the static lock only
		// prints a message and returns, sending nothing.
		if (lock.tryLock()) {
			final Thread localThread = Thread.currentThread();
			// If the interrupt arrives during a channel operation, the channel closes and raises
			// ClosedByInterruptException, an IOException that the catch below handles.
			Timer t = new Timer();
			DatagramChannel ch = null;
			try {
				t.schedule (
						new TimerTask() {
							public void run() {
								localThread.interrupt();
							}
						}, 
						COMMAND_TIMEOUT);
				ch = DatagramChannel.open();
				ch.configureBlocking(false);
				// Sent to the broadcast address that discovery uses (Edit > Broadcast Address).
				InetAddress addr = InetAddress.getByName(Preferences.userNodeForPackage(UpdateApplication.class)
						.get("broadcast.address", BROADCAST_ADDRESS));
				SocketAddress sa = new InetSocketAddress(addr, UDP_PORT);
				DatagramSocket socket = ch.socket();
				// Broadcast must be enabled on the socket before it can send to a broadcast
				// address.
				socket.setBroadcast(true);
				System.out
				.println("OPINDiscovery: sending buffer...");
				String cmd = formattedCommand ();
				Charset charset = Charset.forName("US-ASCII");
				CharsetEncoder encoder = charset.newEncoder();
				ByteBuffer sendBuf = encoder.encode(CharBuffer.wrap(cmd));
		        ch.send(sendBuf, sa);
				UpdateApplication.getInstance().log ("Sent: " + cmd.trim( ));
				byte receiveData[] = new byte[MAX_MESSAGE_LENGTH];
				ByteBuffer receiveBuf = ByteBuffer.wrap(receiveData);

				CharsetDecoder decoder = charset.newDecoder();
				sa = ch.receive(receiveBuf);
		        decoder.reset();
				receiveBuf.clear();
				decoder.decode(receiveBuf);

			}
			catch (IOException ex) {
				System.out
				.println("OPINUpdate: CommandManager exception ("+ ex.toString()
				+ ").");
			}
			finally {
				Util.closeQuietly(ch);
				// Cancelling stops the timer, so the interrupt cannot reach this thread after the
				// command has finished.
				t.cancel();
				lock.unlock();
				
			}

		}
		else
		{
			System.out.println ("CommandManager: failed to obtain lock ...");
		}
	}
	
	/**
	 * Formatted command.
	 *
	 * @return the string
	 */
	private String formattedCommand () {
		// The message is built twice: the first pass uses the three-digit placeholder "000" only
		// to measure the length, and the second pass writes that length in its place. With
		// BLINK_ON (17 characters) and a 17-character MAC, the length is 17 + 4 + 17 + 1 + 4 + 1 =
		// 44. The result is "command_blink_on;044;" followed by the MAC and ";3600;", so the
		// length field counts itself.
		StringBuilder str = new StringBuilder ();
		str.append (command);
		str.append("000;");
		str.append (target.getMAC());
		str.append(";");
		str.append(BLINK_DURATION);
		str.append(";");
		int len = str.length();
		str = new StringBuilder ();
		str.append (command);
		str.append(String.format ("%03d",len));
		str.append(";");
		str.append (target.getMAC());
		str.append(";");
		str.append(BLINK_DURATION);
		str.append(";");
		return str.toString();
	}
	/**
	 * Fire property change.
	 *
	 * @param propertyName the property name
	 * @param oldValue the old value
	 * @param newValue the new value
	 */
	protected void firePropertyChange(String propertyName, String oldValue, String newValue) {
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList stores alternating class and listener entries, so the loop steps by
		// two from the end and notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PropertyChangeListener.class) {
				PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
				((PropertyChangeListener) listeners[i + 1]).propertyChange(event);
			}
		}
	}
	
	
	/** The Constant ACKNOWLEDGEMENT. */
	static String ACKNOWLEDGEMENT = "ack;025;";
	
	/** The Constant BROADCAST_ADDRESS. */
	static String BROADCAST_ADDRESS = "255.255.255.255";
	
	/** The Constant UDP_PORT. */
	static int UDP_PORT = 4070;
	
	/** The Constant MAX_MESSAGE_LENGTH. */
	static int MAX_MESSAGE_LENGTH = 256;
	
	/** The Constant COMMAND_TIMEOUT. */
	static long COMMAND_TIMEOUT = 2000;
	
	/** The Constant BLINK_DURATION. */
	static long BLINK_DURATION = 3600;
	/** The listener list. */
	private EventListenerList listenerList;
	
	/** The Constant lock. */
	static Lock lock = new ReentrantLock ();
	
	/** The command. */
	String command;
	
	/** The target. */
	ControllerAttributes target;
	
	/** The Constant BLINK_ON. */
	public static String BLINK_ON = "command_blink_on;";
	
	/** The Constant BLINK_OFF. */
	public static String BLINK_OFF = "command_blink_off;";
	
}
