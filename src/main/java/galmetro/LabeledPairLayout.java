/*
 * Lays out children as rows by index: even ones are labels, odd ones their fields. Each row is as
 * high as the taller of its pair, rows are GAP apart, labels share one width and fields take the
 * rest. An odd count leaves the last label without a field.
 */
package galmetro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Radky dvojic popis ("label") a pole ("field") v poradi pridani. Popisy maji spolecnou sirku
 * labelSize (0 = nejsirsi popis), pole vyplni zbytek sirky.
 */
public class LabeledPairLayout implements LayoutManager {
    public int labelSize;
    static final int GAP = 5;

    public void addLayoutComponent(String name, Component comp) { }
    public void removeLayoutComponent(Component comp) { }

    int labelWidth(Container parent) {
        int w = labelSize;
        // Runs only when labelSize is 0, over the labels at even indices.
        for (int i = 0; labelSize == 0 && i < parent.getComponentCount(); i += 2) w = Math.max(w, parent.getComponent(i).getPreferredSize().width);
        return w;
    }

    static int rowHeight(Container parent, int i) {
        int h = parent.getComponent(i).getPreferredSize().height;
        // The last row of an odd count uses the label's height alone.
        return i + 1 < parent.getComponentCount() ? Math.max(h, parent.getComponent(i + 1).getPreferredSize().height) : h;
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        int fw = 0, h = 0, n = parent.getComponentCount();
        for (int i = 0; i < n; i += 2) {
            if (i + 1 < n) fw = Math.max(fw, parent.getComponent(i + 1).getPreferredSize().width);
            // Rows of heights 20 and 24 give 20 + 5 + 24 = 49.
            h += rowHeight(parent, i) + (i > 0 ? GAP : 0);
        }
        return new Dimension(in.left + labelWidth(parent) + GAP + fw + in.right, in.top + h + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int lw = labelWidth(parent), y = in.top, n = parent.getComponentCount();
        // Parent width 300, no insets, label width 80: fields get 300 - 80 - 5 = 215.
        int fw = parent.getWidth() - in.left - in.right - lw - GAP;
        for (int i = 0; i < n; i += 2) {
            int h = rowHeight(parent, i);
            parent.getComponent(i).setBounds(in.left, y, lw, h);
            if (i + 1 < n) parent.getComponent(i + 1).setBounds(in.left + lw + GAP, y, fw, h);
            y += h + GAP;
        }
    }
}
