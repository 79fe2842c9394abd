/*
 * Visual editor for a report Resource tree. rebuild turns the document's first kind-named block
 * into nested Box frames and stores each Box in its Resource's cargo. Through cargo, the selection
 * (a Vector of Resources) and mouse edits lead back to the data. Every edit writes into the
 * Resources through setUnit, in millimetres or pixels, then calls rebuild, which recreates all
 * frames, and showProperties, which refreshes PROPTABLE. unitPx is the unit the Resources hold;
 * sync converts to layoutInPixels lazily, before properties are shown or the document is saved.
 */
package mineza;

import ixsarex.Resource;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Navrhar reportu: polozky dokumentu jako ramecky (panel podle x/y, list se sekcemi header, rows,
 * footer, tr/th/tf vedle sebe). Prvky z palety se pretahuji mysi, klik vybira (Ctrl/Shift pridava),
 * tazeni posouva polozky v panelu, tazeni praveho dolniho rohu meni velikost, Delete maze.
 * Vlastnosti vybrane polozky (nebo dokumentu) ukazuje a edituje PROPTABLE.
 */
public class Designer extends JPanel {
	/**
	 * Matched as name prefixes, and the first hit wins: "tr2" is "tr". "geopanel" ends with
	 * "panel", so build treats it as a positioned container.
	 */
	static final String[] KINDS = {"label", "list", "panel", "tr", "tf", "th", "graph.lines", "graph.bars", "graph.pie",
		"textarea", "image", "geopanel"};
	/**
	 * Length properties. The enclosing commas make indexOf match whole names, so ",x," finds "x"
	 * but not "xy".
	 */
	static final String UNITS = ",x,y,w,h,minLength,markerSize,";
	static final Font captionFont = new Font("Dialog", Font.PLAIN, 9);

	public JTable PROPTABLE;
	public Object focused;
	/** Jednotka rozmeru pri ulozeni: pixely, jinak mm. Zmena se projevi prepoctem v showProperties a save. */
	public boolean layoutInPixels;
	Resource doc;
	/**
	 * Unit the Resources hold now; it differs from layoutInPixels until sync runs.
	 */
	boolean unitPx;
	/**
	 * Holds Resources rather than Boxes, so the selection outlives rebuild; focused is the Box
	 * outlined in blue.
	 */
	Vector selected = new Vector();
	Props props;
	Point press;
	HashMap origin = new HashMap();
	boolean resizing, moved;

	public interface DesignableFactory {
		public Designable createDesignable();
	}

	/** Cil pretazeni z palety: SOURCE je tlacitko palety, ze ktereho se tahne. */
	public static class cDropTarget extends DropTargetAdapter {
		public static DesignableFactory SOURCE;
		Designer designer;

		public cDropTarget(Designer designer) {
			this.designer = designer;
		}

		public void drop(DropTargetDropEvent ev) {
			Designable d = SOURCE != null ? SOURCE.createDesignable() : null;
			if (d == null) {
				ev.rejectDrop();
				return;
			}
			ev.acceptDrop(DnDConstants.ACTION_COPY);
			designer.place(d, ev.getLocation());
			ev.dropComplete(true);
		}
	}

	public Designer(Resource doc) {
		setLayout(null);
		setBackground(Color.white);
		// Needed for the Delete key to arrive; mousePressed also requests focus.
		setFocusable(true);
		new DropTarget(this, new cDropTarget(this));
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ev) {
				if (ev.getKeyCode() == KeyEvent.VK_DELETE) {
					// Only the Resources are removed. Their frames vanish on rebuild, and the
					// table falls back to the document.
					for (int i = 0; i < selected.size(); i++) {
						((Resource) selected.get(i)).delete();
					}
					selected.clear();
					focused = null;
					rebuild();
					showProperties(null);
				}
			}
		});
		setResource(doc);
	}

	public void setResource(Resource doc) {
		this.doc = doc;
		// Equal flags mean nothing is converted on opening; a missing flag means millimetres.
		unitPx = layoutInPixels = "Y".equals(doc.get("layoutInPixels"));
		selected.clear();
		focused = null;
		rebuild();
		showProperties(null);
	}

	public void save(StringBuffer sb, String indent) {
		// Pending unit conversion runs first, so saved values match the saved layoutInPixels flag.
		sync();
		doc.save(sb, indent);
	}

	public void showProperties(Object item) {
		sync();
		if (item == null) {
			item = focused;
		}
		// A list section with no block yet has res null, so the document's properties are shown
		// instead.
		Resource res = item instanceof Box && ((Box) item).res != null ? ((Box) item).res : doc;
		if (PROPTABLE != null) {
			// The model is reused only while it shows the same Resource and the table still uses
			// it.
			if (props == null || props.res != res || PROPTABLE.getModel() != props) {
				PROPTABLE.setModel(props = new Props(res));
			} else {
				props.load();
			}
		}
	}

	/** Vybranym polozkam da x (0), y (1), sirku (2) nebo vysku (3) polozky ref. */
	public void alignSelectedBy(Component ref, int mode) {
		if (!(ref instanceof Box)) {
			return;
		}
		Box r = (Box) ref;
		// A mode outside 0..3 throws. v is the reference's stored text, null when it has none.
		String key = new String[] {"x", "y", "w", "h"}[mode], v = r.res.get(key);
		for (int i = 0; i < selected.size(); i++) {
			Resource res = (Resource) selected.get(i);
			Box b = (Box) res.cargo;
			Point p = SwingUtilities.convertPoint(r.getParent(), r.getLocation(), b.getParent());
			if (b == r) {
				continue;
			} else if (v != null && (mode >= 2 || b.getParent() == r.getParent())) {
				res.set(key, v);
			} else {
				setUnit(res, key, new int[] {p.x, p.y, r.getWidth(), r.getHeight()}[mode]);
			}
		}
		rebuild();
		showProperties(null);
	}

	/** Vybrane polozky seradi za ref do rady (vertical: pod sebe) s mezerou gap v jednotkach reportu. */
	public void joinSelectedBy(Component ref, int gap, boolean vertical) {
		if (!(ref instanceof Box)) {
			return;
		}
		final boolean v = vertical;
		Vector boxes = new Vector();
		for (int i = 0; i < selected.size(); i++) {
			if (((Resource) selected.get(i)).cargo != ref) {
				boxes.add(((Resource) selected.get(i)).cargo);
			}
		}
		// Keeps the chain in visual order: rows first when vertical, columns first otherwise.
		Collections.sort(boxes, new Comparator() {
			public int compare(Object a, Object b) {
				Point pa = at((Box) a), pb = at((Box) b);
				return v ? (pa.y != pb.y ? pa.y - pb.y : pa.x - pb.x) : (pa.x != pb.x ? pa.x - pb.x : pa.y - pb.y);
			}
		});
		int g = unitPx ? gap : (int) Math.round(gap * Renderer.X_PIXELS_PER_MM);
		Point p = at((Box) ref);
		// Pixel example: ref at y 100 with height 20 and gap 5 puts the first box at 125. If that
		// box is 30 high, the next goes to 160.
		int next = (v ? p.y + ref.getHeight() : p.x + ref.getWidth()) + g;
		for (int i = 0; i < boxes.size(); i++) {
			Box b = (Box) boxes.get(i);
			Point q = SwingUtilities.convertPoint(this, v ? p.x : next, v ? next : p.y, b.getParent());
			setUnit(b.res, "x", q.x);
			setUnit(b.res, "y", q.y);
			next += (v ? b.getHeight() : b.getWidth()) + g;
		}
		rebuild();
		showProperties(null);
	}

	Point at(Box b) {
		return SwingUtilities.convertPoint(b.getParent(), b.getLocation(), this);
	}

	/** Novou polozku vlozi do kontejneru pod bodem p (souradnice navrhare). */
	void place(Designable d, Point p) {
		// Prototypes are in pixels, so in millimetre mode the new item is converted first.
		Resource item = d.createResource();
		if (!unitPx) {
			convert(item, false);
		}
		int n = 1;
		// Takes the first suffix free in the whole tree: with "label:1" present anywhere, a new
		// label becomes "label:2".
		while (find(doc, item.sName + ":" + n)) {
			n++;
		}
		item.sName += ":" + n;
		Component c = SwingUtilities.getDeepestComponentAt(this, p.x, p.y);
		// Climbs to the nearest container frame, since leaf frames take no children.
		while (c instanceof Box && !((Box) c).container) {
			c = c.getParent();
		}
		Resource target;
		if (c instanceof Box) {
			Box t = (Box) c;
			// A section without a block gets one created under its list, named after the section.
			if (t.owner != null && t.res == null) {
				t.res = t.owner.addChild(t.title, null, null);
			}
			target = "list".equals(t.kind) ? t.res.findResource("rows") : t.res;
			if (target == null) {
				target = t.res.addChild("rows", null, null);
			}
			// Only panels position their children, so only they take x and y from the drop point.
			// Other containers order items by insertion.
			if (t.kind != null && t.kind.endsWith("panel")) {
				Point q = SwingUtilities.convertPoint(this, p, t);
				setUnit(item, "x", q.x);
				setUnit(item, "y", q.y);
			}
		} else if (page() == null) {
			target = doc;
		} else {
			return;
		}
		item.parent = target;
		item.next = null;
		if (target == doc) {
			item.next = doc.child;
			doc.child = item;
		} else if (target.child == null) {
			target.child = item;
		} else {
			// Appending shows the item last in stacked sections.
			Resource last = target.child;
			while (last.next != null) {
				last = last.next;
			}
			last.next = item;
		}
		selected.clear();
		selected.add(item);
		rebuild();
		// cargo is set only by build, so the Box exists only now. mark runs again because rebuild
		// outlined the frames before focused was set.
		focused = item.cargo;
		mark(this);
		showProperties(null);
	}

	static boolean find(Resource r, String name) {
		for (Resource c = r.child; c != null; c = c.next) {
			if (name.equals(c.sName) || find(c, name)) {
				return true;
			}
		}
		return false;
	}

	/** Druh polozky podle zacatku jmena bloku, jako v Renderer.createItem. */
	static String kind(Resource r) {
		// Children with a value are properties, never items; only blocks have a kind.
		if (r != null && r.sData == null) {
			for (int i = 0; i < KINDS.length; i++) {
				if (r.sName.startsWith(KINDS[i])) {
					return KINDS[i];
				}
			}
		}
		return null;
	}

	/** Prvni polozka dokumentu je stranka reportu. */
	Resource page() {
		Resource r = doc.child;
		while (r != null && kind(r) == null) {
			r = r.next;
		}
		return r;
	}

	int px(Resource r, String key) {
		return unitPx ? Style.string2int(r.get(key)) : (int) Math.round(Style.string2double(r.get(key)) * Renderer.X_PIXELS_PER_MM);
	}

	void setUnit(Resource r, String key, int px) {
		r.set(key, unitPx ? Integer.toString(px) : mm(px));
	}

	static String mm(double px) {
		// Rounds to tenths of a millimetre with no trailing ".0": 25.04 mm is written "25" and
		// 12.46 mm "12.5".
		double mm = Math.round(px * 10 / Renderer.X_PIXELS_PER_MM) / 10.0;
		return mm == (int) mm ? Integer.toString((int) mm) : Double.toString(mm);
	}

	/** Prepocte rozmery polozky a jejich potomku na pixely (toPx) nebo mm. */
	static void convert(Resource r, boolean toPx) {
		for (Resource c = r.child; c != null; c = c.next) {
			// Only UNITS properties are rescaled. The recursion skips "data" blocks, so values in
			// data sets keep their numbers.
			if (c.sData != null && UNITS.indexOf("," + c.sName + ",") != -1) {
				double v = Style.string2double(c.sData);
				c.sData = toPx ? Integer.toString((int) Math.round(v * Renderer.X_PIXELS_PER_MM)) : mm(v);
			} else if (c.child != null && !"data".equals(c.sName)) {
				convert(c, toPx);
			}
		}
	}

	void sync() {
		if (layoutInPixels != unitPx) {
			// Only top-level item blocks are converted; paper size has its own paperInPixels flag.
			for (Resource c = doc.child; c != null; c = c.next) {
				if (kind(c) != null) {
					convert(c, layoutInPixels);
				}
			}
			unitPx = layoutInPixels;
			doc.set("layoutInPixels", unitPx ? "Y" : "N");
		}
	}

	void rebuild() {
		removeAll();
		Resource paper = doc.findResource("paper");
		// A missing paper block or a non-positive size falls back to 588 by 833 pixels; landscape
		// swaps the sides.
		double f = "Y".equals(doc.get("paperInPixels")) ? 1 : Renderer.X_PIXELS_PER_MM;
		int w = paper != null ? (int) (f * Style.string2double(paper.get("w"))) : 0;
		int h = paper != null ? (int) (f * Style.string2double(paper.get("h"))) : 0;
		Dimension size = new Dimension(w > 0 ? w : 588, h > 0 ? h : 833);
		if (paper != null && "Y".equals(paper.get("landscape"))) {
			size = new Dimension(size.height, size.width);
		}
		Resource page = page();
		Box b = page != null ? build(page) : null;
		if (b != null) {
			add(b);
		}
		// Frames are recreated on every rebuild, so focus moves to the new Box through the
		// Resource's cargo. Deleted items drop out of focus and selection.
		Resource f0 = focused instanceof Box ? ((Box) focused).res : null;
		focused = f0 != null && shown(f0) ? f0.cargo : null;
		for (int i = selected.size() - 1; i >= 0; i--) {
			if (!shown((Resource) selected.get(i))) {
				selected.remove(i);
			}
		}
		// ramecky pred rozvrzenim, vnitrni okraj nese popisek kontejneru
		mark(this);
		if (b != null) {
			b.setSize(b.getPreferredSize());
			lay(b);
			// The sheet grows to hold a page larger than the paper.
			size.width = Math.max(size.width, b.getWidth());
			size.height = Math.max(size.height, b.getHeight());
		}
		setPreferredSize(size);
		setSize(size);
		revalidate();
		repaint();
	}

	boolean shown(Resource r) {
		// cargo may still hold a Box from an earlier rebuild; only one in the current tree counts.
		return r.cargo instanceof Box && SwingUtilities.isDescendingFrom((Box) r.cargo, this);
	}

	static void lay(Container c) {
		c.doLayout();
		for (int i = 0; i < c.getComponentCount(); i++) {
			lay((Container) c.getComponent(i));
		}
	}

	Box build(Resource item) {
		String k = kind(item);
		Box b = new Box(item, ("label".equals(k) || "textarea".equals(k)) && item.get("text") != null ? item.get("text") : item.sName);
		b.kind = k;
		item.cargo = b;
		// Precondition: item has a kind, otherwise k is null and this throws.
		if (k.endsWith("panel")) {
			b.container = true;
			int w = px(item, "w"), h = px(item, "h");
			for (Resource c = item.child; c != null; c = c.next) {
				// Only children with a body become frames, placed at their stored x and y. The
				// panel grows to enclose them: w 200 with a child at x 180 that is 80 wide gives
				// 260.
				if (kind(c) != null && c.child != null) {
					Box cb = build(c);
					cb.setBounds(px(c, "x"), px(c, "y"), cb.getPreferredSize().width, cb.getPreferredSize().height);
					b.add(cb);
					w = Math.max(w, cb.getX() + cb.getWidth());
					h = Math.max(h, cb.getY() + cb.getHeight());
				}
			}
			b.fixed = new Dimension(Math.max(w, 20), Math.max(h, 20));
		} else if ("list".equals(k) || k.startsWith("t") && !"textarea".equals(k)) {
			b.container = true;
			StackLayout sl = new StackLayout();
			sl.horizontal = !"list".equals(k);
			b.setLayout(sl);
			if ("list".equals(k)) {
				String[] sections = {"header", "rows", "footer"};
				for (int i = 0; i < sections.length; i++) {
					// Sections always get a frame, even without a block, so items can be dropped
					// into them; owner then leads back to the list.
					Box s = new Box(item.findResource(sections[i]), sections[i]);
					s.owner = item;
					s.container = true;
					s.setLayout(new StackLayout());
					add(s, s.res, false);
					b.add(s);
				}
			} else {
				add(b, item, true);
			}
		} else {
			boolean image = "image".equals(k);
			// pw and ph are never converted, so image sizes stay in pixels. Missing or
			// non-positive sizes default to 100 by 14.
			int w = image ? Style.string2int(item.get("pw")) : px(item, "w"), h = image ? Style.string2int(item.get("ph")) : px(item, "h");
			b.fixed = new Dimension(w > 0 ? w : 100, h > 0 ? h : 14);
		}
		return b;
	}

	void add(Box b, Resource r, boolean cells) {
		for (Resource c = r != null ? r.child : null; c != null; c = c.next) {
			if (kind(c) != null && (!cells || c.child != null)) {
				b.add(build(c));
			}
		}
	}

	/** Ramecky: vybrane cervene, aktivni modre. */
	void mark(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Box b = (Box) c.getComponent(i);
			Color col = b == focused ? Color.blue : b.res != null && selected.contains(b.res) ? Color.red : Color.lightGray;
			// Selected and focused frames get a 2-pixel line. Containers get 10 empty pixels on
			// top for the caption.
			b.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(col, col == Color.lightGray ? 1 : 2),
					BorderFactory.createEmptyBorder(b.container ? 10 : 0, 0, 0, 0)));
			mark(b);
		}
	}

	MouseAdapter mouse = new MouseAdapter() {
		public void mousePressed(MouseEvent ev) {
			requestFocusInWindow();
			Box b = (Box) ev.getSource();
			// A press on a list section selects the list; sections are never selected.
			if (b.owner != null) {
				b = (Box) b.getParent();
			}
			boolean add = ev.isControlDown() || ev.isShiftDown();
			// Ctrl or Shift toggles the item. A plain press replaces the selection only if the
			// item is unselected, so a selected group can be dragged.
			if (add && selected.contains(b.res)) {
				selected.remove(b.res);
			} else {
				if (!add && !selected.contains(b.res)) {
					selected.clear();
				}
				selected.add(b.res);
			}
			focused = b;
			press = SwingUtilities.convertPoint(ev.getComponent(), ev.getPoint(), Designer.this);
			// Resizing starts only within 6 pixels of the bottom-right corner of the pressed frame
			// itself, not of a section inside it.
			resizing = b == ev.getSource() && ev.getX() >= b.getWidth() - 6 && ev.getY() >= b.getHeight() - 6;
			moved = false;
			origin.clear();
			for (int i = 0; i < selected.size(); i++) {
				Box s = (Box) ((Resource) selected.get(i)).cargo;
				origin.put(s, s.getBounds());
			}
			mark(Designer.this);
			showProperties(b);
		}

		public void mouseDragged(MouseEvent ev) {
			Point p = SwingUtilities.convertPoint(ev.getComponent(), ev.getPoint(), Designer.this);
			int dx = p.x - press.x, dy = p.y - press.y;
			moved = true;
			for (int i = 0; i < selected.size(); i++) {
				Box b = (Box) ((Resource) selected.get(i)).cargo;
				Rectangle r = (Rectangle) origin.get(b);
				// Only the focused frame resizes, never below 4 pixels. Moves apply only to frames
				// whose parent Box has no layout, that is, inside panels.
				if (resizing && b == focused) {
					b.setSize(Math.max(4, r.width + dx), Math.max(4, r.height + dy));
				} else if (!resizing && b.getParent() instanceof Box && b.getParent().getLayout() == null) {
					b.setLocation(r.x + dx, r.y + dy);
				}
			}
			repaint();
		}

		public void mouseReleased(MouseEvent ev) {
			if (!moved) {
				return;
			}
			for (int i = 0; i < selected.size(); i++) {
				Resource res = (Resource) selected.get(i);
				Box b = (Box) res.cargo;
				// Images keep pw/ph in pixels. Other frames write only the changed dimensions, in
				// the current unit.
				if (resizing && b == focused && "image".equals(kind(res))) {
					res.set("pw", Integer.toString(b.getWidth()));
					res.set("ph", Integer.toString(b.getHeight()));
				} else if (resizing && b == focused) {
					Rectangle r = (Rectangle) origin.get(b);
					if (b.getWidth() != r.width) {
						setUnit(res, "w", b.getWidth());
					}
					if (b.getHeight() != r.height) {
						setUnit(res, "h", b.getHeight());
					}
				} else if (!b.getLocation().equals(((Rectangle) origin.get(b)).getLocation())) {
					setUnit(res, "x", b.getX());
					setUnit(res, "y", b.getY());
				}
			}
			rebuild();
			showProperties(null);
		}
	};

	/** Ramecek polozky; sekce listu ma res null, dokud se do ni nic nevlozi, a owner je list. */
	class Box extends JPanel {
		Resource res, owner;
		String title, kind;
		/**
		 * Container frames accept drops and draw a caption. fixed, set by build, overrides the
		 * computed preferred size.
		 */
		boolean container;
		Dimension fixed;

		Box(Resource res, String title) {
			this.res = res;
			this.title = title;
			setLayout(null);
			setOpaque(false);
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		public Dimension getPreferredSize() {
			if (fixed != null) {
				return fixed;
			}
			Dimension d = super.getPreferredSize();
			// Stacked frames never shrink below 80 by 20, so empty sections stay visible as drop
			// targets.
			return new Dimension(Math.max(d.width, 80), Math.max(d.height, 20));
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(container ? Color.gray : Color.black);
			g.setFont(container ? captionFont : getFont());
			// Leaf text sits at baseline 12, or higher in frames under 15 pixels tall.
			g.drawString(title, 3, container ? 9 : Math.min(getHeight() - 3, 12));
		}
	}

	/** Listy (vlastnosti) polozky; do posledniho radku se pise jmeno nove vlastnosti, prazdna hodnota ji smaze. */
	class Props extends AbstractTableModel {
		Resource res;
		Vector rows = new Vector();

		Props(Resource res) {
			this.res = res;
			load();
		}

		void load() {
			rows.clear();
			for (Resource c = res.child; c != null; c = c.next) {
				if (c.sData != null) {
					rows.add(c);
				}
			}
			fireTableDataChanged();
		}

		public int getRowCount() {
			return rows.size() + 1;
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int col) {
			return col == 0 ? "Vlastnost" : "Hodnota";
		}

		public Object getValueAt(int row, int col) {
			if (row == rows.size()) {
				return "";
			}
			Resource r = (Resource) rows.get(row);
			return col == 0 ? r.sName : r.sData;
		}

		public boolean isCellEditable(int row, int col) {
			return row == rows.size() ? col == 0 : col == 1;
		}

		public void setValueAt(Object value, int row, int col) {
			String s = value != null ? value.toString() : "";
			if (row == rows.size()) {
				if (s.length() > 0) {
					// A new property starts with "", not null, so it is listed as a normal row
					// whose value can be typed next.
					res.addChild(s, "", null);
				}
			} else if (s.length() == 0) {
				((Resource) rows.get(row)).delete();
			} else {
				((Resource) rows.get(row)).sData = s;
			}
			// load re-reads the rows, since additions and deletions shift their indexes.
			rebuild();
			load();
		}
	}

	abstract static class Proto implements Designable {
		String xif;

		Proto(String xif) {
			this.xif = xif;
		}

		public Resource createResource() {
			Resource r = new Resource();
			// '|' stands for a line break. Each call parses afresh, so every drop gets its own
			// tree, and the first block parsed is the new item.
			char[] b = xif.replace('|', '\n').toCharArray();
			Resource.load(r, b, b.length, 0);
			return r.child;
		}
	}

	/**
	 * Body shared by the line and bar graph prototypes, placed after the kind name.
	 */
	static final String GRAPH = "{|w=280|h=160|dataSet=data|lines{|value{|valueItem=value|legend=Hodnota|}|}"
			+ "|axes{|x{|labelItem=name|y=40|}|y{|x=40|}|}|legend{|w=80|}|}";

	public static class Positioned extends Proto {
		public Positioned() { super("panel{|w=200|h=100|}"); }
	}

	public static class List extends Proto {
		public List() { super("list{|header{|}|rows{|}|footer{|}|}"); }
	}

	public static class Label extends Proto {
		public Label() { super("label{|w=100|h=14|text=Text|}"); }
	}

	public static class TextArea extends Proto {
		public TextArea() { super("textarea{|w=200|h=40|text=Text|}"); }
	}

	public static class TH extends Proto {
		public TH() { super("th{|label{|w=100|h=16|text=Sloupec|}|}"); }
	}

	public static class TR extends Proto {
		public TR() { super("tr{|label{|w=100|h=16|text=:(pole)|}|}"); }
	}

	public static class TF extends Proto {
		public TF() { super("tf{|label{|w=100|h=16|text=Celkem|}|}"); }
	}

	public static class Image extends Proto {
		public Image() { super("image{|pw=100|ph=100|url=relpath://logo.png|}"); }
	}

	public static class Graph_Lines extends Proto {
		public Graph_Lines() { super("graph.lines" + GRAPH); }
	}

	public static class Graph_Bars extends Proto {
		public Graph_Bars() { super("graph.bars" + GRAPH); }
	}

	public static class Graph_Pie extends Proto {
		public Graph_Pie() { super("graph.pie{|w=200|h=160|dataSet=data|segments{|valueItem=value|labelItem=name|}|}"); }
	}
}
