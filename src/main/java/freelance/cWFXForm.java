package freelance;

import ixsarex.IxsaRex;
import ixsarex.IxsaRexSql;
import ixsarex.Resource;
import ixsarex.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import galmetro.Control;

public class cWFXForm extends cForm {
  protected String     wfxfile, path, cls;
  public    String     loadSelect, loadInto, menuName;
  public    static Container tabToEmbed;
  public    static cWFXForm  formToEmbed;
  protected ArrayList  browses = new ArrayList();
  cTab          commTab;
  int           tabcnt;
  public    Resource   profile;
  protected static HashMap litCache = new HashMap();
  int           tabord;
  private   boolean profileDisabled;

  public HashMap namedControls = new HashMap();

  public static final String TAB = new String(new byte[]{(byte)9 });
  public static final String CR  = new String(new byte[]{(byte)13});
  public static final String LF  = new String(new byte[]{(byte)10});

  public cWFXForm(String name, int nouse) {
    super(name);
  }

  public cWFXForm(String wfx) {
    this(wfx, "");
  }

  public cWFXForm(String wfx, String wfxdir) {
    super("");
    path = cApplet.defStr(wfxdir);
    wfxfile = path+wfx;
    setName(wfxfile);
    tabbedPane = new JTabbedPane();
    formToEmbed = this;
    load(cApplet.ixsaRex());
  }

  public void setName(String name) {
    int pos;
    if( (pos = name.indexOf('@')) != -1 ) {
      srcApp = name.substring(0,pos).toLowerCase();
      name = name.substring(pos+1,name.length());
    }
    super.setName(name);
    wfxfile = name;
  }

  protected void load(IxsaRex fx) {
    String s,tabname,ctlname;
    int ctlcnt;
    HashMap size_map = null;
    cTab tab = null;
    if( applet.profile_wfx != null ) {
      profile = applet.profile_wfx.findResource(getName().toUpperCase());
    }
    else {
      profile = null;
    }
    JPanel panel = new JPanel(new BorderLayout());

    fx.lock(this);

    fx.fastxcache(srcApp, "x","Name=wfo\u0007wfx="+wfxfile+"\u0007"+"FnId=2048",
                                "wfx:"+wfxfile);
    if (!fx.ok()) {
      fx.unlock();
      return ;   // loading failed
    }

    int wsize, hsize, noScroll;
    try {
      setTitle( fx.readR1() );

      wsize = 7+Integer.parseInt(fx.readR1(),10);
      hsize=    Integer.parseInt(fx.readR1(),10);
      loadSelect = fx.readR1();
      loadInto = fx.readR1();
      s = fx.readR1();
      int lengths = ((s != null) && (loadInto != null)) ? 1 : 0;
      if( lengths != 0 ) {
        size_map = (HashMap)litCache.get(wfxfile);
        if( size_map == null ) {
          String[] atoms = Utils.strTokenize(s      ,",");
          String[] targs = Utils.strTokenize(loadInto,",");
          lengths = ((atoms != null) && (targs != null)) ? 1 : 0;
          if( lengths != 0 ) {
            size_map = new HashMap();
            for( int i=0,max=targs.length; i<max; i++ ) {
              size_map.put(targs[i], new Integer(Utils.string2int(atoms[i])));
            }
            litCache.put(wfxfile, size_map);
          }
        }
      }
      else {
        size_map = null;
      }
      s = fx.readR1();        // read options
      if( cApplet.characterAt(s,1) == 'Y' ) checkModifyOnCancel = false;
      noScroll = (cApplet.characterAt(s,2) == 'Y') ? 1 : 0; // focus outta scroll pane
      uniEval = cUniEval.loadUniEval(fx.readR1());
      saveCommand = fx.readR1();
      tabcnt = Integer.parseInt(fx.readR1(),10); // tab count
      if( tabcnt > 1 ) hsize = hsize+14;         // ensuring show tab
      for( int i=0; i<tabcnt; i++ ) {            // for each tab
        tabname = fx.readR1();
        tab = addTab(tabname);                   // add tab.
        tab.menuName = fx.readR1();
        if( i == 0 && tab.menuName != null ) {
          menuName=tab.menuName;
          setToolbar(menuName);
        }
        if( tabname.equals("<common>") ) {
          commTab = tab;
          tab.setVisible(true);
        }
        ctlcnt = Integer.parseInt(fx.readR1(),10); // each control
        for( int j=0; j<ctlcnt; j++ ) {
          ctlname = fx.readR1();                  // read name
          fx.readR1();                            // discard, colrule
          cls = fx.readR1();
          int x = Integer.parseInt(fx.readR1(),10);
          int y = Integer.parseInt(fx.readR1(),10);
          int w = Integer.parseInt(fx.readR1(),10);
          int h = Integer.parseInt(fx.readR1(),10);
          boolean visible = fx.readR1().equals("Y");
          if(! "F".equals(cls) ) {
            tabToEmbed = tab;
            cControl ctl = (cControl)Class.forName(cls).newInstance();
            Component c = ctl.self();
            c.setName(ctlname);
            tab.add(c);
            namedControls.put(ctlname, c);
            c.setLocation(x,y);                  // place it
            c.setSize(w, h);
            tabToEmbed = null;
            if( !visible ) c.setVisible(false);  // profile override this soon
            ctl.readProperties(fx);
            if( ctl instanceof cEdit ) {
              cEdit e = (cEdit)ctl;
              if( lengths != 0 &&                                // has maplist
                  e.dataValues == null &&                        // no bindlist
                  e.mdoc.limit == 32767  ) {               // no occurs rule
                Integer limitval = (Integer)size_map.get(ctlname);
                if( limitval != null ) {
                  e.setMaxLength(limitval); // default length from bindlist
                }
              }
              setProfileTo(e);
            }
            else if( ctl instanceof cCheckBox ) {
              setProfileTo((cCheckBox)ctl);
            }
            else if( ctl instanceof cControl ) {
              setProfileToControl(c);
            }
          }
          else {
            tab.addFrame(x,y,x+w-1,y+h-1);
          }
        }
      }
    } catch (Throwable e) {
         fx.unlock();
         cApplet.handleException(e);
         return ; // on exception, return;
    }

    fx.unlock();

    setSize(wsize-1, hsize-1);

    int max = 0;
    if(commTab != null ) { // layout common tab before create tabbedPane
      Component[] comps = commTab.getComponents();
      int siz  = commTab.getComponentCount();
      for( int i=0; i<siz; i++ ) {
        int t = comps[i].getLocation().y + comps[i].getSize().height;
        if( t > max ) max = t;
      }
      for( int i=0; i<commTab.frames.size(); i++ ) {
        int t;
        if( (t = commTab.frameB(i)) > max ) max = t;
      }
      if( max != 0 ) {
        commTab.setSize(new Dimension(1000, max+5));
      }
    }
    if( commTab != null ) {
      panel.add(commTab, BorderLayout.NORTH );
    }

    if( tabcnt > 1 ) {
      panel.add(tabbedPane, BorderLayout.CENTER);
    }
    else {
      panel.add(tab,        BorderLayout.CENTER);
    }

    panel.doLayout();
    if( noScroll != 0 ) setContentPane(panel);
    else               setContentPane(new JScrollPane(panel));
    panel.setBackground(cApplet.formColor);
    setSize(wsize, hsize);
    applet.addForm(this);
    if( uniEval != null ) {
      call_onCreate(fx, false);
    }
    else {
      for(int i=0; i<browses.size(); i++ ) {
        ((cBrowse)browses.get(i)).clear();
        addComponentListener((cBrowse)browses.get(i));
      }
    }
    if( noCloseOnEnter ) cApplet.bindKey(this,"ENTER", "none");
  }

  protected void call_onCreate(IxsaRex fx, boolean deferred) {
    try {
      uniEval.setForm(this);
      uniEval.onCreate(getName());
      uniEval.onShowTab(0);
      uniEval.endAction();

      for( int i=0; i < browses.size(); i++ ) {
        cBrowse b = ((cBrowse)browses.get(i));
        setProfileTo(b);
        if( !deferred ) {
          addComponentListener(b);
          WTXTableModel.noExec = true;  // tell browse load no execution
          if( cApplet.nullStr(path) ) {
            b.load(fx);
          }
          else {
            b.load(fx, b.xloader, path+b.wtxfile);
          }
          WTXTableModel.noExec = false;
        }
        uniEval.setBrowse(b);
        uniEval.onCreate(b.getName());
        uniEval.endAction();
      }
    } catch (RuntimeException e) {
         throw e;
    } catch (Exception e) {
      WTXTableModel.noExec = false;
      cApplet.handleException(e);
    }
  }

  public void setMaximum(boolean flag) throws PropertyVetoException {
    ComponentEvent e = new ComponentEvent(this, 0);
    for(int i=0; i<browses.size(); i++ ) {
      ((cBrowse)browses.get(i)). componentResized(e);
    }
    super.setMaximum(flag);
    for(int i=0; i<browses.size(); i++ ) {
      ((cBrowse)browses.get(i)).componentResized(e);
    }
  }

  public void acceptDrop() {
    if( tabbedPane == null ) return;
    Component[] components = tabbedPane.getComponents();
    for( int i=0; i<components.length; i++ ) {
      ((cTab)components[i]).acceptDrop();
    }
  }

// public api

  void registerBrowse( cBrowse b ) {
    browses.add(b); // add browse to array.
  }

  public cTab addTab(String name) {
    cTab tab = new cTab(this, name,tabord++);
    if( tabcnt >= 1 ) {
      tabbedPane.addTab(name, null, tab, null);
      tabbedPane.addChangeListener(tab);
    }
    return tab;
  }

  public void showTab(int pos) {
    tabbedPane.setSelectedIndex(pos);
  }

  public boolean refreshWithCondition(String condition) {
    clearForm();
    clearModify();

    IxsaRexSql sql = cApplet.sql();

    String[] res = sql.SqlImmeBatch(replaceMetaSymbols(loadSelect,false), condition);
    String[] arr = cApplet.strTokenize(loadInto, "~");
    if( res == null ) return false;
    boolean ok = true;
    for( int i=0; i<res.length; i++ ) {
      sql.SqlImmeSetBatchResult(res[i]);
      if( sql.result() ) {
        StringTokenizer toker = new StringTokenizer(arr[i], ",");
        while( toker.hasMoreTokens()) {
          String name;                 // to name.
          cControl bio = getControl(name = toker.nextToken());
          String value = sql.SqlImmeNext();
          if( bio != null ) {
            bio.setText(value);
          }
          else {
            System.out.println("Control ["+name+"] not found.");
          }
        }
      }
      else {
        StringTokenizer toker = new StringTokenizer(arr[i], ",");
        while( toker.hasMoreTokens()) {
          String name;                 // to name.
          cControl bio = getControl(name = toker.nextToken());
          if( bio != null ) {
            bio.setText(null);
          }
          else {
            System.out.println("Control ["+name+"] not found.");
          }
        }
        if( i == 0 ) {
          ok = false;
          break;
        }
      }
    }
    reloadRelations();
    clearModify();
    return ok;
  }

  protected boolean checkRulesMatch(Resource rule) {
    Resource child,grand;
    boolean retval=true;
    String text;
    if( rule != null ) {
      child = grand = rule.child;
      for(;child != null; child = child.next ) {
        if( (child.child != null) &&
            (",all,any,".indexOf(","+child.sName+",") != -1 ) ) {
            // now child = each sub-tree
          boolean matchall = "all".equals(child.sName);
          for(grand = child.child;grand != null; grand = grand.next ) {
            text = grand.sData;
            boolean notflag = false;
            if( text != null && !"".equals(text) ) {
              if( text.charAt(0) == '!' ) {
                notflag = true; text = text.substring(1, text.length());
              }
              String valuelit = ","+text+",";
              cControl bio = getControl(grand.sName);
              if( bio != null ) {
                text = bio.getText();
                boolean match = ((valuelit.indexOf(","+text+",") != -1) ||
                                 (cApplet.nullStr(text) && valuelit.indexOf("<null>") != -1)) != notflag;
                if( matchall ) {
                  if( !match ) return false;
                }
                else {
                  if( match ) return true;
                }
              }
            }
          }
          retval = matchall;
        }
      }
    }
    return retval;
  }

  public void loadForm(boolean load) {
    if( profileDisabled ) {
      profileDisabled = false;
      enableAll(true);
    }
    super.loadForm(load);
    if( profile != null ) {
      Resource rule = profile.findResource("settings|disableWhen");
      String text,except=null;
      if( rule != null ) {
        for(Resource r = rule.child; r != null; r = r.next ) {
          text = r.sData;
          if( text == null || text.length() == 0 ) continue;
          if( "except".equals(r.sName)) {
            except = r.sData;
          }
          else {
            boolean notflag = false;
            if( text.charAt(0) == '!' ) {
              notflag = true; text = text.substring(1, text.length());
            }
            String valuelit = ","+text+",";
            cControl bio = getControl(r.sName);
            if( bio != null ) {
              text = bio.getText();
              if( ((valuelit.indexOf(","+text+",") != -1) ||
                  (cApplet.nullStr(text) && valuelit.indexOf("<null>") != -1)) != notflag
                ) {
                enableAll(false);
                if( except != null ) {
                  cUniEval e = uniEval != null ? uniEval : new cUniEval();
                  e.setForm(this);
                  e.setEnabledList(true, except);
                  e.endAction();
                }
                profileDisabled = true;
              }
              break;
            }
          }
        }
      }
      rule = profile.findResource("settings|checkPermissions");
      if( rule != null ) {
        for( Resource r = rule.child; r != null; r = r.next ) {
          String id,ctllit;
          id = r.get("name");
          ctllit = r.get("enables");
          if( ctllit != null &&
              ctllit.length()>0 &&
              id != null &&
              id.length()>0 &&
              !cUniEval.acmGranted(id)
            ) {
            cUniEval e = uniEval != null ? uniEval : new cUniEval();
            try {
              e.form = this;
              profileDisabled = true;
              if( "%".equals(ctllit) ) {
                enableAll(false);
              }
              else {
                e.setEnabledList(false, ctllit);
              }
            } finally {
              e.form = null;
            }
          }
        }
      }
      rule = profile.findResource("settings|focusOrders");
      if( rule != null ) {
        setFocusTraversalPolicy(new FTraversal(rule));
      }
    }
  }

  public void evalRelations() {
    RelAction a = new RelAction();
    cUniEval.allChildren(this, a);
  }

  protected final boolean relatedCanLoad(String cname) {
    if( loadInto == null ) {
      formLoading = false;
      return true;
    }
    int pos = (","+loadInto.replace('~',',')+",").indexOf(","+cname+",");
    char c;
    if( pos == -1 ) return true;
    if( pos >0 && (c=loadInto.charAt(pos-1)) != ',' && c != '~' ) {
      return true;
    }
    pos += cname.length();
    if( loadInto.length() > pos &&
      (c=loadInto.charAt(pos)) != ',' && c != '~' ) {
      return true;
    }
    return false;
  }

// public api
  public cControl getControl(String id) {
    return (cControl)namedControls.get(id);
  }

  public Component getNamedComponent(String id) {
    return (Component)namedControls.get(id);
  }
// public api end

// protected like
  protected final void setProfileTo(cBrowse bio) {
    if( profile == null ) return;
    Resource r = profile.findResource(bio.getName());
    if( r == null ) return;
    String value = r.get("editable");
    if( value != null ) {
      bio.setEnabled(!"N".equals(value));
    }
    value = r.get("visible");
    if( value != null ) {
      bio.setVisible(!"N".equals(value));
    }
  }

  protected final void setProfileTo(cEdit edit) {
    if( profile == null ) return;
    Resource r = profile.findResource(edit.getName());
    if( r == null ) return;
    String value = r.get("default");
    if( value != null ) {
      edit.defvalue = value;
      edit.validateDefValue = "Y".equals(r.get("validateDefault"));
    }
    value = r.get("selectFrom");
    if( value != null ) {
      String list = r.get("dataValues");
      edit.setSelectOptions(value, list);
      if( list != null ) {
        edit.setRelated(null, null, 0,null,null, null);
      }
    }
    value = r.get("editable");
    if( value != null ) {
      edit.setEditable(!"N".equals(value));
    }
    value = r.get("visible");
    if( value != null ) {
      edit.setVisible(!"N".equals(value));
    }
    value = r.get("relation");
    if( value != null ) {
      edit.setRelationParams(value);
    }
    if( "Y".equals(r.get("notnull")) ) {
      edit.setNotNull(true);
    }
  }

  protected final void setProfileTo(cCheckBox chk) {
    if( profile == null ) return;
    setProfileToControl(chk);
    Resource r = profile.findResource(chk.getName());
    if( r == null ) return;
    String value = r.get("default");
    if( value != null ) {
      chk.defvalue = value;
    }
  }

  protected final void setProfileToControl(Component comp) {
    if( profile == null ) return;
    Resource r = profile.findResource(comp.getName());
    if( r == null ) return;
    String value = r.get("editable");
    if( value != null ) {
      comp.setEnabled(!"N".equals(value));
    }
    value = r.get("visible");
    if( value != null ) {
      comp.setVisible(!"N".equals(value));
    }
  }

// protected like end

  public void reloadRelations() {
    RLA rla = new RLA();
    cUniEval.allChildren(this, rla);
    int empcnt, valcnt;
    cEdit e;

    valcnt = rla.valEdits.size();
    StrBuffer queries = new StrBuffer();
    for( int i=0; i<valcnt; i++ ) {
      e = (cEdit)rla.valEdits.get(i);
      if( i > 0 ) queries.append("~");
      queries.append(e.getRelationQuery(e.getText()));
    }
    IxsaRexSql sql = cApplet.sql();
    if( valcnt > 0 ) {
      String[] res = sql.SqlImmeBatch(queries.toString());
      for( int i=0; res != null && i<valcnt; i++ ) {
        e = (cEdit)rla.valEdits.get(i);
        e.evalRelation(e.getText(),true, res[i]);
      }
    }
    empcnt = rla.empEdits.size();
    for( int i=0; i<empcnt; i++ ) {
      e = (cEdit)rla.empEdits.get(i);
      e.evalRelation("", true, null);
    }
  }

  protected void browsesToXIF(StringBuffer sb, ArrayList browses) {
    cBrowse browse;
    cibCol   col;
    int bcnt, rowcnt, colcnt, r,c;
    String value;
    bcnt = browses.size();
    for( int i=0; i<bcnt; i++ ) {
      browse = (cBrowse)browses.get(i);
      sb.append(browse.getName()).append("{");
      colcnt = browse.colcount;
      for( r=0,rowcnt=browse.totalRows();r<rowcnt; r++ ) {
        sb.append(LF);
        sb.append(TAB).append(r).append("{");
        for( c=0; c<colcnt; c++ ) {
          col = browse.cols[c];
          value = browse.getTableText(r,c);
          if( col.visible != 'Y' || value == null ) {
            continue;
          }
          sb.append(LF);
          sb.append(TAB); sb.append(TAB);
          sb.append(col.name);
          sb.append("=");
          sb.append((value.replace('\n',' ')));
        }
        sb.append(LF).append(TAB).append("}");
      }
      sb.append(LF).append("}");
    }
  }

  public StringBuffer toXIF () {
     if( namedControls == null ) return null;
     Object[] keyarr = namedControls.keySet().toArray();
     int ctl_len;
     if(   keyarr == null || (ctl_len = keyarr.length) == 0 ) return null;
     String s, text;
     StringBuffer sb = new StringBuffer();
     ArrayList browses = new ArrayList();
     sb.append("HEADER{");
     for( int i=0; i<ctl_len; i++ ) {
       s = (String)keyarr[i];
       cControl bio = getControl(s);
       if( bio == null ) continue;
       if( bio instanceof cBrowse ) {
         browses.add(bio);
         continue;
       }
       if( (text = bio.getText()) == null ) {
         continue;
       }
       sb.append(LF);
       sb.append(TAB);
       sb.append(s);
       sb.append("=");
       sb.append((text.replace('\n',' ')));
     }
     sb.append(LF+"}");
     if( browses.size() > 0 ) {
       browsesToXIF(sb, browses);
     }
     return sb;
  }

  public boolean saveFormAs() {
    String fname = cApplet.openFileDlg("formdata", true);
    if( fname == null ) return false;
    int pos = fname.lastIndexOf(".");
    if( pos == -1 || pos < fname.length()-9 ) {
      fname = fname+".formdata";
    }
    StringBuffer sb = toXIF();
    if( sb == null ) return false;
    File f = new File(fname);
    try {
      f.createNewFile();
      try (FileOutputStream fos = new FileOutputStream(f)) {
        byte[] b = sb.toString().getBytes();
        fos.write(b, 0, b.length);
      }
    } catch (Exception e) { cApplet.handleException(e);return false; }
    return true;
  }

  protected void onDestroy() {
    super.onDestroy();
    if( namedControls != null ) {
      namedControls.clear();
      namedControls = null;
    }
    if( browses != null ) {
      browses.clear();
      browses = null;
    }
  }

  class RelAction extends cAction {
    public boolean onAction(Control ctl) {
       if( ctl instanceof cEdit ) {
         ((cEdit)ctl).evalRelation();
       }
       return true;
    }
  }

  class RLA extends cAction {
    ArrayList valEdits = new ArrayList();
    ArrayList empEdits = new ArrayList();
    public boolean onAction(Control ctl) {
      if( ctl instanceof cEdit ) {
        cEdit e = (cEdit)ctl;
        if( !cApplet.nullStr(e.fkAddInto) ) {
          if( cApplet.nullStr(e.getText()) ) {
            empEdits.add(ctl);
          }
          else {
            valEdits.add(ctl);
          }
        }
      }
      return true;
    }
  }

  class FTraversal extends DefaultFocusTraversalPolicy {
    Resource DEF; // default rule
    protected FTraversal(Resource def) {
      DEF = def;
    }
    Component getDefComp(Component c, boolean backward) {
      Resource child = DEF.child, rule;
      String path;
      for( rule=child; rule!=null; rule=rule.next ) {
        if( checkRulesMatch(rule) ) break;
      }
      path = (rule != null ) ? rule.get("path") : null;
      String comps[];
      int pos = 0;
      if( path != null && (comps = cApplet.strTokenize(path, ",")) != null ) {
        for( ;pos<comps.length; pos++ ) {
          if( comps[pos].equals(c.getName()) ) break;
        }
        if( pos < comps.length ) {
          if( backward ) {
            if( pos > 0 ) {
              return (Component)getControl(comps[pos-1]);
            }
          }
          else {
            if( pos + 1 < comps.length ) {
              return (Component)getControl(comps[pos+1]);
            }
          }
        }
      }
      return null;
    }

    public Component getComponentAfter(Container a, Component c ) {
      Component nc = getDefComp(c, false);  // forward
      if( nc == null ) nc = super.getComponentAfter(a,c);
      return nc;
    }

    public Component getComponentBefore(Container a, Component c ) {
      Component nc = getDefComp(c, true);  // backward
      if( nc == null ) nc = super.getComponentBefore(a,c);
      return nc;
    }
  }
}
