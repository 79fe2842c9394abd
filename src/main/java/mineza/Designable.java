/*
 * Palette items implement this; Designer.place calls createResource on each drop.
 */
package mineza;

import ixsarex.Resource;

/**
 * Prvek z palety navrhare: vytvori novou polozku reportu s vychozimi vlastnostmi (v pixelech).
 */
public interface Designable {
	public Resource createResource();
}
