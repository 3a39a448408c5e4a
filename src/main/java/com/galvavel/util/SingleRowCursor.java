/*
 * Presents one fixed row of values as an Android cursor. The constructor checks that names and
 * values pair up and that each value is null, String, Double, Long or Integer. onMove copies those
 * values into a CursorWindow each time the cursor moves to position 0. getCount is fixed at 1, so
 * position 0 is the only row the cursor reports.
 */
package com.galvavel.util;

import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;

public class SingleRowCursor extends AbstractWindowedCursor {
    private String[] columnNames;
    private Object[] values;

    public SingleRowCursor(String columnName, Object value) {
        this(new String[]{columnName}, new Object[]{value});
    }

    public SingleRowCursor(String[] columnNames, Object[] values) {
    	this.columnNames = columnNames;
    	this.values = values;
    	if (columnNames.length != values.length) {
    		throw new IllegalArgumentException( "Column name length " + columnNames.length + " not the same as " +
				"value length " + values.length);
    	}
        // Rejects any other type up front; for example, a Float throws IllegalArgumentException
        // here rather than failing later when the row is filled.
        for (int i=0; i<values.length; i++) {
        	boolean satisfiesConstraint = false;
        	Object v = values[i];
        	if (v == null) {
        		satisfiesConstraint = true;
        	} else if (v instanceof String) {
        		satisfiesConstraint = true;
        	} else if (v instanceof Double) {
        		satisfiesConstraint = true;
        	} else if (v instanceof Long) {
        		satisfiesConstraint = true;
        	} else if (v instanceof Integer) {
        		satisfiesConstraint = true;
        	}
        	if (!satisfiesConstraint) {
        		throw new IllegalArgumentException( "Illegal type " + v.getClass());
        	}
        }
        setWindow(new CursorWindow("SingleRowCursor"));
    }

    @Override
    public int getCount() {
        return 1;
    }
    
    @Override
    public String[] getColumnNames() {
    	return columnNames;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
    	boolean result;
       // Any position other than 0 is refused, so moving past the single row fails.
       if (newPosition == 0) {
    	   CursorWindow window = getWindow();
    	   try {
    		   // Hold a reference to the window while filling it
    		   window.acquireReference();
	    	   // Clearing first drops any earlier copy of the row, so repeated moves to 0 refill
	    	   // it from scratch rather than adding rows.
	    	   window.clear();
	    	   window.setNumColumns(columnNames.length);
	    	   window.setStartPosition(0);
	    	   if (window.allocRow()) {
	        		result = true;
	        	   for (int i=0; i<values.length; i++) {
	         		  Object v = values[i];
	         		  boolean put;
	         		  if (v == null) {
	         			 put = window.putNull(0, i);
	         		  } else if (v instanceof String) {
	         			 put = window.putString((String)v, 0, i);
	         		  } else if (v instanceof Double) {
	         			  put = window.putDouble((Double)v, 0, i);
	         		  } else if (v instanceof Long) {
	         			  put = window.putLong((Long)v, 0, i);
	         		  } else if (v instanceof Integer) {
	         			  // Integers are widened and stored as 64-bit longs, the window's only
	         			  // integer type.
	         			  put = window.putLong((Integer)v, 0, i);
	         		  } else {
	         			  put = false;
	         		  }
	         		 if (!put) {
	         			 // A failed put removes the partly filled row and fails the move; the
	         			 // finally block still releases the reference.
	         			 window.freeLastRow();
	                     return false;
	         		 }
	         	   }
	        	} else {
	        		result = false;
	        	}
    	   } finally {
    		   window.releaseReference();
    	   }
        } else {
        	result = false;
        }
       return result;
    }
}
