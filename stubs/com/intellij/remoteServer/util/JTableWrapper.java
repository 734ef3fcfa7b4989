// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.List;

/** Shows a list of rows in a table, one cell per column. */
public class JTableWrapper<T, C extends Column<T>> {
  private final C[] myColumns;
  private final List<T> myRows = new ArrayList<>();
  private final AbstractTableModel myModel = new AbstractTableModel() {
    @Override
    public int getRowCount() {
      return myRows.size();
    }

    @Override
    public int getColumnCount() {
      return myColumns.length;
    }

    @Override
    public String getColumnName(int column) {
      return myColumns[column].getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
      return myColumns[column].getValueClass();
    }

    @Override
    public Object getValueAt(int row, int column) {
      return myColumns[column].getColumnValue(myRows.get(row));
    }
  };

  public JTableWrapper(JTable table, C[] columns) {
    myColumns = columns;
    table.setModel(myModel);
  }

  public void setInputRows(List<? extends T> rows) {
    myRows.clear();
    myRows.addAll(rows);
    myModel.fireTableDataChanged();
  }
}
