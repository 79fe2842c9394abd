package freelance;

import ixsarex.IxsaRex;
import ixsarex.IxsaRexSql;
import ixsarex.Resource;
import ixsarex.Utils;
import ixsarex.XClassLoader;

import freelance.plus.transfers.DataTransfers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.jar.JarFile;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import sun.net.www.protocol.jar.URLJarFile;
import sun.net.www.protocol.jar.URLJarFileCallBack;

import galmetro.Form;
import galmetro.LabeledPairLayout;
import galmetro.MainFrame;
import galmetro.ixsarex.IxsaRexFrame;

public class cApplet extends IxsaRexFrame implements IxsaRex.ErrorHandler, Utils.StdDlgCmdHandler, URLJarFileCallBack {
	public static boolean disableLogoInLogin = false;
	public static final Dimension MD = new Dimension(350, 21);
	public static String argDatabase;
	public static String argUser;
	public static String argPassword;
	public static final int MSG_NEW = 1;
	public static final int MSG_DELETE = 2;
	public static final int MSG_FIND = 4;
	public static final int MSG_RELATED = 5;
	public static final int MSG_COPYROW = 6;
	public static final int MSG_FILTER = 7;
	public static final int MSG_FIRST = 8;
	public static final int MSG_PREV = 9;
	public static final int MSG_NEXT = 10;
	public static final int MSG_LAST = 11;
	public static final int MSG_OK = 12;
	public static final int MSG_CANCEL = 13;
	public static final int MSG_NEWDOC = 14;
	public static final int MSG_DELDOC = 15;
	public static final int MSG_LOGON = 16;
	public static final int MSG_MAXIMIZE = 17;
	public static final int MSG_RESTORE = 18;
	public static final int MSG_SAVE = 19;
	public static final int MSG_ZOOMIN = 23;
	public static final int MSG_ZOOMOUT = 24;
	public static final int MSG_BROWSEVIEW = 25;
	public static final int MSG_COMMANDER = 26;
	public static final int MSG_PRINT = 27;
	public static final int MSG_WFX = 28;
	public static final int MSG_WTX = 29;
	public static final int MSG_WRO = 30;
	public static final int MSG_VIEWX = 31;
	public static final int MSG_DETAIL = 32;
	public static final int MSG_REFRESH = 33;
	public static final int MSG_SECURE_HP = 34;
	public static final int MSG_SECURE_WRO = 35;
	public static final int MSG_HP = 36;
	public static final int MSG_HELP = 37;
	public static final int MSG_CLIPCOPY = 38;
	public static final int MSG_CLIPPASTE = 39;
	public static final int MSG_URL = 40;
	public static final int MSG_FDX = 41;
	public static final int MSG_PF = 42;
	public static final int MSG_XP = 43;
	public static final int MSG_LOCALURL = 44;
	public static final int MSG_BUTTON = 45;
	public static final int MSG_VIEWDX = 46;
	public static final int MSG_CONNMGR = 100;
	public static final int MSG_JAVACON = 101;
	public static final int MSG_IMPORTDATA = 102;
	public static final int MSG_FASTXSTAT = 103;
	public static final int MSG_JAVATALK = 104;
	public static final int MSG_REPLACE = 204;
	public static final int MSG_DESKJOIN = 210;
	public static final int MSG_DESKSPLITVER = 211;
	public static final int MSG_DESKSPLITHOR = 212;
	public static final int MSG_DESKSWITCH = 213;
	public static final int MSG_DESKMIGRATE = 214;
	public static final int MSG_CHPWD = 215;
	public static final int MSG_SETLANG = 216;
	public static final String HTTPdelimiter = "\u0007";
	int[] omitted_actions = new int[]{MSG_MAXIMIZE, MSG_RESTORE, MSG_ZOOMIN, MSG_ZOOMOUT, MSG_BROWSEVIEW};
	public static Resource resources;
	public static String APP;
	public static String DB;
	public static String USER;
	public static String CID;
	public static String RESOURCE_NAME;
	public static String CONN_NAME;
	public static final String STR1 = "\u0001";
	public static String colorSchema = "default";
	public static Color notNullBkColor = new Color(0xffffe0);
	public static Color formColor = new Color(0xceceff);
	String _title;
	public static Font a_Font;
	public static Font b_Font;
	public static HashMap menuCodeMap = new HashMap();
	public static Color disabledEditColor = new Color(64, 64, 64);
	public cDeskCommander commander;
	boolean logging;
	static HashMap wtxRedirects = new HashMap();
	static HashMap wfxRedirects = new HashMap();
	static HashMap pfRedirects = new HashMap();
	public static Image IMG_INS;
	public static Image IMG_DEL;
	public static Image IMG_UPD;
	public static Image IMG_MENU_ITEM;
	public static cUniEval uniEval;
	Hashtable toolbars;
	public static boolean sysMenu_Freelance = true;
	public static boolean sysMenu_Desktops = true;
	public static boolean sysMenu_AlterPassword = false;
	private static Constructor fontConstructor = null;
	private static boolean no_ext_font = false;
	public static NumberFormat numberFormat;
	private static JWindow splashScreen = null;
	private static JLabel splashLabel = null;
	public static Object callResult;
	private String dlg_string;
	public int inputChoiceItemIndex;
	private Cursor commCursor;
	private ByteArrayOutputStream console;
	private PrintStream savedOut;
	private static File openFileDir;
	public static String openFileDefault;
	private JTabbedPane mutuableTabbed;
	private JSplitPane mutuableSplitPane;
	public static boolean mutuableSplit;
	private Container mutuablePanel;
	private int mutuableLoc;
	private static final Dimension LPMIN = new Dimension(100, 100);
	public static Container defaultMutuablePanel;
	public static String defaultMutuableTitle;
	private int mutuableDivider = -1;
	public Resource profile_wtx;
	public Resource profile_wfx;
	public static boolean profileNotNull = false;
	private static final Class[] addURL2ClassPath_pars = new Class[]{URL.class};
	protected static Component curContainer;
	static HashMap tips = new HashMap();
	long reconnTime;

	public JarFile retrieve(URL url) throws IOException {
		String localName = url.getFile();
		int i = localName.lastIndexOf('/');
		if (i != -1) {
			localName = localName.substring(i + 1, localName.length());
		}
		encacheServerJar(localName, url);
		return new JarFile(cacheFile(localName));
	}

	public cApplet(String title, String app, String resource) {
		super(title);
		Utils.okFrame = this;
		Utils.stdDlgCmdHandler = this;
		_title = title;
		switchConsole();
		cApplet.APP = app;
		RESOURCE_NAME = resource;
		createSplashScreen();
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				splashScreen.setVisible(true);
			}
		});
		try {
			new SSL();
		} catch (Throwable t) {
			System.out.println(t);
			return;
		} finally {
			initializeApp();
		}
	}

	public Font createAppFont() {
		return new Font("Tahoma", Font.PLAIN, 11);
	}

	public void initializeApp() {
		IxsaRex.setEncoding("UTF8");
		Locale locale = new Locale("cs", "CZ");
		setLocale(locale);
		Locale.setDefault(locale);
		menuCodeMap.put("wfx", String.valueOf(MSG_WFX));
		menuCodeMap.put("wtx", String.valueOf(MSG_WTX));
		menuCodeMap.put("wro", String.valueOf(MSG_WRO));
		menuCodeMap.put("hp", String.valueOf(MSG_HP));
		menuCodeMap.put("url", String.valueOf(MSG_URL));
		menuCodeMap.put("pf", String.valueOf(MSG_PF));
		menuCodeMap.put("xp", String.valueOf(MSG_XP));
		menuCodeMap.put("localurl", String.valueOf(MSG_LOCALURL));
		menuCodeMap.put("button", String.valueOf(MSG_BUTTON));
		numberFormat = NumberFormat.getInstance();
		numberFormat.setGroupingUsed(false);
		numberFormat.setMaximumFractionDigits(7);
		Utils.setNumberFormat(numberFormat);
		a_Font = createAppFont();
		setFont(a_Font);
		cApplet.b_Font = cApplet.createBoldFont(a_Font);
		if (formTabs != null) {
			formTabs.setFont(cApplet.b_Font);
		}
		desktop.setBackground(Color.white);
		desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
		javax.swing.UIManager.put("Frame.font", a_Font);
		javax.swing.UIManager.put("TabbedPane.font", a_Font);
		javax.swing.UIManager.put("OptionPane.font", a_Font);
		javax.swing.UIManager.put("Button.font", a_Font);
		javax.swing.UIManager.put("Label.font", a_Font);
		javax.swing.UIManager.put("List.font", a_Font);
		javax.swing.UIManager.put("CheckBox.font", a_Font);
		javax.swing.UIManager.put("Menu.font", a_Font);
		javax.swing.UIManager.put("MenuItem.font", a_Font);
		javax.swing.UIManager.put("TextField.font", a_Font);
		javax.swing.UIManager.put("TextPane.font", a_Font);
		javax.swing.UIManager.put("EditorPane.font", a_Font);
		javax.swing.UIManager.put("ComboBox.font", a_Font);
		javax.swing.UIManager.put("ToolTip.font", a_Font);
		javax.swing.UIManager.put("Table.font", a_Font);
		javax.swing.UIManager.put("TableHeader.font", a_Font);
		javax.swing.UIManager.put("InternalFrame.titleFont", a_Font);
		javax.swing.UIManager.put("TextField.inactiveForeground", disabledEditColor);
		javax.swing.UIManager.put("EditorPane.inactiveForeground", disabledEditColor);
		javax.swing.UIManager.put("TextPane.inactiveForeground", disabledEditColor);
		javax.swing.UIManager.put("TextField.inactiveBackground", Color.white);
		javax.swing.UIManager.put("ProgressBar.font", a_Font);
		javax.swing.UIManager.put("ProgressBar.selectionBackground", Color.black);
		if (getLeftPanel() != null) {
			getLeftPanel().add(commander = new cDeskCommander(this));
		}
		sysToolbar();
		IxsaRex.errorHandler = this;
		statusDock.setFont(cApplet.b_Font);
	}

	public void setSubtitle(String t) {
		setTitle(_title + " [" + t + "]");
	}

	private final Color getResColor(String resource, Color defaultColor) {
		String res = resources.get("Applet|colorSchemas|" + colorSchema + "|" + resource);
		if (!nullStr(res)) {
			String vals[] = strTokenize(res, ",");
			if (vals.length == 3) {
				return new Color(string2int(vals[0]), string2int(vals[1]), string2int(vals[2]));
			}
		}
		return defaultColor;
	}

	public String resFileName() {
		String resFileName = this.getClass().getName().toLowerCase();
		int i = resFileName.lastIndexOf('.');
		if (i != -1) {
			resFileName = resFileName.substring(i + 1, resFileName.length());
		}
		return resFileName;
	}

	public void login() {
		login(true);
	}

	public void login(boolean conf) {
		if (logging) {
			return;
		}
		logging = true;
		loadAppResources(resFileName());
		JInternalFrame frames[];
		while ((frames = desktop.getAllFrames()) != null && frames.length > 0) {
			if (!conf && frames[0] instanceof cForm) {
				((cForm) frames[0]).checkModifyOnCancel = false;
			}
			if (!(frames[0] instanceof Form)) {
				frames[0].dispose();
			} else if (!((Form) frames[0]).close()) {
				logging = false;
				return;
			}
		}
		if (sql() == null && nullStr(localString("CONNECTIONS"))) {
			ConnMgr.display();
			loadAppResources(APP);
		}
		Login l = new Login(this);
		if (argDatabase != null) {
			l.database.setText(argDatabase);
			l.user.setText(argUser);
			l.password.setText(argPassword);
			argPassword = argUser = argDatabase = null;
			l.performLogin();
		} else {
			l.setVisible(true);
		}
		logging = false;
	}

	public String getServer() {
		String server = localString("SERVER");
		if (Utils.nullStr(server)) {
			server = "localhost";
		}
		return server;
	}

	public static void addWTXRedirect(String file, String target) {
		wtxRedirects.put(file, target);
	}

	public static void addWFXRedirect(String file, String target) {
		wfxRedirects.put(file, target);
	}

	public static void addPFRedirect(String redirName, String redirForm) {
		pfRedirects.put(redirName, redirForm);
	}

	public static final boolean nullStr(String s) {
		return s == null || s.length() == 0;
	}

	public static final String defStr(String s) {
		return s != null ? s : "";
	}

	public static final int okBox(String msg, String title) {
		Utils.okBox(msg, title);
		return 0;
	}

	public static final String[] strTokenize(String src, String delim) {
		return Utils.strTokenize(src, delim);
	}

	public static final String replacePublicMetaSymbols(String s) {
		return replacePublicMetaSymbols(s, null);
	}

	public static final String replacePublicMetaSymbols(String s, cForm form) {
		if (s == null) {
			return "";
		}
		try {
			int pos;
			for (pos = s.indexOf("@@PAR(", 0); pos >= 0;) {
				int pos2 = s.indexOf(")", pos);
				if (pos2 == -1) {
					break;
				}
				String x = getParamText(s.substring(pos + 6, pos2));
				if (x == null) {
					x = "";
				}
				s = s.substring(0, pos) + x + s.substring(pos2 + 1, s.length());
				pos = s.indexOf("@@PAR(", pos);
			}
			for (pos = s.indexOf("@@DBPAR(", 0); pos >= 0;) {
				int pos2 = s.indexOf(")", pos);
				if (pos2 == -1) {
					break;
				}
				String x = getDBParamText(s.substring(pos + 8, pos2));
				if (x == null) {
					x = "";
				}
				s = s.substring(0, pos) + x + s.substring(pos2 + 1, s.length());
				pos = s.indexOf("@@DBPAR(", pos);
			}
			pos = s.indexOf("::(", 0);
			boolean saveFirst = pos == -1;
			if (saveFirst) {
				pos = s.indexOf(":.(", 0);
			}
			do {
				if (pos < 0) {
					break;
				}
				int pos2 = s.indexOf(")", pos);
				if (pos2 == -1) {
					break;
				}
				String inserted = "    ";
				String value = null;
				String expr = s.substring(pos + 3, pos2);
				String defValue = "";
				int comma = expr.indexOf(",", 0);
				if (comma != -1) {
					defValue = expr.substring(comma + 1, expr.length());
					expr = expr.substring(0, comma);
				}
				if (expr != null) {
					if (expr.equals("date")) {
						value = ixsarex.ctDateTime.todayStr();
					} else if (expr.equals("time")) {
						value = ixsarex.ctDateTime.nowStr();
					} else if (expr.equals("year")) {
						value = String.valueOf(ixsarex.ctDateTime.now().year());
					} else if (expr.equals("user")) {
						value = cUniEval.USER;
					} else if (expr.equals("USER")) {
						value = cUniEval.USER.toUpperCase();
					} else if (expr.equals("database")) {
						value = cUniEval.DATABASE;
					} else if (expr.equals("DATABASE")) {
						value = cUniEval.DATABASE.toUpperCase();
					} else if (expr.equals("application")) {
						value = ixsaRex().APP;
					} else if (expr.equals("null")) {
						value = "";
					} else if (expr.equals("CID")) {
						value = CID;
					} else {
						boolean ofForm = expr.startsWith("form.");
						if (ofForm || expr.startsWith(".")) {
							String fname;
							String cname;
							cForm refer = form;
							int nameStart = 0;
							int dot2 = 0;
							if (ofForm) {
								nameStart = 5;
								dot2 = expr.indexOf('.', nameStart);
							} else {
								nameStart = expr.indexOf('.', 1);
								if (nameStart != -1) {
									refer = instance().getFormInsensitive(expr.substring(1, nameStart));
									nameStart++;
									dot2 = expr.indexOf('.', nameStart);
								} else {
									nameStart = 0;
								}
							}
							if (refer == null) {
								refer = getFocusedForm();
							}
							if (saveFirst && refer != null) {
								refer.checkModifyAndSave();
							}
							if (dot2 > 0) {
								fname = expr.substring(nameStart, dot2);
								cBrowse browse = (cBrowse) refer.getControl(fname);
								if (browse != null) {
									cname = expr.substring(dot2 + 1, expr.length());
									value = browse.getNamedColText(cname);
								}
							} else {
								fname = expr.substring(nameStart, expr.length());
								cControl control = refer.getControl(fname);
								if (control != null) {
									value = control.getText();
								}
							}
						} else {
							// unknown symbol stays in the text, continue after it
							pos = s.indexOf("::(", pos2);
							saveFirst = pos == -1;
							if (saveFirst) {
								pos = s.indexOf(":.(", pos2);
							}
							continue;
						}
					}
					if (nullStr(value)) {
						value = defValue;
					}
					s = s.substring(0, pos) + value + s.substring(pos2 + 1, s.length());
					inserted = value;
				}
				pos2 = pos + inserted.length();
				pos = s.indexOf("::(", pos2);
				saveFirst = pos == -1;
				if (saveFirst) {
					pos = s.indexOf(":.(", pos2);
				}
			} while (true);
		} catch (Exception ex) {
			handleException(ex);
			return "";
		}
		return s;
	}

	public static final String getParamText(String sVar) {
		if (cUniEval.parameters == null) {
			return null;
		}
		return (String) cUniEval.parameters.get(sVar);
	}

	public static final double getParamDouble(String sVar) {
		String s = getParamText(sVar);
		return s != null ? Utils.string2double(s) : 0.0D;
	}

	public static final String getDBParamText(String sVar) {
		Resource rx;
		if (cUniEval.parameters == null) {
			return null;
		}
		if (cUniEval.DATABASE == null) {
			return null;
		}
		if ((rx = cUniEval.parameters.findResource("database|" + cUniEval.DATABASE.toUpperCase() + "|" + sVar)) == null) {
			rx = cUniEval.parameters.findResource("database|default|" + sVar);
		}
		return rx != null ? rx.sData : null;
	}

	public static final int getDBParamInt(String sVar) {
		String s = getDBParamText(sVar);
		return s != null ? string2int(s) : 0;
	}

	public static final double getDBParamDouble(String sVar) {
		String s = getDBParamText(sVar);
		return s != null ? Utils.string2double(s) : 0.0D;
	}

	public static cForm getFocusedForm() {
		JInternalFrame f = frame().desktop.getSelectedFrame();
		return (cForm) (f instanceof cForm ? f : null);
	}

	public static final boolean yesNo(String key) {
		return Utils.StdDialog.yesNo(cUniEval.resources.get("Texts|" + key));
	}

	public static final boolean yesNoText(String s) {
		return Utils.StdDialog.yesNo(s);
	}

	public static final int yesNoCancel(String key) {
		return Utils.StdDialog.yesNoCancel(cUniEval.resources.get("Texts|" + key));
	}

	public static final int errMsg(String key) {
		Utils.StdDialog.error(cUniEval.resources.get("Texts|" + key));
		return 0;
	}

	public static final int errText(String s) {
		Utils.StdDialog.error(s);
		return 0;
	}

	public int warnText(String s) {
		Utils.StdDialog.warn(s);
		return 0;
	}

	public int warnMsg(String key) {
		Utils.StdDialog.warn(cUniEval.resources.get("Texts|" + key));
		return 0;
	}

	public static final String string2doubleString(String input) {
		try {
			if (nullStr(input)) {
				return "";
			}
			String s = input.replace(',', '.');
			int a;
			while ((a = s.indexOf(' ')) > -1) {
				s = s.substring(0, a) + s.substring(a + 1, s.length());
			}
			new Double(s);
			return s;
		} catch (Exception e) {
		}
		return null;
	}

	public cBrowseForm wtx(String view) {
		String redTo;
		cBrowseForm wtx;
		if ((redTo = (String) wtxRedirects.get(view)) != null) {
			view = redTo;
		}
        wtx =
                (cBrowseForm) getTypedForm(view, cBrowseForm.class);
		if (wtx == null || !wtx.browse.singleInstance || MainFrame.mainFrame.pasteTarget != null) {
			wtx = new cBrowseForm(ixsaRex(), view);
			MainFrame.frame().addForm(wtx);
		} else {
			wtx.pasteTarget = MainFrame.mainFrame.pasteTarget;
			MainFrame.mainFrame.pasteTarget = null;
		}
		wtx.maximize();
		return wtx;
	}

	public cWFXForm wfx(String form) {
		return wfx(form, true);
	}

	public cWFXForm wfx(String fname, boolean clear) {
		cWFXForm wfx;
		String redirect;
		if ((redirect = (String) wfxRedirects.get(fname)) != null) {
			fname = redirect;
		}
		wfx = new cWFXForm(fname);
		if (clear) {
			wfx.clear();
		}
		return wfx;
	}

	public PF pf(String name) {
		return pf(name, true);
	}

	public PF pf(String name, boolean clear) {
		String redirect;
		PF pf;
		if ((redirect = (String) pfRedirects.get(name)) != null) {
			name = redirect;
		}
        pf = (PF) getTypedForm(name, PF.class);
		if (pf == null || !pf.singleInstance) {
			pf = new PF(name);
		}
		if (clear) {
			pf.clear();
		}
		return pf;
	}

	public static void openIxsaRexDocument(String task, String params) {
		openIxsaRexDocument(ixsaRex().APP, task, params);
	}

	public static void openIxsaRexDocument(String APP, String task, String params) {
		IxsaRex fx = ixsaRex();
		if (fx == null) {
			return;
		}
		if (params == null) {
			params = "";
		}
		cUniEval.openDocument(getURL(fx.ixsarexPath() + HTTPdelimiter + "Task=" + APP + "." + task + HTTPdelimiter + "CID=" + fx.CID() + HTTPdelimiter + params));
	}

	public static boolean copyIxsaRexIntoFile(String task, String params, String file) {
		return copyIxsaRexIntoFile(ixsaRex().APP, task, params, file);
	}

	public static boolean copyIxsaRexIntoFile(String APP, String task, String params, String file) {
		IxsaRex fx = ixsaRex();
		if (fx == null) {
			return false;
		}
		if (params == null) {
			params = "";
		}
		return DataTransfers.copyURLIntoFile(fx.ixsarexPath() + HTTPdelimiter + "Task=" + APP + "." + task + HTTPdelimiter + "CID=" + fx.CID() + HTTPdelimiter + params, file);
	}

	public static void wro(String doc) {
		wro(APP, doc);
	}

	public static void wro(String APP, String doc) {
		openIxsaRexDocument(APP, "wro", "File=" + IxsaRex.string2WEB(doc));
	}

	public static void hp(String form) {
		hp(APP, form);
	}

	public static void hp(String APP, String form) {
		openIxsaRexDocument(APP, "form", "Data=" + IxsaRex.string2WEB(form));
	}

	public static void xp(String file) {
		cXP.run(file);
	}

	public static void xp(String file, String params) {
		cXP.run(file, params);
	}

	public static void xpView(String file) {
		xpView(APP, file, false);
	}

	public static void xpView(String file, boolean input) {
		xpView(APP, file, input);
	}

	public static void xpView(String APP, String file) {
		xpView(APP, file, false);
	}

	public static void xpView(String APP, String file, boolean input) {
		if (input) {
			file += "\u0007input=1";
		}
		instance().openIxsaRexDocument(APP, "xp", "File=" + IxsaRex.string2WEB(file));
	}

	public static cApplet instance() {
		return (cApplet) MainFrame.frame();
	}

	public static final String strcat(String p1, String delim, String p2) {
		if (p1 == null || "".equals(p1)) {
			return p2;
		}
		if (p2 == null) {
			return p1;
		} else {
			return p1 + delim + p2;
		}
	}

	public static final StringBuffer strcatx(StringBuffer sb, String delim, String s) {
		if (sb == null) {
			return new StringBuffer(s != null ? s : "");
		}
		if (s == null) {
			return sb;
		}
		if (sb.length() > 0) {
			sb.append(delim);
		}
		sb.append(s);
		return sb;
	}

	public static boolean connectOk() {
		if (cUniEval.sql() == null) {
			errMsg("stderr|mustconnect");
			return false;
		}
		return true;
	}

	public static final String resMenuPath(String s) {
		if (s.indexOf('|') != -1) {
			return s;
		} else {
			return "Menus|" + s;
		}
	}

	public void onMenu(cMenu menu) {
		if (uniEval != null) {
			uniEval.sql = sql();
			if (uniEval.onMenu(menu)) {
				return;
			}
		}
		selectTopmost();
		switch (menu.menuId) {
			case MSG_URL: { // $hres Menus|url;menu.url;MSG_URL
				url(replacePublicMetaSymbols(menu.getVariant()));
				return;
			}
			case MSG_BUTTON: { // $hres Menus|button;menu.button;MSG_BUTTON
				cForm frm = selectedForm();
				if (frm != null) {
					cBrowse browse = null;
					cUniEval eval = frm.uniEval;
					if (eval == null && frm instanceof cBrowseForm) {
						browse = ((cBrowseForm) frm).browse;
						eval = browse.uniEval;
					}
					if (eval != null) {
						eval.evalFormItem(frm, menu.getVariant(), null, browse);
					}
				}
				return;
			}
			case MSG_WFX: { // $hres Menus|wfx;menu.wfx;MSG_WFX
				wfx(menu.getVariant());
				return;
			}
			case MSG_WTX: { // $hres Menus|wtx;menu.wtx;MSG_WTX
				wtx(menu.getVariant());
				return;
			}
			case MSG_WRO: { // $hres Menus|wro;menu.wro;MSG_WRO
				wro(menu.getVariant());
				return;
			}
			case MSG_VIEWX: { // $hres Menus|viewx;menu.viewx;MSG_VIEWX
				viewx(menu.getVariant());
				return;
			}
			case MSG_VIEWDX: // $hres Menus|viewdx;menu.viewdx;MSG_VIEWDX
			{
				viewdx(menu.getVariant());
				return;
			}
			case MSG_LOCALURL: { // $hres Menus|localurl;menu.localurl;MSG_LOCALURL
				localUrl(replacePublicMetaSymbols(menu.getVariant()));
				return;
			}
			case MSG_HP: { // $hres Menus|hp;menu.hp;MSG_HP
				hp(menu.getVariant());
				return;
			}
			case MSG_HELP: { // $hres Menus|help;menu.help;MSG_HELP
				help(menu.getVariant());
				return;
			}
			case MSG_XP: { // $hres Menus|xp;menu.xp;MSG_XP
				xp(menu.getVariant());
				return;
			}
			case MSG_PF: { // $hres Menus|pf;menu.pf;MSG_PF
				pf(menu.getVariant());
				return;
			}
			case MSG_CONNMGR: // $hres Menus|connmgr;menu.connmgr;MSG_CONNMGR
			{
				ConnMgr.display();
				return;
			}
			case MSG_JAVACON: // $hres Menus|javacon;menu.connmgr;MSG_JAVACON
			{
				new Con(instance()).setVisible(true);
				return;
			}
			case MSG_FASTXSTAT: // $hres Menus|fastxstat;menu.fastxstat;MSG_FASTXSTAT
			{
				openIxsaRexDocument("pst", "");
				return;
			}
			case MSG_JAVATALK: // $hres Menus|javatalk;menu.javatalk;MSG_JAVATALK
			{
				new cJavaTalk();
				return;
			}
			case MSG_DESKJOIN: // $hres Menus|deskJoin;menu.deskJoin;MSG_DESKJOIN
			{
				joinDesktops();
				return;
			}
			case MSG_DESKSPLITVER: // $hres Menus|deskSplitVer;menu.deskSplitVer;MSG_DESKSPLITVER
			{
				splitDesktop(true);
				return;
			}
			case MSG_DESKSPLITHOR: // $hres Menus|deskSplitHor;menu.deskSplitHor;MSG_DESKSPLITHOR
			{
				splitDesktop(false);
				return;
			}
			case MSG_DESKSWITCH: // $hres Menus|deskSwitch;menu.deskSwitch;MSG_DESKSWITCH
			{
				doSwitchDesktops();
				return;
			}
			case MSG_DESKMIGRATE: // $hres Menus|deskMigrate;menu.deskMigrate;MSG_DESKMIGRATE
			{
				migrate(galmetro.FocusHandler.topmost());
				return;
			}
			case MSG_CHPWD: // $hres Menus|chpwd;menu.chpwd;MSG_CHPWD
			{
				if (sysMenu_AlterPassword) {
					new Apwd(this).setVisible(true);
				}
				break;
			}
			case MSG_SETLANG: // $hres Menus|setlang;menu.setlang;MSG_SETLANG
			{
				cUniEval.setLanguage(menu.getVariant());
				return;
			}
			case MSG_LOGON: // $hres Menus|logon;menu.logon;MSG_LOGON
			{
				login();
				return;
			}
		}
		cForm f;
		if ((f = getFocusedForm()) != null) {
			f.onMenu(menu);
		}
	}

	public void viewx(String xfile) {
		if (!connectOk()) {
			return;
		}
		openDocument(getURL(ixsaRex().ixsarexPath() + HTTPdelimiter + "Task=" + cUniEval.APP() + ".x" + HTTPdelimiter + "CID=" + cUniEval.CID() + HTTPdelimiter + "Name=" + xfile));
	}

	public void viewdx(String xfile) {
		if (!connectOk()) {
			return;
		}
		openDocument(getURL(ixsaRex().ixsarexPath() + HTTPdelimiter + "Task=" + cUniEval.APP() + ".dx" + HTTPdelimiter + "CID=" + cUniEval.CID() + HTTPdelimiter + "File=" + xfile));
	}

	public void url(String url) {
		openDocument(getURL(url));
	}

	public void localUrl(String url) {
		openDocument(getURL(ixsaRex().serverPath() + url));
	}

	public static URL getURL(String file) {
		try {
			return new URL(new URL(ixsaRex().serverPath()), strReplace(strReplace(strReplace(file, "?" + HTTPdelimiter + "Task=", "?" + IxsaRex.wtp + "Task="), HTTPdelimiter, "&"), "%07", "&"));
		} catch (Exception e) {
		}
		return null;
	}

	public void help(String topic) {
		cForm focusedForm;
		String htmlFile = nullStr(topic) ? (focusedForm = getFocusedForm()) != null ? focusedForm.getHelp() : "index" : topic;
		if ("index".equals(htmlFile)) {
			hp("../../common/forms/index.hp");
		} else if (htmlFile != null && htmlFile.indexOf(".htm") != -1) {
			openDocument(getURL("/ffs/doc/" + htmlFile));
		} else {
			hp("../../common/forms/help.hp" + HTTPdelimiter + "NAME=" + htmlFile);
		}
	}

	public static void openDocument(URL url) {
		cUniEval.openDocument(url);
	}

	public static final String strReplace(String src, String pattern, String replace) {
		return Utils.strReplace(src, pattern, replace);
	}

	public JToolBar createToolBar(String menuId) {
		if (toolbars == null) {
			toolbars = new Hashtable();
		}
		Object found;
		if ((found = toolbars.get(menuId)) != null) {
			return (ToolBar) found;
		}
		ToolBar tb = new ToolBar(menuId, this);
		toolbars.put(menuId, tb);
		return tb;
	}

	public void fillSystemMenu(JPopupMenu popup) {
		JMenuItem jmi = new JMenuItem();
		popup.add(jmi);
		jmi.setAction(new MenuAction(MSG_LOGON));
		jmi.setText("Nový login");
		jmi.setIcon(MainFrame.icon("/freelance/img/prevrec.gif"));
		if (sysMenu_Freelance) {
			JMenu sysFreelance = new JMenu("Freelance");
			JMenuItem jmi2, sub_jmi;
			sysFreelance.add(jmi2 = new JMenuItem("Connection Manager"));
			jmi2.setAction(new MenuAction(MSG_CONNMGR));
			sysFreelance.setIcon(MainFrame.icon("/freelance/img/tree1.gif"));
			jmi2.setText("Connection Manager");
			sysFreelance.add(jmi2 = new JMenuItem("Java Console"));
			jmi2.setAction(new MenuAction(MSG_JAVACON));
			jmi2.setText("Java Console");
			if (",SA,SYS,SYSTEM,SYSADM,".indexOf("," + USER.toUpperCase() + ",") != -1) {
				sysFreelance.add(sub_jmi = new JMenuItem());
				sub_jmi.setAction(new MenuAction(MSG_JAVATALK));
				sub_jmi.setText("Java Talk");
				popup.add(sysFreelance);
				popup.add(new JSeparator());
				sysFreelance.add(sub_jmi = new JMenuItem());
				sub_jmi.setAction(new MenuAction(MSG_FASTXSTAT));
				sub_jmi.setText("IxsaRex Statistics");
			}
			popup.add(sysFreelance);
		}
		if (desktop2 != null) {
			jmi = new JMenuItem();
			jmi.setAction(new MenuAction(MSG_DESKJOIN));
			popup.add(jmi);
			jmi.setText("Sloučit plochy");

			jmi = new JMenuItem();
			jmi.setAction(new MenuAction(MSG_DESKSPLITVER));
			popup.add(jmi);
			jmi.setText("Plochy pod sebe");

			jmi = new JMenuItem();
			jmi.setAction(new MenuAction(MSG_DESKSPLITHOR));
			popup.add(jmi);
			jmi.setText("Plochy vedle sebe");
		}
		if (galmetro.FocusHandler.topmost(desktop) != null && sysMenu_Desktops) {
			jmi = new JMenuItem();
			jmi.setAction(new MenuAction(MSG_DESKMIGRATE));
			popup.add(jmi);
			jmi.setText("Migrovat formulář na druhou plochu");
		}
		if (DataTransfers.WCM_available()) {
			popup.add(new JSeparator());
			{
				JMenu sub_menu = new JMenu("Databáze dokumentů");
				sub_menu.setIcon(icon("/freelance/img/docbase_idx.gif"));
				JMenuItem _jmi;
				sub_menu.add(_jmi = new JMenuItem());
				_jmi.setAction(new DataTransfers.WCMExecAction(null, 3, 0));
				sub_menu.add(_jmi = new JMenuItem());
				_jmi.setAction(new DataTransfers.WCMExecAction());
				sub_menu.add(_jmi = new JMenuItem());
				_jmi.setAction(new DataTransfers.WCMExecAction(null, 1, 0));
				popup.add(sub_menu);
			}
		}
		{
			int LN;
			if ((LN = cUniEval.languages.size()) > 0) {
				popup.add(new JSeparator());
				JMenu ss = new JMenu("Volba jazyka");
				JMenuItem jmi2;
				ss.add(jmi2 = new JMenuItem());
				jmi2.setAction(new MenuAction(MSG_SETLANG, null));
				jmi2.setText("Výchozí");
				for (int i = 0; i < LN; i++) {
					ss.add(jmi2 = new JMenuItem());
					String lng = (String) cUniEval.languages.get(i);
					jmi2.setAction(new MenuAction(MSG_SETLANG, lng));
					jmi2.setText(lng);
				}
				popup.add(ss);
			}
		}
		JInternalFrame children[];
		if ((children = desktop.getAllFrames()) != null && children.length > 0) {
			popup.add(new JSeparator());
			JMenu ss = new JMenu("Okna");
			for (int i = 0; i < children.length; i++) {
				JMenuItem jmi2;
				ss.add(jmi2 = new JMenuItem(children[i].getTitle()));
				jmi2.setAction(new SwitchWinAction(children[i]));
				jmi2.setText(children[i].getTitle());
			}
			popup.add(ss);
		}
		if (sysMenu_AlterPassword) {
			popup.add(new JSeparator());
			jmi = new JMenuItem();
			jmi.setAction(new MenuAction(MSG_CHPWD));
			popup.add(jmi);
			jmi.setText("Změna hesla...");
		}
	}

	public void sysToolbar() {
		ToolBar tb = new ToolBar(this);
		addSysButton(tb);
		setDefaultToolbar(tb);
	}

	public ToolBar.ToolButton addSysButton(ToolBar tb) {
		ImageIcon disp_icon = MainFrame.icon("/freelance/img/desk.gif");
		ToolBar.ToolButton sysButton;
		tb.add(sysButton = tb.button(null, "Freelance", disp_icon.getImage(), 0, 0, null));
		tb.lastButton.setSysMenu(new JPopupMenu());
		tb.lastButton.setIcon(disp_icon);
		return sysButton;
	}

	public static int act2int(String act) {
		int iact;
		String resAct;
		if ((resAct = (String) menuCodeMap.get(act)) != null) {
			iact = string2int(resAct);
		} else {
			iact = string2int(act);
		}
		return iact;
	}

	private final void getMenuFromRes(Resource rx, ToolBar tb, JPopupMenu current) {
		String s;
		String fields[];
		String sLabel, shDefinition, sAction, sIcon, sVariantAction;
		int action_code;
		char keyChar;
		Image icon;
		Resource last_rx = null;
		String[] sLabelAry;
		do {
			s = rx.sData;
			if (rx.sName.startsWith("_f")) {
				rx.delete();
			} else if (s != null && s.startsWith("<:")) {
				int a;
				if ((a = s.indexOf(',')) == -1) {
					a = s.length();
				}
				String resName = s.substring(2, a);
				Resource subm;
				if ((subm = resources.findResource(resMenuPath(resName))) != null) {
					getMenuFromRes(subm.child, tb, null);
				}
			} else if (s == null && !rx.sName.startsWith("_f") && rx.child != null) {
				Resource subm = rx.child;
				if (subm != null) {
					JPopupMenu ss;
					tb.setMenu(ss = new JPopupMenu(), last_rx);
					getMenuFromRes(subm, tb, ss);
				}
			} else if (!rx.sName.startsWith("_f") && !s.startsWith("x::")) {
				fields = strTokenize(s, ",");
				sLabel = fields[0];
				sLabelAry = strTokenize(sLabel, ";");
				if (sLabelAry != null) {
					sLabel = sLabelAry[0];
				}
				shDefinition = fields.length > 1 ? fields[1] : "#0";
				sAction = fields.length > 2 ? fields[2] : "0";
				sIcon = fields.length > 3 ? fields[3] : null;
				sVariantAction = fields.length > 4 ? fields[4] : null;
				if ("".equals(sIcon) || " ".equals(sIcon)) {
					sIcon = null;
				}
				String[] iconNames = strTokenize(sIcon, ";");
				Resource img = sIcon != null ? resources.findResource("Images|" + iconNames[0]) : null;
				icon = img != null ? (Image) img.cargo : null;
				keyChar = shDefinition.charAt(0);
				action_code = act2int(sAction);
				int i = 0;
				while (i < omitted_actions.length) {
					if (omitted_actions[i] == action_code) {
						break;
					}
					i++;
				}
				if (i >= omitted_actions.length) {
					if (current == null) {
						tb.add(tb.button(rx, sLabel, icon, keyChar == '#' ? Integer.parseInt(shDefinition.substring(1, shDefinition.length())) : keyChar, action_code, sVariantAction));
					} else {
						if ("-".equals(sLabel)) {
							current.add(new JSeparator());
						} else {
							current.add(tb.menu(sLabel, icon, keyChar == '#' ? Integer.parseInt(shDefinition.substring(1, shDefinition.length())) : keyChar, action_code, sVariantAction));
						}
					}
				} else {
					if (action_code == MSG_MAXIMIZE || action_code == MSG_BROWSEVIEW) {
						tb.add(new JToolBar.Separator());
					}
				}
			}
			last_rx = rx;
			rx = rx.next;
		} while (rx != null);
	}

	public void setStatusName(String s) {
	}

	public void resetStatus() {
	}

	public static final int string2int(java.lang.String s) {
		return Utils.string2int(s);
	}

	public IxsaRex getSharedRequester() {
		return ixsaRex();
	}

	public static final Font createFont(String fontName, int style, int size) {
		return new Font(fontName, style, size);
	}

	public static final Font createBoldFont(Font font) {
		return createFont(font.getName(), Font.BOLD, font.getSize());
	}

	public static final String strPart(String s, String sep, boolean keep) {
		if (s == null) {
			return null;
		}
		int a;
		if ((a = s.indexOf(sep)) == -1) {
			return null;
		} else {
			return keep ? s.substring(a + sep.length(), s.length()) : s.substring(0, a);
		}
	}

	public final cForm getFormInsensitive(String formname) {
		return (cForm) super.getForm(formname);
	}

	public static final char characterAt(String s, int i) {
		return s == null || i < 0 || i >= s.length() ? '\u0000' : s.charAt(i);
	}

	public static void bindKey(JComponent obj, String key, String action) {
		KeyStroke ks = KeyStroke.getKeyStroke(key);
		obj.getInputMap().put(ks, action);
		obj.getInputMap(JComponent.WHEN_FOCUSED).put(ks, action);
		InputMap sup, su = obj.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		su.put(ks, action);
		if ((sup = su.getParent()) != null) {
			sup.put(ks, action);
		}
	}

	public static final double string2double(java.lang.String s) {
		try {
			if (s == null) {
				return 0.0D;
			}
			s = s.replace(',', '.');
			int a;
			while ((a = s.indexOf(' ')) > -1) {
				s = s.substring(0, a) + s.substring(a + 1, s.length());
			}
			return (new Double(s)).doubleValue();
		} catch (Exception e) {
		}
		return 0.0D;
	}

	public static final float string2float(java.lang.String s) {
		try {
			if (s == null) {
				return 0.0F;
			}
			s = s.replace(',', '.');
			int a;
			while ((a = s.indexOf(' ')) > -1) {
				s = s.substring(0, a) + s.substring(a + 1, s.length());
			}
			return (new Float(s)).floatValue();
		} catch (Exception e) {
		}
		return 0.0F;
	}

	public static final String formatDouble(double p, int decimals) {
		return formatDouble(p, decimals, " ");
	}

	public static final String formatDouble(double p, int decimals, String sep) {
		return formatDoubleString(double2string(p), decimals, sep);
	}

	public static final String formatDoubleString(String p, int decimals, String sep) {
		int a = -1;
		StrBuffer sb, sb2;
		if (p == null || p.length() == 0) {
			p = "0";
		}
		if ((a = p.indexOf('.')) >= 0) {
			sb = new StrBuffer(p.substring(0, a));
			sb2 = new StrBuffer(p.substring(a + 1, p.length()));
		} else {
			sb = new StrBuffer(p);
			sb2 = new StrBuffer();
		}
		if (sb.length() == 0) {
			sb.append('0');
		}
		boolean minus = false;
		if (sb.charAt(0) == '-') {
			sb = sb.deleteCharAt(0);
			minus = true;
		}
		for (int i = sb2.length(); i < decimals; i++) {
			sb2 = sb2.append('0');
		}
		if (decimals >= 0 && decimals < sb2.length()) {
			sb2.setLength(decimals);
		}
		if (sb2.length() > 0) {
			sb2.insert(0, '.');
		}
		for (int i = sb.length(); i - 3 > 0; i -= 3) {
			sb.insert(i - 3, sep);
		}
		if (minus) {
			sb.insert(0, '-');
		}
		sb.append(sb2);
		return sb.toString();
	}

	public static final String double2string(double a) {
		return numberFormat.format(a).replace(',', '.');
	}

	public final String resGet(String resname) {
		if (resname == null) {
			return null;
		} else {
			return resources.get("Texts|" + resname);
		}
	}

	public final Image resImage(String resname) {
		Resource rx;
		if (resname == null) {
			return null;
		} else {
			rx = resources.findResource("Images|" + resname);
			return rx != null ? (Image) rx.cargo : null;
		}
	}

	public void createSplashScreen() {
		createSplashScreen("/" + resFileName() + "/logo.jpg");
	}

	public static void createSplashScreen(String fileName) {
		splashLabel = new JLabel(icon(fileName));
		splashScreen = new JWindow();
		splashScreen.getContentPane().add(splashLabel);
		splashScreen.pack();
		Rectangle screenRect = splashScreen.getGraphicsConfiguration().getBounds();
		splashScreen.setLocation(screenRect.x + screenRect.width / 2 - splashScreen.getSize().width / 2, screenRect.y + screenRect.height / 2 - splashScreen.getSize().height / 2);
	}

	public void hideSplash() {
		if (splashScreen != null) {
			splashScreen.setVisible(false);
			splashScreen = null;
			splashLabel = null;
		}
	}

	public static Object[][] parseParams(String s) {
		String s_params[];
		Object args[];
		Class clsp[];
		if (s == null) {
			return null;
		}
		s_params = strTokenize(s, ",,");
		args = new Object[s_params.length];
		clsp = new Class[s_params.length];
		for (int i = 0; i < s_params.length; i++) {
			int t = s_params[i].length();
			clsp[i] = s_params[i].getClass();
			if (s_params[i].startsWith("int:")) {
				args[i] = new Integer(s_params[i].substring(4, t));
				clsp[i] = Integer.TYPE;
			} else if (s_params[i].startsWith("bool:")) {
				args[i] = new Boolean(s_params[i].substring(5, t).equals("true"));
				clsp[i] = Boolean.TYPE;
			} else if (s_params[i].startsWith("dbl:")) {
				args[i] = new Double(s_params[i].substring(4, t));
				clsp[i] = Double.TYPE;
			} else if (s_params[i].startsWith("str:")) {
				args[i] = new String(s_params[i].substring(4, t));
			} else {
				args[i] = s_params[i];
			}
		}
		return new Object[][]{args, clsp};
	}

	public static boolean call(Object obj, String name, String params) {
		return call(obj, name, parseParams(params));
	}

	public static boolean call(Object obj, String name, Object params[][]) {
		Object args[] = null;
		Class sparams[] = null;
		try {
			if (params != null) {
				args = params[0];
			}
			if (params != null) {
				sparams = (Class[]) params[1];
			}
			Method m = obj.getClass().getMethod(name, sparams);
			callResult = m.invoke(obj, args);
			return true;
		} catch (Exception e) {
			handleException(e);
		}
		return false;
	}

	public static Color string2color(String colstr) {
		Color col = null;
		if (colstr != null && colstr.length() != 0) {
			int i = 0;
			byte bytes[] = colstr.getBytes();
			while (i < bytes.length && (bytes[i] == '<' || bytes[i] == '>' || bytes[i] == '^' || bytes[i] == 'v' || bytes[i] == '#')) {
				i++;
			}
			col = Color.decode("#" + colstr.substring(i, colstr.length()));
		}
		return col;
	}

	public final Resource resLoad(String schema) {
		return ixsaRex().loadResourceCmd("Task=" + APP + ".readxif" + HTTPdelimiter + "Data=" + schema + HTTPdelimiter + "CID=" + CID);
	}

	public static final String string2WEB(String s) {
		return IxsaRex.string2WEB(s);
	}

	public static final int strInList(String s, String item, String delim) {
        String ta[] = strTokenize(s, delim);
		if (ta != null) {
			int i = 0;
			while (i < ta.length && !ta[i].equals(item)) {
				i++;
			}
			return i < ta.length ? i : -1;
		} else {
			return -1;
		}
	}

	public boolean inputBox(String text, String title) {
		return inputBox(text, title, null);
	}

	public boolean inputBox(String text, String title, String value) {
		dlg_string = (String) JOptionPane.showInputDialog(this, text, title, JOptionPane.QUESTION_MESSAGE, null, null, value);
		return dlg_string != null;
	}

	public boolean inputChoice(String items, String title) {
		String ta[] = strTokenize(items, "~");
		int N = ta != null ? ta.length : 0;
		dlg_string = (String) JOptionPane.showInputDialog(this, "", title, JOptionPane.QUESTION_MESSAGE, null, ta, N > 0 ? ta[0] : null);
		if (dlg_string != null && N > 0) {
			int i;
			for (i = 0; i < N && !dlg_string.equals(ta[i]); i++) {
				;
			}
			inputChoiceItemIndex = i;
			return i < N;
		} else {
			return dlg_string != null;
		}
	}

	public boolean input(String text, String title) {
		return inputBox(text, resources.get("Texts|" + title));
	}

	public String inputString() {
		return dlg_string;
	}

	public static final String strGather(String array[], String delim) {
		String result = "";
		if (array == null) {
			return result;
		}
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				result += delim;
			}
			result += array[i];
		}
		return result;
	}

	public void setCursor(Cursor cursor) {
		super.setCursor(cursor);
		if (commander != null) {
			if (commCursor == null) {
				commCursor = commander.pane.getCursor();
				commander.pane.setCursor(cursor);
			} else {
				commander.pane.setCursor(commCursor);
				commCursor = null;
			}
		}
	}

	public void switchConsole() {
		if (savedOut != null && savedOut != System.out) {
			System.setOut(savedOut);
		} else {
			if (savedOut == null) {
				savedOut = System.out;
			}
			if (console == null) {
				console = new ByteArrayOutputStream();
			}
			System.setOut(new PrtStm(console));
		}
	}

	public boolean isConsole() {
		return savedOut != null && savedOut != System.out;
	}

	public static String openFileDlg(String fileExts, boolean save) {
		String res;
		File[] files = openFilesDlg(fileExts, save, false);
		if (files == null || files.length < 1) {
			return null;
		}
		try {
			res = files[0].getCanonicalPath();
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
		return res;
	}

	public static File[] openFilesDlg(String fileExts, boolean save, boolean multiple) {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileFilter(fileExts));
		if (!save) {
			if (multiple) {
				fc.setMultiSelectionEnabled(true);
			}
		} else {
			multiple = false;
		}
		if (openFileDir != null) {
			fc.setCurrentDirectory(openFileDir);
		}
		fc.setDialogTitle(save ? "Uložit" : "Otevřít");
		if (openFileDefault != null) {
			fc.setSelectedFile(new File(openFileDefault));
			openFileDefault = null;
		}
		int retVal = save ? fc.showSaveDialog(Utils.okFrame) : fc.showOpenDialog(Utils.okFrame);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			openFileDir = fc.getCurrentDirectory();
			if (multiple) {
				return fc.getSelectedFiles();
			}
			File f;
			if ((f = fc.getSelectedFile()) != null) {
				return new File[]{f};
			}
		}
		return null;
	}

	private final void mutContainer(Container container, String title) {
		if (mutuableSplit) {
			if (mutuableSplitPane == null) {
				getLeftPanel().remove(commander);
				getLeftPanel().add(mutuableSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT));
				mutuableSplitPane.setLeftComponent(commander);
				commander.setMinimumSize(LPMIN);
			}
			if (mutuablePanel != null) {
				mutuableDivider = mutuableSplitPane.getDividerLocation();
				mutuableSplitPane.remove(mutuablePanel);
			}
			if (container != null) {
				mutuableSplitPane.setRightComponent(container);
				if (mutuableDivider != -1) {
					mutuableSplitPane.setDividerLocation(mutuableDivider);
				}
				container.doLayout();
			}
		} else {
			if (mutuableTabbed == null) {
				getLeftPanel().remove(commander);
				getLeftPanel().add(mutuableTabbed = new JTabbedPane());
				mutuableTabbed.addTab("Navigátor", commander);
			}
			if (mutuablePanel != null) {
				mutuableTabbed.remove(mutuablePanel);
			}
			if (container != null) {
				int c = mutuableTabbed.getTabCount();
				mutuableTabbed.addTab(title, container);
				// selected after the focus requests already made (a form's first field): a tab selected while the
				// navigator still holds the focus moves the focus into itself
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (mutuablePanel == container) mutuableTabbed.setSelectedIndex(c);
					}
				});
			}
		}
		mutuablePanel = container;
	}

	public void addMutuablePanel(Container container, String title) {
		if (container == null) {
			mutContainer(defaultMutuablePanel, defaultMutuableTitle);
		} else {
			mutContainer(container, title);
		}
	}

	public void setMutuablePanel(Container container, String title) {
		if (container == null) {
			mutContainer(defaultMutuablePanel, defaultMutuableTitle);
		} else {
			mutContainer(container, title);
		}
	}

	public static byte[] loadFile(String src) {
		byte[] bout = null;
		try {
			FileInputStream fin;
			File f;
			(fin = new FileInputStream(f = new File(src))).read(bout = new byte[(int) f.length()]);
			fin.close();
		} catch (Exception e) {
			bout = null;
		}
		return bout;
	}

	public static byte[] loadURL(String url) {
		byte[] bout = null;
		try {
			InputStream is = getURL(url).openStream();
			int buff = 256000, ptr = 0, r;
			bout = new byte[buff];
			while ((r = is.read(bout, ptr, buff - ptr)) > 0) {
				ptr += r;
				if (ptr == buff) {
					bout = java.util.Arrays.copyOf(bout, buff *= 2);
				}
			}
			is.close();
			byte[] q = new byte[ptr];
			System.arraycopy(bout, 0, q, 0, ptr);
			bout = q;
		} catch (Exception e) {
			bout = null;
		}
		return bout;
	}

	public static byte[] loadFastXURL(String uri) {
		return loadURL(ixsaRex().serverPath() + uri);
	}

	public void setProfile(Resource root) {
		if (root == null) {
			return;
		}
		profile_wtx = root.findResource("wtx");
		profile_wfx = root.findResource("wfx");
	}

	public void chooseProfile() {
		Resource profs = cUniEval.profiles;
		if (profs == null || profs.child == null) {
			if (profileNotNull) {
				okBox("Profily nelze aktivovat, kontaktujte prosím správce systému.", "Chyba");
				System.exit(0);
			}
			return;
		}
		Resource only;
		if ((only = profs.child).next == null) {
			setProfile(only);
			setSubtitle(DB + "/" + USER + ", profil: " + only.sName);
		} else {
			String choice = null;
			Resource prof = profs.child;
			while (prof != null) {
				choice = strcat(choice, "~", prof.sName);
				prof = prof.next;
			}
			do {
				if (inputChoice(choice, "Profil")) {
					break;
				}
			} while (true);
			if ((prof = cUniEval.profiles.findResource(inputString())) == null) {
				errText("Požadovaný profil nebyl nalezen, kontaktujte prosím správce systému.");
				System.exit(0);
			} else {
				setProfile(prof);
				setSubtitle(DB + "/" + USER + ", profil: " + prof.sName);
			}
		}
	}

	protected String loginGetDB(String db) {
		return db;
	}

	protected String loginGetName(String name) {
		return name;
	}

	public boolean inputFX(String title, String labels, String names, String values, String types, String task, String prefix) {
		return inputFX(title, labels, names, values, types, task, prefix, null);
	}

	public boolean inputFX(String title, String labels, String names, String values, String types, String task, String prefix, String runComment) {
		FXInput fi = new FXInput(title, labels, names, values, types, task, prefix, runComment);
		fi.setVisible(true);
		return fi.proceed;
	}

	public String[] inputParams(String title, String labels, String values, String types) {
		return inputParams(title, labels, values, types, null);
	}

	public String[] inputParams(String title, String labels, String values, String types, String runComment) {
		FXInput fi = new FXInput(title, labels, labels, values, types, null, null, runComment);
		fi.setVisible(true);
		return fi.proceed ? fi.sResult : null;
	}

	public IxsaRex.XFCALL XFCALL(int xf_module) {
		return new IxsaRex.XFCALL(ixsaRex(), xf_module);
	}

	public static void addURL2ClassPath(URL url) throws Exception {
		URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Method method = URLClassLoader.class.getDeclaredMethod("addURL", cApplet.addURL2ClassPath_pars);
		method.setAccessible(true);
		method.invoke(sysloader, url);
		System.out.println("Extended System ClassLoader");
	}

	public static void addClassPath(String classURL) {
		if (!nullStr(System.getProperty("jnlpx.jvm"))) {
			System.out.println("JNLP launch");
			return;
		}
		try {
			URLJarFile.setCallBack(instance());
			addURL2ClassPath(new URL(classURL));
		} catch (Throwable t) {
			if (cUniEval.extendingLoader == null) {
				if (cApplet.class.getClassLoader() instanceof XClassLoader) {
					cUniEval.extendingLoader = (XClassLoader) cApplet.class.getClassLoader();
					System.out.println("Reusing existing XClassLoader");
				} else {
					cUniEval.extendingLoader = new XClassLoader(classURL, null, IxsaRex.useProxy, IxsaRex.useProxyPort);
					System.out.println("Installing XClassLoader");
				}
			}
			cUniEval.extendingLoader.addJars(null, classURL);
		}
	}

	public static void addServerJar(String fileName) {
		try {
			addClassPath(ixsaRex().serverPath() + fileName);
		} catch (Exception e) {
			statusDock.setText2(null);
			errText("Chyba při nahrávání rozšíření aplikace.");
		}
	}

	private static File cacheFile(String localName) throws IOException {
		File dir = new File("cache");
		File f = new File(dir, localName);
		String base = dir.getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid cache file name: " + localName);
		}
		return f;
	}

	private static final void encacheServerJar(String localName, URL serverURL) throws IOException {
		URLConnection conn;
		InputStream is = null;
		long last_time = 0;
		long server_time = 0;
		conn = (serverURL != null ? serverURL : new URL(ixsaRex().serverPath() + localName)).openConnection();
		boolean download = false;
		File lfile;
		if (!(lfile = cacheFile(localName)).exists()) {
			new File("cache").mkdirs();
			download = true;
		} else {
			conn.setIfModifiedSince(last_time = lfile.lastModified());
			is = conn.getInputStream();
			download = conn.getLastModified() > last_time;
		}
		if (download) {
			try {
				statusDock.setText2("Aktualizuji rozšíření aplikace " + localName);
				System.out.print("Aktualizuji rozšíření aplikace " + localName);
				is = is == null ? conn.getInputStream() : is;
				server_time = conn.getLastModified();
				lfile.createNewFile();
				try (OutputStream out = new FileOutputStream(lfile)) {
					byte[] buff = new byte[4096];
					int r;
					while ((r = is.read(buff)) > 0) {
						out.write(buff, 0, r);
					}
				}
				statusDock.setText2(null);
				System.out.println("- ok");
			} catch (Exception e) {
				lfile.delete();
				statusDock.setText2(null);
				System.out.println("- error");
			}
		}
		if (is != null) {
			is.close();
		}
	}

	protected boolean formKeysMatch(JInternalFrame frame, String tatts[], String tval[]) {
		if (tatts == null) {
			return true;
		}
		if (frame instanceof cForm) {
			int i = tatts.length;
			cForm ft = (cForm) frame;
			for (int j = 0; j < i; j++) {
				cControl c;
				if ((c = ft.getControl(tatts[j])) == null || !defStr(tval[j]).equals(c.getText())) {
					return false;
				}
			}
		}
		return true;
	}

	public PF pf(String fname, String tatts, String tvals) {
		return pf(fname, new String[]{tatts}, new String[]{tvals});
	}

	public cWFXForm wfx(String fname, String tatts[], String tval[]) {
		cWFXForm wfx = (cWFXForm) getTypedForm(fname, cWFXForm.class, true, tatts, tval);
		if (wfx == null) {
			wfx = wfx(fname, false);
			if (tatts != null) {
				for (int i = 0; i < tatts.length; i++) {
					wfx.getControl(tatts[i]).setText(tval[i]);
				}
			}
			wfx.load();
		}
		return wfx;
	}

	public PF pf(String fname, String tatts[], String tval[]) {
		PF pf = (PF) getTypedForm(fname, PF.class, true, tatts, tval);
		if (pf == null) {
			pf = pf(fname, false);
			if (tatts != null) {
				for (int i = 0; i < tatts.length; i++) {
					pf.getControl(tatts[i]).setText(tval[i]);
				}
			}
			pf.load();
		}
		return pf;
	}

	public cTreeCtl.CmdrItem findCommanderItem(String path) {
		DefaultMutableTreeNode rt, rf;
		if (commander != null && commander.tree != null) {
			rt = commander.tree.root;
			String na[] = strTokenize(path, "|");
			if (na == null) {
				return null;
			}
			for (int i = 0; i < na.length; i++) {
				rf = (DefaultMutableTreeNode) rt.getFirstChild();
				while (rf != null && !(na[i].equals(((cTreeCtl.CmdrItem) rf).R.sName))) {
					rf = rf.getNextSibling();
				}
				if (rf == null) {
					return null;
				}
				rt = rf;
			}
			return (cTreeCtl.CmdrItem) rt;
		}
		return null;
	}

	public void removeCommanderItem(String path) {
		cTreeCtl.CmdrItem r;
		if ((r = findCommanderItem(path)) != null) {
			DefaultMutableTreeNode p = (DefaultMutableTreeNode) r.getParent();
			p.remove(r);
			((DefaultTreeModel) commander.tree.getModel()).nodeStructureChanged(p);
		}
	}

	public static void setDesktopContainer(Component comp) {
		cApplet app = instance();
		if (cApplet.curContainer != null) {
			app.desktopContainer.remove(cApplet.curContainer);
		}
		if (comp != null) {
			app.desktopContainer.add(comp, BorderLayout.SOUTH);
		}
		cApplet.curContainer = comp;
		app.desktopContainer.updateUI();
	}

	public static void closeDesktopContainer() {
		cApplet app = instance();
		if (cApplet.curContainer != null) {
			app.desktopContainer.remove(cApplet.curContainer);
		}
		app.desktopContainer.updateUI();
	}

	public cForm selectedForm() {
		JInternalFrame f;
		if ((f = galmetro.FocusHandler.topmost(desktop)) != null && f instanceof cForm) {
			return (cForm) f;
		} else {
			return null;
		}
	}

	public static String color2string(Color c) {
		char[] res = new char[6];
		String red = Integer.toHexString(c.getRed());
		if (red.length() == 1) {
			res[0] = '0';
			res[1] = red.charAt(0);
		} else {
			res[0] = red.charAt(0);
			res[1] = red.charAt(1);
		}
		String green = Integer.toHexString(c.getGreen());
		if (green.length() == 1) {
			res[2] = '0';
			res[3] = green.charAt(0);
		} else {
			res[2] = green.charAt(0);
			res[3] = green.charAt(1);
		}
		String blue = Integer.toHexString(c.getBlue());
		if (blue.length() == 1) {
			res[4] = '0';
			res[5] = blue.charAt(0);
		} else {
			res[4] = blue.charAt(0);
			res[5] = blue.charAt(1);
		}
		return String.valueOf(res);
	}

	public boolean handleIxsarexError(String err, boolean reco) {
		String _err;
		if (logging) {
			return false;
		}
		_err = err.toLowerCase();
		if (cUniEval.sql() == null) {
			if (_err.indexOf("ion refu") != -1 || _err.indexOf("ion reset") != -1) {
				Utils.okBox("<html>Nelze se připojit k serveru. Prosím kontaktujte správce nebo zkuste znovu.<br>[" + _err + "]", "Chyba");
			} else {
				return false;
			}
		} else {
			if (_err.indexOf("relogon") != -1 || _err.indexOf("ion reset") != -1 || _err.indexOf("ion refu") != -1
					|| _err.indexOf("broken pipe") != -1) {
				errText("<html>Došlo k přerušení spojení se serverem. Prosím, přihlaste se znovu.<br>[" + _err + "]");
				login(false);
			} else {
				return false;
			}
		}
		return true;
	}

	public void onDestroy() {
		JInternalFrame frames[] = desktop.getAllFrames();
		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] instanceof cForm) {
					cForm form = (cForm) frames[i];
					form.checkModifyOnCancel = false;
					form.close(false);
				} else {
					frames[i].dispose();
				}
			}
		}
		super.onDestroy();
	}

	public void filterProfilesByList(String plist) {
		boolean err = false;
		Resource rx = cUniEval.profiles;
		boolean errNull = !cUniEval.nullStr(plist);
		if (rx != null && rx.child != null) {
			if (!nullStr(plist)) {
				Resource prof = rx.child;
				String _plist = "," + plist + ",";
				while (prof != null) {
					if (_plist.indexOf("," + prof.sName + ",") == -1) {
						Resource next = prof.next;
						prof.delete();
						prof = next;
					} else {
						prof = prof.next;
					}
				}
			} else {
				if (",sysadm,sa,dba,admin,".indexOf("," + USER.toLowerCase() + ",") == -1) {
					Resource prof = rx.child;
					// without an explicit list, profiles marked explicit are hidden from non-admins
					while (prof != null) {
						if ("1".equals(prof.get("explicit"))) {
							Resource next = prof.next;
							prof.delete();
							prof = next;
						} else {
							prof = prof.next;
						}
					}
				}
			}
			err = cUniEval.profiles.child == null && errNull;
		} else {
			err = errNull;
		}
		if (err) {
			errText("PROFILY nebyly řádně inicializovány, restartujte aplikaci nebo se obraťte na správce.");
			System.exit(0);
		}
	}

	public static void gradientBackground(Component comp, Graphics g, boolean vertical, Color col1, Color col2) {
		Graphics2D g2d = (Graphics2D) g;
		Dimension size = comp.getSize();
		GradientPaint painter = vertical ? new GradientPaint(0f, 0f, col1, 0f, size.height, col2) : new GradientPaint(0f, 0f, col1, size.width, 0f, col2);
		g2d.setPaint(painter);
		g.fillRect(0, 0, size.width, size.height);
	}

	public void stdDlgCmdHandle(String s) {
		int a = s.indexOf(':');
		String arg = s.substring(a + 1, s.length());
		String cmd = s.substring(0, a);
		arg = cApplet.strReplace(arg, "&", HTTPdelimiter);
		if ("hp".equals(cmd)) {
			hp(arg);
		} else if ("wro".equals(cmd)) {
			wro(arg);
		} else if ("xp".equals(cmd)) {
			xp(arg);
		} else if ("pf".equals(cmd)) {
			String[] p;
			if ((p = strTokenize(arg, "~")).length < 3) {
				pf(arg);
			} else {
				pf(p[0], strTokenize(p[1], ";"), strTokenize(p[2], ";"));
			}
		} else if ("jconsole".equals(cmd)) {
			new Con(instance()).setVisible(true);
		}
	}

	public HtmlPane createAppHtmlPane() {
		return new HtmlPane();
	}

	public static void handleException(Throwable x) {
		StringWriter stt = new StringWriter();
		PrintWriter pw = new PrintWriter(stt);
		x.printStackTrace(System.out);
		x.printStackTrace(pw);
		String htm = x.getLocalizedMessage();
		if (nullStr(htm)) {
			htm = "Neplatná reference.";
		}
		htm =
				"{{jconsole:}}<b>" + htm + "</b><br>Podrobnosti výjimky jsou zapsány v Java konzoli, viz OK+více informací.";
		okBox(htm, "Při zpracování došlo k výjimce");
	}

	public static class PropEdit extends JTextField {
		int width;

		public PropEdit(int width) {
			this.width = width;
		}

		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			d.height = 21;
			if (width != -1) {
				d.width = width;
			}
			return d;
		}

		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
	}

	public static void addTips(String tip) {
		Resource rx = resources.findResource(tip);
		if (rx != null) {
			rx = rx.child;
		}
		while (rx != null) {
			tips.put(rx.sName, rx.sData);
			rx = rx.next;
		}
	}

	public static String getTip(String key) {
		return (String) tips.get(key);
	}

	public static String string2sql(String s) {
		return s == null || s.length() == 0 ? "NULL" : "'" + strReplace(s, "'", "''") + "'";
	}

	public void processCommand(String command) {
	}

	boolean superReconnectApp() {
		for (int i = 14; i > 0; i--) {
			if (super.reconnectApp()) {
				return true;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	public boolean reconnectApp() {
		long now = System.currentTimeMillis();
		if (now - reconnTime < 5000) {
			throw new RuntimeException("Bylo obnoveno připojení, prosím opakujte akci.");
		}
		reconnTime = now;
		if (uniEval != null) {
			uniEval.sql = null;
		}
		int i, LN;
		JInternalFrame[] f = desktop.getAllFrames();
		LN = f != null ? f.length : 0;
		for (i = 0; i < LN; i++) {
			reconnectCtl(f[i]);
		}
		IxsaRex.errorHandler = null;
		if (superReconnectApp()) {
			IxsaRex.errorHandler = this;
			DB = sql().DB;
			USER = sql().USER;
			CID = ixsaRex().CID();
			if (uniEval != null) {
				uniEval.sql = sql();
			}
			for (i = 0; i < LN; i++) {
				reconnectSql(f[i], sql());
			}
			cUniEval.setHtmlResult("<h2>Bylo obnoveno připojení, prosím opakujte akci.</h2>");
			throw new RuntimeException("Bylo obnoveno připojení, prosím opakujte akci.");
		} else {
			cApplet.okBox("Došlo k chybě při komunikaci se serverem, program bude ukončen. Zkuste se přihlásit znovu nebo kontaktujte administrátora.", "Chyba");
			System.exit(0);
			return false;
		}
	}

	void reconnectCtl(Component c) {
		if (c instanceof cBrowse) {
			cBrowse b = (cBrowse) c;
			b.cn = 0;
			if (b.model != null) {
				b.model.cn = 0;
			}
			b.requester = null;
		} else if (c instanceof Container) {
			int i, LN = ((Container) c).getComponentCount();
			Component[] cArray = ((Container) c).getComponents();
			for (i = 0; i < LN; i++) {
				reconnectCtl(cArray[i]);
			}
		}
	}

	void reconnectSql(Component c, IxsaRexSql rsql) {
		if (c instanceof cBrowse) {
			((cBrowse) c).reconnectApp(rsql);
		} else if (c instanceof cForm) {
			((cForm) c).reconnectApp(rsql);
		}
		if (c instanceof Container) {
			int i, LN = ((Container) c).getComponentCount();
			Component[] cArray = ((Container) c).getComponents();
			for (i = 0; i < LN; i++) {
				reconnectSql(cArray[i], rsql);
			}
		}
	}

	public static boolean serverPathValid(String uri) {
		try {
			new URL(ixsaRex().serverPath() + uri).openStream().close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void showTodoList(boolean list_result) {
	}

	public static class MenuAction extends AbstractAction {
		int menu_id;
		String variant;

		public MenuAction(int menu_id, String variant) {
			this.menu_id = menu_id;
			this.variant = variant;
		}

		public MenuAction(int menu_id) {
			this(menu_id, null);
		}

		public void actionPerformed(ActionEvent e) {
			instance().onMenu(new cMenu(menu_id, variant));
		}
	}

	public static class ToolBar extends JToolBar {
		public ToolButton lastButton;
		InputMap im;
		ActionMap am;
		cApplet app;

		public void setMenu(JPopupMenu jmenu, Resource source) {
			lastButton.setMenu(jmenu, source);
		}

		public ToolButton button(Resource source, String tooltip, Image img, int key, int action, String variant) {
			lastButton = new ToolButton(tooltip, img, key, action, variant);
			if (source != null) {
				lastButton.setName(source.sName);
			}
			addAccelerator(key, lastButton.getAction());
			if (action == MSG_SAVE) {
				addAccelerator(KeyEvent.VK_S, lastButton.getAction());
			} else if (action == MSG_NEW) {
				addAccelerator(KeyEvent.VK_F12, lastButton.getAction());
			}
			return lastButton;
		}

		public void addAccelerator(int key, Action action) {
			if (key != 0) {
				int code = 0;
				if (key == KeyEvent.VK_ADD || key == KeyEvent.VK_SUBTRACT || (key >= KeyEvent.VK_SPACE && key <= KeyEvent.VK_Z)) {
					code = InputEvent.CTRL_MASK;
				}
				im.put(KeyStroke.getKeyStroke(key, code), "A" + key);
				am.put("A" + key, action);
			}
		}

		public ToolMenu menu(String tooltip, Image img, int key, int action, String variant) {
			return new ToolMenu(tooltip, img, key, action, variant);
		}

		public ToolBar() {
			this(cApplet.instance());
		}

		public ToolBar(cApplet _app) {
			app = _app;
			im = new InputMap();
			am = new ActionMap();
			setInputMap(WHEN_FOCUSED, im);
			setActionMap(am);
			setRollover(true);
		}

		public ToolBar(String menuId, cApplet _app) {
			this(_app);
			if (app.addSysButton(this) != null) {
				add(new JToolBar.Separator());
			}
			Resource resM = cApplet.resources.findResource(resMenuPath(menuId));
			if (resM == null) {
				resM = cApplet.resources.findResource("Menus|form");
			}
			if (resM != null && resM.child != null) {
				resM = resM.child;
				app.getMenuFromRes(resM, this, null);
				replLinks(resM);
			}
		}

		void replLinks(Resource r) {
			String ident;
			while (r != null) {
				String sd = r.sData;
				if (sd != null && sd.startsWith("x::")) {
					ident = sd.substring(3, sd.length());
					Component[] cp;
					if ((cp = getComponents()) != null) {
						int i = 0;
						while (i < cp.length && !ident.equals(cp[i].getName())) {
							i++;
						}
						if (i < cp.length) {
							remove(i);
						}
					}
				}
				r = r.next;
			}
		}

		public class ToolMenu extends JMenuItem {
			String variant;
			int menu_id;

			public ToolMenu(String tooltip, Image img, int key, int action, String _variant) {
				super("");
				menu_id = action;
				variant = _variant;
				MenuAction act;
				setAction(act = new MenuAction(menu_id, variant));
				int code = 0;
				if (key == KeyEvent.VK_ADD || key == KeyEvent.VK_SUBTRACT || (key >= KeyEvent.VK_SPACE && key <= KeyEvent.VK_Z)) {
					code = InputEvent.CTRL_MASK;
				}
				if (key != 0) {
					KeyStroke ks;
					im.put(ks = KeyStroke.getKeyStroke(key, code), "A" + key);
					am.put("A" + key, act);
					setAccelerator(ks);
				}
				int i;
				if ((i = tooltip.indexOf('[')) != -1) {
					tooltip = tooltip.substring(0, i);
				}
				setText(tooltip);
				if (img != null) {
					setIcon(new ImageIcon(img));
				}
				setMnemonic(key);
			}
		}

		public class ToolButton extends JButton {
			String variant;
			int menu_id;
			public JPopupMenu menu;

			public ToolButton(String tooltip, Image img, int key, int action, String _variant) {
				super("");
				menu_id = action;
				variant = _variant;
				setRequestFocusEnabled(false);
				setAction(new MenuAction(menu_id, variant));
				setText(null);
				setToolTipText(tooltip);
				if (img != null) {
					setIcon(new ImageIcon(img));
				} else {
					setText(tooltip);
				}
				lastButton = this;
			}

			public void setAction(Action act) {
				String tooltip;
				Icon icon;
				tooltip = getToolTipText();
				icon = getIcon();
				super.setAction(act);
				if (tooltip != null) {
					setToolTipText(tooltip);
				}
				if (icon != null) {
					setIcon(icon);
				}
			}

			public void setSysMenu(JPopupMenu jpm) {
				menu = jpm;
				setAction(new AbstractAction() {
				@Override
					public void actionPerformed(ActionEvent e) {
						menu.removeAll();
						app.fillSystemMenu(menu);
						menu.show((Component) e.getSource(), 0, 20);
					}
				});
			}

			public void setMenu(JPopupMenu jpm, Resource source) {
				menu = jpm;
				String t = getText();
				setAction(new AbstractAction() {
				@Override
					public void actionPerformed(ActionEvent e) {
						menu.show((Component) e.getSource(), 0, 20);
					}
				});
				if (source != null && source.sData != null) {
					String[] sd;
					if ((sd = cApplet.strTokenize(source.sData, ",")) == null) {
						return;
					}
					setToolTipText(sd[0]);
					Image img = null;
					if (sd.length > 3) {
						img = (Image) resources.findResource("Images|" + sd[3]).cargo;
						if (img != null) {
							setIcon(new ImageIcon(img));
						}
					}
					if (img == null) {
						setText(t);
					}
				}
			}
		}
	}

	class FXInput extends JDialog implements ActionListener {
		cApplet frame;
		cControl comps[];
		JButton ok;
		JButton canc;
		String task, prefix;
		boolean proceed;
		String[] sResult;

		public FXInput(String title, String labels, String tatts, String values, String types, String _task, String _prefix, String runComment) {
			super(cApplet.this, title, true);
			task = _task;
			prefix = _prefix;
			if (prefix == null) {
				prefix = "";
			}
			String[] slab = strTokenize(labels, "~");
			String[] sval = strTokenize(values, "~");
			String[] satt = strTokenize(tatts, "~");
			String[] stps = strTokenize(types, "~");
			JPanel dialogPanel = new JPanel();
			dialogPanel.setLayout(new galmetro.LabeledPairLayout());
			int i;
			Component focusField = null;
			comps = new cControl[slab.length];
			for (i = 0; i < slab.length; i++) {
				dialogPanel.add(new JLabel(slab[i]), "label");
				JComponent c = null;
				cEdit e = null;
				cChoice ch = null;
				cCheckBox chb = null;
				if (stps != null && i < stps.length) {
					int ix;
					if ((ix = stps[i].indexOf(":")) >= 0) {
						if (stps[i].charAt(ix + 1) == 'x') {
							c = chb = new cCheckBox();
						} else {
							c = ch = new cChoice();
							String pars = stps[i].substring(ix + 1, stps[i].length());
							if (pars.startsWith(">")) {
								String items[] = strTokenize(pars.substring(1, pars.length()), ";");
								if (items != null) {
									for (int z = 0; z < items.length; z++) {
										ch.addItem(items[z]);
									}
								}
							} else {
								IxsaRexSql sql = sql();
								sql.SqlImmeRows(pars, 1, -1);
								while (sql.result()) {
									ch.addItem(sql.SqlImmeNext());
									sql.fetchNext();
								}
							}
						}
					}
				}
				if (c == null) {
					c = e = new cEdit();
					if (stps != null && i < stps.length && e != null) {
						String s = stps[i];
						if ('Y' == characterAt(s, 0)) {
							e.setNotNull(true);
						}
						char type;
						if ((type = characterAt(s, 1)) != '\0') {
							e.setType(type);
						}
						if (characterAt(s, 2) == 'N') {
							e.setEditable(false);
						}
						if (s.endsWith("f")) {
							focusField = c;
						}
					}
				}
				dialogPanel.add(c, "field");
				c.setName(satt[i]);
				c.setPreferredSize(cApplet.MD);
				if (sval != null && i < sval.length) {
					if (e != null) {
						e.setText(sval[i]);
					} else if (ch != null) {
						ch.setText(sval[i]);
					} else if (chb != null) {
						chb.setState("A".equals(sval[i]));
					}
				}
				comps[i] = (cControl) c;
			}
			dialogPanel.add(new JLabel(" "), "label");
			dialogPanel.add(new JLabel(" "), "field");
			dialogPanel.add(ok = new JButton("Ok"), "label");
			dialogPanel.add(canc = new JButton("Storno"), "field");
			AbstractAction cancelAction;
			canc.setAction(cancelAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			cancelAction.putValue(AbstractAction.ACCELERATOR_KEY, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0));
			cancelAction.putValue(AbstractAction.NAME, "Storno");
			InputMap im = canc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap am = canc.getActionMap();
			im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), cancelAction.getValue(AbstractAction.NAME));
			am.put(cancelAction.getValue(AbstractAction.NAME), cancelAction);
			dialogPanel.add(new JLabel(" "), "label");
			dialogPanel.add(new JLabel(" "), "field");
			JPanel mainPanel = new JPanel(new BorderLayout());
			mainPanel.add(dialogPanel, BorderLayout.CENTER);
			JLabel commentLabel = new JLabel();
			mainPanel.add(commentLabel, BorderLayout.SOUTH);
			commentLabel.setText(runComment);
			mainPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
			setContentPane(mainPanel);
			getRootPane().setDefaultButton(ok);
			ok.addActionListener(this);
			pack();
			MainFrame.center(this);
			if (focusField != null) {
				focusField.requestFocusInWindow();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String inputS = "";
			if (e.getSource() == ok) {
				if (task == null) {
					sResult = new String[comps.length];
				}
				for (int i = 0; i < comps.length; i++) {
					cControl c = comps[i];
					if (!c.onValidate()) {
						return;
					}
					if (task != null) {
						inputS = inputS + "\u0007" + c.getSaveString();
					} else {
						sResult[i] = c.getText();
					}
				}
				if (task != null) {
					if (ixsaRex().ixsarex(task, prefix + inputS) != null) {
						dispose();
						proceed = true;
					}
				} else {
					proceed = true;
					dispose();
				}
			} else {
				dispose();
			}
		}
	}

	public static class FileFilter extends javax.swing.filechooser.FileFilter {
		String extensions;

		public FileFilter(String extensions) {
			this.extensions = extensions;
			if (this.extensions != null) {
				this.extensions = "," + this.extensions + ",";
			}
		}

		public boolean accept(File f) {
			try {
				String path;
				if (f.isDirectory()) {
					return true;
				}
				if ((path = f.getCanonicalPath()) == null) {
					return false;
				}
				int i;
				String ext;
				if ((i = path.lastIndexOf('.')) == -1) {
					ext = ",,";
				} else {
					ext = "," + path.substring(i + 1, path.length()) + ",";
				}
				return extensions != null ? extensions.indexOf(ext.toLowerCase()) != -1 : true;
			} catch (Exception e) {
				System.out.println(e);
				return false;
			}
		}

		public String getDescription() {
			return "File(s).";
		}
	}

	static class Apwd extends JDialog {
		JTextField op, password, password2;
		cApplet applet;

		public Apwd(cApplet mf) {
			super(mf, "Změna hesla", true);
			applet = mf;
			getContentPane().setLayout(new LabeledPairLayout());
			getContentPane().add(new JLabel("Stávající heslo"), "label");
			getContentPane().add(op = new JPasswordField(), "field");
			getContentPane().add(new JLabel("Nové heslo"), "label");
			getContentPane().add(password = new JPasswordField(), "field");
			getContentPane().add(new JLabel("Nové heslo (kontrola)"), "label");
			getContentPane().add(password2 = new JPasswordField(), "field");
			getContentPane().add(new JLabel(), "label");
			JButton okb;
			getContentPane().add(okb = new JButton("Ok"), "field");
			okb.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					ixsaRex().DX("acm", "acm_db", "_act=ap" + HTTPdelimiter + "_user=" + USER + HTTPdelimiter + "_op=" + op.getText() + HTTPdelimiter + "_np=" + password.getText() + HTTPdelimiter + "_np2=" + password2.getText());
					if (ixsaRex().ok()) {
						dispose();
						applet.login();
					}
				}
			});
			pack();
			MainFrame.center(this);
		}
	}

	class SwitchWinAction extends AbstractAction {
		JInternalFrame frame;

		public SwitchWinAction(JInternalFrame frame) {
			this.frame = frame;
		}

		public void actionPerformed(ActionEvent e) {
			select(frame);
		}
	}

	class Login extends JDialog implements ActionListener, ItemListener {
		JComboBox server;
		JTextField app;
		JTextField user;
		JTextField password;
		JTextField database;
		cApplet frame;

		public String ls(String key, String df) {
			String r = frame.localString(key);
			return nullStr(r) ? df : r;
		}

		public Login(cApplet frame) {
			super(frame, "Login", true);
			this.frame = frame;
			final JPanel dialogPanel = new JPanel();
			dialogPanel.setLayout(new galmetro.LabeledPairLayout());
			dialogPanel.add(new JLabel(drs("server", "Server")), "label");
			dialogPanel.add((server = new JComboBox()), "field");
			server.setPreferredSize(cApplet.MD);
			server.setMinimumSize(cApplet.MD);
			server.setEditable(false);
			String ta[] = strTokenize(ls("CONNECTIONS", null), ",");
			if (ta != null) {
				for (int i = 0; i < ta.length; i++) {
					server.addItem(ta[i]);
				}
			}
			if (!nullStr(CONN_NAME)) {
				server.setSelectedItem(CONN_NAME);
			}
			server.addItemListener(this);
			dialogPanel.add(new JLabel(drs("database", "Databáze")), "label");
			dialogPanel.add((database = new JTextField()), "field");
			database.setPreferredSize(cApplet.MD);
			database.setMinimumSize(cApplet.MD);
			database.setText(nullStr(cApplet.DB) ? ls(server.getSelectedItem() + "__DB", null) : cApplet.DB);
			dialogPanel.add(new JLabel(drs("username", "Uživatel")), "label");
			dialogPanel.add((user = new JTextField()), "field");
			user.setPreferredSize(cApplet.MD);
			user.setMinimumSize(cApplet.MD);
			user.setText(nullStr(cApplet.USER) ? ls(server.getSelectedItem() + "__US", null) : cApplet.USER);
			dialogPanel.add(new JLabel(drs("password", "Heslo")), "label");
			dialogPanel.add((password = new JPasswordField()), "field");
			password.setPreferredSize(cApplet.MD);
			password.setMinimumSize(cApplet.MD);
			dialogPanel.add(new JLabel(), "label");
			dialogPanel.add(new JLabel(), "field");
			dialogPanel.add(new JLabel(), "label");
			JButton loginPerformButton;
			dialogPanel.add((loginPerformButton = new JButton("Ok")), "field");
			dialogPanel.add(new JLabel(), "label");
			dialogPanel.add(new JLabel(), "field");
			dialogPanel.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
			getRootPane().setDefaultButton(loginPerformButton);
			JPanel logoPanel = new JPanel(new BorderLayout()) {
				public Dimension getMinimumSize() {
					Dimension r = super.getMinimumSize();
					if (r != null && r.width > 0 && r.height > 0 && r.height < 175) {
						r.height = 175;
					}
					return r;
				}
			};
			logoPanel.add(new JLabel(MainFrame.icon("/" + resFileName() + "/logo.jpg")));
			JPanel dialogParent = new JPanel();
			dialogParent.setLayout(new BoxLayout(dialogParent, BoxLayout.X_AXIS));
			dialogParent.add(dialogPanel);
			if (!disableLogoInLogin) {
				dialogParent.add(logoPanel);
			}
			dialogParent.add(Box.createHorizontalGlue());
			setContentPane(dialogParent);
			loginPerformButton.addActionListener(this);
			pack();
			MainFrame.center(this);
		}

		String rs(String key) {
			return frame.resString(key);
		}

		String drs(String key, String df) {
			String r = frame.resString(key);
			return r != null ? r : df;
		}

		public void itemStateChanged(ItemEvent e) {
			database.setText(ls(server.getSelectedItem() + "__DB", null));
			user.setText(ls(server.getSelectedItem() + "__US", null));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			performLogin();
		}

		public void performLogin() {
			String _user = (frame.loginGetName(user.getText())), connection, proxy, _db;
			int proxy_port;
			cApplet.USER = Utils.defStr(_user).toLowerCase();
			connection = (String) server.getSelectedItem();
			_db = frame.loginGetDB(database.getText());
			if (nullStr(connection)) {
				errText("Connection name not set.");
				return;
			}
			if (nullStr(_db)) {
				errText("Database not set.");
				return;
			}
			if (nullStr(proxy = ls(connection + "__PROXY", null))) {
				proxy = ls("jcl_proxy", null);
				proxy_port = string2int(ls("jcl_proxy_port", null));
			} else {
				proxy_port = string2int(ls(connection + "__PROXY_PORT", null));
			}
			IxsaRex.useIxsaRexPort = string2int(ls(connection + "__IXSAREX_PORT", null));
			IxsaRex.useProxy = proxy;
			IxsaRex.useProxyPort = proxy_port;
			IxsaRex.preInitialize = "Y".equals(ls(connection + "__INITFASTX", null));
			IxsaRex.connectWithHTTPS = "Y".equals(ls(connection + "__HTTPS", null));
			IxsaRex.connectByHTTP = "Y".equals(ls(connection + "__HTTP", null));
			if (IxsaRex.connectWithHTTPS) {
				IxsaRex.connectByHTTP = true;
				IxsaRex.setEncoding("UTF8");
			}

			if (frame.connect(ls(connection + "__ADDR", connection), APP, _db, _user, password.getText(), "Y".equals(ls(connection + "__FST", null)))) {
				IxsaRexFrame.sql().db_resetOnSave = ("Y".equals(ls(connection + "__RESETDB", null)));

				// larger row buffer for compressed connections
				if ("Y".equals(ls(connection + "__GZIP", null))) {
					WTXTableModel.rowbufsize = 105;
					IxsaRexFrame.ixsaRex().setGzip();
				} else {
					WTXTableModel.rowbufsize = 49;
				}

				cUniEval.registerLogin(_db, _user);
				frame.setSubtitle(_db + "/" + _user);
				IxsaRex.clearCache();
				cWFXForm.litCache.clear();
				cBrowse.viewCache.clear();
				cBrowse.defaultViews = null;
				cBrowse.viewDataCache.clear();
				PF.caching(true);

				try {
					if (cUniEval.loadResources(IxsaRexFrame.ixsaRex(), cApplet.RESOURCE_NAME)) {
						String _ue;
						if (!nullStr(_ue = cApplet.resources.get("Applet|uniEval"))) {
							uniEval = cUniEval.loadUniEval(_ue);
							if (uniEval == null) {
								return;
							}
						}
						String _cs;
						if (!nullStr(_cs = cApplet.resources.get("Applet|colorSchema"))) {
							cApplet.colorSchema = _cs;
						}
						cApplet.formColor = frame.getResColor("formColor", cApplet.formColor);
						cApplet.notNullBkColor = frame.getResColor("notNullBkColor", cApplet.notNullBkColor);
						frame.sysToolbar();
						frame.commander.load();
					}
					CONN_NAME = connection;
					dispose();
					if (frame.toolbars != null) {
						frame.toolbars.clear();
					}
					if (uniEval != null) {
						cUniEval.acmReset();
						uniEval.sql = sql();
						tips.clear();
						addTips("Tips");
						uniEval.onLogin();
					}
					frame.chooseProfile();
					if (nullStr(System.getProperty("jnlpx.jvm"))) {
						XClassLoader.checkJCLUpdate(ixsaRex().serverPath() + "jcl.jar");
					}
					return;
				} catch (Throwable t) {
					cApplet.handleException(t);
				}
				System.exit(0);
			}
		}
	}

	class Con extends JDialog implements ActionListener {
		JTextArea out;
		JButton ok;
		JButton clear;
		cApplet frame;

		public Con(cApplet frame) {
			super(frame, "Java Console", true);
			this.frame = frame;
			Container cp = getContentPane();
			cp.setLayout(new BorderLayout());
			cp.add(new JScrollPane(out = new JTextArea()), BorderLayout.CENTER);
			out.setEditable(false);
			JPanel p;
			p = new JPanel();
			p.add(ok = new JButton("Close"));
			ok.addActionListener(this);
			p.add(clear = new JButton("Clear"));
			clear.addActionListener(this);
			cp.add(p, BorderLayout.SOUTH);
			getRootPane().setDefaultButton(ok);
			pack();
			setSize(frame.getSize());
			MainFrame.center(this);
			disp();
		}

		void disp() {
			String s = console != null ? console.toString() : "";
			out.setText(s != null ? s : "");
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == ok) {
				dispose();
			} else if (e.getSource() == clear) {
				if (console != null) {
					console.reset();
				}
				disp();
			}
		}
	}

	class PrtStm extends PrintStream {
		boolean isEol = true;

		public PrtStm(OutputStream os) {
			super(os);
		}

		public void write(byte[] bt, int ofs, int len) {
			if (isEol) {
				byte[] bt2;
				super.write(bt2 = (((new ixsarex.ctDateTime())).getTimeString() + "\t").getBytes(), 0, bt2.length);
			}
			super.write(bt, ofs, len);
			isEol = bt != null && len > 0 && (bt[ofs + len - 1] == '\r' || bt[ofs + len - 1] == '\n');
		}
	}
}
