/*
 * Contract between the renderer and a report item: sizes in mm, the Swing component that draws the
 * item, and calls for initializing, paging and binding data.
 */
package mineza;

import ixsarex.Resource;
import javax.swing.JComponent;

/**
 * Polozka reportu. Rozmery jsou v mm, pri layoutInPixels v bodech.
 */
public interface Renderable {
	public double getAvailableHeightMM();
	public double getAvailableWidthMM();
	public double getCurrentHeightMM();
	public double getCurrentWidthMM();
	public JComponent getJComponent();
	public boolean nextPage();
	public boolean initialize();
	public Resource getDataItem();
	public void restoreDataSet();
	public Resource getBindingContext();
	public Resource getResource();
}
