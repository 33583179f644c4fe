package com.selbevia.opin.discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The ControllerTable class serves as a housing for records of attributes
 * of discovered controllers.
 *
 */
public class ControllerTable extends AbstractTableModel implements TableModel {
	
	/**
     * Maximum number of controllers held in the table.
     */
    public final static int MAX_CONTROLLERS = 120;
    
	private static final long serialVersionUID = 2271170758374648685L;
	/**
     * Column names.
     */
    private String[] columnNames = {"Name", "Model", "MAC Address", "IP Address", "Build Number", "Build Date"};
    /**
     * Attributes of the discovered controllers, one per row.
     */
    private ArrayList<ControllerAttributes> attributes;
   

    /**
     * Instantiates a new instance of this class and creates
     * the table to hold the controller data.
     */
    public ControllerTable()
    {
        // The list starts with room for MAX_CONTROLLERS rows, and updateTable never lets it grow
        // beyond that.
        attributes = new ArrayList<ControllerAttributes>(MAX_CONTROLLERS);
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }
    
    /**
     * Get the number of columns in the table.
     *
     * @return The number columns.
     */
    public int getColumnCount()
    {
        return columnNames.length;
    }
    
    /**
     * Get the name of the column based on the index.
     *
     * @param index Column index.
     * @return The name of the column.
     */
    @Override
    public String getColumnName(int index) {
        return columnNames[index];
    }
    
    /**
     * Get the number of rows currently in the table.
     *
     * @return The number of records in the table.
     */
    @Override
    public int getRowCount() {
        return attributes.size();
    }
    
    /**
     * Get the controller information within the specified row.
     * @param row Table row.
     * @return Atributes of the discovered controller
     */
    public ControllerAttributes getRow(int row) {
    	return attributes.get(row);
    }
    
    /**
     * Get the value in the matrix based on the (x,y) coordinates.  If there
     * are errors, then a null value is returned.
     *
     * @param row Row index.
     * @param col Column index.
     * @return The value at the row and column or null if there's an error.
     */
    @Override
    public Object getValueAt(int row, int col) {
        String result = null;
        
        // Only the upper bounds are checked, so a negative row still throws from the list.
        if ((row < getRowCount()) && (col < getColumnCount())) {
            result = (String) attributes.get(row).get(col);
        }
        
        if (result==null)
            System.out.println("discovery: Controller table: requested value at ("+row+"x"+col+
            " available = ("+getRowCount()+"x"+getColumnCount()+").");

        return result;
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }
    
    @Override
    public void setValueAt(Object value, int rowIndex,
                           int columnIndex)
    {
    }
    
    /**
     * Updates the table based on a thread safe list of the
     * last discovered controllers.  Once the table is update
     * an update event is fired that notifies the GUI.
     *
     * @param controllers List of discovered controllers.
     */
    public synchronized void updateTable(ConcurrentLinkedQueue<ControllerAttributes> controllers)
    {
    	// Rows are keyed by MAC, so two entries with the same MAC collapse to the last one in each
    	// map.
    	HashSet<String> existingMacs = new HashSet<String>();
    	Map<String, ControllerAttributes> existingControllers =
    			new HashMap<String, ControllerAttributes>();
    	
    	for (ControllerAttributes att : attributes) {
    		String mac = att.getMAC();
    		existingMacs.add(mac);
    		existingControllers.put(mac, att);
    	}

    	boolean changed = false;
    	HashSet<String> newMacs = new HashSet<String>();
    	Map<String, ControllerAttributes> newControllers =
    			new HashMap<String, ControllerAttributes>();

    	for (ControllerAttributes att : controllers) {
    		String mac = att.getMAC();
    		newMacs.add(mac);
    		newControllers.put(mac, att);
    		if (existingMacs.contains(mac)) {
    			// update changeable details of existing controllers
    			ControllerAttributes existingController = existingControllers.get(mac);
    			ControllerAttributes newController = newControllers.get(mac);
    			if (existingController != null && newController != null) {
    				// Only the build date and build number are refreshed, while the name, model
    				// and IP address stay as they were first discovered.
    				existingController.setBuildDate(newController.getBuildDate());
    				existingController.setBuildNumber(newController.getBuildNumber());
    				// The UPDATE event names the known controller's own row in the table.
    				int row = attributes.indexOf(existingController);
    				TableModelEvent event = new TableModelEvent(this, row, row, -1, TableModelEvent.UPDATE);
    				fireTableChanged(event);
    			}
    		} else if (attributes.size() < MAX_CONTROLLERS) {
    			// add new controller
    			attributes.add(att);
    			changed = true;
    		} else {
    			System.out.println("discovery: Controller table full, "+mac+" ignored.");
    		}
    	}
    	
    	// remove old controllers
    	Iterator<ControllerAttributes> attWalker = attributes.iterator();
    	ControllerAttributes att;
    	while (attWalker.hasNext()) {
    		att = attWalker.next();
    		String mac = att.getMAC();
    		if (!newMacs.contains(mac)) {
    			attWalker.remove();
    			changed = true;
    		}
    	}
    	
    	// repaint table if changed
    	if (changed) {
    		// A single structure-wide event covers both additions and removals.
    		TableModelEvent event = new TableModelEvent(this);
    		fireTableChanged(event);
    	}
    }

}
