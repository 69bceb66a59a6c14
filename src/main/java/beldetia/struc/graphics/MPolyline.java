package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A line through its points.
 */
public class MPolyline extends MObject {

    /**
     * Creates the line through the points.
     */
    public MPolyline(MPoint[] pts) {
        // The points are appended in the given order.
        for (int i = 0; i < pts.length; i++) {
            points.add(pts[i]);
        }
    }

    /**
     * Returns the points.
     */
    public MPoint[] getPoints() {
        // Returns a new array on each call.
        return (MPoint[]) points.toArray(new MPoint[points.size()]);
    }
}
