/*
 * Reads every column property in the constructor through get, which substitutes a default whenever
 * the item is missing or Utils.nullStr holds for it. The "~" lists are split, and the relation
 * string is parsed into its four parts. setRelationParams can be called again later to replace the
 * relation, and parts it is not given are cleared.
 */
package freelance;

import ixsarex.Resource;
import ixsarex.Utils;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * One column of a WTX browse, read from its node under main|columns of the template.
 * The node's name is the column name; its items (all optional):
 * title, type (C/N/D), length, dec, width, visible (Y/N/n), editable (Y/+/N), notnull, ucase (Y),
 * bind (position in a fetched row, 0 = not fetched), bindflags (save records holding the column:
 * 1 edited, 2 new, 4 deleted), expression (SQL), default, validateDefault, selectFrom and dataValues
 * ("~" lists), relation (see setRelationParams), tip, align (0 left, 1 centre, 2 right), splitCheck.
 */
public class cibCol {
  public String name, title, expression, tip, defvalue, selectFrom;
  public String related, relatedCond, relatedColDefault, fkTable, fkCond, fkCol, fkAddList, fkAddInto;
  public char type, visible, defVisible, editable, notnull, ucase;
  public int length, dec, pixlength, visidx, bind, relatedCol, fkAddCount, dvCount, editAlign;
  public byte bindflags;
  public boolean formatNumber, validateDefValue, splitCheck;
  public String[] selectValues, dataValues;
  public TableCellEditor editor;
  public TableCellRenderer renderer;
  public Resource resource, profile;

  public cibCol(Resource col) {
    resource=col;
    name=col.sName;
    title=get("title",name);
    type=get("type","C").charAt(0);
    // A missing length becomes Integer.MAX_VALUE, which means no limit.
    length=Utils.string2int(get("length",""+Integer.MAX_VALUE));
    dec=Utils.string2int(col.get("dec"));
    pixlength=Utils.string2int(get("width","75"));
    // defVisible keeps the template value while visible may be changed later.
    visible=defVisible=get("visible","Y").charAt(0);
    editable=get("editable","N").charAt(0);
    notnull=get("notnull","N").charAt(0);
    ucase=get("ucase","N").charAt(0);
    bind=Utils.string2int(col.get("bind"));
    // A bound column with no bindflags gets 7 (1|2|4), so it is saved in edited, new and deleted
    // records; an unbound column gets 0.
    bindflags=(byte)Utils.string2int(get("bindflags",bind>0?"7":"0"));
    expression=get("expression",name);
    defvalue=col.get("default");
    validateDefValue="Y".equals(col.get("validateDefault"));
    // selectFrom keeps the raw string. In each value, everything from "//" on is cut off, so
    // "Yes//a~No" gives "Yes" and "No".
    selectValues=Utils.strTokenize(selectFrom=col.get("selectFrom"),"~");
    for(int i=0;selectValues!=null && i<selectValues.length;i++) {
      int k=selectValues[i].indexOf("//");
      if(k!=-1) selectValues[i]=selectValues[i].substring(0,k);
    }
    dataValues=Utils.strTokenize(col.get("dataValues"),"~");
    // dvCount is 0 when there is no dataValues list.
    dvCount=dataValues!=null?dataValues.length:0;
    setRelationParams(col.get("relation"));
    tip=col.get("tip");
    // Numeric columns default to right alignment (2) and all others to left (0).
    editAlign=Utils.string2int(get("align",type=='N'?"2":"0"));
    // Only numeric columns with decimals are formatted.
    formatNumber=type=='N' && dec>0;
    splitCheck="Y".equals(col.get("splitCheck"));
  }

  private String get(String key, String def) {
    String s=resource.get(key);
    return Utils.nullStr(s)?def:s;
  }

  /**
   * Sets the relation from "related[cond]~relatedCol[defaults]~fkTable[fkCond]~fkCol[fkAddList;fkAddInto]"
   * (the format of cEdit.setRelationParams); parts left out are cleared.
   */
  public void setRelationParams(String rPars) {
    // A null or short list leaves the later parts null, and part() passes those on so that the
    // matching fields are cleared.
    String[] p=Utils.strTokenize(rPars,"~"), s;
    s=part(p,0); related=s[0]; relatedCond=s[1];
    s=part(p,1); relatedCol=Utils.string2int(s[0]); relatedColDefault=s[1];
    s=part(p,2); fkTable=s[0]; fkCond=s[1];
    // The caller reads s[0] through s[2], so splitRelationInto must return at least three entries.
    s=part(p,3); fkCol=s[0]; fkAddList=s[1]; fkAddInto=s[2];
    // Counts the comma-separated targets; "a,b" gives 2, and no fkAddInto gives 0.
    fkAddCount=fkAddInto!=null?Utils.strTokenize(fkAddInto,",").length:0;
  }

  private static String[] part(String[] p, int i) {
    String s=p!=null && i<p.length?p[i]:null;
    // A missing part is passed with length -1.
    return cEdit.splitRelationInto(s,0,s!=null?s.length():-1);
  }
}
