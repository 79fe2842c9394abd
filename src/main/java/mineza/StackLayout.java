/*
 * Lays out components at their preferred sizes, one after another, top to bottom or left to right
 * when horizontal is set. Components are never stretched. The container's actual size matters only
 * for the footer, which consists of the last bottomComponents components and is pushed to the far
 * edge.
 */
package mineza;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Sklada komponenty v jejich preferovane velikosti pod sebe (horizontal: vedle sebe).
 * Poslednich bottomComponents (zapati) lezi u spodniho (praveho) okraje kontejneru.
 */
public class StackLayout implements LayoutManager {
	public boolean horizontal;
	/**
	 * This count is taken from the end of the component list. Zero or a negative value means there
	 * is no footer, and a value above the component count makes every component part of the
	 * footer.
	 */
	public int bottomComponents;

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Dimension d = new Dimension();
		for (int i = 0, n = parent.getComponentCount(); i < n; i++) {
			Dimension c = parent.getComponent(i).getPreferredSize();
			if (horizontal) {
				d.width += c.width;
				d.height = Math.max(d.height, c.height);
			} else {
				d.height += c.height;
				d.width = Math.max(d.width, c.width);
			}
		}
		Insets in = parent.getInsets();
		d.width += in.left + in.right;
		d.height += in.top + in.bottom;
		return d;
	}

	/**
	 * Because the minimum equals the preferred size, a parent layout cannot shrink the stack below
	 * its content.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		// Example: vertical layout, 5 components and bottomComponents 2 give first = 3, and footer
		// is the sum of the heights of components 3 and 4.
		int n = parent.getComponentCount(), first = Math.max(0, n - bottomComponents);
		int pos = horizontal ? in.left : in.top, footer = 0;
		for (int i = first; i < n; i++) {
			Dimension d = parent.getComponent(i).getPreferredSize();
			footer += horizontal ? d.width : d.height;
		}
		for (int i = 0; i < n; i++) {
			Component c = parent.getComponent(i);
			Dimension d = c.getPreferredSize();
			// The max keeps the footer from overlapping the items above it when the container is
			// shorter than the content.
			if (i == first) {
				// zapati u konce kontejneru, nejvys hned za posledni polozkou
				pos = Math.max(pos, (horizontal ? parent.getWidth() - in.right : parent.getHeight() - in.bottom) - footer);
			}
			c.setBounds(horizontal ? pos : in.left, horizontal ? in.top : pos, d.width, d.height);
			pos += horizontal ? d.width : d.height;
		}
	}
}
