/*
 * Places geopanel items by longitude and latitude. transformLocation replaces the point that
 * Renderer.Positioned computed with a linear mapping of the bounds block onto the panel's w by h
 * area. The point stays as it was when lon, lat or bounds is missing, or when the bounds have zero
 * width or height.
 */
package mineza;

import ixsarex.Resource;
import java.awt.Point;

/**
 * Panel geopanel: polozky s lon/lat (stupne, smi obsahovat :(pole)) umisti do obdelniku panelu
 * w x h podle bounds{ west east north south } (rovnobezkove zobrazeni); ostatni podle x/y.
 */
public class GeoPositioned extends Renderer.Positioned {

	public GeoPositioned(Resource root, Renderer renderer, Renderable parent) {
		super(root, renderer, parent);
	}

	protected void transformLocation(Resource item, Point p) {
		String lon = Resource.replXifs(item.get("lon"), getBindingContext());
		String lat = Resource.replXifs(item.get("lat"), getBindingContext());
		Resource b = root.findResource("bounds");
		if (lon == null || lat == null || b == null) {
			return;
		}
		double west = Style.string2double(b.get("west")), east = Style.string2double(b.get("east"));
		double north = Style.string2double(b.get("north")), south = Style.string2double(b.get("south"));
		if (east != west && north != south) {
			// Adding 0.5 before the cast rounds. For example west 12, east 18, w 60 and lon 15
			// give x = (int)(0.5 + 60*3/6) = 30. y is measured downward from north.
			p.x = (int) (0.5 + renderer.loadMMUnit(root, "w") * (Style.string2double(lon) - west) / (east - west));
			p.y = (int) (0.5 + renderer.loadMMUnit(root, "h") * (north - Style.string2double(lat)) / (north - south));
		}
	}
}
