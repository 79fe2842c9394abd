package mineza;

import ixsarex.Resource;
import javax.swing.JComponent;

/**
 * Polozka reportu. Rozmery jsou v mm, pri layoutInPixels v bodech.
 */
public interface Renderable {
	public double getMinimalHeightMM();
	public double getMinimalWidthMM();
	public double getAvailableHeightMM();
	public double getAvailableWidthMM();
	public double getCurrentHeightMM();
	public double getCurrentWidthMM();
	public JComponent getJComponent();
	public boolean nextPage();
	public boolean previousPage();
	public boolean initialize();
	public Resource getDataSet();
	public Resource getDataItem();
	public void restoreDataSet();
	public Resource getBindingContext();
	public Resource getResource();
	public String getDataValue(String fieldName);
	public void applyStyle(Style style);
	public Renderable getOwner();
}
