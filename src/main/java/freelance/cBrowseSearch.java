/*
 * Builds the dialog in which the user edits the filter, sort order and column visibility of a
 * browse, shown as a table with one row per browse column. onNew copies the active browse's order,
 * visibility and condition arrays into this object and its Model, and every edit goes to those
 * copies. onCustomSave writes the copies back into the browse model and reapplies the query,
 * visibility and column moves. The static currentSearch and lastEditor fields link the table, its
 * editors and the dialog, so onCreate must bind the table before onNew fills it. The remaining
 * buttons list, activate, delete or set default views through cBrowse and ixsaRex requests.
 */
package freelance;

import ixsarex.IxsaRex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Search dialog evaluator; row r of its table always stands for browse column r.
 */
public class cBrowseSearch extends cUniEval {
  cForm __form;
  boolean modified, modifiedVisibility;
  /**
   * Working copy of the sort: orders holds column indexes, only the first ocnt are used, and
   * ordersDesc marks each as descending.
   */
  int orders[], ocnt;
  boolean ordersDesc [];
  /**
   * Working copy of each column's visibility flag: 'Y' shown, 'N' hidden, 'n' fixed and never
   * toggled here.
   */
  char[]visible;
  protected cBrowse b;
  /**
   * The index into this list is the operator code plus one, so index 0 (empty text) means no
   * condition.
   */
  static String []optext = {"", "=", "<", "<=", ">", ">=", "LIKE", "BETWEEN", "IS NULL", "LIST"};
  String []opsymbols = cBrowse.SQLoperators;
  Table TABLE;
  static PEditor sortEditor = new PEditor ();
  static CheckEditor checkEditor = new CheckEditor ();
  static CheckRenderer checkRenderer;
  static TableCellEditor lastEditor;
  /**
   * Most recently created dialog, used by the shared sort button, which has no other link to its
   * dialog.
   */
  static cBrowseSearch currentSearch;
  static String [] columnNames = {"Sloupec", "Viditeln\u00fd", "Podm\u00ednka", "Negace", "Hodnota", "Druh\u00e1 hodnota", "T\u0159\u00eddit"};
  Model searchModel;

  @Override public void onCreate (String op) {
    super.onCreate (op);
    // Nothing below applies unless the evaluator runs inside a form.
    if (!this.inForm ()) return;
    __form = form;
    currentSearch = this;
    // The view-saving buttons show only when saved views are enabled and either no access key
    // protects them or the user holds it.
    boolean enBut = cBrowse.enableSaveViews && (cBrowse.protectViewsByAccessKey == null || acmGranted (cBrowse.protectViewsByAccessKey));
    getControl ("PB_SAVE").setVisible (enBut);
    getControl ("PB_DEL").setVisible (enBut);
    getControl ("PB_DEF").setVisible (enBut);
    getControl ("PB_UNDEF").setVisible (enBut);

    cButton mb = (cButton) getControl ("PB_ACTIVATE");
    AbstractAction a = new AbstractAction () {
      @Override public void actionPerformed (ActionEvent e) {
        loadSettings ();
      }
    };
    a.putValue (Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke (KeyEvent.VK_F3, 0));
    a.putValue (Action.NAME, "Aktivovat ulo\u017een\u00fd pohled");
    mb.setAction (a);
    // Registering F3 in the window-wide input map makes it fire wherever focus sits in the dialog,
    // not only on the button.
    InputMap imap = mb.getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW);
    ActionMap amap = mb.getActionMap ();
    imap.put (KeyStroke.getKeyStroke (KeyEvent.VK_F3, 0), a.getValue (Action.NAME));
    amap.put (a.getValue (Action.NAME), a);

    TABLE = (Table) __form.getComponent ("TABLE");
    TABLE.search = this;

    // The renderer is static and created once, taking its background from the first table it
    // serves.
    if (checkRenderer == null) {
      checkRenderer = new CheckRenderer (TABLE);
    }
    // Drops any editor left over from an earlier dialog, so paste and save do not reach it.
    lastEditor = null;
  }

  /**
   * Scrolls the cell into view and moves the selection to it. The x offset sums the widths of the
   * columns to its left; with the preferred widths set in onNew, column 4 starts at 154+49+91+49 =
   * 343. A negative col gives a 1-pixel-wide rectangle at x 0.
   */
  void tableScrollTo (int row, int col) {
    int left = 0;

    TableColumnModel tcm = TABLE.T.getColumnModel ();
    if (tcm.getColumnCount () < 1) return;
    for (int i = 0; i < col; i ++) {
      left += tcm.getColumn (i).getWidth ();
    }
    int cw;
    if (col >= 0) {
      cw = tcm.getColumn (col).getWidth ();
    } else {
      cw = 1;
    }

    TABLE.T.scrollRectToVisible (new Rectangle (left, TABLE.T.getRowHeight () * row, cw, TABLE.T.getRowHeight ()));

    // Selection errors are ignored; the scroll has already been done.
    try {
      ListSelectionModel selm = tcm.getSelectionModel ();
      selm.setAnchorSelectionIndex (col);
      selm.setLeadSelectionIndex (col);
      selm = TABLE.T.getSelectionModel ();
      selm.setAnchorSelectionIndex (row);
      if (row >= 0) {
	TABLE.T.setRowSelectionInterval (row,row);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Shows the sort in the ORDER control as column titles joined by ", ", each descending one
   * followed by a suffix.
   */
  void setOrder () {
    String ord = null;
    for (int i = 0; i < ocnt; i ++) {
      ord = cApplet.strcat (ord, ", ", b.cols [orders [i]].title);
      if (ordersDesc [i]) {
        ord += " sestupn\u011b";
      }
    }
    // Points the evaluator at the dialog form before writing the control, since the table editors
    // call this from outside the form's own events.
    setForm (__form);
    setText ("ORDER", ord);
    endAction ();
  }
  
  public void onNew () {
    // Takes the browse handed over through activeBrowse and clears it there.
    b = cBrowse.activeBrowse;
    cBrowse.activeBrowse = null;

    orders = new int [b.model.orders.length];
    ordersDesc = new boolean [b.model.ordersDesc.length];
    ocnt = b.model.ocnt;
    // Both arrays are copied over ordersDesc.length entries, so the browse's orders and ordersDesc
    // arrays are expected to be the same length.
    for (int i = 0; i < ordersDesc.length; i ++) {
      orders [i] = b.model.orders [i];
      ordersDesc [i] = b.model.ordersDesc [i];
    }

    visible = new char [b.colcount];
    for (int i = 0; i < b.colcount; i ++) {
      visible [i] = b.cols [i].visible;
    }

    form.checkModifyOnCancel = false;

    TABLE.T.setAutoResizeMode (JTable.AUTO_RESIZE_OFF);
    // When the browse holds exactly one condition, the model starts with no conditions; otherwise
    // all wcnt conditions are loaded.
    TABLE.T.setModel (searchModel = new Model (this, b.model.wcnt == 1 ? 0: b.model.wcnt, b.model.wheres, b.model.valuesa, b.model.valuesb, b.model.opers, b.model.nots));
    TableColumnModel tcm = TABLE.T.getColumnModel ();
    tcm.getColumn (0).setPreferredWidth (154);
    tcm.getColumn (1).setPreferredWidth (49);
    tcm.getColumn (2).setPreferredWidth (91);
    tcm.getColumn (3).setPreferredWidth (49);
    tcm.getColumn (4).setPreferredWidth (100);
    tcm.getColumn (5).setPreferredWidth (100);
    tcm.getColumn (6).setPreferredWidth (77);
    // Runs after pending events, so the model and widths set above are in place before the row
    // from b.modelId() is preset, scrolled to and opened for editing in its first value column.
    SwingUtilities.invokeLater (new Runnable () {
      @Override public void run () {
	int r = b.modelId ();
	// With at most one existing condition, that row gets the default operator and value for its
	// column type.
	if (b.model.wcnt <= 1) {
	  searchModel.defOperation (r);
	}
	tableScrollTo (r, 4);
	TABLE.T.editCellAt (r, 4);
      }
    });
      
    cControl c = getControl ("TIP1");
    if (c != null) {
      c.setText ("<b>V\u00fdb\u011br v aktivn\u00edm sloupci:</b> zapi\u0161te hledanou hodnotu a stiskn\u011bte Enter.<br><br><b>Slo\u017een\u00fd v\u00fdb\u011br:</b><br> zvolte (kliknut\u00edm do Podm\u00ednky) v\u00fdb\u011brov\u00e9 podm\u00ednky sloupc\u016f a zadejte po\u017eadovanou Hodnotu (u klauzule BETWEEN ob\u011b Hodnoty).<br><br><b>T\u0159\u00edd\u011bn\u00ed:</b><br> postupn\u011b klikejte do sloupce T\u0159\u00eddit. Opakovan\u00fdm klikem p\u0159epnete t\u0159\u00edd\u011bn\u00ed vzestupn\u00e9 na sestupn\u00e9 a naopak.<br><br>P\u0159i podm\u00ednce LIST pou\u017eijte odd\u011blova\u010d <b>;</b> st\u0159edn\u00edk.");
    }
    setOrder ();
  }


  /**
   * Lets the user pick a saved view; a null name (nothing picked) changes nothing. Otherwise the
   * view is loaded, the browse is refreshed when it handles view queries itself, the name is
   * cached for this browse and the dialog closes without saving.
   */
  void loadSettings () {
    String name = cBrowse.listSettings (b, false, "Aktivovat", true);
    if (name != null) {
      b.loadedView = null;
      b.loadView (name, true);
      if (b.handleViewQuery) {
	b.refreshWithWhereAndOrder (null, null);
      }
      cBrowse.viewCache.put (b.getName (), name);
      __form.close (false);
    }
  }

  public boolean onValidate (String op) {
    // The view is saved only when the dialog actually closes with its changes saved.
    if (op.equals ("PB_SAVE")) {
      if (form.close (true)) {
        b.saveView ();
      }
    } else if (op.equals ("PB_RUN")) {
      form.close (true);
    } else if (op.equals ("PB_DEACTIVATE")) {
      // Deactivating clears the browse's order and condition counts directly, then restores its
      // basic view and forgets the cached view name.
      b.model.ocnt = b.model.wcnt = 0;
      form.close (false);
      b.basicView ();
      cBrowse.viewCache.remove (b.getName ());
    } else if (op.equals ("PB_DEL")) {
      String name = cBrowse.listSettings (b, false, "Odebrat pohled", true);
      if (name != null) {
	// Request fields are separated by the BEL character; the delete request names the view picked
	// above.
	cApplet.ixsaRex ().ixsarexNoCompressed ("x", "Name="+b.model.loader+'\007'+"FnId=2058"+'\007'+"wtx="+b.wtxfile+'\007'+"_a=d"+'\007'+
	                                   "_t="+name);
      }
    } else if (op.equals ("PB_DEF")) {
      String name = cBrowse.listSettings (b, false, "Zvolit v\u00fdchoz\u00ed pohled", true);
      IxsaRex fx = cApplet.ixsaRex ();
      if (name != null) {
	// Stores the picked view as default, then activates it the same way loadSettings does.
	fx.ixsarexNoCompressed ("x",
	  "Name=wto"+'\007'+
	  "FnId=2058"+'\007'+
	  "wtx="+b.wtxfile+'\007'+
	  "_a=sd"+'\007'+
	  "_d="+name);
	b.loadedView = null;
	b.loadView (name, true);
	if (b.handleViewQuery) {
	  b.refreshWithWhereAndOrder (null, null);
	}
	cBrowse.viewCache.put (b.getName (), name);
	__form.close (false);
      }
    } else if (op.equals ("PB_UNDEF")) {
      // After confirmation, sends the default-view request without a view name, clears order and
      // conditions and drops any cached default for this browse.
      if (cApplet.yesNoText ("Chcete nastavit implicitn\u00ed pohled jako v\u00fdchoz\u00ed?")) {
        cApplet.ixsaRex ().ixsarexNoCompressed ("x",
	  "Name=wto"+'\007'+"FnId=2058"+'\007'+"wtx="+b.wtxfile+'\007'+"_a=sd");
        b.model.ocnt = b.model.wcnt = 0;
        form.close (false);
    
        if (cBrowse.defaultViews != null) {
	  cBrowse.defaultViews.remove (b.getName ());
        }
        b.model.endShowColumns ();
      }
    } else if (op.equals ("PB_UNORD")) {
      // Clears only the local sort; the browse changes when the dialog is saved.
      ocnt = 0;
      modified = true;
      setOrder ();
    } else if (op.equals ("PB_UNWH")) {
      searchModel.unwh ();
      TABLE.T.repaint ();
      modified = true;
    }
    return true;
  }

  /**
   * Writes the dialog's state back to the browse. Returning false keeps the dialog open.
   */
  @Override public boolean onCustomSave () {
    // Stopping the open editor commits its text through Model.setValueAt; if the editor refuses,
    // the save is abandoned.
    if (TABLE.T.isEditing () && lastEditor != null && !lastEditor.stopCellEditing ()) {
      return false;
    }
    // Conditions and order are applied when they changed, and also whenever visibility was not
    // touched at all.
    if (modified || !modifiedVisibility) {
      searchModel.save ();
      b.model.ocnt = ocnt;
      for (int i = 0; i < ordersDesc.length; i ++) {
        b.model.orders [i] = orders [i];
	b.model.ordersDesc [i] = ordersDesc [i];
      }
      b.applyUserQuery ();
    }
    // forall cols
    if (modifiedVisibility) {
      for (int i = 0; i < b.colcount; i ++) {
        // Columns marked 'n' keep their state.
        if (b.cols [i].visible != 'n') {
	  b.showColumn (i, visible [i]=='Y');
        }
      }
      // The moved-column layout is read before endShowColumns and reapplied after it.
      String move = b.getMovedColumns ();
      b.model.endShowColumns ();
      b.moveColumns (move);
      b.cm.movedColumns = move;
    }
    // Resyncs the working copy from the browse so a later save compares against the current state.
    for (int i = 0; i < b.colcount; i ++) {
      visible [i] = b.cols [i].visible;
    }
    return true;
  }    
    
  /**
   * Shared button used both to render and to edit the sort column; row remembers which browse
   * column was clicked.
   */
  static class PEditor extends AbstractCellEditor implements ActionListener, TableCellEditor, TableCellRenderer {
    JButton button = new JButton ("Set\u0159\u00eddit");
    int row;

    public PEditor () {
      button.addActionListener (this);
    }
    
    @Override public Object getCellEditorValue () {
      return "Set\u0159\u00eddit";
    }
    
    @Override public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column) {
      this.row = row;
      return button;
    }

    /**
     * A first click on a column appends it ascending; clicking a column already in the sort flips
     * its direction. With orders at 1 and orders[0] = 3, clicking row 5 sets orders[1] = 5
     * ascending, a second click makes it descending. When the array is full, a new column is
     * ignored.
     */
    @Override public void actionPerformed (ActionEvent e) {
      int i;
      for (i = 0; i < currentSearch.ocnt; i ++) {
        if (currentSearch.orders [i] == row) {
      	  break;
        }
      }
      if (i < currentSearch.ocnt) {
        currentSearch.ordersDesc [i] = !currentSearch.ordersDesc [i];
      } else if (currentSearch.ocnt < currentSearch.orders.length) {
	currentSearch.orders [currentSearch.ocnt] = row;
	currentSearch.ordersDesc [currentSearch.ocnt ++] = false;
      }
      currentSearch.modified = true;
      currentSearch.setOrder ();
    }

    @Override public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      return button;
    }
  }
  
  /**
   * Operator drop-down. The table creates a new one for every edit, so each combo receives the
   * list once.
   */
  static class CEditor extends DefaultCellEditor {
    public CEditor () {
      super (new JComboBox ());
    }

    @Override public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column) {
      JComboBox c = (JComboBox) super.getTableCellEditorComponent (table, value, isSelected, row, column);
      for (int i = 0; i < optext.length; i ++) {
        c.addItem (optext [i]);
      }
      c.setSelectedItem (value);
      return c;
    }
  }

  /**
   * Text editor for the value columns, set up per row with the lookup settings of the matching
   * browse column.
   */
  static class Editor extends DefaultCellEditor {
    EF textEditor;
    cBrowse browse;

    public Editor (cBrowse b, boolean charVal) {
      super (new EF (charVal));

      browse = b;
      final JTextField e = (JTextField) getComponent ();
      e.addMouseListener (new MouseAdapter () {
        @Override public void mouseReleased (MouseEvent me) {
          if (rClk (me)) {
	    cEdit.buildEditMenu (me, e);
	  }
        }
      });
      
    }
    
    @Override public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column) {
      textEditor = (EF) super.getTableCellEditorComponent (table, value, isSelected, row, column);

      cibCol c = browse.cols [row];
      textEditor.setRelated (c.related, c.relatedCond, c.relatedCol, null, null, null);
      textEditor.selectFrom = c.selectFrom;
      textEditor.selectValues = c.selectValues;
      textEditor.dataValues = c.dataValues;
      textEditor.dvCount = c.dvCount;
      textEditor.ucase = c.ucase;
      // A red border marks the editor of a selected row.
      if (isSelected) {
	textEditor.setBorder (BorderFactory.createLineBorder (Color.RED));
      }
      return textEditor;
    }
  }
  
  /**
   * Text field for condition values; charVal marks character columns.
   */
  protected static class EF extends cEdit {
    boolean charVal;

    public EF (boolean val) {
      charVal = val;
    }

    @Override public void setText (String s) {
      super.setText (s);
      // For a lone "%" the caret goes to the start, so typed text lands before the wildcard.
      if ("%".equals (s)) {
        select (0,0);
      }
    }

    /**
     * Replaces the whole text rather than inserting; on character columns a trailing % is added,
     * so pasting abc gives abc%.
     */
    public void paste (String s) {
      if (charVal) {
        s += '%';
      }
      super.setText (s);
    }
  }
  
  static class CheckEditor extends DefaultCellEditor {
    public CheckEditor () {
      super (new JCheckBox ());
    }
  }

  static class CheckRenderer extends JCheckBox implements TableCellRenderer {
    Table owner;

    public CheckRenderer (Table t) {
      owner = t;
      setOpaque (true);
      setBackground (t.T.getBackground ());
    }

    /**
     * val is the Boolean that Model.getValueAt returns for the visibility and negation columns.
     */
    public Component getTableCellRendererComponent (JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int column) {
      setSelected (((Boolean) val).booleanValue ());
      return this;
    }
  }

  /**
   * Holds each column's condition indexed by browse column: first and second value, operator code
   * shifted by one, and negation flag.
   */
  static class Model extends DefaultTableModel {
    cBrowseSearch search;
    cBrowse browse;

    String []valuesa;
    String []valuesb;
    int []opers;
    boolean []nots;

    /**
     * Clears every condition; the table needs a repaint afterwards.
     */
    public void unwh () {
      for (int i = 0; i < valuesa.length; i ++) {
        valuesa [i] = valuesb [i] = "";
	opers [i] = 0;
	nots [i] = false;
      }
    }

    public Model (cBrowseSearch s, int wcnt, int []wheres, String []va, String []vb, int []oper, boolean []notOp) {
      search = s;
      browse = s.b;

      valuesa = new String [browse.colcount];
      valuesb = new String [browse.colcount];
      opers = new int [browse.colcount];
      nots = new boolean [browse.colcount];
      for (int i = 0; i < wcnt; i ++) {
        int col = wheres [i];
	valuesa [col] = va [i];
        valuesb [col] = vb [i];
	// operators are kept shifted by one here, 0 means no condition
	opers [col] = oper [i] + 1;
	nots [col] = notOp [i];
      }
    }
    
    @Override public int getRowCount () {
      return search == null ? 0: search.b.colcount;
    }
    
    @Override public int getColumnCount () {
      return columnNames.length;
    }
    
    @Override public boolean isCellEditable (int row, int col) {
      // The title column is never editable, nor is visibility for columns marked 'n'.
      return search == null ? false : col > 0 && !(col == 1 && search.visible [row] == 'n');
    }
    
    @Override public String getColumnName (int c) {
      return columnNames [c];
    }
    
    @Override public Object getValueAt (int row, int col) {
      switch (col) {
        case 0:  return browse.cols [row].title;
	case 1:  return new Boolean (search.visible [row]=='Y');
	case 2:  return optext [opers [row]];
	case 3:  return new Boolean (nots [row]);
	case 4:  return valuesa [row];
	case 5:  return valuesb [row];
	case 6:  return "Set\u0159\u00eddit";
      }
      return null;
    }

    @Override public void setValueAt (Object obj, int row, int col) {
      String s;
      switch (col) {
	case 1: search.visible [row] = ((Boolean) obj).booleanValue () ? 'Y' : 'N';
	        search.modifiedVisibility = true;
		break;
	// Text not in the operator list leaves the operator unchanged.
	case 2: s= (String) obj;
	        if (s == null) s = "";
	        int oi;
		for (oi = 0; oi < optext.length; oi ++) {
		  if (optext [oi].equals (s)) break;
		}
		if (oi < optext.length) {
		  opers [row] = oi;
		}
		search.modified = true;
		// Picking LIKE on an empty character column seeds "%"; moving away from LIKE clears a
		// value that is only "%".
		if (opers [row] == 6) { // like
		  if (cApplet.nullStr (valuesa [row]) && browse.cols [row].type == 'C') {
		    valuesa [row] = "%";
		  }
		} else if ("%".equals (valuesa [row])) { // toto uz nadale neni like
		  valuesa [row] = "";
		}
		break;
	case 3: nots [row] = ((Boolean) obj).booleanValue ();
	        search.modified = true;
		break;
	case 4: s = (String) obj;
	        if (!defStr (s).equals (valuesa [row])) {
	  	  valuesa [row] = s;
		  search.modified = true;
		  // Typing a value in a row without an operator picks one through imOperation.
		  if (opers [row] == 0) {
		    imOperation (row);
		  }
		}
		break;
	case 5: if (!defStr ((String) obj).equals (valuesb [row])) {
		  valuesb [row] = (String) obj;
		  search.modified = true;
		  if (opers [row] == 0) {
		    imOperation (row);
		  }
		}
		break;
      }
    }
    
    /**
     * Chooses an operator from the values: a non-empty second value gives BETWEEN (7), otherwise
     * character columns get LIKE (6) and others "=" (1).
     */
    public void imOperation (int row) {
      if (valuesb [row] != null && !"".equals (valuesb [row])) {
	opers [row] = 7;
      } else if (browse.cols [row].type == 'C') {
        opers [row] = 6;
      } else {
	opers [row] = 1;
      }
      search.TABLE.T.repaint  ();
    }

    /**
     * Presets a row to LIKE with "%" on character columns, or to "=" with an empty value
     * otherwise.
     */
    public void defOperation (int row) {
      if (browse.cols [row].type == 'C') {
        opers [row] = 6;
	valuesa [row] = "%";
      } else {
	opers [row] = 1;
	valuesa [row] = "";
      }
      search.TABLE.T.repaint  ();
    }

    /**
     * Packs the set conditions, in column order, into the browse model's arrays and sets its
     * count, so those arrays must hold one entry per browse column. A row counts when it has an
     * operator and either IS NULL (8) or a non-empty first value.
     */
    public void save () {
      int wcnt = 0;
      WTXTableModel m = search.b.model;
      for (int row = 0; row < browse.colcount; row ++) {
	if (opers [row] > 0 && (opers [row] == 8 || !nullStr (valuesa [row])) ) {
	  int oix = opers [row] - 1;
	  // Code 5 is LIKE after the shift back; LIKE with "%" alone matches any value and is left
	  // out.
	  if (oix == 5 && "%".equals (valuesa [row])) {
	    continue;
	  }
	  m.wheres [wcnt] = row;
	  m.opers [wcnt] =  oix;
	  m.valuesa [wcnt] = valuesa [row];
          m.valuesb [wcnt] = valuesb [row];
          m.nots [wcnt] = nots [row];
   	  wcnt ++;
        }
      }
      m.wcnt = wcnt;
    }
  }
  
  /**
   * Scroll pane around the search table; search is set by onCreate.
   */
  public static class Table extends JScrollPane {
    public JTable T = new JTable () {
      @Override public TableCellEditor getCellEditor(int row, int column) {
        // A new editor is made per edit and kept in lastEditor so paste and onCustomSave reach the
        // editor in use.
        return column == 1 || column == 3 ? (lastEditor = new CheckEditor ()) : column == 2 ? (lastEditor = new CEditor ()) : column == 6 ? (lastEditor = new PEditor ()) :
	  (lastEditor = new Editor (search.b, search.b.cols [row].type == 'C'));
      }
      @Override public TableCellRenderer getCellRenderer(int row, int column) {
        // The check renderer and sort button are shared across rows; other columns use the default
        // renderer.
        return column == 1 || column == 3 ? checkRenderer : column == 6 ? sortEditor :
	  super.getCellRenderer (row, column);
      }
      @Override protected boolean processKeyBinding (KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        int keyId = ks.getKeyCode ();
        int mod = ks.getModifiers ();
        boolean ctrl  = (mod & InputEvent.CTRL_DOWN_MASK) != 0;
        boolean shift = (mod & InputEvent.SHIFT_DOWN_MASK) != 0;
        try {
          // Paste keys send the clipboard text to the open value editor through EF.paste.
          if (pressed && shift && keyId == KeyEvent.VK_INSERT || ctrl && keyId == KeyEvent.VK_V) {
            Transferable trans = Toolkit.getDefaultToolkit ().getSystemClipboard ().getContents (null);
            if (trans.isDataFlavorSupported (DataFlavor.stringFlavor)) {
              String str = (String) trans.getTransferData (DataFlavor.stringFlavor);
	      if (lastEditor != null && lastEditor instanceof Editor) {
                ((Editor) lastEditor).textEditor.paste (str);
	      }
            }
          } else if (pressed && keyId == KeyEvent.VK_ENTER) {
	    e.consume ();
            search.__form.close (true);
	    return true;
    	  }
        } catch (Exception ex) {
        }
        // Errors are ignored and the key falls through to the default bindings.
        return super.processKeyBinding (ks, e, condition, pressed);
      }
    };
    cBrowseSearch search;

    public Table () {
      // Rows are 19% taller than default, so a height of 16 becomes 16*1190/1000 = 19.
      T.setRowHeight (1190 * T.getRowHeight () / 1000);
      getViewport ().setView (T);
    }
   }
}
