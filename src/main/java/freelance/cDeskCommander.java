/*
 * Left-panel navigator. load finds the Commander resource after login, loadTree rebuilds the tree
 * from its children, and a single click or Enter on a node sends its action to the applet's
 * onMenu. A node's label is the first comma field of its data, or the block name when it has no
 * data, translated through cUniEval.getInLanguage.
 */
package freelance;

import ixsarex.Resource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** Navigator v levem panelu. Strom je blok "Commander" v resources aplikace:
blok je slozka (text = jmeno bloku), polozka "jmeno=text,akce,varianta" spousti
akci menu (jmeno z menuCodeMap nebo cislo) pres cApplet.onMenu. Texty se prekladaji.
*/
public class cDeskCommander extends JPanel {
	public Component pane;
	public cTreeCtl tree;
	cApplet applet;
	/**
	 * Kept from load so loadTree can rebuild in another language without looking the resource up
	 * again.
	 */
	Resource R;

	public cDeskCommander(cApplet applet) {
		super(new BorderLayout());
		this.applet = applet;
		setPreferredSize(new Dimension(200, 300));
		add(pane = new JScrollPane(tree = new cTreeCtl()), BorderLayout.CENTER);
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TreePath p = tree.getPathForLocation(e.getX(), e.getY());
				// A double click runs the action once, from its first click, whose count is 1.
				if (p != null && e.getClickCount() == 1) {
					run(p.getLastPathComponent());
				}
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					run(tree.getLastSelectedPathComponent());
				}
			}
		});
	}

	/** Po loginu: navigator z nove nactenych resources
	*/
	public void load() {
		R = cApplet.resources.findResource("Commander");
		// The leaf icon is replaced only when the image is configured.
		if (cApplet.IMG_MENU_ITEM != null) {
			((DefaultTreeCellRenderer) tree.getCellRenderer()).setLeafIcon(new ImageIcon(cApplet.IMG_MENU_ITEM));
		}
		loadTree();
	}

	/** Sestavi strom v aktualnim jazyce
	*/
	public void loadTree() {
		// Nodes are changed directly on the tree, so the model needs the reload at the end.
		tree.root.removeAllChildren();
		if (R != null) {
			fill(tree.root, R.child);
		}
		((DefaultTreeModel) tree.getModel()).reload();
	}

	void fill(DefaultMutableTreeNode node, Resource r) {
		for (; r != null; r = r.next) {
			// E.g. data "Orders,7,2" gives the label "Orders".
			String label = r.sData != null ? cApplet.strTokenize(r.sData, ",")[0] : r.sName;
			cTreeCtl.CmdrItem item = new cTreeCtl.CmdrItem(r, cUniEval.getInLanguage(label));
			node.add(item);
			// Recursion turns nested blocks into subfolders.
			fill(item, r.child);
		}
	}

	void run(Object node) {
		Resource r = node instanceof cTreeCtl.CmdrItem ? ((cTreeCtl.CmdrItem) node).R : null;
		if (r != null && r.sData != null) {
			String[] a = cApplet.strTokenize(r.sData, ",");
			// Nodes without data do nothing. A missing action becomes "0" and a missing variant
			// null; "Orders,7,2" gives act2int("7") with variant "2".
			applet.onMenu(new cMenu(cApplet.act2int(a.length > 1 ? a[1] : "0"), a.length > 2 ? a[2] : null));
		}
	}
}
