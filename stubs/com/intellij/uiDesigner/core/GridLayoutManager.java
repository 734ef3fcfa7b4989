// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/** The designer's grid, laid out by a GridBagLayout: cells, spans, anchors, fills and growing columns/rows. */
public class GridLayoutManager extends GridBagLayout {
  private final Insets myMargins;
  private final int myHGap;
  private final int myVGap;

  public GridLayoutManager(int rowCount, int columnCount, Insets margins, int hGap, int vGap) {
    this(rowCount, columnCount, margins, hGap, vGap, false, false);
  }

  /**
   * rowCount, columnCount and both sameSize flags are ignored: GridBagLayout sizes the grid from
   * the constraints it receives, whereas the IDE's manager fixes the grid to those counts.
   */
  public GridLayoutManager(int rowCount, int columnCount, Insets margins, int hGap, int vGap,
                           boolean sameSizeHorizontally, boolean sameSizeVertically) {
    myMargins = margins;
    myHGap = hGap < 0 ? 10 : hGap;
    myVGap = vGap < 0 ? 5 : vGap;
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    if (!(constraints instanceof GridConstraints c)) {
      super.addLayoutComponent(comp, constraints);
      return;
    }
    GridBagConstraints g = new GridBagConstraints();
    g.gridx = c.column;
    g.gridy = c.row;
    g.gridwidth = c.colSpan;
    g.gridheight = c.rowSpan;
    g.weightx = (c.hSizePolicy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
    g.weighty = (c.vSizePolicy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
    g.fill = switch (c.fill) {
      case GridConstraints.FILL_HORIZONTAL -> GridBagConstraints.HORIZONTAL;
      case GridConstraints.FILL_VERTICAL -> GridBagConstraints.VERTICAL;
      case GridConstraints.FILL_BOTH -> GridBagConstraints.BOTH;
      default -> GridBagConstraints.NONE;
    };
    boolean north = (c.anchor & GridConstraints.ANCHOR_NORTH) != 0, south = (c.anchor & GridConstraints.ANCHOR_SOUTH) != 0;
    boolean east = (c.anchor & GridConstraints.ANCHOR_EAST) != 0, west = (c.anchor & GridConstraints.ANCHOR_WEST) != 0;
    g.anchor = north ? (west ? GridBagConstraints.NORTHWEST : east ? GridBagConstraints.NORTHEAST : GridBagConstraints.NORTH)
             : south ? (west ? GridBagConstraints.SOUTHWEST : east ? GridBagConstraints.SOUTHEAST : GridBagConstraints.SOUTH)
             : west ? GridBagConstraints.WEST : east ? GridBagConstraints.EAST : GridBagConstraints.CENTER;
    // Every cell gets the bottom and right margins, not only the outer ones as in the IDE's
    // manager.
    g.insets = new Insets(c.row == 0 ? myMargins.top : myVGap / 2, (c.column == 0 ? myMargins.left : myHGap / 2) + c.indent * 10,
                          myMargins.bottom, myMargins.right);
    if (c.preferredSize != null && c.preferredSize.width > 0) g.ipadx = Math.max(0, c.preferredSize.width - comp.getPreferredSize().width);
    super.addLayoutComponent(comp, g);
  }
}
