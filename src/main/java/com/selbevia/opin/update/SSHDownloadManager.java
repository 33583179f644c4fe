package com.selbevia.opin.update;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.ConnectionMonitor;
import ch.ethz.ssh2.SCPClient;

import com.selbevia.opin.discovery.ControllerAttributes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.event.EventListenerList;

/**
 * OPINTool SSHDownloadManager.java
 *
 */
public class SSHDownloadManager implements ConnectionMonitor, Runnable {

	/**
 	 * Constructor provide a target controller, a source file, a processing
 	 * description string and a followon property name.
	 * @param targ target controller
	 * @param src source file pointer
	 * @param msg processing description string
	 * @param next followon property name, or null
	 */
	public SSHDownloadManager(ControllerAttributes targ, File src, String msg, String next) {
		target = targ;
		source = src;
		message = msg;
		followon = next;
		listenerList = new EventListenerList();
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		listenerList.add(PropertyChangeListener.class, l);
	}

	/**
	 * Handle a connection failure
	 * @param reason the throwable
	 */
	@Override
    public void connectionLost(Throwable reason)
    {
		// Only a loss during the copy is logged and clears the stored root password.
		if (downloading) {
	        UpdateApplication.getInstance().log("Connection lost during SSH download (" + reason.getLocalizedMessage() + ").");
			PasswordManager.getInstance().clearPassword("root");
		}
		UpdateApplication.getInstance().showBusy(false);
		downloading = false;
	}
	
	/**
	 * Execute the thread action
	 */
	@Override
	public void run() {
		// Protect with a thread lock
		boolean copied = false;
		// This static lock is separate from the one in SSHCommandManager. One download runs at a
		// time, but it can overlap an SSH command.
		if (sshLock.tryLock()) {
			// Captured so the timer task interrupts this worker thread, not the timer's thread.
			final Thread localThread = Thread.currentThread();
			// Install a timer to kill this job
			Timer t = new Timer();
			// Transfer using a secure copy connection equivalent to
			//    scp -q path/h7i.udi root@192.168.4.110:/mnt/transfer/update.rpm
			// where h7i.udi is the downloaded update file
			// Establish an SSH connection
			Connection cxn = new Connection(target.getIPAddress());
			try {
				// DOWNLOAD_TIMEOUT is 3600000 ms, which is one hour, after which this thread is
				// interrupted.
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						localThread.interrupt();
					}
				}, DOWNLOAD_TIMEOUT);
				
		        cxn.addConnectionMonitor(this);
		        cxn.connect(new HostKeyVerifier());
		        UpdateApplication.getInstance().log("Connected to " + target.getIPAddress() + ".");
		        
		        // Authenticate
		        PasswordManager passManager = PasswordManager.getInstance();
		        String user = "root";
		        String pass = passManager.getPassword(user, false);
		        // The result is not checked here. A rejected password makes createSCPClient throw
		        // IllegalStateException, and the handler below clears the stored password.
		        cxn.authenticateWithPassword(user, pass);
		        SCPClient scp = cxn.createSCPClient();
		        // Copy the file
		        UpdateApplication.getInstance().log("Downloading. Please wait ...");
		        downloading = true;
		        UpdateApplication.getInstance().showBusy(true);
		        // The remote name is fixed at /mnt/transfer/update.rpm whatever the local file is
		        // called. Mode 0644 gives owner read-write and everyone else read.
		        scp.put(source.getAbsolutePath(),"update.rpm","/mnt/transfer", "0644");
		        UpdateApplication.getInstance().log("Copy complete.");
		        // Set before the connection is closed, so the followon still fires if closing
		        // fails.
		        copied = true;
		        UpdateApplication.getInstance().log(message);
		        downloading = false;
		        // Close the connection
		        cxn.close();
			} catch (IllegalStateException e) {
		        UpdateApplication.getInstance().log("Failed SCP file copy to " + target.getIPAddress() + " (" + e.getLocalizedMessage() + ").");
		        PasswordManager.getInstance().clearPassword("root");
			} catch (IOException e) {
		        UpdateApplication.getInstance().log("Failed SSH connection to " + target.getIPAddress() + " (" + e.getLocalizedMessage() + ").");
		        PasswordManager.getInstance().clearPassword("root");
			} catch (Exception ex) {
		        // Other failures are logged but keep the stored password.
		        UpdateApplication.getInstance().log("Unhandled Exception (" + ex.toString() + ").");
			} finally {
				// Runs on every path that took the lock: the timer is stopped and the lock is
				// released.
				downloading = false;
				t.cancel();
				cxn.close();
				sshLock.unlock();
			}
		} else {
			System.out.println("SSHDownloadManager: failed to obtain lock ...");
		}
        // The busy indicator is cleared on every path, including when the lock was not obtained.
        UpdateApplication.getInstance().showBusy(false);
        // The next step follows only a completed copy, and acts on this download's controller
        if (followon != null && copied) {
        	firePropertyChange(followon, null, target);
        }
	}
	/**
	 * Handle notification that the download has completed;
	 * if a followon thread is defined, append an event to
	 * the queue to signal this action
	 * @param propertyName name of the following action in the discovery or update pane
	 * @param oldValue the old value
	 * @param newValue the new value
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
	     // Guaranteed to return a non-null array
	     Object[] listeners = listenerList.getListenerList();
	     // Process the listeners last to first, notifying
	     // those that are interested in this event
	     for (int i = listeners.length-2; i>=0; i-=2) {
	         // The array holds class and listener pairs. Stepping back by 2 visits later listeners
	         // first, and each is notified on this worker thread.
	         if (listeners[i]==PropertyChangeListener.class) {
	 	        PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
	             ((PropertyChangeListener)listeners[i+1]).propertyChange(event);
	         }
	     }
	}
	/**
	 * Download timeout
	 */
	static int DOWNLOAD_TIMEOUT = 3600000;
	/**
	 * target
	 */
	private ControllerAttributes target;
	/**
	 * source file
	 */
	private File source;
	/**
	 * followon signal
	 */
	private String followon;
	/**
	 * message to  log on completion
	 */
	private String message;
	/**
	 * downloading flag
	 */
	private boolean downloading;
	/**
	 * Slot for a set of property change listeners
	 */
	private EventListenerList listenerList;
	/**
	 * Only allow one thread at a time to do this
	 */
	private static Lock sshLock = new ReentrantLock();
	/*
	 * There are two ways to use an explicit lock, be it a ReentrantLock
	 * or an equivalent. One is to surround the entire method body with
	 * a try/finally block:
	 * 
	 *      Lock lock = new ...;
	 *      lock.lock();
	 *      try {
	 *         // method body
	 *      } finally {
	 *          lock.unlock();
	 *      }
	 *      
	 * This pattern ensures that the lock will be unlocked on all exception
	 * throws, in a tighter scope than is possible with synchronized blocks.
	 * 
	 * The second way to use an explicit lock is to either unlock within
	 * catch blocks and at all natural exits from the method body, or to
	 * outlaw exceptions using catch-all exception handlers, as by
	 * catch(Throwable theThrowable). Ultimately, this latter approach 
	 * fails, because it is not possible to catch all possible throwables.
	 * 
	 * This deadlock issue is managed using the first technique. Using
	 * tryLock() allows intervention to be controlled.
	 * 
	 */
}
