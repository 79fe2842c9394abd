/*
 * Shows a Resource in a JTree. setResource replaces the whole model with nodes built from the
 * resource's children. Each node reads "name=value" when the entry has data and just its name
 * otherwise, and fill recurses into child blocks, so the tree is as deep as the nesting.
 */
package programming;

import ixsarex.Resource;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/** Komponenta TREE formulare xifedit: strom Resource (bloky a radky "jmeno=hodnota")
*/
public class cResourceInterpreter extends JPanel {
	JTree tree = new JTree(new DefaultMutableTreeNode());

	public cResourceInterpreter() {
		super(new BorderLayout());
		// The root is hidden, so top-level entries appear as roots with their own expand handles.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	public void setResource(Resource r) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		// A null resource gives an empty tree.
		fill(root, r != null ? r.child : null);
		tree.setModel(new DefaultTreeModel(root));
	}

	static void fill(DefaultMutableTreeNode node, Resource r) {
		for (; r != null; r = r.next) {
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(r.sData != null ? r.sName + "=" + r.sData : r.sName);
			node.add(n);
			fill(n, r.child);
		}
	}
}
