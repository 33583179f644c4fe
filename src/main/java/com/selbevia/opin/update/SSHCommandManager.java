package com.selbevia.opin.update;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.ConnectionMonitor;
import ch.ethz.ssh2.Session;

import com.selbevia.opin.discovery.ControllerAttributes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.event.EventListenerList;

/**
 * OPINTool SSHCommandManager.java
 *
 */
public class SSHCommandManager implements ConnectionMonitor, Runnable {

	/**
 	 * Constructor provide a target controller, a command, a followon
 	 * property name and a processing description string.
	 * @param targ target controller
	 * @param cmd command to execute
	 * @param next followon property name, or null
	 * @param msg processing description string
	 */
	public SSHCommandManager(ControllerAttributes targ, String cmd, String next, String msg) {
		target = targ;
		command = cmd;
		message = msg;
		followon = next;

		// Listeners belong to this instance and must be added before run, which fires the followon
		// event.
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
		// Only a loss while the command runs is logged and clears the stored root password. Any
		// other loss only clears the busy indicator.
		if (running) {
	        UpdateApplication.getInstance().log("Connection lost during SSH command execution (" + reason.getLocalizedMessage() + ").");
			PasswordManager.getInstance().clearPassword("root");
		}
		UpdateApplication.getInstance().showBusy(false);
		running = false;
	}
	
	/**
	 * Execute the thread action
	 */
	@Override
	public void run() {
		// Protect with a thread lock
		boolean completed = false;
		// The lock is static, so one SSH command runs at a time across all instances. A caller
		// that fails to get it returns without running anything or firing the followon.
		if (sshLock.tryLock()) {
			// Captured so the timer interrupts this worker thread rather than the timer thread.
			final Thread localThread = Thread.currentThread();
			// Install a timer to kill this job
			Timer t = new Timer();
			// Establish an SSH connection
			Connection cxn = new Connection(target.getIPAddress());
			try {
				// COMMAND_TIMEOUT is 360000 ms, which is six minutes, after which this thread is
				// interrupted.
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						localThread.interrupt();
					}
				}, COMMAND_TIMEOUT);

		        cxn.addConnectionMonitor(this);
		        cxn.connect(new HostKeyVerifier());
		        UpdateApplication.getInstance().log("Connected to " + target.getIPAddress() + ".");
		        
		        // Authenticate
		        PasswordManager passManager = PasswordManager.getInstance();
		        String user = "root";
		        String pass = passManager.getPassword(user, false);
		        // The result is not checked here. A rejected password makes openSession throw
		        // IllegalStateException, and the handler below clears the stored password.
		        cxn.authenticateWithPassword(user, pass);
		        Session session = cxn.openSession();
		        // Execute the command
		        UpdateApplication.getInstance().log("Executing " + command + ". Please wait ...");
		        // Set only once a session is open, so connectionLost reports losses from this
		        // point on.
		        running = true;
		        UpdateApplication.getInstance().showBusy(true);
		        
		        // Start a shell
		        session.startShell();
				// The command runs inside an interactive shell, so its output arrives on the
				// shell's stdout.
				BufferedReader stdout = new BufferedReader(new InputStreamReader(session.getStdout()));
		        // Now output the command
		        OutputStream stdin = session.getStdin();
		        // A newline ends the command line, so "ls" becomes "ls\n".
		        command = command + "\n";
		        // The command is followed by EXIT ("exit\n") so the shell ends after it. Its
		        // stdout then reaches end of stream, which ends the read loop.
		        stdin.write(command.getBytes());
		        // Add an exit command
		        stdin.write(EXIT.getBytes());
		        // Echo the output
		        String line;
		        // The loop ends normally only when the remote shell closes its output.
		        while ((line = stdout.readLine()) != null) {
		            UpdateApplication.getInstance().log(line);
		        }
		        UpdateApplication.getInstance().log("Command complete.");
		        // Set before the session is closed, so a failure while closing still lets the
		        // followon fire.
		        completed = true;
		        UpdateApplication.getInstance().log(message);
		        UpdateApplication.getInstance().showBusy(false);
		        running = false;
		        // Close the connection
				session.close();
		        cxn.close();
			} catch (IllegalStateException e) {
		        UpdateApplication.getInstance().log("Failed SSH session on  " + target.getIPAddress() + " (" + e.getLocalizedMessage() + ").");
		        PasswordManager.getInstance().clearPassword("root");
			} catch (IOException e) {
		        UpdateApplication.getInstance().log("Failed SSH command on " + target.getIPAddress() + " (" + e.getLocalizedMessage() + ").");
		        PasswordManager.getInstance().clearPassword("root");
			} catch (Exception ex) {
		        // Other failures are logged but keep the stored password.
		        UpdateApplication.getInstance().log("Unhandled Exception (" + ex.toString() + ").");
			} finally {
				// Runs on every path that took the lock: the timer is stopped and the lock is
				// released.
				running = false;
				t.cancel();
				cxn.close();
				sshLock.unlock();
			}
		} else {
			System.out.println("SSHCommandManager: failed to obtain lock ...");
		}
        // The busy indicator is cleared on every path, including when the lock was not obtained.
        UpdateApplication.getInstance().showBusy(false);
        // The next step follows only a completed command, and acts on this command's controller
        if (followon != null && completed) {
        	firePropertyChange(followon, null, target);
        }
	}
	/**
	 * Handle notification that the command has completed;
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
	         // The array holds class and listener pairs. Stepping back by 2 from the last pair
	         // notifies later listeners first, and every call runs on this worker thread.
	         if (listeners[i]==PropertyChangeListener.class) {
	 	        PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
	             ((PropertyChangeListener)listeners[i+1]).propertyChange(event);
	         }
	     }
	}
	/**
	 * Timeout for the command
	 */
	static int COMMAND_TIMEOUT = 360000;
	/**
	 * Exit command
	 */
	static String EXIT = "exit\n";
	/**
	 * target
	 */
	private ControllerAttributes target;
	/**
	 * command to execute
	 */
	private String command;
	/**
	 * followon signal
	 */
	private String followon;
	/**
	 * running flag
	 */
	private boolean running;
	/**
	 * message to  log on completion
	 */
	private String message;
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
