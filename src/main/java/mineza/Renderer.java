/*
 * Lays out a report tree of Resource nodes as a Swing page that can be shown zoomed, paged
 * forward, printed or turned into plain text. reinitialize reads paper size, margins, options and
 * styles from the layout root's parent. paginate turns the imageable area into page units and
 * millimetres, and reset builds the page by mapping each node's name prefix to a renderable such
 * as a label, list, row, positioned panel, text area or graph. Data-bound panels and lists keep
 * their place in each data set in the cargo field of the data node; reset clears cargo across the
 * layout, data and library trees, so previousPage replays from page 1. nextPage asks the page to
 * advance, and print either advances one report page per printer page or tiles one large page
 * across several sheets.
 */
package mineza;

import ixsarex.Resource;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A JPanel that holds the current page component at paper size and is also the root Renderable, so
 * child items ask it for space, data and styles; as a Printable it lets a PrinterJob request the
 * report page by page.
 */
public class Renderer extends JPanel implements Printable, Renderable {
	/**
	 * The factor is 72/25.4, the number of page units per millimetre, used wherever a layout gives
	 * millimetres; 10 mm becomes about 28.35 units.
	 */
	public static double X_PIXELS_PER_MM = 2.834645669291339;
	public static double Y_PIXELS_PER_MM = 2.834645669291339;

	/**
	 * Margins in page units around the imageable area; a paper node may replace each one, and
	 * changeSize and reinitialize add them to the content size to get the paper size.
	 */
	public double MARGIN_L = 18, MARGIN_T = 18, MARGIN_R = 18, MARGIN_B = 18;
	
	/**
	 * Usable width in millimetres, computed by paginate from the imageable width minus the
	 * component insets and swapped with the height in landscape.
	 */
	public double SPACE_WIDTH_MM;
	public double SPACE_HEIGHT_MM;
	// roots
	Renderable page;
	/**
	 * Layout node the page is built from; its parent holds the paper, style and option nodes that
	 * reinitialize reads.
	 */
	Resource root;

	/**
	 * Data tree in which top-level data sets are looked up; it defaults to root.parent.
	 */
	Resource dataRoot;

	JComponent pageComponent;

	// global static infrastructure not strictly belonging here
	static HashMap libs = new HashMap();
	/**
	 * Must be set before a Renderer is built with a root, since the constructor only reinitializes
	 * when it is present, and style setup, library loading and error reporting all call it.
	 */
	public static App app;

	// a handler for mouse actions on labels
	protected ActionHandler actionHandler;

	/**
	 * Screen scale set by updateZoom; paint scales the Graphics by it and processMouseEvent
	 * divides mouse coordinates by it. Printing sets both to 1 for the length of the job.
	 */
	double zoomX = 1, zoomY = 1;
	// white with 100% transparency
	static final Color transparentWhite = new Color(255, 255, 255, 0);
	/**
	 * Flags read as Y values by reinitialize; layoutInPixels comes from the layout options, the
	 * rest from the paper node.
	 */
	boolean landscape, antiAliasing, defaultPrinter, layoutInPixels, subpagePrinting;
	/**
	 * Default row and field height used when an item gives none; reinitialize sets 14 when the
	 * option gives zero.
	 */
	int defaultH, preferredZoom;
	/**
	 * Script text from the layout options; it is empty when absent and otherwise starts with a
	 * newline.
	 */
	String script;
	// global setting for a size
	public static int defaultPreferredZoom = 150;

	Paper paper;
	/**
	 * Imageable size in whole page units, with width and height swapped in landscape;
	 * sizeContainer scales it by the zoom, and tile printing steps through it.
	 */
	Dimension PAPER_SIZE;

	/**
	 * Listeners told of a zoom change on a later event-thread pass.
	 */
	Vector zoomListeners = new Vector();

	/**
	 * One-based number of the page shown; reset sets it to 1 and each successful nextPage adds
	 * one.
	 */
	int currentPage;
	/**
	 * Style id to Style, rebuilt by initializeStyle on each reinitialize.
	 */
	HashMap styles;

	PageFormat pFormat;
	PrinterJob pJob;
	/**
	 * Highest PrinterJob page index already laid out; print advances the report only when the job
	 * asks for a higher index.
	 */
	int currentPrintPage;
	/**
	 * True only while a print job runs; paint then skips the zoom scale.
	 */
	public boolean isPrinting;
	/**
	 * printWidth and printHeight first hold the content size from reinitialize; init then replaces
	 * them with the job's imageable size, which print uses as the tile step.
	 */
	double extraWidth, extraHeight, printX, printY, scale, printWidth, printHeight;
	/**
	 * Cleared before each print run, so the first print call reads the job's PageFormat.
	 */
	boolean inited;
	/**
	 * Offset of the current tile within the page when subpagePrinting is on.
	 */
	int currentPrintX, currentPrintY;

	/**
	 * Returns a library from the shared cache and fetches it through app on first use; a null
	 * fetch is not cached, so a later call tries again.
	 */
	public static Resource getLibrary(String libName) {
		Resource library = (Resource)libs.get(libName);
		if(library == null) {
			library = app.fetchResourceLibrary(libName);
			if(library != null) {
				libs.put(libName, library);
			}
		}
		return library;
	}

	public Renderer(Resource root) {
		this(root, null);
	}

	/**
	 * Builds an empty page with a fresh Paper and action handler; with no app or no root nothing
	 * is laid out until reinitialize is called.
	 */
	public Renderer(Resource root, Resource dataItem) {
		super();

		// no layout: the page keeps its paper size at every zoom, paint() scales it
		setLayout(null);
		setBackground(Color.white);
		setOpaque(true);
		
		paper = new Paper();
		actionHandler = new ActionHandler(this);

		if (app != null && root != null) {
			reinitialize(root, dataItem);
		}
		// serve for mouse events
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	/**
	 * The scale is applied before the children paint, so they keep their unzoomed sizes and only
	 * the drawing grows.
	 */
	public void paint(Graphics g) {
		if (!isPrinting) {
			((Graphics2D) g).scale(zoomX, zoomY);
		}
		if (antiAliasing) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		}
		super.paint(g);
		// draws a transparent point while printing on Windows
		if (isPrinting
				&& System.getProperty("os.name").indexOf("indows") != -1) {
			// A zero-length line in a fully transparent colour is drawn at (18, 18); it leaves no
			// visible mark.
			g.setColor(transparentWhite);
			g.drawLine(18, 18, 18, 18);
		}

	}

	/**
	 * Maps the event from zoomed screen coordinates back to page coordinates before listeners see
	 * it; at zoom 1.5 a click at (150, 75) arrives as (100, 50).
	 */
	protected void processMouseEvent(MouseEvent evt) {
		if (zoomX != 1 || zoomY != 1) {
			int x =(int) (evt.getX() / zoomX);
			int y =(int) (evt.getY() / zoomY);
			evt.translatePoint(x - evt.getX(), y - evt.getY());
		}
		super.processMouseEvent(evt);
	}

	public boolean isDoubleBuffered() {
		return false;
	}

	/**
	 * Sets a content size in page units and adds the margins around it; with w 500 and margins of
	 * 18 the paper is 536 wide and the imageable width is 500. paginate then rebuilds the page.
	 */
	public void changeSize(int w, int h) {

		paper.setSize(w + (MARGIN_L + MARGIN_R), h + (MARGIN_T + MARGIN_B));

		paper.setImageableArea(MARGIN_L, MARGIN_T, paper.getWidth()
				- (MARGIN_L + MARGIN_R), paper.getHeight()
				- (MARGIN_T + MARGIN_B));
		paginate();
	}

	/**
	 * The argument becomes the data item while the current layout root is kept, so the same layout
	 * can be shown over other data.
	 */
	public void reinitialize(Resource root) {
		reinitialize(this.root, root);
	}

	// to know a preferred GUI size
	public int getPreferredZoom() {
		// A zero option falls back to the shared default of 150.
		if (preferredZoom != 0) {
			return preferredZoom;
		}
		return defaultPreferredZoom;
	}

	//
	// data item is that one, heading datasets
	public void reinitialize(Resource root, Resource dataItem) {
		// The layout and data roots are set first, because everything below and the closing reset
		// read them.
		this.root = root;
		dataRoot = (dataItem != null) ? dataItem : this.root.parent;
		Resource paperRes = root.parent.findResource("paper");
		preferredZoom = Style
				.string2int(root.parent.get("preferredZoom"));
		layoutInPixels = "Y".equals(root.parent.get("layoutInPixels"));
		defaultH = Style.string2int(root.parent.get("defaultH"));
		if (defaultH == 0) {
			defaultH = 14;
		}
		//
		// scripts
		script = root.parent.get("script");
		if (script == null) {
			script = "";
		} else {
			script = "\n" + script;
		}
		
		// Paper sizes are pixel values when paperInPixels is Y and otherwise millimetres times the
		// per-mm factor, so w 100 gives about 283.46; a zero result falls back to 588 by 833.
		if (paperRes != null) {
			//
			// set size
			if ("Y".equals(root.parent
					.get("paperInPixels"))) {
				printWidth = Style.string2double(paperRes
						.get("w"));
				printHeight = Style.string2double(paperRes
						.get("h"));
			} else {
				printWidth = Style.string2double(paperRes
						.get("w"))
						* X_PIXELS_PER_MM;
				printHeight = Style.string2double(paperRes
						.get("h"))
						* Y_PIXELS_PER_MM;
			}
			if (printWidth == 0) {
				printWidth = 588;
			}
			if (printHeight == 0) {
				printHeight = 833;
			}
			landscape = "Y".equals(paperRes.get("landscape"));
			antiAliasing = "Y".equals(paperRes.get("antiAliasing"));
			defaultPrinter = "Y".equals(paperRes.get("defaultPrinter"));
			subpagePrinting = "Y".equals(paperRes.get("subpagePrinting"));
			// Each margin is replaced only when its node value is present; absent ones keep their
			// current value.
			String margin = paperRes.get("margin|left");
			if (margin != null) {
				MARGIN_L = Style.string2int(margin);
			} 
			margin = paperRes.get("margin|right");
			if (margin != null) {
				MARGIN_R = Style.string2int(margin);
			} 
			margin = paperRes.get("margin|top");
			if (margin != null) {
				MARGIN_T = Style.string2int(margin);
			} 
			margin = paperRes.get("margin|bottom");
			if (margin != null) {
				MARGIN_B = Style.string2int(margin);
			} 
		} else {
			// Without a paper node the content size is 588 by 833 and three paper flags are
			// cleared; subpagePrinting and the margins keep their earlier values.
			printWidth = 588;
			printHeight = 833;
			defaultPrinter = antiAliasing = landscape = false;
		}

		// initialize page size
		paper.setSize((int)(printWidth + (MARGIN_L + MARGIN_R)), (int)(printHeight + (MARGIN_T + MARGIN_B)));

		paper.setImageableArea(MARGIN_L, MARGIN_T, paper.getWidth()
				- (MARGIN_L + MARGIN_R), paper.getHeight()
				- (MARGIN_T + MARGIN_B));
		
		//
		// styles
		initializeStyle();
		// Styles are built before paginate because paginate ends in reset, which creates items
		// that look up their styles.
		paginate();
	}

	public Component findItem(String name) {
		return findComponent(this, name);
	}

	// find graphic item by name
	public static Component findComponent(Container cont, String name) {
		// Depth-first search in child order: a component's own name is checked before its children
		// are searched, so the first match in that order wins. name must not be null, since equals
		// is called on it.
		Component[] comps = cont.getComponents();
		if (comps != null) {
			for (int i = 0, i1 = comps.length; i < i1; i++) {
				Component comp = comps[i];
				if (name.equals(comp.getName())) {
					return comps[i];
				}
				// try to find in child in case of container
				if (comp instanceof Container) {
					if ((comp = findComponent((Container) comp, name)) != null) {
						return comp;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The shown page as text. A List page gives its items one per line, since rows end their line
	 * themselves.
	 */
	public StringBuffer textRepresentation(OutTextContext ctx) {
		// Only direct children of the List component are visited, headers and footers included,
		// and only those that can give text.
		StringBuffer out = new StringBuffer();
		if (page instanceof List) {
			Component[] comps = pageComponent.getComponents();
			for (int i = 0; i < comps.length; i++) {
				if (comps[i] instanceof IOutText) {
					((IOutText) comps[i]).textRepresentation(ctx, out);
					if (!(comps[i] instanceof GenericPanel)) {
						out.append(ctx.rowFooter);
					}
				}
			}
		} else if (page instanceof IOutText) {
			((IOutText) page).textRepresentation(ctx, out);
		}
		return out;
	}

	/**
	 * Style nodes are read in sibling order, so a base named in base must come earlier; an unknown
	 * base is reported and the style starts from defaults instead of a clone.
	 */
	protected void initializeStyle() {
		setFont(app.getFont());
		styles = new HashMap();
		// Without a root the style map stays empty.
		if (root == null) {
			return;
		}
		Resource styleRoot = root.parent;
		if (styleRoot != null) {
			styleRoot = styleRoot.child;
		}
		for (; styleRoot != null; styleRoot = styleRoot.next) {
			if (styleRoot.sName.startsWith("style")) {
				String s = styleRoot.get("base");
				Style res;
				if (s != null) {
					Style other = findStyle(s);
					if (other == null) {
						app.errText("Invalid style id, term [extends="
								+ s + "].");
						res = new Style(this, styleRoot);
					} else {
						// The base is cloned and this node's settings are applied over the copy,
						// so the base style is left as it was.
						res = (Style) other.clone();
						res.initialize(this, styleRoot);
					}
				} else {
					res = new Style(this, styleRoot);
				}
				addStyle(styleRoot.sName, res);
			}
		}
	}

	public Renderable getOwner() {
		return null;
	}

	//
	// load page layout
	public void paginate() {
		//
		Insets insets = getInsets();
		// Imageable sizes are in 1/72 inch, so 25.4 * w / 72 gives millimetres; an imageable width
		// of 588 gives about 207.4 mm before the insets are taken off.
		double insetH = ((insets != null) ? (insets.top + insets.bottom) : 0);
		double insetW = ((insets != null) ? (insets.left + insets.right) : 0);
		SPACE_WIDTH_MM = (25.4 * paper.getImageableWidth()) / 72 - insetW;
		SPACE_HEIGHT_MM = (25.4 * paper.getImageableHeight()) / 72 - insetH;
		
		PAPER_SIZE = new Dimension((int) paper.getImageableWidth(),
				(int) paper.getImageableHeight());

		// Landscape swaps width and height in both the page-unit and millimetre sizes, while the
		// Paper itself stays portrait; _printReport sets the orientation on the PageFormat
		// instead.
		if (landscape) {
			int height = PAPER_SIZE.width;
			PAPER_SIZE.width = PAPER_SIZE.height;
			PAPER_SIZE.height = height;
			double spaceHeight = SPACE_WIDTH_MM;
			SPACE_WIDTH_MM = SPACE_HEIGHT_MM;
			SPACE_HEIGHT_MM = spaceHeight;
		}
		// Sizing comes before reset, which gives the new page component PAPER_SIZE.
		sizeContainer();
		reset();
	}


	public void addZoomListener(ZoomListener listener) {
		zoomListeners.add(listener);
	}

	// percent: 100 == 1
	public void updateZoom(int percent) {
		// 20% is a minimal zoom
		if (percent < 20) {
			return;
		}
		// A value of 150 gives a scale of 1.5; values under 20 return early and leave the zoom
		// unchanged.
		zoomX = 1.0 * percent / 100;
		zoomY = 1.0 * percent / 100;
		sizeContainer();
		updateUI();
		//
		// just believe in that this will be executed after ui update
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0, i1 = zoomListeners.size(); i < i1; i++) {
					((ZoomListener) zoomListeners.get(i)).onZoom();
				}
			}
		});
	}

	/**
	 * Preferred, minimum, maximum and actual size are all set to the zoomed paper size, so an
	 * enclosing scroll pane shows the whole page; at zoom 1.5 a 588-wide page needs 882.
	 */
	void sizeContainer() {
		Dimension size = new Dimension();
		size.width = (int) (zoomX * PAPER_SIZE.width);
		size.height = (int) (zoomY * PAPER_SIZE.height);

		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		setSize(size);
	}

	public void reset() {
		// Every cargo under the layout, data and library trees is cleared first, which rewinds
		// each data set cursor and drops old links from nodes to renderables.
		Resource saveRoot = root;
		clearCargo(root.parent);
		clearCargo(dataRoot);
		for (java.util.Iterator i = libs.values().iterator(); i.hasNext();) {
			clearCargo((Resource) i.next());
		}

		currentPage = 1;
		if (pageComponent != null) {
			remove(pageComponent);
		}
		// Tries root and then its following siblings until one yields a page; root is restored
		// afterwards so a later reset starts from the same node. If none yields a page, no page
		// component is added.
		do {
			page = createRendererItem(root, this);
			if (page == null) {
				root = root.next;
			}
		} while (page == null && root != null);
		root = saveRoot;
		if (page != null) {
			pageComponent = page.getJComponent();
			add(pageComponent, BorderLayout.CENTER);
			pageComponent.setSize(PAPER_SIZE);
		}
		updateUI();
	}

	public boolean firstPage() {
		reset();
		return true;
	}

	public Resource getResource() {
		return root;
	}
	/**
	 * Steps forward until nextPage reports no more pages.
	 */
	public boolean lastPage() {
		while (nextPage())
			;
		return true;
	}
	public boolean nextPage() {
		// The page decides whether it can advance; the counter only moves on success.
		boolean isOK = (page != null) ? page.nextPage() : false;
		if (isOK) {
			++currentPage;
		}
		updateUI();
		return isOK;
	}
	public boolean previousPage() {
		// There is no backward step: the report is reset to page 1 and stepped forward to the page
		// before, so from page 4 nextPage runs twice to reach 3. It returns false if the report
		// ends earlier.
		if (currentPage < 2) {
			return false;
		}
		int np = currentPage - 1;
		reset();
		while (currentPage < np && nextPage())
			;
		return currentPage == np;
	}
	/**
	 * The page-space getters return the usable space in millimetres, or converted to pixels when
	 * the layout is in pixels; minimal, available and current give the same value for the page.
	 */
	public double getMinimalHeightMM() {
		return (layoutInPixels) ? SPACE_HEIGHT_MM * Y_PIXELS_PER_MM
				: SPACE_HEIGHT_MM;
	}
	public double getMinimalWidthMM() {
		return (layoutInPixels) ? SPACE_WIDTH_MM * X_PIXELS_PER_MM
				: SPACE_WIDTH_MM;
	}
	public double getAvailableHeightMM() {
		return (layoutInPixels) ? SPACE_HEIGHT_MM * Y_PIXELS_PER_MM
				: SPACE_HEIGHT_MM;
	}
	public double getAvailableWidthMM() {
		return (layoutInPixels) ? SPACE_WIDTH_MM * X_PIXELS_PER_MM
				: SPACE_WIDTH_MM;
	}
	public JComponent getJComponent() {
		return this;
	}
	public double getCurrentHeightMM() {
		return (layoutInPixels) ? SPACE_HEIGHT_MM * Y_PIXELS_PER_MM
				: SPACE_HEIGHT_MM;
	}
	public double getCurrentWidthMM() {
		return (layoutInPixels) ? SPACE_WIDTH_MM * X_PIXELS_PER_MM
				: SPACE_WIDTH_MM;
	}
	// do not want init the object
	public boolean initialize() {
		return true;
	}

	// may have override
	public Resource getDataSet() {
		// Top-level data sets named by panels and lists are looked up under this node.
		return dataRoot;
	}

	public Resource getDataItem() {

		return null;
	}
	public void restoreDataSet() {
	}

	public Resource getBindingContext() {
		return getDataSet();
	}

	public String getDataValue(String fieldName) {
		// Looks the field up on the renderer's data root.
		return getDataSet().get(fieldName);
	}
	public void addStyle(String styleId, Style res) {
		styles.put(styleId, res);
	}
	public Style findStyle(String styleId) {
		return (Style) styles.get(styleId);
	}

	public void applyStyle(Style style) {
	}

	/**
	 * Adds nothing to createItem; reset calls this for the page root.
	 */
	protected Renderable createRendererItem(Resource item, Renderer parent) {
		Renderable res = createItem(item, parent);
		if (res != null) {
			return res;
		}
		return null;
	}

	/**
	 * The item kind is chosen by the node name prefix, tested in the order shown, so a name
	 * starting with graph.lines builds a line graph and an unknown prefix gives null. An item
	 * whose initialize fails, such as a panel whose data set has no item left, is also dropped as
	 * null.
	 */
	protected Renderable createItem(Resource item, Renderable parent) {
		Renderable created;
		if (item.sName.startsWith("label")) {
			created = new Label(item, this, parent);
		} else if (item.sName.startsWith("list")) {
			created = new List(item, this, parent);
		} else if (item.sName.startsWith("panel")) {
			created = new Positioned(item, this, parent);
		} else if (item.sName.startsWith("tr")) {
			// < 0: header, 0: body row, > 0; footer row;
			created = new Row(item, this, parent, 0);
		} else if (item.sName.startsWith("tf")) {
			// < 0: header, 0: body row, > 0; footer row;
			created = new Row(item, this, parent, 1);
		} else if (item.sName.startsWith("th")) {
			// < 0: header, 0: body row, > 0; footer row;
			created = new Row(item, this, parent, -1);
		} else if (item.sName.startsWith("graph.lines")) {
			created = new Graph.Lines(item, this, parent);
		} else if (item.sName.startsWith("graph.bars")) {
			created = new Graph.Bars(item, this, parent);
		} else if (item.sName.startsWith("graph.pie")) {
			created = new Graph.Pie(item, this, parent);
		} else if (item.sName.startsWith("textarea")) {
			created = new TextArea(item, this, parent);
		} else if (item.sName.startsWith("image")) {
			created = new Graph.Image(item, this, parent);
		} else if (item.sName.startsWith("geopanel")) {
			created = new GeoPositioned(item, this, parent);
		} else {
			created = null;
		}
		return (created != null && created.initialize()) ? created : null;
	}

	// item will not be null
	public int loadMMUnit(Resource item, String intProperty) {
		// In millimetre mode the value is scaled by the horizontal factor and truncated, so 10
		// becomes 28; in pixel mode it is read as an integer.
		return (layoutInPixels) ? Style.string2int(item
				.get(intProperty)) : (int) (X_PIXELS_PER_MM * Style
						.string2double(item.get(intProperty)));
	}
	// zero width or height means that nothing is set
	protected void loadSizeComp(Resource item, JComponent comp, int width, int height) {
		// Sizing happens only when both defaults are non-zero and the node has no pw child. With
		// no w or h the defaults are used; otherwise each given value replaces its default,
		// rounded, so w 30 mm with defaults 100 by 14 gives 85 by 14.
		if (width != 0 && height != 0 && item.findResource("pw") == null) {
			double w, h;
			if (layoutInPixels) {
				w = Style.string2double(item.get("w"));
				h = Style.string2double(item.get("h"));
			} else {
				w = X_PIXELS_PER_MM * Style.string2double(item.get("w"));
				h = Y_PIXELS_PER_MM * Style.string2double(item.get("h"));
			}
			Dimension layoutSize;
			if (w == 0 && h == 0) {
				layoutSize = new Dimension(width, height);
			} else {
				if (w != 0) {
					width = (int) (0.5 + w);
				}
				if (h != 0) {
					height = (int) (0.5 + h);
				}
				layoutSize = new Dimension(width, height);
			}
			comp.setMinimumSize(layoutSize);
			comp.setPreferredSize(layoutSize);
			comp.setMaximumSize(layoutSize);
			comp.setSize(layoutSize);
		}
	}

	////////////////////////////////////////////////////////////
	///////////// PRINT JOB STUFF //////////////////////////////
	////////////////////////////////////////////////////////////
	public void printReset() {
		// Rebuilds the report from page 1 so printing starts at the top.
		reset();
		currentPrintPage = 0;
	}

	public void printReport() {
		// With printNoReset set to Y, printing starts from the page shown now.
		if (!"Y".equals(root.parent.get("printNoReset"))) {
			printReset();
		}
		// The job starts on the event thread after the events already queued, not inside this
		// call.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_printReport();
			}
		});
	}

	/**
	 * Builds the PageFormat from the current paper and orientation and asks for a printer unless
	 * defaultPrinter is set. During the job the zoom is 1, isPrinting is on and double buffering
	 * is off; the finally block restores all three. It returns false when the dialog is cancelled
	 * or the job throws a PrinterException.
	 */
	private synchronized boolean _printReport() {
		RepaintManager currentManager = RepaintManager.currentManager(this);
		pJob = PrinterJob.getPrinterJob();

		pFormat = new PageFormat();
		pFormat.setPaper(paper);

		pFormat.setOrientation((landscape) ? PageFormat.LANDSCAPE
				: PageFormat.PORTRAIT);

		pJob.setPrintable(this, pFormat);

		if (defaultPrinter || pJob.printDialog()) {
			double savedZoomX = zoomX;
			double savedZoomY = zoomY;
			try {
				zoomY = zoomX = 1;
				isPrinting = true;
				inited = false;
				currentManager.setDoubleBufferingEnabled(false);
				pJob.print();
				return true;
			} catch (PrinterException pe) {
				System.out.println(pe);
				app.errText(pe.toString());
			} finally {
				currentManager.setDoubleBufferingEnabled(true);
				isPrinting = false;
				zoomX = savedZoomX;
				zoomY = savedZoomY;
			}
		}
		return false;
	}

	public void pageDialog() {
		// pJob is only created by _printReport, so this must come after a print run.
		pFormat = pJob.pageDialog(pFormat);
	}

	/**
	 * Takes the imageable area from the job's PageFormat, which may differ from the paper set
	 * earlier, and starts the tile and page counters at 0.
	 */
	private void init(Graphics2D g, PageFormat pFormat) {
		inited = true;
		scale = 1;
		printX = pFormat.getImageableX();
		printY = pFormat.getImageableY();
		printWidth = pFormat.getImageableWidth();
		printHeight = pFormat.getImageableHeight();
		currentPrintY = 0;
		currentPrintX = 0;
		currentPrintPage = 0;
	}

	/**
	 * A PrinterJob may call this more than once for the same pageIndex, so the report advances
	 * only when the index grows; a repeated call draws the same page or tile again.
	 */
	public int print(Graphics graphics, PageFormat pFormat, int pageIndex) {

		Graphics2D g = (Graphics2D) graphics;
		if (!inited) {
			init(g, pFormat);
		}
		if (pageIndex > currentPrintPage) {
			//
			// step x
			if (subpagePrinting) {
				// Subpage printing tiles the page at zoom 1. With a width of 1000 and an imageable
				// width of 559, tiles start at x 0 and 559, and then the next band down begins.
				currentPrintX += (int) printWidth;
				if (currentPrintX >= PAPER_SIZE.width) {
					currentPrintX = 0;
					currentPrintY += (int) printHeight;
				}
			}
			// Without tiling each new index asks for the next report page; with tiling this
			// happens only after the last band. The first index that finds no next page ends the
			// job.
			if (!subpagePrinting || currentPrintY >= PAPER_SIZE.height) {
				if (!nextPage()) {
					return Printable.NO_SUCH_PAGE;
				}
				currentPrintY = 0;
				currentPrintX = 0;
			}
			currentPrintPage = pageIndex;
		}
		// Shifts the drawing so the imageable origin shows the current tile; without tiling both
		// offsets are 0.
		g.translate(printX - currentPrintX, printY - currentPrintY);
		print(g);
		return Printable.PAGE_EXISTS;
	}
	protected boolean printDialog() {
		// as printReport, but the job runs now and tells whether it printed
		if (!"Y".equals(root.parent.get("printNoReset"))) {
			printReset();
		}
		return _printReport();
	}
	/**
	 * Nulls cargo on the node and on all its descendants; the node must not be null.
	 */
	private static void clearCargo(Resource res) {
		res.cargo = null;
		Resource ref = res.child;
		for (; ref != null; ref = ref.next) {
			clearCargo(ref);
		}
	}
	/**
	 * Takes the name up to the first colon, so label:total gives label; a name without a colon is
	 * returned whole.
	 */
	protected String objectType(Resource item) {
		String s = item.sName;
		int colon = s.indexOf(':');
		if (colon != -1) {
			s = s.substring(0, colon);
		}
		return s;
	}

	//
	// item is not null
	protected static boolean isBindable(Resource item) {
		// The type part of the name is looked up in the text panel,list, so list:rows gives true
		// and label:x gives false.
		String s = item.sName;
		int colon = s.indexOf(':');
		if (colon != -1) {
			s = s.substring(0, colon);
		}
		return ("panel,list").indexOf(s) != -1;
	}

	public Component getComponent(String name) {
		return getComponent(this, name);
	}
	/**
	 * Same depth-first search as findComponent, bounded by getComponentCount.
	 */
	public final static Component getComponent(Container cont, String name) {
		Component[] comp = cont.getComponents();
		int len = cont.getComponentCount();
		for (int i = 0; i < len; i++) {
			Component c = comp[i];

			if (name.equals(c.getName())) {
				return c;
			}
			// try to find in child in case of container
			if (c instanceof Container && ((c = getComponent((Container) c,
					name)) != null)) {
				return c;
			}
		}
		return null;
	}


	////////////////////////////////////////////////////////////////
	/////////////////////// INTERFACE ZoomListener /////////////////////////
	////////////////////////////////////////////////////////////////
	public interface ZoomListener {
		/**
		 * Called on a later event-thread pass after updateZoom has applied a new scale.
		 */
		public void onZoom();
	}

	/**
	 * A Label with a barcode datatype loads an implementation by class name and passes it the text
	 * after barcode and the label itself; the painter then draws the label text in place of the
	 * normal label painting.
	 */
	public static interface BarcodePainter {
		public void barcodeInitialize(String type, JComponent owner);
		public void barcodePaintInto(Graphics g, String text);
	}
	
	/**
	 * Appends a plain-text form of a component to out, using the separators in the context.
	 */
	public static interface IOutText {
		public void textRepresentation(OutTextContext ctx, StringBuffer out);
	}

	public static class OutTextContext {
		public String rowHeader, rowFooter, rowInner;
		public char decSeparator;	

		/**
		 * By default rows have no prefix, end with a newline and separate cells with a tab;
		 * decSeparator comes from the default locale, so number labels print with it.
		 */
		public OutTextContext() {
			decSeparator = new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator();
			
			rowHeader = "";
			rowFooter = "\n";
			rowInner = "\t";
		}
	}
	
	/**
	 * Where a List resumes on its next page: item is the first row node not yet shown, and
	 * renderable a row split across the page break, or null.
	 */
	protected static class PageContext {
		public Resource item;
		Renderable renderable;

		public PageContext(Renderable renderable, Resource item) {
			this.renderable = renderable;
			this.item = item;
		}
	}
	/**
	 * A horizontal row of cells; type -1 is a header row, 0 a body row and 1 a footer row, and
	 * type only changes the cell borders.
	 */
	public static class Row extends GenericPanel {
		StackLayout layout;
		int type = 0;

		public Row(Resource root, Renderer renderer, Renderable parent, int type) {
			super(root, renderer, parent);
			this.type = type;
			layout = new StackLayout();
			layout.horizontal = true;
			setLayout(layout);
		}

		/**
		 * Each child node that has children becomes one cell, in order; leaf children and children
		 * that give no item are skipped.
		 */
		public boolean initialize() {

			if (super.initialize() == false) {
				return false;
			}
			Resource item = root;
			int defaultH = Style.string2int(root
					.get("defaultH"));
			if (defaultH == 0) {
				defaultH = renderer.defaultH;
			}
			Resource res = item.child;
			// pX is -1 for the first child, and the loop update sets it to 0 after each child,
			// skipped ones included; the last child gets 1, so a three-cell row gets -1, 0 and 1.
			int pX = -1;
			for (; res != null; res = res.next, pX = 0) {
				if (res.child == null) {
					continue;
				}
				Renderable objItem = renderer.createItem(res,
						this);
				if (objItem == null) {
					continue;
				}
				if (res.next == null) {
					pX = 1;
				}
				add(new Cell(objItem.getJComponent(), pX));
				// The new cell is sized from its node with defaults of 100 wide and the row's
				// defaultH high.
				renderer.loadSizeComp(res, (Cell) getComponent(getComponentCount()-1), 100, defaultH);
			}
			invalidate();
			doLayout();
			updateUI();
			return true;
		}

		public double getMinimalHeightMM() {
			Dimension size = getPreferredSize();
			return renderer.layoutInPixels ? size.height : size.height / Y_PIXELS_PER_MM;
		}
		public double getMinimalWidthMM() {
			Dimension size = getPreferredSize();
			return renderer.layoutInPixels ? size.width : size.width / Y_PIXELS_PER_MM;
		}
		public double getAvailableHeightMM() {
			return getMinimalHeightMM();
		}
		public double getAvailableWidthMM() {
			return getMinimalWidthMM();
		}
		public double getCurrentHeightMM() {
			return getMinimalHeightMM();
		}
		public double getCurrentWidthMM() {
			return getMinimalWidthMM();
		}		
		/**
		 * Wraps one item in a one-pixel black matte border: top and left on every cell, bottom
		 * only in footer rows and right only on the last cell, so neighbouring cells share one
		 * line.
		 */
		class Cell extends JPanel implements IOutText {
			public Cell(Component comp, int pX) {
				setLayout(new BorderLayout());
				add(comp, BorderLayout.CENTER);
				setOpaque(false);
				int topB, bottomB, leftB, rightB;
				if (type == -1) {
					topB = 1;
					bottomB = 0;
				} else if (type == 1){
					topB = 1;
					bottomB = 1;
				} else {
					topB = 1;
					bottomB = 0;					
				}
				if (pX == -1) {
					leftB = 1;
					rightB = 0;					
				} else if (pX == 1) {
					leftB = 1;
					rightB = 1;					
				} else {
					leftB = 1;
					rightB = 0;
				}
				setBorder(BorderFactory.createMatteBorder(topB, leftB, bottomB, rightB, Color.black));
			}			
			/**
			 * Only the wrapped item gives text, and only when it supports it.
			 */
			public void textRepresentation(OutTextContext ctx, StringBuffer out) {
				Component components[] = getComponents(); 
				if(components != null && components.length > 0 && components[0] instanceof IOutText) {
					((IOutText) components[0]).textRepresentation(ctx, out);
				}				
			}
		}
	}
	/**
	 * A read-only text area with word wrapping; its text is bound in initialize, after the
	 * constructor has set the style and font.
	 */
	public static class TextArea extends JTextArea implements Renderable {
		Resource root;
		Renderer renderer;
		Renderable parent;
		char type;
		int decimals;
		int pw;
		Style style;

		public TextArea(Resource root, Renderer renderer, Renderable parent) {

			setLineWrap(true);
			setWrapStyleWord(true);
 
			this.parent = parent;
			this.renderer = renderer;

			this.root = root;
			this.root.cargo = this;

			String styleId = root.get("style");
			if (styleId != null) {
				applyStyle(this.renderer.findStyle(Resource
						.replXifs(styleId, this.parent
								.getBindingContext())));
			} else {
				setFont(((Component) parent).getFont());
			}
			setEditable(false);
		}

		public double getMinimalHeightMM() {
			Dimension size = getPreferredSize();
			return renderer.layoutInPixels ? size.height : size.height / Y_PIXELS_PER_MM;
		}
		public double getMinimalWidthMM() {
			Dimension size = getPreferredSize();
			return renderer.layoutInPixels ? size.width : size.width / X_PIXELS_PER_MM;
		}
		
		public JComponent getJComponent() {
			return this;
		}

		// no space dependent
		public boolean nextPage() {
			return false;
		}
		public boolean previousPage() {
			return false;
		}
		public double getAvailableHeightMM() {
			return 0;
		}
		public double getAvailableWidthMM() {
			return 0;
		}
		public double getCurrentHeightMM() {
			return 0;
		}
		public double getCurrentWidthMM() {
			return 0;
		}

		public Renderable getOwner() {
			return parent;
		}
		public boolean initialize() {
			setText(Resource.replXifs(root.get("text"), parent
					.getBindingContext()));
			return true;
		}
		public Resource getDataSet() {
			return null;
		}
		public Resource getDataItem() {
			return null;
		}
		public void restoreDataSet() {
		}
		public Resource getBindingContext() {
			return null;
		}
		public Resource getResource() {
			return root;
		}
		// only the preferred width is kept
		public void setPreferredSize(Dimension size) {
			// Height is never set from outside; it always comes from the text area's own measure,
			// so loadSizeComp can only fix the width.
			pw = size.width;
		}
		/**
		 * Grows the actual size whenever the text needs more height, so a later layout sees the
		 * full height.
		 */
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			if (pw != 0) {
				size.width = pw;				
			}
			// grow to the height the text needs
			if (getSize().height < size.height) {
				setSize(size);
			}
			return size;
		}
		/**
		 * Ignored, so loadSizeComp cannot cap the size.
		 */
		public void setMaximumSize(Dimension size) {
			// do nothing 
		}
		protected void paintComponent(Graphics g) {
			if (style != null && style.backgroundGradient != 0) {
				Dimension winSize = getSize();
				Style.gradientRect((Graphics2D)g, 0, 0, winSize.width, winSize.height, style.background, style.backgroundGradient);
			}			
			super.paintComponent(g);
		}
		/**
		 * A style background makes the area opaque, and without one it is transparent. The padding
		 * border falls back to the default text-area border, and a style border wraps it.
		 */
		public void applyStyle(Style style) {
			this.style = style;			
			if (style != null) {
				if (style.foreground != null) {
					setForeground(style.foreground);
				}
				if (style.background != null) {
					setBackground(style.background);
					setOpaque(true);
				} else {
					setOpaque(false);
				}
				if (style.font != null) {
					setFont(style.font);
				}
				Border paddingBorder = style.paddingBorder != null ? style.paddingBorder : Style.emptyTextAreaBorder;
				setBorder(style.border != null
						? BorderFactory.createCompoundBorder(style.border, paddingBorder) : paddingBorder);

			} else {
				setBorder(Style.emptyTextAreaBorder);
			}
		}
		public String getDataValue(String fieldName) {
			return parent.getBindingContext().get(fieldName);
		}
	}
	/// label may act as a simple label as well as a field
	public static class Label extends JLabel implements Renderable, Resource.XIFReplacer, IOutText {
		/**
		 * An empty right inset of 2 pixels, set on right-aligned labels.
		 */
		static Border rBorder = BorderFactory.createEmptyBorder(0, 0, 0, 2);
		public Resource R;

		Renderer renderer;

		Renderable parent;
		char type;
		int decimals;
		boolean antiAliasing;
		Style style;
		String onLeftClick, onRightClick, dynamicText;
		BarcodePainter barcodePainter;

		/**
		 * Reads alignment, style, colours, icon, datatype, text and actions from the node in that
		 * order; bgcolor and color come after the style, so they override it.
		 */
		public Label(Resource root, Renderer renderer, Renderable parent) {
			super();
			this.parent = parent;
			this.renderer = renderer;

			this.R = root;
			this.R.cargo = this;

			String s = root.get("align");
			if (s != null) {
				if ("L".equals(s)) {
					setHorizontalAlignment(SwingConstants.LEFT);
				} else if ("C".equals(s)) {
					setHorizontalAlignment(SwingConstants.CENTER);
				} else if ("R".equals(s)) {
					setHorizontalAlignment(SwingConstants.RIGHT);
					setBorder(rBorder);
				}
			}
			s = root.get("valign");

			if (s != null) {
				if ("T".equals(s)) {
					setVerticalAlignment(SwingConstants.TOP);
				} else if ("C".equals(s)) {
					setVerticalAlignment(SwingConstants.CENTER);
				} else if ("B".equals(s)) {
					setVerticalAlignment(SwingConstants.BOTTOM);
				}
			}

			s = root.get("style");
			if (s != null) {
				applyStyle(this.renderer.findStyle(Resource
						.replXifs(s, this.parent
								.getBindingContext())));
			} else {
				setFont(((Component) parent).getFont());
			}

			s = root.get("bgcolor");
			if (s != null) {
				setBackground(Style.string2color(s));
				setOpaque(true);
			}
			s = root.get("color");
			if (s != null) {
				setForeground(Style.string2color(s));
			}
			s = root.get("icon");
			if (s != null) {
				URL url = null;
				boolean isRelPath = s.startsWith("relpath://");
				if (isRelPath) {
					s = s.substring(10, s.length());
				} else {
					url = app.getURL(s);
				}
				try {
					if (isRelPath) {
						setIcon(new ImageIcon(s));
					} else {
						setIcon(new ImageIcon(url));
					}

				} catch (Exception e) {
		            System.out.println(e);
				}
			}
			// "barcode<type>" or a type letter, 'N' followed by the decimal count
			s = root.get("datatype");
			if (s != null) {
				// The text after barcode is the barcode type; if loading fails barcodePainter
				// stays null and the label paints text normally.
				if (s.startsWith("barcode")) {
					String barcodeType = s.substring(7, s.length());
					try {
						barcodePainter = (BarcodePainter) Class.forName("mineza.EI$ITextBarcodePainter").newInstance();
						barcodePainter.barcodeInitialize(barcodeType, this);
					} catch (Exception e) {
			            e.printStackTrace();
					}
				} else {
					// Only the first letter sets the type; for N the second letter is the decimal
					// count, so N2 gives type N with 2 decimals.
					char[] sChar = s.toCharArray();
					if (sChar != null) {
						if (sChar.length > 0) {
							type = sChar[0];
						}
						if (type == 'N' && sChar.length > 1) {
							char dec = sChar[1];
							if (dec > 0) {
								decimals = dec - '0';
							}
						}
					}
				}
			}
			// Text holding :(# is kept unresolved and resolved again at each paint, so values such
			// as the list page number show the state at drawing time; the label itself serves as
			// the macro replacer.
			s = root.get("text");
			if (s != null) {
				if (s.indexOf(":(#") != -1) {
					dynamicText = s;
				}
				setText(Resource.replXifs(s, this.parent.getBindingContext(), this));
			}
			// Action texts are resolved once, now, against the parent's binding context, and the
			// renderer's shared handler receives the clicks.
			Resource actions = root.findResource("actions");
			if(actions != null) {
				onLeftClick = Resource.replXifs(
					actions.get("onLeftClick"), 
					this.parent.getBindingContext(),
					this);
				onRightClick = Resource.replXifs(
						actions.get("onRightClick"), 
						this.parent.getBindingContext(),
						this);
				addMouseListener(this.renderer.actionHandler);
			}			
			// The node name becomes the component name, so findItem and getComponent can find this
			// label.
			setName(root.sName);
			doLayout();
		}

		public void textRepresentation(OutTextContext ctx, StringBuffer out) {
			String text = getText();
			if(text != null) {
				if(this.type == 'N') {
					// Number text loses its spaces and uses the locale separator, so 1 234.50
					// becomes 1234,50 where the separator is a comma.
					out.append(text.replaceAll(" ", "").replace('.', ctx.decSeparator));					
				} else {
					out.append(text);
				}
			}
		}
		
		public boolean isDoubleBuffered() {
			return false;
		}
		// forwarding
		public String getDataValue(String fieldName) {
			return parent.getBindingContext().get(fieldName);
		}
		public Renderable getOwner() {
			return parent;
		}

		public double getMinimalHeightMM() {
			// Unlike the panels, these use the actual size, not the preferred one.
			Dimension size = getSize();
			return renderer.layoutInPixels ? size.height : size.height / Y_PIXELS_PER_MM;
		}
		public double getMinimalWidthMM() {
			Dimension size = getSize();
			return renderer.layoutInPixels ? size.width : size.width / X_PIXELS_PER_MM;
		}
		
		public JComponent getJComponent() {
			return this;
		}

		// no space dependent
		public boolean nextPage() {
			return false;
		}
		public boolean previousPage() {
			return false;
		}

		public double getAvailableHeightMM() {
			return 0;
		}
		public double getAvailableWidthMM() {
			return 0;
		}
		public double getCurrentHeightMM() {
			return 0;
		}
		public double getCurrentWidthMM() {
			return 0;
		}

		public boolean initialize() {
			return true;
		}
		public Resource getDataSet() {
			return null;
		}
		public Resource getDataItem() {
			return null;
		}
		public void restoreDataSet() {
		}
		public Resource getBindingContext() {
			return null;
		}
		public Resource getResource() {
			return R;
		}
		protected void paintComponent(Graphics g) {
			if (style != null && style.backgroundGradient != 0) {
				Dimension winSize = getSize();
				Style.gradientRect((Graphics2D)g, 0, 0, winSize.width, winSize.height, style.background, style.backgroundGradient);
			}			
			if (dynamicText != null) {
				// The dynamic text is resolved again at each paint and stored with super.setText,
				// which bypasses the formatting in setText.
				super.setText(Resource.replXifs(dynamicText, parent.getBindingContext(), this));
			}
			if (barcodePainter != null) {
				barcodePainter.barcodePaintInto(g, getText());
			} else {
				super.paintComponent(g);
			}
		}

		/**
		 * A gradient background leaves the label non-opaque, so the normal background fill does
		 * not paint over the gradient drawn in paintComponent; a plain background makes it opaque.
		 */
		public void applyStyle(Style style) {
			this.style = style;
			if (style != null) {
				if (style.antiAliasing) {
					antiAliasing = true;
				}
				if (style.foreground != null) {
					setForeground(style.foreground);
				}
				if (style.background != null) {
					setBackground(style.background);
					if (this.style.backgroundGradient != 0) {
						setOpaque(false);
					} else {
						setOpaque(true);
					}
				} else {
					setOpaque(false);
				}
				if (style.font != null) {
					setFont(style.font);
				}
				Border paddingBorder = 
					style.paddingBorder != null ? 
					style.paddingBorder : 
					Style.emptyLabelBorder;
				setBorder(style.border != null ? 
						BorderFactory.createCompoundBorder(style.border, paddingBorder) : paddingBorder);
			} else {
				setBorder(Style.emptyLabelBorder);
			}
		}

		////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////
		public void setText(String str) {
			// N text is formatted by Style.formatDoubleString with the decimal count; d text keeps
			// only its first 10 characters, so a 16-character value is cut to 10. Text of other
			// types is stored unchanged.
			if (type == 'N') {
				if (str != null && str.length() > 0) {
					str = Style.formatDoubleString(str, decimals, (decimals >= 0) ? " " : "");
				}
			} else if (type == 'd' && str != null && str.length() > 10) {
				str = str.substring(0, 10);
			}
			super.setText(str);
		}
		/**
		 * #listPageNumber gives the page number of the nearest enclosing List, reached through the
		 * parent, which must be a GenericPanel; any other macro gives an empty string.
		 */
		public String getMacroValue(String macro) {
			if("#listPageNumber".equals(macro)) {
				return Integer.toString(((GenericPanel)parent).getListPageNumber());
			}
			return "";
		}
	}
	/**
	 * A stack of headers, rows and footers that fills a page with rows and pages through them.
	 * Components 0 to headerCount-1 are headers, the last staticCount-headerCount are footers, and
	 * the rows sit between them.
	 */
	public static class List extends GenericPanel {
		/**
		 * totalPages stays -1 until getPageCount has counted; minLengthPx is minLength in pixels
		 * along the stacking axis.
		 */
		int headerCount, staticCount, totalPages = -1, minLengthPx;
		/**
		 * staticWidth and staticHeight are the size of headers and footers; temporaryWidth and
		 * temporaryHeight add up the rows placed on the current page.
		 */
		double staticWidth, staticHeight, temporaryWidth, temporaryHeight, minLength;
		/**
		 * True unless pageBreakAfterRow is Y; when false each row ends its page.
		 */
		boolean noPageBreakAfter;
		StackLayout layout;		
		PageContext pageContext = new PageContext(null, null);
		
		public List(Resource root, Renderer renderer, Renderable parent) {
			super(root, renderer, parent);
			setLayout(layout = new StackLayout());
			this.root = root;
			this.root.cargo = this;
		}
		
		public boolean initialize() {
			if (super.initialize() == false) {
				return false;
			}
			// minLength is in millimetres unless the layout is in pixels; 50 mm in a vertical list
			// gives 141 pixels.
			layout.horizontal = "Y".equals(root.get("horizontal"));
			noPageBreakAfter = !"Y".equals(root.get("pageBreakAfterRow"));
			minLength = Style.string2double(root.get("minLength"));
			if (minLength > 0) {
				if (layout.horizontal) {
					minLengthPx = !renderer.layoutInPixels ? (int) (minLength * X_PIXELS_PER_MM) : (int) minLength;
				} else {
					minLengthPx = !renderer.layoutInPixels? (int) (minLength * Y_PIXELS_PER_MM) : (int) minLength;					
				}
			}
			Resource res = root.findResource("header");
			if (res != null) {
				res = res.child;
			}
			// Headers come first in component order and count towards both headerCount and
			// staticCount.
			for (; res != null; res = res.next) {
				Renderable objItem = renderer.createItem(res, this);
				if (objItem == null) {
					continue;
				}
				add(objItem.getJComponent());
				++headerCount;
				++staticCount;
			}
			addFooter();
			res = root.findResource("rows");
			if (res != null) {
				res = res.child;
			}
			// showPage only fills rows when item is non-null, so a list without rows shows just
			// its headers and footers.
			pageContext.item = res;
			showPage(1, null);
			return true;
		}

		void addFooter() {
			// footer
			Resource res = root.findResource("footer");
			if (res != null) {
				res = res.child;
			}
			for (; res != null; res = res.next) {
				Renderable objItem = renderer.createItem(res, this);
				if (objItem == null) {
					continue;
				}
				add(objItem.getJComponent());
				++staticCount;
			}
			// The layout is given the footer count as bottomComponents, and the static size is
			// then measured before any row is present.
			layout.bottomComponents = staticCount - headerCount;
			updateSize();
		}
		
		protected void updateSize() {
			updateUI();
			// Uses the JPanel preferred size, so minLength does not enter the static size.
			Dimension size = super.getPreferredSize();
			staticWidth = size.width;
			staticHeight = size.height;
			if (!renderer.layoutInPixels) {
				staticWidth /= X_PIXELS_PER_MM;
				staticHeight /= Y_PIXELS_PER_MM;				
			}
		}
		////////////////////////////////////////////////////////
		public double getMinimalHeightMM() {
			return staticHeight;
		}
		public double getMinimalWidthMM() {
			return staticWidth;
		}
		
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			if (minLengthPx > 0) {
				if (layout.horizontal) {
					if (size.width < minLengthPx) {
						size.width = minLengthPx;
					}
				} else {
					if (size.height < minLengthPx) {
						size.height = minLengthPx;
					}
				}
			}
			return size;
		}
		
		/**
		 * Space left for rows along the stacking axis; with 250 mm from the parent, 30 static and
		 * 120 of rows it is 100. Across the axis the parent's space is passed on.
		 */
		public double getAvailableHeightMM() {
			return layout.horizontal ? 
					parent.getAvailableHeightMM() : 
					(parent.getAvailableHeightMM() - staticHeight - temporaryHeight);	
		}
		
		//
		public double getAvailableWidthMM() {
			return layout.horizontal ? 
					(parent.getAvailableWidthMM() - staticWidth - temporaryWidth) : 					
					parent.getAvailableWidthMM();
		}

		//
		// can be called inside showPage after adding a line
		public double getCurrentHeightMM() {
			// A horizontal list measures its static size lazily while it is still 0.
			if (layout.horizontal) {
				if (staticHeight == 0) {
					updateSize();
				}
				return staticHeight;
			}
			return staticHeight + temporaryHeight;
		}
		
		//
		public double getCurrentWidthMM() {
			if (layout.horizontal) {
				return staticWidth + temporaryWidth;
			}
			if (staticWidth == 0) {
				updateSize();
			}
			return staticWidth;
		}

		// fills the page with rows; a given row continues from the previous page
		public boolean showPage(int pageNumber, Renderable physicalContainerToContain) {
			// if external row defines its parent row by the renderable
			if (physicalContainerToContain != null && pageContext.item == null) {
				// A nested row that continues on another page becomes the resume point when none
				// is set.
				pageContext.item = physicalContainerToContain.getResource();
				pageContext.renderable = null;
			}
			if (pageNumber > 0 && pageContext.item != null) {
				Resource res;
				Renderable splitRenderable = null;
				// Page 1 always starts again at the first row child; later pages resume from the
				// context.
				if (pageNumber == 1) {
					res = root.findResource("rows");
					if (res != null) {
						res = res.child;
					}						
				} else {
					res = pageContext.item;
					splitRenderable = pageContext.renderable;
					if (splitRenderable != null) {
						res = splitRenderable.getResource();
						Resource splitDataItem = splitRenderable.getDataItem();
						if (splitDataItem != null) {
							// step the data cursor back before the split item
							Resource ref = splitDataItem.parent.child;
							if (ref == splitDataItem) {
								splitDataItem.parent.cargo = null;
							} else {
								for (; ref.next != splitDataItem; ref = ref.next) {
								}
								splitDataItem.parent.cargo = ref;
							}
							splitRenderable = null;
						}
					}
				}
				pageContext.item = null;
				pageContext.renderable = null;
				int idx = headerCount;
				// A new page removes all rows and clears the row sizes.
				if (physicalContainerToContain == null) {
					while (getComponentCount() > staticCount) {
						remove(headerCount);
					}
					temporaryHeight = temporaryWidth = 0;				
				} else {
					// Otherwise the continuing row stays as the first row: its data item becomes
					// the cursor, rows before and after it are removed, and it is laid out again
					// from size zero so it measures its new content.
					Resource setDataItem = physicalContainerToContain.getDataItem();
					if (setDataItem != null) {
						setDataItem.parent.cargo = setDataItem;
					}
					while (((Renderable)getComponent(headerCount)) != physicalContainerToContain) {
						remove(headerCount);
					}
					Component comp = (Component) physicalContainerToContain; 
					comp.setSize(0, 0);
					comp.doLayout();
					res = physicalContainerToContain.getResource();
					// When the node's linked renderable has no data item the node is not repeated
					// and filling starts after it; a data-bound row node is built again for the
					// next item.
					if (((Renderable) res.cargo).getDataItem() == null) {
						res = res.next;
					}
					idx = headerCount + 1;
					while (getComponentCount() > staticCount + 1) {
						remove(idx);
					}
					Renderable com = (Renderable)getComponent(headerCount);
					temporaryHeight = com.getCurrentHeightMM();
					temporaryWidth = com.getCurrentWidthMM();
					++pageNumber; // offset for a header 
				}

				// The row sizes count as 0 only while available is read, so available is the full
				// space past the static part and the rows already present are summed into used
				// instead.
				double used = 0, available, tempHeight = temporaryHeight;
				if(temporaryHeight > 0) {
					temporaryHeight = 0;
				}
				if (layout.horizontal) {
					available = getAvailableWidthMM();
				} else {
					available = getAvailableHeightMM();
				}
				temporaryHeight = tempHeight;
				boolean repeatRow = false;
				int totalCount = getComponentCount();
				if ( totalCount > staticCount) {
					if (layout.horizontal) {
						for (int i = 0, i1 = totalCount - staticCount; i < i1; ++i) {
							used += ((Renderable) getComponent(i + headerCount)).getCurrentWidthMM();
						}
					} else {
						for (int i = 0, i1 = totalCount - staticCount; i < i1; ++i) {
							used += ((Renderable) getComponent(i + headerCount)).getCurrentHeightMM();
						}
					}
				}
				// Set before rows are built, so labels reading #listPageNumber see this page.
				renderedPage = pageNumber;
				for (; res != null; res = res.next) {
					do {
						// A split row from the last page is placed first; every other row is built
						// from its node.
						Renderable obj = (splitRenderable != null) ? splitRenderable : renderer
								.createItem(res, this);
						// split must be used only once
						splitRenderable = null;
						if (obj != null) {
							double objHeight = obj.getCurrentHeightMM(), objWidth = obj.getCurrentWidthMM();					
							if (layout.horizontal) {
								used += objWidth;
							} else {
								used += objHeight;
							}
							// A row is placed while the running total fits; with 100 mm free and
							// rows of 40 mm two fit, and the third, at 120, starts the next page.
							if (used <= available) {
								temporaryHeight += objHeight;
								temporaryWidth += objWidth;
								add(obj.getJComponent(), idx++);
								// repeat the row while its data set has more items
								Resource keyItem = obj.getDataItem();
								repeatRow = (keyItem != null && keyItem.next != null);
								// The huge value makes the next row fail to fit, so each row ends
								// its page.
								if (!noPageBreakAfter) {
									used = 9.99999999E08;
								}
							} else {
								// the row continues on the next page
								pageContext.renderable = (obj.getDataItem() != null) ? obj : null;
								pageContext.item = res;
								obj.restoreDataSet();
								repeatRow = false;
								for (; res.next != null; res = res.next) {
								}
							}
						}
					} while (repeatRow);
				}
				currentPage = pageNumber;
				invalidate();
				doLayout();
				updateUI();
				validate();
				// A horizontal list that has shown its last rows measures its size again, now with
				// rows included.
				if (layout.horizontal && pageContext.item == null) {
					updateSize();
				}
				return true;
			}
			// Reached when pageNumber is not positive or no row is pending. The method returns
			// false with the context cleared.
			pageContext.item = null;
			pageContext.renderable = null;
			return false;
		}

		/**
		 * Asks each row, in order, to advance its own content and returns the first that did, or
		 * null. While a row pages, this list reports no row space used, and its sums are put back
		 * afterwards.
		 */
		protected Renderable callNextPage(PageContext pageContext) {
			
			// countC is the index of the first footer.
			int countC = getComponentCount() - (staticCount - headerCount);			Component[] comps = getComponents();
			//
			double tempHeight = temporaryHeight, tempWidth = temporaryWidth;
			for (int i = headerCount; i < countC; ++i) {
				Renderable row = (Renderable) comps[i];
				temporaryWidth = 0;
				temporaryHeight = 0;						
				boolean nextPage = row.nextPage();
				temporaryHeight = tempHeight;
				temporaryWidth = tempWidth;
				if (nextPage) {
					return row;
				}
			}
			return null;
		}

		public boolean nextPage() {
			Renderable page = null;
			if (currentPage > 0) {
				// check if some row can be capable for a repainting 
				page = callNextPage(pageContext);
			}
			// If a row advanced, the current page is shown again around that row and true is
			// returned whatever showPage reports; otherwise the next page is filled from the
			// context, and showPage gives false when no row is pending, which ends the list.
			return (page != null) ? showPage(currentPage, page) ? (page != null) : true : showPage(currentPage + 1, null);
		}

		/**
		 * Counts by paging to the end once and caching the result. If that moved the list, the
		 * whole renderer is reset and stepped forward to the page number it had before.
		 */
		public int getPageCount() {
			if (totalPages < 0) {
				int pageIndex = currentPage;
				while (nextPage()) {
					;
				}
				totalPages = currentPage;
				if (currentPage != pageIndex) {
					pageIndex = renderer.currentPage;
					renderer.reset();
					while (renderer.currentPage < pageIndex && renderer.nextPage()) {
					}
				}
			}
			return totalPages;
		}
	}

	/**
	 * A panel with absolute placement: each child sits at its x and y, and the panel size covers
	 * all children and its own w and h.
	 */
	public static class Positioned extends GenericPanel {
		
		int contentWidth, contentHeight;
		Dimension SIZE;
		/**
		 * Size given after a failed initialize, so the size getters still have a value.
		 */
		final static Dimension noSize = new Dimension(0, 0);
		
		public Positioned(Resource root, Renderer renderer, Renderable parent) {
			super(root, renderer, parent);
			setLayout(null);
		}
		
		// lets subclasses move the location of a child
		protected void transformLocation(Resource item, Point p) {
		}

		public boolean initialize() {
			if (super.initialize() == false) {
				SIZE = noSize;
				return false;
			}
			Resource item = root;
			Resource res = item.child;

			Point p = new Point();
			int defaultH = Style.string2int(root
					.get("defaultH"));
			if (defaultH == 0) {
				defaultH = renderer.defaultH;
			}
			contentWidth = Style.string2int(root.get("w"));
			contentHeight = Style.string2int(root.get("h"));
			// A given width sets SIZE early; it is replaced below once the children are measured.
			if (contentWidth > 0 && contentHeight >= 0) {
				SIZE = new Dimension(contentWidth, contentHeight);
			}
			for (; res != null; res = res.next) {
				if (res.child == null) {
					continue;
				}
				Renderable objItem = renderer.createItem(res,
						this);
				if (objItem == null) {
					continue;
				}
				JComponent comp = objItem.getJComponent();
					
				int x, y;
				add(comp);
				if (renderer.layoutInPixels) {
					x = Style.string2int(res.get("x"));
					y = Style.string2int(res.get("y"));
				} else {
					// Millimetre positions are scaled and rounded, so x 10 gives 28 pixels.
					x = (int)(0.5 + Style.string2double(res.get("x")) * X_PIXELS_PER_MM);
					y = (int)(0.5 + Style.string2double(res.get("y")) * Y_PIXELS_PER_MM);
				}
				p.x = x;
				p.y = y;
				transformLocation(res, p);
				x = p.x;
				y = p.y;
				comp.setLocation(x, y);
				renderer.loadSizeComp(res, comp, 100, defaultH);
				// The content extent grows to each child's far edge; a child at x 28 with width
				// 100 makes it at least 128.
				Dimension rSize = comp.getPreferredSize();
				x += rSize.width;
				y += rSize.height;
				if (x > contentWidth) {
					contentWidth = x;
				}
				if (y > contentHeight) {
					contentHeight = y;
				}
			}
			int w, h;
			if (renderer.layoutInPixels) {
				w = Style.string2int(item.get("w"));
				h = Style.string2int(item.get("h"));
			} else {
				w = (int)(0.5 + Style.string2double(item.get("w")) * X_PIXELS_PER_MM);
				h = (int)(0.5 + Style.string2double(item.get("h")) * Y_PIXELS_PER_MM);
			}
			// The panel's own w and h are a lower bound on its size.
			if (w > contentWidth) {
				contentWidth = w;
			}
			if (h > contentHeight) {
				contentHeight = h;
			}

			// All four sizes are fixed so layouts neither stretch nor shrink the panel.
			SIZE = new Dimension(contentWidth, contentHeight);
			setPreferredSize(SIZE);
			setMinimumSize(SIZE);
			setMaximumSize(SIZE);
			setSize(SIZE);
			invalidate();
			doLayout();
			updateUI();
			return true;
		}

		public double getMinimalHeightMM() {
			return renderer.layoutInPixels ? SIZE.height : SIZE.height / Y_PIXELS_PER_MM;
		}
		public double getMinimalWidthMM() {
			return renderer.layoutInPixels ? SIZE.width : SIZE.width / Y_PIXELS_PER_MM;
		}
		public double getAvailableHeightMM() {
			return getMinimalHeightMM();
		}
		public double getAvailableWidthMM() {
			return getMinimalWidthMM();
		}
		public double getCurrentHeightMM() {
			return getMinimalHeightMM();
		}
		public double getCurrentWidthMM() {
			return getMinimalWidthMM();
		}
	}
	
	/**
	 * Base for panels, lists and rows: binds to a data set, gives text by joining its children and
	 * paints a style gradient. Its size getters give 0 unless a subclass overrides them.
	 */
	protected static class GenericPanel extends JPanel implements
			Renderable, IOutText {
		Resource root;
		Renderer renderer;
		Renderable parent;
		/**
		 * renderedPage is the list page being filled, read through getListPageNumber.
		 */
		int currentPage, renderedPage;
		/**
		 * dataItem is picked once by getDataItem; bindingContext is what children resolve values
		 * against.
		 */
		Resource dataSet, dataItem, bindingContext;
		/**
		 * The data set cursor before this panel advanced it, put back by restoreDataSet.
		 */
		Object prevCargo;
		boolean dataInitialized;
		Style style;
		
		public GenericPanel(Resource root, Renderer renderer, Renderable parent) {
			super();
			this.parent = parent;
			this.renderer = renderer;

			setBackground(Color.white);
			this.root = root;
			// cargo links the node to this panel; List.showPage reads it back from a row node.
			this.root.cargo = this;
			
			String styleId = root.get("style");
			if (styleId != null) {
				applyStyle(this.renderer.findStyle(Resource
						.replXifs(styleId, this.parent
								.getBindingContext())));
			} else {
				setOpaque(false);
				setFont(((Component) parent).getFont());
			}
		}
		
		/**
		 * With the default context, two text children A and B give A, a tab, B and a newline.
		 */
		public void textRepresentation(OutTextContext ctx, StringBuffer out) {
			Component[] components = getComponents(); 
			boolean inner = false;
			
			out.append(ctx.rowHeader);
			
			if(components != null) {
				for (int i = 0; i < components.length; ++i) {
					if(components[i] instanceof IOutText) {
						if(inner) {
							out.append(ctx.rowInner);							
						} else {
							inner = true;
						}
						((IOutText)components[i]).textRepresentation(ctx, out);
					}					
				}
			}
			out.append(ctx.rowFooter);
		}
		
		public boolean isDoubleBuffered() {
			return false;
		}

		protected void paintComponent(Graphics g) {
			if (style != null && style.backgroundGradient != 0) {
				Dimension winSize = getSize();
				Style.gradientRect((Graphics2D)g, 0, 0, winSize.width, winSize.height, style.background, style.backgroundGradient);
			}			
			super.paintComponent(g);
		}
		
		public Resource getResource() {
			return root;
		}

		public Renderable getOwner() {
			return parent;
		}

		public double getMinimalHeightMM() {
			return 0;
		}
		public double getMinimalWidthMM() {
			return 0;
		}
		public double getAvailableHeightMM() {
			return 0;
		}
		public double getAvailableWidthMM() {
			return 0;
		}
		public double getCurrentHeightMM() {
			return 0;
		}
		public double getCurrentWidthMM() {
			return 0;
		}

		public JComponent getJComponent() {
			return this;
		}

		// no space dependent
		public boolean nextPage() {
			return false;
		}
		public boolean previousPage() {
			return false;
		}

		public boolean initialize() {
			String dataSetName = root.get("dataSet");
			if (dataSetName != null) {
				// sort: "name/field" or "name/-field" for the inverted order
				int sorted = 0;
				// dataSet accepts name/field to sort by field and name/-field for reverse order;
				// name/- sorts in reverse with no field. The children are sorted by
				// Resource.sortChildren before use.
				String sorter = null;
				boolean cmpInverted = false;
				if ((sorted = dataSetName.indexOf('/')) != -1) {
					sorter = dataSetName.substring(sorted + 1, dataSetName.length());
					if(sorter.startsWith("-")) {
						sorter = sorter.substring(1);
						if(sorter.length() == 0) {
							sorter = null;
						}
						cmpInverted = true;
					}
					dataSetName = dataSetName.substring(0, sorted);
					sorted = 1;
				} else {
					sorted = 0;
				}
				// lib:x|y reads data set y of library x, and lib:x reads its default data set; the
				// library is loaded on first use.
				if (dataSetName.startsWith("lib:")) {
					String datasetId, libId;
					int pipe = dataSetName.indexOf('|');
					if (pipe != -1) {
						datasetId = dataSetName.substring(pipe + 1,
								dataSetName.length());
						libId = dataSetName.substring(4, pipe);
					} else {
						datasetId = "default";
						libId = dataSetName.substring(4, dataSetName.length());
					}
					// use lazy library loading
					Resource dataBase = getLibrary(libId);
					dataSet = (dataBase != null) ? dataBase
							.findResource(datasetId) : null;
					if(dataSet != null && sorted != 0) {
						Resource.sortChildren(dataSet, sorter, cmpInverted);
					}
				} else {
					// Other names are found under the parent's current data item, or under the
					// renderer's data root when the parent has none, so nested sets follow the
					// outer row.
					Resource db = parent.getDataItem();
					if (db == null) {
						db = renderer.getDataSet();
					}
					dataSet = (db != null) ? db.findResource(dataSetName)
							: null;
					if(dataSet != null && sorted != 0) {
						Resource.sortChildren(dataSet, sorter, cmpInverted);
					}

				}

				// Fails when the set is missing or has no item left, so createItem drops the
				// panel.
				return dataSet != null && (bindingContext = getDataItem()) != null;
			} else {
				// Without a data set the panel binds to the same context as its parent.
				bindingContext = parent.getBindingContext();
				return true;
			}
		}
		public Resource getDataSet() {
			return dataSet;
		}
		/**
		 * Advances the shared cursor once per panel: cargo null takes the first child, otherwise
		 * the item after cargo is taken, and past the last item the result is null. With items a,
		 * b and c, four panels built in turn get a, b, c and null.
		 */
		public Resource getDataItem() {
			if (dataInitialized == false) {
				dataInitialized = true;
				if (dataSet != null) {
					// the data set cargo points to the last used item
					Resource cargo = (Resource) dataSet.cargo;
					if (cargo == null) {
						dataItem = dataSet.child;
						dataSet.cargo = dataItem;
					} else if (cargo.next != null) {
						dataItem = cargo.next;
						prevCargo = dataSet.cargo;
						dataSet.cargo = dataItem;
					} else {
						dataItem = null;
					}
					// Cargo under the chosen item is cleared, so nested data sets start from their
					// first child for this item.
					if (dataItem != null) {
						clearCargo(dataItem);
					}
				}
			}
			return dataItem;
		}
		/**
		 * Moves the cursor back one step; after the first item it becomes null again, so the next
		 * panel starts at the first item.
		 */
		public void restoreDataSet() {
			if (dataSet != null) {
				dataSet.cargo = prevCargo;
			}
		}
		public Resource getBindingContext() {
			return bindingContext;
		}

		// forwarding
		public String getDataValue(String fieldName) {
			return getBindingContext().get(fieldName);
		}

		/**
		 * Unlike the Label and TextArea style methods, no border is set when the style has neither
		 * border nor padding.
		 */
		public void applyStyle(Style style) {
			this.style = style;			
			if (style != null) {
				if (style.foreground != null) {
					setForeground(style.foreground);
				}
				if (style.background != null) {
					setBackground(style.background);
					if (this.style.backgroundGradient != 0) {
						setOpaque(false);
					} else {
						setOpaque(true);
					}
				} else {
					setOpaque(false);
				}
				if (style.font != null) {
					setFont(style.font);
				}
				if (style.border != null) {
					setBorder((style.paddingBorder != null) ? BorderFactory
							.createCompoundBorder(style.border,
									style.paddingBorder) : style.border);
				} else if (style.paddingBorder != null) {
					setBorder(style.paddingBorder);
				}
			}
		}
		
		/**
		 * Walks up through GenericPanel parents, this one included, to the nearest List; 0 when
		 * none is found.
		 */
		public int getListPageNumber() {
			GenericPanel ref = this;
			while(ref != null && !(ref instanceof List)) {
				ref = (ref.parent instanceof GenericPanel) ? (GenericPanel) ref.parent : null;
			}
			return (ref != null) ? ref.renderedPage : 0;
		}
	}
}
