/*
 * Uploads a firmware image file to one controller over HTTPS, posting to a fixed CGI path and
 * authenticating as USER with a password from PasswordManager. run() holds a static lock so only
 * one upload runs at a time. It shows the busy state, streams the form fields and then the file
 * bytes, and scans the response for an errorMessage attribute to decide whether to log the success
 * message. Several failure types are logged and clear the stored password. A timer interrupts the
 * thread after one hour, and the finally block releases the connection, file, timer and lock.
 */
package com.selbevia.opin.update;

import com.selbevia.opin.discovery.ControllerAttributes;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLProtocolException;

import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.Util;

/**
 * The Class EdgeSoloUpdateManager.
 */
public class EdgeSoloUpdateManager implements Runnable {
	
	/**
	 * Instantiates a new EdgeSolo update manager.
	 *
	 * @param targ the target controller
	 * @param src the source image file
	 * @param msg the message to be shown at the end of a successful download
	 */
	public EdgeSoloUpdateManager (ControllerAttributes targ, File src, String msg)
	{
		target = targ;
		source = src;
		message = msg;
	}
	/*
	 *  (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		// A second upload started while one is running does not wait: it only prints a message and
		// returns.
		if (lock.tryLock()) {
			final Thread localThread = Thread.currentThread();
			URLConnection connection = null;
			InputStream input = null;
			Timer t = new Timer();
			try {
				// DOWNLOAD_TIMEOUT is 3600000 ms, which is one hour.
				t.schedule (
						new TimerTask() {
							public void run() {
								localThread.interrupt();
							}
						}, 
						DOWNLOAD_TIMEOUT);


				UpdateApplication.getInstance().log("Connecting for download ..."); 
				UpdateApplication.getInstance().showBusy(true);
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, null, new SecureRandom());
				// This line sets the default SSL factory and the next lines set the default
				// Authenticator, both for the whole JVM, so later HTTPS connections and
				// authentication challenges anywhere in the program use them too.
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
				PasswordManager passManager = PasswordManager.getInstance();
				String pass = passManager.getPassword(USER,false);
				Authenticator.setDefault(new LocalAuthenticator (USER, pass));
				

				URL destination = new URL("https://" + target.getIPAddress() + CGI);
				UpdateApplication.getInstance().log ("Connecting to " + destination.toString());

				connection = destination.openConnection();
				UpdateApplication.getInstance().log ("  obtained a connection." + connection.getClass().getCanonicalName());
				if (connection instanceof HttpURLConnection)
				{
				HttpURLConnection cxn = (HttpURLConnection) connection;
				cxn.setRequestMethod("POST");
				cxn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );
				// Written as a plain prefix of the request body, ahead of the file bytes.
				String urlParameters = "name=\"firmwareUpdate\"&filename=\"" + source.getAbsolutePath() + "\"";
				// The declared length adds the file size, the parameter string and the 4 bytes of
				// the blank-line separator written below. For example, a 1000-byte file at
				// /tmp/a.bin gives a 43-character parameter string, so 1000 + 43 + 4 = 1047.
				cxn.setRequestProperty("CONTENT_LENGTH",  Long.toString (source.length() + urlParameters.length() + 4));
				cxn.setRequestProperty("Content-Language", "en-US");
				cxn.setUseCaches(false);
				cxn.setDoOutput(true);
				cxn.setDoInput(true);
				OutputStream output = cxn.getOutputStream ();
				DataOutputStream wr = new DataOutputStream( output);
				wr.writeBytes(urlParameters);
				wr.writeBytes("\r\n\r\n");
				// Flushing the wrapper pushes the parameters and separator out before the file
				// bytes are copied straight to the underlying stream, which keeps them in that
				// order.
				wr.flush();
				input = new FileInputStream(source);
				UpdateApplication.getInstance().log ("  starting transfer of "
						+ source.getAbsolutePath() + ",(" + Long.toString(source.length()) + "bytes)");

				Util.copyStream(input, output);
				input.close();
				output.close();
				wr.close();
				InputStream is = connection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				// matches() requires the whole line to match, so a line containing
				// errorMessage="Bad image" yields "Bad image" as group 1. Any such line marks the
				// upload as failed.
				Pattern p = Pattern.compile(".*errorMessage=\"([^\"]*).*");
				boolean success = true;
				while( (line = rd.readLine()) != null) {
					UpdateApplication.getInstance().log ("  transfer complete");
					Matcher m = p.matcher(line);
					if (m.matches()) {
						UpdateApplication.getInstance().log ("  " + m.group(1));
						success = false;
					}

				}
				rd.close();
				// The caller's message is logged only when no response line carried an
				// errorMessage.
				if (success) {
					UpdateApplication.getInstance().log ("  " + message);
				}
				}
				else
				{
					UpdateApplication.getInstance().log ("Failed HTTP connection.");
				}

			} 
			catch (SSLProtocolException ex) {
				UpdateApplication.getInstance().log("SSL Protocol Exception (" + ex.getLocalizedMessage() + ").");
				PasswordManager.getInstance().clearPassword(USER);
			}
			catch (KeyManagementException ex) {
				ex.printStackTrace();
				PasswordManager.getInstance().clearPassword(USER);
			}
			catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			} 
			catch (FileNotFoundException ex) {
				ex.printStackTrace();
				UpdateApplication.getInstance().log("File not found: (" + ex.getLocalizedMessage() + ")");
			}
			catch (MalformedURLException ex) {
				ex.printStackTrace();
				PasswordManager.getInstance().clearPassword(USER);
			}
			catch (CopyStreamException csex) {
				csex.printStackTrace();
				UpdateApplication.getInstance().log("CopyStream Exception: (" + csex.getLocalizedMessage() 
						+ ")");
				PasswordManager.getInstance().clearPassword(USER);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				UpdateApplication.getInstance().log("IO Exception: (" + ioex.getLocalizedMessage() 
						+ ")");
				PasswordManager.getInstance().clearPassword(USER);
			}

			finally {

				// Runs on success and after any caught exception, so the static lock is always
				// released for the next upload in those cases.
				if (connection != null && connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
				Util.closeQuietly(input);
				t.cancel();
				lock.unlock();
			}
			// Sits outside the finally block, so it runs after a normal finish or after any of the
			// caught exceptions.
			UpdateApplication.getInstance().showBusy(false);

		}
		else
		{
			System.out.println ("HTTPDownloadManager: failed to obtain lock ...");
		}
	}
	
	/** The Constant DOWNLOAD_TIMEOUT. */
	static int DOWNLOAD_TIMEOUT = 3600000;
	
	/** The Constant CGI. */
	static String CGI = "/cgi-bin/vertx_upload.cgi";
	
	/** The Constant USER. */
	static String USER = "admin";
	 
	/** The lock. */
	static Lock lock = new ReentrantLock();
	
	/** The message. */
	private String message;
	
	/** The target. */
	ControllerAttributes target;
	
	/** The source. */
	File source;
}
