/*
 * Shows the rows of a named WTX template in an editable grid: WTXTableModel holds the data and the
 * inner JT table displays it, with column editing, relation lookups, insert and delete flags,
 * filtering, ordering, export and import. A constructor builds the JT, whose CM column model must
 * exist before _init wires the renderers, the shared Editor, key bindings and listeners. load then
 * replaces the model, fixes the row header and applies the default view. Table column 0 is a row
 * header, so table indexes are one above the indexes used by colCurrent and scrollTo, and modelId
 * maps a table column to an index in cols. Changes collect in the model's changesets and new-row
 * buffer until save sends getSaveString through the requester. Controller, visualiser, editor and
 * deleter hooks are consulted on scroll, paint, edit and delete.
 */
package freelance;

import ixsarex.IxsaRex;
import ixsarex.IxsaRexSql;
import ixsarex.Resource;
import ixsarex.Utils;

import freelance.plus.transfers.DataTransfers;
import freelance.plus.transfers.Freelance;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import galmetro.Control;
import galmetro.FocusHandler;
import galmetro.MainFrame;
import galmetro.RelationHandler;

/** Seznam nad WTX šablonou, zobrazovaný jako tabulka JT uvnitř JScrollPane. */
public class cBrowse
        extends JScrollPane
        implements cControl, MouseListener,
        iBrowseController, iBrowseVisualiser,
        RelationHandler, ComponentListener, ListSelectionListener {

    /* Vnitřní JTable */
    JT table;

    public boolean saveAsNew;

    public boolean saveU2DI;

    public boolean saveU2DIinsertFirst;

    /** Příznak zakazující vložení dalšího řádku. */
    public boolean addRowDisabled;

    /** Příznak zakazující vymazání řádku. */
    public boolean deleteRowDisabled;

    /**
     * setSaveIdentifier stores the given id with '=' appended here.
     */
    public String saveRowIdentifier = "";

    public String constWhere;

    public String defOrder;

    /**
     * Both statics are resolved once, when the class is initialised, so they keep whatever
     * instance cApplet.instance() returned at that moment.
     */
    public static cApplet applet = cApplet.instance();

    public static cApplet desktop = cApplet.instance();

    /**
     * Loader name passed into every load call that does not name its own, and sent with print,
     * save and current-query requests.
     */
    public String xloader = "";

    /**
     * -1 means no override; any other value replaces the matching dimension in getPreferredSize
     * and getMaximumSize.
     */
    private int tableWidth = -1, tableHeight = -1;

    /**
     * The old size is read before the field changes, so the property-change event carries both the
     * previous and the new preferred size and layouts revalidate.
     */
    public void setPreferredWidth(int w) {
        Dimension s = getPreferredSize();
        tableWidth = w;
        firePropertyChange("preferredSize", s, getPreferredSize());
    }

    public void setPreferredHeight(int h) {
        Dimension s = getPreferredSize();
        tableHeight = h;
        firePropertyChange("preferredSize", s, getPreferredSize());
    }

    /**
     * Starts from the scroll pane's own preferred size and overrides only the fixed dimensions;
     * for example a computed 400x300 with tableWidth 250 and tableHeight -1 gives 250x300.
     */
    public Dimension getPreferredSize() {
        Dimension p_size = super.getPreferredSize();
        if (p_size != null) {
            if (tableWidth != -1)
                p_size.width = tableWidth;
            if (tableHeight != -1)
                p_size.height = tableHeight;
        }
        return p_size;
    }

    /**
     * Overridden with the same rule as the preferred size, so layouts that honour maximum size
     * cannot stretch a fixed dimension beyond the set value.
     */
    public Dimension getMaximumSize() {
        Dimension p_size = super.getMaximumSize();
        if (p_size != null) {
            if (tableWidth != -1)
                p_size.width = tableWidth;
            if (tableHeight != -1)
                p_size.height = tableHeight;
        }
        return p_size;
    }

    /**
     * Walks the table columns from 1, skipping the row header, and stores in each column
     * definition its visible position minus one; if table column 3 shows model column 7,
     * cols[7].visidx becomes 2. The loop bound is the model's column count.
     */
    public void reorderColumns() {
        int vc = model.getColumnCount();
        for (int col = 1; col < vc; col++) {
            int vcidx = cm.getColumn(col).getModelIndex();
            cols[vcidx].visidx = col - 1;
        }
    }

    /**
     * While this is zero, refresh, filter and order calls first run reconnSelf; the value is also
     * sent with print, save and current-query requests, and ValMenu filters only when it is
     * nonzero.
     */
    public int cn;

    /**
     * Copied into singleInstance by _init, so changing it affects only browses created afterwards.
     */
    public static boolean defaultSingleInstance;

    /**
     * find opens the filter form through wfx when this is true and the pf form otherwise.
     */
    public static boolean useClassicFindWindow = false;
    /**
     * When set, buildColValMenu lists distinct values from loaded rows even for lists of 5000 rows
     * or more, instead of querying the database.
     */
    public static boolean disableEasySearch;

    /**
     * When set, print appends the shared SQL connection id to the document request.
     */
    public static boolean singleConnection;

    /**
     * Keys are uppercased browse names for which fulltext is off; a null map means fulltext is off
     * for every browse, which isFullText reads first.
     */
    public static HashMap disableFulltextSearch = new HashMap();

    public static String protectViewsByAccessKey;

    public static boolean enableSaveFilters = true;
    public static boolean enableSaveViews = true;

    public boolean singleInstance;

    public static void setProtectViewsByAccessKey(String protectViewsByAccessKey) {
        cBrowse.protectViewsByAccessKey = protectViewsByAccessKey;
    }

    public static void setDisableEasySearch(boolean disableEasySearch) {
        cBrowse.disableEasySearch = disableEasySearch;
    }

    /**
     * true drops the map, turning fulltext off everywhere; false installs an empty map, turning it
     * back on everywhere and discarding earlier per-name entries.
     */
    public static void setDisableFulltextSearch(boolean b) {
        disableFulltextSearch = b ? null : new HashMap();
    }

    /**
     * Nastavuje defaultní režim single instance pro nově vytvářené seznamy.
     * @param defaultSingleInstance Globální nastavení režimu single instance.
     */
    public static void setDefaultSingleInstance(boolean defaultSingleInstance) {
        cBrowse.defaultSingleInstance = defaultSingleInstance;
    }

    public static void disableFulltextSearchFor(String names) {
        // A null map is replaced before names are added, so this call also re-enables fulltext for
        // every browse not named here.
        if (disableFulltextSearch == null)
            disableFulltextSearch = new HashMap();

        // Names are split on commas and stored uppercased; for example "Orders,Items" marks ORDERS
        // and ITEMS.
        String[] names_ = cApplet.strTokenize(names, ",");
        for (int i = 0; i < names_.length; i++)
            disableFulltextSearch.put(names_[i].toUpperCase(), "1");
    }

    public boolean isFullText() {
        // True only when the map exists and this browse's uppercased name is not a key in it.
        return disableFulltextSearch != null && disableFulltextSearch.get(getName().toUpperCase()) == null;
    }

    public static void setSingleConnection(boolean singleConnection) {
        cBrowse.singleConnection = singleConnection;
    }

    /* Vnitřní model dat. */
    WTXTableModel model;
    /** Struktura sloupců. */
    public cibCol cols[];
    /**
     * Bound used by getHiddenColumns when it walks the column definitions.
     */
    public int colcount;
    /** Jméno WTX šablony. */
    public String wtxfile;
    /**
     * Script object for this browse; each call into it is bracketed by setBrowse and endAction,
     * and addRow and novelize clear it temporarily so its callbacks are not raised.
     */
    public cUniEval uniEval;

    /**
     * Carries save, view, filter and query requests; reconnectApp replaces it with the requester
     * of a new SQL object.
     */
    public IxsaRex requester;

    /**
     * When false, modified reports no changes whatever has been edited.
     */
    public boolean checkModify = true;

    /** SQL operátory použité ve where filtrech. */
    public static final String[] SQLoperators = WTXTableModel.SQLoperators;

    /* Interfaces */
    iBrowseController controller;
    /**
     * Defaults to this browse; the renderers ask it for background colours and row-header icons,
     * so a custom visualiser changes painting without subclassing.
     */
    iBrowseVisualiser visualiser = this;
    iBrowseLoader browseLoader;
    /**
     * When set, its iOnEditCell is asked before any cell editor is shown, and by colEnabled,
     * buildColMenu and ReAction before they write a value.
     */
    iBrowseEditor browseEditor;
    /**
     * When set, deleteRow asks its iOnDeleteRow first and leaves the row unchanged if it answers
     * false.
     */
    iBrowseDeleter browseDeleter;

    /**
     * Shared text editor used for every column that has no editor of its own; unEdit and modified
     * always go through this one.
     */
    Editor editor;

    /**
     * Set only by the constructor that builds a browse form; the toolbar methods do nothing while
     * it is null.
     */
    cBrowseForm browseForm;

    /**
     * Při změně velikosti sledované komponenty se o rozdíl mění i velikost seznamu.
     * @see #componentResized
     */
    public boolean horizontalAutoFit = true, verticalAutoFit = true;

    /**
     * Bit values that can combine in one row's flags; getRowFlags returns the whole bitmap.
     */
    public static final int ROW_EDITED = 1, ROW_NEW = 2, ROW_DELETED = 4;

    Renderer renderer;

    /**
     * While true, notifyScroll does not report selection moves to the controller.
     */
    boolean ignoreSelectionChanges;

    /**
     * Header renderer; the row-header cells of the body take their background from it.
     */
    HRenderer hRenderer;

    /**
     * The table's column model, assigned by the JT constructor before _init reads it.
     */
    CM cm;

    /** Barva textu právě kreslené buňky. */
    public Color paintedTextColor;

    /** Okraj právě kreslené buňky. */
    public Border paintedBorder;

    public Resource template;

    /**
     * Entry for this template in applet.profile_wtx, found by uppercased name, or null;
     * defaultView reads a default view name from it.
     */
    public Resource profile;

    /** Text oznámení, proč není možno přidat řádek. */
    public String addRowDisabledMsg;

    /** Text oznámení, proč není možno smazat řádek. */
    public String deleteRowDisabledMsg;

    /** Sloupce, pro které je povoleno "seřadit a najít" (nebo "*"). */
    public String allowORDER_AND_FIND;

    /**
     * Application name sent with server requests; setName replaces it when the name has the form
     * application@template.
     */
    public String srcApp = cUniEval.APP();

    /**
     * Static, so every browse shares them: viewCache maps a browse name to a view id,
     * viewDataCache maps "template/id" to the view data fetched from the server.
     */
    protected static HashMap viewCache = new HashMap();
    protected static HashMap viewDataCache = new HashMap();
    
    /**
     * Selection background installed on the table by _init.
     */
    private final static Color sbc = new Color(189, 207, 231);
    private final static Point origin = new Point(0, 0);

    /**
     * Set by setText, deleteRow and addRow; cleared by clearModify, and by save only on the path
     * where no save string is produced.
     */
    protected boolean _modify;

    /**
     * Background of odd rows in iGetBkColor; even rows are white.
     */
    private static final Color grey = new Color(248, 248, 248);

    int rowHeader;

    /**
     * Drawn around the focused cell by the Renderer, both in data cells and in the row header.
     */
    static final Border focBord = BorderFactory.createMatteBorder(2, 1, 2, 1, new Color(32, 32, 200));

    /**
     * Colour ProgRenderer uses between its yellow and red thresholds.
     */
    static Color YEL = new Color(200, 200, 0);

    /** Je true po dobu procházení řádků ve forEach; nastavením na false se procházení přeruší. */
    boolean doForEach;

    /**
     * Static single-element arrays reused by findValueInBrowse(String, String); every browse
     * shares them, and a null value is written back into them as an empty string.
     */
    private static int[] findValueColumns = new int[1];
    private static String[] findValueTexts = new String[1];

    public void setSizeTo(int w, int h) {
        setSize(w, h);
    }
    
    /**
     * Last seen size of the component reported to componentResized; -1 until the first event,
     * which only records the size.
     */
    int frw = -1;
    int frh = -1;

    /**
     * Id of the view last applied by loadView; loadView skips a view equal to it, and reconnSelf
     * clears it so the reload reapplies the view.
     */
    public String loadedView;

    /**
     * The JT is created first because its constructor installs the CM that _init reads; after
     * loading, the viewport is put back to the top-left corner.
     */
    public cBrowse(IxsaRex requester, String wtxfile) {
        super();
        table = new JT(this);
        
        this.wtxfile = wtxfile;
        this.requester = requester;
        
        _init();
        load(requester);

        scrollTo(0, 0);
        getViewport().setViewPosition(origin);
    }

    /**
     * Puts this browse in the centre of a new content pane for the form, with a ToolbarPane using
     * a null layout to the north, before loading the template.
     */
    public cBrowse(cBrowseForm browseForm, IxsaRex requester, String wtxfile) {
        super();
        
        table = new JT(this);
        this.browseForm = browseForm;
        
        JPanel cp = new JPanel();

        browseForm.tbPane = new ToolbarPane();
        browseForm.tbPane.setLayout(null);

        cp.setLayout(new BorderLayout());
        cp.add(this, BorderLayout.CENTER);
        cp.add(browseForm.tbPane, BorderLayout.NORTH);
        browseForm.setContentPane(cp);

        this.wtxfile = wtxfile;
        this.requester = requester;
        
        _init();
        load(requester);

        scrollTo(0, 0);
        getViewport().setViewPosition(origin);
    }

    /**
     * Nothing is loaded here, so the model stays null until a load method runs; scrollTo copes by
     * skipping row selection when the model is null.
     */
    public cBrowse() {
        super();
        
        table = new JT(this);
        requester = cUniEval.ixsaRex();
        
        _init();

        scrollTo(0, 0);
    }

    /** Nastavuje kontroler. */
    public void setController(iBrowseController controller) {
        // The controller is handed this browse at once through iSetObject so it can call back.
        this.controller = controller;
        controller.iSetObject(this);
    }

    /** Nastavuje vizualizér. */
    public void setVisualiser(iBrowseVisualiser visualiser) {
        this.visualiser = visualiser;
        visualiser.iSetObject(this);
    }

    /**
     * Writes into the current model, so a template must already be loaded; a later load builds a
     * new model without this fetcher.
     */
    public void setFetcher(iBrowseFetcher browseFetcher) {
        model.fetcher = browseFetcher;
        browseFetcher.iSetObject(this);
    }

    /** Vrací toolbar pane, jen u seznamu v browse formu. */
    public ToolbarPane getToolbarPane() {
        return browseForm != null ? browseForm.tbPane : null;
    }

    public iBrowseLoader getLoader() {
        return browseLoader;
    }

    public iBrowseController getController() {
        return controller;
    }

    public void setLoader(iBrowseLoader loader) {
        browseLoader = loader;
    }

    public void setEditor(iBrowseEditor editor) {
        this.browseEditor = editor;
    }

    public void setDeleter(iBrowseDeleter deleter) {
        this.browseDeleter = deleter;
    }

    /**
     * The column is shifted past the row header and x is the sum of the widths of the preceding
     * table columns; with widths 28, 100, 80, row 3 and column 1 the rectangle starts at x 128,
     * width 80, y 3 row heights. A negative column scrolls only vertically with width 1.
     */
    void scrollRectTo(int row, int column) {
        int x = 0, w;
        TableColumnModel cm = this.cm;
        
        if (cm.getColumnCount() < 1)
            return;
        
        if (column >= 0)
            column++;
        
        for (int i = 0; i < column; i++)
            x += cm.getColumn(i).getWidth();
        
        w = column >= 0 ? ((cm.getColumn(column))).getWidth() : 1;

        table.scrollRectToVisible(
                new Rectangle(x, table.getRowHeight() * row, w, table.getRowHeight()));
    }

    /**
     * Any active edit is committed first; if the editor rejects its value the method returns false
     * and nothing moves. Otherwise the column anchor is set in table coordinates, and row
     * selection fires valueChanged and so notifyScroll; without a row or model, notifyScroll is
     * called directly. Exceptions from the selection models are swallowed and the result is still
     * true.
     */
    public boolean scrollTo(int row, int column) {
        if (!unEdit(true))
            return false;

        scrollRectTo(row, column);

        // sloupec 0 je hlavička řádků
        column++;
        try {
            ListSelectionModel csm = cm.getSelectionModel();
            csm.setAnchorSelectionIndex(column);
            csm.setLeadSelectionIndex(column);
            table.getSelectionModel().setAnchorSelectionIndex(row);
            if (row >= 0 && model != null)
                table.setRowSelectionInterval(row, row);
            else
                notifyScroll();
        } catch (Exception wtf) {
        }
        return true;
    }

    public int colCurrent() {
        // The anchor is a table index, so one is taken off; the row header and no selection both
        // give -1.
        int c = cm.getSelectionModel().getAnchorSelectionIndex();
        return c >= 0 ? c - 1 : -1;
    }

    public int rowCurrent() {
        // -1 when no row has been selected.
        return table.getSelectionModel().getAnchorSelectionIndex();
    }

    /** Vrátí text ze sloupce aktuálního řádku. */
    public String getColText(int colno) {
        return getColText(rowCurrent(), colno);
    }

    /** Vrátí text ze sloupce. */
    public String getColText(int r, int c) {
        // Precedence: a pending value the model is writing for this column and row, then the live
        // editor text when that cell is being edited, then the stored row; only the last path
        // checks the column range.
        String str;
        
        if (model.set_value_id == c && r == rowCurrent())
            str = model.edit_newvalue;
        else if (table.isEditing() && c == modelId(table.getEditingColumn()) && r == rowCurrent())
            str = (String) ((table.getCellEditor()).getCellEditorValue());
        else {
            if (c < 0 || c >= cols.length)
                return null;
            
            String _row[] = model.getRow(r);
            str = _row != null ? _row[c] : null;
        }
        return str;
    }

    /**
     * Reads only the stored row, ignoring any value still held by an open editor.
     */
    public String getTableText(int r, int c) {
        if (c < 0 || c >= cols.length)
            return null;
        
        String _row[] = model.getRow(r);
        return _row != null ? _row[c] : null;
    }

    public String getTableDataText(int r, int c) {
        // Stored display text converted to its data value through the column's select lists.
        return value2data(c, getTableText(r, c));
    }

    /** Vpíše text do sloupce současného řádku. */
    public boolean setColText(int colno, String s) {
        return setColText(rowCurrent(), colno, s);
    }

    /** Vpíše text do sloupce. */
    public boolean setColText(int r, int c, String s) {
        // When the target cell is open in the editor the text goes into the editor and is written
        // to the model only when editing stops; otherwise model.setValue decides the result.
        if (c < 0 || c >= cols.length)
            return false;
        
        if (table.isEditing() && (c == modelId(table.getEditingColumn())) && (r == rowCurrent())) {
            setEditorText(s);
            return true;
        } else
            return model.setValue(s, r, c);
    }

    /** Vrátí text ze sloupce podle jména. */
    public String getNamedColText(String colname) {
        return getColText(colID(colname));
    }

    /** Vrátí číslo ze sloupce podle jména. */
    public int getNamedColInt(String colname) {
        return cApplet.string2int(getColText(colID(colname)));
    }

    /** Vrátí text ze sloupce podle jména. */
    public String getNamedColText(int row, String colname) {
        return getColText(row, colID(colname));
    }

    public int colID(int col) {
        // Maps a visible position to a model column through model.viscols; negative values pass
        // through unchanged.
        return col >= 0 ? model.viscols[col] : col;
    }

    /** Vpíše text do sloupce podle jména. */
    public boolean setNamedColText(String colname, String s) {
        return setNamedColText(rowCurrent(), colname, s);
    }

    /** Nastaví sloupci zaškrtávací editor a renderer. */
    public void setCheckEditor(String colname) {
        setCheckEditor(colname, null, null);
    }

    /** Nastaví sloupci zaškrtávací editor a renderer. */
    public void setCheckEditor(String colname, String onValue, String offValue) {
        // An unknown name is ignored. The on value is shared by the new editor and renderer so
        // both agree on what checked means; the off value matters only to the editor, and a null
        // argument leaves the field's initial value.
        int id = colID(colname);
        if (id >= 0) {
            CheckEditor edit;
            cols[id].editor = edit = new CheckEditor(this);
            
            CheckRenderer rndr;
            cols[id].renderer = rndr = new CheckRenderer(this);
            
            if (onValue != null)
            	rndr.onValue = edit.onValue = onValue;
            
            if (offValue != null)
                edit.offValue = offValue;
        }
    }

    /** Nastaví sloupci renderer ve tvaru progress baru. */
    public JProgressBar setProgressRenderer(String colname, double dMax, double dYellowMargin, double dRedMargin) {
        int id = colID(colname);
        // The renderer is returned as a JProgressBar so the caller can style it; an unknown name
        // gives null.
        if (id >= 0)
            return (ProgRenderer)(cols[id].renderer = new ProgRenderer(dMax, dYellowMargin, dRedMargin));
        else
            return null;
    }

    /** Vpíše text do sloupce podle jména. */
    public boolean setNamedColText(int row, String colname, String s) {
        return setColText(row, colID(colname), s);
    }

    /**
     * Povoluje nebo zakazuje vpis do sloupce.
     * 
     * @param id
     *            požadovaný sloupec.
     * @param b
     *            true povoluje, false zakazuje vpis.
     */
    public void enableCol(int id, boolean b) {
        // Editable codes come in pairs: enabling turns 'y' into 'Y' and '*' into '+', disabling
        // does the reverse, and other codes stay as they are. colEditable accepts only 'Y'. An id
        // of -1 is ignored.
        if (id != -1) {
            cibCol col = cols[id];
            
            if (b) {
                if (col.editable == 'y')
                    col.editable = 'Y';
                else if (col.editable == '*')
                    col.editable = '+';
            } else {
                if (col.editable == 'Y')
                    col.editable = 'y';
                else if (col.editable == '+')
                    col.editable = '*';
            }
        }
    }

    public void enableNamedCol(String colname, boolean b) {
        enableCol(colID(colname), b);
    }

    public final int colID(String s) {
        // Linear, case-sensitive search by column name; the first match wins and -1 means none.
        int n = 0;

        // najdi zadaný sloupec
        for (; n < cols.length && !cols[n].name.equals(s); n++);
        return n < cols.length ? n : -1;
    }

    public final int colID_ByTitle(String s) {
        // Same search by title but ignoring case, so "Name" finds a column titled "NAME".
        int n = 0;

        // najdi zadaný sloupec
        for (; n < cols.length && !cols[n].title.equalsIgnoreCase(s); n++);
        return n < cols.length ? n : -1;
    }

    public String value2data(int colno, String value) {
        // Maps a displayed select value to the data value at the same position, turning "<null>"
        // into an empty string; with select values Yes, No and data values 1, <null>, "No" gives
        // an empty string and an unlisted value comes back unchanged.
        if (cols[colno].dvCount != 0 && value != null) {
            String values[] = cols[colno].selectValues;
            
            int i = 0;
            while (i < cols[colno].dvCount && !(value.equals(values[i])))
                i++;
            if (i < cols[colno].dvCount) {
                value = cols[colno].dataValues[i];
                if (value.equals("<null>"))
                    value = "";
            }
        }
        return value;
    }

    public String data2value(int colno, String data) {
        // Reverse of value2data: data that Utils.nullStr treats as empty is looked up as "<null>";
        // with the lists above, "1" gives "Yes" and null gives "No", while unlisted data is
        // returned as it came.
        if (cols[colno].dvCount != 0) {
            String values[] = cols[colno].dataValues;
            String key = Utils.nullStr(data) ? "<null>" : data;
            
            int i = 0;
            while (i < cols[colno].dvCount && !(key.equals(values[i])))
                i++;
            if (i < cols[colno].dvCount)
                data = cols[colno].selectValues[i];
        }
        return data;
    }

    public void onDestroy() {
        // Removes only the first focus listener, the FocusHandler that readProperties adds; cols
        // is dropped, so the browse cannot be used afterwards.
        FocusListener[] fls = table.getFocusListeners();
     
        if (fls != null && fls.length > 0)
            table.removeFocusListener(fls[0]);

        if (model != null)
            model.close();

        cols = null;
    }

    /**
     * Nastaví text aktuální buňky (při editaci do editoru).
     * 
     * @param s
     *            nový text pro buňku.
     */
    public void setText(String s) {
        // While editing, the text is stored as the model's pending new value so getColText sees
        // it, pushed into the editor and the form is marked modified; otherwise it is written to
        // the current column of the current row, and nothing happens when no column is current.
        if (table.isEditing()) {
            model.edit_newvalue = s;
            setEditorText(s);
            _modify = true;
            cForm.modify(this);
        } else {
            int r = modelId();
            if (r >= 0)
                setColText(r, s);
        }
    }

    public String getText(int col) {
        rowCurrent();
        // Returns the text of the given model column in the current row, including a pending or
        // open edit.
        return getColText(rowCurrent(), col);
    }

    public int modelId(int col) {
        // Table column index to model index; column 0 is the row header and negative input gives
        // -1.
        return col < 0 ? -1 : cm.getColumn(col).getModelIndex();
    }

    /** Index v modelu aktuálního sloupce. */
    public int modelId() {
        // colCurrent is one below the table index, so one is added back before mapping.
        return modelId(colCurrent() + 1);
    }

    public String getText() {
        return getText(modelId());
    }

    public void openRelation() {
        // Works only while the table has focus, and only for columns with a related definition, a
        // select list or type 'D'; the cell editor is opened first when it is not already editing.
        if (!table.hasFocus())
            return;
        
        int col = modelId();
        if (col == -1 || (Utils.nullStr(cols[col].related) && Utils.nullStr(cols[col].selectFrom) && cols[col].type != 'D'))
            return;
        
        if (table.isEditing() || table.editCellAt(rowCurrent(), colCurrent() + 1))
            editor.openRelation(col);
    }

    /**
     * Nastaví trvalou podmínku pro SELECT a obnoví seznam.
     * 
     * @param qwhere WHERE podmínka.
     * @param qorder ORDER BY
     */
    public final void setPersistantWhereAndOrder(String qwhere, String qorder) {
        setPersistantQuery(null, qwhere, qorder);
    }

    public final void setPersistantQuery(String query, String qwhere, String qorder) {
        // A null query is stored as an empty string; the refresh then runs with no user where or
        // order of its own.
        if (model != null) {
            model.staticWhere = qwhere;
            model.staticOrder = qorder;
            model.staticQuery = query != null ? query : "";
        }

        refreshWithWhereAndOrder("", "");
    }

    /* Znovu načte šablonu a zachová nastavené filtry a řazení. */
    void reconnSelf() {
        // Filter and order state is read out of the old model, the template is reloaded, which
        // builds a new model and may apply a default view, and the saved values are then put back,
        // overriding any filter that view loaded. The arrays are moved across by reference, not
        // copied.
        if (model != null) {
            String s_qwhere = model.staticWhere,
                    s_qorder = model.staticOrder,
                    s_query = model.staticQuery;

            int ocnt = model.ocnt,
                    wcnt = model.wcnt,
                    orders[] = model.orders,
                    wheres[] = model.wheres;
            
            boolean ordersDesc[] = model.ordersDesc;
            String valuesa[] = model.valuesa,
                    valuesb[] = model.valuesb;
            
            int opers[] = model.opers;
            boolean nots[] = model.nots;

            loadedView = null;
            load(wtxfile);

            model.ocnt = ocnt;
            model.wcnt = wcnt;
            model.orders = orders;
            model.ordersDesc = ordersDesc;
            model.wheres = wheres;
            model.valuesa = valuesa;
            model.valuesb = valuesb;
            model.opers = opers;
            model.nots = nots;
            model.staticWhere = s_qwhere;
            model.staticOrder = s_qorder;
            model.staticQuery = s_query;
        } else
            load(wtxfile);
    }

    public final void refreshWithWhereAndOrder(String qwhere, String qorder) {
        // A reconnect runs first when cn is zero. If loadView has asked for it, the model's user
        // query is applied once and the flag cleared, and the arguments are then ignored.
        if (cn == 0)
            reconnSelf();

        if (handleViewQuery) {
            handleViewQuery = false;
            model.applyUserQuery();
        } else
            model.refreshWithWhereAndOrder(qwhere, qorder, false);
    }

    public final void refreshWithParams(String params) {
        if (cn == 0)
            reconnSelf();

        model.refreshWithParams(params);
    }

    public Component self() {
        return this;
    }

    public void readProperties(IxsaRex requester) {
        // Used when the browse is embedded in a form: application, script object and focus
        // handling come from cWFXForm.formToEmbed, the template name from the component name, and
        // the requester argument is not used.
        cWFXForm formToEmbed = cWFXForm.formToEmbed;

        srcApp = formToEmbed.srcApp;

        table.addFocusListener(new FocusHandler(table, formToEmbed));

        wtxfile = getName();

        uniEval = formToEmbed.uniEval;

        formToEmbed.registerBrowse(this);
    }

    public void load(IxsaRex requester) {
        // After loading, a browse form gets a toolbar from the model's menu name, and if no script
        // object is set yet but the template names one, it is loaded, bound to this browse and
        // given onCreate; failures go to handleException.
        load(requester, xloader, wtxfile);
        String s = "loading WTX ";
        try {
            if (browseForm != null)
                browseForm.toolbar = cApplet.instance().createToolBar(model.menuName);

            if (uniEval == null && !Utils.nullStr(model.uniEvalName)) {
                uniEval = cUniEval.loadUniEval(model.uniEvalName);
                if (uniEval != null) {
                    uniEval.setBrowse(this);
                    s = "";
                    uniEval.onCreate(getName());
                    s = "loading WTX ";
                    uniEval.endAction();
                }
            }
        } catch (Exception e) {
            cApplet.handleException(e);
        }
    }

    public void load(String wtxfile) {
        load(cUniEval.ixsaRex(), xloader, wtxfile);
    }

    public void load(String loader, String wtxfile) {
        load(cUniEval.ixsaRex(), loader, wtxfile);
    }

    public void load(IxsaRex requester, String wtxfile) {
        load(requester, xloader, wtxfile);
    }

    public void load(IxsaRex requester, String xloader, String wtxfile) {
        // setName can split "application@template", so it may rewrite wtxfile and srcApp right
        // after they are assigned. The old model is closed before its replacement is built, then
        // the row header is fixed at 28 pixels and the default view applied.
        this.wtxfile = wtxfile;

        setName(this.wtxfile);

        if (applet.profile_wtx != null)
            profile = applet.profile_wtx.findResource(this.wtxfile.toUpperCase());
        else
            profile = null;

        if (model != null) {
            model.close();
            model = null;
        }

        table.setModel(model = new WTXTableModel(this, requester, xloader, this.wtxfile, true));
        model.setup();
        setRowheader(28);
        defaultView();
    }

    public void clear() {
        if (model != null)
            model.clear();
    }

    public boolean modified() {
        // editor is created in _init, so it is present on every constructed browse.
        return checkModify && (_modify || editor.modify());
    }

    public void clearModify() {
        _modify = false;
        if (editor != null)
            editor.clearModify();
    }

    public void setTextDirect(String s) {
        setText(s);
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mousePressed(MouseEvent me) {
        // A left double click closes a form that has a paste target when the row header is the
        // anchor column; on a column that is not editable it runs the form's detail menu with the
        // script object bound to this browse. Either way the click is consumed.
        cForm form = cUniEval.getForm(table);

        if (me.getClickCount() == 2 && !cUniEval.rClk(me)) {
            if (form.pasteTarget != null && cm.getSelectionModel().getAnchorSelectionIndex() == 0)
                form.close(true);
            else {
                if (!colEditable(colCurrent())) {
                    // dvojklik na needitovatelný sloupec vyvolá menu formu
                    cUniEval formEval = form.uniEval;
                    if (formEval != null)
                        formEval.setBrowse(this);

                    form.onMenu(new cMenu(cApplet.MSG_DETAIL, null));

                    if (formEval != null)
                        formEval.endAction();
                }
            }
            me.consume();
        }
    }

    public void mouseReleased(MouseEvent me) {
        // A right click opens the column menu before the controller sees the event; the
        // double-click and click hooks can each consume it.
        if (cUniEval.rClk(me))
            buildColMenu(me);

        if (controller == null)
            return;

        if (me.getClickCount() == 2 && controller.iOnMouseDblClicked(me))
            me.consume();
        
        if (controller.iOnMouseClicked(me))
            me.consume();
        
    }

    public void mouseClicked(MouseEvent me) {
    }

    public boolean iOnMouseClicked(MouseEvent me) {
        return false;
    }

    public boolean iOnMouseDblClicked(MouseEvent me) {
        return false;
    }

    public void iDrawRowHeader(Graphics g, int r, int x) {
        // Icons follow exact flag values: 1 gives the update icon, 2 the insert icon, anything
        // else with the delete bit the delete icon. Flags 5, edited and deleted, show the delete
        // icon; flags 3 show none.
        int rowf = getRowFlags(r);
        Image img = rowf == ROW_EDITED ? cApplet.IMG_UPD : rowf == ROW_NEW ? cApplet.IMG_INS
                : (rowf & ROW_DELETED) != 0 ? cApplet.IMG_DEL : null;
        if (img != null)
            g.drawImage(img, 5, 5, 10, 10, renderer.getBackground(), table);
    }

    public Color iGetBkColor(boolean isSelected, int c, int r) {
        // The column is ignored; odd rows are grey and even rows white, which makes alternate
        // stripes.
        return isSelected ? table.getSelectionBackground() : (r & 1) != 0 ? grey : Color.white;
    }

    public void setRowheader(int width) {
        // Minimum and maximum are both set so the row header keeps exactly this width.
        this.rowHeader = width;

        TableColumn rh = cm.getColumn(0);
        if (rh != null) {
            rh.setMinWidth(width);
            rh.setMaxWidth(width);
        }
    }

    public void valueChanged(ListSelectionEvent le) {
        // Both the row and column selection models report here.
        notifyScroll();
    }

    public void notifyScroll() {
        // The controller is told only when the row changed, or the column changed to something
        // other than the row header, and a row exists; the last position told is remembered so
        // repeats are skipped.
        if (!ignoreSelectionChanges && controller != null && model != null) {
            int row = table.getSelectionModel().getAnchorSelectionIndex();
            int col = cm.getSelectionModel().getAnchorSelectionIndex();
            if ((model.nscrR != row || (model.nscrC != col && col != 0)) && row >= 0) {
                controller.iOnScrollTo(row, col);
                model.nscrC = col;
                model.nscrR = row;
            }
        }
    }

    public boolean scrollRowChanged(int row) {
        return row != model.nscrR;
    }

    public void editingCanceled(ChangeEvent e) {
        table.editingCanceled(e);
    }

    public void editingStopped(ChangeEvent e) {
        table.editingStopped(e);
    }

    public cEdit getCellEdit() {
        // CheckEditor is also an Editor but has no text field, so a checkbox column being edited
        // gives null here.
        if (table.isEditing()) {
            TableCellEditor e = table.getCellEditor();
            if (e instanceof Editor)
                return ((Editor) e).edit;
        }
        return null;
    }

    private void setEditorText(String s) {
        // For a CheckEditor the text decides whether the checkbox is ticked.
        TableCellEditor edit = table.getCellEditor();
        if (edit instanceof Editor)
            ((Editor) edit).setText(s);
    }

    /**
     * Nastaví editační pole podle definice sloupce.
     * 
     * @param edit
     * @param cib
     */
    public static void prepareCEditForColumn(cEdit edit, cibCol cib) {
        // Copies the column definition onto the edit field; only type 'C' columns without data
        // values get their length as the maximum, others pass 0.
        edit.setNotNull(cib.notnull == 'Y');
        edit.type = cib.type;
        edit.isRelation = cib.type == 'D';
        edit.ucase = cib.ucase;
        edit.setMaxLength(cib.type == 'C' && cib.dataValues == null ? cib.length : 0);

        // fkAddList/Into
        edit.fkAddList = cib.fkAddList;
        edit.fkAddInto = cib.fkAddInto;
        edit.fkAddCount = cib.fkAddCount;

        // related
        edit.setRelated(cib.related, cib.relatedCond, cib.relatedCol,
                cib.fkTable, cib.fkCond, cib.fkCol);
        edit.defvalue = cib.defvalue;
        edit.validateDefValue = cib.validateDefValue;

        // selectData
        edit.selectFrom = cib.selectFrom;
        edit.selectValues = cib.selectValues;
        edit.dataValues = cib.dataValues;
        edit.dvCount = cib.dvCount;
        
        edit.setName(cib.name);

    }

    /**
     * Nahradí metasymboly formátu ::(jménoSloupce[,defaultní hodnota]), ::(&jménoSloupce) pro datovou hodnotu
     * a ::(this.control[.sloupec]) pro hodnoty jiných prvků formu.
     */
    public String replaceMetaSymbols(String s, boolean webEncode) {
        // Public symbols are expanded first, and null or empty input gives an empty string.
        s = cApplet.replacePublicMetaSymbols(s, cUniEval.getForm(this));
        if (cApplet.nullStr(s))
            return "";
        
        String p = "::(";
        int startpos = s.indexOf(p, 0), endpos;

        try {
            String ret;
            // The next search starts after the inserted text, so substituted values are never
            // scanned again.
            for (; startpos >= 0; startpos = s.indexOf(p, startpos + ret.length())) {
                // An opened "::(" with no closing parenthesis discards the whole string and
                // returns an empty one.
                if ((endpos = s.indexOf(")", startpos)) == -1)
                    return "";

                String txt;
                String defval = "";
                boolean isField;
                // A leading '&' asks for the data value instead of the displayed text, and a comma
                // separates a default used when the value is empty. With ::(&CODE,0), a displayed
                // "Yes" mapping to data "1" is replaced by 1, and an empty CODE by 0.
                if ((txt = s.substring(startpos + 3, endpos)).startsWith("&")) {
                    isField = true;
                    txt = txt.substring(1, txt.length());
                } else
                    isField = false;

                int comma;
                if ((comma = txt.indexOf(",", 0)) != -1) {
                    defval = txt.substring(comma + 1, txt.length());
                    txt = txt.substring(0, comma);
                }

                // this.name takes another control's text, and this.name.column takes a column of
                // that browse's current row.
                if (txt != null && txt.startsWith("this.")) {
                    cForm form = getForm();
                    int dot = txt.indexOf('.', 5);
                    ret = null;
                    if (dot > 0) {
                        cBrowse brw = (cBrowse) form.getControl(txt.substring(5, dot));
                        if (brw != null)
                            ret = brw.getNamedColText(txt.substring(dot + 1, txt.length()));
                    } else {
                        cControl ctrl = form.getControl(txt.substring(5, txt.length()));
                        if (ctrl != null)
                            ret = ctrl.getText();
                    }

                    if (cApplet.nullStr(ret))
                        ret = defval;
                    
                    s = s.substring(0, startpos) + ret + s.substring(endpos + 1, s.length());
                } else if (txt != null) {
                    int colno;
                    
                    // "value" names the column currently being edited; any other text is a column
                    // name in the current row.
                    if (txt.equals("value"))
                        colno = modelId(table.getEditingColumn());
                    else
                        colno = colID(txt);

                    ret = getColText(colno);
                    
                    if (isField)
                        ret = value2data(colno, ret);
                    
                    if (cApplet.nullStr(ret))
                        ret = defval;
                    
                    // Web encoding applies only to column values, not to values taken from other
                    // controls.
                    if (webEncode) {
                        ret = IxsaRex.string2WEB(ret);
                    }

                    s = s.substring(0, startpos) + ret + s.substring(endpos + 1, s.length());
                } else
                    ret = "    ";
            }
            return s;
        } catch (Exception e) {
            cApplet.handleException(e);
            return "";
        }
    }

    public boolean evalRelation(String colname) {
        // The displayed value is turned into its data value before the check; an unknown column
        // name fails.
        int colno;
        if ((colno = colID(colname)) == -1)
            return false;
        else
            return evalRelation(colno, value2data(colno, getColText(colno)));
    }
    
    /**
     * Ověří hodnotu sloupce proti cizí tabulce (fkTable/fkCol) a vyplní sloupce fkAddInto.
     */
    final boolean evalRelation(int colno, String s) {
        // Empty values and columns without fkCol pass at once; other non-'C' columns must be
        // numeric literals.
        if (Utils.defStr(s).length() <= 0 || Utils.nullStr(cols[colno].fkCol))
            return true;

        if (cols[colno].type != 'C') {
            s = s.trim();
            if (!isNumericLiteral(s)) {
                errMsg("", colno);
                return false;
            }
        }

        // uložení stavu sdíleného SQL bufferu, na konci se obnoví
        IxsaRexSql sql = cUniEval.sql();
        // The shared SQL object's cursor state is saved and restored in finally, so a caller still
        // reading a result through cUniEval.sql() is not disturbed by this lookup.
        int savedPos = sql.sqlimmepos,
                savedJ = sql.sqlimmej,
                savedK = sql.sqlimmek,
                savedCnt = sql.sqlimmecnt;
        
        String savedRet = sql.sqlimmeret;
        Exception error = null;
        boolean ok = true;

        try {
            // The prefix is meta-expanded before the value is appended, so the typed value itself
            // is never expanded. With fkCol ID, fkTable CUST, fkAddList and fkAddInto "NAME,CITY",
            // type 'N' and "42" the query is SELECT ID,NAME,CITY FROM CUST WHERE ID=42.
            String addInto[] = cApplet.strTokenize(cols[colno].fkAddInto, ",");
            int i = addInto != null ? addInto.length : 0;
            String query = replaceMetaSymbols("SELECT " + cols[colno].fkCol + ((i != 0) ? "," + cols[colno].fkAddList
                    : "") + " FROM "
                    + cols[colno].fkTable + " WHERE " + cols[colno].fkCol + "=", false);
            
            // Character columns are quoted and their apostrophes doubled, so O'Brien becomes
            // 'O''Brien'.
            if (cols[colno].type == 'C')
                query = query + "'";
            
            query = query + (cols[colno].type == 'C' ? Utils.strReplace(s, "'", "''") : s);
            
            if (cols[colno].type == 'C')
                query = query + "'";
            
            if (!Utils.nullStr(cols[colno].fkCond))
                query = query + " AND (" + replaceMetaSymbols(cols[colno].fkCond, false)
                        + ")";
            
            // One column more than fkAddInto names is requested; the first value read is the key,
            // and the rest fill the listed columns by position.
            sql.SqlImme(query, 1 + i);
            if (!sql.result()) {
                errMsg("", colno);
                ok = false;
            } else if (i != 0) {
                sql.SqlImmeNext();
                for (int j = 0; j < addInto.length; j++)
                    setNamedColText(addInto[j], sql.SqlImmeNext());
            }

        } catch (Exception fke) {
            error = fke;
        } catch (Throwable t) {
        } finally {
            sql.sqlimmepos = savedPos;
            sql.sqlimmej = savedJ;
            sql.sqlimmek = savedK;
            sql.sqlimmecnt = savedCnt;
            sql.sqlimmeret = savedRet;
        }
        
        // An exception fails the check without any message.
        if (error != null)
            return false;
        
        return ok;
    }

    private static boolean isNumericLiteral(String s) {
        // Accepts an optional sign, digits, an optional point and more digits, with at least one
        // digit and nothing left over: "-12.5", ".5" and "5." pass; "+", "1e3" and an empty string
        // fail.
        int i = 0, n = s.length(), digits = 0;
        if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+'))
            i++;
        for (; i < n && Character.isDigit(s.charAt(i)); i++)
            digits++;
        if (i < n && s.charAt(i) == '.')
            for (i++; i < n && Character.isDigit(s.charAt(i)); i++)
                digits++;
        return digits > 0 && i == n;
    }

    public int errMsg(String s, int col) {
        // With a column, the message is looked up under "Texts|" plus the key and the column name
        // added in brackets; with -1 the key goes to cApplet.errMsg.
        if (col != -1)
            return Utils.okBox(cUniEval.resources.get("Texts|" + s) + " ["
                    + cols[col].name + "]", cUniEval.resources.get("Texts|base|error"));
        else
            return cApplet.errMsg(s);
    }

    public int totalRows() {
        // New rows are numbered after the fetched ones, so this is also the index the next added
        // row gets.
        return model.getrowcount() + model.newrows.count;
    }

    public int resultRows() {
        return model.getrowcount();
    }

    public boolean unEdit(boolean immediately) {
        // With immediately false an open edit is discarded; otherwise it is committed and the
        // result is false when the editor rejects its value.
        if (!immediately && table.isEditing()) {
            editor.cancelCellEditing();
            return true;
        }
        if (!table.isEditing() || editor.stopCellEditing())
            return true;
        else
            return false;
    }

    public boolean edit() {
        return true;
    }

    public void editColumn() {
        // Moves to the first data column of the current row.
        scrollTo(rowCurrent(), 0);
    }

    /**
     * Vrací příznaky řádku.
     * 
     * @param r
     *            číslo řádku, nebo -1 pro aktuální řádek.
     * @return bitmapa ROW_EDITED, ROW_NEW, ROW_DELETED.
     */
    public final int getRowFlags(int r) {
        // Changeset ranges are searched first; a set covering rows 100 to 149 gives row 120 the
        // flag at offset 20. Rows past the fetched count come from the new-row buffer, so row 503
        // with 500 fetched rows reads new-row flag 3.
        if (r == -1)
            r = rowCurrent();
        int j = 0;
        
        for (; j < model.chgsetcnt && (r < model.chgsets[j].from || r > model.chgsets[j].to); j++);
        if (j < model.chgsetcnt)
            return model.chgsets[j].flags[r - model.chgsets[j].from];
        else if (model.newrows.count > 0 && r >= model.sqlrowcount)
            return model.newrows.flags[r - model.sqlrowcount];
        return 0;
    }

    protected void setRow(int r) {
        // Any open edit is discarded before moving.
        unEdit(false);
        scrollTo(r, colCurrent());
    }

    /**
     * Provede action pro každý řádek, dokud action vrací true.
     * 
     * @param action
     *            action.
     * @param stopOnFalse
     *            true vrátí kurzor na původní řádek.
     * @return false, pokud některé volání selhalo.
     */
    public final boolean forEach(cAction action, boolean stopOnFalse) {
        // Stops at the first row that cannot be reached or whose action fails, or when doForEach
        // is cleared; with stopOnFalse the cursor returns to the row it started on.
        boolean ret = true;
        int rowis = rowCurrent(), colis = colCurrent();
        doForEach = true;

        for (int i = 0, totalRows = totalRows(); i < totalRows && ret && doForEach; i++) {
            ret = scrollTo(i, colis);
            if (ret)
                ret = action.onAction(this);
        }

        if (stopOnFalse)
            scrollTo(rowis, colis);

        return ret;
    }

    /** Nastaví aktuální řádek a vrátí původní. */
    public final int setGetTextRow(int r) {
        // Returns the previous row so the caller can move back.
        int s = rowCurrent();
        scrollTo(r, colCurrent());
        return s;
    }

    /**
     * Spojí neprázdné hodnoty sloupce z vybraných řádků oddělovačem.
     * 
     * @param colname jméno sloupce.
     * @param pattern oddělovač.
     */
    public String selectedValues(String colname, String pattern) {
        return selectedValues(colID(colname), pattern);
    }

    public String selectedValues(int col, String pattern) {
        // Null or empty values are skipped without leaving gaps; rows holding A, an empty value
        // and B give "A,B" with ",". null is returned for a negative column, no selection or only
        // empty values.
        StrBuffer selValues = new StrBuffer();
        int rows[] = table.getSelectedRows();

        if (rows == null || col < 0)
            return null;

        boolean firstpoint = false;
        
        for (int i = 0; i < rows.length; i++) {
            String value = getColText(rows[i], col);

            if (!cApplet.nullStr(value)) {
                if (firstpoint)
                    selValues.append(pattern);
                else
                    firstpoint = true;
                
                selValues.append(value);
            }
        }

        if (firstpoint)
            return selValues.toString();
        else
            return null;
    }

    /**
     * Najde první řádek, jehož sloupce mají zadané hodnoty.
     * 
     * @return číslo řádku nebo -1.
     */
    public int findValueInBrowse(int[] cols, String[] values) {
        // Compares as many pairs as the shorter array holds, using getColText so open edits count;
        // null values are replaced in the caller's array by empty strings, which never match a
        // null cell. Only the first column is checked for being negative.
        if (cols[0] < 0 || values == null)
            return -1;
        
        int max = totalRows(),
                ncols = cols.length, nvalues = values.length,
                j = ncols > nvalues ? nvalues : ncols;
        
        for (int i = 0; i < j; i++) {
            if (values[i] == null)
                values[i] = "";
        }
        
        for (int r = 0; r < max; r++) {
            int i = 0;
            for (; i < j; i++) {
                if (!values[i].equals(getColText(r, cols[i])))
                    break;
            }
            if (i >= j)
                return r;
        }
        
        return -1;
    }

    public int findValueInBrowse(String colname, String value) {
        // The arrays are static, so every browse shares this one-pair search buffer.
        findValueColumns[0] = colID(colname);
        findValueTexts[0] = value;

        return findValueInBrowse(findValueColumns, findValueTexts);
    }

    /**
     * Provede action pro každý vybraný řádek, dokud action vrací true.
     * 
     * @param action
     *            action.
     * @param stopOnFalse
     *            true vrátí kurzor na původní řádek.
     */
    public final boolean forEachSelected(cAction action, boolean stopOnFalse) {
        // The selection is captured first because each scrollTo narrows it to one row;
        // selection(rows) restores it at the end.
        int rows[] = table.getSelectedRows();
        if (rows == null)
            return false;

        boolean ret = true;
        int rowis = rowCurrent(),
                colis = colCurrent();
        doForEach = true;

        for (int i = 0; i < rows.length && ret && doForEach; i++) {
            ret = scrollTo(rows[i], colis);

            if (ret)
                ret = action.onAction(this);
        }

        if (stopOnFalse)
            scrollTo(rowis, colis);

        selection(rows);
        return ret;
    }

    protected void _del() {
        // Several selected rows are toggled one by one through forEachSelected; a single row goes
        // straight to deleteRow.
        int rows[] = table.getSelectedRows();
        if (rows == null)
            return;
        
        if (rows.length > 1) {
            DelAction do_del = new DelAction();
            do_del.browse = this;
            
            forEachSelected(do_del, true);
        } else if (rows.length == 1)
            deleteRow(rows[0]);
    }

    class DelAction extends cAction {
        cBrowse browse;

        public boolean onAction(Control control) {
            // forEachSelected has already moved the cursor, so the current row is the one to
            // toggle.
            return browse.deleteRow(browse.rowCurrent());
        }
    }

    /** Označí (odznačí) vybrané řádky ke smazání. */
    public boolean deleteRow() {
        // -1 routes to _del, which toggles every selected row.
        return deleteRow(-1);
    }

    /**
     * Přepne příznak smazání řádku.
     * 
     * @param row
     *            číslo řádku, nebo -1 pro vybrané řádky.
     */
    public boolean deleteRow(int row) {
        // The direction is decided first: a row without the delete bit is marked, a marked row is
        // restored. A disabled model or flag shows a message and fails; -1 hands the selection to
        // _del and returns false.
        boolean delete = (getRowFlags(row) & ROW_DELETED) == 0;

        if (model.disabled || deleteRowDisabled) {
            if (deleteRowDisabledMsg != null)
                cApplet.errText(deleteRowDisabledMsg);
            else
                cApplet.errMsg("stderr|e_nodel");
            
            return false;
        }

        if (row == -1) {
            _del();
            return false;
        }

        // The deleter can veto; the script's onDeleteRow receives true when the row was restored
        // rather than marked.
        if (browseDeleter != null && !browseDeleter.iOnDeleteRow(this, row))
            return false;
        else if (setRowFlags(row, ROW_DELETED, delete)) {
            _modify = true;
            cForm.modify(this);

            if (uniEval != null) {
                uniEval.setBrowse(this);
                uniEval.onDeleteRow(!delete);
                uniEval.endAction();
            }

            repaint();
            return true;
        } else
            return false;
    }

    public boolean addRow() {
        return addRow(false);
    }

    public boolean addRow(boolean copy) {
        // Checks run in order: add allowed, open edit committed, form validation; any failure
        // returns false.
        if (model.disabled || addRowDisabled) {
            if (addRowDisabledMsg != null)
                cApplet.errText(addRowDisabledMsg);
            else
                cApplet.errMsg("stderr|e_noadd");
            return false;
        }

        if (!unEdit(true))
            return false;

        cForm form;
        if ((form = getForm()) != null && !FocusHandler.validate(form))
            return false;

        String copyBuffer[] = null;
        if (copy) {
            int r = rowCurrent();
            if (r < 0)
                return false;
            // The copy buffer is the current row's own array, read before the new row exists.
            copyBuffer = model.getRow(r);
        }

        // At most 1000 new rows; past that the method returns false without a message.
        if (model.newrows.count < 1000) {
            if (!hasFocus())
                FocusHandler.doSetFocus(table);

            // Defaults are expanded before the cursor moves, so a default naming another column
            // reads the row that was current before the add.
            for (int x = 0; x < cols.length; x++)
                model.newrows.rows[model.newrows.count][x] = replaceMetaSymbols(
                        Utils.defStr((cols[x]).defvalue), false);

            model.newrows.flags[model.newrows.count] = ROW_NEW;

            // The count before incrementing is the new row's index, which fireTableRowsInserted
            // and scrollTo need.
            int r = totalRows();
            
            model.newrows.count++;
            model.fireTableRowsInserted(r, r);
            scrollTo(r, 0);

            if (copy) {
                // The script object is cleared while cells are copied and restored afterwards, so
                // it sees no per-cell changes, only the onNew call below.
                cUniEval oldUniEval = uniEval;
                uniEval = null;
               
                for (int x = 0; x < cols.length; x++)
                    model.setValue(copyBuffer[x], r, x);

                uniEval = oldUniEval;
            }

            if (uniEval != null) {
                uniEval.setBrowse(this);
                uniEval.onNew();
                uniEval.endAction();
            }

            _modify = true;
            
            cForm.modify(this);
            return true;
        }
        return false;
    }

    public void copyRow() {
        // With several rows selected, each is visited and copied in turn, stopping at the first
        // failure; copies land after the last row, so the stored selection indexes stay valid.
        int rows[] = table.getSelectedRows();
        int colis = colCurrent();
        if (rows != null && rows.length > 1) {
            boolean ret = true;
            
            for (int x = 0; x < rows.length && ret; x++)
                ret = scrollTo(rows[x], colis) && addRow(true);
        } else
            addRow(true);
    }

    public boolean setRowFlags(int r, int flag, boolean set) {
        return model.setRowFlags(r, flag, set);
    }

    /** Převede všechny řádky seznamu na nové řádky. */
    public final void novelize() {

        // Every row is copied out first because clear empties the buffers, then the fetched count
        // is set to zero so each row returns as a new row. Values are written straight into the
        // row arrays, bypassing setValue, with the script object off; the 1000 new-row limit or
        // disabled adds make this throw.
        int total = totalRows();

        if (total < 1)
            return;
        
        String ordata[][] = new String[total][];

        for (int i = 0; i < total; i++) {
            String row[];

            if ((row = model.getRow(i)) != null) {
                String copy[] = new String[row.length];
                System.arraycopy(row, 0, copy, 0, row.length);
                ordata[i] = copy;
            }
        }

        clear();
        model.sqlrowcount = 0;

        cUniEval oldUniEval = uniEval;
        uniEval = null;

        for (int i = 0; i < total; i++) {
            String row[];

            if (!addRow(false))
                throw new RuntimeException("Chyba při novelizaci seznamu " + getName() + ".");
            if ((row = model.getRow(i)) != null) {
                for (int j = 0; j < row.length; j++)
                    row[j] = ordata[i][j];
            } else
                throw new RuntimeException("Chyba při novelizaci seznamu " + getName() + ".");
        }

        scrollTo(0, colCurrent());

        uniEval = oldUniEval;

        repaint();
    }

    public String getSaveString() {
        return model.getSaveString();
    }

    /**
     * Zavolá forEachFunction uniEvalu pro každý vybraný řádek.
     * 
     * @param stopOnFalse
     *            true vrátí kurzor na původní řádek.
     */
    public final boolean forEachSelected(boolean stopOnFalse) {
        // Script callbacks run with validating on for each selected row, and the selection is
        // restored at the end; without a script object the result is false.
        boolean ret = true;
        int rows[] = table.getSelectedRows();

        if (rows == null || !unEdit(true))
            return false;

        int rowis = rowCurrent(),
                colis = colCurrent();

        doForEach = true;

        if (uniEval != null && unEdit(true)) {
            uniEval.setBrowse(this);

            uniEval.validating = true;
            
            for (int i = 0; i < rows.length && ret && doForEach; i++) {
                ret = scrollTo(rows[i], colis);
                if (ret)
                    ret = uniEval.forEachFunction();
            }

            uniEval.validating = false;
            uniEval.endAction();
            
            if (stopOnFalse)
                scrollTo(rowis, colis);
            
            selection(rows);
            return ret;
        } else
            return false;
    }

    public boolean isBlock() {
        // True only when more than one row is selected.
        int rows[] = table.getSelectedRows();
        return rows != null && rows.length > 1;
    }

    public final void applyUserQuery() {
        if (cn == 0)
            reconnSelf();

        model.applyUserQuery();
    }

    public final void filterColumnByValue(int col, String value) {
        if (cn == 0)
            reconnSelf();
        
        // Operator index 0 is passed.
        model.filterColumnByValue(col, value, 0, true, false);
    }

    public boolean isFilter() {
        return model.wcnt > 0;
    }

    public final void filterColumnByLike(int col, String value) {
        if (cn == 0)
            reconnSelf();

        // Operator index 5 is passed, the same one searchColumn uses for 'C' columns.
        model.filterColumnByValue(col, value, 5);
    }

    /** Znovu načte data a obnoví aktuální řádek a výběr. */
    public void refreshData() {
        // The same row index, not the same record, is selected after the reload. If the index did
        // not change, scrollTo would not report it, so the last reported row is reset to force the
        // controller to be told.
        int r = rowCurrent();
        int s[] = table.getSelectedRows();
        applyUserQuery();
        boolean changed = r != rowCurrent();

        scrollTo(r, colCurrent());

        if (!changed) {
            model.nscrR = -1;
            notifyScroll();
        }

        selection(s);
    }

    public void selection(int s[]) {
        // Indexes beyond the reloaded rows throw and are swallowed, so only the rows still present
        // are selected.
        try {
            if (s != null) {
                for (int i = 0; i < s.length; i++)
                    table.addRowSelectionInterval(s[i], s[i]);
            }
        } catch (Exception catchexc) {
        }
    }

    public void setSelectOptions(int col, String list, String dataList) {
        // Display values are split on '~' and anything from "//" on is dropped, so
        // "Yes//active~No" gives Yes and No. A null data list leaves dvCount 0, and value2data and
        // data2value then pass values through.
        if (col < 0)
            return;
        
        cibCol cl = cols[col];
        
        cl.selectFrom = list;
        cl.selectValues = cApplet.strTokenize(cl.selectFrom, "~");

        if (cl.selectValues != null) {
            for (int i = 0; i < cl.selectValues.length; i++) {
                int k;
                if ((k = (cApplet.defStr(cl.selectValues[i])).indexOf("//")) != -1)
                    cl.selectValues[i] = cl.selectValues[i].substring(0, k);
            }
        }
        
        cl.dataValues = cApplet.strTokenize(dataList, "~");
        cl.dvCount = cl.dataValues != null ? cl.dataValues.length : 0;
    }

    public void setSelectOptions(int col, String query, boolean dataColumn) {
        // The first result column gives the displayed values and, when dataColumn is set, the
        // second the data values; both are joined with '~' and handed to the list version.
        StrBuffer gList = new StrBuffer(),
                dList = new StrBuffer();

        IxsaRexSql sql = cUniEval.sql();
        boolean first = false;

        sql.SqlImmeRows(query, dataColumn ? 2 : 1, -1);

        if (dataColumn) {
            for (; sql.result(); sql.fetchNext()) {
                if (first) {
                    gList.append("~");
                    dList.append("~");
                } else
                    first = true;

                gList.append(sql.SqlImmeNext());
                dList.append(sql.SqlImmeNext());
            }
        } else {
            for (; sql.result(); sql.fetchNext()) {
                if (first)
                    gList.append("~");
                else
                    first = true;

                gList.append(sql.SqlImmeNext());
            }
        }

        setSelectOptions(col, gList.toString(), dataColumn ? dList.toString() : null);
    }

    public void print() {
        print("");
    }

    String[] exportParams() {
        return applet.inputParams("Parametry exportu",
                "", "", "");
    }

    /**
     * Tisk nebo export seznamu; "#file..." uloží do souboru, "#clipboard..." do schránky
     * (končí-li na "csv", ve formátu CSV).
     */
    public void print(String s) {
        // An argument ending in "csv" selects CSV; "#file" writes to a chosen file, asking first
        // whether to export only the selected rows when several are selected.
        boolean csv;
        
        try {
            s = cApplet.defStr(s);
            csv = s.endsWith("csv");

            if (s.startsWith("#file")) {
                boolean selected = isBlock();

                if (selected && cApplet.yesNo("stdconfirm|selected"))
                    selected = true;
                else
                    selected = false;

                String fileName;
                if ((fileName = cApplet.openFileDlg(null, true)) != null) {
                    if (csv)
                        DataTransfers.writeToCSVFile(new File(fileName), new Freelance.BrowseExporter(this, selected), true);
                    else
                        DataTransfers.writeToTabedFile(new File(fileName), new Freelance.BrowseExporter(this, selected), true);
                }
            } else if (s.startsWith("#clipboard")) {
                // Two answers from the parameter dialog decide selected-only export and column
                // titles.
                String p[] = exportParams();
                if (p != null) {
                    boolean selected = isBlock() && "".equals(p[0]),
                            titles = "".equals(p[1]);

                    DataTransfers.processClipboard(new Freelance.BrowseExporter(this, selected), csv, titles);
                }
            } else {
                // Any other argument opens a server document built from the application, loader,
                // template, connection number, the argument and the hidden columns, plus the SQL
                // connection id when singleConnection is set.
                String reconn = singleConnection ? "" + cApplet.sql().getConn() : "";
                cApplet.openDocument(cApplet.getURL("" + "" + "Task=" + srcApp + "" + "" + "Name="
                        + xloader + "" + "" 
                        + wtxfile + "" + ""
                        + cApplet.CID + "" + ""
                        + cn + "" + "" + "" + "" + s
                        + "" + "_hidden=" + getHiddenColumns() + reconn));
            }
        } catch (Exception e) {
            cApplet.handleException(e);
        }
    }

    public void importData(String s) {
    	importData(s, false);
    }

    /**
     * Importuje data ze schránky ("#clipboard...") nebo ze souboru ("#file...").
     */
    public void importData(String s, boolean ignoreErrors) {
		// A disabled browse ignores imports. A name ending in "csv" reads comma-separated data,
		// anything else tab-separated; other prefixes do nothing.
		if (!isEnabled())
			return;
		
		s = cApplet.defStr(s);
		boolean csv = s.endsWith("csv");
		Freelance.BrowseImporter importer = new Freelance.BrowseImporter(this);
		if (ignoreErrors)
			importer.ignoreErrors = true;

		if (s.startsWith("#clipboard")) {
			DataTransfers.processClipboard(importer, csv, false);
			return;
		} else if (s.startsWith("#file")) {
			String fileName;
			if ((fileName = cApplet.openFileDlg(null, false)) != null)
				DataTransfers.transfer(new DataTransfers.FileReader(fileName, csv ? "," : "\t"), importer);
			else
				return;
		}
	}

    /** Otevře vyhledávací okno pro sloupec. */
    public final void find(int col) {
        // The cursor moves to the column first; activeBrowse tells the search form which browse to
        // act on.
        if (col >= 0) {
            if (!scrollTo(rowCurrent(), col))
                return;

            activeBrowse = this;

            if (useClassicFindWindow)
                applet.wfx("../../common/wtx/filter");
            else
                applet.pf("");
        }
    }

    /** Seznam, pro který bylo naposledy otevřeno vyhledávací nebo nahrazovací okno. */
    public static cBrowse activeBrowse;

    public boolean save() {
        // An open edit must commit, and a browse with no changesets and no new rows saves nothing
        // and succeeds.
        if (!unEdit(true))
            return false;

        if (model.chgsetcnt == 0 && model.newrows.count == 0)
            return true;

        
        String saveString;
        // savingOk is set before building the save string so that getSaveString can clear it to
        // report failure; it is set again before returning.
        cForm.savingOk = true;
        
        saveString = getSaveString();
        if (!cForm.savingOk) {
            cForm.savingOk = true;
            return false;
        } else if (saveString != null) {
            if (uniEval != null) {
                uniEval.setBrowse(this);
                uniEval.validating = true;
                boolean canSave = uniEval.canSave();
                uniEval.validating = false;
                uniEval.endAction();
                
                if (!canSave)
                    return false;
            }
            
            applet.setStatusName("base|saving");
            // The requester is locked and silenced for the request; javaSaverClass, when set,
            // sends the save string to that named class.
            requester.lock(this);
            requester.silent = true;

            if (model.javaSaverClass != null)
                requester.ixsarexNoCompressed(srcApp, "java", "" + cn + ""
                        + "Class=" + model.javaSaverClass + "" + "" + ""
                        + wtxfile + ""
                        + saveString);
            else
                requester.ixsarexNoCompressed(srcApp, "",
                        "" + cn + "" + "Name=" + xloader + "" + "" + "" + "" + wtxfile + ""
                        + saveString);
            
            requester.unlock();
            applet.resetStatus();

            if (requester.ok())
                return true;
            
            // chyba ve tvaru <<pořadí změněného řádku>>text
            if (requester.errorText.startsWith("<<")) {
                // An error of the form <<n>>text counts n over the changed rows: with changed rows
                // 3 and 7 and 500 fetched rows, n 1 selects row 7 and n 3 selects new row 501.
                int r = requester.errorText.indexOf(">>", 0);
                if (r != -1) {
                    String errText = requester.errorText.substring(r + 2, requester.errorText.length());
                    r = cApplet.string2int(requester.errorText.substring(2, r));
                    int setIdx = 0, rowIdx = 0;
                    boolean inNewRows = true;
                    
                    for (int i = 0; i < model.chgsetcnt && inNewRows; i++) {
                        cibChgSet cis = model.chgsets[i];
                        // Every slot of the row buffer is scanned; rows with zero flags are not
                        // counted.
                        for (int j = 0; j < WTXTableModel.rowbufsize && inNewRows; j++) {
                            if (cis.flags[j] != 0) {
                                if (r == 0) {
                                    inNewRows = false;
                                    setIdx = i;
                                    rowIdx = j;
                                } else
                                    r--;
                            }
                        }
                    }
                    if (inNewRows)
                        scrollTo(model.sqlrowcount + r, 0);
                    else
                        scrollTo(model.chgsets[setIdx].from + rowIdx, 0);
                    cApplet.okBox(errText, "IxsaRex Server");
                    return false;
                }
            }
            cApplet.okBox(requester.errorText, "IxsaRex Server");
            return false;
        }

        _modify = false;
       	return true;
    }

    /**
     * Zavolá forEachFunction uniEvalu pro všechny řádky (případně od aktuálního).
     * 
     * @return true, pokud prošly všechny řádky.
     */
    public final boolean forEach(boolean firstToCurrent, boolean stopOnFalse) {
        // Starts at the current row when firstToCurrent is set, otherwise at row 0; an empty list
        // succeeds. Success means every row passed, and the cursor is then left on the last row
        // unless stopOnFalse returns it.
        boolean ret;
       	int total, rowis = rowCurrent();
        doForEach = true;

        if (uniEval != null && unEdit(true)) {
            if ((total = totalRows()) == 0)
                return true;
            uniEval.setBrowse(this);
            uniEval.validating = true;
            int colis = colCurrent();

            int i = firstToCurrent ? rowis : 0;
            
            if (scrollTo(i, colis) && uniEval.forEachFunction()) {
                for (i++; i < total && doForEach && scrollTo(i, colis) && uniEval.forEachFunction(); i++);
            
                ret = total == i;
                if (ret)
                	scrollTo(i - 1, colis);
            } else
                ret = false;

            uniEval.validating = false;
            uniEval.endAction();

            if (stopOnFalse)
                scrollTo(rowis, colis);
            return ret;
        }
        return false;
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    /** Při autoFit změní velikost seznamu o změnu velikosti sledované komponenty. */
    public void componentResized(ComponentEvent e) {
        // The browse follows the size change of the reported component: if it grows from 800x600
        // to 900x650, a 400x300 browse becomes 500x350 with both auto-fit flags set. The first
        // event only records the size.
        Dimension d = ((Component) e.getSource()).getSize();
        
        if (frh != -1) {
            Dimension ds = getSize();
            setSize(horizontalAutoFit ? (ds.width + d.width - frw) : ds.width,
                    verticalAutoFit ? (ds.height + d.height - frh) : ds.height);
            doLayout();
        }
        frw = d.width;
        frh = d.height;
    }

    public void componentShown(ComponentEvent e) {
    }

    public final void showColumn(int i, boolean visible) {
        // Unlike showColumns, this does not call endShowColumns.
        cols[i].visible = visible ? 'Y' : 'N';
    }

    public void iSetObject(cBrowse object) {
    }

    public boolean iOnScrollTo(int row, int col) {
        return true;
    }

    public cWFXForm openWFX(String s, String params, String vals) {
        // Values come from the named columns of the current row; when none can be read the form
        // opens without parameters.
        String values[] = getValArray(params);

        return values != null ? applet.wfx(s, cApplet.strTokenize(vals, ","), values)
                : applet.wfx(s, true);
    }

    public cWFXForm openPF(String s, String params, String vals) {
        String values[] = getValArray(params);
        return values != null ? applet.pf(s, cApplet.strTokenize(vals, ","), values)
                : applet.pf(s, true);
    }

    /**
     * Vrátí hodnoty pojmenovaných sloupců aktuálního řádku.
     *
     * @param names jména sloupců oddělená čárkou
     */
    private final String[] getValArray(String names) {
        // Rows at or past the model's row count give null, as does any failure while reading the
        // named columns.
        if (rowCurrent() >= model.getRowCount())
            return null;

        try {
            String values[] = cApplet.strTokenize(names, ",");
            if (values != null) {
                for (int i = 0; i < values.length; i++)
                    values[i] = getNamedColText(values[i]);
            }
            return values;
        } catch (Exception e) {
            cApplet.handleException(e);
            return null;
        }
    }

    public cForm getForm() {
        return cUniEval.getForm(this);
    }

    public cForm prepareToolbar(int h) {
        return prepareToolbar(h, false);
    }

    public cForm setToolbar(JPanel pane, boolean atBottom) {
        // The default toolbar pane is replaced by the given panel, north or south, and a form
        // without a script object takes this browse's.
        if (browseForm != null) {
            if (browseForm.uniEval == null)
                browseForm.uniEval = uniEval;
            
            Container cp = browseForm.getContentPane();
            
            cp.remove(browseForm.tbPane);
            cp.add(pane, atBottom ? BorderLayout.SOUTH
                    : BorderLayout.NORTH);
        }
        return browseForm;
    }

    public cForm prepareToolbar(int h, boolean atBottom) {
        // Sets the toolbar height and, when asked, moves the same pane to the bottom.
        if (browseForm != null) {
            browseForm.tbPane.setPreferredHeight(h);

            if (browseForm.uniEval == null)
                browseForm.uniEval = uniEval;
            
            if (atBottom) {
                Container cp = browseForm.getContentPane();
                
                cp.remove(browseForm.tbPane);
                cp.add(browseForm.tbPane, BorderLayout.SOUTH);
            }
        }
        return browseForm;
    }

    public void setEnabled(boolean able) {
        // Ignored while the model is blocked; the state lives in model.disabled, not in the Swing
        // enabled flag.
        if (!model.blocked)
            model.disabled = !able;
    }

    public boolean isEnabled() {
        // Falls back to the component's own flag only before a model exists.
        return model != null ? !model.disabled : super.isEnabled();
    }

    public void viewForm() {
    }

    public void viewTable() {
    }

    public void zoomIn() {
    }

    public void zoomOut() {
    }

    public void iPaintTable(Graphics g) {
    }

    public void iPaintForm(Graphics g) {
    }

    public boolean iOnKeyPressed(KeyEvent ke) {
        // Default handler lets every key through.
        return true;
    }

    public void iOnScrollbar(AdjustmentEvent e, boolean vert) {
    }

    public boolean iOnEdit() {
        return edit();
    }

    public boolean iOnUnEdit(boolean immediately) {
        return unEdit(immediately);
    }

    public JTable getTable() {
        return table;
    }

    public boolean onValidate() {
        // True when nothing is being edited or the open editor accepts its value.
        TableCellEditor e = table.getCellEditor();
        return !table.isEditing() || e == null || e.stopCellEditing();
    }

    /** Vrátí aktuální SQL dotaz seznamu ze serveru. */
    public final String getSelect() {
        // Asks the server for the query currently behind this browse's loader and connection.
        return requester.ixsarexNoCompressed(srcApp, "",
                "Name=" + xloader + "" + "" + cn + "" + "" + "" + "_itm=curquery");
    }

    /** Najde v dotazu klíčové slovo ohraničené bílými znaky (velkými nebo malými písmeny). */
    public final int findSelectPart(String query, String part) {
        // The upper-case form is searched first, then the lower-case one, so mixed-case keywords
        // are never found. A match must have whitespace or a control character on both sides and
        // cannot start at 0: in "SELECT a FROM t", "from" gives 9.
        int from = 0;
        int len = part.length();

        if (query == null)
            return -1;

        String upper = part.toUpperCase(),
                lower = part.toLowerCase();

        while (true) {
            int pos = query.indexOf(upper, from);
            if (pos == -1)
                pos = query.indexOf(lower, from);
            if (pos == -1)
                return -1;
            if (pos > 0 && query.charAt(pos - 1) <= ' ' && query.charAt(pos + len) <= ' ')
                return pos;
            from = pos + len;
        }
    }

    public void addOrder(int col, boolean desc) {
        // Appends to the model's order list without a bound check; ColMenu resets the count first
        // for a single sort.
        model.orders[model.ocnt] = col;
        model.ordersDesc[model.ocnt] = desc;
        model.ocnt++;
    }

    public double sumSelection(int col) {
        return sumSelection(col, false);
    }

    /** Sečte hodnoty sloupce ve vybraných řádcích; při count vrátí počet vybraných řádků. */
    public double sumSelection(int col, boolean count) {
        // With count set, the number of selected rows; otherwise the stored texts are parsed with
        // string2double and summed, ignoring open edits.
        int rows[] = table.getSelectedRows();
        if (rows == null)
            return 0.0;

        double sum = 0.0;
        int n = rows.length;
        if (count)
            return n;

        for (int i = 0; i < n; i++)
            sum += cApplet.string2double(getTableText(rows[i], col));

        return sum;
    }

    /** Vloží text ze schránky; víceřádkový text lze rozepsat do řádků sloupce. */
    public void paste() {
        try {
            // Text without line breaks goes into the current cell when the column is enabled. With
            // a break, "abc\n" writes only abc, while "abc\r\ndef" asks whether to spread the
            // lines down the column.
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (!t.isDataFlavorSupported(DataFlavor.stringFlavor))
                return;

            String text = (String) t.getTransferData(DataFlavor.stringFlavor);
            if (text == null)
                return;

            int p;
            if ((p = text.indexOf('\r')) == -1 && (p = text.indexOf('\n')) == -1) {
                if (!colEnabled(colCurrent()))
                    return;
                setText(text);
            } else {
                if (p + 2 <= text.length()
                        && cApplet.yesNoText("Rozepsat víceřádkový text do tohoto sloupce? <br>Volbou Ne zapíšete pouze první hodnotu.")) {
                    // Line i goes into the row i below the current one in the same column; \r is
                    // removed first, and the loop stops at the first rejected write.
                    int colis = colCurrent(),
                            col = modelId(),
                            rowis = rowCurrent();
                    String lines[] = cApplet.strTokenize(cApplet.strReplace(text, "\r", ""), "\n");

                    for (int i = 0; i < lines.length; i++) {
                        if (!colEnabled(colis))
                            return;
                        if (!setColText(rowis + i, col, lines[i]))
                            return;
                    }
                    repaint();
                    return;
                }

                if (!colEnabled(colCurrent()))
                    return;
                setText(text.substring(0, p));
            }
            repaint();
        } catch (Exception e) {
            cApplet.handleException(e);
        }
    }

    /** Kontextové menu sloupce. */
    public void buildColMenu(MouseEvent me) {
        // With a browse editor, a column counts as editable only if a real edit can start and
        // stop, so the hook can veto. Open list appears only for editable relation, select-list or
        // 'D' columns; paste and replace only for editable ones; the sums only for type 'N'.
        JPopupMenu menu = new JPopupMenu();
        int colis = colCurrent();
        boolean editable = colEditable(colis)
                && (browseEditor == null || table.editCellAt(rowCurrent(), colis + 1) && editor.stopCellEditing());
        int col = modelId();
        if (col < 0)
            return;

        menu.add(new JMenuItem(""));
        menu.add(new JSeparator());
        menu.add(new ColMenu("", "", me));
        menu.add(new ColMenu("", "<html>Pokročilý výběr...", me,
                cApplet.icon("/freelance/img/srchbt.gif")));
        menu.add(new ColMenu("gotoVal", "<html>Přejít na hodnotu ve sloupci...", me));
        if (editable && (!Utils.nullStr(cols[col].related) || !Utils.nullStr(cols[col].selectFrom)
                || cols[col].type == 'D'))
            menu.add(new ColMenu("", "<html><b>Otevřít seznam...", me,
                    cApplet.icon("/freelance/img/cisbt.gif")));
        menu.add(new JSeparator());
        menu.add(new ColMenu("", "<html>Kopírovat", me, cApplet.icon("/galmetro/doc/copy.gif")));
        if (editable) {
            menu.add(new ColMenu("paste", "", me, cApplet.icon("/galmetro/doc/paste.gif")));
            menu.add(new ColMenu("repl", "<html>Nahradit ve sloupci...", me,
                    cApplet.icon("/freelance/img/repbt.gif")));
        }
        menu.add(new JSeparator());
        menu.add(new ColMenu("", "<html><font color=#000080><b>Setřídit vzestupně", me,
                cApplet.icon("/freelance/img/increase.gif")));
        menu.add(new ColMenu("orddesc", "<html>Setřídit sestupně", me,
                cApplet.icon("/freelance/img/decrease.gif")));
        menu.add(new ColMenu("", "<html><font color=#000080><b>Přidat třídění - vzestupně", me,
                cApplet.icon("/freelance/img/increase.gif")));
        menu.add(new ColMenu("orddesc+", "<html>Přidat třídění - sestupně", me,
                cApplet.icon("/freelance/img/decrease.gif")));
        if (cols[col].type == 'N') {
            menu.add(new JSeparator());
            menu.add(new ColMenu("sum", "<html>Sečíst vše", me));
            menu.add(new ColMenu("sumsel", "", me));
        }
        menu.add(new JSeparator());
        menu.add(new ColMenu("sum1", "<html>Počet všech řádek", me));
        menu.add(new ColMenu("sumsel1", "", me));
        menu.add(new ColMenu("split", "", me));
        menu.add(new JSeparator());
        menu.add(new ColMenu("print", "<html><b>Tisk...", me, cApplet.icon("/freelance/img/print.gif")));
        menu.add(new ColMenu("", "<html>Uložit tabulku do souboru...", me,
                cApplet.icon("/freelance/img/save.gif")));
        menu.add(new ColMenu("", "<html>Zkopírovat tabulku do schránky...", me,
                cApplet.icon("/galmetro/doc/copy.gif")));

        Point p = new Point(me.getX(), me.getY());
        MainFrame.frame();
        JScrollBar hsb = getHorizontalScrollBar();
        // The click position is shifted by the horizontal scroll so the menu appears under the
        // pointer.
        p.x -= hsb.getValue() * hsb.getUnitIncrement();
        menu.show(this, p.x, p.y);
    }

    /** Menu rozdílných hodnot sloupce pro rychlý filtr. */
    public void buildColValMenu(MouseEvent me) {
        // Offers the distinct values of the current column as filters; a column already filtered
        // also gets items to remove the filter.
        int count = 0;
        int col = modelId();
        if (col < 0)
            return;

        boolean hasDataValues = cols[col].dvCount > 0;
        IxsaRexSql sql = cApplet.sql();
        String select = getSelect();
        // Only the part before a union is used, and the clause from FROM up to ORDER BY is reused.
        int unionPos = findSelectPart(select, "union");
        if (unionPos != -1)
            select = select.substring(0, unionPos);

        int fromPos = findSelectPart(select, "from"),
                orderPos = findSelectPart(select, "order by");
        JPopupMenu menu = new JPopupMenu();
        if (fromPos == -1)
            return;

        boolean unfilter = false;
        int w = 0;
        for (; w < model.wcnt && model.wheres[w] != col; w++);
        if (w < model.wcnt) {
            menu.add(new ValMenu("", applet.resGet("base|unfilt1")));
            menu.add(new ValMenu("", applet.resGet("base|unfilt0"), me));
            unfilter = true;
        }
        if (model.wcnt != 0) {
            menu.add(new ValMenu("!!!!!!!7", applet.resGet("base|unfilt2")));
            unfilter = true;
        }
        menu.add(new JSeparator());

        if (orderPos == -1)
            orderPos = select.length();

        int total = totalRows();
        cApplet.statusDock.setText1("Sestavuji seznam hodnot...");
        // With 5000 rows or more, distinct values come from the database: for SELECT a,b FROM T
        // WHERE x=1 ORDER BY a and expression b, the query becomes SELECT DISTINCT b FROM T WHERE
        // x=1 ORDER BY 1.
        if (total >= 5000 && !disableEasySearch) {
            // velké seznamy: hodnoty z databáze
            applet.getSharedRequester().silent = true;
            sql.setFulltime(true);
            sql.SqlImmeRows("SELECT DISTINCT " + cols[col].expression
                    + select.substring(fromPos - 1, orderPos) + " ORDER BY 1", 1, -1);
            // Over 40 values are grouped into submenus of 41, each labelled by its first value,
            // and listing stops at 1600; 100 values give groups of 41, 41 and 18.
            if (sql.rowcount() > 40L) {
                int inSub = 0;
                JMenu sub = null;
                while (sql.result()) {
                    String v = sql.SqlImmeNext();
                    if (!cApplet.nullStr(v)) {
                        if (sub == null) {
                            inSub = 0;
                            sub = new JMenu((hasDataValues ? data2value(col, v) : v) + " ...");
                        }
                        sub.add(new ValMenu(v, hasDataValues ? data2value(col, v) : v));
                        if (++inSub > 40) {
                            menu.add(sub);
                            sub = null;
                        }
                        if (++count >= 1600)
                            break;
                    }
                    sql.fetchNext();
                }
                if (sub != null)
                    menu.add(sub);
            } else {
                while (sql.result()) {
                    String v = sql.SqlImmeNext();
                    if (!cApplet.nullStr(v)) {
                        menu.add(new ValMenu(v, hasDataValues ? data2value(col, v) : v));
                        count++;
                    }
                    sql.fetchNext();
                }
            }
        } else {
            // malé seznamy: hodnoty z načtených řádků
            if (total > 5000)
                total = 5000;

            // Smaller lists read at most the first 5000 loaded rows into a TreeMap, which removes
            // duplicates and sorts the data values.
            TreeMap values = new TreeMap();
            for (int r = 0; r < total; r++)
                values.put(cApplet.defStr(getTableDataText(r, col)), "1");

            boolean submenus = values.size() > 40;
            Iterator it = values.keySet().iterator();
            if (submenus) {
                int inSub = 0;
                JMenu sub = null;
                while (it.hasNext()) {
                    String v = (String) it.next();
                    if (cApplet.nullStr(v))
                        continue;
                    if (sub == null) {
                        inSub = 0;
                        sub = new JMenu((hasDataValues ? data2value(col, v) : v) + " ...");
                    }
                    sub.add(new ValMenu(v, hasDataValues ? data2value(col, v) : v));
                    if (++inSub > 40) {
                        menu.add(sub);
                        sub = null;
                    }
                    if (++count >= 1600)
                        break;
                }
                if (sub != null)
                    menu.add(sub);
            } else {
                while (it.hasNext()) {
                    String v = (String) it.next();
                    if (!cApplet.nullStr(v)) {
                        menu.add(new ValMenu(v, hasDataValues ? data2value(col, v) : v));
                        count++;
                    }
                    sql.fetchNext();
                }
            }
        }
        cApplet.statusDock.setText1(null);

        // With no values and nothing to unfilter, only a message is shown.
        if (count == 0 && !unfilter) {
            cApplet.okBox("There are no distinct values in this column.", "Freelance");
            return;
        }

        Point p = new Point(me.getX(), me.getY());
        JScrollBar hsb = getHorizontalScrollBar();
        p.x -= hsb.getValue() * hsb.getUnitIncrement();
        menu.show(this, p.x, p.y);
    }

    /**
     * Column model that records user moves as name pairs and moves columns by model index.
     */
    class CM extends DefaultTableColumnModel {
        /** Přesunuté sloupce ve tvaru sloupec1-sloupec2,... */
        String movedColumns;

        /** Při true se přesuny sloupců nezaznamenávají. */
        boolean ignMoves;

        /**
         * Back reference set by the JT constructor.
         */
        cBrowse brw;

        public CM() {
        }

        /**
         * Returns column k only when x lies in the left half of it and -1 in a right half: with
         * widths 28 and 100, x 30 gives 1 and x 90 gives -1.
         */
        public int gcAtX(int x) {
            if (x < 0)
                return -1;
     
            int ccount = getColumnCount();
            for (int k = 0; k < ccount; k++) {
                int cw = getColumn(k).getWidth();
                x -= cw;
                if (x < 0) {
                    if (x > -(cw / 2))
                        return -1;
                    else
                        return k;
                }
            }
            return -1;
        }

        public void moveColumnByColID(int col1, int col2, boolean ondrag) {
            // Indexes are model columns; model column 0 can never be the target.
            if (col1 != col2 && col1 != -1 && col2 != -1 && col2 > 0) {
                if (!ignMoves) {
                    String cname1 = brw.cols[col1].name,
                            cname2 = brw.cols[col2].name;
                    
                    boolean updated = false;
                    
                    // An earlier entry for the same source column is rewritten instead of adding
                    // one, unless the target name starts a later entry: "A-B,C-D" moving A to E
                    // gives "A-E,C-D", but moving A to C appends "A-C".
                    if (movedColumns != null) {
                        int pos1 = (new StringBuffer(",")).append(movedColumns).toString().lastIndexOf(new StringBuffer(",").append(cname1).append("-").toString());
                        if (pos1 != -1) {
                            int pos2 = new StringBuffer(",").
                                    append(movedColumns).
                                    append(",").
                                    toString().indexOf(",", pos1 + 1);
                            
                            if (pos2 != -1 && (new StringBuffer(",")).
                                        append(movedColumns).
                                        append(",").
                                        toString().indexOf(new StringBuffer(",").
                                        append(cname2).
                                        append("-").
                                        toString(), pos2) == -1) {
                                // přepíše dřívější přesun téhož sloupce
                                movedColumns = cApplet.strReplace(movedColumns, movedColumns.substring(pos1, pos2 - 1), (new StringBuffer()).append(cname1).append("-").append(cname2).toString());
                                updated = true;
                            }
                        }
                    }
                    
                    if (!updated)
                        movedColumns = cApplet.strcat(movedColumns, ",", (new StringBuffer("")).append(cname1).append("-").append(cname2).toString());
                }

                // Visual positions are table indexes; a hidden target, with no position, is
                // replaced by the next model column that is visible.
                int idx2 = brw.cols[col2].visidx + 1,
                        idx1 = brw.cols[col1].visidx + 1;
              
                if (idx1 < 1)
                    return;
                
                while (idx2 < 1 && col2 < brw.cols.length - 1)
                    idx2 = brw.cols[++col2].visidx + 1;
                
                // When replaying a move to the right, the target drops by one so the column lands
                // just before the target column.
                if (!ondrag && idx2 > idx1)
                    idx2--;
         
                if (idx2 < 1 || idx1 == idx2)
                    return;

                super.moveColumn(idx1, idx2);
                if (idx2 != idx1)
                    brw.reorderColumns();
            }
        }

        /**
         * Header drags are routed through moveColumnByColID so they are recorded; ignored moves
         * and no-op moves go straight to the base class.
         */
        public void moveColumn(int column, int targetColumn) {
            if (ignMoves || column == targetColumn)
                super.moveColumn(column, targetColumn);
            else
                moveColumnByColID(brw.modelId(column), brw.modelId(targetColumn), true);
        }
    }

    /**
     * Table that uses the browse's column definitions for editors and renderers and keeps
     * navigation keys from starting edits.
     */
    public class JT extends JTable {
        public cBrowse brw;

        /**
         * True while a key binding for a function key, Enter, Escape or a Ctrl shortcut runs, so
         * editCellAt refuses to start an edit.
         */
        private boolean no_start_edit;

        /**
         * The JTable constructor calls createDefaultColumnModel, so the column model is a CM; the
         * browse's cm is set first and then given its back reference.
         */
        public JT(cBrowse brw) {
            super();
            
            this.brw = brw;
            this.brw.cm = (CM) getColumnModel();
            cm.brw = this.brw;
        }

        protected TableColumnModel createDefaultColumnModel() {
            return new CM();
        }

        public TableCellEditor getCellEditor(int row, int col) {
            // The row is ignored; a column without its own editor uses the shared Editor.
            TableCellEditor edit = cols[modelId(col)].editor;
            
            return edit != null ? edit : editor;
        }

        /**
         * Columns without a renderer of their own use the browse's shared Renderer.
         */
        public TableCellRenderer getCellRenderer(int row, int col) {
            TableCellRenderer renderer;
            
            if ((col = modelId(col)) < 0)
                return JT.this.brw.renderer;
            
            renderer = cols[col].renderer;
            return renderer != null ? renderer : JT.this.brw.renderer;
        }

        protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
            // Releases go straight to the base class. A binding the table does not handle gets the
            // clipboard fallback: Shift+Insert or Ctrl+V pastes, Ctrl+Insert or Ctrl+C copies the
            // current cell text.
            if (!pressed)
                return super.processKeyBinding(ks, e, condition, pressed);
            else {
                boolean processed;
                int code = ks.getKeyCode(), mods = ks.getModifiers();
                boolean ctrl = (mods & KeyEvent.CTRL_DOWN_MASK) != 0, shift = (mods & KeyEvent.SHIFT_DOWN_MASK) != 0;
                if ((code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) || code == KeyEvent.VK_ENTER || code == KeyEvent.VK_ESCAPE
                        || (ctrl && code != KeyEvent.VK_C && code != KeyEvent.VK_V && code != KeyEvent.VK_X)) {
                    // F-klávesy, ESC, ENTER a Ctrl-zkratky nezahajují editaci
                    no_start_edit = true;
                }
                try {
                    processed = super.processKeyBinding(ks, e, condition, pressed);
                    no_start_edit = false;
                    if (!processed)
                        if ((shift && code == KeyEvent.VK_INSERT) || (ctrl && code == KeyEvent.VK_V)) {
                            cBrowse.this.paste();
                            processed = true;
                        } else if ((ctrl && (code == KeyEvent.VK_INSERT || code == KeyEvent.VK_C))) {
                            Toolkit.getDefaultToolkit().
                                    getSystemClipboard().
                                    setContents(new StringSelection(cBrowse.this.getText()), null);
                            processed = true;
                        }
                } catch (Exception e1) {
                    cApplet.handleException(e1);
                    processed = false;
                    no_start_edit = false;
                }
                return processed;
            }
        }

        public boolean editCellAt(int row, int col, EventObject e) {
            return !no_start_edit && super.editCellAt(row, col, e);
        }
    }

    /**
     * Cell editor wrapping either a cEdit text field or, for CheckEditor, a checkbox.
     */
    class Editor extends DefaultCellEditor {
        private cEdit edit;

        protected JCheckBox check;

        cBrowse browse;

        /**
         * Cell being edited, in table coordinates, so the column includes the row header offset.
         */
        int row, column;

        /**
         * The focus handler is added to the edit field only on first use, so repeated edits do not
         * stack listeners.
         */
        boolean _inited;

        public boolean shouldSelectCell(EventObject anEvent) {
            return true;
        }

        public Editor(cBrowse browse, boolean checkBox) {
            // The checkbox form leaves edit null, and the methods guarded by edit != null then
            // fall back.
            super(new JCheckBox());
            this.browse = browse;

            check = (JCheckBox) getComponent();
        }

        public Editor(cBrowse browse) {
            super(new cEdit());
            this.browse = browse;

            edit = (cEdit) getComponent();
            // While editing, Tab jumps to the next or, with Shift, previous editable column
            // without wrapping; Escape cancels and closes the field's popup; other Ctrl keys
            // except the clipboard ones are consumed before the text field sees them.
            edit.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent ke) {
                    if (edit.hasFocus() && table.isEditing()) {
                        int keyCode = ke.getKeyCode();

                        if (keyCode == KeyEvent.VK_TAB) {
                            int mods = ke.getModifiers(), dir = (mods & KeyEvent.SHIFT_MASK) != 0 ? -1 : 1;
                            int colno, stop;
               
                            colno = colCurrent() + dir;
                            stop = table.getColumnCount() - 1;
                            while (colno >= 0 && colno < stop && !colEditable(colno))
                                colno += dir;
                            
                            if (colno >= 0 && colno < stop) {
                                scrollTo(rowCurrent(), colno);
                                ke.consume();
                                return;
                            }
                        }

                        if (keyCode == KeyEvent.VK_ESCAPE) {
                            cancelCellEditing();
                            ke.consume();
                            cEdit.cancelPopup();
                        }

                        if ((ke.getModifiers() & KeyEvent.CTRL_MASK) != 0
                                && keyCode != KeyEvent.VK_C
                                && keyCode != KeyEvent.VK_V
                                && keyCode != KeyEvent.VK_X
                                && keyCode != KeyEvent.VK_INSERT)
                            ke.consume();
                    }
                }
            });
        }

        public cEdit getEdit() {
            return edit;
        }

        public boolean modify() {
            if (edit != null)
                return edit._modify;
            else
                return false;
        }

        public void clearModify() {
            if (edit != null)
                edit._modify = false;
        }

        public void setText(String s) {
            if (edit != null)
                edit.setText(s);
        }

        public String getText() {
            return edit != null ? edit.getText() : null;
        }

        public void openRelation(int col) {
            if (edit != null) {
                // The related definition is meta-expanded with the current row before the list
                // opens.
                edit.related = browse.replaceMetaSymbols(browse.cols[col].related, false);

                edit.openRelation();
            }
        }

        public Object getCellEditorValue() {
            return edit.getText();
        }

        /**
         * Without a text field, editing simply stops.
         */
        public boolean stopCellEditing() {
            if (edit == null) {
                table.repaint();
                return super.stopCellEditing();
            } else {
                boolean ok = true;
                
                // The model is written only when the text differs from the stored value; if it
                // rejects the value, editing stays open and false is returned.
                if (!(cApplet.defStr((String)model.getValueAt(row, cm.getColumn(column).getModelIndex())).equals(edit.getTextDirect())))
                        ok = model.setValue(edit.getTextDirect(), row, modelId(column));
                
                if (ok)
                    table.repaint();
             
                return ok && super.stopCellEditing();
            }
        }

        /**
         * Nastaví editační pole podle definice sloupce.
         * @param colno číslo sloupce v tabulce
         */
        public void prepareForColumn(int colno) {
            // Takes a table column index, so it maps through modelId before reading the
            // definition.
            cibCol col = cols[modelId(colno)];
            prepareCEditForColumn(edit, col);

            edit.relatedColDefault = replaceMetaSymbols(col.relatedColDefault, false);

            edit.__browse = cBrowse.this;
        }

        public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, final int column) {

            // The cell is stored, the old value kept in the model for comparison, and the text
            // fully selected with its modify flag cleared.
            super.getTableCellEditorComponent(table, value, isSelected, row, column);

            this.row = row;
            this.column = column;

            if (!_inited) {
                _inited = true;
                edit.addFocusListener(new FocusHandler(edit, cUniEval.getForm(browse)));
            }

            prepareForColumn(column);
            
            model.edit_oldvalue = value != null ? value.toString()
                    : null;
           
            edit.setText(model.edit_oldvalue);
            edit.selectAll();
            edit.clearModify();

            // The browse editor can veto by returning false, and JTable then gets a null
            // component.
            if (browseEditor != null) {

                cibCol col = cols[modelId(column)];

                if (!browseEditor.iOnEditCell(browse, edit))
                    return null;

                // editor mohl změnit nabídku hodnot a povinnost sloupce
                col.selectValues = edit.selectValues;
                col.dataValues = edit.dataValues;
                col.dvCount = edit.dvCount;
                col.notnull = edit.isNotNull() ? 'Y' : 'N';
            }

            return edit;
        }
    }

    /**
     * Checkbox editor whose text is onValue when ticked and offValue when not.
     */
    class CheckEditor extends Editor implements ActionListener {
        boolean _mod;

        String onValue = "";
        String offValue = "";

        public CheckEditor(cBrowse browse) {
            super(browse, false);

            check.addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            // Any click marks the checkbox as modified.
            _mod = true;
        }

        public boolean modify() {
            return _mod;
        }

        public void clearModify() {
            _mod = false;
        }

        public void setText(String s) {
            // Null or any text other than onValue leaves the box unticked.
            if (s == null)
                check.setSelected(false);
            else
                check.setSelected(s.equals(onValue));
        }

        public String getText() {
            return check.isSelected() ? onValue : offValue;
        }

        public void openRelation(int colno) {
        }

        public Object getCellEditorValue() {
            return getText();
        }

        public boolean stopCellEditing() {
            // The value is written on every stop, changed or not; a rejected write keeps the
            // editor open.
            return model.setValue(getText(), row, modelId(column)) && super.stopCellEditing();
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Loads the stored value, names the checkbox after the column and lets the browse
            // editor veto.
            this.row = row;
            this.column = column;
          
            cibCol col = cols[modelId(column)];
        
            setText((String)model.getValueAt(row, cm.getColumn(column).getModelIndex()));
            check.setName(col.name);
            clearModify();

            if (browseEditor != null && !browseEditor.iOnEditCell(browse, check))
                 return null;
            
            return check;
        }
    }

    /** Renderer buněk; sloupec 0 je hlavička řádku. */
    public static class Renderer extends JLabel implements TableCellRenderer {
        /**
         * Row last handed to this renderer, used by paint to draw the row-header icon. The
         * top-level Renderer draws row-header cells itself and delegates data cells to its left,
         * centre and right children, which are built with the copy constructor and have no
         * children of their own.
         */
        int paintRow = -1;

        Renderer leftRenderer, rightRenderer, centerRenderer;
        cBrowse browse;

        /** Maximální počet zobrazených znaků, -1 bez omezení. */
        public int maxlength = -1;

        public Renderer(cBrowse browse) {
            setOpaque(true);

            this.browse = browse;
            leftRenderer = new Renderer(this);
            centerRenderer = new Renderer(this);
            centerRenderer.setHorizontalAlignment(CENTER);

            rightRenderer = new Renderer(this);
            rightRenderer.setHorizontalAlignment(RIGHT);
        }

        public Renderer(Renderer pnl) {
            setOpaque(true);

            setVerticalAlignment(CENTER);
            browse = pnl.browse;
        }

        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            Renderer pnl;
            Color color;

            paintRow = row;
            String text = (String) value;
            
            if (column == 0) {
                setBackground(isSelected ? table.getSelectionBackground() : browse.hRenderer.getBackground());
                setForeground(Color.black);
                setText(" ");
                setBorder(hasFocus ? focBord : null);
                return this;
            }

            // Defaults are set before the visualiser is asked for the background, so a custom
            // iGetBkColor can replace the text colour and border for this cell.
            browse.paintedTextColor = isSelected ? table.getSelectionForeground()
                    : Color.black;

            browse.paintedBorder = null;
            color = browse.visualiser.iGetBkColor(isSelected, column, row);
            cibCol col = browse.cols[browse.cm.getColumn(column).getModelIndex()];
            
            // Numbers are right-aligned and formatted with the column's decimals and a space
            // separator; other columns follow editAlign, 1 centred and 2 right.
            if (col.formatNumber) {
                pnl = rightRenderer;
                text = text != null && text.length() > 0 ? cApplet.formatDoubleString(text, col.dec, " ") : "";
            } else if (col.editAlign == 1)
                pnl = centerRenderer;
            else if (col.editAlign == 2)
                pnl = rightRenderer;
            else
                pnl = leftRenderer;

            if (hasFocus)
                pnl.setBorder(focBord);
            else
                pnl.setBorder(browse.paintedBorder);

            pnl.setForeground(browse.paintedTextColor);
            pnl.setBackground(color);
            // maxlength, when set, cuts the displayed text without changing the stored value.
            if (text != null && maxlength != -1 && maxlength < text.length())
                text = text.substring(0, maxlength);
            
            pnl.setText(text);
            return pnl;
        }

        public void paint(Graphics g) {
            super.paint(g);
            // Only the top-level renderer has children, and it is returned only for column 0, so
            // icons appear only in row headers.
            if (paintRow != -1 && leftRenderer != null)
                browse.visualiser.iDrawRowHeader(g, paintRow, 0);
        }
    }

    public static class ToolbarPane extends JPanel {
        /**
         * -1 leaves the panel's own preferred height; any other value fixes it.
         */
        int pHeight = -1;

        public void setPreferredHeight(int height) {
            Dimension s = new Dimension(getPreferredSize());
            pHeight = height;
            firePropertyChange("preferredSize", s, getPreferredSize());
        }

        public Dimension getPreferredSize() {
            Dimension p_size = super.getPreferredSize();
            
            if (p_size != null && pHeight != -1)
                p_size.height = pHeight;
            
            return p_size;
        }
    }

    /**
     * Renderer that ticks the checkbox when the cell text equals onValue.
     */
    class CheckRenderer extends JCheckBox implements TableCellRenderer {
        String onValue = "";
        int paintRow = -1;
        cBrowse browse;

        public CheckRenderer(cBrowse browse) {
            this.setOpaque(true);
            this.browse = browse;
            setBackground(table.getBackground());
        }

        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            paintRow = row;
            
            String text = (String) value;
            Color color;

            browse.paintedTextColor = Color.black;

            // The background comes from the browse's visualiser, as for text cells.
            color = visualiser.iGetBkColor(isSelected, column, row);
            cibCol col = cols[cm.getColumn(column).getModelIndex()];

            setBackground(color);
            setForeground(browse.paintedTextColor);
            setSelected(onValue.equals(text));
            return this;
        }
    }

    /**
     * Bar renderer coloured by the ratio of value to maximum.
     */
    public static class ProgRenderer extends JProgressBar implements TableCellRenderer {

        double max, yellmin, redmin;

        public ProgRenderer(double dMax, double dYellowMargin, double dRedMargin) {
            setOpaque(true);
            setBorderPainted(false);

            max = dMax;
            // A zero maximum is replaced by 100 so the ratio never divides by zero.
            if (max == 0)
                max = 100;
            
            yellmin = dYellowMargin;
            redmin = dRedMargin;
            setStringPainted(true);
        }

        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            
            double val = cApplet.string2double((String) value);
            double ratio = val / max;

            // With maximum 200, yellow 0.5 and red 0.9, a value of 190 is red, 120 yellow and 50
            // green.
            if (ratio >= redmin)
                setForeground(Color.red);
            else if (ratio >= yellmin)
                setForeground(YEL);
            else
                setForeground(Color.green);

            // Maximum and value are cut to int for the bar.
            setMaximum((int) max);
            setValue((int) val);

            // Selected cells keep whatever background the bar had.
            if (!isSelected)
                setBackground(Color.white);

            return this;
        }
    }

    /**
     * Header renderer drawn as a button, with mandatory columns in bold.
     */
    class HRenderer extends JButton implements TableCellRenderer {
        Font boldfont, plainfont;

        public HRenderer() {
            plainfont = getFont();
            boldfont = cApplet.b_Font;
            
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            
            JTableHeader h = table.getTableHeader();
            if (h != null) {
                setForeground(h.getForeground());
                setBackground(h.getBackground());
            }

            setHorizontalAlignment(CENTER);
        }

        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        
            if (column == 0)
                setText(" ");
            else {
                // povinné sloupce tučně
                column = modelId(column);
                // notnull 'Y' picks the bold font.
                setFont(cols[column].notnull == 'Y' ? boldfont : plainfont);
                setText((String) value);
            }
            
            return this;
        }
    }

    /** Položka menu hodnot sloupce; výběrem se podle hodnoty filtruje. */
    class ValMenu extends JMenuItem implements ActionListener {
        /**
         * Data value to filter by; the menu label shows the display value.
         */
        String value;
        MouseEvent me;

        public ValMenu(String value, String label) {
            this(value, label, null);
        }

        public ValMenu(String value, String label, MouseEvent me) {
            super(label);
            this.me = me;
            this.value = value;
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            // Filtering needs a live connection number; otherwise nothing is filtered.
            if (cBrowse.this.cn != 0)
                cBrowse.this.filterColumnByValue(cBrowse.this.modelId(), value);

            if ("".equals(value))
                cBrowse.this.buildColValMenu(me);
        }
    }

    /** Položka kontextového menu sloupce. */
    class ColMenu extends JMenuItem implements ActionListener {
        /**
         * Action name chosen by buildColMenu, matched in actionPerformed.
         */
        String command;
        MouseEvent mouseEvent;

        public ColMenu(String command, String label, MouseEvent me) {
            this(command, label, me, null);
        }

        public ColMenu(String command, String label, MouseEvent me, ImageIcon icon) {
            super(label);
            if (icon != null)
                setIcon(icon);
            this.command = command;
            mouseEvent = me;
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            // The column is read again when the item is chosen, so the action applies to the
            // column current at that moment.
            int col = cBrowse.this.modelId();
            if (col < 0)
                return;

            if (command.equals(""))
                cBrowse.this.buildColValMenu(mouseEvent);
            else if (command.equals(""))
                cBrowse.this.find(cBrowse.this.colCurrent());
            else if (command.equals("")) {
                cBrowse.this.model.ocnt = 0;
                cBrowse.this.addOrder(col, false);
                cBrowse.this.applyUserQuery();
            } else if (command.equals("orddesc")) {
                // Descending sort replaces the whole order list; the "+" form appends to it.
                cBrowse.this.model.ocnt = 0;
                cBrowse.this.addOrder(col, true);
                cBrowse.this.applyUserQuery();
            } else if (command.equals("")) {
                cBrowse.this.addOrder(col, false);
                cBrowse.this.applyUserQuery();
            } else if (command.equals("orddesc+")) {
                cBrowse.this.addOrder(col, true);
                cBrowse.this.applyUserQuery();
            } else if (command.equals("repl"))
                cBrowse.this.replace();
            else if (command.equals(""))
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(cBrowse.this.getText()), null);
            else if (command.equals("paste"))
                cBrowse.this.paste();
            else if (command.equals(""))
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        cBrowse.this.openRelation();
                    }
                });
            else if (command.startsWith("print"))
                cBrowse.this.print(command.substring(5, command.length()));
            else if (command.startsWith("split"))
                cBrowse.this.openRowSplitter();
            else if (command.startsWith("sum")) {
                if (cBrowse.this.colCurrent() < 0)
                    return;

                double d = 0.0;
                boolean count;
                // Names ending in "1" count instead of summing: "sumsel1" counts selected rows and
                // "sum1" all rows; sums read stored texts and show 3 decimals, counts none.
                if (command.startsWith("sumsel"))
                    d = cBrowse.this.sumSelection(col, count = command.endsWith("1"));
                else {
                    int total = cBrowse.this.totalRows();
                    if (count = command.endsWith("1"))
                        d = total;
                    else {
                        for (int i = 0; i < total; i++)
                            d += cApplet.string2double(cBrowse.this.getTableText(i, col));
                    }
                }
                cApplet.okBox(cApplet.formatDouble(d, count ? 0 : 3), "Výsledek");
            } else if (command.equals("gotoVal"))
                cBrowse.this.gotoVal();
        }
    }

    public void tableReset() {
        // Runs the script's onBrowseLoad with the script bound to this browse.
        if (uniEval != null) {
            uniEval.setBrowse(this);
            uniEval.onBrowseLoad();
            uniEval.endAction();
        }
    }

    public void putStaticQuery(String query) {
        // Null is stored as an empty string.
        model.staticQuery = query != null ? query : "";
    }

    public void clearFilter() {
        // Only the filter count is reset; the data is not queried again.
        model.wcnt = 0;
    }

    public void setMaxLength(int col, int len) {
        // A column sharing the browse renderer gets its own Renderer so the limit applies to this
        // column only; the length also limits typing through prepareCEditForColumn.
        cibCol cib = cols[col];
        
        if (cib.renderer == null || cib.renderer == renderer)
            cib.renderer = new Renderer(this);
        
        ((Renderer) cib.renderer).maxlength = len;
        cib.length = len;
    }

    public boolean anyRows() {
        // True when fetched rows or new rows exist.
        return model.lastRowIndex > -1 || model.newrows.count > 0;
    }

    /** Seřadí sloupec a najde hodnotu, je-li to pro sloupec povoleno; jinak gotoVal(). */
    public void orderAndFind() {
        // The allow list is searched as plain text, so "CUSTID" also allows a column named ID, and
        // "*" allows every column; otherwise gotoVal runs.
        int col;
        
        if ((col = modelId()) >= 0 && allowORDER_AND_FIND != null)
            if (allowORDER_AND_FIND.indexOf(cols[col].name) != -1 || "*".equals(allowORDER_AND_FIND)) {
                applet.inputBox(cols[col].title, "Seřadit sloupec a najít hodnotu");
                String value = applet.inputString();
                if (value != null)
                    model.orderAndFind(col, value);
                return;
            }

        gotoVal();
    }

    /**
     * Static, so the last search mode chosen carries over to every browse.
     */
    static boolean fulltextSearch = true;

    /** Vyhledání hodnoty: fulltextem nebo procházením aktuálního sloupce. */
    public void gotoVal() {

        // Fulltext is offered only when isFullText allows it; the pattern is split on spaces for
        // the application's search, and if that declines, or scanning was chosen, the model scans
        // the current column.
        int noFulltext = !isFullText() ? 1 : 0,
                col = modelId();

        String scanning = fulltextSearch && noFulltext == 0 ? "Fulltext" : "Procházení sloupce";
        String info = "<html><b>Tipy:</b><br>"
                + "<b>Procházení sloupce</b> pracuje se stávajícím výběrem a tříděním, hledá první výskyt zadaného textu.<br>"
                + "<b>Fulltext</b> hledá jedno či více slov v identifikačních sloupcích, typicky kód a název. <br>"
                + "Vyberou se řádky obsahující všechna zadaná slova. Chcete-li vyhledat záznamy obsahující "
                + "alespoň jedno z několika alternativních slov, zakončete tato alternativní slova +.";

        String[] smartInput = applet.inputParams("Vyhledat", "",  "~" + scanning, (noFulltext != 0 ? "YC~:>Procházení sloupce"
                : "YC~:>Fulltext;Procházení sloupce"), info);
        
        if (smartInput == null)
            return;
        
        String gotoValuesPattern = smartInput[0];
        
        fulltextSearch = "Fulltext".equals(smartInput[1]) && noFulltext == 0;
        if (fulltextSearch)
            if (cApplet.uniEval.appExendedBrowseSearch(this, col, cApplet.strTokenize(gotoValuesPattern, " ")))
                return;


        if (gotoValuesPattern != null)
            model.gotoVal(col, gotoValuesPattern);
    }

    public int[] getSelectedRows() {
        return table.getSelectedRows();
    }

    public void openRowSplitter() {
        // Needs a current row.
        if (rowCurrent() >= 0) {
            applet.addForm(new cBrowseRowSplitter(this), true);
        }
    }

    /** Defaultní pohledy načtené ze serveru (šablona -> pohled). */
    static HashMap defaultViews;

    /** Vrátí defaultní pohled pro šablonu seznamu. */
    String getDefaultView() {
        // Loaded from the server once, as alternating template and view tokens; a failed request
        // leaves an empty map that is not retried.
        try {
            if (defaultViews == null) {
                defaultViews = new HashMap();
                IxsaRex requester = cApplet.ixsaRex();
                
                String views = requester.ixsarexNoCompressed("", "");
                if (requester.ok() && views != null) {
                    String[] views_ = cApplet.strTokenize(views, "");
                    
                    if (views_ != null)
                        for (int i = 0; i < views_.length; i += 2)
                            defaultViews.put(views_[i], views_[i + 1]);
                }
            }
            
            return (String) defaultViews.get(wtxfile);
        } catch (Exception e) {
            return (String) defaultViews.get(wtxfile);
        }
    }

    public String[][] listViews() {
        return listSettings("");
    }

    public String[][] listFilters() {
        return listSettings("");
    }

    /** Vrátí dvojice [id, jméno] uložených nastavení daného typu. */
    public String[][] listSettings(String type) {
        // Each returned token holds an id and a name, giving an array of [id, name] pairs, or null
        // on failure.
        String[][] names = null;
        
        String s = requester.ixsarexNoCompressed(srcApp, "", "Name="
                + model.loader + "" + "" + "" + "" + wtxfile + "" + "" + ""
                + "_type=" + type);

        if (requester.ok()) {
            String[] views = cApplet.strTokenize(s, "");
            if (views != null) {
                names = new String[views.length][];
                
                for (int i = 0; i < views.length; i++) {
                    String[] ids = cApplet.strTokenize(views[i], "");
                    names[i] = new String[2];
                    names[i][0] = ids[0];
                    names[i][1] = ids[1];
                }
            }
        }

        return names;
    }

    /**
     * Načte pohled (viditelné a přesunuté sloupce, případně filtr a řazení).
     * @return true, pokud je pohled již načten nebo je třeba znovu provést dotaz.
     */
    public boolean loadView(String id, boolean isDefault) {
        // A view equal to the loaded one is skipped. Otherwise data comes from the cache or the
        // server and is cached; token 0 names hidden columns, 1 moved columns, 2 to 6 the filter
        // arrays and 7 the order.
        if (cApplet.defStr(loadedView).equals(id))
            return true;
        String data = (String) viewDataCache.get(wtxfile + "/" + id);
        if (data == null) {
            data = requester.ixsarexNoCompressed(srcApp, "", "Name=" + model.loader + "" + "" + "" + "" + wtxfile + "" + "" + ""
                    + (isDefault ? "" : "") + id);
            if (!requester.ok())
                data = null;
        }
        if (data != null) {
            viewDataCache.put(wtxfile + "/" + id, data);
            String a[] = cApplet.strTokenize(data, "");
            loadedView = id;
            if (a != null && a.length > 0) {
                String wheres[], ords[];
                showAllColumns(true);
                showColumns(a[0], false);
                model.endShowColumns();
                if (a.length > 1) {
                    cm.movedColumns = null;
                    moveColumns(a[1]);
                    if (a.length > 6) {
                        wheres = cApplet.strTokenize(a[2], "");
                        _cfi(wheres, model.wheres);
                        _cfs(cApplet.strTokenize(a[3], ""), model.valuesa);
                        _cfs(cApplet.strTokenize(a[4], ""), model.valuesb);
                        _cfi(cApplet.strTokenize(a[5], ""), model.opers);
                        _cfb(cApplet.strTokenize(a[6], ""), model.nots);
                        int wcnt = model.wcnt;
                        model.wcnt = wheres != null ? wheres.length : 0;
                        // A view carrying filter columns, or changing the filter count, sets
                        // handleViewQuery so the next refresh applies the user query.
                        boolean query = model.wcnt != wcnt || wheres != null;
                        if (query)
                            handleViewQuery = true;
                        if (a.length > 7) {
                            ords = cApplet.strTokenize(a[7], "");
                            _cfi(ords, model.orders);
                            model.ocnt = ords != null ? ords.length : 0;
                            if (model.ocnt > 0)
                                handleViewQuery = true;
                        }
                        if (query)
                            return true;
                    }
                }
            }
        } else if (data == null)
            basicView();
        return false;
    }

    /**
     * Nabídne uložené filtry nebo pohledy k výběru.
     * @return id vybraného nastavení, nebo jeho jméno při useLabels.
     */
    public static String listSettings(cBrowse browse, boolean filters, String caption, boolean useLabels) {
        // Choices are shown by name; the result is the id of the first entry with that name, or
        // the name itself when useLabels is set.
        String[][] list = filters ? browse.listFilters() : browse.listViews();
        if (list == null)
            return null;
        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++)
            names[i] = list[i][1];
        if (!applet.inputChoice(cApplet.strGather(names, "~"), caption))
            return null;
        String selName = applet.inputString();
        if (useLabels)
            return selName;
        int i = 0;
        while (i < names.length && !names[i].equals(selName))
            i++;
        return i < names.length ? list[i][0] : null;
    }

    /* Vynuluje cílové pole a zkopíruje do něj převedené hodnoty. */
    protected void _cfi(String s_ints[], int targetTab[]) {
        // The target is zeroed first, so shorter input clears the rest: "3","7" into 9, 9, 9 gives
        // 3, 7, 0.
        for (int i = 0; i < targetTab.length; i++)
          targetTab[i] = 0;
        if (s_ints != null) {
            for (int i = 0; i < s_ints.length; i++)
                targetTab[i] = cApplet.string2int(s_ints[i]);
        }
    }

    protected void _cfb(String s_bools[], boolean targetTab[]) {
        // Clears every flag to false, then sets each position from the matching token.
        for (int i = 0; i < targetTab.length; i++)
            targetTab[i] = false;
        if (s_bools != null) {
            for (int i = 0; i < s_bools.length; i++)
                targetTab[i] = "".equals(s_bools[i]);
        }
    }

    protected void _cfs(String s_strings[], String targetTab[]) {
        // Clears every slot to null, then copies the tokens in order.
        for (int i = 0; i < targetTab.length; i++)
            targetTab[i] = null;
        if (s_strings != null) {
            for (int i = 0; i < s_strings.length; i++)
                targetTab[i] = s_strings[i];
        }
    }

    public void loadFilter(String id, boolean isDefault) {
        // Same layout as a view's filter part without the column tokens; at least five tokens are
        // needed, and the query is applied at once.
        String data = requester.ixsarexNoCompressed(srcApp, "", "Name="
                + model.loader + "" + "" + "" + "" + wtxfile + "" + "" + ""
                + (isDefault ? "" : "") + id + ""
                + ""),
                vals[];
        if (requester.ok() && data != null) {
            vals = cApplet.strTokenize(data, "");
            if (vals != null && vals.length >= 5) {
                String wheres[], ords[];
                wheres = cApplet.strTokenize(vals[0], "");
                _cfi(wheres, model.wheres);
                _cfs(cApplet.strTokenize(vals[1], ""), model.valuesa);
                _cfs(cApplet.strTokenize(vals[2], ""), model.valuesb);
                _cfi(cApplet.strTokenize(vals[3], ""), model.opers);
                _cfb(cApplet.strTokenize(vals[4], ""), model.nots);
                model.wcnt = wheres != null ? wheres.length : 0;
                if (vals.length > 5) {
                    ords = cApplet.strTokenize(vals[5], "");
                    _cfi(ords, model.orders);
                    model.ocnt = ords != null ? ords.length : 0;
                }
                model.applyUserQuery();
            }
        }
    }

    public void saveView() {
        // The view name is read from the input box; the current filter is kept only if the user
        // confirms, while order, hidden and moved columns are always stored.
        if (applet.inputBox("", "Zadejte jméno")) {
            String wheres = "", valuesA = "", valuesB = "", opers = "",
                    nots = "", orders = "";
            if (model.wcnt > 0 && cApplet.yesNoText("Přejete si uchovat i stávající datový výběr?")) {
                for (int i = 0; i < model.wcnt; i++) {
                    if (i > 0) {
                        wheres += "";
                        valuesA += "";
                        valuesB += "";
                        opers += "";
                        nots += "";
                    }
                    wheres += model.wheres[i];
                    valuesA += cUniEval.defStr(model.valuesa[i]);
                    valuesB += cUniEval.defStr(model.valuesb[i]);
                    opers += model.opers[i];
                    nots += model.nots[i] ? "" : "";
                }
            }
            for (int i = 0; i < model.ocnt; i++) {
                if (i > 0)
                    orders += "";
               orders += model.orders[i];
            }
            requester.ixsarexNoCompressed(srcApp, "", "Name="
                    + model.loader + "" + "" + "" + "" + wtxfile + "" + ""
                    + ""
                    + "" + applet.inputString() + ""
                    + ""
                    + cApplet.defStr(getHiddenColumns()) + "" + ""
                    + cApplet.defStr(getMovedColumns()) + "" + "_wheres=" + cApplet.string2WEB(wheres)
                    + "" + "_valuesa=" + cApplet.string2WEB(valuesA) + ""
                    + "_valuesb=" + cApplet.string2WEB(valuesB) + "" + "_opers=" + cApplet.string2WEB(opers)
                    + "" + "_nots=" + cApplet.string2WEB(nots) + "" + "_ords=" + cApplet.string2WEB(orders));
        }
    }

    public void basicView() {
        // Restores each column's default visibility.
        showAllColumns(true);
        model.endShowColumns();
    }

    /** Po načtení pohledu je třeba znovu provést uživatelský dotaz. */
    public boolean handleViewQuery;

    public boolean colEditable(int colno) {
        // Takes a colCurrent-style index; only the code 'Y' counts as editable, and a disabled
        // model makes nothing editable.
        if (model.disabled)
            return false;
       colno = modelId(colno + 1);
        return colno >= 0 && cols[colno].editable == 'Y';
    }

    public boolean colEnabled(int col) {
        // With a browse editor, the shared editor is prepared for the column so the hook can
        // decide on the real edit field.
        if (!colEditable(col))
            return false;
        if (browseEditor != null) {
            editor.prepareForColumn(col + 1);
          return browseEditor.iOnEditCell(this, editor.getEdit());
        } else
            return true;
    }

    /** Nahrazení hodnoty v aktuálním řádku. */
    class ReAction extends cAction {
        
        /**
         * Replaces the current row's cell: rempty fills empty cells only, inside replaces every
         * occurrence, and otherwise only an exact match is replaced; "ab" to "x" inside turns
         * "cabab" into "cxx".
         */
        String _old, _new;
        boolean rempty, inside;
        
        int col;

        public boolean onAction(Control control) {
            String s;
            
            String actual = s = cApplet.defStr(cBrowse.this.getText());
            
            if (rempty) {
                if (cApplet.nullStr(s))
                    s = _new;
            } else if (inside)
                s = Utils.strReplace(s, _old, _new);
            else if (actual.equals(_old))
                s = _new;

            int r = cBrowse.this.rowCurrent();
            boolean ok = true;
            // Only changed cells are written; with a browse editor the cell is opened and closed
            // first so the hook can veto, and a cell that cannot open is skipped without failing.
            if (!actual.equals(s)
                    && (cBrowse.this.browseEditor == null
                    || cBrowse.this.table.editCellAt(r, col + 1)
                    && cBrowse.this.editor.stopCellEditing()))
                ok = cBrowse.this.model.setValue(s, r, col);

            return ok;
        }
    }

    public final boolean replace(int col, String _old, String _new, boolean empty, boolean inside) {
        // "<null>" as the old value means fill empty cells, a null new value becomes empty, and
        // empty restricts the run to selected rows.
        if (col < 0 || cApplet.nullStr(_old))
            return false;
        else {
            if (_new == null)
              _new = "";
            
            if (!scrollTo(rowCurrent(), col))
                return false;
            
            ReAction r = new ReAction();
            
            r._old = _old;
            r._new = _new;
            
            if ("<null>".equals(_old))
                r.rempty = true;
            
            r.inside = inside;
            r.col = modelId(col + 1);
            
            if (r.col > -1)
                if (cols[r.col].editable != 'Y' || model.disabled)
                    cApplet.errMsg("stderr|notavail");
                else
                    return empty ? forEachSelected(r, true) : forEach(r, true);
            return false;
      }
    }

    public boolean isNotNull() {
        return false;
    }

    public final void replace() {
        int colno;
        
        // Opens the replace form for the current editable column and names this browse as its
        // target.
        if ((colno = colCurrent()) >= 0 && colEditable(colno)) {
            if (!scrollTo(rowCurrent(), colno))
                return;
            
            activeBrowse = this;
            applet.wfx("../../common/wtx/replace");
        }
    }

    public String getMovedColumns() {
       return cm.movedColumns;
    }

    public void moveColumns() {
        if (cm.movedColumns != null)
            moveColumns(cm.movedColumns);
    }

    public void moveColumns(String moved) {
        // Unknown names are skipped; replayed moves are recorded again, which is why loadView
        // clears movedColumns before replaying.
        String[] colnames = cApplet.strTokenize(moved, ",");
        if (colnames == null)
            return;
        CM cm = this.cm;
        for (int i = 0; i < colnames.length; i++) {
            String names[] = cApplet.strTokenize(colnames[i], "-");
            int col1 = colID(names[0]), col2 = colID(names[1]);
            
            if (col1 >= 0 && col2 >= 0)
                cm.moveColumnByColID(col1, col2, false);
        }
    }

    public final void showColumns(String colNames, boolean visible) {
        String colnames[];
        
        colnames = cApplet.strTokenize(colNames, ",");
        if (colnames == null)
            return;
        
        for (int i = 0; i < colnames.length; i++) {
            int idx = colID(colnames[i]);
            // Columns whose code is 'n' keep their visibility.
            if (idx != -1 && cols[idx].visible != 'n')
                cols[idx].visible = visible ? 'Y' : 'N';
        }
        
        model.endShowColumns();
    }

    public final void showAllColumns(boolean visible) {
        // Unlike showColumns, this does not refresh the model; false hides every column, including
        // those marked 'n'.
        for (int i = 0; i < cols.length; i++)
            cols[i].visible = visible ? cols[i].defVisible : 'N';
    }

    public final String getHiddenColumns() {
        // Every column whose code is not 'Y' is listed, comma-separated; null when all are
        // visible.
        String str = null;
        for (int i = 0; i < colcount; i++) {
            if (cols[i].visible != 'Y')
                str = cApplet.strcat(str, ",", cols[i].name);
        }
        return str;
    }

    /** Načte pohled z cache, ze serveru nebo z profilu šablony. */
    public boolean defaultView() {
        // A view is looked up in the shared cache, then the server's default list, then the
        // template profile.
        handleViewQuery = false;
        String view = (String) viewCache.get(getName());
        if (cUniEval.nullStr(view))
            view = getDefaultView();
        if (cUniEval.nullStr(view) && profile != null)
            view = profile.get("settings|defaultView");
        return view != null ? loadView(view, true) : false;
    }

    public void reconnectApp(IxsaRexSql sql) {
        // The script object gets the new SQL object before its onReconnectApp runs.
        if (uniEval != null) {
            uniEval.sql = sql;
            uniEval.onReconnectApp();
        }
        requester = sql.requester;
    }

    public boolean isUserWhere() {
        return model != null && model.wcnt > 0;
    }

    public void setSaveIdentifier(String id) {
        saveRowIdentifier = id + "=";
    }

    public void searchColumn(int col, String value) {
        // Index 5 for character columns and 0 for others; the condition replaces the user filter.
        int oper = cols[col].type == 'C' ? 5 : 0;
        model.refreshWithWhereAndOrder(model.createColumnCondition("", col, oper, false, value, null), null, false);
    }

    public WTXTableModel getModel() {
        return model;
    }

    public boolean isRelateAutoInsert() {
        // True when the column's profile or template resource defines relationAutoInsert.
        int col = modelId();
        if (col < 0)
            return false;
        cibCol cib = cols[col];
        return cib.resource.findResource("relationAutoInsert") != null
                || cib.profile != null && cib.profile.findResource("relationAutoInsert") != null;
    }

    /** Při opakovaném výběru ze stejného formu přidá řádek a vyplní sloupce podle relationAutoInsert. */
    public boolean relateAutoInsert(cForm form) {
        // A second pick from the same form first adds a row, so successive picks fill successive
        // rows. Each child of the relationAutoInsert resource, the profile's before the
        // template's, names a column and a meta-expanded value.
        cibCol cib = cols[modelId()];
        int colis = colCurrent();
        if (_relSrc == form && !addRow() || !scrollTo(rowCurrent(), colis))
            return false;

        _relSrc = form;
        Resource res = cib.profile != null ? cib.profile.findResource("relationAutoInsert") : null;
        if (res == null)
            res = cib.resource.findResource("relationAutoInsert");
        if (res != null) {
            for (Resource child = res.child; child != null; child = child.next) {
                if (!setNamedColText(child.sName, replaceMetaSymbols(child.sData, false)))
                    return false;
            }
        }
        return true;
    }

    public void autoInsValue(String value) {
        // The side panel is created on first use, east of the browse form's content pane.
        if (autoInsPane == null) {
            autoInsPane = new AutoInsPane(this);
            JPanel cp = (JPanel) ((cBrowseForm) getForm()).getContentPane();
            cp.add(autoInsPane, BorderLayout.EAST);
            cp.updateUI();
        }
        autoInsPane.addValue(value);
    }

    public void resetAutoIns() {
        // Forgets the source form so the next pick fills the current row again.
        _relSrc = null;
        if (autoInsPane != null)
            autoInsPane.reset();
    }

    public void loadColumnsFrom(Resource resource) {
        // Reloads the column definitions into the model, rebuilds the table structure and runs
        // setup again.
        model.loadColumnsFrom(resource);
        model.recalcColumns();
        model.fireTableStructureChanged();
        model.setupVisible = false;
        model.setup();
    }

    cForm _relSrc;

    public AutoInsPane autoInsPane;

    /** Panel se seznamem zkopírovaných položek. */
    public static class AutoInsPane extends JPanel implements ActionListener {
        JPanel header;
        JButton closeButton;
        cList list;

        public AutoInsPane(cBrowse browse) {
            setLayout(new BorderLayout());
            add(header = new JPanel(), BorderLayout.NORTH);
            header.add(closeButton = new JButton());
            closeButton.setIcon(new ImageIcon(cApplet.instance().resImage("iCancel")));
            closeButton.addActionListener(this);
            header.add(new JLabel("Zkopírované položky"));
            list = new cList();
            add(list, BorderLayout.CENTER);
        }

        public void reset() {
            list.removeAll();
        }

        public void addValue(String value) {
            list.addItem(value);
        }

        public void actionPerformed(ActionEvent e) {
            getParent().remove(this);
        }
    }

    private void _init() {
        // Row height grows to 126 percent, so 16 pixels become 20.
        table.setRowHeight(126 * table.getRowHeight() / 100);
        singleInstance = defaultSingleInstance;
        
        if (wtxfile != null) {
            setName(wtxfile);

            if (applet.profile_wtx != null)
                profile = applet.profile_wtx.findResource(wtxfile.toUpperCase());
            else
                profile = null;
        }

        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(true);
        table.setGridColor(Color.gray);
        
        table.addMouseListener(this);
        renderer = new Renderer(this);

        editor = new Editor(this);

        table.getTableHeader().setDefaultRenderer(hRenderer = new HRenderer());

        // Tooltips come from the column header, so the table body is removed from the tooltip
        // manager.
        ToolTipManager.sharedInstance().unregisterComponent(table);

        table.setRowSelectionAllowed(true);
        table.setSelectionBackground(sbc);
        table.setSelectionForeground(Color.black);
        getViewport().setView(table);

        // Enter is bound only when cForm.noCloseOnEnter is off; Insert starts editing.
        if (!cForm.noCloseOnEnter)
            cApplet.bindKey(table, "ENTER", "");
        
        cApplet.bindKey(table, "ESCAPE", "");
        cApplet.bindKey(table, "", "");
        cApplet.bindKey(table, "", "none");
        cApplet.bindKey(table, "", "none");
        cApplet.bindKey(table, "", "none");
        cApplet.bindKey(table, "INSERT", "startEditing");

        // On the table, Escape cancels an edit, Ctrl+F runs orderAndFind and Tab jumps to the next
        // or previous editable column without wrapping.
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                if (table.hasFocus()) {
                    int keyCode = ke.getKeyCode();
                    int colno, stop, dir;
                    
                    if (keyCode == KeyEvent.VK_ESCAPE && table.isEditing()) {
                        table.getCellEditor().cancelCellEditing();
                        ke.consume();
                    } else if (keyCode == KeyEvent.VK_F && (ke.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
                       orderAndFind();
                    } else if (keyCode == KeyEvent.VK_TAB) {
                        // přechod na další (předchozí) editovatelný sloupec
                        int mods = ke.getModifiers();

                        dir = (mods & KeyEvent.SHIFT_MASK) != 0 ? -1 : 1;
                        colno = colCurrent() + dir;
                        stop = table.getColumnCount() - 1;
                        while (colno >= 0 && colno < stop && !colEditable(colno))
                                colno += dir;
                        
                        if (colno >= 0 && colno < stop) {
                            scrollTo(rowCurrent(), colno);
                            ke.consume();
                            return;
                        }
                    }
                }
            }
        });

        table.getSelectionModel().addListSelectionListener(this);
        cm.getSelectionModel().addListSelectionListener(this);
        MouseInputAdapter ml = new MouseInputAdapter() {
            int motion;

            // The header tooltip shows the column's tip text.
            public void mouseMoved(MouseEvent e) {
                int idx = modelId(cm.getColumnIndexAtX(e.getX()));
                String tip = idx != -1 ? cols[idx].tip : null;
                table.getTableHeader().setToolTipText(tip != null ? "<html><body bgcolor=#ffffff width=200>" + tip : null);
            }

            public void mousePressed(MouseEvent e) {
                motion = 0;
            }

            public void mouseDragged(MouseEvent e) {
                motion++;
            }

            // A single header click selects the column and, unless the mouse was dragged, opens
            // the column menu; a double click runs orderAndFind.
            public void mouseReleased(MouseEvent e) {
                int column = table.columnAtPoint(e.getPoint()), clicks = e.getClickCount();
                if (column == -1)
                    return;
                if (clicks == 1) {
                    /* změnit aktivní sloupec */
                    if (colCurrent() != column - 1)
                        scrollTo(rowCurrent(), column - 1);
                    // menu jen při kliknutí bez tažení
                    if (motion < 2)
                        buildColMenu(e);
                } else if (clicks == 2)
                    orderAndFind();
            }
        };
        table.getTableHeader().addMouseListener(ml);
        table.getTableHeader().addMouseMotionListener(ml);
        getViewport().setView(table);
    }

    /** Jméno ve tvaru aplikace@šablona nastaví i srcApp. */
    public void setName(String s) {
        // "Sales@orders" sets srcApp to "sales" and wtxfile and the component name to "orders";
        // without '@' only the component name changes.
        int p;
        if ((p = s.indexOf('@')) != -1) {
            srcApp = s.substring(0, p).toLowerCase();
            wtxfile = s.substring(p + 1, s.length());
            super.setName(s = wtxfile);
        } else
            super.setName(s);
    }

}
