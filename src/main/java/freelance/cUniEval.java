package freelance;

import ixsarex.IxsaRex;
import ixsarex.IxsaRexSql;
import ixsarex.Resource;
import ixsarex.Utils;
import ixsarex.XClassLoader;
import ixsarex.ctDateTime;

import freelance.plus.transfers.DataTransfers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import galmetro.BrowserLauncher;
import galmetro.Control;
import galmetro.Form;
import galmetro.MainFrame;
import galmetro.ixsarex.IxsaRexFrame;

///////////////////////////////////////////////////////////////////////////////
//
// CLASS    cUniEval
//
///////////////////////////////////////////////////////////////////////////////

  public class cUniEval implements DataTransfers.WCM_AttachmentHost, DataTransfers.Drop
  {
  // Form properties -----------------------------------------------------------
  protected cForm form;
  protected Control ctl;
  public cBrowse browse;
  protected int column;

  // Connection database -------------------------------------------------------
  protected IxsaRexSql sql;
  
  // Validation status --------------------------------------------------------
  protected boolean validating;
  private static Stack stack = new Stack();
  class st_item
    {cBrowse browse;
     cForm form;
     Control ctl;
     public st_item(cBrowse browse,cForm form,Control ctl)
       {this.browse=browse; this.ctl=ctl; this.form=form;}
    }

  public static boolean alertInvalidControls = true;
  public static cApplet applet = (cApplet)MainFrame.frame();

  public static Hashtable actions;

  // Formular pripojeny v onCreate
  public cForm boundForm;
  // Databaze a user z prihlaseni
  static String DATABASE = "", USER = "";

  public static boolean loadUniEvalSilent = false;
  
  ///////////////////////////////////////////////////////////////////////////////
  protected static XClassLoader extendingLoader; // instance vlastniho loaderu
  public static Resource resources, parameters, profiles;
  public static String licenseExtensions; // licencovana rozsireni
  public static ArrayList languages = new ArrayList(); // preklady Languages
  public static HashMap languageTexts = new HashMap();
  public static String languageCurrent; // prelozeny jazyk
  private static String loadedRes = null; // nahrane resources
  public static cUniEval uniEval = null;
  private static String acm_list;
  private static HashMap acmprop_list;
  private static boolean acm_inited;
  private static final String pdel = new String(new byte[] {8});

  ///////////////////////////////////////////////////////////////////////////////
  public static void registerLogin(String db, String user)
    {DATABASE = db; USER = user;
     IxsaRex fx = ixsaRex();
     actions = new Hashtable();

     // Nacteni parametru
     Resource.bCheckInheritance = true;
       parameters =
       fx.loadResourceCmd("Task="+cApplet.APP+".readxif"+"\u0007"+
                          "parameters=Y"+
                          "\u0007"+
                          "CID="+fx.CID());
     Resource.bCheckInheritance = false;
     IxsaRexSql s = sql();
     cApplet.DB = s.DB;
     cApplet.USER = s.USER;
     cApplet.CID = fx.CID();
     try {
           cApplet.IMG_INS = resImage(fx,"freelance/img/ins.gif");
           cApplet.IMG_DEL = resImage(fx,"freelance/img/del.gif");
           cApplet.IMG_UPD = resImage(fx,"freelance/img/upd.gif");
           cApplet.IMG_MENU_ITEM = resImage(fx,"freelance/img/tree1.gif");

           profiles = parameters != null ?
                          parameters.findResource("localProfiles") : null;
           licenseExtensions = parameters != null ?
                               parameters.get("license|extensions") : null;
           if (!nullStr(licenseExtensions))
             {licenseExtensions = ","+licenseExtensions+",";
              parameters.set("license|extensions","");
             }
           else licenseExtensions = null;

           // kontrola platnosti licence a upozorneni 10 dni predem ...
           int until = parameters != null ?
                         cApplet.string2int(parameters.get("license|until")) : 0;
           if (until != 0)
             {long out = until*1000L-System.currentTimeMillis();
              if (out < 0) cApplet.okBox("Freelace Licence vypršela, kontaktujte správce systému.","Upozornění");
              else
                {int days = (int)(out/1000/86400);
                 if (days < 10)
                   {if (days < 1)  cApplet.okBox("Freelace Licence vypršela, kontaktujte správce systému.","Upozornění");
                    else cApplet.okBox("Platnost Freelace Licence je "+days+" dni.","Upozornění");
                   }
                }
             }

           Resource.replAllXifs(profiles,profiles);
         }
     catch (Exception e)
       {cApplet.handleException(e);
        cApplet.errText("Chyba při čtení profilů.");
       }
    }

  // Nacteni obrazku ze zdroje
  public static Image resImage(IxsaRex fx,String name)
    {URL url = applet.getResource("/"+name);
     try
       {if (url == null) url = IxsaRex.getURL(fx.serverPath()+name);
        return Toolkit.getDefaultToolkit().getImage(url);
       }
     catch (Exception e)
       {cApplet.handleException(e);
        return null;
       }
    }

  // Formular, ktery obsahuje komponentu
  public final static cForm getForm(Component comp)
    {if (comp instanceof cForm) return (cForm)comp;
     while (true)
       {comp = comp.getParent();
        if (comp == null || (comp instanceof cForm)) break;
       }
     return (cForm)comp;
    }

  // Funkce vykona akci nad vsemi komponentami
  public final static boolean allChildren(Container parent,cAction action)
    {if (action instanceof controlAction)
       return allControls(parent,(controlAction)action);
     if (parent instanceof JInternalFrame) parent = ((JInternalFrame)parent).getContentPane();  
     int i = 0;
     int max = parent.getComponentCount();
     if (max != 0)
       {Component[] comps = parent.getComponents();
        for (;i < max;i++)
          {if ((comps[i] instanceof Control) &&
               !action.onAction((Control)comps[i])) break;
           if (comps[i] instanceof Container)
             {if (!allChildren((Container)comps[i],action)) break;}
          }
       }
     return i >= max;
    }

  // Funkce vykona akci nad vsemi kontrolami
  public final static boolean allControls(Container parent,controlAction action)
    {if (parent instanceof JInternalFrame) parent = ((JInternalFrame)parent).getContentPane();  
     int i = 0;
     int max = parent.getComponentCount();
     if (max != 0)
       {Component[] comps = parent.getComponents();
        for (;i < max;i++)
          {if (comps[i] instanceof cControl)
             {if (!action.onAction((cControl)comps[i])) break;}
           if (comps[i] instanceof Container)
             {if (!allControls((Container)comps[i],action)) break;}
          }
       }
     return i >= max;
    }

  ///////////////////////////////////////////////////////////////////////////////
  public final boolean evalBrowseColumn(cBrowse b,int column)
    {if (validating) return true;
     validating = true;
     setBrowse(b);
     this.column = column;
     boolean retval = onValidate(browse.cols[column].name);
     endAction();
     validating = false;
     return retval;
    }

  public final boolean evalFormItem(Control c)
    {if (c instanceof cEdit)
       {if (((cEdit)c).__browse != null) return true;}
     setForm(getForm(c.self()));
     ctl = c;
     String name = c.self().getName();
     boolean retval = name != null ? onValidate(name) : true;
     endAction();
     return retval;
    }

  public final boolean evalFormItem(cForm form,String name,Control ctl,cBrowse browse)
    {setForm(form);
     this.ctl = ctl;
     this.browse = browse;
     boolean retval = name != null ? onValidate(name) : true;
     endAction();
     return retval;
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Obslouzeni zanoreni
  public final void setForm(cForm f)
    {stack.push(new st_item(browse,form,ctl));
     form = f; browse = null; ctl = null; sql = sql();
    }

  public final void setBrowse(cBrowse b)
    {stack.push(new st_item(browse,form,ctl));
     browse = b; form = null; ctl = browse; sql = sql();
    }

  public final void endAction()
    {if (!stack.empty())
       {st_item it = (st_item)stack.pop();
        browse = it.browse; form = it.form; ctl = it.ctl;
       }
    }

  public final boolean inForm()
    {return form != null;}

  public final boolean inBrowse()
    {return browse != null;}

  ///////////////////////////////////////////////////////////////////////////////
  public String getText()
    {return ctl.getText();}

  public void setText(String s)
    {ctl.setText(s);}

  ///////////////////////////////////////////////////////////////////////////////
  public final double getDouble()
    {return Utils.string2double(getText());}

  public void setDouble(double v)
    {ctl.setText(cApplet.double2string(v));}

  ///////////////////////////////////////////////////////////////////////////////
  public final int getInt()
    {return Utils.string2int(getText());}

  public void setInt(int v)
    {setText(Utils.int2string(v));}

  ///////////////////////////////////////////////////////////////////////////////
  public String getText(String name)
    {if (browse != null) return browse.getNamedColText(name);

     try {return getControl(name).getText();}
     catch (Exception e)
       {if (alertInvalidControls)
          System.out.println("Control ["+name+"] not found.");
        return null;
       }
    }

  public final String getDataText(String name)
    {if (browse != null)
       {int c = browse.colID(name);
        return browse.value2data(c,browse.getColText(c));
       }
     else return getText(name);
    }

  public final boolean setDataText(String name,String text)
    {if (browse != null)
       {int c = browse.colID(name);
        return browse.setColText(c,browse.data2value(c,text));
       }
     else return setText(name,text);
    }

  public final long getLong(String name)
    {return Utils.string2int(getText(name));}

  public final int getInt(String name)
    {return Utils.string2int(getText(name));}

  public final double getDouble(String name)
    {return Utils.string2double(getText(name));}

  public final ctDateTime getDateTime(String name)
    {try {return new ctDateTime(getText(name));}
     catch (Exception e) {return null;} // nechci nahlasovat formatovaci exception
    }

  public boolean setText(String name,String s)
    {if (browse != null)
       {return browse.setNamedColText(name,s);}

     try {getControl(name).setText(s); return true;}
     catch (Exception e)
       {if (alertInvalidControls) System.out.println("ST:Control "+name+" not found.");
        return false;
       }
    }

  public boolean setInt(String name,int v)
    {if (browse != null)
       {return browse.setNamedColText(name,String.valueOf(v));}

     try {getControl(name).setText(String.valueOf(v)); return true;}
     catch (Exception e)
       {if (alertInvalidControls) System.out.println("SL:Control "+name+" not found.");
        return false;
       }
    }

  public boolean setDouble(String name,double v)
    {if (browse != null)
       {return browse.setNamedColText(name,cApplet.double2string(v));}

     try {getControl(name).setText(cApplet.double2string(v)); return true;}
     catch (Exception e)
       {if (alertInvalidControls)
          System.out.println("SD:Control "+name+" not found.");
        return false;
       }
    }

  public final void setDateTime(String name,ctDateTime dt)
    {setText(name,dt != null ? dt.getString() : "");}

  ///////////////////////////////////////////////////////////////////////////////
  // Nastavi pocet sloupcu editu podle delek sloupcu vysledku queryString
  // Pokud controlNames je prazdne nenastavi
  public final boolean setLimitsBySqlQuery(String queryString,String controlNames)
    {if (inForm())
      {int[] lengths = sql.SqlGetLengths(queryString);
       String[] names = Utils.strTokenize(controlNames,",");
       if (lengths != null && names != null)
         {int max = names.length;
          if (lengths.length < max) max = lengths.length;
          cControl ctl;
          for (int i = 0;i < max;i++)
            {ctl = getControl(names[i]);
              if (ctl != null && (ctl instanceof cEdit))
                {((cEdit)ctl).setColumns(lengths[i]);}
            }
          return max > 0;
         }
      }
     return false;
    }

  // Nacte hodnoty do kontrol v controlNames
  public final void sqlReadInto(String controlNames)
    {String[] names = cApplet.strTokenize(controlNames,",");
     for (int i = 0;i < names.length;i++)
       setText(names[i],sql.SqlImmeNext());
    }

  // Nacte prvni sloupec selectu do listu
  public final String[] sqlToList(String sqlq)
    {ArrayList list = new ArrayList();
     sql.SqlImmeRows(sqlq,1,-1); // radky
     while (sql.result())
       {list.add(sql.SqlImmeNext());
        sql.fetchNext();
       }
     int cn = list.size();
     if (cn == 0) return null;
     String[] items = new String[cn];
     for (int i = 0;i < cn;i++) 
       {items[i] = (String)list.get(i);}  
     list = null;
     return items;
    }

  // Nastavi pocet sloupcu podle sirky sloupcu fields z tabulky table
  // Pokud controlNames je prazdne nenastavi
  public final boolean setLimitsBySql(String table,String fields,String controlNames)
    {return setLimitsBySqlQuery("SELECT "+fields+" FROM "+table,
                                controlNames);
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Nalezne kontrolu ve formulari ...
  public final cControl getFormControl(String name)
    {cForm org_form = form;
     if (inForm()) return getControl(name);
     cBrowse org_browse = browse;
     form = getForm(browse);
     browse = null;
     cControl ctl = getControl(name);
     browse = org_browse; form = org_form;
     return ctl;
    }

  // Nalezne text kontroly ve formulari ... i z browsu ...
  public final String getFormText(String name)
    {cForm org_form = form;
     if (inForm()) return getText(name);
     cBrowse org_browse = browse;
     form = getForm(browse);
     browse = null;
     String txt = getText(name);
     browse = org_browse; form = org_form;
     return txt;
    }

  public final int getFormInt(String name)
    {return Utils.string2int(getFormText(name));}

  public final double getFormDouble(String name)
    {return Utils.string2double(getFormText(name));}

  public final ctDateTime getFormDateTime(String name)
    {try {return new ctDateTime(getFormText(name));}
     catch (Exception e) {return null;} // nechci nahlasovat formatovaci exceptiony
    }

  public final boolean setFormText(String name,String value)
    {if (inForm()) return setText(name,value);
     cBrowse org_browse = browse;
     cForm org_form = form;
     form = getForm(browse);
     browse = null;
     boolean retval = setText(name,value);
     browse = org_browse; form = org_form;
     return retval;
    }

  public final boolean setFormInt(String name,int value)
    {if (inForm()) return setInt(name,value);
     return setFormText(name,String.valueOf(value));
    }

  public final boolean setFormDouble(String name,double value)
    {if (inForm()) return setDouble(name,value);
     return setFormText(name,cApplet.double2string(value));
    }

  public final void setFormDateTime(String name,ctDateTime value)
    {if (inForm()) setDateTime(name,value);
     else setFormText(name,value != null ? value.getString() : "");
    }

  ///////////////////////////////////////////////////////////////////////////////
  public final void enable(String name)
    {if (browse != null) browse.enableNamedCol(name,true);
     else getControl(name).self().setEnabled(true);
    }

  public final void disable(String name)
    {if (browse != null) browse.enableNamedCol(name,false);
     else getControl(name).self().setEnabled(false);
    }

  // Do controlNames je dana sada jmen komponentu
  public final void setEnabledList(boolean enable,String controlNames)
    {String[] names = Utils.strTokenize(controlNames,",");
     int cn;
     if (browse != null)
       for (cn = 0;cn < names.length;cn++)
         {int cx = browse.colID(names[cn]);
          if (cx != -1) browse.enableCol(cx,enable);
         }
     else if (form != null)
       for (cn = 0;cn < names.length;cn++)
         {cControl c = getControl(names[cn]);
          if (c != null) c.self().setEnabled(enable);
         }
    }

  // Nastavi enabled kontrolam, jejichz jmeno zacina likeControllerName a nezacina notLikeControllerName (null = bez omezeni)
  public final void setEnabledAll(boolean enable,String likeControllerName,String notLikeControllerName)
    {if (Utils.nullStr(likeControllerName)) likeControllerName = null;
     if (Utils.nullStr(notLikeControllerName)) notLikeControllerName = null;
     if (browse != null)
       for (int i = 0;i < browse.cols.length;i++)
         {cibCol cx = browse.cols[i];
          if ((likeControllerName == null || cx.name.startsWith(likeControllerName)) &&
              (notLikeControllerName == null || !cx.name.startsWith(notLikeControllerName)))
           browse.enableCol(i,enable);
         }
     else
       {EnableAction itm = new EnableAction();
        itm.nameLike = likeControllerName;
        itm.nameNotLike = notLikeControllerName;
        itm.bSet = enable;
        allChildren(form,itm);
       }
    }

  class EnableAction extends cAction
    {String nameLike,nameNotLike;
     boolean bSet;
     public boolean onAction(Control c)
       {Component cc = c.self();
        String name = cc.getName();
        if (name != null && (nameLike == null || name.startsWith(nameLike)) &&
           (nameNotLike == null || !name.startsWith(nameNotLike)))
         cc.setEnabled(bSet);
        return true;
       }
    }

  public final void enableAll()
    {setEnabledAll(true,null,null);}

  public final void disableAll()
    {setEnabledAll(false,null,null);}

  private static int __dropcnt;

  // Zpracovani udalosti formulare
  public void onCreate(String formClassName)
    {if (form != null) boundForm = form;}
  
  public void onFormClose() {}

  // Spusti se kdyz se clovek prihlasi
  public void onLogin() {}
  
  // Spusti se kdyz se clovek odhlasi
  public void onLogout() {}  

  // Spusti se pred obnovenim formulare
  public void onPrepareRefresh() {}

  // Validace kontroly; tlacitka FPB_ spousti funkce
  public boolean onValidate(String controlName)
    {if (form != null && this != cApplet.uniEval && (controlName.startsWith("FPB_")))
       {boolean bHP = false,bWRO = false,bXP = false,bDX = false,bJava = false,bPF = false;
        // Spusteni aplikacni funkce _HP@<KOD>@<CMD>
        // Aplikacni funkce _WRO,_XP,_DX,_JAVA,_PF
        if ((bHP = controlName.startsWith("FPB_HP@")) ||
            (bWRO = controlName.startsWith("FPB_WRO@")) ||
            (bXP = controlName.startsWith("FPB_XP@")) ||
            (bDX = controlName.startsWith("FPB_DX@")) ||
            (bJava = controlName.startsWith("FPB_JAVA@")) || (bPF = controlName.startsWith("FPB_PF@")))
          {String cmd[] = cApplet.strTokenize(controlName,"@");
           if (cmd.length >= 3)
             {// Pred vykonanim provedu ulozeni
              if (!form.checkModifyAndSave(cmd[2])) return false;
             }
           if (bPF)
             {String ctls = "";
              for (int i = 2;i < cmd.length;i++)
                {if (i > 2)
                   {ctls += ",";}
                 ctls += cmd[i]; 
                }
              String[] controls = cApplet.strTokenize(ctls,",");
              if (cmd.length > 2)
                {String[] values = new String[controls.length];
                 for (int i = 0;i < controls.length;i++) values[i] = getText(controls[i]);
                 applet.pf(cmd[1],controls,values);}
              else
                {applet.pf(cmd[1]);}
              return true;
             }
          
           String params = "";
           if (bDX || bJava)
             {for (int i = 2;i < cmd.length;i++)
                {params += ctlPar(cmd[i]);}
              if (bDX)
                {IxsaRex.XRESULT res = cApplet.ixsaRex().DX(cmd[1],params);
                 if (cApplet.ixsaRex().ok() && !nullStr(res.data)) cApplet.okBox(res.data,"Informace");
                }
              else
                {String res = cApplet.ixsaRex().ixsarexNoCompressed("java","Class="+cmd[1]+"\u0007"+params);
                 if (!nullStr(res)) cApplet.okBox(res,"Informace");
                }
              return true;
             }
           else
             {String param = cmd[1];
              for (int i = 2;i < cmd.length;i++) param += ctlPar(cmd[i]);
              if (bHP) cApplet.hp(param);
              else if (bWRO) cApplet.wro(param);
              else if (bXP) cApplet.xp(param);
             }
          }
        else
          {// Systemova funkce _<NAZEV>
           cApplet.uniEval.setForm(form);
           boolean rval = cApplet.uniEval.onValidate(controlName);
           cApplet.uniEval.endAction();
           return rval;
          }
       }
     return true;
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Zapsani defaultnich a predvolenych hodnot
  public void onNew()
    {}

  // Volani je tesne po nacteni formulare
  public void onLoad()
    {}

  ///////////////////////////////////////////////////////////////////////////////
  /**
    Vraci komponentu aktualniho formulare podle jejiho jmena.
  */
  public cControl getControl(String controlName)
    {return form.getControl(controlName);}

  public cBrowse getBrowse(String name)
    {if (form == null) return (cBrowse)getForm(browse).getControl(name);
     return (cBrowse)getControl(name);
    }

  ///////////////////////////////////////////////////////////////////////////////
  /**
    Zpracuje nestandartni polozky menu. Metoda vraci true pokud dovede
    zpracovat polozku.
  */
  public boolean onMenu(cMenu item)
    {return false;}

  ///////////////////////////////////////////////////////////////////////////////
  /**
    Akce pri zobrazeni zalozky
  */
  public void onShowTab(int tab)
    {}

  ///////////////////////////////////////////////////////////////////////////////
  /**
    Akce po uspesnem ulozeni.
  */
  public void onSaveOk(IxsaRex fx)
    {}

  /**
    Vlastni ulozeni.
  */
  public boolean onCustomSave()
    {return true;}

  ///////////////////////////////////////////////////////////////////////////////
  /**
    Akce pri smazani radku
  */
  public void onDeleteRow(boolean all)
    {}

  /**
    Validace radku. Vraci true, pokud je radek v poradku.
  */
  public boolean onRowValidate()
    {return true;}

  /**
    Akce pri kliku na header radky browsu.
  */
  public boolean onRowHeaderClick(MouseEvent e,long rowNo)
    {return false;}

  /**
    Akce pri kliku na header sloupce browsu.
  */
  public boolean onColumnHeaderClick(MouseEvent e,int columnNo)
    {return false;}

  public boolean forEachFunction()
    {return true;}

  ///////////////////////////////////////////////////////////////////////////////
  /**
    Vraci false, pokud se nema ukladat.
  */
  public boolean canSave()
    {return true;}

  ///////////////////////////////////////////////////////////////////////////////
  public cUniEval() {}

  ///////////////////////////////////////////////////////////////////////////////
  // Komunikace s IxsaRex
  public static String par(String name,int v)
    {return "\u0007"+name+"="+String.valueOf(v);}

  public static String par(String name,String v)
    {if (v == null || v.length() == 0) return "";
     return "\u0007"+name+"="+v;
    }

  public static String par2WEB(String name,String v)
    {if (v == null || v.length() == 0) return "";
     return "\u0007"+name+"="+IxsaRex.string2WEB(v);
    }

  public static String parDouble(String name,double v)
    {return "\u0007"+name+"="+cApplet.double2string(v);}

  public static String parList(String names,String vals,String del)
    {String retval = "";
     String[] n = Utils.strTokenize(names,",");
     String[] v = Utils.strTokenize(vals,del);
     if (n == null || v == null) return retval;
     int max = n.length;
     if (v.length < max) max = v.length;
     for (int i = 0;i < max;i++)
       retval += par(n[i],v[i]);
     return retval;
    }

  public String ctlPar(String name)
    {return par(name,(form == null && browse == null) ? null : getText(name));}

  public String ctl2WEB(String name)
    {return par2WEB(name,(form == null && browse == null) ? null : getText(name));}

  public String ctls2WEB(String names)
    {String retval = "";
     String[] items = Utils.strTokenize(names,",");
     if (items == null) return retval;
     for (int i = 0;i < items.length;i++)
       {retval += ctl2WEB(items[i]);
       }
     return retval;
    }

  ///////////////////////////////////////////////////////////////////////////////
  public static String user()
    {return sql().USER;}

  public static String USER()
    {return sql().USER.toUpperCase();}

  public static String database()
    {return sql().DB;}

  public static String DATABASE()
    {return sql().DB.toUpperCase();}

  public final static IxsaRex ixsaRex()
    {return IxsaRexFrame.ixsaRex();}

  public final static IxsaRexSql sql()
    {return IxsaRexFrame.sql();}

  public static String CID()
    {return IxsaRexFrame.ixsaRex().CID();}

  public static String APP()
    {return IxsaRexFrame.ixsaRex().APP;}

  ///////////////////////////////////////////////////////////////////////////////
  // Vytvori instanci tridy podle jmena
  public static Object newObject(String className)
    {Class extendingClass = xloadClass(className);
     try // zkouset vysledek
       {return extendingClass != null ? extendingClass.newInstance() : null;}
     catch (Throwable e)
       {System.out.println(e);
        if (!loadUniEvalSilent) Utils.okBox("Error loading class "+className+".","class loader");
        return null;
       }
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Nacte tridu; jmeno bez balicku se doplni jmenem aplikace
  public static Class xloadClass(String className) 
    {try
       {if (className == null) return null;
        if (className.indexOf('.') == -1) className = APP()+"."+className;
        return extendingLoader != null ? applet.getClass().forName(className,true,extendingLoader) :
                                       applet.getClass().forName(className);
       }
     catch (Throwable e) 
       {if (extendingLoader != null)
          try {return extendingLoader.loadClass(className);}
          catch (Throwable e2)
            {System.out.println(e2); 
             if (!loadUniEvalSilent) Utils.okBox("Error loading class "+className+".","class loader");
             return null;
            }
        System.out.println(e);
        if (!loadUniEvalSilent) Utils.okBox("Error loading class "+className+".","class loader");
        return null;
       }
    }
  
  ///////////////////////////////////////////////////////////////////////////////
  // Vytvori instanci uniEval podle jmena tridy
  public static cUniEval loadUniEval(String uniEvalName)
    {return (cUniEval)newObject(uniEvalName);
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Nacteni obrazku a jazyku z resources
  public static Resource postLoadResources(IxsaRex fx) throws Throwable
    {
     languages.clear(); languageTexts.clear();
     languageCurrent = null;

     if (resources == null) return resources;

     // Nacti nejdriv obrazky ...
     {Resource res = resources.findResource("Images");
      Resource child;
      if (res != null)
      for (child = res.child;child != null;child = child.next)
        {if (child.sData != null) {child.cargo = resImage(fx,child.sData);}
         else child.cargo = null;
        }
     }

     // Nacti jazyky ...
     {Resource res = resources.findResource("Languages");
      Resource lang,item;
      if (res != null)
        for (lang = res.child;lang != null;lang = lang.next)
          {
          for (item = lang.child;item != null;item = item.next)
            {if (item.sData != null) 
               {String name = cApplet.strReplace(cApplet.strReplace(cApplet.strReplace(item.sName,"\\x20"," "),"\\x5b","["),"\\x5d","]");
                languageTexts.put(lang.sName+"|"+name,item.sData);
               }
            }
          languages.add(lang.sName);
          }
     }
     return resources;
    }

  // Vrati prelozeny retezec ...
  public static String getInLanguage(String key)
    {
     if (languageCurrent == null || key == null) return key;
     String txt = (String)languageTexts.get(languageCurrent+"|"+key);
     return txt != null ? txt : key;
    }

  // Umoznuje nastavit jazyk (localizaci)
  public static void setLanguage(String lang)
    {
     languageCurrent = lang;
     // close all (safe) ...
     while (true)
       {JInternalFrame[] frames = applet.desktop.getAllFrames();
        if (frames == null || frames.length <= 0) break;
        if ((frames[0]) instanceof cForm) ((cForm)(frames[0])).checkModifyOnCancel = false;
        if ((frames[0]) instanceof Form) ((Form)(frames[0])).close();
       }
     // load tree
     applet.commander.loadTree();
    }

  // Nacte actualni definici resources
  public static boolean loadResources(IxsaRex fx,String name)
    {try
       {if (!name.equals(loadedRes) || resources == null)
          {
           resources = cApplet.resources = fx.loadResource(name+".xre");

           postLoadResources(fx);

           loadedRes = name;
           
           return true;
          }
       }
     catch (Throwable e) {Utils.okBox(e.getMessage(),"Error loading resources"); return true;}

     return false;
    }

  // Vraci text z resources
  public static String resGet(String name)
    {
     return resources.get("Texts|"+name);
    }

  // Vraci obrazek z resources nebo null
  public static final Image resImage(String name)
    {
     if (name == null) return null;
     Resource r = resources.findResource("Images|"+name);
     return r != null ? (Image)(r.cargo) : null;
    }

  public URL getURL(String url)
    {try
       {url = Utils.strReplace(Utils.strReplace(Utils.strReplace(url,"?\u0007Task=","?"+IxsaRex.wtp+"Task="),"\u0007","&"),"%07","&");
        return new URL(new URL(ixsaRex().serverPath()),url);
       }
     catch (Exception e) {}
     return null;
    }

  static String getServer()
    {return cApplet.instance().getServer();}

  public static void openDocument(String url)
    {try {BrowserLauncher.openURL(url);}
     catch (Exception e) {cApplet.handleException(e);}
    }

  public static void openDocument(URL url)
    {if (url != null) openDocument(url.toString());
    }

  public static void openIxsaRexDocument(String task,String params)
    {IxsaRex fx = ixsaRex();
     if (fx == null) return;
     params = Utils.defStr(params);
     openDocument(fx.ixsarexPath()+
                  "\u0007"+"Task="+fx.APP+'.'+task+
                  "\u0007"+"CID="+fx.CID()+"\u0007"+
                  IxsaRex.string2WEB(params));
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Helpery
  // Prave tlacitko mysi
  public static boolean rClk(MouseEvent e)
    {return (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;}

  public final static String strReplace(String src,String s,String d)
    {return Utils.strReplace(src,s,d);}

  public boolean prePaste(cForm ml,cControl ctlSrc)
    {
     if (ctlSrc instanceof cBrowse)
       {cBrowse b = (cBrowse)ctlSrc;
        if (b != null && b.isRelateAutoInsert())
          {if (!b.unEdit(false)) return false;
           if (!b.relateAutoInsert(ml)) return false;
          }
       }
     return true;
    }

  public boolean postPaste(cForm ml,cControl ctlSrc)
    {if (ctlSrc instanceof cBrowse)
       {cBrowse b = (cBrowse)ctlSrc;
        if (b != null && b.isRelateAutoInsert())
          {if (!b.unEdit(true)) return false;
           ml.setFocus();
           cBrowseForm bf = (cBrowseForm)ml;
           b = bf.browse;
           b.autoInsValue((String)bf.getPasteObject());
           return false;
          }
       }
     return true;
    }

  public void ctlFont(String controlNames,Font f)
    {String[] names = cApplet.strTokenize(controlNames,",");
     for (int i = 0;i < names.length;i++)
       {cControl ctl = getControl(names[i]);
        if (ctl != null)
          ctl.self().setFont(f);
       }
    }

  public void ctlBold(String controlNames)
    {ctlFont(controlNames,cApplet.createBoldFont(applet.getFont()));}

  public void ctlFrame(String controlNames,Color c)
    {
     String[] names = cApplet.strTokenize(controlNames,",");
     Border b = BorderFactory.createLineBorder(c);
     for (int i = 0;i < names.length;i++)
       {JComponent item = (JComponent)getControl(names[i]).self();
        if (item instanceof JTextComponent)
          {
           Insets insets = ((JTextComponent)item).getMargin();
           item.setBorder(b);
           ((JTextComponent)item).setMargin(insets);
          }
        else item.setBorder(b);
       }
    }

  // Oznameni poctu zapsanych priloh
  public static void form_nofifyAttachments(final int drop_count)
    {__dropcnt = drop_count;
     SwingUtilities.invokeLater(new Runnable() 
       {public void run()
          {cApplet.okBox("Počet zapsaných příloh: "+cUniEval.__dropcnt,
                         "Databáze dokumentů");}
       });
    }

  // Zapise pretazene soubory jako prilohy formulare
  public static boolean form_drop(cUniEval uniEval,cForm TARG_FORM,String fromCmp,DataTransfers.cDropTarget e)
    {
     File[] files = e.getFileList();
     if (files == null || files.length == 0) return false;
     if (TARG_FORM.checkModifyAndSave(fromCmp))
       {String WCM_binds = uniEval.WCM_getBINDS();
        int drop_count = 0;
        for (int i = 0;i < files.length;i++) 
          if (DataTransfers.WCM_attachFile(files[i],WCM_binds)) drop_count++;
        form_nofifyAttachments(drop_count);
       }
     return false;
    }

  public String WCM_getBINDS()
    {return null;} // musi nastavit kdo pouzije
 
  // Vraci jestli uniEval zpracoval drop
  public boolean drop(final DataTransfers.cDropTarget e)
    {return false;}

  public void setEditDecimals(String controlNames,int decimals)
    {String[] names = cApplet.strTokenize(controlNames,",");
     for (int i = 0;i < names.length;i++)
        getEdit(names[i]).decimals = decimals;
    }

  public cEdit getEdit(String controlName)
    {cControl ctl;
     if (form == null) ctl = getForm(browse).getControl(controlName);
     else ctl = form.getControl(controlName);
     return (cEdit)ctl
       ;
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Toolbar
  public final void toolbarAdd(int x,int y,int width,int height,cControl ctl)
    {toolbarAddComp(x,y,width,height,ctl.self());}

  public final void toolbarAddComp(int x,int y,int width,int height,Component comp)
    {Container cont = toolbarGet();
     if (cont != null)
       {cont.add(comp);
        comp.setLocation(x,y);
        comp.setSize(width,height);
       }
    }

  // Nalezne nejblizsi zalozku nebo formular
  public Container toolbarGet()
    {Container cont;
     if (inBrowse()) cont = browse;
     else cont = form;
     while (cont != null && !(cont instanceof cTab) && !(cont instanceof cForm)) cont = cont.getParent();
     if (cont == null) return null;
     if (cont instanceof cBrowseForm) cont = ((cBrowseForm)cont).tbPane;
     if (cont instanceof cForm) cont = ((cForm)cont).getContentPane();
     return cont;
    }

  public cBrowse newBrowse(int x,int y,int width,int height,String name)
    {cBrowse b = new cBrowse(ixsaRex(),name);
     toolbarAdd(x,y,width,height,b);
     return b;
    }

  public cForm getForm()
    {return browse != null ? getForm(browse) : form;}

  ///////////////////////////////////////////////////////////////////////////////
  // Prava (acm)
  public static void acmReset()
    {acm_inited = false;}

  public static void acmInit(cApplet a)
    {if (acm_inited) return;
     IxsaRex fx = a.getSharedRequester();
     String app = cApplet.APP;
     acmprop_list = new HashMap();
     try
       {fx.lock(fx);
        fx.setApp("acm");
        acm_list = cApplet.defStr(fx.ixsarex("x","Name=acm_db\u0007_act=g"));
        if (!fx.ok())
          {cApplet.okBox("Error in authorization process, application will exit.","Critical error");
           System.exit(-1);
          }
        // seznam prav a vlastnosti oddelene znaky 5, 3 a 4
        String[] parts = cApplet.strTokenize(acm_list,new String(new byte[] {5}));
        if (parts != null && parts.length > 1)
          {acm_list = cApplet.defStr(parts[0]);
           String[] props = cApplet.strTokenize(parts[1],new String(new byte[] {3}));
           if (props != null)
             for (int i = 0;i < props.length;i++)
               {String[] prop = cApplet.strTokenize(props[i],new String(new byte[] {4}));
                if (prop != null && prop.length == 2 && !cApplet.nullStr(prop[1]))
                  {String key = cApplet.defStr(prop[0]);
                   if (key.endsWith("_list"))
                     acmprop_list.put(key,cApplet.strcat((String)acmprop_list.get(key),",",prop[1]));
                   else if (acmprop_list.get(key) == null)
                     acmprop_list.put(key,prop[1]);
                  }
               }
          }
        fx.setApp(app);
        if (!fx.ok()) acm_list = "";
        acm_inited = true;
       }
     catch (Exception e) {cApplet.handleException(e);}
     finally
       {fx.unlock();
        fx.setApp(app);
       }
    }

  // Administratori maji vsechna prava
  private static boolean acmAdmin()
    {return ",sysadm,sa,dba,admin,".indexOf(","+cApplet.USER.toLowerCase()+",") != -1;}

  public static boolean acmGranted(String right)
    {if (acmAdmin()) return true;
     acmInit(applet);
     return (","+acm_list+",").indexOf(","+right+",") != -1;
    }

  public static String acmProperty(String name)
    {if (acmAdmin()) return null;
     acmInit(applet);
     return (String)acmprop_list.get(name);
    }

  // Vraci validator: zadany nebo validator formulare komponenty
  public static cUniEval getValidator(Component ref,cUniEval uniEval)
    {return uniEval != null ? uniEval :
                              (getForm(ref) != null ? getForm(ref).uniEval : null);
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Browse events
  /**
    Akce po nacteni browsu.
  */
  public void onBrowseLoad()
    {}

  /**
    Vraci true, kdyz je text kontroly controlName prazdny.
  */
  public boolean nullField(String controlName)
    {return cApplet.nullStr(getText(controlName));
    }

  /**
    Umoznuje upravit hledany vyraz pro sloupec inDatabaseColumn.
  */
  public String browseConvertSearched(String inDatabaseColumn,String expression)
    {
     return expression;
    }

  ///////////////////////////////////////////////////////////////////////////////
  // XP instance
  public String fetchXP(String xpName,String xpStringParameter,String expr)
    {
     if (expr != null)
       {
        return cXP.fetch(xpName,xpStringParameter+"\u0007fetchExpression="+IxsaRex.string2WEB(expr));
       }
     return null;
    }

  ///////////////////////////////////////////////////////////////////////////////
  public static final boolean nullStr(String s)
    {return s == null || s.length() == 0;
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Paste target
  public boolean isPasteTargetText()
    {cForm aform = browse != null ? browse.getForm() : form;
     return aform.pasteTarget != null && !nullStr(aform.pasteTarget.getText());
    }

  public cForm getPasteTargetForm()
    {cForm aform = browse != null ? browse.getForm() : form;
     return aform.pasteTarget != null ? getForm((Component)aform.pasteTarget) : null;
    }

  public static final String defStr(String s)
    {return s != null ? s : "";
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Html vysledek v kontejneru desktopu
  static class HtmlRes extends JPanel
    {HtmlPane p;
     String lastData = "";

     public HtmlRes()
       {setLayout(new BorderLayout());
        
        add(new JScrollPane(p = applet.createAppHtmlPane()),BorderLayout.CENTER);
        p.setEditable(false);
        JButton close = new JButton();
        close.addActionListener(new AbstractAction() 
          {public void actionPerformed(ActionEvent ev)
             {cApplet.setDesktopContainer(null);
             }});
        close.setIcon(MainFrame.icon("/freelance/img/cancbt.gif"));
        close.setHorizontalAlignment(SwingConstants.LEFT);
        close.setText("Zavřít");
        add(close,BorderLayout.NORTH);
       }

     public void setText(String txt)
       {lastData = txt;
        p.setText(txt);
       }

     public String getText() {return lastData;}

     public Dimension getPreferredSize()
       {Dimension dim = super.getPreferredSize();
        dim.height = cApplet.instance().getSize().height/5;
        return dim;
       }
    }

  public static void setHtmlResult(String txt)
    {setHtmlResult(txt,false);}

  public static void setHtmlResult(String txt,boolean append)
    {HtmlRes html;
     if (cApplet.curContainer != null && (cApplet.curContainer instanceof HtmlRes))
       {html = (HtmlRes)cApplet.curContainer;}
     else
       {html = new HtmlRes();
        cApplet.setDesktopContainer(html);
       }
     html.setText(append ? html.getText()+txt : txt);
    }

  public void initBy(cUniEval uniEval)
    {
     sql = uniEval.sql;
     form = uniEval.form;
     browse = uniEval.browse;
     ctl = uniEval.ctl;
     column = uniEval.column;
    }

  ///////////////////////////////////////////////////////////////////////////////
  // Soucty hodnot kontrol
  public void setSumInt(String name,String controlNames)
    {String[] controlNamesTokens = cApplet.strTokenize(controlNames,",");
     int i;
     int total = 0;
     for (i = 0;i < controlNamesTokens.length;i++) total += getInt(controlNamesTokens[i]);
     setInt(name,total);
    }

  public void setSumDouble(String name,String controlNames)
    {String[] controlNamesTokens = cApplet.strTokenize(controlNames,",");
     int i;
     double total = 0.0;
     for (i = 0;i < controlNamesTokens.length;i++) total += getDouble(controlNamesTokens[i]);
     setDouble(name,total);
    }

  protected void hp(String cmd)
    {if (form != null) cApplet.hp(form.srcApp,cmd);
     else if (browse != null) cApplet.hp(browse.srcApp,cmd);
     else cApplet.hp(cmd);
    }

  protected void wro(String cmd)
    {if (form != null) cApplet.wro(form.srcApp,cmd);
     else if (browse != null) cApplet.wro(browse.srcApp,cmd);
     else cApplet.wro(cmd);
    }

  public Resource getFormResource()
    {return (form != null && (form instanceof PF)) ? ((PF)form).getFormResource() : null;
    }

  public boolean appExendedBrowseSearch(cBrowse b,int column,String[] res)
    {return false;
    }
  
  ///////////////////////////////////////////////////////////////////////////////
  // Licencovana rozsireni
  ///////////////////////////////////////////////////////////////////////////////
  public static boolean checkExtension(String extension)
    {if (extension != null)
       {if (licenseExtensions != null && licenseExtensions.indexOf(","+extension+",") != -1) return true;
        cApplet.errText("Tato rozšíření není licencováno. ["+extension+"]");
       }
     return true;
    }

  public static boolean isExtension(String extension)
    {if (extension != null)
       {return licenseExtensions != null && licenseExtensions.indexOf(","+extension+",") != -1;
       }
     return true;
    }

  public void onReconnectApp() {}

  public boolean doAnimation() {return false;}

  public void animate() {return;}

  public boolean setTextAndValidate(String controlName,String valu)
    {boolean added = false;
     if (form == null && boundForm != null)
       {setForm(boundForm);
        added = true;
       }
     try
       {form.setText(controlName,valu);
        cControl control = form.getControl(controlName);
        if (control instanceof cEdit) ((cEdit)control).modify();
        boolean valdRes = form.controlValidate(form.getControl(controlName));
        if (added) {endAction(); added = false;}
        return valdRes;
       }
     catch (Exception e) 
       {if (added) {endAction(); added = false;}
        return false;
       }
    }
  }

///////////////////////////////////////////////////////////////////////////////
//   END OF FILE
///////////////////////////////////////////////////////////////////////////////
