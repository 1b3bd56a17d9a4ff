/*
 * Shows an array of objects as an editable JTable, with one column for each declared field of the
 * array's component type and one row for each object, plus a trailing blank row for new entries.
 * Cell values are read through getters found by reflection. The panel listens to its own table
 * model: filling the blank row appends a new blank row, and clearing an existing row removes it.
 * Edits and deletions are passed on to listeners registered through addTabelModelListener. The
 * panel itself never writes edits back to the objects.
 */
package valtatix.gui;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.beanutils.MethodUtils;

public class ListSettingPanel extends JPanel implements TableModelListener 
{
	private Field[] fields;
	private DefaultTableModel table;
	private EventListenerList listeners = new EventListenerList();

	public ListSettingPanel(Object[] objects, Dimension size)
	{
		setLayout(null);

		// Columns come from the array's component type, so an empty array still gets headers;
		// getDeclaredFields includes private and static fields but no inherited ones.
		fields = objects.getClass().getComponentType().getDeclaredFields();
		Method[] methods = objects.getClass().getComponentType().getMethods();
		String[] columnName = new String[fields.length];
		Object[][] data = new Object[objects.length][fields.length];
		for (int i=0; i<fields.length; i++)
		{
			columnName[i] = fields[i].getName();
			Method getter = null;
			for (int j=0; j<methods.length; j++) {
				// match the getter case-insensitively, e.g. field "userid" with getter "getUserid"
				if (methods[j].getName().toLowerCase().equals("get" + fields[i].getName().toLowerCase()) || methods[j].getName().toLowerCase().equals("is" + fields[i].getName().toLowerCase())) {			
					// The first public method whose name matches, in either case, is used as the
					// getter.
					getter = methods[j];
					break;
				}
			}
			// a field with no getter, e.g. a static constant, leaves its column empty
			for (int j=0; getter != null && j<objects.length; j++) {				
				try {
					// If the getter call fails, the cell stays null.
					data[j][i] = getter.invoke(objects[j]);
				} catch (InvocationTargetException | IllegalAccessException |	IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}

		table = new DefaultTableModel(columnName, 0) {
			@Override
			public Class<?> getColumnClass(int c) {
				// Reporting the field type, a primitive as its wrapper class, lets JTable pick a
				// matching renderer and editor for each column.
				return MethodUtils.toNonPrimitiveClass(fields[c].getType());
			}
		};
		for (int i=0; i<objects.length; i++)
		{			
			table.addRow(data[i]);
		}
		// This blank row is where a new entry is typed.
		table.addRow(new Object[fields.length]);

		// The listener is added after the initial rows, so those addRow inserts never reach
		// tableChanged.
		table.addTableModelListener(this);
		JScrollPane sp = new JScrollPane(new JTable(table));
		sp.setBounds(20, 20, size.width-40, size.height-40);
		add(sp);

		setPreferredSize(size);
		setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), 
				objects.getClass().getComponentType().getSimpleName() + " Setting"));
	}

	public void addTabelModelListener(TableModelListener listener) {
		listeners.add(TableModelListener.class, listener);
	}

	private void fireChange(TableModelEvent evt) {
		TableModelListener[] listener = listeners.getListeners(TableModelListener.class);
		for (int i=0; i<listener.length; i++) {
			listener[i].tableChanged(evt);
		}
	}

	@Override
	public void tableChanged(TableModelEvent evt) {

		// Only UPDATE and DELETE events are handled; INSERT events, including the ones from addRow
		// here, are ignored.
		if (evt.getType() == TableModelEvent.UPDATE) {
			boolean fire = false;
			// An edit in the trailing blank row that leaves any cell non-null and non-empty, such
			// as typing "5", promotes that row to a real entry and appends a new blank row.
			if (evt.getLastRow() == table.getRowCount()-1) {
				boolean needAdd = false;
				for (int i=0; i<fields.length; i++) {
					if (table.getValueAt(evt.getLastRow(), i) != null && 
							!table.getValueAt(evt.getLastRow(), i).equals("")) {
						needAdd = true;
						break;
					}
				}
				if (needAdd) {
					table.addRow(new Object[fields.length]);
					fire = true;
				}
			} else {
				for (int i=evt.getFirstRow(); i<=evt.getLastRow(); i++) {
					boolean emptyRow = true;
					for (int j=0; j<fields.length; j++) {
						if (table.getValueAt(i, j) != null && 
									!table.getValueAt(i, j).equals("")) {
							emptyRow = false;
							break;
						}
					}
					if (emptyRow) {
						// removeRow fires a DELETE event back into tableChanged, and that event
						// reaches the listeners through fireChange.
						table.removeRow(i);
					} else {
						fire = true;
					}
				}
			}
			// Listeners receive the original update event, not the event from the appended row.
			if (fire) fireChange(evt);
		} else if (evt.getType() == TableModelEvent.DELETE) {
			fireChange(evt);
		}
	}
}
