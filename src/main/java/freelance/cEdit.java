/*
 * A text field that limits length and forces uppercase through its own document, formats numeric
 * and date input, and checks the value against a fixed set of allowed values or a foreign-key
 * lookup. readProperties or setRelationParams parse the relation settings. openRelation then shows
 * a filtered drop-down list, a browse form for the related table, or a calendar, in that order of
 * preference. onValidate ends in evalRelation, which runs the lookup through cUniEval.sql() and
 * copies the returned columns into other controls of the form. All instances share two static
 * values: the relatedSelects query cache and the single openPopup list that privateProcessKey
 * drives from the keyboard.
 */
package freelance;

import ixsarex.IxsaRex;
import ixsarex.IxsaRexSql;
import ixsarex.Utils;
import ixsarex.ctDateTime;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import galmetro.Edit;
import galmetro.FocusHandler;
import galmetro.MainFrame;
import galmetro.RelationHandler;

/**
 * Registers itself as the listener for its own document and mouse events, and for the popup list
 * it opens, so all reactions are handled inside this class.
 */
public class cEdit
    extends Edit
    implements RelationHandler
             , cControl
             , PopupMenuListener
             , DocumentListener
             , MouseListener
{
  /**
   * Relation target: a browse name passed to wtx, or, when it starts with "@", a query whose rows
   * become the option list.
   */
  public String       related;
  public String       selectAppendDelimiter;  // je Null, pokud se ignoruje
  /**
   * One-based column of the related browse that is filtered by the current value; openRelation
   * uses 0 unchanged as column 0.
   */
  public int          relatedCol;
  /**
   * Pairs such as "name=value&city=x" that openRelation stores as default values of the named
   * columns in the opened browse.
   */
  public String       relatedColDefault;
  public String       relatedCond;
  /**
   * fkTable, fkCol and fkCond build the lookup query; fkAddList names extra selected columns, and
   * fkAddInto names the comma-separated controls that receive them, in the same order.
   */
  public String       fkTable;
  public String       fkCond;
  public String       fkCol;
  public String       fkAddList;
  public String       fkAddInto;
  /**
   * 'C' text (always quoted in the lookup), 'N' numeric (right aligned and formatted), 'D' or 'd'
   * date; ucase 'Y' turns on uppercasing in mdoc.
   */
  public char         type = 'C'
                    ,ucase;
  /**
   * -1 means no fixed number of decimals; setText also picks the separator argument of
   * formatDoubleString from whether this is at least 0.
   */
  public int          decimals = -1;
  public String       defvalue;
  public boolean      validateDefValue;
  /**
   * When false, modified() always reports false, so edits never count as changes.
   */
  public boolean      checkModify = true;
  public int          fkAddCount;
  protected cBrowse   __browse;
  public cForm        ownerForm;
  
  /**
   * Static, so it affects every field: when true, openRelation pre-filters the related browse by
   * the text already typed.
   */
  public  static boolean bRelateWithCurrentValue; 
  public static void relateWithCurrentValue(boolean bRWCV) { bRelateWithCurrentValue = bRWCV; }

  /**
   * The same object as getDocument(), cast so that limit and toUppercase can be set directly.
   */
  protected MDoc              mdoc;
  /**
   * Must run after the super constructor has installed the MDoc. It sets the back-reference that
   * chkStr uses to read type, and it hooks the document and mouse listeners.
   */
  private void _init()
  {
    mdoc = (MDoc)getDocument();
    mdoc.E = this;
    getDocument().addDocumentListener(this);
    addMouseListener(this);
  }

  /**
   * Cache of option lists keyed by the query text without its "@" or "@@" prefix, shared by all
   * instances so each query runs only once; nothing in this class clears it.
   */
  protected static HashMap    relatedSelects       = new HashMap();

  public void mouseReleased(MouseEvent me)
  {
    // Only single clicks count; cUniEval.rClk decides whether the click opens the context menu.
    if (me.getClickCount() != 1) return;
    if (cUniEval.rClk(me)) {
      buildEditMenu(me, this);
    }
  }

  public void mouseExited(MouseEvent me)
  {
        
  }

  public void mouseEntered(MouseEvent me)
  {
      
  }

  public void mouseClicked(MouseEvent me)
  {
        
  }

  public void mousePressed(MouseEvent me)
  {
    // A press within 8 pixels of the right edge, where the relation button sits, opens the
    // relation.
    if (me.getX() >= (getSize().width - 8))
    {
      MainFrame.frame();
      MainFrame.openRelation(this);
    }
  }
  
  public cEdit()
  {
    // Each field gets its own MDoc, so limits and uppercasing are never shared.
    super(null, new MDoc());
    _init();
  }
  
  
  public cEdit(JPanel p)
  {
    super(null, new MDoc());
    _init();
    // The focus handler is bound to the form that contains the panel.
    addFocusListener(new FocusHandler(this, cUniEval.getForm(p)));
  }

  public cEdit(cForm frm, int x, int y, int w, int h)
  {
    super(null, new MDoc());
    _init();
    addFocusListener(new FocusHandler(this, cUniEval.getForm(frm)));
    // Browse forms hold their fields on the toolbar pane rather than on the content pane.
    if (frm instanceof cBrowseForm) ((cBrowseForm)frm).tbPane.add(this);
    else frm.getContentPane().add(this);
    setLocation(x, y);
    setSize(w, h);
  }

  /**
   * Reads values from fx in a fixed order: limit, related, type, not-null flag, editable flag,
   * ucase, default value, option texts, option values. The order must match how the data was
   * written. Not-null is set only on 'Y', and the field becomes read-only on anything other than
   * 'Y'.
   */
  public void readProperties(IxsaRex fx)
  {
    addFocusListener(new FocusHandler(this, cWFXForm.formToEmbed));
    mdoc.limit = Utils.string2int(fx.readPureTo1());
    related = fx.readPureTo1();
    type = fx.readR1().charAt(0);
    isRelation = type == 'D';
    if (fx.readR1().charAt(0) == 'Y') setNotNull(true);
    if (fx.readR1().charAt(0) != 'Y') setEditable(false);
    ucase = fx.readR1().charAt(0);
    mdoc.toUppercase = ucase == 'Y';
    defvalue = fx.readPureTo1();
    String selectFrom = fx.readPureTo1();
    String selectValues = fx.readPureTo1();
    if (selectFrom != null) setSelectOptions(selectFrom, selectValues);
    if (related != null) {
      boolean sav = false;
      // When "@S" appears at position 0 or 1 (as in "@S..." or "@@S..."), the relation is a query,
      // and fx state is saved and restored around setRelationParams, which runs that query.
      int k = related.indexOf("@S");
      if (k > -1 && k < 2) {
        fx.pushState();
        sav = true;
      }
      setRelationParams(related);
      if (sav) fx.popState();
    }
    if (type == 'N') setHorizontalAlignment(RIGHT);
  }

  public void setNotNull(boolean b)
  {
    super.setNotNull(b);
    // Not-null fields get their own background colour so required input stands out.
    setBackground(b ? cApplet.notNullBkColor : Color.white);
  }

  public void setEditable(boolean b)
  {
    super.setEditable(b);
    // Uses the enabled state at the time of the call to pick black or the disabled colour.
    setForeground(isEditable() && isEnabled() ? Color.black : cApplet.disabledEditColor);
  }

  /**
   * Both arguments are '~'-separated lists. Anything from "//" onward is cut from each display
   * entry, so "A//note~B" shows as {"A","B"}.
   */
  public void setSelectOptions(String selectFrom, String selectValues)
  {
    String[] selectTable = null;
    String[] valueTable = null;
    if (!Utils.nullStr(selectFrom)) {
      selectTable = Utils.strTokenize(selectFrom, "~");
      for (int q = 0; q < selectTable.length; q ++) {
        int k = Utils.defStr(selectTable[q]).indexOf("//");
        if (k != -1) selectTable[q] = selectTable[q].substring(0, k);
      }
    }
    if (!Utils.nullStr(selectValues)) valueTable = Utils.strTokenize(selectValues, "~");
    setRelationItems(selectFrom, selectTable, valueTable);
    repaint();
  }

  /**
   * Takes related[from,to) and splits "name[a;b]" into {name, a, b, null}, dropping the last
   * character as the closing bracket. For example, "cust[x>0]" gives {"cust","x>0",null,null}, and
   * a segment without '[' fills only slot 0. When to is -1 all four slots stay null, and slot 3 is
   * never filled.
   */
  public static final String[] splitRelationInto(String related, int from, int to)
  {
    String[] result = {null, null, null, null};
    if (to != -1) {
      String s = related.substring(from, to);
      int k = s.indexOf('[');
      if (k != -1) {
        result[0] = s.substring(0, k);
        s = s.substring(k+1, s.length()-1);
        k = s.indexOf(';');
        if (k != -1) {
          result[1] = s.substring(0, k);
          result[2] = s.substring(k+1, s.length());
        }
        else result[1] = s;
      }
      else result[0] = s;
    }
    return result;
  }

  /*
   *  zrychlený setRelationHandler, bez načítání selectů)
   */
  public void setRelated(String related, String relatedCond
, int relatedCol
, String fkTable, String fkCond, String fkCol)
{
  // Same as the full overload, but with no extra columns and no target controls.
  setRelated(related, relatedCond, relatedCol, fkTable, fkCond, fkCol, null, null);}
  public void setRelated(String related, String relatedCond, int relatedCol
                  , String fkTable, String fkCond, String fkCol
, String fkAddList, String fkAddInto)
  {
    this.related = related;
    this.relatedCond = relatedCond;
    this.relatedCol = relatedCol;
    this.fkTable = fkTable;
    this.fkCol = fkCol;
    this.fkCond = fkCond;
    this.fkAddList = fkAddList;
    this.fkAddInto = fkAddInto;
    // With an empty related the handler is removed, so the field offers no relation.
    setRelationHandler(Utils.nullStr(this.related) ? null : this);
    repaint();
  }
  
  /**
   * Re-applies the handler after related has been assigned directly.
   */
  public void updateRelation()
  {
        setRelationHandler(Utils.nullStr(related) ? null : this);
        repaint();
  }

  void loadRelatedToSelect()
  {
    boolean wtValueAsResult = !related.startsWith("@@");
    String q = related.substring(wtValueAsResult ? 1 : 2, related.length());

    RS rs = (RS)relatedSelects.get(q);
    if (rs == null) {
      setSelectOptions(q, wtValueAsResult);
      if (cApplet.nullStr(selectFrom)) {
        setRelationItems(null, null, null);
        related = null;
      }
      else {
        rs = new RS();
        rs.selectFrom = selectFrom;
        rs.selectValues = selectValues;
        rs.dataValues = dataValues;
        relatedSelects.put(q, rs);
      }
    }
    else setRelationItems(rs.selectFrom, rs.selectValues, rs.dataValues);
  }

  // also sets relationHandler!!!
  // format: related[cond]~col[defaults]~fkTable[fkCond]~fkCol[fkAddList;fkAddInto]
  public void setRelationParams(String rPars)
  {
    if (!Utils.nullStr(rPars)) {
      // The trailing '~' lets the first indexOf always succeed. Later segments find -1 once the
      // input runs out, which splits into nulls and returns early, so missing trailing segments
      // leave their fields null.
      rPars += '~';
      int from = 0;
      int k = rPars.indexOf('~');
      String[] sPole = splitRelationInto(rPars, from, k);
      related = sPole[0];
      relatedCond = sPole[1];
      // '@' relations are turned into option lists immediately, before the handler decision.
      if (related != null && related.startsWith("@")) loadRelatedToSelect();
      setRelationHandler(Utils.nullStr(related) ? null : this);
      if (k == -1) return;
      from = k + 1;
      k = rPars.indexOf('~', from);
      sPole = splitRelationInto(rPars, from, k);
      relatedCol = Utils.string2int(sPole[0]);
      relatedColDefault = sPole[1];
      if (k == -1) return;
      from = k + 1;
      k = rPars.indexOf('~', from);
      sPole = splitRelationInto(rPars, from, k);
      fkTable = sPole[0];
      fkCond = sPole[1];
      if (k == -1) return;
      from = k + 1;
      sPole = splitRelationInto(rPars, from, rPars.indexOf('~', from));
      fkCol = sPole[0];
      fkAddList = sPole[1];
      fkAddInto = sPole[2];
    }
    else setRelationHandler(Utils.nullStr(related) ? null : this);
  }

  /**
   * At most one option list is open across all instances. It is cleared when the list hides or is
   * cancelled, and privateProcessKey checks it.
   */
  static ListPopupMenu openPopup;

  /**
   * Only the text before "//" of each entry is shown and inserted into the field; entries without
   * "//" are added whole.
   */
  public void createMenu(ListPopupMenu menu, String selectFrom, String selectAppendDelimiter)
  {
    String[] selectTable = cApplet.strTokenize(selectFrom, "~");
    for (int q = 0; q < selectTable.length; q ++) {
      String el = selectTable[q];
      String actionCommand = el;
      int k;
      String replaceKey = null;
      String replaceVal = null;
      if ((k = el.indexOf("//")) == -1) {
        menu.add(el);
      }
      else {
        el = el.substring(k + 2, el.length());
        if (el.startsWith(":")) {
          el = el.substring(1, el.length());
          k = el.indexOf(':');
          if (k > 0) {
            replaceVal = el.substring(k + 1, el.length());
            replaceKey = el.substring(0, k);
          }
          actionCommand = actionCommand.substring(0, actionCommand.indexOf("//"));
          menu.add(actionCommand);
        }
        else {
          menu.add(actionCommand.substring(0, actionCommand.indexOf("//")));
        }
      }
    }
  }

  /**
   * Hides the list and forgets it, so key handling stops routing to it.
   */
  public static void cancelPopup()
  {
    if (openPopup != null) {
      openPopup.setVisible(false);
      openPopup = null;
    }
  }
  /**
   * Cancelling returns focus to the field so typing continues there.
   */
  public void popupMenuCanceled(PopupMenuEvent e)
  {
    openPopup = null;
    FocusHandler.doSetFocus(this);
  }
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
  {
    openPopup = null;
  } 
  public void popupMenuWillBecomeVisible(PopupMenuEvent e)
  {
  }

  /**
   * Inside a browse the browse controls the enabled state, so calls here are ignored.
   */
  public void setEnabled(boolean b)
  {
    if (__browse == null) super.setEnabled(b);
  }

  /**
   * Looks for meta-symbol values first in the owning browse, then in the enclosing form, then in
   * ownerForm, and finally falls back to the public symbols.
   */
  public String replaceMetaSymbols(String s, boolean forSend)
  {
    if (__browse != null) return __browse.replaceMetaSymbols(s, forSend);
    cForm frm = cUniEval.getForm(this);
    if (frm == null) {
      frm = ownerForm;
    }
    if (frm != null) return frm.replaceMetaSymbols(s, forSend);
    else return cApplet.replacePublicMetaSymbols(s);
  }

  /**
   * Does nothing for read-only or disabled fields. An option list wins over a related browse, and
   * a calendar opens only for date types without either.
   */
  public void openRelation()
  {
    if (!(isEnabled() && isEditable())) return;
    // **********************************************
    // prida polozky z nove onstaveneho selectu
    // **********************************************
    if (!cApplet.nullStr(selectFrom)) {
      ListPopupMenu configurationMenu = new ListPopupMenu(this, selectAppendDelimiter);
      createMenu(configurationMenu, selectFrom, selectAppendDelimiter);
      // Converts screen coordinates to frame coordinates so the list appears just below the field.
      Point pScr = getLocationOnScreen();
      JFrame frm = MainFrame.frame();
      Point pFrm = frm.getLocationOnScreen();
      pScr.x -= pFrm.x;
      pScr.y -= pFrm.y;
      configurationMenu.addPopupMenuListener(this);
      openPopup = configurationMenu;
      configurationMenu.show(frm, pScr.x, pScr.y + getSize().height);
      configurationMenu.setLightWeightPopupEnabled(true);
      configurationMenu.setRequestFocusEnabled(true);
      // Focus is put back on the field so the user can keep typing while the list is open.
      FocusHandler.doSetFocus(this);
    }
    // ********************************************
    // otevře okno cizího klíče
    // ********************************************
    else if (!cApplet.nullStr(related)) {
      cApplet applet = cApplet.instance();
      String rcond = replaceMetaSymbols(relatedCond, false);
      String rel = replaceMetaSymbols(related, false);
      String value = getText();
      cBrowseForm fr;
      if (Utils.nullStr(rcond)) {
        // noExec keeps wtx from querying while the form is built. Without a condition the data is
        // then refreshed explicitly; otherwise the condition is set first.
        WTXTableModel.noExec = true;
        fr = applet.wtx(rel);
        WTXTableModel.noExec = false;
        fr.browse.refreshData();
      }
      else {
        WTXTableModel.noExec = true;
        fr = applet.wtx(rel);
        WTXTableModel.noExec = false;
        // When filtering by the current value, the condition goes into staticWhere instead of the
        // persistent where.
        if (bRelateWithCurrentValue && !cApplet.nullStr(value)) {
            fr.browse.model.staticWhere = rcond;
        }
        else fr.browse.setPersistantWhereAndOrder(rcond, null);
      }
      if (bRelateWithCurrentValue && !cApplet.nullStr(value)) {
        // filtrování sloupce klíče podle aktuální hodnoty
        int col = relatedCol > 0 ? relatedCol - 1 : relatedCol;
        // Text columns match by prefix, so "AB" filters with "AB%", and the typed value also
        // becomes the column default.
        if (fr.browse.cols[col].type == 'C') {
          fr.browse.cols[col].defvalue = value; 
          value += "%";
        }
        fr.browse.filterColumnByLike(col, value);
      }
      // defaulty do sloupců
      if (relatedColDefault != null) {
        // Entries with no '=' after position 0, or naming a column that colID cannot find, are
        // skipped.
        String[] tbl = cApplet.strTokenize(replaceMetaSymbols(relatedColDefault, false), "&");
        if (tbl != null) {
          for (int i = 0; i < tbl.length; i ++) {
            int k = tbl[i].indexOf("=");
            if (k > 0) {
              int c = fr.browse.colID(tbl[i].substring(0, k));
              if (c >= 0) {
                fr.browse.cols[c].defvalue = tbl[i].substring(k + 1, tbl[i].length());
              }
            }
          }
        }
      }
      // Called after the column defaults are set, so they are in place before auto-insert is
      // reset.
      fr.browse.resetAutoIns();
    }
    else if (type == 'd' || type == 'D') {
      new cCalendar.Dialog(this);
    }
  }

  public boolean modified()       { return checkModify && _modify; }
  public void    modify()         { _modify = true; }
  public void    clearModify()    { _modify = false; }
  public boolean evalRelation()   { return evalRelation(getText(), false, null); }
  /* alternativní evalRelation bez chybových hlášek*/
  public boolean evalRelationSilent()     { return evalRelation(getText(), true, null); }
  /**
   * Read-only or disabled fields are skipped by focus traversal.
   */
  public boolean isFocusable()    { return isEditable() && isEnabled(); }
  /**
   * Set by document events through changedUpdate and by a pick from the list; it is public, so
   * other classes may set it too.
   */
  public boolean _modify;
  public iEditNotification editNotification;

  // normalizuje datum z různých zadání typu '1.1.' atd.
  public static String normalizeDate(String s)
  {
    if (s == null) return s;
    if (s.toUpperCase().equals("D")) return ctDateTime.todayStr();
    if (s.toUpperCase().equals("T")) return ctDateTime.nowStr();
    if (s.endsWith("+")) {
      int y = cApplet.string2int(s.substring(0, s.length() - 1));
      if (y > 1900 && y < 4000) return "01.01." + Integer.toString(y);
    }
    else if (s.length() == 4) {
      int y = cApplet.string2int(s);
      if (y > 1900 && y < 4000) return "31.12." + Integer.toString(y);
    }
    s = s.replace(',', '.').replace('/', '.');
    int k = s.indexOf('.');
    if (k > 0) {
      int lyear = ctDateTime.today().year();
      int k2 = s.indexOf('.', k+1);
      if (k2 == -1) { // rok nezadán vůbec
        s += "." + Integer.toString(lyear);
      }
      else {
        int len = s.length();
        if (len - k2 < 5) {
          String year = s.substring(k2 + 1, len);
          switch (year.length()) {
            case 0: year = "" + lyear; break;
            case 1: year = "" + (lyear / 10) + year; break;
            case 2: year = "" + (lyear / 100) + year; break;
            case 3: year = "" + (lyear / 1000) + year; break;
          }
          s = s.substring(0, k2 + 1) + year;
        }
      }
    }
    return s;
  }

  /**
   * Checks run in order: allowed-value set, not-null, numeric, date, then the foreign-key lookup,
   * stopping at the first failure after showing a message. val is the data value mapped from the
   * displayed text by value2data.
   */
  public boolean onValidate()
  {
    String s = getText();
    String val = value2data(s);
    if (dvCount != 0 && !cApplet.nullStr(s)) {
      boolean valid = false;
      for (int i = 0; i < dvCount; i ++) {
        if (val.equals(dataValues[i])) {
          valid = true;
          break;
        }
      }
      if (!valid) {
        cApplet.errMsg("stderr|outofset");
        return false;
      }
    }
    if (cApplet.defStr(val).length() == 0 && isNotNull()) {
      cApplet.okBox(cApplet.resources.get("Texts|stderr|notnull") + " [" + getName() + "]"
        , cApplet.resources.get("Texts|base|error"));
      return false;
    }
    if (type == 'N' && !cApplet.nullStr(val)) {
      // A comma is accepted as the decimal separator.
      val = val.replace(',', '.');
      if (cApplet.string2doubleString(val) == null) {
        cApplet.okBox(cApplet.resources.get("Texts|stderr|invnum") + " [" + getName() + "]", cApplet.resources.get("Texts|base|error"));
        return false;
      }
      if (decimals > 0) {
        val = cApplet.formatDoubleString(val, decimals, "");
      }
      // setText re-applies numeric formatting to the checked value.
      setText(val);
    }
    else if (type == 'D' && !cApplet.nullStr(val)) {
      val = normalizeDate(val);
      ctDateTime dt = new ctDateTime(val);
      if (!dt.ok()) {
        cApplet.okBox(cApplet.resources.get("Texts|stderr|invdate") + " [" + getName() + "]", cApplet.resources.get("Texts|base|error"));
        return false;
      }
      // Replaces the typed date with the canonical form from ctDateTime.
      setText(dt.getString());
    }
    // For 'N' and 'D' the lookup uses the normalised value, not the raw text.
    return evalRelation(val, false, null);
  }

  public void doSetFocus()
  {
      FocusHandler.doSetFocus(this);
  }

  // **  D o c u m e n t L i s t e n e r

  public void changedUpdate(DocumentEvent e)
  {
    // Insert and remove events also come here. _modify follows _modifyValue, which setText lowers
    // while writing into an unmodified field, so only user edits, or writes into a field that is
    // already modified, mark the form as changed.
    if (editNotification != null) editNotification.iEdited(this);
    _modify = _modifyValue;
    if (!modified()) return;
    cForm.modify(this);
  }
  public void insertUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }
  public void removeUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }

  public void ignoreModify()
  {
      // Nothing in this class sets _modifyValue back to true after this, so later document changes
      // always leave _modify false.
      _modifyValue = false;
  }

  private boolean _modifyValue = true;
  public void setText(String s)
  {
    // Null or empty text passes through unformatted; when decimals is at least 0, " " is passed as
    // the separator argument.
    if (type == 'N') s = cApplet.nullStr(s) ? s : cApplet.formatDoubleString(s, decimals, (decimals >= 0) ? " " : "");
    if (_modifyValue) {
      // For example, if _modify is false, the events fired by super.setText set _modify to false,
      // so the form is not marked; afterwards user edits count again.
      _modifyValue = this._modify; // pri setText ignoruj modify pokud byl _modify false
      super.setText(s);
      _modifyValue = true;
    }
    else super.setText(s);
    // Read-only fields reset the selection to the start after each update.
    if (!isEditable()) select(0, 0);
  }

  public String getText()
  {
    // Numeric text has its formatting spaces removed, so validation and SQL see "1234.5" instead
    // of "1 234.5".
    String tx = super.getText();
    if (type == 'N' && tx != null) {// odstranění mezer v desadinných číslech
      return Utils.strReplace(tx, " ", "");
    }
    else return tx;
  }

  public void setMaxLength(int maxlen)
  {
    // 0 means no limit, and chkStr ignores the limit for numeric fields.
    mdoc.limit = maxlen;
  }

  public void setUppercase()
  {
    mdoc.toUppercase = true;
  }

  public void setType(char type)
  { setType(type, -1); }
  public void setType(char type, int decimals)
  {
    this.type = type;
    this.decimals = decimals;
    setHorizontalAlignment(type == 'N' ? RIGHT : LEFT);
    // Only 'D' marks the field as a relation; lowercase 'd' still opens the calendar in
    // openRelation.
    isRelation = type == 'D';
  }

  /**
   * Builds "SELECT fkCol[,fkAddList] FROM fkTable WHERE fkCol=value [AND (fkCond)]". The value is
   * quoted for 'C' fields or non-numeric text, and single quotes are doubled, so "O'Neil" becomes
   * 'O''Neil'. For an 'N' field, "12.5" stays unquoted.
   */
  public String getRelationQuery(String data)
  {
    String fkQ = "SELECT " + fkCol + (cApplet.nullStr(fkAddList) ? "" : "," + fkAddList)
                   + " FROM " + fkTable
                   + " WHERE " + fkCol + "=";
    boolean quoted = type == 'C' || (data != null && !isNumericLiteral(data));
    if (quoted) fkQ += "'";
    fkQ += (quoted && data != null) ? Utils.strReplace(data, "'", "''") : data;
    if (quoted) fkQ += "'";
    if (!Utils.nullStr(fkCond)) fkQ += " AND (" + replaceMetaSymbols(fkCond, false) + ")";
    return fkQ;
  }

  private static boolean isNumericLiteral(String s)
  {
    // Accepts "12", "-3.5", ".5" and "1e10"; rejects "1,5" and "12a".
    return s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
  }

  /* ověří hodnotu proti cizímu klíči a doplní hodnoty do polí fkAddInto */
  protected final boolean evalRelation(String data, boolean silent, String resultSetString)
  {
    String[] sFkAddInto = cApplet.strTokenize(fkAddInto, ",");
    int nFkAddInto = sFkAddInto != null ? sFkAddInto.length : 0;
    cForm frm = cUniEval.getForm(this);
    if (frm == null) {
      frm = ownerForm;
    }
    boolean result = true;
    // Empty data or no fkCol means no lookup; the else branch instead clears the fkAddInto
    // controls.
    if (Utils.defStr(data).length() > 0 && !Utils.nullStr(fkCol)) {
      IxsaRexSql   xsql = cUniEval.sql();
      String     fkQ = null;
      if (resultSetString == null) {
        fkQ = getRelationQuery(data);
        xsql.ixsaRex().silent = silent;
      }
      int        sqlimmepos = xsql.sqlimmepos;
      int        sqlimmej = xsql.sqlimmej;
      int        sqlimmek = xsql.sqlimmek;
      int        sqlimmecnt = xsql.sqlimmecnt;
      String     sqlimmeret = xsql.sqlimmeret;
      Exception eWas = null;
      try {
        // pri nacitani formulare jen pokud lze plnit nektere z poli fkAddInto
        boolean canLoad = !frm.formLoading;
        // When the form is not loading canLoad is already true and the loop does not run.
        for (int i = 0; i < nFkAddInto && !canLoad; i ++) canLoad = frm.relatedCanLoad(sFkAddInto[i]);
        if (canLoad) {
          if (resultSetString != null) {
            xsql.SqlImmeSetBatchResult(resultSetString);
          }
          else {
            // Asks for 1 + nFkAddInto columns: the key itself plus one per target control.
            xsql.SqlImme(replaceMetaSymbols(fkQ, false), 1 + nFkAddInto);
            xsql.ixsaRex().silent = false;
          }
          if (!xsql.result()) {
            if (!silent) Utils.okBox(cUniEval.resources.get("Texts|stderr|nofkey") + " [" + getName() + "]", cUniEval.resources.get("Texts|base|error"));
            result = false;
          }
          else if (nFkAddInto != 0) { 
            // Skips the key column, so the following values land in fkAddInto order. For example,
            // fkAddList "name,city" with fkAddInto "eName,eCity" fills eName then eCity.
            xsql.SqlImmeNext();
            for (int i = 0; i < nFkAddInto; i ++) {
              cControl ctrl = frm.getControl(sFkAddInto[i]);
              String value = xsql.SqlImmeNext();
              // While the form loads, only controls allowed by relatedCanLoad are overwritten.
              if (!frm.formLoading || frm.relatedCanLoad(sFkAddInto[i])) {
                ctrl.setText(value);
              }
            }
          }
        }
      }
      catch (Exception e) {
        eWas = e;
        if (!silent) cApplet.handleException(e);
      }
      finally {
        if (resultSetString == null) {
          xsql.ixsaRex().silent = false;
          xsql.sqlimmepos = sqlimmepos;
          xsql.sqlimmej = sqlimmej;
          xsql.sqlimmek = sqlimmek;
          xsql.sqlimmecnt = sqlimmecnt;
          xsql.sqlimmeret = sqlimmeret;
        }
        // Any exception during the lookup makes the result false.
        if (eWas != null) return false;
        return result;
      }
    }
    else {
      // nastaveni poli propojene tabulky na prazdny retezec
      if (sFkAddInto != null) {
        // A failure while clearing, such as a missing control, is ignored.
        try {
          for (int i = 0; i < nFkAddInto; i ++) {
            if (!frm.formLoading || frm.relatedCanLoad(sFkAddInto[i])) {
              frm.getControl(sFkAddInto[i]).setText("");
            }
          }
        }
        catch (Exception e) { }
      }
    }
    return result;
  }

  /**
   * Only cEdit fields get the relation item, and only when they are editable and have a relation,
   * options, or type 'D'.
   */
  static void addRelMenu(JPopupMenu contextMenu, boolean editable, JTextField edit)
  {
    if (!(edit instanceof cEdit)) return;
    cEdit e = (cEdit)edit;
    if (editable && (!Utils.nullStr(e.related) || !Utils.nullStr(e.selectFrom) || e.type == 'D')) {
      contextMenu.add(new ColMenu("rel", "<html><b>Otevřít seznam...", e));
      contextMenu.add(new JSeparator());
    }
  }


  /**
   * Paste is offered only for editable, enabled fields, while copy is always offered.
   */
  public static void buildEditMenu(MouseEvent e, JTextField edit)
  {
    JPopupMenu contextMenu = new JPopupMenu();
    boolean editable = edit.isEditable() && edit.isEnabled();
    contextMenu.add(new JMenuItem("<html>Zpět"));
    contextMenu.add(new JSeparator());
    addRelMenu(contextMenu, editable, edit);
    // Kopírovací menu
    contextMenu.add(new ColMenu("cp", "<html>Kopírovat", edit));
    if (editable) contextMenu.add(new ColMenu("paste", "<html>Vložit", edit));

    Point p = new Point(e.getX(), e.getY());
    MainFrame.frame();
    // The menu opens at the mouse position relative to the field.
    contextMenu.show(edit, p.x, p.y);
  }

  // nacte nabidku z dotazu; pri twoColumns je druhy sloupec hodnota dat
  public void setSelectOptions(String query, boolean twoColumns)
  {
    // Rows are joined with '~' and then tokenised again by setSelectOptions(String,String).
    StrBuffer selectBuf = new StrBuffer();
    StrBuffer valueBuf = new StrBuffer();
    IxsaRexSql xsql = cUniEval.sql();
    xsql.SqlImmeRows(query, twoColumns ? 2 : 1, -1);
    boolean notFirst = false;
    if (twoColumns) {
      while (xsql.result()) {
        if (notFirst) {
          selectBuf.append("~");
          valueBuf.append("~");
        }
        else notFirst = true;
        selectBuf.append(xsql.SqlImmeNext());
        valueBuf.append(xsql.SqlImmeNext());
        xsql.fetchNext();
      }
    }
    else {
      while (xsql.result()) {
        if (notFirst) selectBuf.append("~");
        else notFirst = true;
        selectBuf.append(xsql.SqlImmeNext());
        xsql.fetchNext();
      }
    }
    setSelectOptions(selectBuf.toString(), twoColumns ? valueBuf.toString() : null);
  }

  /**
   * A popup that holds a JList in a scroll pane instead of menu items. add() collects strings into
   * data, matchData is the filtered view, and listData reads matchData, so swapping the filter
   * shows after updateUI.
   */
  class ListPopupMenu extends javax.swing.JPopupMenu
  {
       private static final long serialVersionUID = 1L;
        
    JList panelMenus = null;
    private javax.swing.JScrollPane scroll = null;
    Vector data = new Vector();
    Vector matchData = data;
    javax.swing.ListModel listData;
    {
      listData = new javax.swing.AbstractListModel() {
            public int getSize() { return matchData.size(); }
            public Object getElementAt(int i) { return matchData.get(i); }
      };
    }
    String currentMatch;
    String appendDelimiter;
    cEdit edit;

    void updateMatch()
    {
      String txt = getTextDirect();
      // The comparison is by reference, so the list is refiltered unless the very same String
      // object comes back.
      if (currentMatch == txt) return;
      currentMatch = txt;
      if (cApplet.nullStr(txt)) matchData = data;
      else {
        int sz = data.size();
        matchData = new Vector();
        txt = txt.toUpperCase();
        for (int i = 0; i < sz; i ++) {
          String el = (String)data.get(i);
          // Case-insensitive substring match: with {"Apple","Grape"}, "ap" keeps both and "pp"
          // keeps only Apple.
          if (el.toUpperCase().indexOf(txt) != -1) matchData.add(el);
        }
      }
      // Keeps the selection inside the shorter list by moving it to the last match.
      if (panelMenus.getSelectedIndex() >= matchData.size()) panelMenus.setSelectedIndex(matchData.size() - 1);
      panelMenus.updateUI();
    }

    public ListPopupMenu(cEdit owner, String appendDelimiter)
    {
      this.edit = owner;
      this.appendDelimiter = appendDelimiter;
      scroll = new javax.swing.JScrollPane();
      panelMenus = new JList();
      panelMenus.setLayout(new GridLayout(0, 1));
      scroll.setViewportView(panelMenus);
      scroll.setBorder(null);
      super.add(scroll);
      currentMatch = edit.getText();
      panelMenus.addMouseListener(new Mouse());
      panelMenus.addKeyListener(new Kbd());
      // Focus traversal keys are disabled so Tab does not move focus out of the list.
      panelMenus.setFocusTraversalKeysEnabled(false);
      scroll.setFocusTraversalKeysEnabled(false);
      this.setFocusTraversalKeysEnabled(false);
    }
    
    public void show(Component invoker, int x, int y)
    {
      pack();
      java.awt.GraphicsConfiguration gc = cApplet.instance().getGraphicsConfiguration();
      // Caps the height at the screen height minus the top and bottom insets and 4 pixels.
      scroll.setMaximumSize(new Dimension(
          scroll.getMaximumSize().width,
          getToolkit().getScreenSize().height -
          getToolkit().getScreenInsets(gc).top -
          getToolkit().getScreenInsets(gc).bottom - 4
      ));
      panelMenus.setModel(listData);
      int add = 0;
      // When the list is taller than that cap, the width grows by the scrollbar width plus 4
      // pixels.
      if (scroll.getMaximumSize().height < panelMenus.getPreferredSize().height) {
        add = scroll.getVerticalScrollBar().getPreferredSize().width + 4;
      }
      panelMenus.updateUI();
      panelMenus.validate();
      scroll.setPreferredSize(new Dimension(
                      panelMenus.getPreferredSize().width + add,
                      panelMenus.getPreferredSize().height));
      if (data.size() > 0) panelMenus.setSelectedIndex(0);
      super.show(invoker, x, y);
      panelMenus.requestFocus();
      panelMenus.repaint();
      scroll.repaint();
    }
    
    /**
     * Stores only the string and returns null, so callers must not use the returned item.
     */
    public JMenuItem add(String s)
    {
      data.add(s);
      return null;
    }
    public void addSeparator()
    {
      // A separator is stored as an empty entry.
      data.add("");
    }
    
    /**
     * With a delimiter the pick is appended to the existing text; otherwise it replaces the text.
     * The field is marked modified, the list hides, focus returns, and then the form's uniEval
     * runs setForm, postPaste and endAction in that order.
     */
    public void clickMenu()
    {
      String txt = (String)panelMenus.getSelectedValue();
      if (txt != null && edit.isEditable() && edit.isEnabled()) {
        if (appendDelimiter != null) edit.setText(cApplet.strcat(edit.getText(), appendDelimiter, txt));
        else edit.setText(txt);
        edit._modify = true;
        cForm.modify(edit);
        setVisible(false);
        FocusHandler.doSetFocus(edit);
        cForm frm = cUniEval.getForm(edit);
        if (frm == null) frm = edit.ownerForm;
        if (frm != null && frm.uniEval != null) {
          frm.uniEval.setForm(frm);
          frm.uniEval.postPaste(frm, edit);
          frm.uniEval.endAction();
        }
      }
      else setVisible(false);
    }

    class Mouse extends MouseAdapter
    {
      public void mouseReleased(MouseEvent e)
      {
        clickMenu();
      }
    }
    
    class Kbd extends KeyAdapter
    {
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) clickMenu();
      }
    }


    
  }

  /**
   * Dispatches on tag: "cp" copies, "paste" pastes, and "rel" opens the relation; any other tag
   * does nothing.
   */
  static class ColMenu extends javax.swing.JMenuItem implements java.awt.event.ActionListener
  {
    String tag;
    JTextField edit;

    public ColMenu(String tag, String text, JTextField edit)
    {
      super(text);
      this.edit = edit;
      this.tag = tag;
      addActionListener(this);
    }
    public void actionPerformed(java.awt.event.ActionEvent event)
    {
      if (tag.equals("cp")) {
        java.awt.datatransfer.Clipboard cb = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
        cb.setContents(new java.awt.datatransfer.StringSelection(edit.getText()), null);
      }
      else if (tag.equals("paste")) {
        if (edit.isEditable() && edit.isEnabled()) {
          try {
             Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
             if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
               String  text = (String) t.getTransferData(DataFlavor.stringFlavor);
               // Browse search fields handle pasting themselves; other fields take the text as is
               // and, if they are cEdit, are marked modified.
               if (edit instanceof cBrowseSearch.EF) ((cBrowseSearch.EF)edit).paste(text);
               else {
                 edit.setText(text);
                 if (edit instanceof cEdit) ((cEdit)edit).modify();
               }
             }
          }
          catch (Exception e) { System.out.println(e); }
        }
      }
      else if (tag.equals("rel")) {
        // Deferred with invokeLater so the menu closes before the relation opens.
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {
            MainFrame.frame();
            MainFrame.openRelation((cEdit)edit);
          }
        });
      }
    }

  }

  /**
   * One cache entry of relatedSelects, holding the lists that setRelationItems needs.
   */
  protected static class RS {
    public String selectFrom;
    public String[] selectValues;
    public String[] dataValues;
  }

  /**
   * Applies the length limit by cutting inserted text, then uppercases the result if enabled.
   */
  static class MDoc
      extends PlainDocument
  {
    protected int limit;
    protected boolean toUppercase = false;
    cEdit E;

    /**
     * For example, with limit 5: at length 3, inserting "abcd" keeps "ab", and at length 5 nothing
     * is kept. A limit of 0, or a numeric field, passes text through unchanged.
     */
    public String chkStr(String str)
    {
      if (limit == 0 || E.type == 'N') return str;
      int len = getLength();
      if (len >= limit) return "";
      if (len + str.length() <= limit) return str;
      return str.substring(0, limit - len);
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
      // Null inserts are ignored.
      if (str == null) return;
      str = chkStr(str);
      if (toUppercase) str = str.toUpperCase();
      super.insertString(offs, str, a);
    }
  }

  // ovladani otevreneho seznamu z klavesnice
  protected boolean privateProcessKey(KeyEvent e)
  {
    // spKey covers arrows, Enter, Escape and F1 to F12. The method returns it only while a list is
    // open, and returns false otherwise.
    int kcd = e.getKeyCode();
    boolean spKey = (kcd == KeyEvent.VK_UP || kcd == KeyEvent.VK_DOWN
                  || kcd == KeyEvent.VK_ENTER || kcd == KeyEvent.VK_ESCAPE
                  || (kcd >= KeyEvent.VK_F1 && kcd <= KeyEvent.VK_F12));
    if (openPopup != null) {
      if (e.getID() == KeyEvent.KEY_PRESSED) {
        if (kcd == KeyEvent.VK_UP || kcd == KeyEvent.VK_DOWN) {
          boolean down = (kcd == KeyEvent.VK_DOWN);
          int maxInd = openPopup.matchData.size();
          int ind = openPopup.panelMenus.getSelectedIndex();
          // Arrow keys wrap around: with 3 matches, Down from index 2 goes to 0 and Up from 0 goes
          // to 2.
          if (down) {
            ind ++;
            if (ind >= maxInd) ind = 0;
          }
          else {
            ind --;
            if (ind < 0) ind = maxInd - 1;
          }
          openPopup.panelMenus.setSelectedIndex(ind);
        }
        else if (kcd == KeyEvent.VK_ENTER) {
          openPopup.clickMenu();
        }
        else if (kcd == KeyEvent.VK_ESCAPE) {
          cancelPopup();
        }
      }
      else if (e.getID() == KeyEvent.KEY_RELEASED) {
        // Other keys refilter on release, after the character has reached the field.
        if (!spKey) openPopup.updateMatch();
      }
      return spKey;
    }
    return false;
  }
}
