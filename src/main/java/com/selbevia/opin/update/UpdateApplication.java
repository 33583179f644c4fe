/*
 * Routes named property-change events from the update frame, the broadcaster and SSH workers to
 * actions on network controllers, through one lazily created instance. Discovery, blinking,
 * downloads and remote commands each run on a new thread, so the listener returns at once. The
 * controller's model string picks the transport: VERTX models use FTP, SOLO models use their own
 * manager, and all other models use SSH. Button states are recomputed from the frame's selection,
 * whether a file path is known, and the model's update type.
 */
package com.selbevia.opin.update;

import com.selbevia.opin.discovery.BroadcastManager;
import com.selbevia.opin.discovery.ControllerAttributes;
import com.selbevia.opin.discovery.ControllerTable;

import java.awt.Desktop;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/** **
 * UpdateApplication wires the update frame to a BroadcastManager that
 * discovers controllers on the network, and a ControllerTable that organizes
 * and displays information about those controllers.
 */
public class UpdateApplication extends WindowAdapter implements PropertyChangeListener
{
	/**
	 * Used when the "broadcast.address" preference is unset; the limited broadcast address reaches
	 * only the local subnet.
	 */
	static String BROADCAST_ADDRESS = "255.255.255.255";

	/**
	 * One broadcaster is reused for every discovery run, and its controller queue is read whenever
	 * it reports "discovered".
	 */
	BroadcastManager broadcaster;


	private UpdateFrame frame;
	private ControllerTable model = new ControllerTable();
	private OPINResourceBundle resources;

	private Preferences preferences;

	/**
	 * Null until a non-empty "file_changed" path arrives, and while null, enableUI keeps Install
	 * off.
	 */
	private File downloadPath;

	/**
	 * Because this object listens to both the broadcaster and the frame, every event from either
	 * one reaches propertyChange.
	 */
	private UpdateApplication() {
		super();
		frame = new UpdateFrame(this.model);
		frame.addWindowListener(this);
		preferences = Preferences.userNodeForPackage(this.getClass());
    	this.broadcaster = new BroadcastManager();
    	this.resources = new OPINResourceBundle(UpdateFrame.RESOURCE_NAME, Locale.getDefault());

		this.broadcaster.addPropertyChangeListener(this);
		frame.addPropertyChangeListener(this);
	}

	// Singleton stuff
	private static UpdateApplication instance;

	/**
	 * Synchronized so that concurrent first calls cannot build two frames.
	 */
	public static synchronized UpdateApplication getInstance() {
		if (instance == null) {
			instance = new UpdateApplication();
		}
		return instance;
	}
	/**
	 *	Inhibit cloning this Singleton
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}


	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// A job's next step names the job's own controller; any other event reads the selection once.
		// Each handler that needs a controller checks it for null itself or through execute and download.
		ControllerAttributes controller = (event.getNewValue() instanceof ControllerAttributes)
				? (ControllerAttributes) event.getNewValue() : frame.getSelectedController();

		// Names must match exactly, and any unrecognised name is ignored.
		if(event.getPropertyName().equals("blink")) {
			if (controller != null) {
				// The on or off state comes from the toggle button at the moment of the event, not
				// from the event itself.
				blink(controller, frame.isBlinkButtonSelected());
			}
		} else if(event.getPropertyName().equals("browse")) {
			if (controller != null) {
				launchBrowser(controller.getIPAddress());
			}
		} else if(event.getPropertyName().equals("help")) {
			try
			{
				File f = new File(".");
				// The help file is found under the process's working directory, with Windows
				// separators.
				String path = f.getCanonicalPath()+"\\Help Files\\EdgeIntegration.chm";

						Runtime.getRuntime().exec("hh.exe -mapid 13 "+path);
			}
			catch(IOException e)
			{
					e.printStackTrace();
					this.log(e.getLocalizedMessage());
			}
		} else if(event.getPropertyName().equals("changeover")) {
			// For SOLO and VERTX models this does nothing, because execute runs only SSH commands.
			execute(controller, "changeover", "/sbin/changeover", null);
		} else if(event.getPropertyName().equals("discovered")) {
    		// The event's new value is a status text; an empty one is not logged, and the whole
    		// current queue is handed to the table each time.
    		if (event.getNewValue().toString().length() > 0) {
    			this.log(event.getNewValue().toString());
    		}
    		ConcurrentLinkedQueue<ControllerAttributes> queue = this.broadcaster.getControllers();
    		this.model.updateTable(queue);
		} else if(event.getPropertyName().equals("discover")) {
			discover();
		} else if(event.getPropertyName().equals("find_file")) {
			chooseFile(controller);
		} else if(event.getPropertyName().equals("file_changed")) {
			String filePath = (String)(event.getNewValue());
			// A null or empty path is ignored, so clearing the field keeps the previous
			// downloadPath.
			if (filePath != null && filePath.length() > 0) {
				this.downloadPath = new File(filePath);
				/** Cache the enclosing directory path; a path typed so far as "/" has none */
				if (downloadPath.getParent() != null) {
					this.preferences.put("choose.directory", downloadPath.getParent());
				}
				configureUI(controller);
			}
		} else if(event.getPropertyName().equals("install")) {
			// Custom button text
			Object[] options = {"Continue", "Cancel"};
			String prompt = "If power or network disruption occurs during this process, the controller may be unrecoverable and \n will need to be returned to Contoso for firmware reloading.";
			// The return value is the chosen button's index: "Continue" is 0, which equals
			// YES_OPTION; Cancel gives 1 and closing the dialog gives CLOSED_OPTION (-1), and
			// neither downloads.
			int n = JOptionPane.showOptionDialog(null,
			    prompt,
			    "Edge",
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.WARNING_MESSAGE,
			    null,     //do not use a custom Icon
			    options,  //the titles of buttons
			    options[0]); //default button title

			if (n == JOptionPane.YES_OPTION) {	//continue selected
				this.download(controller);
			}
		} else if(event.getPropertyName().equals("rollback")) {
			execute(controller, "rollback", "/sbin/rollback", null);
		} else if(event.getPropertyName().equals("row_selected")) {
			configureUI(controller);
		} else if(event.getPropertyName().equals("rpm")) {
			// Installs the uploaded package, then passes "unpack" to the SSH manager as the
			// follow-up operation.
			execute(controller, "rpm", "rpm -i /mnt/transfer/update.rpm", "unpack");
		} else if(event.getPropertyName().equals("unpack")) {
			if (controller != null) {
				// The model string comes from the device, so it is quoted before it goes into the
				// remote command line.
				execute(controller, "unpack", "/tmp/rpm/rpm_post_install " + shellQuote(controller.getModel()), null);
			}
		}

	}

	public void log(String message) {
		frame.logStatus(message);
	}

	/** Quotes a value so the remote shell passes it as a single literal argument. */
	private static String shellQuote(String value) {
		// Each embedded quote closes the string, adds an escaped quote and reopens it, so O'Neil
		// becomes 'O'\''Neil'; a null value becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

    public void discover() {
		Thread broadcastThread = new Thread(this.broadcaster);
    	// The broadcaster is shared across runs, so the address must be set before the new thread
    	// starts.
    	String address = this.preferences.get("broadcast.address", BROADCAST_ADDRESS);
    	if (address == null) {
    		address = BROADCAST_ADDRESS;
    	}
		this.broadcaster.setAddress(address);
    	broadcastThread.start();
		// Buttons stay off until a later showBusy(false) or row selection re-runs configureUI.
		disableUI();
    }

	public void showBusy(boolean busy) {
		frame.showBusy(busy);
		if (busy) {
			disableUI();
		} else {
			configureUI(frame.getSelectedController());
		}
	}

	protected UpdateFrame getMainFrame() {
		return frame;
	}

	/**
	 * The argument only decides between enabling and disabling; enabling is worked out from the
	 * frame's current selection.
	 */
	private void configureUI(ControllerAttributes controller) {
		if (controller == null) {
			this.disableUI();
		} else {
			this.enableUI(frame.getSelectedController());
		}
	}

	private void disableUI() {
		frame.enableBrowserButton(false);
		frame.enableBlinkButton(false);
		frame.enableChangeoverButton(false);
		frame.enableInstallButton(false);
		frame.enableRollbackButton(false);
	}

	private void enableUI(ControllerAttributes controller) {
		frame.enableBrowserButton(true);
		frame.enableBlinkButton(true);

		// install requires a path
		// Install is enabled only after a file path is known from a "file_changed" event.
		frame.enableInstallButton(this.downloadPath != null);

		String model = controller.getModel();
		UpdateType updateType = updateTypeForModel(model);
		// Only OPIN models get changeover and rollback, which matches execute's SSH-only path.
		if(updateType != UpdateType.OPIN) {
			frame.enableChangeoverButton(false);
			frame.enableRollbackButton(false);
		} else {
			frame.enableChangeoverButton(true);
			frame.enableRollbackButton(true);
		}
	}

	private void blink(ControllerAttributes target, boolean blinkOn) {
		String command = CommandManager.BLINK_OFF;
		if (blinkOn) command = CommandManager.BLINK_ON;
		CommandManager mgr = new CommandManager(command, target);
		Thread commandThread = new Thread(mgr);
		commandThread.start();
	}

	/**image path*/
	URL imageURL = UpdateFrame.class.getResource("images/red-button.gif");

	private void chooseFile(ControllerAttributes controller) {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The start directory is the last one stored by either file_changed or this chooser.
		String currentDirectoryPath = preferences.get("choose.directory", null);
		if (currentDirectoryPath != null) {
			chooser.setCurrentDirectory(new File(currentDirectoryPath));
		}
		int returnVal = chooser.showDialog(frame, resources.getString("filechooser.select"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Install is enabled as soon as the dialog is approved, before the selected file is
			// checked for null.
			frame.enableInstallButton(true);
			File path = chooser.getSelectedFile();
			if (path != null) {
				frame.setFilePath(path.getPath());
				/** Cache the enclosing directory path */
				preferences.put("choose.directory", path.getParent());
				configureUI(frame.getSelectedController());
			}
		}
	}

	/**
	 * With no controller nothing happens and the buttons keep their state.
	 */
	private void download(ControllerAttributes controller) {
		if (controller == null) {
			return;
		}

		// The file comes from the frame's update-path field, not from the cached downloadPath.
		File path = new File(frame.getUpdatePath());
		String model = controller.getModel();
		String completionMessage = null;

		UpdateType updateType = updateTypeForModel(model);
		if (updateType == UpdateType.SOLO) {
			completionMessage = resources.getString("message.solo.completion");
			EdgeSoloUpdateManager mgr = new EdgeSoloUpdateManager(controller, path, completionMessage);
			Thread downloadThread = new Thread(mgr);
			downloadThread.start();
		} else if (updateType == UpdateType.VERTX) {
			completionMessage = resources.getString("message.vertx.completion");
			FTPDownloadManager mgr = new FTPDownloadManager(controller, path, completionMessage);
			Thread downloadThread = new Thread(mgr);
			downloadThread.start();
		} else {
			completionMessage = resources.getString("message.arm.completion");
			// Only the SSH route registers this listener and passes "rpm" as the next operation,
			// so only ARM updates continue into the rpm and unpack steps.
			SSHDownloadManager mgr = new SSHDownloadManager(controller, path, completionMessage, "rpm");
			mgr.addPropertyChangeListener(this);
			Thread downloadThread = new Thread(mgr);
			downloadThread.start();
		}
		// The buttons are disabled right after the worker thread starts, without waiting for it to
		// finish.
		disableUI();
	}

	private void execute(ControllerAttributes controller, String operation, String command, String nextOperation) {
			if (controller == null) {
			return;
		}

		String model = controller.getModel();
		String completionMessage = null;
		UpdateType updateType = updateTypeForModel(model);
		if (updateType != UpdateType.SOLO && updateType != UpdateType.VERTX) {
			// The message key is built from the operation name, so "rpm" reads
			// "message.arm.rpm.completion".
			completionMessage = resources.getString("message.arm."+operation+".completion");
			SSHCommandManager mgr = new SSHCommandManager(controller, command, nextOperation, completionMessage);
			mgr.addPropertyChangeListener(this);
			Thread commandThread = new Thread(mgr);
			commandThread.start();
		}
	}

	private void launchBrowser(String ipAddress) {
		// Controllers are always opened over plain http at their bare IP address.
		String url = "http://" + ipAddress;

		// Is the Java Desktop class supported ?
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();

			// Is the browse() method supported ?
			if (desktop.isSupported(Desktop.Action.BROWSE)) {
				// Create a new URI
				URI uri = null;
				try {
					uri = new URI(url);
				    desktop.browse(uri);
				} catch (IOException ioe) {
					this.frame.logStatus(ioe.getLocalizedMessage());
				} catch (URISyntaxException use) {
					this.frame.logStatus(use.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Matching is exact and case-sensitive: "ES400-AP1" gives SOLO, "V2000" gives VERTX, and
	 * "es400" falls through to OPIN.
	 */
	public UpdateType updateTypeForModel(String modelNumber) {
		// Identify controller types
		// E400, V1000 and V2000 controllers are vertx based Edges (utilize FTP)
		if (modelNumber.equals("E400") || modelNumber.equals("V1000") || modelNumber.equals("V2000")) {
			return UpdateType.VERTX;
		}
		// ES400 controllers use the Solo update
		else if (modelNumber.equals("ES400") || modelNumber.equals("ES400-AP1")) {
			return UpdateType.SOLO;
		}
		// anything else is ARM based Edge
		else {
			return UpdateType.OPIN;
		}
	}


	/**
	 * Only the frame's preferences are saved here; the chosen directory is written to Preferences
	 * each time it changes.
	 */
	@Override
	public void windowClosing(final WindowEvent we) {
		System.out.println("UpdateApplication: trapped windowClosing event");
		frame.savePreferences();
	}
}
