/*
 * columns maps the browse's view columns to model column ids. The exporter reads the titles, then
 * all rows or only the selected ones, in that order. The importer adds rows and first checks
 * whether the first non-empty row is a title row that sets the column order.
 */
package freelance.plus.transfers;

import freelance.cBrowse;
import ixsarex.Utils;

/**
 * A browse as the source or the target of DataTransfers. A row is the texts of the browse's visible
 * columns in their displayed order.
 */
public class Freelance {

  static int[] columns(cBrowse b) {
    // View column 0 is skipped: with 5 table columns the array holds the model ids of view columns
    // 1 to 4.
    int[] c=new int[b.getTable().getColumnCount()-1];
    for(int i=0;i<c.length;i++) c[i]=b.modelId(i+1);
    return c;
  }

  /** Gives the titles, then the rows (all of them, or the selected ones) one by one. */
  public static class BrowseExporter {
    cBrowse b;
    int[] cols, rows;
    int next, count;

    public BrowseExporter(cBrowse b, boolean selectedOnly) {
      this.b=b;
      cols=columns(b);
      // rows stays null when every row is exported, and nextRow then uses the counter itself as
      // the row number.
      if(selectedOnly) count=(rows=b.getSelectedRows()).length;
      else count=b.totalRows();
    }

    public String[] getTitles() {
      String[] s=new String[cols.length];
      for(int i=0;i<s.length;i++) s[i]=b.cols[cols[i]].title;
      return s;
    }

    /** The next row, null after the last one. */
    public String[] nextRow() {
      if(next>=count) return null;
      // With selected rows {2,7}, the first call gives row 2, the second row 7, and the third
      // returns null.
      int r=rows!=null?rows[next]:next;
      next++;
      String[] s=new String[cols.length];
      for(int i=0;i<s.length;i++) s[i]=Utils.defStr(b.getColText(r,cols[i]));
      return s;
    }
  }

  /** Adds the rows it is given to the browse as new rows. */
  public static class BrowseImporter {
    cBrowse b;
    int[] cols;
    public boolean ignoreErrors;

    public BrowseImporter(cBrowse b) {
      this.b=b;
    }

    /**
     * Adds a row and writes the values into its editable columns; an empty value keeps the column's
     * default; an empty row is skipped. A first row made of column titles only says which column each
     * value goes to.
     * @return false to stop: the row could not be added, or a value was refused and not ignoreErrors.
     */
    public boolean putRow(String[] values) {
      int n=0;
      for(String v:values) if(!Utils.nullStr(v)) n++;
      // A row with no non-empty value is skipped, but the import continues.
      if(n==0) return true;
      if(cols==null) {
        cols=columns(b);
        int[] c=new int[values.length];
        int i=0;
        while(i<c.length && (c[i]=b.colID_ByTitle(Utils.defStr(values[i]).trim()))>=0) i++;
        // If every value is a title, those columns set the order and the row itself is not added;
        // otherwise the display order stays and the row is handled as data. For example,
        // ["Name","Qty"] is a header, while ["Name","5"] is data.
        if(i==c.length) {
          cols=c;
          return true;
        }
      }
      if(!b.addRow()) return false;
      int r=b.totalRows()-1;
      boolean ok=true;
      // Values beyond the known columns are ignored, and after the first refused value the loop
      // stops unless ignoreErrors is set.
      for(int i=0;i<values.length && i<cols.length && (ok || ignoreErrors);i++)
        if(!Utils.nullStr(values[i]) && b.getModel().isCellEditable(r,cols[i]) && !b.setColText(r,cols[i],values[i])) ok=false;
      return ok || ignoreErrors;
    }
  }
}
