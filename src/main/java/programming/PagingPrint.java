/*
 * Prints a component across pages through java.awt.print. print(Component) gets a printer job and
 * shows the page setup dialog until it has once been accepted. It also resets the page tracking.
 * printDialog then hands this object to the job. For each page the job renders, the Printable
 * method clips to the imageable area, updates the running vertical offsets and moves the origin to
 * the imageable corner. It draws nothing itself and always reports PAGE_EXISTS.
 */
package programming;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

public class PagingPrint implements Printable {

  protected PageFormat pageFormat = new PageFormat();
  protected PrinterJob pJob;
  private boolean _pinit;
  protected double pageEndY, pageStartY;
  protected int currentPage = -1;
  protected Component component;

  public boolean print(Component component) {

    pJob = PrinterJob.getPrinterJob();
    this.component = component;
    if (!_pinit) {
        PageFormat pf = pageFormat; // save orig
        pageFormat = pJob.pageDialog(pageFormat);
        // page dialog returns the original format when cancelled
        _pinit = pageFormat != pf;
    }
    pageStartY = pageEndY = 0;
    currentPage = -1;
    // False only while no page setup has been accepted, so the caller can stop before printing.
    return _pinit;
  }

  /**
  * Clips to the imageable area and tracks the vertical page offsets.
  */
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {

    Graphics2D graphics2D = (Graphics2D) graphics;
    graphics2D.setClip(
      (int) pageFormat.getImageableX(),
      (int) pageFormat.getImageableY(),
      (int) pageFormat.getImageableWidth(),
      (int) pageFormat.getImageableHeight());

    // The offsets move only on the first call for a new index, because a job may render the same
    // page more than once. With a 700-unit clip height, pages 0, 1 and 2 get pageStartY 0, 700 and
    // 1400.
    if (pageIndex > currentPage) {
        currentPage = pageIndex;
        pageStartY += pageEndY;
        pageEndY = graphics2D.getClipBounds().getHeight();
    }
    graphics2D.translate(graphics2D.getClipBounds().getX(), graphics2D.getClipBounds().getY());

    // Tell the caller that this page is part of the printed document
    return PAGE_EXISTS;
  }

  protected void printDialog() throws PrinterException {
    if (pJob.printDialog()) {
      pJob.setPrintable(this, pageFormat);
      try {
        pJob.print();
      } catch (PrinterException pe) {
        // The page tracking is reset on failure so that a retry starts again from the first page.
        pageStartY = pageEndY = 0;
        currentPage = -1;
        throw pe;
      }
    }
  }
}
