/*
 * Lets the user view and edit the broadcast address stored in the UpdateApplication package's user
 * preferences, using four separate octet fields. The constructor reads the saved address and
 * splits it into those fields. Default refills all four with 255, and Cancel hides the dialog
 * without writing anything. Save parses and clamps the four values, stores the address, hides the
 * dialog and calls the application's discover(). CommandManager reads the same preference key, so
 * a saved value also changes where its commands are sent.
 */
package com.selbevia.opin.update;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The Class BroadcastAddressDialog.
 */
public class BroadcastAddressDialog extends JDialog {
   
	/**
	 * Instantiates a new broadcast address dialog.
	 *
	 * @param parent the parent frame
	 * @param title the title
	 */
	public BroadcastAddressDialog (UpdateFrame parent,String title) 
	{
		// Modal, so the parent frame does not accept input until one of the buttons hides the
		// dialog.
		super (parent,title,true);
		
		// Falls back to UpdateApplication.BROADCAST_ADDRESS when no address has yet been saved
		// under this key.
		String address = preferences.get("broadcast.address",UpdateApplication.BROADCAST_ADDRESS);
		System.out.println ("BroadcastAddressDialog: Read broadcast address:" + address);
		// The dot is wrapped in a character class because split takes a regular expression, in
		// which a bare dot would match every character.
		String [] octets = address.split("[.]");
		
		resources = new OPINResourceBundle(UpdateFrame.RESOURCE_NAME,parent.getLocale());
		
		JLabel instructions = new JLabel( );
		instructions.setBorder(new EmptyBorder(6, 6, 6, 6));
		// Wrapping the localized text in html tags makes the label render it as HTML rather than
		// as plain text.
		instructions.setText("<html>" + resources.getString("dialog.broadcast.instructions") + "</html>");
		instructions.setHorizontalAlignment(JLabel.LEFT);
		Box instructionsBox = Box.createHorizontalBox ();
		instructionsBox.add(instructions);
		
		Box mainBox = Box.createVerticalBox ();
		mainBox.add(instructionsBox);
		mainBox.add(Box.createVerticalStrut (20));
		
		
		JLabel label = new JLabel(resources.getString("label.broadcast.address"));
		Box labelBox = Box.createHorizontalBox ();
		labelBox.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelBox.add(Box.createHorizontalGlue());
		labelBox.add(label);
		labelBox.add(Box.createHorizontalGlue());
		mainBox.add(labelBox);
		
		
		Box octetBox = Box.createHorizontalBox ();
		// Any octet missing from the stored string is shown as 255; for example, "10.0.255" fills
		// the fourth field with 255.
		String val = "255";
		if (octets.length > 0) {
			val = octets[0]; 
		}
		octet1 = new JTextField(val);
		val = "255";
		if (octets.length > 1) {
			val = octets[1]; 
		}
		octet2 = new JTextField(val);
		val = "255";
		if (octets.length > 2) {
			val = octets[2]; 
		}
		octet3 = new JTextField(val);
		val = "255";
		if (octets.length > 3) {
			val = octets[3]; 
		}
		octet4 = new JTextField(val);
		octet1.setColumns(3);
		octet2.setColumns(3);
		octet3.setColumns(3);
		octet4.setColumns(3);
		
		
		// BoxLayout stretches children up to their maximum size, so pinning the maximum keeps each
		// field at 45 by 30 instead of filling the row.
		octet1.setMaximumSize(new Dimension (OCTET_BUTTON_WIDTH,BUTTON_HEIGHT));
		octet1.setPreferredSize(new Dimension (OCTET_BUTTON_WIDTH,BUTTON_HEIGHT));
		octet2.setMaximumSize(new Dimension (OCTET_BUTTON_WIDTH,BUTTON_HEIGHT));
		octet2.setPreferredSize(new Dimension (OCTET_BUTTON_WIDTH,BUTTON_HEIGHT));
		octet3.setMaximumSize(new Dimension (OCTET_BUTTON_WIDTH,BUTTON_HEIGHT));
		octet3.setPreferredSize(new Dimension (OCTET_BUTTON_WIDTH,BUTTON_HEIGHT));
		octet4.setMaximumSize(new Dimension (OCTET_BUTTON_WIDTH,BUTTON_HEIGHT));
		octet4.setPreferredSize(new Dimension (OCTET_BUTTON_WIDTH,BUTTON_HEIGHT));
		
		// Glue on both sides centres the four fields in the row.
		octetBox.add(Box.createHorizontalGlue());
		octetBox.add(octet1);
		octetBox.add(octet2);
		octetBox.add(octet3);
		octetBox.add(octet4);
		octetBox.add(Box.createHorizontalGlue());
		
		mainBox.add(octetBox);
		mainBox.add(Box.createVerticalGlue());
		add (mainBox,BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel ();
		JButton defaultButton = new JButton (resources.getString("button.broadcast.default"));
		
		defaultButton.setMinimumSize(new Dimension (BUTTON_WIDTH,BUTTON_HEIGHT));
		defaultButton.setPreferredSize(new Dimension (BUTTON_WIDTH,BUTTON_HEIGHT));
		
		defaultButton.addActionListener( new ActionListener( ) {
			public void actionPerformed( ActionEvent e ) {
				// Only changes the fields; nothing is stored until Save is pressed.
				octet1.setText("255");
				octet2.setText("255");
				octet3.setText("255");
				octet4.setText("255");
			} 
		} );
		JButton cancelButton = new JButton (resources.getString("button.cancel"));
		
		cancelButton.setMinimumSize(new Dimension (BUTTON_WIDTH,BUTTON_HEIGHT));
		cancelButton.setPreferredSize(new Dimension (BUTTON_WIDTH,BUTTON_HEIGHT));
		
		cancelButton.addActionListener( new ActionListener( ) {
			public void actionPerformed( ActionEvent e ) {
				BroadcastAddressDialog.this.setVisible(false);
			} 
		} );
		JButton saveButton = new JButton (resources.getString("button.save"));
		
		saveButton.setMinimumSize(new Dimension (BUTTON_WIDTH,BUTTON_HEIGHT));
		saveButton.setPreferredSize(new Dimension (BUTTON_WIDTH,BUTTON_HEIGHT));
		
		saveButton.addActionListener( new ActionListener( ) {
			public void actionPerformed( ActionEvent e ) {
				 int o1, o2, o3, o4;
				 try {
					 // All four fields must parse as plain integers, with no surrounding spaces,
					 // before anything is written.
					 o1 = Integer.parseInt(octet1.getText());
					 o2 = Integer.parseInt(octet2.getText());
					 o3 = Integer.parseInt(octet3.getText());
					 o4 = Integer.parseInt(octet4.getText());
				 } catch (NumberFormatException ex) {
					 // Nothing is saved; the dialog stays open for the user to correct the address
					 JOptionPane.showMessageDialog(BroadcastAddressDialog.this, resources.getString("message.broadcast.invalid"));
					 return;
				 }
				
				 // Out-of-range values are clamped rather than rejected: an entry of 300 is saved
				 // as 255, and -4 as 0.
				 if (o1 > 255) { o1 = 255; }
				 if (o2 > 255) { o2 = 255; }
				 if (o3 > 255) { o3 = 255; }
				 if (o4 > 255) { o4 = 255; }
				 if (o1 < 0) { o1 = 0; }
				 if (o2 < 0) { o2 = 0; }
				 if (o3 < 0) { o3 = 0; }
				 if (o4 < 0) { o4 = 0; }
				String addr = String.format("%d.%d.%d.%d",o1,o2,o3,o4);
				preferences.put("broadcast.address",addr);
				System.out.println ("BroadcastAddressDialog: Saved broadcast address: " + addr);
				BroadcastAddressDialog.this.setVisible(false);
				// Called only after the new preference has been written and the dialog hidden.
				UpdateApplication.getInstance().discover();
			} 
		} );
		 
		Box buttonBox = Box.createHorizontalBox ();
		buttonBox.add(defaultButton);
		buttonBox.add(cancelButton);
		buttonBox.add(saveButton);
		buttonBox.add(Box.createHorizontalGlue());
		buttonPanel.add(buttonBox);
		add (buttonPanel,BorderLayout.SOUTH);
		this.setSize(DIALOG_WIDTH,DIALOG_HEIGHT);
		// A null argument centres the dialog on the screen rather than over the parent frame.
		this.setLocationRelativeTo(null);
	}
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;


	/** The Constant BUTTON_HEIGHT. */
	static int BUTTON_HEIGHT = 30;
	
	/** The Constant BUTTON_WIDTH. */
	static int BUTTON_WIDTH = 120;
	
	
	/** The Constant OCTET_BUTTON_WIDTH. */
	static int OCTET_BUTTON_WIDTH = 45;
	

	/** The Constant DIALOG_HEIGHT. */
	private static int DIALOG_HEIGHT = 200;
	
	/** The Constant DIALOG_WIDTH. */
	private static int DIALOG_WIDTH = 500;
	
	 
	
	/** The resources. */
	private OPINResourceBundle resources;
	
	/** The octet1. */
	private JTextField octet1;
	
	/** The octet2. */
	private JTextField octet2;
	
	/** The octet3. */
	private JTextField octet3;
	
	/** The octet4. */
	private JTextField octet4;
	
	/** The preferences. */
	private Preferences preferences = Preferences.userNodeForPackage(UpdateApplication.class);  
}
