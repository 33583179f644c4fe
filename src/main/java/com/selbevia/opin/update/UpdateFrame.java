/*
 * Shows the controllers of a shared ControllerTable model in a sortable table, with a file path
 * row, a status log and a column of action buttons. The window does no update work of its own.
 * Each button, each edit of the path field and each table selection change is sent as a named
 * property change event to the registered listeners, which call back into the enable, setFilePath,
 * logStatus and showBusy methods. Callers construct the frame, add listeners and then call
 * initialize once before using anything else, because the widgets and the resource bundle are
 * created there. Window bounds are read from user preferences in initialize and written back by
 * savePreferences.
 */
package com.selbevia.opin.update;

import com.selbevia.opin.discovery.ControllerAttributes;
import com.selbevia.opin.discovery.ControllerTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;
import javax.swing.text.BadLocationException;

/**
 * Main window.
 */
class UpdateFrame extends JFrame implements ListSelectionListener {
    /**
     * Layout sizes in pixels: the table area gets DEFAULT_WIDTH-RIGHT_PANEL_WIDTH by
     * DEFAULT_HEIGHT-BOTTOM_PANEL_HEIGHT, which is 650 by 200, and the button column is 150 by
     * 200.
     */
    static int DEFAULT_HEIGHT = 500;
    static int DEFAULT_WIDTH = 800;
    static int BUTTON_HEIGHT = 30;
    static int BUTTON_WIDTH = 120;
    static int RIGHT_PANEL_WIDTH = 150;
    static int BOTTOM_PANEL_HEIGHT = 300;
    static int STATUS_PANEL_HEIGHT = 200;

	// Resource bundle name
	public static String RESOURCE_NAME = "OPINUpdate";

	private static final long serialVersionUID = 7608183890284246554L;

    private final static String newline = "\n";

    private ImageIcon busyIcon;
    private JButton blinkButton;
    private JButton browseButton;
    private JButton browserButton;
    private JButton changeoverButton;
    private JButton discoverButton;
    private JButton installButton;
    private JButton rollbackButton;
    private JButton helpButton;
    private JLabel blinkStatus;
    private JLabel busyStatus;
    private JTextArea statusArea;
    private JMenu editMenu;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JMenu licenseMenu;
    private JMenu viewMenu;
    private JMenuItem aboutMenuItem;
    private JMenuItem HelpContentMenuItem;
    private JMenuItem broadcastMenuItem;
    private JMenuItem clearMenuItem;
    private JMenuItem exitMenuItem;
    private JMenuItem appLicenseMenuItem;
    private JMenuItem localeMenuItem;
    private JMenuItem sshLicenseMenuItem;
    private JPanel filePathPanel;
    private JScrollPane logScrollPane;
    private JScrollPane tableScrollPane;
    private JTextField updatePathTextField;

    /**
     * Holds the listeners that receive every named event the window fires, such as "discover",
     * "install" or "row_selected".
     */
    private EventListenerList listenerList = new EventListenerList();
    
    // True if blink is selected
    private boolean blinkButtonSelected;
    
    /**
     * The same model backs the table and its row sorter, and valueChanged reads the selected
     * controller from it.
     */
    private ControllerTable model;

    private JTable table;
    
    /**
     * Stays null until setLocalizedLabels runs in initialize, and the Broadcast and About menu
     * actions read their titles from it.
     */
    private OPINResourceBundle resources;
    
    /**
     * Null whenever no table row is selected.
     */
    private ControllerAttributes selectedController;
    
    /**
     * Per-user preferences node for the UpdateApplication package, holding the saved window
     * bounds.
     */
    private Preferences preferences;
    
    public UpdateFrame( ControllerTable tableModel)
    {
        model = tableModel;
        preferences = Preferences.userNodeForPackage( com.selbevia.opin.update.UpdateApplication.class);
        // Sets the look and feel before initialize creates any component, so every widget picks it
        // up. If this fails, the exception is ignored and the default look and feel stays.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
    }
    
    /**
     * Add a property change listener.
     * 
     * @param l the listener.
     */
    public void addPropertyChangeListener( PropertyChangeListener l)
    {
        listenerList.add( PropertyChangeListener.class, l);
    }

    /**
     * Fire a property change to all the listeners.
     * @param propertyName The property to change.
     * @param oldValue The old value.
     * @param newValue The new value.
     */
    protected void firePropertyChange( String propertyName, String oldValue, String newValue) 
    {
        // The array alternates class and listener entries. Stepping back by two from the end
        // notifies listeners in reverse order of registration: for A added before B, the array is
        // [PCL, A, PCL, B], so i=2 calls B first, then i=0 calls A.
        Object[] listeners = listenerList.getListenerList();
        for( int i=listeners.length-2; i>=0; i-=2) 
        {
            if( listeners[i]==PropertyChangeListener.class) 
            {
                // Listeners are called directly, not through PropertyChangeSupport, so an event
                // whose old and new values are equal, as in "row_selected" with "" and "", is
                // still delivered.
                PropertyChangeEvent event = new PropertyChangeEvent( this, propertyName, oldValue, newValue);
                ((PropertyChangeListener)listeners[i+1]).propertyChange(event);
            }
        }
    }
    
    public String getUpdatePath()
    {
    	// Returns the raw field text, untrimmed, unlike the value carried by "file_changed"
    	// events.
    	return updatePathTextField.getText();
    }
    
    /**
     * Builds every widget, menu and listener, so it must run once before any getter or enable
     * method is used. It ends by firing "row_selected", which reaches only listeners added
     * beforehand.
     */
    public void initialize() 
    {
        // Use this to place the window on the screen the same place it was before.
        int left = preferences.getInt( "left", 0);
        int top = preferences.getInt( "top", 0);
        int width = preferences.getInt( "width", DEFAULT_WIDTH);
        int height = preferences.getInt( "height", DEFAULT_HEIGHT);
        // On the first run, with no saved preferences, the window opens at 0,0 with size 800 by
        // 500.
        setBounds( left, top, width, height);
        
        // The table goes in the centre, the path row and log go in the south, and the action
        // buttons go in the east.
        BorderLayout frameLayout = new BorderLayout();
        getContentPane().setLayout( frameLayout);

        //
        // Menu bar
        //
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar( menuBar);

        fileMenu = new JMenu();
        menuBar.add( fileMenu);

        exitMenuItem = new JMenuItem();
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed( ActionEvent event)
            {
                // Ends the JVM at once, and nothing on this path calls savePreferences.
                System.exit( 0);
            }
		});
        fileMenu.add( exitMenuItem);
        
        editMenu = new JMenu();
        menuBar.add( editMenu);
        
        broadcastMenuItem = new JMenuItem();
        // Kept so the anonymous listeners below can pass the frame as dialog owner, because inside
        // them this refers to the listener.
        final UpdateFrame frame = this;
        broadcastMenuItem.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event) 
			{
				// Put up the dialog
				BroadcastAddressDialog dialog = new BroadcastAddressDialog( frame, resources.getString( "menu.broadcast"));
				dialog.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);
			}});
        editMenu.add( broadcastMenuItem);
        
        clearMenuItem = new JMenuItem();
        clearMenuItem.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) 
			{
				try 
				{
					// Removes the whole document range, from 0 to its current length, leaving the
					// log empty.
					statusArea.getDocument().remove( 0, statusArea.getDocument().getLength());
				} catch( BadLocationException e) 
				{
					e.printStackTrace();
				}
			}});
        editMenu.add( clearMenuItem);
        
        helpMenu = new JMenu();
        menuBar.add( helpMenu);
        
        HelpContentMenuItem = new JMenuItem();
        HelpContentMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try 
                {
					// Builds the help file path from the canonical working directory plus a
					// Windows-style relative path, then launches hh.exe with the map id given. An
					// IOException is only printed.
					String cmd = new File(".").getCanonicalPath();
                    cmd = cmd + "\\Help Files\\EdgeIntegration.chm";
                    Runtime.getRuntime().exec("hh.exe -mapid 13 " + cmd);
                } catch (IOException e) 
                {
                	e.printStackTrace();
                }
            }
        });
        helpMenu.add( HelpContentMenuItem);

        aboutMenuItem = new JMenuItem();
        aboutMenuItem.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event) 
			{
				AboutDialog dialog = new AboutDialog( frame, resources.getString( "menu.about"), "about.html");
				dialog.setVisible(true);
			}});
        helpMenu.add( aboutMenuItem);

        //
        // Main UI
        //
        Box centerBox = Box.createVerticalBox();
        centerBox.setBorder(new EmptyBorder(0, 0, 0, 0));
        centerBox.setPreferredSize(new Dimension(DEFAULT_WIDTH-RIGHT_PANEL_WIDTH, DEFAULT_HEIGHT-BOTTOM_PANEL_HEIGHT));

    	// Single selection means getSelectedRow in valueChanged names the only selected row.
    	table = new JTable( model);
        table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener( this);
        table.setBackground( new Color( 0, 0, 0x33));
        table.setForeground( new Color( 0x99, 0xff, 0xff));
        
    	tableScrollPane = new JScrollPane( table);
        tableScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		centerBox.add(tableScrollPane);
        
        // Add a sorter after you've laid out the table
        TableRowSorter<ControllerTable> sorter = new TableRowSorter<ControllerTable>( model);
        table.setRowSorter( sorter);
        
        this.getContentPane().add( centerBox, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel();
        // Total height of the 2 boxes
        bottomPanel.setPreferredSize(new Dimension(DEFAULT_WIDTH, BOTTOM_PANEL_HEIGHT));
        GridBagLayout gridBag = new GridBagLayout();
        bottomPanel.setLayout( gridBag);
        // One constraints object is reused for both rows. GridBagLayout.setConstraints copies it,
        // so changing its fields afterwards does not affect components already added.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        // REMAINDER with gridx 0 makes each component span the full width on its own row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.weightx = 1.0;
        
        // File path row
        filePathPanel = new JPanel();
        Box filePathBox = Box.createHorizontalBox();
        filePathBox.setPreferredSize(new Dimension(DEFAULT_WIDTH, BUTTON_HEIGHT));
        updatePathTextField = new JTextField("");
        // Insert and remove both fire "file_changed" with the trimmed text and a null old value.
        // changedUpdate fires nothing, because a plain field has no attribute changes. setFilePath
        // goes through these listeners as well.
        updatePathTextField.getDocument().addDocumentListener( new DocumentListener() {
        	public void insertUpdate( DocumentEvent evt) 
        	{
				firePropertyChange( "file_changed", null, updatePathTextField.getText().trim());        		
        	}
        	public void removeUpdate( DocumentEvent evt) 
        	{
        		firePropertyChange( "file_changed", null, updatePathTextField.getText().trim());        		
        	}
        	public void changedUpdate( DocumentEvent evt) {}
        });
        filePathBox.add(updatePathTextField);
        filePathBox.add(Box.createHorizontalStrut(20));
        browseButton = new JButton();
        browseButton.setMinimumSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
        browseButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
        browseButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) 
			{
				// Only announces the request; a listener that picks a file can put it into the
				// field with setFilePath.
				firePropertyChange( "find_file", null, null);
			}}
        );
        filePathBox.add(browseButton);
        filePathBox.add(Box.createHorizontalGlue());
        filePathPanel.add( filePathBox);
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridheight = 1;
        c.gridy = 0;
        // A vertical weight of 0 keeps the path row at its preferred height when the window grows.
        c.weighty = 0.0;
        gridBag.setConstraints(filePathPanel, c);
        bottomPanel.add( filePathPanel);
        
        // Status log window
        statusArea = new JTextArea( 5, 20);
        // Read-only for the user; text arrives only through logStatus or is removed by the Clear
        // menu item.
        statusArea.setEditable( false);
        logScrollPane = new JScrollPane( statusArea);
        logScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        logScrollPane.setMinimumSize( new Dimension( DEFAULT_WIDTH, STATUS_PANEL_HEIGHT));
        
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.gridy = 1;
        // With a vertical weight of 1 and REMAINDER height, the log takes all extra vertical space
        // in the bottom panel.
        c.weighty = 1.0;
        gridBag.setConstraints( logScrollPane, c);
        bottomPanel.add( logScrollPane);

        this.getContentPane().add( bottomPanel, BorderLayout.SOUTH);
        
        // The right side action panel
        JPanel rightSidePanel = new JPanel();
        rightSidePanel.setPreferredSize( new Dimension( RIGHT_PANEL_WIDTH, DEFAULT_HEIGHT-BOTTOM_PANEL_HEIGHT));
        Box actionBox = Box.createVerticalBox();
        actionBox.add(Box.createRigidArea(new Dimension(10, 20)));
        
        Box discoverBox = Box.createHorizontalBox();
        discoverBox.setBorder(new EmptyBorder(0, 10, 0, 0));
        discoverButton = new JButton();
        discoverButton.setPreferredSize( new Dimension( BUTTON_WIDTH,BUTTON_HEIGHT));
        discoverButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) 
			{
				firePropertyChange( "discover", null, null);
			}}
        );
        discoverBox.add(discoverButton);
        discoverBox.add(Box.createHorizontalGlue());
 
        Box browserBox = Box.createHorizontalBox();
        browserBox.setBorder(new EmptyBorder(10, 10, 0, 0));
        browserButton = new JButton();
        browserButton.setPreferredSize( new Dimension( BUTTON_WIDTH,BUTTON_HEIGHT));
        browserButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) 
			{
				firePropertyChange( "browse", null, null);
			}}
        );
        browserBox.add(browserButton);
        browserBox.add(Box.createHorizontalGlue());

        Box blinkBox = Box.createHorizontalBox();
        blinkBox.setBorder(new EmptyBorder( 10, 10, 0, 0));
        // The blink on or off state lives in this field rather than in the button, and listeners
        // read it through isBlinkButtonSelected.
        blinkButtonSelected = false;
        blinkButton = new JButton();
        blinkButton.setPreferredSize( new Dimension( BUTTON_WIDTH,BUTTON_HEIGHT));
        blinkButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) 
			{
				// Each click flips the state and shows green when it becomes on or red when it
				// becomes off. The "blink" event carries no values, so listeners must query the
				// state.
				blinkButtonSelected = !blinkButtonSelected;
				blinkButton.setSelected( blinkButtonSelected);
				if( blinkButtonSelected) 
				{
					// Set green button
					setIndicator( Color.green);
				} else 
				{
					// Set red button
					setIndicator( Color.red);
				}
				firePropertyChange( "blink", null, null);
			}}
        );
        blinkBox.add(blinkButton);
        blinkStatus = new JLabel();
        // Must come after blinkStatus is created, because setIndicator puts the icon on that
        // label. White marks the not-yet-enabled state.
        setIndicator( Color.white);
        blinkBox.add(Box.createRigidArea(new Dimension( 10, 15)));
        blinkBox.add(blinkStatus);
        blinkBox.add(Box.createHorizontalGlue());
        
        Box installBox = Box.createHorizontalBox();
        installBox.setBorder(new EmptyBorder( 10, 10, 0, 0));
        installButton = new JButton();
        installButton.setPreferredSize( new Dimension( BUTTON_WIDTH,BUTTON_HEIGHT));
        installButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) 
			{
				firePropertyChange( "install", null, null);
			}}
        );
        installBox.add(installButton);
        installBox.add(Box.createHorizontalGlue());
        
        Box changeoverBox = Box.createHorizontalBox();
        changeoverBox.setBorder(new EmptyBorder( 10, 10, 0, 0));
        changeoverButton = new JButton();
        changeoverButton.setPreferredSize( new Dimension( BUTTON_WIDTH,BUTTON_HEIGHT));
        changeoverButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) 
			{
				firePropertyChange( "changeover", null, null);
			}}
        );
        changeoverBox.add(changeoverButton);
        changeoverBox.add(Box.createHorizontalGlue());
        
        Box rollbackBox = Box.createHorizontalBox();
        rollbackBox.setBorder(new EmptyBorder( 10, 10, 0, 0));
        rollbackButton = new JButton();
        rollbackButton.setPreferredSize( new Dimension( BUTTON_WIDTH,BUTTON_HEIGHT));
        rollbackButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) 
			{
				firePropertyChange( "rollback", null, null);
			}}
        );
        rollbackBox.add(rollbackButton);
        rollbackBox.add(Box.createHorizontalGlue());
        
        Box helpBox = Box.createHorizontalBox();
        helpBox.setBorder(new EmptyBorder( 10, 10, 0, 0));
        helpButton = new JButton();
        helpButton.setPreferredSize( new Dimension( BUTTON_WIDTH,BUTTON_HEIGHT));
        helpButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt) 
			{
				firePropertyChange( "help", null, null);
			}}
        );
        helpBox.add(helpButton);
        helpBox.add(Box.createHorizontalGlue());
        
        Box busyBox = Box.createHorizontalBox();
        busyBox.setBorder(new EmptyBorder( 10, 10, 0, 0));
        busyStatus = new JLabel( "");
        // Loaded once. If the resource is missing, busyIcon stays null and showBusy(true) shows
        // nothing.
        URL imageURL = UpdateFrame.class.getResource( "images/busy-wheel.gif");
        if( imageURL != null)
        {
            busyIcon = new ImageIcon( imageURL);
        }
        busyBox.add(Box.createRigidArea(new Dimension( 10, 15)));
        busyBox.add(busyStatus);
        busyBox.add(Box.createHorizontalGlue());

        // The order of these adds is the top-to-bottom order of the buttons; the glue at the end
        // pushes them to the top.
        actionBox.add(discoverBox);
        actionBox.add(browserBox);
        actionBox.add(blinkBox);
        actionBox.add(installBox);
        actionBox.add(changeoverBox);
        actionBox.add(rollbackBox);
        actionBox.add(helpBox);
        actionBox.add(busyBox);
        actionBox.add(Box.createVerticalGlue());
        
        rightSidePanel.add( actionBox);

        this.getContentPane().add(rightSidePanel, BorderLayout.EAST);
        
        // Must run after every button, menu and scroll pane above exists, because it sets text and
        // borders on each of them.
        setLocalizedLabels();
        
        // Let listeners update the controls for the initial, empty selection
        firePropertyChange( "row_selected", "", "");
    }
    
    /**
     * Remove a property change listener.
     * 
     * @param l the listener.
     */
    public void removePropertyChangeListener( PropertyChangeListener l)
    {
        listenerList.remove( PropertyChangeListener.class, l);
    }
    
    public ControllerAttributes getSelectedController()
    {
        // Returns the value last set by valueChanged, or null if no row is selected.
        return selectedController;
    }
    
    /**
     * Get the blink button state.
     * @return true if blink is selected.
     */
    public boolean isBlinkButtonSelected() 
    {
    	return blinkButtonSelected;
    }
    
    /**
     * Enable the browser button.
     */
    public void enableBrowserButton( boolean state)
    {
    	browserButton.setEnabled( state);
    }

    /**
     * Enable the blink button.
     */
    public void enableBlinkButton( boolean state)
    {
    	// Enabling shows the red off indicator. Disabling shows white and clears
    	// blinkButtonSelected, so the first click after re-enabling turns blink on.
    	blinkButton.setEnabled( state);
    	if( state)
    	{
    		setIndicator( Color.red);
    	} else
    	{
    		setIndicator( Color.white);
    		blinkButtonSelected = false;
    	}
    }

    /**
     * Enable the changeover button.
     */
    public void enableChangeoverButton( boolean state)
    {
    	changeoverButton.setEnabled( state);
    }

    /**
     * Enable the install button.
     */
    public void enableInstallButton( boolean state)
    {
    	installButton.setEnabled( state);
    }

    /**
     * Enable the rollback button.
     */
    public void enableRollbackButton( boolean state)
    {
    	rollbackButton.setEnabled( state);
    }

    /**
     * Enable the help button.
     */
    public void enableHelpButton( boolean state)
    {
    	helpButton.setEnabled( state);
    }

    /**
     * Set the file path field.
     */
    public void setFilePath( String path)
    {
    	// Replacing the text fires "file_changed" through the field's document listener. Setting
    	// an empty field to empty fires nothing.
    	updatePathTextField.setText( path);
    }

    /**
     * Set the indicator color.
     * @param c the color.
     */
    private void setIndicator( Color c)
    {
    	URL imageURL = null;
    	// Compares by identity, so only the Color.green and Color.red constants match. Any other
    	// colour, even an equal new Color(0,255,0), shows the white icon. If the image resource is
    	// missing, the previous icon stays.
    	if( c == Color.green)
    	{
    		imageURL = UpdateFrame.class.getResource( "images/green-button.gif");
    	} else if( c == Color.red)
    	{
    		imageURL = UpdateFrame.class.getResource( "images/red-button.gif");
    	} else
    	{
    		imageURL = UpdateFrame.class.getResource( "images/white-button.gif");
    	}
        if( imageURL != null)
        {
        	ImageIcon icon = new ImageIcon( imageURL);
        	blinkStatus.setIcon( icon);
        }
    }
    
    /**
     * Set the labels from the resource bundle.
     */
    private void setLocalizedLabels()
    {
        // Uses the frame's locale for the bundle, and every visible label below comes from it.
        resources = new OPINResourceBundle( RESOURCE_NAME, getLocale());
        setTitle( resources.getString( "frame.title"));
        blinkButton.setText( resources.getString( "button.blink"));
        browseButton.setText( resources.getString( "button.filebrowse"));
        browserButton.setText( resources.getString( "button.launchbrowser"));
        changeoverButton.setText( resources.getString( "button.changeover"));
        discoverButton.setText( resources.getString( "button.discover"));
        installButton.setText( resources.getString( "button.install"));
        rollbackButton.setText( resources.getString( "button.rollback"));
        helpButton.setText( resources.getString( "button.help"));        
        fileMenu.setText( resources.getString( "menu.file"));
        editMenu.setText( resources.getString( "menu.edit"));
        helpMenu.setText( resources.getString( "menu.help"));
        // The " Contents" suffix is a fixed English string appended to the localized Help text.
        HelpContentMenuItem.setText( resources.getString( "menu.help") + " Contents");
        aboutMenuItem.setText( resources.getString( "menu.about"));
        broadcastMenuItem.setText( resources.getString( "menu.broadcast"));
        clearMenuItem.setText( resources.getString( "menu.clear"));
        exitMenuItem.setText( resources.getString( "menu.exit"));

        // Each panel border is a 5-pixel empty margin around a titled border that encloses a
        // lowered bevel.
        tableScrollPane.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5),
        	BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( 
        	resources.getString( "frame.controller.title")), BorderFactory.createBevelBorder( BevelBorder.LOWERED))));
        logScrollPane.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5), 
            	BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( 
            	resources.getString( "frame.controller.log")), BorderFactory.createBevelBorder( BevelBorder.LOWERED))));
        filePathPanel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5), 
            	BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( 
            	resources.getString( "frame.filepath.panel.title")), BorderFactory.createBevelBorder( BevelBorder.LOWERED))));
    }
    
    /**
     * Log a status message.
     * @param text the status message.
     */
    public void logStatus( String text)
    {
    	// Appends a line break after each message, then moves the caret to the end so the scroll
    	// pane follows the newest line.
    	statusArea.append( text+newline);
    	statusArea.setCaretPosition( statusArea.getDocument().getLength());
    }
    
    /**
     * Set the busy status.
     * @param isBusy true to show the busy indicator.
     */
    public void showBusy( boolean isBusy)
    {
    	if( isBusy)
    	{
        	// Shows the busy wheel loaded in initialize, or nothing if that image was not found.
        	busyStatus.setIcon( busyIcon);    		
    	} else
    	{
        	busyStatus.setIcon( null);    		
    	}
    }
    
    /**
     * Save preferences at shutdown.
     */
    public void savePreferences()
    {
        // Uses the same four keys that initialize reads, so the next start reopens at these
        // bounds. Nothing in this class calls it.
        preferences.putInt( "left", getX());
        preferences.putInt( "top", getY());
        preferences.putInt( "width", getWidth());
        preferences.putInt( "height", getHeight());
    }

    /**
     * Intercept list selection changes to track the selected controller.
     */
	@Override
	public void valueChanged( ListSelectionEvent e) 
	{
		// Set the selected controller from the selected row
		int row = table.getSelectedRow();
		// The row is -1 when the selection becomes empty, for example after rows are removed or
		// deselected.
		if( row == -1) 
		{
		    selectedController = null;
		} else
		{
		    // Translate the selected row to a model index
		    row = table.convertRowIndexToModel( row);
	        selectedController = model.getRow( row);
		}
		
		// Enable the controls that go with the selected rows
		firePropertyChange( "row_selected", "", "");
	}
}
