package freelance;

import ixsarex.IxsaRex;
import ixsarex.Resource;
import ixsarex.Utils;

import freelance.plus.controls.cMultiCheck;
import freelance.plus.controls.cRichText;

import mineza.Style;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import galmetro.FocusHandler;
import galmetro.LabeledPairLayout;

/*	PF builds forms at runtime from PF-resource files.
*/

public class PF extends cWFXForm implements ChangeListener
{
	Resource D;
	private static HashMap resCache = new HashMap(); // cached resources
	private static HashMap sizeCache = new HashMap(); // cached sizes of datatypes
	private static boolean useCache = true;

	public static void caching(boolean caching)
	{
		useCache = caching;
		resCache.clear();
		sizeCache.clear();
		WTXTableModel.resCache.clear();
		cBrowse.viewCache.clear();
	}

	public static Resource PFresource(String fname, String appName)
	{
		Resource res = null;
		int appSplit = fname.indexOf('@');
		if (appSplit != -1)
		{
			appName = fname.substring(0, appSplit).toLowerCase();
			fname = fname.substring(appSplit + 1, fname.length());
		}
		String RSN = fname.toUpperCase();
		if (!useCache || (res = (Resource)resCache.get(RSN)) == null)
		{   
			res = cApplet.ixsaRex().loadResourceCmd(
				"Task=" + appName + ".readxif\u0007"+
                "Loc=Y"   				      +"\u0007"+
                "CID=" + cApplet.CID          +"\u0007"+
                "Data=wtx/" + RSN + ".pf");
			if (res != null && useCache)
				resCache.put(RSN, res);
		}
		return res;
	}

	public PF(String fname, String appName)
	{
		super(fname, appName);
	}

	public PF(String fname)
	{
		this(fname, PF.PFresource(fname, cApplet.APP)); // Autoload resource.
	}

	// Removes "::(...)" meta symbols so the select can be run to obtain column lengths.
	private final String nullMetaSymbols(String select)
	{
		String s = cApplet.replacePublicMetaSymbols(select);
		if (cApplet.nullStr(s))
			return "";
		for (int start = s.indexOf("::(", 0); start >= 0; start = s.indexOf("::(", start))
		{
			int end = s.indexOf(")", start);
			if (end == -1)
				end = s.length();
			s = s.substring(0, start) + (end < s.length() ? s.substring(end + 1, s.length()) : "");
		}
		return s;
	}

	public boolean loadComp(JComponent comp, Resource res, int defW, int defH)
	{
		boolean namedsome = false;
		String name = res.get(namePropertyName);
		if (name != null)
		{	// component is named - setName to it.
			comp.setName(name);
			namedControls.put(name, comp);
			namedsome = true;
		}
		int cw = cApplet.string2int(res.get(widthPropertyName));
		int ch = cApplet.string2int(res.get(heightPropertyName));
		if (defW != 0 && defH != 0)
		{
			comp.setPreferredSize(new Dimension(defW, defH));
			if (cw != 0 || ch != 0)
			{
				if (cw != 0)
					defW = cw;
				if (ch != 0)
					defH = ch;
				comp.setMinimumSize(new Dimension(defW, defH));
				comp.setPreferredSize(new Dimension(defW, defH));
				comp.setMaximumSize(new Dimension(defW, defH));
			}
		}
		return namedsome;
	}

	public void stateChanged(ChangeEvent event)
	{
		if (uniEval != null)
		{
			uniEval.setForm(this);
			uniEval.onShowTab(-1);
			uniEval.endAction();
		}
	}

	public Resource getFormResource()
	{
		return D;
	}

	public Class makeClass(String cn) throws Exception
	{
		String cfn;
		if (cn.indexOf('/') == -1)
			cfn = "freelance." + cn.replace('.', '$');
		else
			cfn = cn.replace('/', '.');
		return Class.forName(cfn);
	}

	// Loads a control without adding label/control pairs to PPANEL.
	public Comp loadNewControl(Resource res)
	{
		Container tPPANEL = PPANEL;
		PPANEL = null;
		Comp C = loadControl(res);
		PPANEL = tPPANEL;
		return C;
	}

	public Comp loadControl(Resource res)
	{
		try
		{
			Comp C = (Comp)makeClass(res.sName).newInstance();
			C.load(this, res);
			return C;
		}
		catch (Exception e)
		{
			cApplet.handleException(e);
		}
		return null;
	}

	/* Container receiving label/control pairs (cPair), if set.
	*/
	Container PPANEL;

	protected String labelAlign;
	protected String labelBold;

	protected Class _cls;
	// property names for name, width and height; BiEdit switches them to rel_n, rel_w, rel_h
	String namePropertyName = "n";
	String widthPropertyName = "w";
	String heightPropertyName = "h";

	HashMap sizes;
	private static HashMap emptySizes = new HashMap();

	public PF(String fname, Resource res)
	{
		super("", 0);
		setName(fname);
		String wfxname = wfxfile;
		formToEmbed = this;
		profile = (applet.profile_wfx != null)? applet.profile_wfx.findResource(getName().toUpperCase()) : null;

		D = res;
		if (D == null)
			return;

		setTitle(cUniEval.getInLanguage(D.get("title")));
		String menu = D.get("menu");
		if (menu == null)
			menu = "form";
		setToolbar(menu);

		loadSelect = D.get("loadSelect");
		loadInto = D.get("loadInto");
		if (loadInto != null)
		{	// drop blanks and control characters
			char[] src = loadInto.toCharArray();
			char[] dst = new char[src.length];
			int len = 0;
			for (int i = 0; i < src.length; i++)
				if (src[i] > ' ')
					dst[len++] = src[i];
			loadInto = new String(dst, 0, len);
		}
		String autolimit = D.get("autolimit");

		saveCommand = D.get("saveCommand");
		labelAlign = D.get("labelAlign");
		labelBold = D.get("labelBold");
		// field length limits taken from the load selects:
		if ("Y".equals(autolimit))
		{
			sizes = (HashMap)sizeCache.get(wfxname.toUpperCase());
			if (sizes == null)
			{
				String[] selects = cApplet.strTokenize(loadSelect, "~");
				String[] tables = cApplet.strTokenize(loadInto, "~");
				sizes = new HashMap();
				if (selects != null)
				{
					for (int i = 0; i < selects.length; i++)
					{
						int[] lengths = cApplet.sql().SqlGetLengths(nullMetaSymbols(selects[i]));
						if (lengths != null)
						{
							String[] columns = cApplet.strTokenize(tables[i], ",");
							for (int j = 0; j < lengths.length; j++)
								sizes.put(columns[j], new Integer(lengths[j]));
						}
					}
					sizeCache.put(wfxname.toUpperCase(), sizes);
				}
			}
		}
		else
			sizes = emptySizes; // empty hash

		_cls = getClass();
		String name;
		if ((name = D.get("uniEval")) != null)
			uniEval = cUniEval.loadUniEval(name);
		else
		if ((name = D.get("script")) != null)
		{
			ScriptedForm.Validator validator = new ScriptedForm.Validator();
			uniEval = validator;
			validator.setScript(name, this);
			validator.scripter.setVariable("L", uniEval);
		}
		
		Resource R = D.firstBlock();
		Container panel = (Container)loadControl(R); // main panel of form
		if (panel != null)
			setContentPane(panel);

		R = D.nextBlock(R);
		if (R != null)
		{	// second block goes into an extra window:
			PPANEL = panel;
			cForm.Extra extra = new cForm.Extra(this, panel, R.get("title"), cApplet.string2int(R.get("w")), false);
			extra.setLayout(new BorderLayout());
			extra.add((Container)loadControl(R), BorderLayout.CENTER);
		}

		WTXTableModel.noExec = true;
		IxsaRex fx = cApplet.ixsaRex();
		for (int i = 0; i < browses.size(); i++)
			((cBrowse)browses.get(i)).load(fx);
		WTXTableModel.noExec = false;

		applet.addForm(this);
		if (uniEval != null)
			call_onCreate(fx, true);
		if (noCloseOnEnter)
			cApplet.bindKey(this, "ENTER", "none"); 
		maximize();
    }

    public static class Edit extends cEdit implements Comp
    {
   	static Dimension MAX_SIZE = new Dimension(1000, 24);

		String PP = ""; // property prefix:

		public void load(PF F, Resource res)
		{
			setMaximumSize(MAX_SIZE);
			F.loadComp(this, res, 50, ED_HEIGHT);
            addFocusListener(new FocusHandler(this, F));
			String X;
            if ((X = res.get(PP + "length")) != null)
				mdoc.limit = Utils.string2int(X);
			else
				mdoc.limit = 32767;

			related = res.get(PP + "relation");
			type = cApplet.characterAt(X = res.get(PP + "datatype"), 0);
			if (type == 0)
				type = 'C';
			else
			if (type == 'N')
			{
				char dm = cApplet.characterAt(X, 1);
				if (dm > 0)
					decimals = dm - '0';
			}
			else
			if (type == 'd')
			{
				type = 'D';
				mdoc.limit = 10;
			}

			setNotNull("Y".equals(res.get(PP + "notnull")));
			setEditable(!"N".equals(res.get(PP + "editable")));
			setVisible(!"N".equals(res.get(PP + "visible")));
			ucase = cApplet.characterAt(res.get(PP + "ucase"), 0);
			mdoc.toUppercase = ucase == 'Y';
			defvalue = res.get(PP + "default");

			setSelectOptions(
				cApplet.replacePublicMetaSymbols(res.get(PP + "selectFrom")),
				cApplet.replacePublicMetaSymbols(res.get(PP + "dataValues")));
			setRelationParams(related);
			if (type == 'N')
			{
				setHorizontalAlignment(RIGHT);
			}
			else
			if (type == 'D')
				isRelation = true;

			if (dataValues == null && mdoc.limit == 32767)
			{
				Integer len = (Integer)F.sizes.get(getName());
				if (len != null)
				{
					setMaxLength(len.intValue());
				}
			}
			if (F.PPANEL != null)
				F.PPANEL.add(new cPair(this, F));
			if ((X = res.get(PP + "tip")) == null)
				X = cApplet.getTip(getName());
			if (X != null)
				setToolTipText("<html><body bgcolor=#ffffff width=200>" + X);

			F.setProfileTo(this);
		}
}

	public static class GenSection extends JPanel
	{
		__SectBar BAR;

		public GenSection(String label, Component body)
		{
			setBorder(__SectBar.nullBorder);
			setLayout(new BorderLayout());

			add(BAR = new __SectBar(this), BorderLayout.NORTH);
			add(body, BorderLayout.CENTER);
			setTitle(label);
			body.setVisible(false);
		}

		public void setTitle(String label)
		{
			BAR.L.setText(label);
		}

		public void setBg(String color)
		{
			if (!cApplet.nullStr(color))
				BAR.L.bg = cApplet.string2color(color);
			else
				BAR.L.bg = TitleLabel.db;
			BAR.repaint();
		}

		public void setFg(String color)
		{
			if (!cApplet.nullStr(color))
				BAR.L.setForeground(cApplet.string2color(color));
			else
				BAR.L.setForeground(Color.white);
		}

		public void open()
		{
			BAR.open(true);
		}
    }

	public static class GenComp extends JPanel implements Comp
	{
		Component control;

		public void load(PF f, Resource res)
		{
			f.loadComp(this, res, 50, ED_HEIGHT);
			String classname = res.get("compClass");
			if (classname != null)
			{
				try
				{
					control = (Component)f.makeClass(classname).newInstance();
					control.addFocusListener(new FocusHandler(control, f));
					setLayout(new BorderLayout());
					add(control, BorderLayout.CENTER);
					control.setName(classname = res.get("n"));
					f.namedControls.put(classname, control);
					setName("gc_" + classname);
					f.namedControls.put("gc_" + classname, this);
					f.setProfileToControl(this);
				}
				catch (Exception e)
				{
					cApplet.handleException(e);
				}
			}
		}
	}

	public static class TitleLabel extends JLabel
	{
	  static final Color db = new Color(128, 192, 240);
	  static final Color db1 = new Color(96, 128, 224);

	  Color bg = db;
	  int H;

	  public TitleLabel(String name, int fh)
	  {
		super(name);
		setHorizontalAlignment(CENTER);
		H = fh;
	  }

	  public Dimension getPreferredSize()
	  {
		Dimension size = super.getPreferredSize();
		if (size != null && H != -1)
		  size.height = H;
		return size;
	  }

	  protected void paintComponent(Graphics g)
	  {
		Graphics2D g2 = (Graphics2D)g;
		Dimension size = getSize();
		g2.setPaint(new GradientPaint(size.width / 2, size.height, bg, size.width / 2, size.height / 2, Color.white));
		g.fillRect(0, size.height / 2, size.width, size.height);
		g2.setPaint(new GradientPaint(size.width / 2, size.height / 2, Color.white, size.width / 2, 0, bg));
		g.fillRect(0, 0, size.width, size.height / 2);
		g.setColor(db1);
		g.drawRect(0, 0, size.width - 1, size.height - 1);
		setForeground(Color.black);
		super.paintComponent(g);
	  }
	}

	public static class Text extends cText implements Comp
	{
		public void load(PF F, Resource res)
		{
			F.loadComp(this, res, 50, ED_HEIGHT);
            pane.addFocusListener(new FocusHandler(pane, F));
			if (F.PPANEL != null)
				F.PPANEL.add(new cPair(this, F));
			F.setProfileToControl(this);
		}
	}

	public static class HtmlText extends cRichText implements Comp
	{
		public void load(PF F, Resource res)
		{
			F.loadComp(this, res, 50, ED_HEIGHT);
			setText(res.get("text"));
			if (F.PPANEL != null)
				F.PPANEL.add(new cPair(this, F));
			F.setProfileToControl(this);
		}
	}

	public static class List extends cList implements Comp
	{
		public void load(PF F, Resource res)
		{
			F.loadComp(this, res, 0, 0);
			control.addFocusListener(new FocusHandler(control, F));
			if (F.PPANEL != null)
				F.PPANEL.add(new cPair(this, F));
			F.setProfileToControl(this);
		}
	}

	public static class Browse extends cBrowse implements Comp
	{
		public void load(PF F, Resource res)
		{
			srcApp = F.srcApp;
			F.loadComp(this, res, 0, 0);
			table.addFocusListener(new FocusHandler(table, F));
			wtxfile = getName();
			uniEval = F.uniEval;
			F.browses.add(this); // browses are loaded once the form is built
			F.setProfileTo(this);
		}
	}
	
	public static class Label extends cLabel implements Comp
	{
		public void load(PF F, Resource res)
		{
			boolean visible = F.loadComp(this, res, 50, ED_HEIGHT);
			String align;
			setText(cUniEval.getInLanguage(res.get("text")));
			if ((align = res.get("align")) == null)
				align = F.labelAlign;
			if (align != null)
			{
				if ("L".equals(align))
					setHorizontalAlignment(LEFT);
				else
				if ("C".equals(align))
					setHorizontalAlignment(CENTER);
				else
				if ("R".equals(align))
					setHorizontalAlignment(RIGHT);
			}
			if ((align = res.get("bold")) == null)
				align = F.labelBold;
			if ("Y".equals(align))
				setFont(cApplet.b_Font);
			if (visible)
			{
				setVisible(!"N".equals(res.get("visible")));
				F.setProfileToControl(this);
			}
		}
	}

	public static class Choice extends cChoice implements Comp
	{
		public void load(PF F, Resource res)
		{
			setMaximumSize(Edit.MAX_SIZE);
			F.loadComp(this, res, 50, 21);
			addFocusListener(new FocusHandler(this, F));
			if (F.PPANEL != null)
				F.PPANEL.add(new cPair(this, F));
			String X = res.get("selectFrom");
			if (X != null)
			{
				final String[] items = cApplet.strTokenize(X, "~");
				for (int i = 0; i < items.length; i++)
					addItem(items[i]);
			}
			addItemListener(this);
			F.setProfileToControl(this);
		}
	}

	public static class BiEdit extends JPanel implements Comp
	{
		Edit L;
		Edit R;

		public BiEdit()
		{
			setLayout(new BorderLayout());
			setBorder(null);
		}

		public void load(PF F, Resource res)
		{
			setMaximumSize(Edit.MAX_SIZE);

			L = new Edit();
			L.load(F, res);
			add(L, BorderLayout.WEST);

			(R = new Edit()).PP = "rel_";
			if (res.get("rel_n") == null)
				res.addChild("rel_n", "N_" + L.getName(), null);
			F.namePropertyName = "rel_n";
			F.widthPropertyName = "rel_w";
			F.heightPropertyName = "rel_h";
			R.load(F, res);
			F.namePropertyName = "n";
			F.widthPropertyName = "w";
			F.heightPropertyName = "h";
			R.setEditable(false);
			add(R, BorderLayout.CENTER);

			if (F.PPANEL != null)
				F.PPANEL.add(new cPair(L, F));
		}
	}

	public static class Password extends JPasswordField implements Comp, cControl
	{
		public void load(PF F, Resource res)
		{
			setMaximumSize(Edit.MAX_SIZE);
			F.loadComp(this, res, 50, ED_HEIGHT);
			addFocusListener(new FocusHandler(this, F));
		}

		public void readProperties(IxsaRex fx)
		{
		}

		public boolean modified()
		{
			return false;
		}

		public void clearModify()
		{
		}

		public void setTextDirect(String text)
		{
			super.setText(text);
		}

		public boolean onValidate()
		{
			return true;
		}
		
		public boolean isNotNull()
		{
			return false;
		}

		public String getSaveString()
		{
			char[] pwd = getPassword();
			String pstr = (pwd != null)? new String(pwd) : "";
			return (pstr != null && pstr.length() > 0)? getName() + "=" + IxsaRex.string2WEB(pstr) : "";
		}

		public void openRelation()
		{
		}

		public Component self()
		{
			return this;
		}

		public void onDestroy()
		{
		}
	}

	public static class CheckBox extends cCheckBox implements Comp
	{
		public void load(PF F, Resource res)
		{
			setMaximumSize(Edit.MAX_SIZE);
			F.loadComp(this, res, 50, 21);
			control.addFocusListener(new FocusHandler(control, F));
			setLabel(cUniEval.getInLanguage(res.get("text")));
			setVisible(!"N".equals(res.get("visible")));
			String X;
			if ((X = res.get("values")) != null)
			{
				String[] parts = cApplet.strTokenize(X, "~");
				if (parts != null && parts.length == 2)
				{
					setTextValues(parts[0], parts[1]);
				}
			}
			if ((X = res.get("tip")) == null)
				X = cApplet.getTip(getName());
			if (X != null)
			{
				setToolTipText("<html><body bgcolor=#ffffff width=200>" + X);
				getControl().setToolTipText("<html><body bgcolor=#ffffff width=200>" + X);
			}
			if (F.PPANEL != null)
				F.PPANEL.add(new cPair(this, F));
			F.setProfileTo(this);
		}
	}

	public static class MultiCheckBox extends cMultiCheck implements Comp
	{
		public void load(PF F, Resource res)
		{
			setMaximumSize(Edit.MAX_SIZE);
			F.loadComp(this, res, 50, 21);
			addFocusListener(new FocusHandler(this, F));
			setVisible(!"N".equals(res.get("visible")));
			if (F.PPANEL != null)
				F.PPANEL.add(new cPair(this, F));
			F.setProfileToControl(this);
		}
	}

	public static class Button extends cButton implements Comp
	{
		public void load(PF F, Resource res)
		{
			setMaximumSize(Edit.MAX_SIZE);
			F.loadComp(this, res, 50, 21);
            addFocusListener(new FocusHandler(this, F));
			setText(cUniEval.getInLanguage(res.get("text")));
			String X = res.get("mnemonic");
			if (!cApplet.nullStr(X)) // setMnemonic
			{
				if (Character.isLetter(X.charAt(0)))
					setMnemonic(X.charAt(0));
				else
					setMnemonic(cApplet.string2int(X));
			}
			if ((X = res.get("tip")) == null)
				X = cApplet.getTip(getName());
			if (X != null)
				setToolTipText("<html><body bgcolor=#ffffff width=200>" + X);
			if (F.PPANEL != null)
				F.PPANEL.add(new cPair(this, F));
			F.setProfileToControl(this);
		}
    }

    public static class EdTable extends JPanel implements Comp
    {
		protected int rc, cc;
		JComponent[][] controls;

		public EdTable()
		{
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS)); // 	Y_AXIS=1, X_AXIS=0, LINE_AXIS=2, PAGE_AXIS=3;
			setBorder(null);
			setOpaque(false);
		}

		public void setEnabledRow(int x, boolean setEnable)
		{
			if (x < rc)
				for (int y = 0; y < cc; y++)
					controls[x][y].setEnabled(setEnable);
		}

		public void setEnabledColumn(int y, boolean setEnable)
		{
			if (y < cc)
				for (int x = 0; x < rc; x++)
					controls[x][y].setEnabled(setEnable);
		}

		public cControl getControl(int x, int y)
		{
			return (cControl)controls[x][y];
		}

		public cEdit getEdit(int x, int y)
		{
			return (cEdit)controls[x][y];
		}

		public void clear()
		{
			for (int x = 0; x < rc; x++)
				for (int y = 0; y < cc; y++)
					((cControl)controls[x][y]).setText(null);
		}

		public int rows()
		{
			return rc;
		}

		public int columns()
		{
			return cc;
		}

		public String getText(int x, int y)
		{
			return ((cControl)controls[x][y]).getText();
		}

		public int getInt(int x, int y)
		{
			return cApplet.string2int(getText(x, y));
		}

		public double getDouble(int x, int y)
		{
			return cApplet.string2double(getText(x, y));
		}

		public void setText(int x, int y, String s)
		{
			((cControl)controls[x][y]).setText(s);
		}

		public void setRowText(int x, String s)
		{
			for (int y = 0; y < cc; y++)
				((cControl)controls[x][y]).setText(s);
		}

		public void setInt(int x, int y, int i)
		{
			((cControl)controls[x][y]).setText(Utils.int2string(i));
		}

		public void setDouble(int x, int y, double d)
		{
			((cControl)controls[x][y]).setText(cApplet.double2string(d));
		}

    	public void load(PF F, Resource res)
		{
			F.loadComp(this, res, 0, 0);
			rc = cApplet.string2int(res.get("rows"));
			cc = cApplet.string2int(res.get("cols"));
			boolean alt = "Y".equals(res.get("alt"));
			String[] colnames = cApplet.strTokenize(res.get("colNames"), ",");
			if (colnames != null && colnames.length < cc)
				colnames = null; // too few column names: ignore them
			controls = new JComponent[rc][];
			int[] cws = new int[cc];
			for (int y = 0; y < cc; y++)
				cws[y] = 100;
			String ctlname = getName();
			String[] parts = cApplet.strTokenize(res.get("colWidths"), ",");
			if (parts != null && parts.length != 0)
				for (int y = 0; y < cc && y < parts.length; y++)
					cws[y] = cApplet.string2int(parts[y]);
			int rhw = cApplet.string2int(res.get("rowHeaderWidth"));
			if (rhw == 0)
				rhw = 100;
			Dimension rhwd = new Dimension(rhw, ED_HEIGHT);
			String[] rowHeaders = cApplet.strTokenize(res.get("rowHeaders"), "~");
			if (rowHeaders != null && rowHeaders.length < rc)
				rowHeaders = null; // too few row headers: ignore them
			if ((parts = cApplet.strTokenize(res.get("colHeaders"), "~")) != null &&
				parts.length != 0)
			{
				JPanel headerRow = new JPanel();
				headerRow.setOpaque(false);
				headerRow.setLayout(new BoxLayout(headerRow, BoxLayout.X_AXIS));
				// Add header corner (if row headers exist) and the header line:
				if (rowHeaders != null)
				{
					Label colhdr;
					headerRow.add((colhdr = new Label()));
					colhdr.setText("");
					colhdr.setName(ctlname + "rh_c");
					Dimension d = rhwd;
					colhdr.setMinimumSize(d);
					colhdr.setPreferredSize(d);
					colhdr.setMaximumSize(d);
				} 
				for (int y = 0; y < cc && y < parts.length; y++)
				{
					Label colhdr;
					headerRow.add((colhdr = new Label()));
					colhdr.setText(parts[y]);
					colhdr.setName(ctlname + "cl_" + y);
					colhdr.setHorizontalAlignment(JLabel.CENTER);
					Dimension d = new Dimension(cws[y], ED_HEIGHT);
					colhdr.setMinimumSize(d);
					colhdr.setPreferredSize(d);
					colhdr.setMaximumSize(d);
				}
				headerRow.add(javax.swing.Box.createHorizontalGlue());
				this.add(headerRow);
			}
			final String[] classes = cApplet.strTokenize(res.get("classes"), ",");
			final String[] names = new String[cc]; // control class per column
			if (classes != null)
			{
				for (int i = 0; i < cc; i++)
				{  
					if (i < classes.length)
						names[i] = classes[i];
					else
						names[i] = "PF.Edit";
				}
			}
			else
			if (alt)
			{
				for (int i = 0; i < cc; i++)
					names[i] = ((i & 1) != 0)? "PF.Label" : "PF.Edit";
			}
			else
				for (int i = 0; i < cc; i++)
					names[i] = "PF.Edit";

			try
			{
				for (int x = 0; x < rc; x++)
				{
					JPanel row = new JPanel();
					row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
					row.setOpaque(false);
					controls[x] = new JComponent[cc];
					// Construct one row of the table with its row header:
					if (rowHeaders != null)
					{
						Label rowhdr;
						row.add((rowhdr = new Label()));
						rowhdr.setText(rowHeaders[x]);
						rowhdr.setName(ctlname + "rh_" + x);
						Dimension d = rhwd;
						rowhdr.setMinimumSize(d);
						rowhdr.setPreferredSize(d);
						rowhdr.setMaximumSize(d);
					}
					for (int y = 0; y < cc; y++)
					{
						cControl C = (cControl)F.makeClass(names[y]).newInstance();
						String cname;
						if (colnames != null)
						{
							C.setName(cname = colnames[y] + "_" + x);
						}
						else
						{
							C.setName(cname = ctlname + x + "_" + y);
						}
						row.add(C.self());
						F.namedControls.put(cname, C);
						JComponent T = (JComponent)C;
						if (T.isFocusable())
							T.addFocusListener(new FocusHandler(T, F));
						controls[x][y] = T;
						Dimension d = new Dimension(cws[y], ED_HEIGHT);
						T.setPreferredSize(d);
						T.setMaximumSize(d);
						if (y + 1 < cc) // last column may shrink
							T.setMinimumSize(d);
						if (F.PPANEL != null)
							F.PPANEL.add(new cPair(C, F));
					}
					row.add(javax.swing.Box.createHorizontalGlue());
					this.add(row); 
				}
				add(javax.swing.Box.createVerticalGlue());
			}
			catch (Exception e)
			{
				cApplet.handleException(e);
			}
		}
    }

	public interface Comp
	{
		void load(PF pf, Resource res);
	}

	/**
	 *	Panel containers with various layouts.
	 */
	public static class Box
	{
		public static class Generic extends JPanel implements Comp
		{
			public String bgcolor;
			public Image bgImage;
			public Color bgFilter;
			public boolean bgXrepeat, bgYrepeat;
			int gradientC;

			public Generic()
			{
				setOpaque(false); // don't paint anything by default
			}

			public void load(PF pf, Resource res)
			{
				pf.loadComp(this, res, 0, 0);
				setVisible(!"N".equals(res.get("visible")));
				bgcolor = res.get("bgcolor");
				if (bgcolor != null)
				{
					if (bgcolor.startsWith("@"))
					{
						String[] params = cApplet.strTokenize(bgcolor, ":");
						bgcolor = params[0];
						bgcolor = bgcolor.substring(1, bgcolor.length());
						if (params.length > 1)
						{
							try
							{
								bgImage = new ImageIcon(IxsaRex.getURL(cApplet.ixsaRex().serverPath() + params[1])).getImage();
								if (params.length > 2)
								{
									String repeats = params[2];
									if (repeats != null)
									{
										if (repeats.indexOf("repeat-x") != -1)
											bgXrepeat = true;
										if (repeats.indexOf("repeat-y") != -1)
											bgYrepeat = true;
									}
									if (params.length > 3)
										bgFilter = Style.string2color(params[3]);
								}
							}
							catch (Exception e) {}
						}
					}
					setOpaque(true);
					if (bgcolor.startsWith(">"))
					{
						bgcolor = bgcolor.substring(1, bgcolor.length());
						gradientC = 1;
					}
					else
					if (bgcolor.startsWith("<"))
					{
						bgcolor = bgcolor.substring(1, bgcolor.length());
						gradientC = -1;
					}
					else
					if (bgcolor.startsWith("^"))
					{
						bgcolor = bgcolor.substring(1, bgcolor.length());
						gradientC = 2;
					}
					else
					if (bgcolor.startsWith("v"))
					{
						bgcolor = bgcolor.substring(1, bgcolor.length());
						gradientC = -2;
					}
					setBackground(Style.string2color(bgcolor));
				}
				String border = res.get("border");
				if (border != null)
				{
					int border_width = cApplet.string2int(border);
					if (border_width == 0)
						setBorder(__SectBar.nullBorder);
					else
						setBorder(BorderFactory.createLineBorder(getBackground(), border_width));
				}
				else
					setBorder(BorderFactory.createLineBorder(getBackground(), 2));

				for (Resource child = res.firstBlock(); child != null; child = res.nextBlock(child))
				{
					Component inst;
					add(inst = (Component)pf.loadControl(child), child.get("layoutConstraint"));
					postLoadChild(inst, child);
				}
				postLoad();
			}

			protected void postLoadChild(Component inst, Resource child)
			{
			}

			protected void postLoad()
			{
			}
			
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				if (gradientC == 1)
					cApplet.gradientBackground(this, g, false, getBackground(), Color.white);
				else
				if (gradientC == -1)
					cApplet.gradientBackground(this, g, false, Color.white, getBackground());
				else
				if (gradientC == 2)
					cApplet.gradientBackground(this, g, true, getBackground(), Color.white);
				else
				if (gradientC == -2)
					cApplet.gradientBackground(this, g, true, Color.white, getBackground());
				if (bgImage != null)
				{
					Dimension d = getSize();
					int imageWidth = bgXrepeat ? bgImage.getWidth(this) : d.width;
					int imageHeight = bgYrepeat ? bgImage.getHeight(this) : d.height;
					if (imageWidth > 0 && imageHeight > 0)
					{
						for (int y = 0; y < d.height; y += imageHeight)
						{
							for (int x = 0; x < d.width; x += imageWidth)
								g.drawImage(bgImage, x, y, imageWidth, imageHeight, null, this);
						}
						if (bgFilter != null)
						{
							g.setColor(bgFilter);
							g.fillRect(0, 0, d.width, d.height);
						}
					}
				}
			}

			public boolean isFocusable()
			{
				return false; // containers do not take focus
			}
		}
		
		public static class Grid extends Generic implements Comp
		{
			public void load(PF pf, Resource res)
			{
				super.load(pf, res);
				int rows = cApplet.string2int(res.get("rows"));
				int columns = cApplet.string2int(res.get("columns"));
				setLayout(new GridLayout(rows, columns));
			}
		}

		public static class Flow extends Generic implements Comp
		{
			public Flow()
			{
				setLayout(new FlowLayout(FlowLayout.LEADING, 1, 1));
			}
		}

		public static class Horizontal extends Generic implements Comp
		{
			public Horizontal()
			{
				setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			}

			protected void postLoad()
			{
				add(javax.swing.Box.createHorizontalGlue());
				doLayout();
			}
		}

		public static class Vertical extends Generic implements Comp
		{
			public Vertical()
			{
				setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			}

			protected void postLoadChild(Component inst, Resource child)
			{
				if (inst instanceof JComponent)
					((JComponent)inst).setAlignmentX(LEFT_ALIGNMENT);
			}

			protected void postLoad()
			{
				add(javax.swing.Box.createVerticalGlue());
				doLayout();
			}
		}

		public static class Border extends Generic implements Comp
		{
			public Border()
			{
				setLayout(new BorderLayout());
			}
		}

		// Collapsible section: a title bar over children that start hidden.
		public static class Section extends Border implements Comp
		{
			__SectBar BAR;
			public String defOpen;
			public String defFg;

			public Section()
			{
				setBorder(__SectBar.nullBorder);
				BAR = new __SectBar(this);
				add(BAR, BorderLayout.NORTH);
			}

			public void load(PF pf, Resource res)
			{
				super.load(pf, res);
				String title = cUniEval.getInLanguage(res.get("title"));
				BAR.L.setText("  " + title);
				BAR.L.setFont(cApplet.b_Font);
				if ("Y".equals(res.get("open")))
					BAR.open(true);
				String color = res.get("textBackground");
				if (!cApplet.nullStr(color))
					BAR.L.bg = cApplet.string2color(color);
				String textColor = res.get("textColor");
				if (!cApplet.nullStr(textColor))
					BAR.L.setForeground(cApplet.string2color(textColor));
			}

			protected void postLoadChild(Component inst, Resource child)
			{
				inst.setVisible(false);
			}

			public void setTitle(String label)
			{
				BAR.L.setText(label);
			}

			public String getTitle()
			{
				return BAR.L.getText();
			}

			public JLabel getTitleLabel()
			{
				return BAR.L;
			}

			public void setBg(String color)
			{
				if (!cApplet.nullStr(color))
					BAR.L.bg = cApplet.string2color(color);
				else
					BAR.L.bg = TitleLabel.db;
				BAR.repaint();
			}

			public void setFg(String defFg)
			{
				this.defFg = defFg;
				if (!cApplet.nullStr(defFg))
					BAR.L.setForeground(cApplet.string2color(defFg));
				else
					BAR.L.setForeground(Color.white);
			}

			public String getBg()
			{
				return BAR.L.bg == TitleLabel.db ? null : cApplet.color2string(BAR.L.bg);
			}

			public String getFg()
			{
				Color fg = BAR.L.getForeground();
				return fg == Color.white ? null : cApplet.color2string(fg);
			}
		}

		public static class Labeled extends Generic implements Comp
		{
			public LabeledPairLayout LP;

			public Labeled()
			{
				setLayout(LP = new LabeledPairLayout());
			}

			public void load(PF pf, Resource res)
			{
				super.load(pf, res);
				LP.labelSize = cApplet.string2int(res.get("labelWidth"));
			}
		}

		public static class Positioned extends Generic
		{
			int mx, my;
			public boolean cw, ch;
			static final Dimension defSize = new Dimension(100, 100);
			public Positioned()
			{
				setLayout(null);
			}

            public void load(PF pf, Resource res)
            {
                super.load(pf, res);
                cw = "Y".equals(res.get("cw"));
    			ch = "Y".equals(res.get("ch"));
            }
            @Override
			protected void postLoadChild(Component inst, Resource child)
			{
				Dimension d = inst.getPreferredSize();
				int x = cApplet.string2int(child.get("x"));
				int y = cApplet.string2int(child.get("y"));
				inst.setLocation(x, y);
				inst.setSize(d);
				int right = x + d.width;
				int bottom = y + d.height;
				if (right > mx)
					mx = right;
				if (bottom > my)
					my = bottom;
			}

			@Override
			protected void postLoad()
			{
				Dimension d = new Dimension(mx, my);
				setPreferredSize(d);
				setMinimumSize(d);
				doLayout();
			}

			public Dimension getMaximumSize()
			{
				Dimension d = super.getMaximumSize();
				if (cw)
					d.width = mx;
				if (ch)
					d.height = my;
				return d;
			}
		}
	}
	
	/* Containers:
	*/
	public static class TabbedPane extends JTabbedPane implements Comp
	{
		public TabbedPaneListener tabbedPaneListener;

		public TabbedPane()
		{
			setOpaque(false);
		}

		public void load(PF pf, Resource res)
		{
			pf.loadComp(this, res, 0, 0);
			for (Resource child = res.firstBlock(); child != null; child = res.nextBlock(child))
				addTab(cUniEval.getInLanguage(child.get("tabTitle")), (Component)pf.loadControl(child));
			addChangeListener(pf);
		}

		public void setSelectedIndex(int idx)
		{
			super.setSelectedIndex(idx);
			if (tabbedPaneListener != null)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						tabbedPaneListener.asyncTabSwitch();
					}
				});
			}
		}
	}

	public interface TabbedPaneListener
	{
		void asyncTabSwitch();
	}

	public static class ScrollPane extends JScrollPane implements Comp
	{
		public void load(PF pf, Resource res)
		{
			pf.loadComp(this, res, 0, 0);
			Resource child = res.firstBlock();
			if (child != null)
				getViewport().setView((Component)pf.loadControl(child));
			getVerticalScrollBar().setUnitIncrement(21);
		}

		public boolean isFocusable()
		{
			return false;
		}
	}
	
	public static class SplitPane extends JSplitPane implements Comp
	{
		public void load(PF pf, Resource res)
		{
			pf.loadComp(this, res, 0, 0);
			if (res.get("y_axis") != null)
				setOrientation(JSplitPane.VERTICAL_SPLIT);
			Resource child = res.firstBlock();
			Resource child2 = res.nextBlock(child);
			if (child != null)
				setLeftComponent((Component)pf.loadControl(child));
			if (child2 != null)
				setRightComponent((Component)pf.loadControl(child2));
		}

		public boolean isFocusable()
		{
			return false;
		}
	}

	public static int ED_HEIGHT = 21; // Define default controls height.
}
