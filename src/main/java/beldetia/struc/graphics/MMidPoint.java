package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * The midpoint of a segment of a line: between its points pos and pos+1.
 */
public class MMidPoint extends MPoint {
    private MPolyline line;
    private int pos;

    /**
     * Creates the midpoint of segment <CODE>pos</CODE> of the line.
     */
    public MMidPoint(MPolyline line, int pos) {
        super(0, 0, 0);
        this.line = line;
        this.pos = pos;
    }

    /**
     * Returns the line the point is on.
     */
    public MPolyline getParentLine() {
        return line;
    }

    /**
     * Returns the index of the segment.
     */
    public int getPositionInPolyline() {
        return pos;
    }

    /**
     * Worked out on each call, so the point follows its line. pos must be from 0 to the point
     * count minus 2.
     */
    public DPoint3 getLocation() {
        DPoint3 a = line.getPoint(pos).getLocation();
        DPoint3 b = line.getPoint(pos + 1).getLocation();
        // Example: (0,0,0) and (4,2,0) give (2,1,0).
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /**
     * A midpoint that stays on its line when the line moves.
     */
    public static class Sticky extends MMidPoint {

        /**
         * Creates the sticky midpoint of segment <CODE>pos</CODE>.
         */
        public Sticky(MPolyline line, int pos) {
            // Adds no code of its own; only the type differs from MMidPoint.
            super(line, pos);
        }
    }
}
