package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * A point on the outline of a rectangle (a polyline of its four corners):
 * position 0-3 a corner, 4-7 the middle of the side from that corner.
 */
public class MRectanglePoint extends MPoint {
    private MPolyline rect;
    private int pos;

    /**
     * Creates the point at the position on the rectangle.
     */
    public MRectanglePoint(MPolyline rect, int pos) {
        super(0, 0, 0);
        this.rect = rect;
        this.pos = pos;
    }

    /**
     * Returns the rectangle the point is on.
     */
    public MPolyline getParentRect() {
        return rect;
    }

    /**
     * Returns the position on the rectangle.
     */
    public int getPositionInRect() {
        return pos;
    }

    public DPoint3 getLocation() {
        // Example with corners (0,0), (4,0), (4,2), (0,2): pos 5 gives (4,1), and pos 7 wraps to
        // corner 0, giving (0,1).
        DPoint3 a = rect.getPoint(pos % 4).getLocation();
        if (pos < 4) {
            return a;
        }
        // A negative pos gives a negative index.
        DPoint3 b = rect.getPoint((pos + 1) % 4).getLocation();
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /**
     * A point that stays on its rectangle when the rectangle moves.
     */
    public static class Sticky extends MRectanglePoint {

        /**
         * Creates the sticky point at the position on the rectangle.
         */
        public Sticky(MPolyline rect, int pos) {
            // Adds no code of its own; only the type differs from MRectanglePoint.
            super(rect, pos);
        }
    }
}
