package com.selbevia.opin.update;

import com.selbevia.opin.discovery.ControllerAttributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.Util;

/**
 * OPINTool FTPDownloadManager.java
 *
 */
public class FTPDownloadManager implements Runnable {

	/**
 	 * Constructor provide a target controller, a source file, and a processing
 	 * description string.
	 * @param targ target controller
	 * @param src source file pointer
	 * @param msg processing description string
	 */
	public FTPDownloadManager(ControllerAttributes targ, File src, String msg) {
		target = targ;
		source = src;
		message = msg;
	}

	/**
	 * Execute the thread action
	 */
	@Override
	public void run() {
		// Show busy
		UpdateApplication.getInstance().showBusy(true);
		
		// Protect with a thread lock
		if (lock.tryLock()) {
			// Captured here so the timer task interrupts this worker thread, not the timer's own
			// thread.
			final Thread localThread = Thread.currentThread();
			// Install a timer to kill this job
			Timer t = new Timer();
			// One-shot timer that interrupts this thread after FTP_TIMEOUT ms (3600000 ms is one
			// hour). The finally block cancels it when the job ends sooner.
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					localThread.interrupt();
				}
			}, FTP_TIMEOUT);

			// Create an FTP client to execute the session
			FTPClient ftp = new FTPClient();
			int reply;
			// Storage streams
			InputStream input = null;
			OutputStream output = null;
			boolean transferred = false;

			// Get the S/W update into the transfer file
			try {
				// Connect
				ftp.connect(target.getIPAddress());
				// This is the reply to the connect greeting. It is checked only after the password
				// is fetched.
				reply = ftp.getReplyCode();
				UpdateApplication.getInstance().log("FTPDownload: Connected to " + target.getIPAddress() + 
						"," + ftp.getReplyString());

				// Show busy
				UpdateApplication.getInstance().showBusy(true);

				// Check login reply
				PasswordManager passManager = PasswordManager.getInstance();
				String user = "root";
				String pass = passManager.getPassword(user,false);

				// Only a 2xx greeting goes on to login. Any other reply disconnects at once, so
				// nothing is transferred and the finally block skips cleanup.
				if (!FTPReply.isPositiveCompletion(reply)) {
					// Disconnect
					ftp.disconnect();
					UpdateApplication.getInstance().log("FTP server refused connection.");
				} else if (!ftp.login("root", pass)) {
					// Login fail - clear the stored password
					passManager.clearPassword("root");
					UpdateApplication.getInstance().log("Login failure.");
				} else {
					// Logged in
					ftp.setFileType(FTP.BINARY_FILE_TYPE); // Use binary mode
					UpdateApplication.getInstance().log("FTPDownload: login successful.");

					// Transfer input byte stream
					input = new FileInputStream(source);		
					// Transfer output stream
					output = ftp.storeFileStream(DESTINATION);
					// Get the reply			
					reply = ftp.getReplyCode();

					// The copy starts only on 150 (FILE_STATUS_OK) or a 3xx reply. Any other reply
					// logs the server text and leaves transferred false.
					if ((reply == FTPReply.FILE_STATUS_OK) || FTPReply.isPositiveIntermediate(reply)) {
						UpdateApplication.getInstance().log("FTPDownload: transferring image. Please wait.");
						Util.copyStream(input, output);
						// This only means the local copy finished. The server's final reply can
						// still clear it in the finally block.
						transferred = true;
					} else {
						// Get the response
						UpdateApplication.getInstance().log("FTPDownload: ( Error " + ftp.getReplyString() + ")");
					}
				}
			} catch (CopyStreamException e) {
				// CopyStreamException is a subclass of IOException, so this clause must stay ahead
				// of the IOException one or it is never reached.
				UpdateApplication.getInstance().log("FTPDownload: transfer aborted (" + e.getLocalizedMessage() + ").");
			} catch (IOException e) {
				e.printStackTrace();
				UpdateApplication.getInstance().log("FTPDownload: transfer failed (" + e.getLocalizedMessage() + ").");
			} finally {
				// Cleanup runs only on a live connection. A refused greeting has already
				// disconnected, so it skips this block.
				if (ftp.isConnected()) {
					try {
						// Close out
						if (input != null) {
							input.close();
						}
						// The data stream must be closed before completePendingCommand, which
						// reads the server's final reply for the upload. A failing reply turns
						// transferred back to false.
						if (output != null) {
							output.close();

							// Acknowledge the response
							transferred &= ftp.completePendingCommand();
						}

						ftp.logout();
						ftp.disconnect();
					} catch (IOException f) {
						// do nothing
					}
				}
				// Cancelled so the timer cannot interrupt this thread after the job has finished.
				t.cancel();
				// Unlock only here, inside the branch where tryLock succeeded, so the lock is
				// never released by a thread that does not hold it.
				lock.unlock();
				// Clear busy
				UpdateApplication.getInstance().showBusy(false);
				// Success is logged only when the copy finished and the server confirmed it.
				if (transferred) {
					UpdateApplication.getInstance().log("FTPDownload: Transfer complete.");
					UpdateApplication.getInstance().log(message);
				}
			}
		} else {
			// Another transfer holds the static lock, so this call transfers nothing and just
			// clears the busy indicator.
			UpdateApplication.getInstance().showBusy(false);
		}
	}

	/**
	 * Set the destination string into which to download a controller S/W update
	 */
	static String DESTINATION = "flash_all_force";
	/**
	 * FTP timeout
	 */
	static int FTP_TIMEOUT = 3600000;
	/**
	 * target
	 */
	ControllerAttributes target;
	/**
	 * source file
	 */
	File source;
	/**
	 * message to  log on completion
	 */
	String message;
	/**
	 * Only allow one thread at a time to do this
	 */
	static Lock lock = new ReentrantLock();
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
