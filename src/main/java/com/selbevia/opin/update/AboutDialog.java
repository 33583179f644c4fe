/*
 * Builds a modal dialog that shows a document loaded from a class resource in a read-only,
 * scrolling editor pane, with a localized button that hides it. If the resource is missing or
 * cannot be read, the failure is only written to standard error, and the dialog still opens with
 * an empty pane.
 */
package com.selbevia.opin.update;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

/**
 * The Class AboutDialog.
 */
public class AboutDialog extends JDialog { 
	
	/**
	 * Instantiates a new about dialog.
	 *
	 * @param parent the parent frame
	 * @param title the title
	 * @param page the page
	 */
	public AboutDialog (UpdateFrame parent,String title,String page)
	{
		// Modal, so while the dialog is shown the user cannot interact with the parent frame until
		// Dismiss hides it.
		super (parent,title,true);
		resources = new OPINResourceBundle(UpdateFrame.RESOURCE_NAME,parent.getLocale());
		JEditorPane editorPane = new JEditorPane ();
		// Resolved against the parent's class, so a page name without a leading slash is looked up
		// in that class's package.
		URL helpURL = parent.getClass().getResource(page);
		if (helpURL != null) {
			try { 
				editorPane.setPage(helpURL);
				System.err.println("AboutPane set text from:" + helpURL);
			} catch (IOException e) {
				System.err.println("Attempted to read a bad URL: " + helpURL);
			}
		} else {
			System.err.println ("Couldn't find file:" + page);
		}
		editorPane.setEditable(false);
		JScrollPane editorScrollPane = new JScrollPane(editorPane);
		// A five-pixel empty margin sits outside a lowered bevel that frames the text.
		editorScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createEmptyBorder(5, 5, 5, 5), BorderFactory
				.createBevelBorder(BevelBorder.LOWERED)));
		editorScrollPane
		.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		editorScrollPane.setPreferredSize(new Dimension(250, 145));
		editorScrollPane.setMinimumSize(new Dimension(100, 100));
		add (editorScrollPane,BorderLayout.CENTER);
		JButton dismiss = new JButton (resources.getString("button.dismiss"));
		dismiss.addActionListener( new ActionListener( ) {
			public void actionPerformed( ActionEvent e ) {
				// Only hides the dialog rather than disposing it, so the same instance can be
				// shown again without reloading the page.
				AboutDialog.this.setVisible(false);
			} 
		} );
		JPanel buttonPanel = new JPanel ();
		buttonPanel.add(dismiss,BorderLayout.EAST);
		add (buttonPanel,BorderLayout.SOUTH);
		// The fixed 600 by 400 window size governs the layout; the scroll pane in the centre fills
		// whatever space the south button row leaves.
		this.setSize(DIALOG_WIDTH,DIALOG_HEIGHT);
	}

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The Constant DIALOG_HEIGHT. */
	private static int DIALOG_HEIGHT = 400;
	
	/** The Constant DIALOG_WIDTH. */
	private static int DIALOG_WIDTH = 600;
	
	/** The resources. */
	private OPINResourceBundle resources;
}
