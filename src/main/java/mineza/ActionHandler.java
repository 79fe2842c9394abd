/*
 * Runs report script actions on clicks. The constructor registers on the Renderer, and each click
 * finds the item under the pointer and runs its left or right action.
 */
package mineza;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Klik na label, graf nebo obrazek s actions{ onLeftClick onRightClick } spusti akci jako skript
 * reportu; promenne renderer a item (kliknuta polozka). Renderer kresli polozky zvetsene, proto se
 * polozka hleda pod bodem kliku prepoctenym na nezvetsene souradnice.
 */
public class ActionHandler extends MouseAdapter {
	Renderer renderer;

	public ActionHandler(Renderer renderer) {
		this.renderer = renderer;
		renderer.addMouseListener(this);
	}

	public void mouseClicked(MouseEvent ev) {
		// Points from child components are zoomed. After conversion, dividing by zoom gives the
		// unzoomed point: zoom 2 maps (200,100) to (100,50).
		Point p = SwingUtilities.convertPoint((Component) ev.getSource(), ev.getPoint(), renderer);
		// the renderer's own events come unzoomed from Renderer.processMouseEvent
		if (ev.getSource() != renderer) p.setLocation(p.x / renderer.zoomX, p.y / renderer.zoomY);
		// Any other component leaves both actions null, so nothing runs.
		Object src = SwingUtilities.getDeepestComponentAt(renderer, p.x, p.y);
		String left = null, right = null;
		if (src instanceof Renderer.Label) {
			left = ((Renderer.Label) src).onLeftClick;
			right = ((Renderer.Label) src).onRightClick;
		} else if (src instanceof Graph.Base) {
			left = ((Graph.Base) src).onLeftClick;
			right = ((Graph.Base) src).onRightClick;
		} else if (src instanceof Graph.Image) {
			left = ((Graph.Image) src).onLeftClick;
			right = ((Graph.Image) src).onRightClick;
		}
		String action = SwingUtilities.isRightMouseButton(ev) ? right : left;
		if (action != null && Renderer.app != null) {
			// The report script is prepended so the action can use functions it defines.
			Renderer.app.executeScript(new String[] {"renderer", "item"}, new Object[] {renderer, src},
					renderer.script + "\n" + action);
		}
	}
}
