package freelance;

import ixsarex.IxsaRex;
import ixsarex.Resource;
import ixsarex.Utils;
import ixsarex.ctDateTime;

import java.util.HashMap;

/**
 * Table model for a browse backed by a server-side WTO query; rows are fetched
 * from the server in blocks and edits are kept in change sets until saved.
 */

public class WTXTableModel extends javax.swing.table.AbstractTableModel {

  protected boolean disabled,blocked, onFetchCall;
  protected String loader;
  protected String name;
  public static boolean noExec;
  protected int[] bindidxs;
  protected int colcount,lockedcolcount,visiblecolcount;
  protected cibCol[] cols;
  protected int cn,lastFetchedCol;
  protected int lastgotflags;
  protected String defaultConstWhere="";
  protected String javaSaverClass;
  protected int sqlrowcount,lastRowIndex;
  protected int toFetch;
  protected int nscrR,nscrC;
  protected static final int MAXROWCOUNT=1000000;
  public static final byte ROW_EDITED=1,ROW_NEW=2,ROW_DELETED=4;
  public static int rowbufsize=70;

  protected String Title, uniEvalName, menuName, itemInfo,formSpec;
  public int ocnt, wcnt;
  public int[] orders=new int[16],wheres=new int[16];
  public boolean[] ordersDesc=new boolean[16];
  public String[] valuesa=new String[16],valuesb=new String[16];
  public String staticWhere,staticOrder,staticQuery;
  public int[] opers=new int[16];
  public boolean[] nots=new boolean[16];

  /**
   * SQL operators indexed by the operator code used in conditions.
   */
  public static final String[] SQLoperators={"=","<","<=",">",">="," LIKE "," BETWEEN "," IS NULL","LIST"};
  iBrowseFetcher fetcher;
  cibRowSet lorows, hirows;
  cibNewRowSet newrows;
  cibChgSet chgsets[];
  int chgsetcnt;
  RowCache rowCache;
  /**
   * Last returned row, valid for {@link #lastRowIndex}.
   */
  private String[] lastRow;
  protected int[] viscols;
  cBrowse browse;
  protected boolean setupVisible;
  String rLastWhere, rLastOrder, rLastParams;

  /**
   Creates the model and loads the WTO template and its columns.
  */

  public WTXTableModel(cBrowse browse, IxsaRex x, String loader,String name,boolean lock)
  {
    super();
    this.loader=loader;
    this.name=name;
    this.browse=browse;
    addTableModelListener(this.browse.table);
    loadRes(lock);
  }

  public void reset(boolean redraw) {
    lorows.reset();
    hirows.reset();
    newrows.reset();
    rowCache.reset();
    chgsets=new cibChgSet[20];
    chgsetcnt=0;
    nscrC=-1;
    nscrR=-1;
    lastRowIndex=-1;
    sqlrowcount=-1;
    lastRow=null;
    toFetch=0;
    int col=browse.colCurrent();
    browse.scrollRectTo(0, 0);
    if(redraw) {
      this.fireTableChanged(new javax.swing.event.TableModelEvent(this));
      setup();
    }
    browse.clearModify();
    browse.setRowheader(browse.rowHeader);
    browse.unEdit(false);
    browse.scrollTo(0, col<0?0:col);
  }

  public WTXTableModel(cBrowse browse, IxsaRex x,String name, boolean lock) {
    this(browse,x,"wto",name,lock);
  }


  private final String requestNoCompressed(String params) {
    return cApplet.ixsaRex().ixsarexNoCompressed(browse.srcApp, "x", 
      "Name="+loader+"\u0007"+"_cn="+cn+"\u0007"+"wtx="+name+"\u0007"+params);
  }

  private final String[] _retrow(cibRowSet rows, int expected) {
    if(rows.changes!=-1) {
      lastgotflags=chgsets[rows.changes].flags[expected-rows.from];
      if((lastgotflags&ROW_EDITED)!=0) return chgsets[rows.changes].rows[expected-rows.from];
    } else lastgotflags=0;
    return rows.rows[expected-rows.from];
  }

  /**
   Returns the row from the loaded row sets or the new rows; otherwise fetches
   the block containing the row from the server.
  */

  final String[] getRow(int expected) {
    if(lastRowIndex==expected&&lastRow!=null) return lastRow;
    lastRowIndex=expected;
    if(expected>=lorows.from&&expected<=lorows.to) return lastRow=_retrow(lorows,expected);
    if(expected>=hirows.from&&expected<=hirows.to) return lastRow=_retrow(hirows,expected);
    if(sqlrowcount!=-1 && expected>=sqlrowcount) {
      if(newrows.count==0 || newrows.count<=expected-sqlrowcount) return null;
      lastgotflags=newrows.flags[expected-sqlrowcount];
      return lastRow=newrows.rows[expected-sqlrowcount];
    }
    if(cn==0) {
      load_res(name, browse.srcApp, false);
      if(rLastParams!=null) requestNoCompressed(
        "FnId=2055\u0007\u0007"+rLastParams);
      else applyUserQuery(true);
    }
    return lastRow=fetch(expected);
  }

  private final String[] fetch(final int expected) {
    int whatToFetch=expected/rowbufsize*rowbufsize;
    if(expected>toFetch) {
      getrowcount();
      if(expected>sqlrowcount) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if(sqlrowcount>0 && browse.rowCurrent()>=sqlrowcount)
              browse.scrollTo(sqlrowcount-1,browse.colCurrent());
          }
        });
        return null;
      }
    }
    IxsaRex x=cApplet.ixsaRex();
    if(!rowCache.exists(whatToFetch)) {
      x.lock(this);
      if(x.ixsarex("fetch", "_cn="+cn+"\u0007"+"_fr="+whatToFetch+"\u0007"+
        "_am="+rowbufsize+"\u0007"+"_cc="+colcount).length()==0) {
        getrowcount();
        x.unlock();
        return null;
      }
    }
    // two row buffers are kept; a replaced buffer goes to the row cache
    if(lorows.to!=-1 && (expected>=hirows.from || lorows.to+1>=hirows.from || expected<=lorows.to+1))
    {
      if(expected<lorows.from) {
        cibRowSet tmp=hirows;
        hirows=lorows;
        lorows=tmp;
        if(lorows.to!=-1) rowCache.put(lorows);
        lorows.reset();
        setRowSet(0,whatToFetch);
        if(expected<=lorows.to) return _retrow(lorows,expected);
      } else if(expected>lorows.to) {
        if(hirows.to!=-1 && hirows.from==(lorows.to+1)) {
          cibRowSet tmp=lorows;
          lorows=hirows;
          hirows=tmp;
        }
        if(hirows.to!=-1) rowCache.put(hirows);
        hirows.reset();
        setRowSet(1,whatToFetch);
        if(expected<=hirows.to) return _retrow(hirows,expected);
      }
    } else {
      if(lorows.to!=-1) rowCache.put(lorows);
      lorows.reset();
      setRowSet(0,whatToFetch);
      if(expected<=lorows.to) return _retrow(lorows,expected);
    }
    x.unlock();
    return null;
  }

  public String data2value(int idx, String v) {
    if(cols[idx].dvCount!=0) {
      String[] vals=cols[idx].dataValues;
      String key=Utils.nullStr(v)?"<null>":v;
      int i;
      for(i=0;i<cols[idx].dvCount;i++) if(key.equals(vals[i])) break;
      if(i<cols[idx].dvCount) v=cols[idx].selectValues[i];
    }
    return v;
  }

  private final void setRowSet(int set,int from)
  {
    cibRowSet rows;
    int idx=0, separator, i;
    if(set==1) rows=hirows; else rows=lorows;
    rows.from=from;
    if(chgsetcnt!=0) {
      for(i=0;i<20 && (chgsets[i]==null||chgsets[i].from!=from); i++) ;
      if(i<20) rows.changes=i; else rows.changes=-1;
    } else rows.changes=-1;
    if(rowCache.get(rows)) return;
    String srcrow="";
    IxsaRex x=cApplet.ixsaRex();
    srcrow=x.readData;
    idx=x.readPosition;
    int length=srcrow.length();
    x.unlock();
    for(i=0;i<rowbufsize;i++) {
      String[] target=rows.rows[i];
      int p=idx;
      // values are separated by char 1, the last fetched column ends with char 2
      for(int z=0;z<=lastFetchedCol;z++) {
        separator=(z<lastFetchedCol)?1:2;
        int bidx=bindidxs[1+z];
        if(bidx<0) continue;
        idx=srcrow.indexOf(separator,p);
        target[bidx]=data2value(bidx, srcrow.substring(p,idx));
        p=idx+1;
      }
      idx=p;
      if(idx==length && i<rowbufsize-1) {
        int prevcnt=sqlrowcount;
        toFetch=sqlrowcount=i+from+1;
        rows.to=sqlrowcount-1;
        if(prevcnt<0) {
          fireTableRowsDeleted(sqlrowcount,999999);
        }
        if(prevcnt<0) {
          int cr=browse.rowCurrent();
          if(cr>=sqlrowcount) cr=sqlrowcount-1;
          if(fetcher!=null) {
            onFetchCall=true;
            for(int r=rows.from;r<=rows.to;r++) fetcher.iOnFetch(r);
            onFetchCall=false;
          }
          if(browse.rowCurrent()!=cr) browse.scrollTo(cr,browse.colCurrent());
        }
        return;
      }
    }
    rows.to=from+rowbufsize-1;
    toFetch=rows.to+1;
    if(fetcher!=null) {
      onFetchCall=true;
      for(int r=rows.from;r<=rows.to;r++) fetcher.iOnFetch(r);
      onFetchCall=false;
    }
  }

  public int getColumnCount() {
    return 1+visiblecolcount;
  }

  public int getRowCount() {
    if(sqlrowcount==-1) return MAXROWCOUNT; else
    return sqlrowcount+(newrows!=null?newrows.count:0);
  }

  int getrowcount()
  {
    if(sqlrowcount==-1) {
      IxsaRex x;
      cApplet.statusDock.setText1("Zjis\u0165uji po\u010det \u0159\u00E1dek ("+browse.getName()+")...");
      x=cApplet.ixsaRex();
      x.lock(this);
      String strds=requestNoCompressed("FnId=2051");
      x.unlock();
      int ds=Utils.string2int(strds);
      if(ds<=0) {
        if(lorows.to>=ds) ds=lorows.to+1;
        if(hirows.to>=ds) ds=hirows.to+1;
        if(ds<0) ds=10000000;
      }
      toFetch=sqlrowcount=ds;
      fireTableRowsDeleted(sqlrowcount,999999);
    }
    return sqlrowcount;
  }

  public String getColumnName(int c) {
    c--;
    if(c<0) return " ";
    return cols[viscols[c]].title;
  }

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if(columnIndex<0) return null;
    String[] row=getRow(rowIndex);
    return row!=null?row[columnIndex]:null;
  }

  public void recalcColumns() {
    visiblecolcount=0;
    viscols=new int[colcount];
    for(int i=0;i<colcount;i++) {
      if(cols[i].visible=='Y') {
        cols[i].visidx=visiblecolcount;
        viscols[visiblecolcount]=i;
        visiblecolcount++;
      } else cols[i].visidx=-1;
    }
  }

  public void endShowColumns() {
    recalcColumns();
    this.fireTableStructureChanged();
    setupVisible=false;
    setup();
    browse.setRowheader(browse.rowHeader);
    browse.scrollTo(browse.rowCurrent(),0);
  }

  public void setup() {
    javax.swing.table.TableColumnModel tcm=browse.table.getColumnModel();
    browse.table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
      if (!setupVisible) {
        tcm.getColumn(0).setModelIndex(-1);
        for(int i=0;i<visiblecolcount;i++) {
          javax.swing.table.TableColumn tc;
          tc=tcm.getColumn(i+1);
          int idx=viscols[i];
          tc.setPreferredWidth(cols[idx].pixlength);
          tc.setModelIndex(idx);
        }
        setupVisible=true;
      }
    browse.tableReset();
  }

  public void close()
  {
    if(cn!=0) {
      cApplet.ixsaRex().ixsarexNoCompressed(browse.srcApp, "x", "Name="+loader+"\u0007"+"_cn="+cn+"\u0007"+"FnId=2048");
      cn=0;
    }
    browse.cn=0;
    if(chgsets!=null)
    {
      lorows.clean();
      hirows.clean();
      newrows.clean();
      hirows=null;
      lorows=null;
      newrows=null;
      for(int i=0;i<chgsets.length;i++)
      {
        cibChgSet set=chgsets[i];
        if(set!=null)
        {
          set.clean();
          chgsets[i]=null;
        }
      }
      chgsets=null;
    }
  }

  protected static HashMap resCache=new HashMap();
  public static boolean useCache=true;

  public final void refreshWithWhereAndOrder(String where, String order, boolean alreadyLocked)
  {
    if(cn==0) return;
    rLastWhere=where;
    rLastOrder=order;
    rLastParams=null;
    where=Utils.defStr(where);
    order=Utils.defStr(staticOrder);
    if(!Utils.nullStr(staticWhere))
    {
      if(!Utils.nullStr(where)) where+=" AND ";
      where+="("+staticWhere+")";
    }
    if(!cApplet.nullStr(browse.constWhere))
    {
      if(!Utils.nullStr(where)) where+=" AND ";
      where+="("+browse.constWhere+")";
    }
    if(!Utils.nullStr(rLastOrder))
    {
      if(!Utils.nullStr(staticOrder)) order+=",";
      order+=rLastOrder;
    }
    IxsaRex x=cApplet.ixsaRex();
    if(!alreadyLocked) x.lock(this);
    if(cUniEval.sql().db_resetOnSave) cn=Utils.string2int(requestNoCompressed("FnId=2057"));
    if(browse.browseLoader!=null) {
      String s=browse.browseLoader.iGetWhere(browse);
      String o=browse.browseLoader.iGetOrderBy(browse);
      where=cApplet.strcat(where," AND ", s);
      order=cApplet.strcat(order,",", o);
    }
    if(Utils.nullStr(order)) {
      order=browse.defOrder;
    }
    cApplet.statusDock.setText1("Na\u010D\u00EDt\u00E1m data ("+browse.getName()+")...");
    requestNoCompressed("FnId=2052"+"\u0007"+
      "_wh="+IxsaRex.string2WEB(where)+"\u0007"+"_or="+IxsaRex.string2WEB(order)+"\u0007"+"_s="+IxsaRex.string2WEB(staticQuery));
    staticQuery=null;
    if(!alreadyLocked)
    {
      x.unlock();
      reset(true);
    }
  }

  /**
   * Reopens the query with the given raw parameters.
   */

  public final void refreshWithParams(String params) {
    if(cn==0) return;
    rLastWhere=null;
    rLastOrder=null;
    rLastParams=params;
    IxsaRex x=cApplet.ixsaRex();
    x.lock(this);
    if(cUniEval.sql().db_resetOnSave) cn=Utils.string2int(requestNoCompressed("FnId=2057"));
    cApplet.statusDock.setText1("Na\u010D\u00EDt\u00E1m data ("+browse.getName()+")..."); 
    requestNoCompressed("FnId=2055\u0007\u0007"+params);
    x.unlock();
    if(!x.ok()) cn=browse.cn=0;
    reset(true);
  }

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    if(columnIndex<0 || disabled) return false;
    cibCol cc=cols[columnIndex];
    return (cc.editable=='Y' || (cc.editable=='+' && newrows.count!=0 && rowIndex>=sqlrowcount))
      && cc.visible=='Y';
  }

  public void clear() {
    lorows=new cibRowSet(colcount);
    hirows=new cibRowSet(colcount);
    newrows=new cibNewRowSet(colcount);
    chgsets=new cibChgSet[20];
    rowCache=new RowCache(70,colcount);
    toFetch=0;
    sqlrowcount=0;
    chgsetcnt=0;
    nscrC=-1;
    nscrR=-1;
    lastRowIndex=-1;
    lastRow=null;
    browse.scrollRectTo(0, 0);
    fireTableChanged(new javax.swing.event.TableModelEvent(this));
    browse.tableReset();
  }

  String edit_newvalue, edit_oldvalue;
  int set_value_id=-1;

  public boolean setValue(Object aValue, int rowIndex, int columnIndex)
  {
    int length;
    String value=(String)aValue;
    String[] row;
    cibCol col;
    row=getRow(rowIndex);
    col=cols[columnIndex];
    if(value!=null && col.ucase=='Y') value=value.toUpperCase();
    if(row==null) return false;
    if(onFetchCall) {
      row[columnIndex]=(String)aValue;
      return true;
    }
    if(disabled) return true;
    String v=browse.value2data(columnIndex,value);
    if(col.dvCount!=0 && !cApplet.nullStr(value)) {
      int i;
      for(i=0;i<col.dvCount;i++) if(v.equals(col.dataValues[i])) break;
      if(i>=col.dvCount) {
        errMsg("stderr|outofset",columnIndex);
        return false;
      }
    }
    length=Utils.defStr(v).length();
    if(length>col.length)
    {
      if(col.type!='N') {
        errMsg("stderr|toolong",columnIndex);
        return false;
      }
      v=v.substring(0,col.length);
      v=v.replace(',','.');
    } else if(length==0 && col.notnull=='Y') {
      errMsg("stderr|notnull",columnIndex);
      return false;
    }
    if(col.type=='N' && length>0) {
      if(v.equals(value)) {
        value=cApplet.string2doubleString(value);
        if(col.dec>0 && value!=null) value=cApplet.formatDoubleString(value,col.dec,"");
      }
      if(value==null) {
        errMsg("stderr|invnum",columnIndex);
        return false;
      }
    } else if(col.type=='D' && length>0) {
      v=cEdit.normalizeDate(v);
      ctDateTime dt;
      dt=new ctDateTime(v);
      if(!dt.ok()) {
        errMsg("stderr|invdate",columnIndex);
        return false;
      }
      value=dt.getString();
    }
    if(!browse.evalRelation(columnIndex,v)) return false;
    String prevNewValue=edit_newvalue;
    edit_newvalue=value;
    int prevValueId=set_value_id;
    set_value_id=columnIndex;
    if(cUniEval.applet.uniEval!=null && !cUniEval.applet.uniEval.evalBrowseColumn(browse,columnIndex)) {
      set_value_id=prevValueId;
      edit_newvalue=prevNewValue;
      return false;
    }
    if(browse.uniEval!=null && !browse.uniEval.evalBrowseColumn(browse,columnIndex)) {
      set_value_id=prevValueId;
      edit_newvalue=prevNewValue;
      return false;
    }
    set_value_id=prevValueId;
    value=edit_newvalue;
    edit_newvalue=prevNewValue;
    cibRowSet rows;
    int idx;
    if(rowIndex>=sqlrowcount && newrows.count>0 && newrows.count>rowIndex-sqlrowcount) {
      newrows.rows[rowIndex-sqlrowcount][columnIndex]=value;
      browse._modify=true;
      cForm.modify(browse);
      if(cols[columnIndex].visidx!=-1)
        this.fireTableCellUpdated(rowIndex, cols[columnIndex].visidx);
      return true;
    }
    if(lorows.from<=rowIndex && lorows.to>=rowIndex) rows=lorows; else rows=hirows;
    idx=rowIndex-rows.from;
    if(rows.changes==-1)
    {
      if(chgsetcnt>=20) {
        errMsg("stderr|mustsave",-1);
        return false;
      }
      rows.changes=chgsetcnt;
      if(chgsets[chgsetcnt]==null) chgsets[chgsetcnt]=new cibChgSet(colcount);
      chgsets[chgsetcnt].from=rows.from;
      chgsets[chgsetcnt].to=rows.to;
      for(int j=0;j<colcount;j++) chgsets[chgsetcnt].rows[idx][j]=row[j];
      chgsets[chgsetcnt].flags[idx]|=ROW_EDITED;
      chgsets[chgsetcnt].rows[idx][columnIndex]=value;
      chgsetcnt++;
    } else {
      if((chgsets[rows.changes].flags[idx]&ROW_EDITED)==0)
      {
        for(int i2=0;i2<colcount;i2++) chgsets[rows.changes].rows[idx][i2]=row[i2];
      }
      chgsets[rows.changes].rows[idx][columnIndex]=value;
      chgsets[rows.changes].flags[idx]|=ROW_EDITED;
    }
    browse._modify=true;
    cForm.modify(browse);
    if(lastRowIndex==rowIndex) lastRowIndex=-1;
    if(cols[columnIndex].visidx!=-1) this.fireTableCellUpdated(rowIndex, cols[columnIndex].visidx);
    return true;
  }

  public int errMsg(String msg, int colIndex) {
    return browse.errMsg(msg,colIndex);
  }

  public boolean setRowFlags(int index, int changes, boolean on)
  {
    byte ch=(byte)changes;
    cibRowSet rows=null; int idx;
    if(index==-1) index=browse.rowCurrent();
    if(index>=lorows.from && index<=lorows.to) rows=lorows;
    else if(index>=hirows.from && index<=hirows.to) rows=hirows;
    else if(index>=sqlrowcount && index<=(sqlrowcount+newrows.count)) {
      if(on) newrows.flags[index-sqlrowcount]|=ch;
      else newrows.flags[index-sqlrowcount]&=~ch;
      return true;
    }
    if(rows==null) return false;
    if(rows.changes==-1)
    {
      if(chgsetcnt>=20) {
        errMsg("stderr|mustsave",-1);
        return false;
      }
      rows.changes=chgsetcnt;
      if(chgsets[chgsetcnt]==null) chgsets[chgsetcnt]=new cibChgSet(colcount);
      chgsets[chgsetcnt].from=rows.from;
      chgsets[chgsetcnt].to=rows.to;
      idx=chgsetcnt;
      chgsetcnt++;
    } else idx=rows.changes;
    if(on) chgsets[idx].flags[index-rows.from]|=ch; else chgsets[idx].flags[index-rows.from]&=~ch;
    return true;
  }

  private final String getSaveRow(int i, byte f, int seq) {
    String[] row=getRow(i);
    int q=1;
    cibCol col;
    String v;
    StrBuffer s=new StrBuffer();
    if(row==null) return null;
    if((f&ROW_DELETED)!=0) f=ROW_DELETED;
    for(int z=0;z<cols.length;z++) {
      col=cols[z];
      if((f&col.bindflags)==0) continue;
      if(q==1)
      s.insert(s.length(),""+seq+browse.saveRowIdentifier+(10+f)+"\u0001");
      v=browse.value2data(z,row[z]);
      if(col.notnull=='Y' && Utils.nullStr(v) && isCellEditable(i,z)) {
        cForm.savingOk=false;
        errMsg("stderr|notnull",z);
        browse.scrollTo(i, col.visidx);
        return null;
      }
      s.insert(s.length(),Utils.defStr(v)+"\u0001");
      q++;
    }
    return IxsaRex.string2WEB(s.toString())+"\u0007";
  }

  public String getSaveString() {
    int i,j,seq=0;
    cibChgSet set;
    if(!browse.unEdit(true)) {
      cForm.savingOk=false;
      return null;
    }
    StrBuffer s;
    String n;
    if(browse.saveAsNew) {
      s=new StrBuffer("_new"+browse.saveRowIdentifier+"1"+"\u0007");
      if(sqlrowcount==-1) getrowcount();
      if(sqlrowcount==-1) return null;
      for(i=0;i<sqlrowcount && cForm.savingOk;i++) {
        int f=browse.getRowFlags(i);
        if((f&ROW_DELETED)!=0) continue;
        n=getSaveRow(i,ROW_NEW,seq);
        if(n!=null) s.insert(s.length(),n);
        else continue;
        seq++;
      }
    } else {

      s=new StrBuffer();
      for(i=0;i<chgsetcnt && cForm.savingOk;i++) {
        set=chgsets[i];
        for(j=0;j<rowbufsize;j++) {
          if(set.flags[j]==0) continue;
          // an edited row may be saved as a delete and an insert
          if(browse.saveU2DI&&set.flags[j]==ROW_EDITED) {
            byte firstFlag,secondFlag;
            if(browse.saveU2DIinsertFirst) {
              firstFlag=ROW_NEW;
              secondFlag=ROW_DELETED;
            } else {
              firstFlag=ROW_DELETED;
              secondFlag=ROW_NEW;
            }
            n=getSaveRow(j+set.from,firstFlag,seq);
            if(n==null) continue;
            n+=seq+"i"+browse.saveRowIdentifier+"1"+"\u0007";
            seq++;
            n+=getSaveRow(j+set.from,secondFlag,seq);
          } else {
            n=getSaveRow(j+set.from,set.flags[j],seq);
          }
          if(n!=null) {
            s.insert(s.length(),n);
            seq++;
          }
        }
      }
    }
    if(newrows.count>0) {
      for(int i2=0;i2<newrows.count && cForm.savingOk;i2++) {
        if((newrows.flags[i2]&ROW_DELETED)!=0) continue;
        n=getSaveRow(i2+sqlrowcount, newrows.flags[i2], seq);
        if(n!=null) s.insert(s.length(),n);
        else continue;
        seq++;
      }
    }
    browse.saveAsNew=false;
    String name=browse.getName();
    if(!name.equalsIgnoreCase(browse.wtxfile)) {
      s.insert(s.length(),"\u0007"+name+"__FILE="+browse.wtxfile);
    }
    return s.toString();
  }

  /**
   * Replaces each ?[prompt] in the value by text asked from the user; null when the user cancels.
   */
  private String fillPrompts(String value) {
    if(value!=null) {
      int i,ii=0;
      cApplet app=cApplet.instance();
      for(;;) {
        i=value.indexOf("?[",ii); if(i==-1) return value;
        ii=value.indexOf("]",i+1); if(ii==-1) return value;
        if(!app.inputBox(value.substring(i+2,ii),"Vstupn\u00ED hodnota v\u00FDb\u011Bru")) return null;
        String answer=cApplet.defStr(app.inputString());
        value=value.substring(0,i)+answer+value.substring(ii+1,value.length());
        ii=i+answer.length();
      }
    }
    return null;
  }

  private static String escapeQuotes(String v) {
    return v==null?null:v.replace("'","''");
  }

  private static String _num(String v) {
    if(v==null) return null;
    String t=v.trim();
    if(t.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return t;
    return "'"+escapeQuotes(v)+"'";
  }

  public String createColumnCondition(String s, int c, int op, boolean not, String a, String b)
  {
    a=fillPrompts(a);
    if(op!=7 && cApplet.nullStr(a)) return s;
    String os;
    if(!cApplet.nullStr(s)) s+=" AND ";
    cibCol col=cols[c];
    char type=col.type;
    String oe=col.expression;
    if(browse.uniEval!=null) a=browse.uniEval.browseConvertSearched(col.name,a);
    if(op==5 && type=='C') {
      a=a.toUpperCase();
      oe="#upper["+oe+"]";
    }
    if(op!=8) os=s+(not?"NOT ":"")+oe+SQLoperators[op];
    else os=s+(not?"NOT ":"")+"@@{["+type+"~"+oe+"~"+a+"]}";
    if(op!=7&&op!=8) {
      os+=type=='D'?
        ctDateTime.sDate2SQL(a):
        (type=='N'?_num(a):
        "'"+escapeQuotes(a)+"'");
    }
    if(op==6) {
      b=fillPrompts(b);
      if(browse.uniEval!=null) b=browse.uniEval.browseConvertSearched(col.name,b);
      os+=" AND ";
      os+=type=='D'?
        ctDateTime.sDate2SQL(b):
        (type=='N'?_num(b):
        "'"+escapeQuotes(b)+"'");
    }
    return os;
  }

  public final void applyUserQuery() {
    applyUserQuery(false);
  }

  public final void applyUserQuery(boolean alreadyLocked) {
    String where="",order="";
    int i;
    for(i=0;i<wcnt;i++) {
      where=createColumnCondition(where,wheres[i],opers[i],nots[i],valuesa[i],valuesb[i]);
    }
    for(i=0;i<ocnt;i++) {
      if(!cApplet.nullStr(order)) order+=",";
      order+="#oe["+cols[orders[i]].bind+"]"+(ordersDesc[i]?" DESC":"");
    }
    refreshWithWhereAndOrder(where,order,alreadyLocked);
  }

  public final void filterColumnByValue(int col, String val, int op)
  {
    filterColumnByValue(col, val, op, true, false);
  }

  public final void filterColumnByValue(int col, String val, int op, boolean appl, boolean not)
  {
    int i;
    if("!!!!!!!7".equals(val)) {
      wcnt=0;
    } else if(cApplet.nullStr(val) || "!!!!!!!x".equals(val)) {
      boolean f=false;
      // remove every condition on the column
      while(true) {
        for(i=0;i<wcnt && wheres[i]!=col;i++); f=i<wcnt;
        if(!f) break;
        wcnt--;
        if(i<wcnt) {
          System.arraycopy(wheres,i+1,wheres,i,wcnt-i);
          System.arraycopy(valuesa,i+1,valuesa,i,wcnt-i);
          System.arraycopy(valuesb,i+1,valuesb,i,wcnt-i);
          System.arraycopy(opers,i+1,opers,i,wcnt-i);
          System.arraycopy(nots,i+1,nots,i,wcnt-i);
        }
      }
    } else {
      for(i=0;i<wcnt;i++) if(wheres[i]==col&&val.equals(valuesa[i])&&opers[i]==op&&nots[i]==not) break;
        if(i>=wcnt) {
        wheres[wcnt]=col;
        valuesa[wcnt]=val;
        opers[wcnt]=op;
        nots[wcnt]=not;
        wcnt++;
      }
    }
    if(appl) applyUserQuery();
  }

  public void orderAndFind(int col, String newValue)
  {
    if(orders[0]!=col || ocnt<1 || ordersDesc[0])
    {
      orders[0]=col;
      ordersDesc[0]=false;
      ocnt=1;
      applyUserQuery();
    }
    String actualValue;
    int idx=0,max,lastmax=0;
    if(newValue==null) newValue="";
    max=browse.totalRows();
    idx=max/2;
    int s;
    double whatNum=browse.cols[col].type=='N'?cApplet.string2double(newValue):0,actNum;
    String dt=browse.cols[col].type=='D'?ctDateTime.sDate2SQL(newValue):"";
    char t=browse.cols[col].type;
    // binary search over the rows ordered by the column
    while(idx>0 && idx<=max) {
      actualValue=browse.getTableText(idx,col);
      s=0;
      if(t=='N') {
        actNum=cApplet.string2double(actualValue);
        if(actNum<whatNum) s=-1;
        else if(actNum>whatNum) s=1;
      } else {
        actualValue=actualValue==null?"":actualValue;
        if(t=='D') actualValue=ctDateTime.sDate2SQL(actualValue);
        s=actualValue.compareToIgnoreCase(t=='D'?dt:newValue);
      }
      if(s>0) {
        if(max==idx) break;
        max=idx;
        idx=idx/2;
      } else if(s<0) {
        lastmax=idx;
        idx=idx+(max-idx)/2;
        if(lastmax==idx) idx++;
      } else break;
    }
    if(idx<0) idx=0;
    else if(idx>=browse.totalRows()) idx=browse.totalRows()-1;
    browse.scrollTo(idx,browse.colCurrent());
  }

  public void gotoVal(int col, String newValue) {
    if(orders[0]==col && ocnt>0) {
      orderAndFind(col,newValue);
      return;
    }
    String actualValue,actUC;
    newValue=newValue==null?"":newValue.toUpperCase();
    int idx=0,i=0,min,max,maxlen;
    max=browse.totalRows();
    min=browse.rowCurrent();
    idx=min+1;
    maxlen=newValue.length();
    boolean found=false; i=0;
    double whatNum=browse.cols[col].type=='N'?cApplet.string2double(newValue):0,num;
    String dt=browse.cols[col].type=='D'?ctDateTime.sDate2SQL(newValue):"";
    char t=browse.cols[col].type;
    if(t=='D') maxlen=(newValue=dt).length();
    // search below the current row, then once more from the top down to it
    for(;;) {
      if(idx<max) {
        actualValue=browse.getTableText(idx,col);
        if(t=='N') {
          num=cApplet.string2double(actualValue);
          if(num<whatNum || num>whatNum) {
            idx++;
            continue;
          }
        } else {
          actUC=actualValue==null?"":actualValue.toUpperCase();
          if(t=='D') actUC=ctDateTime.sDate2SQL(actUC);
          if(!actUC.regionMatches(0,newValue,0,maxlen)) {
            idx++;
            continue;
          }
        }
        found=true;
      }
      if(!found && min>0) {
        max=min;
        min=0;
        idx=0;
      }
      i++;
      if(found || i>=2) {
        browse.scrollTo(idx<max?idx:browse.rowCurrent(),browse.colCurrent());
        return;
      }
    }
  }

  Resource load_res(String name, String srcApp, boolean lock)
  {
    name=name.toUpperCase();
    Resource res=null;
    String s="";
    if(cApplet.sql()==null) cApplet.instance().reconnectApp();
    if(cBrowse.singleConnection) s="\u0007_gcn="+cApplet.sql().getConn();
    if(useCache && (res=(Resource)resCache.get(name))!=null) {
      IxsaRex x=cApplet.ixsaRex();
      if(lock) x.lock(this);
      if(cUniEval.sql().db_resetOnSave) {
        requestNoCompressed("FnId=2048");
        cn=0;
      }
      x.ixsarexNoCompressed(browse.srcApp, "x", 
        "Name="+loader+"\u0007"+"_cn="+cn+"\u0007"+"wtx="+name+"\u0007"+
        "FnId=2055"+
        "\u0007"+"_wh="+IxsaRex.string2WEB(browse.constWhere) +"\u0007"+ 
        "_or="+IxsaRex.string2WEB(browse.defOrder) + (noExec?"\u0007_noexec=Y":"") + s);
      try {
        cn=Integer.parseInt(x.readStringTo('\02'),10);
      } catch(Exception e) {
        System.out.println("Error loading cached WTO "+name);
        if(lock) x.unlock();
        browse.cn=cn;
        return res;
      }
      if(lock) x.unlock();
    } else {
      cApplet.statusDock.setText1("Na\u010D\u00EDt\u00E1m \u0161ablonu seznamu...");
      res=cApplet.ixsaRex().loadResourceCmd("Task="+srcApp+".x"+"\u0007"+"CID="+cApplet.CID+"\u0007"+"Name="+loader+"\u0007"+
        "_cn="+cn+"\u0007"+"wtx="+name+"\u0007"+"FnId=2059"+"\u0007"+ 
        "_wh="+IxsaRex.string2WEB(browse.constWhere) +"\u0007"+ 
        "_or="+IxsaRex.string2WEB(browse.defOrder) + (noExec?"\u0007_noexec=Y":"") + s,lock);
      if(res!=null && useCache) resCache.put(name,res);
      if(res!=null) {
        cn=cApplet.string2int(res.get("main|__cn"));
        if(!cApplet.nullStr(s=res.get("main|__err"))) {
          String msg="Error loading cached WTO "+name+": "+s;
          System.out.println(msg);
          cApplet.errText(msg);
        }
      }
    }
    browse.cn=cn;
    return res;
  }

  private void loadRes(boolean alreadyLocked)
  {
    String error=null;
    nscrC=-1;
    nscrR=-1;
    lastRowIndex=-1;
    sqlrowcount=-1;
    lastRow=null;
    toFetch=0;
    boolean canFollow=cn!=0;
    Resource profile=browse.profile, p;
    if(profile!=null) {
      p=profile.findResource("settings");
      if(p!=null) {
        browse.constWhere=p.get("constWhere");
        browse.defOrder=p.get("defOrder");
      }
    }
    if(!Utils.nullStr(defaultConstWhere)) {
      if(browse.constWhere!=null) browse.constWhere="("+defaultConstWhere+") AND ("+browse.constWhere+")";
      else browse.constWhere="("+defaultConstWhere+")";
    }
    defaultConstWhere="";
    p=load_res(name, browse.srcApp, alreadyLocked);
    if(p!=null) {
      browse.template=p;
      try {
        Title=p.get("main|title");
        colcount=Integer.parseInt(p.get("main|colcount"));
        browse.cols=cols=new cibCol[colcount];
        disabled=blocked="N".equals(p.get("main|editable"));
        uniEvalName=p.get("main|uniEval");
        menuName=p.get("main|menu");
        if(Utils.nullStr(menuName)) menuName="browse";
        if(disabled && menuName.equals("browse")) menuName="browse_read";
        if(Utils.nullStr(browse.defOrder)) browse.defOrder=p.get("main|defOrder");
        itemInfo=p.get("main|wroInfo");
        formSpec=p.get("main|form");
        lastFetchedCol=-1;
        bindidxs=new int[colcount+1];
        for(int i=0;i<=colcount;i++) bindidxs[i]=-1;
        javaSaverClass=p.get("main|xmodule");
        if(javaSaverClass!=null) {
          if(javaSaverClass.startsWith("javaclass:")) javaSaverClass=javaSaverClass.substring(10, javaSaverClass.length());
          else javaSaverClass=null;
        }
      } catch(Exception e) {
        System.out.println("Error loading WTO "+name+"["+e+"]");
        browse.cn=cn;
        return;
      }
      Resource columns=p.findResource("main|columns");
      if(columns!=null) columns=columns.child;
      loadColumns(columns,profile);
      error=p.get("__err");
      lorows=new cibRowSet(colcount);
      hirows=new cibRowSet(colcount);
      newrows=new cibNewRowSet(colcount);
      chgsets=new cibChgSet[20];
      rowCache=new RowCache(16,colcount);
      browse.cols=cols;
      browse.colcount=cols.length;
    }
    recalcColumns();
    if(!Utils.nullStr(error)) Utils.okBox(error,"Error");
    browse.cn=cn;
  }

  void loadRelatedToSelect(int idx, String related) {
    String query=related.substring(1,related.length());
    cEdit.RS cached=(cEdit.RS)cEdit.relatedSelects.get(query);
    if(cached!=null) {
      cols[idx].selectFrom=cached.selectFrom;
      cols[idx].selectValues=cached.selectValues;
      cols[idx].dataValues=cached.dataValues;
      cols[idx].dvCount=cached.dataValues==null?0:cached.dataValues.length;
    } else {
      browse.setSelectOptions(idx, query, true);
      cEdit.RS rs;
      rs=new cEdit.RS();
      rs.selectFrom=cols[idx].selectFrom;
      rs.selectValues=cols[idx].selectValues;
      rs.dataValues=cols[idx].dataValues;
      cEdit.relatedSelects.put(query,rs);
    }
  }

  void loadColumns(Resource colDef, Resource profile) {
    Resource p;
    String s;
    int idx=0;
    for(;colDef!=null;colDef=colDef.next,idx++) {
      cibCol col=cols[idx]=new cibCol(colDef);
      if(col.bind>0) {
        lastFetchedCol=idx;
        bindidxs[col.bind]=idx;
      }
      if(profile!=null) {
        if((p=profile.findResource(col.name))!=null) {
          col.profile=p;
          if((s=p.get("default"))!=null) {
            col.defvalue=s;
            col.validateDefValue="Y".equals(p.get("validateDefault"));
          }
          if((s=p.get("selectFrom"))!=null) {
            String ss=p.get("dataValues");
            browse.setSelectOptions(idx,s,ss);
            if(ss!=null) {
              col.relatedCol=0;
              col.fkCol=null;
              col.fkCond=null;
              col.fkTable=null;
              col.relatedCond=null;
              col.relatedColDefault=null;
              col.related=null;
            }
          }
          if((s=p.get("editable"))!=null) col.editable=cApplet.characterAt(s,0);
          if((s=p.get("relation"))!=null) col.setRelationParams(s);
          if((s=p.get("visible"))!=null) col.visible=cApplet.characterAt(s,0);
          if((s=p.get("width"))!=null) col.pixlength=cApplet.string2int(s);
        }
      }
      if (col.related!=null&&col.related.startsWith("@"))
        loadRelatedToSelect(idx, col.related);
    }
  }

  public void loadColumnsFrom(Resource p) {
    Resource c=p.child;colcount=0;
    while(c!=null) {colcount++; c=c.next;}
    browse.colcount=colcount;
    browse.cols=cols=new cibCol[colcount];
    lastFetchedCol=-1;
    bindidxs=new int[colcount+1];
    for(int i=0;i<=colcount;i++) bindidxs[i]=-1;
    loadColumns(p.child, browse.profile);
    lorows=new cibRowSet(colcount);
    hirows=new cibRowSet(colcount);
    newrows=new cibNewRowSet(colcount);
    chgsets=new cibChgSet[20];
    rowCache=new RowCache(16,colcount);
    toFetch=0;
    sqlrowcount=0;
    chgsetcnt=0;
    nscrC=-1;
    nscrR=-1;
    lastRowIndex=-1;
    lastRow=null;
  }

}
