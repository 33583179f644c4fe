/*
 * Starts the update tool: on the Swing event thread it sets up the shared application's main
 * frame, gives it a window icon from a classpath image, shows it, then begins discovery.
 */
package com.selbevia.opin.update;

import java.awt.EventQueue;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * OPINTool OPINUpdate.java
 *
 */
public class OPINUpdate {
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// All frame setup and the start of discovery run on the event dispatch thread, as Swing
		// requires.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Set up the main frame
				final UpdateApplication app = UpdateApplication.getInstance();
				UpdateFrame frame = app.getMainFrame();
				frame.initialize();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // Set the application icon
                URL iconURL = getClass().getResource("/HecMulti.png");
                ImageIcon img = new ImageIcon(iconURL);
                frame.setIconImage(img.getImage());
                
				frame.setVisible(true);
				
				// Now discover
				app.discover();
			}
		});
	}
}
