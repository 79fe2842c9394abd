/*
 * MainFrame is the application's top-level Swing window. It builds a north strip for up to two
 * toolbars, an optional left navigation panel beside the desktop in a split pane, a tab strip of
 * open forms, and a status dock. The `desktop` field always names the active JDesktopPane: form
 * lookup, adding and selection use it, while splitDesktop, switchDesktops and migrate reassign it.
 * Two background threads run for the frame's lifetime: one drives form animation and one toggles
 * the status progress icon. Menus are built by calling menuReset, then menuAdd and menuItemAdd in
 * order, and action commands of the form "index~param" reach onMenu. Localized strings come from
 * the application bundle, then the standard bundle, with a separate local.properties bundle.
 */
package galmetro;

import ixsarex.IxsaRex;
import ixsarex.Resource;
import ixsarex.Utils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.metal.MetalTabbedPaneUI;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;

/**
 * Listens to its own toolbar button and menu items, to focus-owner changes, and is registered as
 * IxsaRex.monitor so startIxsaRex and stopIxsaRex can show and clear a status text.
 */
public class MainFrame extends JFrame implements ActionListener, PropertyChangeListener, IxsaRex.Monitor {
    /**
     * The active desktop. getTypedForm, getForm, addForm and selectTopmost all work only on this
     * pane, so forms on the inactive desktop are not found.
     */
    public JDesktopPane desktop;
    /**
     * desktop1 is always the first desktop; desktop2 is non-null only while the desktop area is
     * split.
     */
    public JDesktopPane desktop1, desktop2; // multi-desktop mode
    JSplitPane deskSplitPane;
 	/**
 	 * Set by each constructor to the newest instance; frame(), openRelation and the inner classes
 	 * read it.
 	 */
 	protected static MainFrame mainFrame;
    /**
     * Non-null only while openRelation runs its control's openRelation call.
     */
    public Control pasteTarget;

/*
 * resource bundly pro lokalizaci
 */
    private ResourceBundle stdResources;
    /**
     * Filled by loadAppResources; resString consults it before stdResources.
     */
    private ResourceBundle appResources;
    /**
     * Read from local.properties in the working directory by loadLocalResources.
     */
    private ResourceBundle localResources;

    public JSplitPane splitPane;

    public Thread animatorThread;

    // tabs of the open forms
    public static FormTabPane formTabs;

    /**
     * Every form tab holds an empty panel of this 2x0 size, so the tab strip adds almost no height
     * of its own.
     */
    static final Dimension ms = new Dimension(2,0);
	public JPanel desktopContainer; // whole desktop container -- either with frametabs or without
	/**
	 * The layout constraint under which the desktop, or the split pane replacing it, is added back
	 * to desktopContainer.
	 */
	Object desktopContainerLayout;

    JButton TB_CLOSE;
	JPanel leftCont;
	JToolBar leftTool;
	Stat TB_STATUS;
    /**
     * Fixed 20x20 size shared by the left toolbar buttons and the status indicator.
     */
    static Dimension BD = new Dimension(20,20);

    JPanel all;
    /**
     * Animation support
     */
    Form animatedForm;
    /**
     * One Runnable reused for every animation step; it reads animatedForm when it runs.
     */
    Animator animator;

    // divider location kept while the left panel is floating
    int lastDiv;

    /**
     * Null when the frame is built without the left panel, so startIxsaRex, stopIxsaRex and Stat
     * check it first.
     */
    public static FrameDock statusDock; // status dock
    /**
     * Non-null exactly while the left panel is floating; actionPerformed uses it as the toggle
     * state of TB_CLOSE.
     */
    FrameDock leftDock;
    /**
     * tbar holds the main toolbar at index 0 and an optional secondary toolbar at index 1.
     */
    private JPanel tbar, leftPanel;
    JToolBar defToolbar;

	private JMenuBar menuBar;
    /**
     * The menu that menuAdd nests into and menuItemAdd appends to; null means the next menuAdd
     * goes onto the menu bar.
     */
    private JMenu currentMenu;

    /**
     * Split pane holding desktop1 and desktop2; each new split replaces it.
     */
    private JSplitPane sp;

    public MainFrame(String title) {
        this(title, true);
    }

    /**
     * With withLeftPanel false only a bare desktop is built, splitPane stays null, and the
     * multi-desktop methods then do nothing.
     */
    public MainFrame(String title, boolean withLeftPanel) {
        super(title);
        // FrameDock below receives mainFrame, so it must be set before the docks are created.
        mainFrame = this;
        IxsaRex.monitor = this;
        int d = 50;
        Dimension p = Toolkit.getDefaultToolkit().getScreenSize();
        // Insets the window 50 pixels on each side; a 1920x1080 screen gives bounds 50,50 with
        // size 1820x980.
        setBounds(d,d,p.width-d*2,p.height-d*2);

        // create desktop with icon layer..
        formTabs = new FormTabPane();

		all = new JPanel(new BorderLayout());
        all.add(tbar = new JPanel(new BorderLayout()), BorderLayout.NORTH);
    	if (withLeftPanel) {
			JPanel dCont = new JPanel();
			dCont.setLayout(new BorderLayout());
			if (formTabs != null) dCont.add(formTabs, BorderLayout.NORTH);
			dCont.add(desktop = createDesktop(), BorderLayout.CENTER);
			desktopContainer = dCont;
			desktopContainerLayout = BorderLayout.CENTER;

			leftCont = new JPanel(new BorderLayout());

			// Creates leftTool and leftPanel, which the next lines use, so it must run first.
			showLeftPanel();

			leftTool.setRollover(true);
			// This button toggles the left panel between the split pane and a floating FrameDock.
			TB_CLOSE = addLeftToolbarButton("Plovoucí lišta");

			TB_STATUS = new Stat();
			TB_STATUS.setPreferredSize(BD);
			(TB_STATUS.thread = new Thread(TB_STATUS)).setPriority(Thread.MIN_PRIORITY);
			TB_STATUS.thread.start();
			TB_CLOSE.setIcon(icon("/freelance/img/coll.gif"));
		
			TB_CLOSE.addActionListener(this);
	
	        // The left panel sits on the left and the tab strip plus desktop on the right of the
	        // split.
	        all.add(splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftCont, dCont), BorderLayout.CENTER);

            statusDock = new FrameDock(mainFrame, 22, 22);
            statusDock.showMenu = null; // no menu for status bar..
            all.add(statusDock, BorderLayout.SOUTH);

            leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

			statusDock.setLayout(new BorderLayout());
			statusDock.add(TB_STATUS, BorderLayout.WEST);
			// The status dock takes TB_STATUS in its west slot.
			statusDock.blockToolbar = true;
			TB_STATUS.setMinimumSize(BD);
			TB_STATUS.setBounds(10,2,BD.width,BD.height);
			TB_STATUS.setVisible(true);

        } else {
            // bare minimum - one desktop, no formtabs, no docking, no status panels..
            all.add(desktop = new JDesktopPane(), BorderLayout.CENTER);
			// The whole content panel doubles as the desktop container here, so the desktop has no
			// tab strip or split support.
			desktopContainer = all;
			desktopContainerLayout = BorderLayout.CENTER;
        }
        
        setContentPane(all);

        // Kept so that joining or switching desktops can always return to the first pane.
        desktop1 = desktop; // backup copy - when not in multi-desk mode is always active

        // Every focus-owner change calls propertyChange, which switches the active desktop when
        // focus lands in a form on the other one.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner",this);
        desktop.setDragMode(JDesktopPane.LIVE_DRAG_MODE);

        // Closing is left to the window listener, which exits only after the user confirms and
        // onDestroy has run.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // A failure here only shows a message box; resString then falls back to appResources
        // alone.
        try { stdResources = ResourceBundle.getBundle("galmetro/galmetro"); } catch (Exception ex) {
            Utils.okBox(ex.toString(), "Error Loading Resources");
        }
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (Utils.StdDialog.yesNo("Přejete si ukončit program?")) {
                    onDestroy();
                    System.exit(0);
                }
            }
        });

        /**
         * Prepare threaded Animator
         */
        animator = new Animator();
        // The loop never ends: every Throwable, including an interrupt, is swallowed, and the loop
        // then sleeps one second. While the selected Form reports doAnimation() true, animate runs
        // on the event thread via invokeAndWait with no sleep in between, so the form itself sets
        // the pace. Otherwise the loop sleeps one second.
        animatorThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        JInternalFrame f = desktop.getSelectedFrame();
                        if (f != null && (f instanceof Form)) {
                            // invokeAndWait blocks this thread until Animator has called animate
                            // on the event thread, so animatedForm cannot change during that call.
                            animatedForm = (Form)f;
                            // has animation -- run in AWT context --
                            if (animatedForm.doAnimation()) SwingUtilities.invokeAndWait(animator);
                            else Thread.sleep(1000); // no animation but a form open - sleep & idle
                            // idle is called on this background thread, not the event thread,
                            // after each pass that found a Form selected.
                            idle(f);
                        } else {
                            Thread.sleep(1000);   // no form open
                            idle(null);
                        }
                    } catch (Throwable th) { try { Thread.sleep(1000); } catch (InterruptedException ie) { } }
                }
            }
        });
        // animations run here with low priority
        animatorThread.setPriority(Thread.MIN_PRIORITY);
        // Runs for the life of the process; nothing stops this thread.
        animatorThread.start();
	}

	/**
	 * Needs leftTool, so it works only on frames built with the left panel. Pinning preferred,
	 * minimum and maximum size to BD keeps the toolbar from stretching the button.
	 */
	public JButton addLeftToolbarButton(String tooltip) {
		JButton but;
		leftTool.add(but = new JButton());
		but.setBorder(null);
		but.setToolTipText(tooltip);
		but.setPreferredSize(BD);
		but.setMinimumSize(BD);
		but.setMaximumSize(BD);
		return but;
	}

	/**
	 * Empty hook, called from the animator thread roughly once a second, or after each animation
	 * step while a form animates.
	 */
	public void idle(JInternalFrame fr) {
	}

    /**
     * Each call creates a new leftPanel and leftTool and adds them to leftCont; the constructor
     * calls it once.
     */
    public void showLeftPanel() {
        leftCont.add(leftPanel = new JPanel(), "Center");
        leftCont.add(leftTool = new JToolBar(), "North");
    }

    public JToolBar getLeftToolbar() { return leftTool; }
    public JSplitPane getSplitPane() { return splitPane; }

	/**
	 * A TB_CLOSE click toggles docking. Any other source supplies a command split on '~', so
	 * "3~abc" calls onMenu(3, "abc") and "7" calls onMenu(7, null).
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == TB_CLOSE) {
			if (leftDock == null) {
				TB_CLOSE.setIcon(icon("/freelance/img/expnd.gif"));
				TB_CLOSE.setToolTipText("Pevná lišta");
				// The floating dock is built 310 pixels wide (w+5) and given leftCont at a width
				// of 305.
				int w = 305;
				leftDock = new FrameDock(mainFrame, 24, w+5, true);
				leftDock.setToolbarComponent(leftCont, w);
				// While floating, the split pane leaves the layout and desktopContainer goes
				// straight into the center slot.
				all.remove(splitPane);
				all.add(leftDock, BorderLayout.WEST);
				all.add(desktopContainer, BorderLayout.CENTER);
				all.updateUI();
			} else {
				TB_CLOSE.setIcon(icon("/freelance/img/coll.gif"));
				TB_CLOSE.setToolTipText("Plovoucí lišta");
				all.remove(leftDock);
				all.remove(desktopContainer);
                // Added without a constraint, BorderLayout places the split pane in its center
                // slot.
                all.add(splitPane);
				// Both components were reparented while floating, so they must be put back into
				// the split pane explicitly.
				splitPane.setLeftComponent(leftCont);
				splitPane.setRightComponent(desktopContainer);
				leftDock = null;
			}
			return;
		}
        String[] p = Utils.strTokenize(e.getActionCommand(), "~");
        if (p != null) {
            onMenu(Utils.string2int(p[0]), p.length > 1 ? p[1] : null); 
        }
    }

    public int getNavDividerLocation() {
		// While leftCont is detached the split pane's divider has no meaning, so the value saved
		// in lastDiv is returned instead.
		if (leftCont.getParent() != null) return splitPane.getDividerLocation();
        else return lastDiv;
    }

    public void setNavDividerLocation(int d) {
        // While leftCont is detached the value is only stored, for getNavDividerLocation to report
        // later.
        if (leftCont.getParent() != null) splitPane.setDividerLocation(d);
        else                    lastDiv = d;
    }

    /**
     * Nastavi vychozi paletu v hlavnim okne
     */
     public final void setDefaultToolbar(JToolBar bar) {
        // defToolbar becomes the fallback that setToolbar shows whenever it is given a null
        // toolbar.
        defToolbar = bar; 
        setToolbar(bar);
     }

    /**
     * Nastavi paletu formulare
     */
    public final void setToolbar(JToolBar bar) { 
        setToolbar(bar, null);
        // Rollover is turned on after the toolbar has been placed, and only when a toolbar was
        // given.
        if (bar !=null) bar.setRollover(true);
    }

     /**
      * Nastavi hlavni a podrizenou paletu
      */ 
    public final void setToolbar(JToolBar bar, JToolBar sec) {
        Component[] cc;
        int cnt;
        
        // Components already in the requested slots are kept. Index 1 is removed before index 0 so
        // that index 0 still refers to the main toolbar; with [A, B] and a call (A, null), B is
        // removed and A stays.
        if ((cnt = tbar.getComponentCount()) > 0) {
            cc = tbar.getComponents();
            
              if (cnt > 1 && cc[1] != sec) tbar.remove(1);
              if (cc[0] != bar) tbar.remove(0);
        }

        // sec is shown only together with a non-null bar; a null bar ignores sec.
        if (bar != null) {
            tbar.add(bar, BorderLayout.NORTH);
            if (sec != null) { 
                tbar.add(sec, BorderLayout.CENTER);
            }
            tbar.doLayout();
        }
        else if (defToolbar != null) tbar.add(defToolbar);

        ((JComponent) getContentPane()).updateUI();
    }
    
    public JPanel getLeftPanel() { return leftPanel; }

	public final void select(JInternalFrame fr) {
        try { 
            // A null frame is a no-op; a vetoed selection is only printed.
            if (fr == null) return;
            fr.moveToFront();
            fr.setSelected(true);
        } catch (PropertyVetoException ex) { System.out.println(ex); }
    }

    public final void addForm(JInternalFrame frm) { addForm(frm, false); }

	public final void addForm(JInternalFrame frm, boolean maximized) {
        // Goes to the active desktop; a failure to maximize is ignored and the form stays at its
        // own size.
        desktop.add(frm);
		frm.setVisible(true);
		select(frm);
        try {
            if (maximized) frm.setMaximum(true);
        } catch (Exception e) { }
	}

    public Form getTypedForm(String nam, Class cls) { return getTypedForm(nam, cls, true, (String[]) null, (String[]) null);}

	public Form getTypedForm(String nam, Class cls, boolean activate) { return getTypedForm(nam, cls, activate, (String[]) null, (String[]) null); }

    public Form getTypedForm(String nam, Class cls, boolean activate, String propertyName, String value) { return getTypedForm(nam, cls, activate, new String[] { propertyName }, new String[] { value }); }

    /**
     * Hook that accepts every frame here, so lookup filters only by name and class unless it is
     * overridden.
     */
    protected boolean formKeysMatch(JInternalFrame f, String[] propNames, String[] values) { return true; }

    /**
     * Vrátí první otevřený formulář daného jména a třídy, jehož klíče odpovídají (formKeysMatch),
     * a pokud je požadováno, aktivuje jej.
     */
	public Form getTypedForm(String nam, Class cls, boolean activate, String[] propertyName, String[] value) {
		JInternalFrame[] list = desktop.getAllFrames();    
		int ln = list != null ? list.length : 0;
        int i = 0;
		for (;i < ln && ((!nam.equalsIgnoreCase(list[i].getName())) || (!cls.isAssignableFrom(list[i].getClass())) || !formKeysMatch(list[i], propertyName, value)); i++);
		if (i < ln) {
			Form r = (Form)list[i];
			if (activate) {
				if (r.isIcon()) r.maximize();
                else select(r);
			}
			return r;
		}
		return null;
    }

    public Form getForm(String nam) {
		JInternalFrame[] list = desktop.getAllFrames();
		int ln = list != null ? list.length : 0;
		int i = 0;
		// Stops at the first name match, so if that frame is not a Form the result is null even
		// when a later Form has the same name.
		for (;i < ln && !nam.equalsIgnoreCase(list[i].getName()); i++);
		if (i < ln && list[i] instanceof  Form) {
			if (list[i].isIcon()) ((Form) list[i]).maximize();
			return (Form) list[i];
		}
		return null;
    }
 
    public void loadFastXmenu(Resource global, JMenu parentMenu, Resource menu) {
      // Any Throwable ends loading silently; because submenus recurse through this method, a
      // failure inside one submenu stops only that submenu.
      try { loadIxsaRexMenu(global, parentMenu, menu); } catch (Throwable th) { }
    }
 
    private void loadIxsaRexMenu(Resource global, JMenu parentMenu, Resource menu) {
      if (menu == null) return;
      // Each child's sData is split on commas: token 0 is the label, token 1 the action command
      // and token 2 an image key. "Open,5~x,open" gives item "Open" with command "5~x" and the
      // icon stored under "Images|open".
      for (Resource R = menu.child; R != null; R = R.next) {
        // These two entry names are never turned into menu items.
        if (R.sName.equals("openForms") || R.sName.equals("blockTitle")) continue;
        String[] tk = Utils.strTokenize(R.sData, ",");
        if (tk == null) continue;
        JMenuItem jmi;
        
        // An entry with children becomes a submenu, and any command token it has is not attached.
        if (R.child != null) {
          jmi = new JMenu(tk[0]);
          jmi.setFont(parentMenu.getFont());
          loadFastXmenu(global, (JMenu) jmi, R);
        } else {
          jmi = new JMenuItem(tk[0]);
          jmi.setFont(parentMenu.getFont());
          if (tk.length > 1) { jmi.setActionCommand(tk[1]); jmi.addActionListener(this); }
        }
        if (tk.length > 2) {
          Resource r = global.findResource("Images|"+tk[2]);
          // The resource's cargo must hold an Image; an entry without one gets no icon.
          if (r != null && r.cargo != null) jmi.setIcon(new ImageIcon((Image) r.cargo));
        }
        parentMenu.add(jmi);
      }
    }

	/**
	 * The menu bar is created only once; later calls keep the existing menus and only reset
	 * nesting, so the next menuAdd goes onto the bar.
	 */
	public void menuReset() {
		if (menuBar == null) {
			menuBar = new JMenuBar();
			this.setJMenuBar(menuBar);
		}
		currentMenu = null;
	}

	public void menuFinalize() {
		if (menuBar != null) this.setJMenuBar(menuBar);
	}

	public void menuAdd(String nam) {
		JMenu jmi = new JMenu(nam);
		// Each menuAdd nests inside the previous one; call menuReset to start a new top-level
		// menu.
		if (currentMenu != null) currentMenu.add(jmi);
		else menuBar.add(jmi);
		currentMenu = jmi;
	}

	public void menuItemAdd(String name, String ac) { menuItemAdd(name, null, (char) 0, ac); }

    public void menuItemAdd(String name, Icon icon, String ac) { menuItemAdd(name, icon, (char) 0, ac); }
 
	/**
	 * currentMenu must be set by menuAdd first. A mnemonic of (char) 0 means none.
	 */
	public void menuItemAdd(String txt, Icon icon, char hk, String ac) {
		JMenuItem jmi = new JMenuItem(txt, icon);
        if (hk != (char) 0) jmi.setMnemonic(hk);
		jmi.addActionListener(this);
		jmi.setActionCommand(ac);
		currentMenu.add(jmi);
    }

    public void menuItemAdd(Action act) { currentMenu.add(new JMenuItem(act)); }
 
	public void menuSeparator() { currentMenu.add(new JSeparator()); }

	public static MainFrame frame() { return mainFrame; }
  
	public static void center(Component form) { Utils.center(form); }

	public static URL getResource(String relative) {
		// Names beginning with "/" resolve from the classpath root. icon returns null for a
		// missing resource.
		return MainFrame.class.getResource(relative);
	}
	public static ImageIcon icon(String name) {
		URL U = getResource(name);
		return U != null ? new ImageIcon(U) : null;
	} 

	/**
	 * Builds a fresh Action for each call from a fixed key set; an unknown key returns null, and a
	 * name missing from both bundles leaves NAME null.
	 */
	public Action action(String key) { 
		Action action;
		if ("save"      .equals(key)) {
			action = new Form.SaveAction();
			action.putValue(Action.NAME, resString("save"));
			action.putValue(Action.SMALL_ICON, icon("/galmetro/doc/save.gif"));
		} else if ("cut"  .equals(key)) {
			action = new DefaultEditorKit.CutAction();
			action.putValue(Action.NAME, resString("cut"  ));
			action.putValue(Action.SMALL_ICON, icon("/galmetro/doc/cut.gif"));
		} else if ("copy" .equals(key)) {
			action = new DefaultEditorKit.CopyAction();
			action.putValue(Action.NAME, resString("copy" ));
			action.putValue(Action.SMALL_ICON, icon("/galmetro/doc/copy.gif"));
		} else if ("paste".equals(key)) {
			action = new DefaultEditorKit.PasteAction();
			action.putValue(Action.NAME, resString("paste"));
			action.putValue(Action.SMALL_ICON, icon("/galmetro/doc/paste.gif"));
		} else if ("bold" .equals(key)) {
			action = new StyledEditorKit.BoldAction();
			action.putValue(Action.NAME, resString("bold" ));
			action.putValue(Action.SMALL_ICON, icon("/galmetro/doc/bold.gif"));
		} else if ("italic".equals(key)) {
			action = new StyledEditorKit.ItalicAction();
			action.putValue(Action.NAME, resString("italic"));
			action.putValue(Action.SMALL_ICON, icon("/galmetro/doc/italic.gif"));
		} else if ("underline".equals(key)) {
			action = new StyledEditorKit.UnderlineAction();
			action.putValue(Action.NAME, resString("underline"));
			action.putValue(Action.SMALL_ICON, icon("/galmetro/doc/underline.gif"));
		} else action = null;
		return action;
	}

	private final String _rs(ResourceBundle res, String key) {
		try {
			String r;
			// A null bundle gives null, and the exception thrown for a missing key is caught and
			// also gives null.
			if (res == null || (r = res.getString(key)) == null) return null;
			else return r;
		} catch (Exception ex) {
			return null;
		}
	}

    /***
     Navrati retezec z verejneho resource.
     Pokud neexistuje, bere se ze standardniho.
     */
    public String resString(String n) {
        // A key present in both bundles takes the application's value; the standard bundle is used
        // only when the application has none.
        String s = _rs(appResources, n);
        if (s == null) s = _rs(stdResources, n);
        return s;
    }

    /***
     Vraci retezec z lokalnich resource (pokud existuji).
     Pokud ne a bezi se pod Web Startem, bere se ze systemove vlastnosti jnlp.FREELANCE.*
     */
    public String localString(String n) {
        String s = _rs(localResources, n);
        // When the jnlpx.jvm system property is set, a missing local key is read from a system
        // property formed by appending n to a fixed prefix.
        if (s == null && System.getProperty("jnlpx.jvm") != null) return System.getProperty("jnlp.FREELANCE."+n);
        return s;
    }

    /***
     Nacte 'verejny' resource z daneho .properties
     */
    public void loadAppResources(String prop) {
        try {
            // local.properties is reloaded on each call, before the application bundle.
            loadLocalResources();
            // A name without a dot is doubled into package and base name: "app" loads bundle
            // "app.app", while "x.y" is used unchanged.
            appResources = ResourceBundle.getBundle(prop.indexOf('.') == -1 ? prop + "." + prop : prop);
        } catch (Exception ex) {
            Utils.okBox(ex.toString(), "Error Loading Resource "+prop);
        }
    }

    /**
     * Ziska lokalni resource, tj. z local.properties
     */
    public void loadLocalResources() {
        try {
            // Resolved against the working directory; a missing or unreadable file leaves
            // localResources as it was.
            InputStream ins = new FileInputStream(new File("local.properties"));
            try { localResources = new PropertyResourceBundle(ins); } finally { ins.close(); }
        } catch (Exception ex) {
        }
    }

	/**
	 * Empty hook, run after the exit confirmation and just before System.exit.
	 */
	public void onDestroy() {
	}

	/**
	 * Empty hook receiving the parsed menu commands from actionPerformed.
	 */
	public void onMenu(int ix, String param) {
	}

	public static void openRelation(Control c) {
		MainFrame.frame().pasteTarget = c;
		c.openRelation();
		MainFrame.frame().pasteTarget = null;
	}

	/**
	 * Otevře dokument v externím prohlížeči.
	 */
    public static void showDocument(String url) {
        try {
            BrowserLauncher.openURL(url);
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }
       
    /*
        nastavi cekaci kurzor a vraci puvodni kurzor
    */
    public Cursor waitCursor() {
        // Returns the previous cursor so callers can restore it through cursor(c).
        Cursor c = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        return c;
    }

    public void cursor(Cursor c) {
        setCursor(c);
    }

    public void defCursor() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Vybere nejvyssi formular v desktop panu
     */
    public JInternalFrame selectTopmost() {
        // Searches only the active desktop; returns null and selects nothing when it is empty.
        JInternalFrame f = galmetro.FocusHandler.topmost(desktop);
        if (f != null) select(f);
        return f;
    }

    public static String getOS() { return Utils.defStr(System.getProperty("os.name")); }
    public static boolean OS_Win() { return getOS().startsWith("Windows"); }
    public static boolean OS_Mac() { return getOS().startsWith("Mac"); }

    // MULTIDESK --
	public void splitDesktop(boolean vertical) {
        // Without the left panel splitPane is null and no split is made.
        if (splitPane != null) {
			if (desktop2 != null) {
				// An existing split (held in sp) is only re-oriented.
				sp.setOrientation(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
				return;
			}
            desktop2 = new JDesktopPane();
            desktop2.setBackground(Color.white);
            desktop2.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
            sp = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, desktop1, desktop2);
            // Adding desktop1 to the new split pane takes it out of desktopContainer, so the split
            // pane takes its place under the same constraint.
            desktopContainer.add(sp, desktopContainerLayout);
            // After a split the first desktop is always the active one.
            desktop = desktop1; 
			desktopContainer.invalidate();
			desktopContainer.doLayout();
  			 
			// Deferred until after layout, since a proportional divider position is computed from
			// the split pane's size.
			SwingUtilities.invokeLater(new Runnable() { 
					public void run() { 
						sp.setDividerLocation(0.5);
					}});
        }
    }   

     /**
      * Spoji Desktopy
      */
    public void joinDesktops() {
        if (desktop2 != null) {
            // Frames are moved back while desktop2 is still set, so migrate sees a split and
            // targets desktop1 without creating a new one.
            desktop = desktop1;
            JInternalFrame[] list = desktop2.getAllFrames();
            int ln;
            // Each pass moves element 0 of a fresh list, because migrating takes the frame out of
            // desktop2 and shifts the rest.
            if (list != null && (ln = list.length) > 0)
                for (int i = 0; i < ln; i++) migrate(desktop2.getAllFrames()[0]);
            desktop2 = null;
            // The split pane is taken out; desktop1 goes back into its constraint slot.
            desktopContainer.remove(sp);
            // Takes desktop1 back from the removed split pane and restores it to its original
            // slot.
            desktopContainer.add(desktop, desktopContainerLayout);
			desktopContainer.invalidate();
			desktopContainer.doLayout();
        }
    }

    /**
     * Presune formular do druheho desktopu
     */
    public void migrate(JInternalFrame frm) {
        // Temporarily makes the target pane active so addForm adds the frame there maximized, then
        // restores the previous active pane. A frame on desktop1 goes to desktop2, and anything
        // else to desktop1.
        JDesktopPane old = desktop;
        JDesktopPane dd = frm.getDesktopPane(), p;
        // With no second desktop a vertical split is created first and the frame goes to the new
        // pane.
        if (desktop2 == null) { splitDesktop(true);  p = desktop2; } // Pokud neexistuje druhy desk , nutno vytvorit..
        else p = (dd == desktop1) ? desktop2 : desktop1;
        if (p == null) return; // a frame without the left panel has one desktop only
        desktop = p;
        addForm(frm, true); 
        desktop = old;
    }

    private boolean ignFoc;

    // od eventu, pri akci
    public void doSwitchDesktops() {
        // Focus changes caused by the switch are ignored until the flag is cleared, which happens
        // only after events already queued have been dispatched.
        ignFoc = true;
        switchDesktops();
        SwingUtilities.invokeLater(new Runnable() { public void run() { ignFoc = false; }});
    }

     /**
      * Prepne aktivni desktop (pri duplikovanem desktopu)
      */
    public void switchDesktops() {
        // Toggles between the two desktops and selects the topmost frame of the new one, firing
        // internalFrameActivated on it directly when it is a Form; without a split nothing
        // happens.
        if (desktop2 != null) {
			if (desktop1 == desktop) {
				desktop = desktop2;
			} else {
				desktop = desktop1;
			}
			JInternalFrame fr = galmetro.FocusHandler.topmost(desktop);
            if (fr != null) try { 
					fr.setSelected(true);
					if (fr instanceof Form) ((Form) fr).internalFrameActivated(new InternalFrameEvent(fr, InternalFrameEvent.INTERNAL_FRAME_ACTIVATED));
				} catch (Exception e) { System.out.println(e); }
        }
     }

     /**
     * Ovlada prepinani desktopu
     */
     public void propertyChange(PropertyChangeEvent E) {
         // Takes the internal frame that contains the focus owner; if it lives on the inactive
         // desktop, the desktops are switched later on the event thread.
         if (ignFoc) return;
         JInternalFrame fr = (JInternalFrame) FocusHandler.getFocusParent(FocusHandler.getFocusOwner());
         if (fr != null && fr.getDesktopPane() != desktop) {
             SwingUtilities.invokeLater(new Runnable() { public void run() { switchDesktops(); }});
         } 
     }

	/**
	 * Factory for the main desktop when the left panel is built.
	 */
	public JDesktopPane createDesktop() { return new JDesktopPane(); }

    public void startIxsaRex(String txt) {
        // Returns early with no status dock, with a text already shown, or with a null text.
        if (statusDock == null || statusDock.statText1 != null || txt == null) return;
        // A 40-character text becomes its first 28 characters plus "...", 31 in all. While a text
        // is shown, later texts are ignored until stopIxsaRex.
        if (txt.length() > 28) txt = txt.substring(0,28)+"...";
        statusDock.setText1(txt);
    }
    public void stopIxsaRex() {
        // Clearing the text lets the next startIxsaRex call show a new one.
        if (statusDock != null) statusDock.setText1(null); 
    }

 	/**
 	 * Each tab holds an empty 2x0 placeholder panel. formsByPanel maps panel to form and panelsByForm
 	 * maps form to panel, and both must change together.
 	 */
 	public class FormTabPane extends JTabbedPane implements ChangeListener {
		/**
		 * True only while a non-selected tab is painted, which makes getFont return the main
		 * frame's font.
		 */
		boolean isGettingSecondFont;
        HashMap formsByPanel = new HashMap(), panelsByForm = new HashMap();
        /**
         * Once setTabComponentAt throws, later tabs are added with plain titles and no close
         * button.
         */
        boolean tabComponentOk = true;

        public Font getFont() { return isGettingSecondFont ? frame().getFont() : super.getFont(); }

         /**
          * Tab clicks therefore leave keyboard focus where it is.
          */
         public boolean isFocusable() { return false; }

         public FormTabPane() {
              super();
              addChangeListener(this);
              setUI(new TUI(this));
              // Keeps all tabs on one scrolling row.
              setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
         }

         class TUI extends MetalTabbedPaneUI {
            FormTabPane pane;
            public TUI(FormTabPane t) { super(); pane = t; }

            // non-selected tabs are painted with the main frame's font
            protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
                isGettingSecondFont = tabIndex != pane.getSelectedIndex();
                super.paintTab(g, tabPlacement, rects, tabIndex, iconRect, textRect);
                isGettingSecondFont = false;
            }

            protected void installDefaults() {
				super.installDefaults();
                // Selected tabs and their highlight are drawn white.
                selectColor = selectHighlight = Color.white;
            }
	    
	     	protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight) {
	     		// Adds 7 pixels to the tallest tab for the tab area height.
	     		return maxTabHeight+7;
	     	}
  } //  TUI
     
  // adds a tab (with a close button) for the form
  public void addForm(Form fx) {
      // Both maps are updated before the tab is added; i is read first, so it is the new tab's
      // index.
      JPanel p = new JPanel();
      p.setFocusable(false);
      p.setMaximumSize(ms);
      p.setPreferredSize(ms);
      p.setBorder(null);
      formsByPanel.put(p, fx);
      panelsByForm.put(fx, p);
      int i = getTabCount();
      addTab(fx.getTitle(), p);
      if (tabComponentOk) try {
           setTabComponentAt(i, new ButtonTabComponent(this));
           revalidate();
      } catch (Throwable th) { tabComponentOk = false; }
  } 

  /**
   * Forms without a tab are ignored.
   */
  public void retitleForm(Form fx, String str) {
      JPanel p = (JPanel) panelsByForm.get(fx);
      if (p != null) {
          int i = indexOfComponent(p);
          if (i != -1) setTitleAt(i, str);
      }
  } 

   public void activateForm(JInternalFrame fx) {
      JPanel p = (JPanel) panelsByForm.get(fx);
      if (p != null) {
          // Suppresses stateChanged so a selection coming from the desktop does not loop back into
          // select.
          ign = true;
          setSelectedComponent(p);
          ign = false;
      }
   } 

   // activate changed -> select desktop and form..
   private boolean ign;
   /**
    * A tab chosen by the user selects and raises its form. Deselecting first means the following
    * select changes the selected state again even when the form was already selected.
    */
   public void stateChanged(ChangeEvent E) {
        if (ign) return;
        JPanel p = (JPanel) getSelectedComponent();
        if (p == null) return;
        Form fx = (Form) formsByPanel.get(p);
        if (fx == null) return;
        try {
            if (fx.isSelected()) fx.setSelected(false);
        } catch (Exception ex) {
        }
        finally {
            select(fx);
        }
    }
  
    /**
     * Drops both map entries, then moves the tab selection to whichever frame the active desktop
     * now selects.
     */
    public void removeForm(JInternalFrame fx) {
      JPanel p = (JPanel) panelsByForm.get(fx);
      if (p != null) {
          int i = indexOfComponent(p);
          formsByPanel.remove(p);  
          if (i != -1) removeTabAt(i);
      }
      panelsByForm.remove(fx);
      if (desktop.getSelectedFrame() != null) activateForm(desktop.getSelectedFrame());
    } 

   } // FORMTABPANE 

    // ****** BUTTON TAB COMPONENT ***************
    class ButtonTabComponent extends JPanel {
        private final FormTabPane pane;

        public ButtonTabComponent(final FormTabPane pane) {
            // unset default FlowLayout' gaps
            super(new FlowLayout(FlowLayout.LEFT, 0, 0));
            this.pane = pane;
            setOpaque(false);

            // make JLabel read titles from JTabbedPane
            JLabel label = new JLabel() {
                // The title is read live from the pane, so retitleForm needs no label update; the
                // text is null once this component is no longer a tab.
                public String getText() {
                    int i = pane.indexOfTabComponent(ButtonTabComponent.this);
                    if (i != -1) {
                        return pane.getTitleAt(i);
                    }
                    return null;
                }
            };
            
            add(label);
            // add more space between the label and the button
            label.setBorder(EB);
            // tab button
            add(new TabButton());
            // A 2-pixel top margin.
            setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        }

        private class TabButton extends JButton implements ActionListener {
            public TabButton() {
                // A fixed 14x14 button.
                setPreferredSize(BTC);
                setToolTipText("Zavřít formulář");
                // Make the button look the same for all Laf's
                setUI(new BasicButtonUI());
                // Make it transparent
                setContentAreaFilled(false);
                // No need to be focusable
                setFocusable(false);
                setBorder(BorderFactory.createEtchedBorder());
                setBorderPainted(false);
                // Making nice rollover effect
                // we use the same listener for all buttons
                addMouseListener(buttonMouseListener);
                setRolloverEnabled(true);
                // Close the proper tab by clicking the button
                addActionListener(this);
            }

            /**
             * Finds the tab holding this button and closes its form through the panel-to-form map.
             */
            public void actionPerformed(ActionEvent e) {
                int i = pane.indexOfTabComponent(ButtonTabComponent.this);
                if (i != -1) {
                    Component co = pane.getComponentAt(i);
                    if (co != null) ((Form) pane.formsByPanel.get(co)).close();
                }
            }

            // we don't want to update UI for this button
            public void updateUI() {}

            // paint the cross
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                // shift the image for pressed buttons
                if (getModel().isPressed()) { g2.translate(1, 1); }
                g2.setStroke(new BasicStroke(2));
                g2.setColor(Color.BLACK);
                if (getModel().isRollover()) { g2.setColor(Color.RED); }
                // On the 14x14 button the two strokes run from (3,3) to (10,10) and from (10,3) to
                // (3,10), drawn red while hovered and shifted by one pixel while pressed.
                int delta = 3;
                g2.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
                g2.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
                g2.dispose();
            } // of paintComponent
        }

    }

    /**
     * Size of the close button on each tab.
     */
    static Dimension BTC = new Dimension(14,14);
    /**
     * A 3-pixel gap between the tab title and its close button.
     */
    static Border EB = BorderFactory.createEmptyBorder(0, 0, 0, 3);

    /**
     * One listener shared by all tab close buttons; the etched border shows only while the pointer
     * is over a button.
     */
    private final static MouseListener buttonMouseListener = new MouseAdapter() {
        public void mouseEntered(MouseEvent e) {
            Component component = e.getComponent();
            if (component instanceof AbstractButton) {
                ((AbstractButton) component).setBorderPainted(true);
            }
        }

        public void mouseExited(MouseEvent e) {
            Component component = e.getComponent();
            if (component instanceof AbstractButton) {
                ((AbstractButton) component).setBorderPainted(false);
            }
        }
    };

    // the same animator for all animated forms
    class Animator implements Runnable {
        public void run() {
            // Runs on the event thread through invokeAndWait, with animatedForm already set by the
            // animator thread.
            animatedForm.animate();
        }
    }

    /**
     * Status indicator - shows a progress icon while the status dock shows a text.
     */
    class Stat extends JLabel implements Runnable {
        Thread thread;
        ImageIcon progressIcon;
        int counter, val, inc = 10;
        boolean running; 

        public Stat() {
            super(); 
            setBorder(null);
            progressIcon = icon("/galmetro/progress.gif"); 
        }

        /**
         * Paints at once with the component's own Graphics when one is available, and falls back
         * to a normal repaint request otherwise.
         */
        public void repaint() {
		    Graphics g = getGraphics();
			if (g != null) {
				paint(g);
				g.dispose();
			} else super.repaint();
		}

        public Dimension getMaximumSize() { return BD; }
         
        /**
         * Once a second checks whether either status text is set; a change sets or clears the
         * progress icon and repaints the dock, and while busy the label is repainted each second.
         * Any exception ends the loop for good.
         */
        public void run() {
            try {
                for (;;) {
                    boolean busy = (statusDock != null && (statusDock.statText1 != null || statusDock.statText2 != null));
                    if (busy != running) {
                        running = busy;
                        setIcon(busy ? progressIcon : null);
                        repaint();
                        statusDock.repaintNow();
                    } else if (running) repaint();
                    Thread.sleep(1000);
                }
            }
            catch (Exception ex) { 
            }
        }

        /**
         * Every image update is delayed 200 ms before its result is returned.
         */
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int z, int q) { 
            boolean ret = super.imageUpdate(img, infoflags, x, y, z, q);
            try {
                Thread.sleep(200);
            } catch (Exception ex) {}
            return ret;
        } 
            
        class R1 implements Runnable {
			public void run() { 
				if (!running) {
					setIcon(null);
					repaint();
				}
			} 
		}
    } // Stat 
}
