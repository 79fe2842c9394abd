/*
 * Keeps an invisible, empty root node in root, whose children appear as top-level items with
 * expand handles. CmdrItem is a node that shows a label and carries the Resource it was built
 * from.
 */
package freelance;

import ixsarex.Resource;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/** Strom navigatoru: skryty koren root, polozky CmdrItem nesou svuj uzel z resources
*/
public class cTreeCtl extends JTree {
	public DefaultMutableTreeNode root;

	public cTreeCtl() {
		super(new DefaultTreeModel(new DefaultMutableTreeNode()));
		// root is the model's own root node; children added to it directly must be announced to
		// the DefaultTreeModel, for example with reload, before they show.
		root = (DefaultMutableTreeNode) getModel().getRoot();
		setRootVisible(false);
		setShowsRootHandles(true);
	}

	public static class CmdrItem extends DefaultMutableTreeNode {
		public Resource R;

		public CmdrItem(Resource r, String label) {
			super(label);
			R = r;
		}
	}
}
