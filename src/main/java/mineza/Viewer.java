package mineza;

import ixsarex.Resource;
import ixsarex.IxsaRex;

import freelance.cApplet;
import freelance.cChoice;
import freelance.cForm;
import freelance.cUniEval;
import freelance.plus.scripting.JavaScripter;
import programming.cProgEdit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import galmetro.BrowserLauncher;

public class Viewer extends JScrollPane
{
 Renderer R;
 JPanel header;
 JButton XLS;

 public Viewer()
 {
  this(null,null);
 }

 public Viewer(Resource R, Resource D)
 {
  if (R != null)
  {
   this.R=new Renderer(R != null ? R.child : null,D);

   JPanel viewportView = new JPanel();
   viewportView.add(this.R);
   getViewport().setView(viewportView);

   if (this.R.script != null && this.R.script.indexOf ("onInit()") != -1)
    Renderer.app.executeScript
    (
     new String[] {"renderer","viewer"},new Object[] {this.R,this},
     this.R.script + "\n onInit();"
    );
  }
 }

 public void putComponentToHeader(String id)
 {
  Component c = R.findItem(id);
  if (c == null) return;

  if (header == null)
  {
   header = new JPanel();
   header.setLayout(new StackLayout());
   setRowHeaderView(header);
  }

  header.add(c);
  header.updateUI();
 }

 public void reinitialize(Resource R, Resource D)
 {
  if (this.R == null && R != null)
  {
   this.R=new Renderer(R.child,D);

   JPanel viewportView = new JPanel();
   viewportView.add(this.R);
   getViewport().setView(viewportView);
  }

  if (this.R != null) this.R.reinitialize(R.child,D);
  XLS.setEnabled (this.R != null && this.R.root.parent.findResource("xlsGen")!=null);
 }

 public static Resource getResource(String FileName, String APP)
 {
  Resource R = new Resource();

  if (FileName != null)
  {
   FileName=FileName.toUpperCase();

   char[] buffer = cApplet.ixsaRex().ixsarexNoCompressed
   (
    APP,
    "dl",
    IxsaRex.param("Data","../reports/" + FileName + ".report")
   ).toCharArray();

   Resource.load(R,buffer,buffer.length,0);
  }

  if (R.child == null)
  {
   R.child = new Resource();
   R.child.parent = R;
   R.child.sName = "list";
   R.set ("layoutInPixels","Y");
  }

  return R;
 }

 public static Resource createDataSet(String FileName)
 {
  return createDataSet (FileName,"");
 }

 public static Resource createDataSet(String FileName, String moreParams)
 {
  if (FileName == null) return null;
  Resource R = new Resource();

  try
  {
   char[] buffer=cApplet.ixsaRex().ixsarex
   (
    "dx",
    IxsaRex.param("File","../reports/" + FileName) +
    moreParams
   ).toCharArray();

   Resource.load(R,buffer,buffer.length,0);
  }
  catch (Exception e)
  {
   System.out.println (e);
  }
  finally
  {
   if (R.child == null)
   {
    R.child = new Resource();
    R.child.parent = R;
    R.child.sName = "dataSet";
   }
  }

  return R;
 }

 public static class Form extends cForm
 {
  Viewer VIEWER;

  JButton FIRST;
  JButton PREV;
  JButton NEXT;
  JButton LAST;
  JButton PRINT;
  JButton PDF;

  public Form(String FN,String DF)
  {
   this(FN,DF,cApplet.APP);
  }


  public Form(String FN,String DF,String APP)
  {
   super("Report: " + FN);

   setContentPane(new ViewerPanel (this,FN,DF,APP));
  }
 }

 static class GApp implements App
 {
  cApplet app=cApplet.instance();
  JavaScripter js;

  public void executeScript(String[] var, Object[] par, String code)
  {
   if (js == null) js = new JavaScripter (null);
   if (var != null)
    for (int i = 0; i<var.length; i++)
     js.setVariable (var[i],par[i]);
   js.evaluate(code);
  }

  public Resource fetchResourceLibrary(String uri)
  {
   Resource R = new Resource();

   try
   {
    int pos = uri.indexOf(':');
    if (pos == -1) return null;

    String protocol = uri.substring (0,pos);
    String url      = uri.substring (pos+1,uri.length());

    if (!protocol.equals("x")) return null;

    IxsaRex.XRESULT xr;
    pos = url.indexOf('.');
    if (pos != -1)
    {
     xr = cApplet.ixsaRex().DX
     (
      url.substring(0,pos),
      "../reports/"+url.substring(pos+1,url.length()),
      null
     );

    }
    else xr = cApplet.ixsaRex().DX("../reports/"+url,null);

    if (xr == null) return null;
    char[] buffer = xr.data.toCharArray();

    Resource.load(R,buffer,buffer.length,0);
   }
   catch (Exception e)
   {
    System.out.println (e);
   }
   finally
   {
    if (R.child == null)
    {
     R.child = new Resource();
     R.child.parent = R;
     R.child.sName = "dataSet";
    }
   }

   return R;

  }

  public Font getFont()
  {
   return app.getFont();
  }

  public String openFileDlg(String dir, String title, boolean multiple)
  {
   cApplet.openFileDefault = dir;
   return cApplet.openFileDlg (title,multiple);
  }

  public boolean yesNoText(String msg)
  {
   return cApplet.yesNoText(msg);
  }

  public void errText(String msg)
  {
   cApplet.errText (msg);
  }

  public String inputChoice(String choice, String name)
  {
   app.inputChoice(choice,name);
   return app.inputString();
  }


  public URL getURL (String s)
  {
   try
   {
    if (s.startsWith("/")) return IxsaRex.getURL (cApplet.ixsaRex().serverPath() + s.substring(1,s.length()));
    return IxsaRex.getURL (s);
   }
   catch (Exception e)
   {
    System.out.println (e);
    return null;
   }
  }

  public void saveData (String app, String report, StringBuffer buffer)
  {
    cApplet.ixsaRex().DX
    (
     "fdev",
     "fdev",

     "FnId=2071\u0007_domain=FSO\u0007_app=" + app + "\u0007" +
     cUniEval.par2WEB ("_file","reports/"+report.toUpperCase()+".report") + "\u0007" +
     cUniEval.par2WEB ("Data0",buffer.toString())
    );
  }

  public String open()
  {
   String ret=null;
   String reports=null;

   ixsarex.Resource R = cApplet.ixsaRex().loadResourceCmd
   (
    "Task=fdev.x\u0007CID=" + cApplet.CID + "\u0007" +
    "Name=fdev" + "\u0007" +
    "FnId=2090" + "\u0007" +
    "App=" + cApplet.APP + "\u0007" +
    "Data=reports/*.report"
   );

   if (R != null && R.child!=null)
   {
    for (ixsarex.Resource rR = R.child; rR != null; rR = rR.next)
     if ("d".equals (rR.sData))
      reports = cApplet.strcat(reports,"~",rR.sName);

    if (reports == null)
     cApplet.okBox ("Nebyly nalezeny žádné reporty.","Informace");
    else if (cApplet.instance().inputChoice(reports.replace (',','~'), "Otevřít report"))
     ret = cApplet.instance().inputString();
   }
   else
   {
    cApplet.okBox ("Nebyly nalezeny žádné reporty.","Informace");
   }

   return ret;
  }

 }

 static public class ViewerPanel extends JPanel implements ActionListener, ItemListener
 {
  public Viewer VIEWER;

  JButton FIRST;
  JButton PREV;
  JButton NEXT;
  JButton LAST;
  JButton PRINT;
  JButton PDF;

  JButton ESC;
  JButton COPY;

  cChoice ZOOM;

  cForm FORM;

  static String decSeparator =
  Character.toString(
   new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator()
  );

  public ViewerPanel()
  {
   this(null,null,null,cApplet.APP);
  }

  public ViewerPanel(cForm F,String FN,String DF,String APP)
  {
   FORM = F;

   if (Renderer.app == null) Renderer.app = new GApp();

   setLayout (new BorderLayout());
   add(VIEWER = new Viewer(FN != null ? getResource(FN,APP) : null,createDataSet(DF)), BorderLayout.CENTER);

   JToolBar J = new JToolBar();

   if (FORM != null)
   {
    ESC = new JButton();
    ESC.setFocusable(false);
    ESC.addActionListener(this);
    ESC.setIcon(cApplet.icon("/freelance/img/cancbt.gif"));
    ESC.setToolTipText("Zavřít");
    J.add(ESC);
   }

   FIRST = new JButton();
   FIRST.setFocusable(false);
   FIRST.addActionListener(this);
   FIRST.setIcon(cApplet.icon("/freelance/img/firstrec.gif"));
   FIRST.setToolTipText("První strana");
   J.add(FIRST);

   PREV = new JButton();
   PREV.setFocusable(false);
   PREV.addActionListener(this);
   PREV.setIcon(cApplet.icon("/freelance/img/prevrec.gif"));
   PREV.setToolTipText("Předchozí strana");
   J.add(PREV);

   NEXT = new JButton();
   NEXT.setFocusable(false);
   NEXT.addActionListener(this);
   NEXT.setIcon(cApplet.icon("/freelance/img/nextrec.gif"));
   NEXT.setToolTipText("Následující strana");
   J.add(NEXT);

   LAST = new JButton();
   LAST.setFocusable(false);
   LAST.addActionListener(this);
   LAST.setIcon(cApplet.icon("/freelance/img/lastrec.gif"));
   LAST.setToolTipText("Poslední strana");
   J.add(LAST);

   ZOOM = new cChoice ()
   {
    public Dimension getMaximumSize()
    {
     Dimension d = super.getMaximumSize();
     d.width = 120;
     return d;
    }
   };

   ZOOM.setFocusable(false);
   ZOOM.setToolTipText("Lupa");
   ZOOM.addItem("25%");
   ZOOM.addItem("50%");
   ZOOM.addItem("75%");
   ZOOM.addItem("100%");
   ZOOM.addItem("150%");
   ZOOM.addItem("200%");
   ZOOM.addItem("250%");
   ZOOM.addItem("300%");
   ZOOM.setText("100%");
   ZOOM.addItemListener(this);
   J.add(ZOOM);

   PRINT = new JButton();
   PRINT.setFocusable(false);
   PRINT.addActionListener(this);
   PRINT.setIcon(cApplet.icon("/freelance/img/print.gif"));
   PRINT.setToolTipText("Tisk");
   J.add(PRINT);

   PDF = new JButton();
   PDF.setFocusable(false);
   PDF.addActionListener(this);
   PDF.setText("PDF...");
   J.add(PDF);

   VIEWER.XLS = new JButton();
   VIEWER.XLS.setFocusable(false);
   VIEWER.XLS.addActionListener(this);
   VIEWER.XLS.setIcon(cApplet.icon("/freelance/img/xls.gif"));
   J.add(VIEWER.XLS);
   VIEWER.XLS.setEnabled (VIEWER.R != null && VIEWER.R.root.parent.findResource("xlsGen")!=null);

   COPY = new JButton();
   COPY.setFocusable(false);
   COPY.addActionListener(this);
   COPY.setIcon(cApplet.icon("/freelance/img/cprowbt.gif"));
   COPY.setToolTipText("Kopírovat");
   J.add(COPY);

   add(J,BorderLayout.NORTH);

   SwingUtilities.invokeLater(new Runnable()
   {
    public void run()
    {
     int pz = VIEWER.R != null ? VIEWER.R.getPreferredZoom() : 0;
     if (pz != 0) ZOOM.setText(pz+"%");
    }
   }
   );
  }

  public void itemStateChanged(ItemEvent ev)
  {
   String s = ZOOM.getText();

   if (s != null && VIEWER.R != null)
   {
    s = s.substring (0,s.length()-1);
    VIEWER.R.updateZoom (cApplet.string2int(s));
   }

  }

  public void actionPerformed(ActionEvent ev)
  {
   if (ev.getSource() == NEXT) VIEWER.R.nextPage();
   else if (ev.getSource() == PREV) VIEWER.R.previousPage();
   else if (ev.getSource() == FIRST) VIEWER.R.firstPage();
   else if (ev.getSource() == LAST) VIEWER.R.lastPage();
   else if (ev.getSource() == PRINT) VIEWER.R.printReport();
   else if (ev.getSource() == ESC) FORM.close(false);
   else if (ev.getSource() == PDF) pdf();
   else if (ev.getSource() == COPY) copy();
   else if (ev.getSource() == VIEWER.XLS) xls();
  }

  void copy()
  {
   try
   {
    Renderer.OutTextContext ctx = new Renderer.OutTextContext();
    String OUT[] = cApplet.instance().inputParams
    (
     "Parametry",
     "Oddělovač des. míst",
     decSeparator,
     ":>.;,"
    );
    if (OUT == null) return;
    decSeparator = OUT[0];
    ctx.decSeparator = decSeparator.charAt(0);
    StringBuffer buffer = VIEWER.R.textRepresentation(ctx);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents
    (
     new StringSelection(buffer.toString()),
     null
    );
   }
   catch (Exception e)
   {
    System.out.println (e);
   }
  }

  void xls()
  {
   try
   {
    System.out.println ("xlsgen 1");
    Resource R = VIEWER.R.root.parent;
    Resource D = VIEWER.R.dataRoot;
    System.out.println ("xlsgen 2");
    XlsGen xg=new XlsGen();
    xg.processXmlDef( R, D, "temp.xls" );
    System.out.println ("xlsgen 3");
    BrowserLauncher.openURL("file:///" + new File("temp.xls").getAbsolutePath().replace('\\','/'));
    System.out.println ("xlsgen 4");
   }
   catch(java.lang.Throwable e)
   {
    Renderer.app.errText(e.getLocalizedMessage());
    System.out.println (e);
   }
  }


  void pdf()
  {

   // PDF export is loaded reflectively so the viewer works without it
   Object pdfGen = cUniEval.newObject("mineza.EI");

   if (pdfGen != null)
   {
    Object[][] P = new Object[2][];
    P[0] = new Object[1];
    P[1] = new Class[1];

    P[0][0] = VIEWER.R;
    P[1][0] = Renderer.class;

    cApplet.call (pdfGen,"pdfReport",P);
   }
  }
 }

 static class SelectEditor extends DefaultCellEditor
 {
  public SelectEditor()
  {
   super(new JTextField());
  }

  public Component getTableCellEditorComponent(JTable T, Object value, boolean isSelect, int row, int column)
  {
   JTextField tf=(JTextField)super.getTableCellEditorComponent(T,value,isSelect,row,column);
   tf.setHorizontalAlignment (column>=2 ? JTextField.RIGHT : JTextField.LEFT);
   tf.selectAll();
   return tf;
  }

  public boolean shouldSelectCell (EventObject anEvent)
  {
   return true;
  }
 }

 public static class DesignerForm extends cForm implements ActionListener
 {
  Designer designer;

  JButton SAVE;
  JButton SAVE_AS;
  JButton NEW;
  JButton OPEN;
  JButton CLOSE;
  JButton AL_L;
  JButton AL_T;
  JButton AL_W;
  JButton AL_H;
  JButton JOIN_R;
  JButton CONVERT;

  PaletteButton LIST;
  PaletteButton LABEL;
  PaletteButton PANEL;
  PaletteButton GRAPH_LINES;
  PaletteButton GRAPH_BARS;
  PaletteButton GRAPH_PIE;
  PaletteButton TEXTAREA;
  PaletteButton IMAGE;
  PaletteButton TR;

  JPanel design;
  JPanel source;
  ViewerPanel viewer;

  cProgEdit SOURCE;
  String FILE;
  String freelanceApp;

  JButton tb(JToolBar T, String title, String icon)
  {
   JButton B = new JButton();
   B.setFocusable(false);
   B.addActionListener(this);
   B.setToolTipText(title);
   if (icon != null) B.setIcon(cApplet.icon(icon));
   else B.setText(title);
   T.add(B);
   return B;
  }

  public DesignerForm(String fileName,String freelanceApp)
  {
   super("Report: " + fileName);

   FILE=fileName;

   if (Renderer.app == null) Renderer.app = new GApp();
   this.freelanceApp = freelanceApp;

   design=new JPanel();
   design.setLayout (new BorderLayout());

   source=new JPanel();
   source.setLayout(new BorderLayout());
   source.add(new JScrollPane(SOURCE = cProgEdit.getReportEditor()), BorderLayout.CENTER);

   JSplitPane splitPane = new JSplitPane();
   JPanel generalPanel = new JPanel();

   generalPanel.add(designer = new Designer(getResource(fileName,freelanceApp)));

   splitPane.setRightComponent (new JScrollPane(generalPanel));
   design.add (splitPane,BorderLayout.CENTER);

   JToolBar T = new JToolBar();
   CLOSE = tb (T,"Zavřít","/freelance/img/cancbt.gif");
   NEW   = tb (T,"Nový report...","/freelance/img/newdoc.gif");
   OPEN  = tb (T,"Otevřít report...","/freelance/img/formbt.gif");
   SAVE  = tb (T,"Uložit","/freelance/img/save.gif");
   SAVE_AS = tb (T,"Uložit jako...","/freelance/img/save.gif");
   T.add (new JToolBar.Separator());
   AL_L  = tb (T,"Zarovnat vlevo","/mineza/img/al_left.gif");
   AL_T  = tb (T,"Zarovnat nohoru","/mineza/img/al_top.gif");
   AL_W  = tb (T,"Zarovnat šířku","/mineza/img/al_w.gif");
   AL_H  = tb (T,"Zarovnat výšku","/mineza/img/al_h.gif");
   JOIN_R= tb (T,"Srovnat do řady","/mineza/img/order.gif");
   CONVERT=tb (T,"Konverze mm<->pixely",null);
   design.add(T,BorderLayout.NORTH);

   JPanel palette = new JPanel();
   palette.setLayout(new BoxLayout(palette,BoxLayout.Y_AXIS));
   palette.add(new JLabel(" "));
   palette.add (new JLabel("<html><b>Prvky reportu</b><br>Design reportu se vytváří metodou drag-drop."));
   palette.add(new JLabel(" "));

   PANEL = new PaletteButton (Designer.Positioned.class);
   PANEL.setText("<HTML><p align=center><b>panel</b>");
   PANEL.setToolTipText ("<html>Umožňuje vkládat další prvky na konkrétní pozici a nastavit jim přesnou velikost."); 
   palette.add(PANEL);

   LIST = new PaletteButton (Designer.List.class);
   LIST.setText("<html><p align=center><b>list</b>");
   LIST.setToolTipText ("<html>Umožňuje vkládat panely, případně listy (do sekce rows). Podporuje stránkování."); 
   palette.add(LIST);

   LABEL = new PaletteButton (Designer.Label.class);
   LABEL.setText("<html><p align=center><b>label</b>");
   LABEL.setToolTipText ("<html>Slouží k výstupu 1 řádky textu či dat");
   palette.add(LABEL);

   TEXTAREA = new PaletteButton (Designer.TextArea.class);
   TEXTAREA.setText("<html><p align=center><b>textarea</b>");
   TEXTAREA.setToolTipText ("<html>Slouží k výstupu víceřádkového textu či dat");
   palette.add(TEXTAREA);

   TR = new PaletteButton (Designer.TH.class);
   TR.setText("<html><p align=center><b>th</b>");
   TR.setToolTipText ("<html>Záhlaví tabulky");
   palette.add(TR);

   TR = new PaletteButton (Designer.TR.class);
   TR.setText("<html><p align=center><b>tr</b>");
   TR.setToolTipText ("<html>Řádek tabulky");
   palette.add(TR);

   TR = new PaletteButton (Designer.TF.class);
   TR.setText("<html><p align=center><b>tf</b>");
   TR.setToolTipText ("<html>Zápatí tabulky");
   palette.add(TR);

   IMAGE = new PaletteButton (Designer.Image.class);
   IMAGE.setText("<html><p align=center><b>image</b>");
   IMAGE.setToolTipText ("<html>Obrázek");
   palette.add(IMAGE);

   GRAPH_LINES = new PaletteButton (Designer.Graph_Lines.class);
   GRAPH_LINES.setText("<html><p align=center><b>graph.lines</b>");
   GRAPH_LINES.setToolTipText ("<html>Čárový graf, jedna nebo více linií");
   palette.add(GRAPH_LINES);

   GRAPH_BARS = new PaletteButton (Designer.Graph_Bars.class);
   GRAPH_BARS.setText("<html><p align=center><b>graph.bars</b>");
   GRAPH_BARS.setToolTipText ("<html>Sloupcový graf, jedna nebo více řad");
   palette.add(GRAPH_BARS);

   GRAPH_PIE = new PaletteButton (Designer.Graph_Pie.class);
   GRAPH_PIE.setText("<html><p align=center><b>graph.pie</b>");
   GRAPH_PIE.setToolTipText("<html>Segmentový graf");
   palette.add(GRAPH_PIE);

   designer.PROPTABLE = new JTable ();
   designer.PROPTABLE.setDefaultEditor(Object.class, new SelectEditor());

   JScrollPane J;
   palette.add(J = new JScrollPane(designer.PROPTABLE));
   J.setPreferredSize (new Dimension(210,350));

   splitPane.setLeftComponent (palette);

   JTabbedPane tabs=new JTabbedPane();
   tabs.addTab("Design",design);
   tabs.addTab("Zdrojový kód",source);
   tabs.addTab("Náhled",
    viewer = new ViewerPanel (this,null,null,this.freelanceApp));

   source.addComponentListener (new ComponentAdapter ()
   {
    // Listens for changing of the source code tab
    public void componentShown(ComponentEvent ev)
    {
     StringBuffer buffer = new StringBuffer ();
     designer.save (buffer,"");
     SOURCE.setText (buffer.toString());
    }

    public void componentHidden(ComponentEvent ev)
    {
     Resource R = new Resource();
     char[] buffer = SOURCE.getText().toCharArray();
     Resource.load(R,buffer,buffer.length,0);
     designer.setResource (R);
    }

   }
   );

   viewer.addComponentListener (new ComponentAdapter ()
   {
    // Listens for showing of the preview tab
    public void componentShown(ComponentEvent ev)
    {
     StringBuffer buffer = new StringBuffer ();
     designer.save (buffer,"");
     Resource R = new Resource();
     char[] chars = buffer.toString().toCharArray();
     Resource.load(R,chars,chars.length,0);
     if (R.child == null)
     {
      R.child = new Resource();
      R.child.parent = R;
      R.child.sName = "list";
     }

     viewer.VIEWER.reinitialize (R,null);
    }

   }
   );

   setContentPane (tabs);
  }

  boolean _save()
  {
   String F = getFileName();
   if (F == null) return false;
   setTitle ("Report: " + F);
   StringBuffer buffer = new StringBuffer ();
   designer.save (buffer,"");

   Renderer.app.saveData (freelanceApp, F, buffer);
   return true;
  }

  public void actionPerformed (ActionEvent ev)
  {
   Object O = ev.getSource();

   if (O == CLOSE)
   {
    if (cApplet.yesNoText ("Uložit změny?"))
     if (!_save()) return;
    close(false);
   }
   else if (O == NEW)
   {
    if (cApplet.yesNoText ("Uložit změny?"))
     if (!_save()) return;

    Resource R = Viewer.getResource(null,cApplet.APP);
    R.set ("layoutInPixels","Y");
    designer.setResource (R);
    FILE = null;
   }
   else if (O == SAVE)
   {
    _save();
   }
   else if (O == SAVE_AS)
   {
    String old = FILE;
    FILE = null;
    if (!_save()) FILE = old;
   }
   else if (O == OPEN)
   {
    if (cApplet.yesNoText ("Uložit změny?"))
     if (!_save()) return;

    String F = ((GApp)Renderer.app).open();
    if (F != null)
    {
     FILE = F;
     designer.setResource(getResource(F,freelanceApp));
    }
   }
   else if (O == AL_L)
   {
    designer.alignSelectedBy ((Component)designer.focused,0);
   }
   else if (O == AL_T)
   {
    designer.alignSelectedBy ((Component)designer.focused,1);
   }
   else if (O == AL_W)
   {
    designer.alignSelectedBy ((Component)designer.focused,2);
   }
   else if (O == AL_H)
   {
    designer.alignSelectedBy ((Component)designer.focused,3);
   }
   else if (O == JOIN_R)
   {
    cApplet a = cApplet.instance();
    boolean ver = cApplet.yesNoText ("Seřadit pod sebe? Odpovědí Ne seřadíte položky vodorovně.");
    if (!a.inputBox ("Rozteč mezi prvky","Parametry","0")) return;
    designer.joinSelectedBy (
     (Component)designer.focused,cApplet.string2int(a.inputString()),ver);
   }
   else if (O == CONVERT)
   {
    designer.layoutInPixels = !designer.layoutInPixels;
    designer.showProperties(null);
   }
  }

  public String getFileName()
  {
   if (FILE == null)
   {
    cApplet.instance().inputBox("Jméno reportu","Parametry");
    FILE = cApplet.instance().inputString();
   }
   return FILE ;
  }

 }

 static class PaletteButton
	extends JLabel implements DragGestureListener, DragSourceListener, Designer.DesignableFactory
 {
	DragSource dragSource;
        Class TC;

        public PaletteButton(Class TC)
        {
         this.TC=TC;

         initDND();

	 setBorder (BorderFactory.createEtchedBorder());
	 setHorizontalAlignment(JLabel.CENTER);

         setPreferredSize (SIZE);
         setMinimumSize (SIZE);
         setMaximumSize (SIZE);
        }

        public Designable createDesignable()
        {
         try
         {
          return (Designable)TC.newInstance();
         }
         catch (Exception e)
         {
          return null;
         }
        }

        static final Dimension SIZE = new Dimension(210,28);

	public void initDND()
	{
		if (dragSource == null)
		{
			dragSource = new DragSource();
			dragSource.createDefaultDragGestureRecognizer
			(
			 this, DnDConstants.ACTION_COPY_OR_MOVE, this
			);
		}
	}


	//DragSource listener methods
	public void dragEnter(DragSourceDragEvent dsde){}
	public void dragOver(DragSourceDragEvent dsde){}
	public void dragExit(DragSourceEvent dse){}
	public void dropActionChanged(DragSourceDragEvent dsde){}

	public void dragGestureRecognized(DragGestureEvent dge)
	{
		StringSelection text = new StringSelection("PaletteButton");

		Designer.cDropTarget.SOURCE = this;
		dragSource.startDrag(dge, DragSource.DefaultCopyDrop, text, this);
	}

	public void dragDropEnd(DragSourceDropEvent dsde){}

	public void dragEnter(DropTargetDragEvent dtde){}
	public void dragOver(DropTargetDragEvent dtde){}
	public void dragExit(DropTargetEvent dte){}

 }
}
