/*
 * Form around one cBrowse table. The constructor takes the title from the table model and chains
 * the toolbar's key and action maps in front of the form's. Menu commands go first to the browse's
 * uniEval, then to save or to browse menu handling. The paste hooks find the form that owns the
 * paste target and delegate to its uniEval. close and save share autoRefresh: it is false while
 * close runs, and a save made in that state skips the reload.
 */
package freelance;

import ixsarex.IxsaRex;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;

import galmetro.FocusHandler;

/**
!$WBCLASS
#dformobjekt
*/
public class cBrowseForm extends cForm {
  public cBrowse browse;
  public cBrowse.ToolbarPane tbPane;
  private boolean autoRefresh = true;
  
  public cBrowseForm(IxsaRex requester, String iformid) {
    super("");
    
    browse = new cBrowse(this, requester, iformid);
    this.setName(iformid);
    this.setTitle(((WTXTableModel)browse.table.getModel()).Title);
    
    // The toolbar maps get the form's maps as parents and then replace them, so a key is looked up
    // in the toolbar first and falls back to the form.
    InputMap aim = toolbar.getInputMap();
    ActionMap am = toolbar.getActionMap(); 
    aim.setParent(this.getInputMap());
    am.setParent(this.getActionMap());
    this.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, aim);
    this.setActionMap(am);
    
    browse.table.addFocusListener(new FocusHandler(browse.table, this));

    if(noCloseOnEnter){
    	cApplet.bindKey(this, "ENTER", "none"); // zrusit CloseOnEnter
    }
    
  }
  
  public Object getPasteObject() {
    
    int pasteCol = 0;
    // getPasteForm runs first because it may replace pasteTarget with the browse or with its cell
    // editor.
    getPasteForm();
    if (this.pasteTarget instanceof cEdit) {
      pasteCol = ((cEdit)this.pasteTarget).relatedCol;
    } else if (this.pasteTarget instanceof cBrowse) {
      cBrowse pasteBrowse = (cBrowse)this.pasteTarget;
      
      cEdit pasteEdit = pasteBrowse.editor.getEdit();
      if (pasteEdit != null) {
        pasteCol = pasteEdit.relatedCol;
      } else return null;
    }  
    
    // relatedCol counts from 1 while getText counts from 0, so 3 reads column 2 and 0 stays 0.
    if (pasteCol > 0) pasteCol--;
    
    return browse.getText(pasteCol);
  }
  
  
  public boolean close(boolean destroy) {
    // While the form closes, selection changes are ignored and autoRefresh is off. A refused close
    // restores both; a completed close leaves selection changes ignored.
    browse.ignoreSelectionChanges = true;
    autoRefresh = false;
    
    if (!super.close(destroy)) {
      autoRefresh = true;    
      browse.ignoreSelectionChanges = false;
      return false;
    } else {      
      autoRefresh = true;
      
      return true;
    }
  }
  
  public boolean prePaste() {
    return _paste(true);
  }
  
  public boolean postPaste() {
    return _paste(false);
  }
  
  public cForm getPasteForm() {
    cForm pasteForm = null;
    
    if (null != this.pasteTarget) {
      pasteForm = cUniEval.getForm(this.pasteTarget.self());
      // Specificka detekce kvuli create budto z formulare entity in browsu nebo primo pokud je browse v editaci
      if (null == pasteForm && this.pasteTarget instanceof cEdit) {
        
        // When the edit belongs to a browse, the browse's current cell edit decides the target. If
        // there is none, or it is this same edit, the paste goes to the browse itself; a different
        // edit becomes the target only if a form is found for it. If all this fails, the edit's
        // ownerForm is used.
        cEdit te = (cEdit)this.pasteTarget;
        if (te.__browse != null) {
          cEdit be = te.__browse.getCellEdit();
          if (be == null || be == te) {            
            this.pasteTarget = te.__browse;
            pasteForm = cUniEval.getForm(te.__browse);
          } else {
            if ((pasteForm = cUniEval.getForm(be)) != null)
              this.pasteTarget = be;
          }
        }
        if (null == pasteForm && this.pasteTarget instanceof cEdit)
          pasteForm = ((cEdit)this.pasteTarget).ownerForm;
      }
    }
    
    return pasteForm;
  }
  
  private boolean _paste(boolean pre) {
    // Returning true lets the paste proceed when the target is not a control or no form with a
    // uniEval can be asked.
    if (!(pasteTarget instanceof cControl)) return true;
    
    // Ziskani formulare     
    cForm pasteForm = getPasteForm();
    
    if (null == pasteForm || pasteForm.uniEval == null) return true;
    
    return (pre ? pasteForm.uniEval.prePaste(this, (cControl)pasteTarget) : pasteForm.uniEval.postPaste(this, (cControl)pasteTarget));
  }
  
  public void onMenu(cMenu mi) {
    if (this.browse.uniEval != null) {
      // If uniEval has no browse, it is given this one just for the call and endAction runs
      // afterwards; a browse it already has is left alone.
      cBrowse uniEvalBrowse = this.browse.uniEval.browse;
      if (uniEvalBrowse == null) this.browse.uniEval.setBrowse(this.browse);
      boolean handled = this.browse.uniEval.onMenu(mi);
      if (uniEvalBrowse == null) this.browse.uniEval.endAction();
      if (handled) return;
    }
    
    switch (mi.menuId) {
      case cApplet.MSG_SAVE: save(); break; // ulozeni
      default: if (!handleBrowseMenu(mi, browse)) super.onMenu(mi);            
    }
  }
  
  public void refresh() {
    if (uniEval != null) {
      // The form's uniEval is prepared for the refresh before the browse reloads its data.
      uniEval.setForm(this);
      uniEval.onPrepareRefresh();
      uniEval.endAction();
    }
    
    browse.refreshData();
  }
  
  public boolean save() {
    // autoRefresh is read before it is reset to true, so the close-time mode affects only one
    // save. In that mode the data are not reloaded and clearModify is skipped, though _modify is
    // still cleared.
    boolean __btmode = !autoRefresh && (pasteTarget == null || getPasteObject() != null);
    autoRefresh = true;
    
    if (!_modify)
      return true;
    
    cBrowse br = this.browse;
    if (br.save()) {
      if (!__btmode) {
        br.refreshData();
        this.clearModify();
      }
      _modify = false;
      return true;
    } else {
      return false;
    }
  }
  
  protected void onDestroy() {
    // Pokud je pouzivan jenom browser bez formulare, tak tam je osetreno vse
    cUniEval eval = uniEval;
    
    // Without a form-level uniEval, the browse's own uniEval is told about the close.
    if (null == eval) {
      if (null != this.browse && null != this.browse.uniEval) {
        eval = this.browse.uniEval;
      }
    }
        
    if (null != eval) {
      eval.setForm(this);
      eval.onFormClose();
      eval.endAction();
    }
  }
}
