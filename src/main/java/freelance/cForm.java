/*
 * Implements a Swing internal form whose controls are filled, cleared, validated and saved through
 * an optional script evaluator (uniEval) and a configurable save command. Most operations walk
 * every child control with a small action object: clearing to defaults, collecting
 * "\007"-separated save strings, or exporting and importing a text resource. Each call into
 * uniEval is framed by setForm(this) before and endAction() after. Menu messages reach uniEval
 * first and fall back to the form's own handling, with a separate path for browse-grid commands.
 * The form-level modified flag is set by the static modify hook and cleared after every load and
 * successful save.
 */
package freelance;

import ixsarex.IxsaRex;
import ixsarex.IxsaRexSql;
import ixsarex.Resource;

import freelance.plus.transfers.DataTransfers;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;

import galmetro.Control;
import galmetro.FocusHandler;
import galmetro.Form;
import galmetro.MainFrame;

public class cForm extends Form implements DataTransfers.WCM_AttachmentHost, DataTransfers.Drop {
  
  /**
   * Static, so one setting is shared by every form in the application.
   */
  public static boolean noCloseOnEnter = false;
  public static void setNoCloseOnEnter(boolean b) {noCloseOnEnter = b;}
  public boolean singleInstance;
  public cUniEval uniEval; // if any
  protected String saveCommand;
  public String srcApp;
  protected cApplet applet;
  public int stdHeaderSize = 0;
  public boolean checkModifyOnCancel = true;
  public boolean oneInstance;
  protected boolean loaded;
  public boolean formLoading;
  public boolean formNewing;
  /**
   * Static and shared by all forms. save() resets it to true. If anything sets it to false while
   * controls are being collected, the current save walk stops at that control and the flag is set
   * back to true.
   */
  public static boolean savingOk = true;
  
  /**
   * Holds the result of the last createSaveString or save2String call, or null when that walk
   * reported failure.
   */
  public String saveString;
  public String extraSaveString;
  
  public cForm(String name) {
    super(name);
    applet = cApplet.instance();
    srcApp = cApplet.APP;
  }
  /**
   * save() recognises the "javaclass:" prefix and sends the remaining text as the Class parameter
   * of a "java" request.
   */
  public void setJavaSaver(String saveClass) {
    saveCommand = "javaclass:" + saveClass;
  }
  
  public cControl getControl(String name) {
    Component c = getComponent(name);
    return c instanceof cControl ? (cControl) c : null;
  }
  public String getText(String name) {
    cControl c = getControl(name); 
    return c != null ? c.getText() : null;
  }
  public void setText(String name, String text) {
    cControl c = getControl(name); 
    if (c != null) c.setText(text);
  }
  /**
   * Unlike getText, the component is cast to cControl without an instanceof check.
   */
  public String getComponentText(String name) {
    cControl c = (cControl) getComponent(name);
    return c != null ? c.getText() : null;
  }
  public void setComponentText(String name, String text) {
    cControl c = (cControl) getComponent(name);
    if (c != null) c.setText(text);
  }
  /**
   * Resets each control to its initial state. Edits receive their default value with meta symbols
   * expanded and bypass setText. Check boxes with a default go through setText. Edits flagged
   * validateDefValue are remembered so clearForm can validate them once the whole walk is
   * finished.
   */
  class ClearAction extends controlAction {
    ArrayList onVal = new ArrayList(); // validatedefvalues
    public boolean onAction(cControl c) {
      if (c instanceof cEdit) {
        cEdit e = (cEdit) c;
        c.setTextDirect(e.defvalue != null ? replaceMetaSymbols(e.defvalue, false) : null);
        if (e.validateDefValue) onVal.add(e);
      } else if (c instanceof cBrowse) {
        ((cBrowse) c).clear();
      } else if (c instanceof cCheckBox) {
        cCheckBox cb = (cCheckBox) c;
        if (cb.defvalue != null) cb.setText(cb.defvalue);
        else c.setTextDirect(null);
      } else c.setTextDirect(null);
      // The reset values must not count as user edits.
      c.clearModify();
      return true;
    }
  }
  public void clearForm() {
    ClearAction ca;
    cUniEval.allChildren(this, ca = new ClearAction());
    for (int i = 0, is = ca.onVal.size(); i < is; i++) {
      cEdit c = (cEdit) ca.onVal.get(i);
      // The edit is marked modified first because controlValidate returns early for unmodified
      // controls without calling onValidate or the evaluators.
      c.modify();
      controlValidate(c);
    }
  }
  /**
   * Replaces every "::(name,default)" marker with a value. "this.ctl" takes the text of control
   * ctl, and "this.brw.col" takes the named column of browse brw. Plain "value" takes the text of
   * the focused control, and any other name is looked up as a control. The default applies when
   * the value is empty. Example: "id=::(this.code,0)" with an empty control code becomes "id=0".
   * If a closing parenthesis is missing, the partly replaced string is returned. Any exception
   * returns "".
   */
  public String replaceMetaSymbols(String s, boolean forWeb) {
    s = cApplet.replacePublicMetaSymbols(s);
    if (cApplet.nullStr(s)) return "";
    int start = s.indexOf("::(", 0);
    int end;
    String value = "    ";
    try {
      while(start >= 0) {
        end = s.indexOf(")", start);
        if (end == -1) return s;
        String defaultValue = "";
        String boundTo = s.substring(start + 3, end);
        int defaultStart = boundTo.indexOf(",", 0);
        if (defaultStart != -1) {
          defaultValue = boundTo.substring(defaultStart + 1, boundTo.length());
          boundTo = boundTo.substring(0, defaultStart);
        }
        if (boundTo != null && boundTo.startsWith("this.")) {
          cForm form = this;
          // Searching from index 5 skips the "this." prefix, so a second dot separates a browse
          // name from a column name.
          int subIdx = boundTo.indexOf('.', 5);
          value = null;
          if (subIdx > 0) {
            cControl c = form.getControl(boundTo.substring(5, subIdx));
            if (c instanceof cBrowse) value = ((cBrowse) c).getNamedColText(boundTo.substring(subIdx + 1, boundTo.length()));
          } else {
            cControl c = form.getControl(boundTo.substring(5, boundTo.length()));
            if (c != null) value = c.getText();
          }  
          if (cApplet.nullStr(value)) value = defaultValue;
          if (forWeb) value = IxsaRex.string2WEB(value);
          s = s.substring(0, start) + value + s.substring(end + 1, s.length());
        } else if (boundTo != null) {
          Component c = getFocusOwner();
          Control ownerControl = c instanceof Control ? (Control) c : null;
          if (boundTo.equals("value")) value = ownerControl != null ? ownerControl.getText() : "";
          else value = getControl(boundTo) != null ? getControl(boundTo).getText() : null;
          if (cApplet.nullStr(value)) value = defaultValue;
          if (forWeb) value = IxsaRex.string2WEB(value);
          s = s.substring(0, start) + value + s.substring(end + 1, s.length());
        } else value = "    ";
        // The search resumes after the inserted value, so markers that appear inside a substituted
        // value are not expanded again.
        start = s.indexOf("::(", start + value.length());
      }  
      return s;
    } catch(Exception e) {
      return "";
    }
  }
  /**
   * Returns c itself or its nearest cControl ancestor, or null if there is none.
   */
  public Component getCC(Component c) {
    while(c != null) {
      if (c instanceof cControl) break;
      c = c.getParent();
    }
    return c;
  }
  public boolean checkModifyAndSave(String controlName) {
    // An empty named control forces the modified flag, so the save still runs even when nothing
    // was edited.
    if (cApplet.nullStr(getControl(controlName).getText())) _modify = true;
    return checkModifyAndSave();
  }
  /**
   * Returns true without saving when nothing is modified. After a successful save, it reloads the
   * form through refresh.
   */
  public boolean checkModifyAndSave() {
    if (!modified()) return true;
    if (!save()) return false;
    refresh();
    return true;
  }
  public void onMenu(cMenu msg) {
    boolean done = false;
    if (uniEval != null) {
      // The evaluator is bound to this form only when it is free, that is, when it has no form or
      // browse. It is released afterwards only in that case.
      boolean un = (uniEval.form == null && uniEval.browse == null);
      if (un) uniEval.setForm(this);
      done = uniEval.onMenu(msg);
      if (un) uniEval.endAction();
      if (done) return;
    }
    switch(msg.menuId) {
      case cApplet.MSG_RELATED:
        Component c = getFocusOwner();
        // When focus is inside a control's child component, getCC climbs up to the owning
        // cControl.
        if (c instanceof cControl) MainFrame.openRelation((cControl) c);
        else if ((c = getCC(c)) != null) MainFrame.openRelation((cControl) c);
        break;  
      case cApplet.MSG_OK: 
        close(true);
        break;
      case cApplet.MSG_CANCEL: 
        close(false);
        break;
      case cApplet.MSG_NEWDOC: 
        clear();
        break;
      case cApplet.MSG_SAVE:
        if (save()) refresh();
        break;
      case cApplet.MSG_REFRESH:
        refresh();
        break;
    }
  }
  public void setCheckModifyOnCancel(boolean b) { // default is true
    checkModifyOnCancel = b;
  }
  public boolean close() {
    return close(false);
  }
  /**
   * With unsaved changes and prompting enabled, the user chooses between save, discard and cancel.
   * A result of -1 or 2 aborts the close, 0 switches to saving, and any other result closes
   * without saving.
   */
  public boolean close(boolean saveFirst) {
    if (!saveFirst && modified() && checkModifyOnCancel) {
      int y = cApplet.yesNoCancel("stdconfirm|save");
      if (y == -1 || y == 2) return false;
      saveFirst = y == 0;
    }
    if (saveFirst) {
      // Before saving, changedUpdate(null) is sent to a pending cEdit paste target. When not
      // saving, the paste target is dropped.
      if (pasteTarget != null && pasteTarget instanceof cEdit) ((cEdit) pasteTarget).changedUpdate(null);
    } else pasteTarget = null;
    if (saveFirst) if (!save()) return false;
    return super.close();
  }
  /**
   * Reconnects first if the database must be reset on save. It then lets the evaluator prepare and
   * sets loaded to false, so the following load does not run clearForm first.
   */
  public void refresh() {
    IxsaRexSql sql = cUniEval.sql();
    if (sql.db_resetOnSave) sql.reconn();
    if (uniEval != null) {
      uniEval.setForm(this);
      uniEval.onPrepareRefresh();
      uniEval.endAction();
    }
    loaded = false;
    load();
  }
  boolean _modify;
  public boolean modified() {return _modify;}
  public void clearModify() {
    cUniEval.allChildren(this, new ClearModAction());
    _modify = false;
  }
  public void load() {
    loadForm(true);
  }
  public void clear() {
    loadForm(false);
    // Resetting loaded means the next load() fills the form without calling clearForm first.
    loaded = false;
  }
  /**
   * clearForm runs when creating a new record or when the form was already loaded. While the
   * evaluator's onLoad or onNew runs, formLoading or formNewing is true so script code can tell
   * the two apart. Focus moves to the first control if nothing enabled has focus. clearModify runs
   * last, so values set during loading are not treated as edits.
   */
  public void loadForm(boolean load) {
    if (loaded || !load) clearForm();
    loaded = true;
    if (uniEval != null) {
      uniEval.setForm(this);
      if (load) {
        formLoading = true;
        uniEval.onLoad();
        formLoading = false;
      } else {
        formNewing = true;
        uniEval.onNew();
        formNewing = false;
      }
      uniEval.endAction();
      Component c = FocusHandler.getFocus(this);
      if (c == null || !c.isEnabled()) FocusHandler.focusFirstIn(this);
    }
    clearModify();
  }
  class EnAction extends cAction {
    boolean enab;
    public boolean onAction(Control c) {
      ((Component) c).setEnabled(enab);
      return true;
    }
  }
  public void enableAll(boolean b) {
    EnAction action = new EnAction(); action.enab = b; cUniEval.allChildren(this, action);
  }
  protected boolean relatedCanLoad(String relatedObject) {
    return true;
  }
  public void setFocus() {
    MainFrame.frame().select(this);
  }
  public String getHelp() {
    return "index";
  }
  /**
   * Buttons always pass. The not-null check runs even on unmodified controls, but an unmodified
   * cControl returns before onValidate and both evaluators run. For other controls, the global
   * evaluator runs first and then the form's own. On success, the control's modified flag is
   * cleared so it is not validated again.
   */
  public boolean controlValidate(Control c) {
    if (c instanceof JButton) return true;
    cControl cc = c instanceof cControl ? (cControl) c : null;
    if (cc != null) {
      if (cc.isNotNull()) {
        if (cApplet.nullStr(cc.getText())) {
          cApplet.okBox(cApplet.resources.get("Texts|stderr|notnull") + " [" + cc.self().getName() + "]", cApplet.resources.get("Texts|base|error"));
          FocusHandler.doSetFocus(c.self());
          return false;
        }
      }
      if (!cc.modified()) return true;
      if (!cc.onValidate()) {
        FocusHandler.doSetFocus(c.self());
        return false;
      }
    }
    if (cApplet.uniEval != null) {
      if (!cApplet.uniEval.evalFormItem(c)) return false;
    }
    if (uniEval != null) {
      if (!uniEval.evalFormItem(c)) return false;
    }
    if (cc != null) cc.clearModify();
    return true;
  }
  /**
   * Validation of a grid table is redirected to the cBrowse found two parents up. Any other
   * component passes.
   */
  public boolean componentValidate(Component c) {
    if (c instanceof JTable) {
      Container p = c.getParent().getParent();
      if (p instanceof cBrowse) return controlValidate((cBrowse) p);
    }
    return true;
  }
  /**
   * Validates each control and appends its non-empty save string after a "\007" separator. Returns
   * false when validation fails, after moving focus to the failing control. Also returns false
   * when savingOk was cleared during the step.
   */
  class SaveAction extends controlAction {
    StrBuffer data = new StrBuffer();
    public boolean onAction(cControl c) {
      if (controlValidate(c)) {
        String s = c.getSaveString();
        if (s != null && s.length() > 0) data.insert(data.length(), "\007" + s);
        if (!savingOk) {
          savingOk = true;
          return false;
        } else return true;
      }
      FocusHandler.doSetFocus(c.self());
      return false;
    }
  }
  /**
   * When an evaluator exists and allows saving with no save command set, the collected save string
   * goes to onCustomSave. If the evaluator refuses, saving fails. Without a save command, the form
   * reports success without sending anything. Otherwise the string is sent through the shared
   * requester, which is locked for the request and unlocked on both outcomes. onSaveOk runs only
   * when the request succeeded.
   */
  public boolean save() {
    savingOk = true;
    if (!FocusHandler.validate(this)) return false;
    if (uniEval != null) {
      uniEval.setForm(this);
      if (uniEval.sql == null) cApplet.instance().reconnectApp();
      boolean saveAllowed = uniEval.canSave();
      if (saveAllowed && cApplet.nullStr(saveCommand)) {
        boolean ret = true;
        // A null save string means some control failed to validate, so the custom save is skipped
        // and reported as failed.
        if (createSaveString() != null) ret = uniEval.onCustomSave();
        else ret = false;
        uniEval.endAction();
        if (ret) clearModify();
        return ret;
      } else uniEval.endAction();
      if (!saveAllowed) return false;
    }
    if (cApplet.nullStr(saveCommand)) return true;
    IxsaRex requester = applet.getSharedRequester();
    String fldata = createSaveString();
    if (cApplet.nullStr(fldata)) return false;
    requester.lock(this);
    String command = cApplet.defStr(saveCommand);
    if (command.equals("<xmodule>")) {
      String nm = getName();
      int idx = nm.lastIndexOf("/");
      // Rewrites the form name's folder part. For example, "sales/order" becomes
      // "../sales/../x/wfox/order". A name without a slash is used unchanged.
      if (idx != -1) nm = "../" + nm.substring(0, idx + 1) + "../x/wfox/" + nm.substring(idx + 1, nm.length());
      requester.ixsarexNoCompressed(srcApp, "x", "Name=wfo\007wfx=" + nm + "\007FnId=2049" + fldata);
    } else if (command.startsWith("javaclass:")) {
      // Ten is the length of the "javaclass:" prefix, so only the class name is sent.
      requester.ixsarexNoCompressed(srcApp, "java", "\007Class=" + command.substring(10, command.length()) + "\007" + fldata);
    } else requester.ixsarexNoCompressed(srcApp, replaceMetaSymbols(saveCommand, false), fldata);
    if (requester.ok()) {
      requester.unlock();
      if (uniEval != null) {
        uniEval.setForm(this);
        uniEval.onSaveOk(requester);
        uniEval.endAction();
      }
      clearModify();
      return true;
    }
    requester.unlock();
    return false;
  }
  public String createSaveString() {
    SaveAction a = new SaveAction();
    saveString = cUniEval.allChildren(this, a) ? a.data.toString() : null;
    return saveString;
  }
  public String createExtraSaveString() {
    // With no extra panel this returns "" rather than null. Only the extra panel's controls are
    // collected.
    if (extraPanel == null) return "";
    SaveAction a = new SaveAction();
    extraSaveString = cUniEval.allChildren(extraPanel, a) ? a.data.toString() : null;
    return extraSaveString;
  }
  /**
   * Makes the toolbar's key maps the form's maps, with the form's previous maps as their parents.
   * Toolbar bindings therefore win and the form's own bindings remain as fallback. The extra panel
   * shares the same maps.
   */
  public void setToolbar(JToolBar bar) {
    toolbar = bar;
    if (toolbar != null) {
      InputMap inputMap = toolbar.getInputMap();
      ActionMap actionMap = toolbar.getActionMap();
      inputMap.setParent(getInputMap());
      actionMap.setParent(getActionMap());
      setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, inputMap);
      setActionMap(actionMap);
      if (extraPanel != null) {
        extraPanel.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, inputMap);
        extraPanel.setActionMap(actionMap);
      }
    }
  }
  public void resetToolbar(JToolBar bar) {
    if (toolbar != null) {
      InputMap inputMap = toolbar.getInputMap();
      ActionMap actionMap = toolbar.getActionMap();
      // Detaching the parents keeps the old toolbar from pulling the form's previous maps into the
      // next chain.
      inputMap.setParent(null);
      actionMap.setParent(null);
    }
    activateToolbar(bar);
  }
  /**
   * Stacks the second toolbar's maps above the first toolbar's. A primary toolbar must already be
   * set, because its maps are read without a check.
   */
  public void activateToolbar2(JToolBar bar2) {
    toolbar2 = bar2;
    if (toolbar2 != null) {
      InputMap inputMap = toolbar2.getInputMap();
      ActionMap actionMap = toolbar2.getActionMap();
      inputMap.setParent(toolbar.getInputMap());
      actionMap.setParent(toolbar.getActionMap());
      setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, inputMap);
      setActionMap(actionMap);
      MainFrame.frame().setToolbar(toolbar, toolbar2);
    }
  }
  public void activateToolbar(JToolBar bar) {
    setToolbar(bar);
    MainFrame.frame().setToolbar(toolbar, toolbar2);
  }
  public void setToolbar(String tb) {
    setToolbar(cApplet.instance().createToolBar(tb));
  }
  
  /**
   * Marks the form containing the control as modified. A cEdit that sits outside any form falls
   * back to its ownerForm. Always returns true.
   */
  public static boolean modify(cControl control) {
    cForm f = cUniEval.getForm(control.self());
    if (f != null) f._modify = true;
    else if (control instanceof cEdit) {
      cEdit e = (cEdit) control;
      if (e.ownerForm != null) e.ownerForm._modify = true;
    }
    return true;
  }
  public static cForm iCreate(String evalName) {return iCreate("", null, evalName);} 
  /**
   * Builds a script-driven form around an HTML pane wrapped in a scroll pane named "__IFORM__".
   * The pane is taken from HtmlPane's static createdHtmlPane, so it must be read right after
   * createHtmlPane. Closing never prompts about changes. With an evaluator name, the evaluator is
   * created, shown tab 0 and then cleared via clear(), which runs onNew, before the form is
   * registered and maximized.
   */
  public static cForm iCreate(String name, String html, String evalName) {
    cApplet ap = cApplet.instance();
    cForm ret = new cForm(name);
    JScrollPane scrollPane = HtmlPane.createHtmlPane();
    scrollPane.setName("__IFORM__");
    ret.htmlPane = HtmlPane.createdHtmlPane;
    HtmlPane.createdHtmlPane.setText(cApplet.defStr(html));
    ret.setContentPane(scrollPane);
    ret.checkModifyOnCancel = false;
    if (evalName != null) {
      cUniEval eval = ret.uniEval = cUniEval.loadUniEval(evalName);
      eval.setForm(ret);
      eval.onCreate(ret.getName());
      eval.onShowTab(0);
      eval.endAction();
      ret.clear();
    }
    ap.addForm(ret);
    ret.maximize();
    return ret;
  }
  /**
   * Replaces the HTML and reruns the evaluator's onNew with formNewing set. Returns false when the
   * form was not built with an HTML pane.
   */
  public static boolean iUpdate(cForm scriptForm, String html) {
    if (scriptForm.htmlPane != null) {
      scriptForm.htmlPane.setText(html);
      cUniEval eval;
      if ((eval = scriptForm.uniEval) != null) {
        eval.setForm(scriptForm);
        scriptForm.formNewing = true;
        eval.onNew();
        scriptForm.formNewing = false;
        eval.endAction();
      }
      return true;
    }
    return false;
  }
  private HtmlPane htmlPane;
  private Extra extraPanel;
  public String WCM_getBINDS() { return uniEval != null ? uniEval.WCM_getBINDS() : null;}
  public boolean drop(DataTransfers.cDropTarget dt) { return uniEval != null ? uniEval.drop(dt) : false;}
  public void acceptDrop() { DataTransfers.regDrop(this, this); }
  
  /**
   * Lists the messages that need the focused control validated first when a browse is passed
   * explicitly. MSG_DETAIL is not included.
   */
  public boolean isBrowseMsg(cMenu msg) {
    return (
      msg.menuId == cApplet.MSG_NEW || msg.menuId == cApplet.MSG_COPYROW || msg.menuId == cApplet.MSG_DELETE || 
      msg.menuId == cApplet.MSG_FIND || msg.menuId == cApplet.MSG_REPLACE || msg.menuId == cApplet.MSG_PRINT || 
      msg.menuId == cApplet.MSG_IMPORTDATA || msg.menuId == BRWMSG_SETVALUE || msg.menuId == BRWMSG_PICKVALUE
    );
  }
  public boolean handleBrowseMenu(cMenu msg) {
    return handleBrowseMenu(msg, null);
  }
  public static cBrowse getFocusedBrowse(Component c) {
    if (c == null) return null;
    if (c instanceof cBrowse) return (cBrowse) c;
    if (c instanceof cBrowse.JT) return ((cBrowse.JT) c).brw;
    return null;
  }
  public static final int BRWMSG_SETVALUE = 104;
  public static final int BRWMSG_PICKVALUE = 105;
  /**
   * Without an explicit browse, the target is the focused cBrowse or the browse behind its table,
   * and the method returns false if there is none. Returns true when the message was consumed, so
   * the caller skips its own handling.
   */
  public boolean handleBrowseMenu(cMenu msg, cBrowse browse) {
    Component c = getFocusOwner();
    if (browse == null) {
      browse = getFocusedBrowse(c);
      if (browse == null) return false;
    } else {
      // When a browse is given but focus is elsewhere, the focused control is validated first for
      // the listed browse messages. MSG_DETAIL is not among them.
      if ((c != browse && c != browse.getTable()) && isBrowseMsg(msg) && !FocusHandler.validate(this)) return false;
    }
    switch(msg.menuId)  {
      case cApplet.MSG_NEW:
        if (browse.addRow()) browse.editColumn();
        break;
      case cApplet.MSG_COPYROW:
        browse.copyRow();
        break;
      case cApplet.MSG_DELETE:
        browse.deleteRow(-1);
        break;
      case cApplet.MSG_FIND:
        browse.find(browse.colCurrent());
        break;
      case cApplet.MSG_PRINT:
        browse.print(cApplet.defStr(msg.getVariant()));
        break;
      case cApplet.MSG_REPLACE:
        browse.replace();
        break;
      case cApplet.MSG_DETAIL:
        if (browse.model.formSpec != null) {
          // The form spec is split on ";". A first token of "pf" selects openPF, and any other
          // value selects openWFX. The next three tokens are passed as arguments, as in
          // "pf;a;b;c".
          String[] spec = cApplet.strTokenize(browse.model.formSpec, ";");
          if (spec[0].equals("pf")) browse.openPF(spec[1], spec[2], spec[3]);
          else browse.openWFX(spec[1], spec[2], spec[3]);
        }
        break;
      case cApplet.MSG_IMPORTDATA:
        browse.importData(cApplet.defStr(msg.getVariant()));
        break;
      // Consumed with no action, so the message is not passed on.
      case BRWMSG_SETVALUE:
        break;
      case BRWMSG_PICKVALUE:
        browse.filterColumnByValue(browse.colCurrent(), msg.getVariant());
        break;
      default:
        return false;
    }
    return true;
  }
  /**
   * Side panel that belongs to a form. While the form is active, it is registered as the
   * application's mutable panel, and the navigation divider is widened to at least navWidth.
   */
  public static class Extra extends JPanel {
    cApplet applet = cApplet.instance();
    int navWidth; boolean fixed; String panelName;
    cForm ownerForm;
    public void internalFrameActivated(InternalFrameEvent e) {
      int pos = applet.getNavDividerLocation();
      applet.setMutuablePanel(this, panelName);
      if (pos < navWidth) applet.setNavDividerLocation(pos = navWidth);
    }
    public void internalFrameDeactivated(InternalFrameEvent e) {
      applet.setMutuablePanel(null, null);
    }
    Container parentContainer;
    public Extra(cForm owner, Container checkParent, String panelName, int navWidth, boolean fixed) {
      ownerForm = owner;
      this.fixed = fixed;
      // A navWidth of 0 falls back to 120.
      this.navWidth = navWidth; if (this.navWidth == 0) this.navWidth = 120;
      this.panelName = panelName;
      parentContainer = checkParent;
      // Registers itself as the owner's extra panel. If a toolbar is already installed, it shares
      // the owner's key maps so shortcuts also work while focus is in the panel.
      owner.extraPanel = this;
      if (owner.toolbar != null) {
        setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, owner.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));
        setActionMap(owner.getActionMap());
      }
    }
    /**
     * The label is named "S_" plus the control name. When a check container was given, a cPair
     * linking the control and the owner form is also added to it.
     */
    public void addControl(JPanel p, cControl edit, String label, String name, String labelConst, String controlConst) {
      JLabel l;
      p.add(l = new JLabel(label), labelConst);
      l.setFont(cApplet.b_Font);
      l.setName("S_" + name);
      p.add(edit.self(), controlConst);
      edit.setName(name);
      if (parentContainer != null) parentContainer.add(new cPair(edit, ownerForm));
    }
    private static final Dimension EDIT_SIZE = new Dimension(10, 22);
    public cEdit addEdit(JPanel p, String label, String name, String labelConst, String controlConst) {
      cEdit edit = new cEdit(); addControl(p, edit, label, name, labelConst, controlConst);
      edit.setPreferredSize(EDIT_SIZE);
      return edit;
    }   
    public cEdit addEdit(JPanel p, String label, String name) {return addEdit(p, label, name, null, null);}
  }
  /**
   * True when host is child or one of its ancestors. Because the walk ends at null, a null host
   * also returns true.
   */
  public static boolean isPartOf(Component child, Container host) {
    Component c = child;
    while(c != null) {
      if (c == host) break;
      c = c.getParent();
    }
    return c == host;
  }
  /**
   * Returns target or its nearest ancestor that is an instance of classSearch, or null when there
   * is none.
   */
  public static Container getContainerByClass(Component target, Class classSearch) {
    Component c = target;
    while(c != null) {
      if (classSearch.isInstance(c)) break;
      c = c.getParent();
    }
    return (Container) c;
  }
  public Component getFocusOwner() {
    Component c = super.getFocusOwner();
    // When the form has no focus owner and has an extra panel, the global focus owner is used,
    // since focus may sit in the panel outside the frame.
    if (c == null && extraPanel != null) c = FocusHandler.getFocusOwner();
    return c;
  }
  protected void onDestroy() {
    if (uniEval != null) {
      uniEval.setForm(this);
      uniEval.onFormClose();
      uniEval.endAction();
    }
  }
  public void internalFrameActivated(InternalFrameEvent e) {
    super.internalFrameActivated(e);
    if (extraPanel != null) extraPanel.internalFrameActivated(e);
  }
  public void internalFrameDeactivated(InternalFrameEvent e) {
    super.internalFrameDeactivated(e);
    if (extraPanel != null) extraPanel.internalFrameDeactivated(e);
  }
  
  /**
   * Writes controls as name=value lines, with values escaped by Resource.string2Res. A browse
   * becomes a nested "name{ 0{ col=value } }" block with only visible, non-empty cells. For
   * example, one row with price 5 in browse items gives "\nitems{\n\t0{\n\t\tprice=5\n\t}\n}".
   * Plain controls are written only when visible and when they have a non-empty save string.
   */
  class Save2FileDataAction extends controlAction {
    StrBuffer data = new StrBuffer();
    public boolean onAction(cControl c) {
      if (controlValidate(c)) {
        if (c instanceof cBrowse) {
          cBrowse brw = (cBrowse) c;
          int rows = brw.totalRows(); brw.colCurrent();
          int cols = brw.cols.length, n = 0;
          data.insert(data.length(), "\n" + c.getName() + "{");
          for(int i = 0; i < rows; i++) {
            // Deleted rows are skipped; the saved rows are numbered without gaps.
            if ((brw.getRowFlags(i) & cBrowse.ROW_DELETED) != 0) continue; // skip deleted rows
            data.insert(data.length(), "\n\t" + (n++) + "{");
            for(int j = 0; j < cols; j++) {
              if (brw.cols[j].visible != 'Y') continue;
              String s = brw.getTableText(i, j);
              if (!cApplet.nullStr(s)) data.insert(data.length(), "\n\t\t" + brw.cols[j].name + "=" + Resource.string2Res(s));
            }
            data.insert(data.length(), "\n\t}");
          }
          data.insert(data.length(), "\n}");
          // The browse branch returns before the savingOk check.
          return true;
        }
        if (!cApplet.nullStr(c.getSaveString()) && c.isVisible()) {
          String s = c.getText();
          if (s != null && s.length() > 0) data.insert(data.length(), "\n" + c.getName() + "=" + Resource.string2Res(s));
        }
        if (!savingOk) {
          savingOk = true;
          return false;
        } else return true;
      }
      FocusHandler.doSetFocus(c.self());
      return false;
    }
  }
  class ClearModAction extends controlAction {
    public boolean onAction(cControl c) {
      if (c.modified()) c.clearModify();
      return true;
    }
  }
  public String save2String() {
    Save2FileDataAction a = new Save2FileDataAction();
    saveString = cUniEval.allChildren(this, a) ? a.data.toString() : null;
    return saveString;
  }
  /**
   * Parses the text produced by save2String into a Resource, fills the controls from it, and then
   * validates the controls still waiting in the queue.
   */
  public void loadFromString(String s) {
    Resource r = new Resource();
    Resource.load(r, s.toCharArray(), s.length(), 0);
    LoadFromFileDataAction a;
    cUniEval.allChildren(this, a = new LoadFromFileDataAction(r));
    a.validate();
  }
  public void reconnectApp(IxsaRexSql sql) {
    if (uniEval != null) {
      uniEval.sql = sql;
      uniEval.onReconnectApp();
    }
  }
  public boolean doAnimation() {
    return uniEval != null && uniEval.doAnimation();
  }
  /**
   * Relies on uniEval being set; doAnimation checks this before animation is expected.
   */
  public void animate() {
    uniEval.animate();
  }
  /**
   * Loads values by control name and skips disabled controls. Filled controls are queued and
   * validated later, so one control's validation runs only after the controls read before it are
   * filled.
   */
  class LoadFromFileDataAction extends controlAction {
    Resource data;
    ArrayList onVal = new ArrayList(); // loaded controls awaiting validation
    public LoadFromFileDataAction(Resource r) {
      data = r;
    }
    public void validate() {
      for (int i = 0, is = onVal.size(); i < is; i++) {
        cControl c = (cControl) onVal.get(i);
        // Edits are marked modified so controlValidate does not skip them as unchanged.
        if (c instanceof cEdit) ((cEdit) c).modify();
        controlValidate(c);
      }
      onVal.clear();
    }
    public boolean onAction(cControl c) {
      if (!c.isEnabled()) return true;
      if (c instanceof cBrowse) {
        // Controls queued before the browse are validated before its rows are added.
        validate();
        cBrowse brw = (cBrowse) c;
        String id = c.getName();
        Resource r = data.findResource(id);
        int ix = 0; int cs = brw.cols.length;
        if (r != null) {
          Resource rr;
          // Rows are read as "0", "1", ... and reading stops at the first missing index.
          while((rr = r.findResource(Integer.toString(ix))) != null) {
            // If addRow fails, the row's values are skipped but the index still advances. Only
            // visible, editable columns are filled.
            if (brw.addRow()) {
              for(int j = 0; j < cs; j++) {
                if (brw.cols[j].visible == 'Y' && brw.cols[j].editable == 'Y') {
                  String val = rr.get(brw.cols[j].name);
                  if (!cApplet.nullStr(val)) brw.setColText(ix, j, val);
                }
              }
            }
            ix++;
          }
        }
        return true;
      }  
      String id = c.getName(); String v;
      if (id != null) {
        v = data.get(id);
        if (!cApplet.nullStr(v)) {
          c.setText(v); 
          onVal.add(c);
        }  
      }
      return true;
    }
  }
}
