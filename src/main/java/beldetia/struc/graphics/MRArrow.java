package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A reaction arrow from its tail to its head.
 */
public class MRArrow extends MPolyline {

    /**
     * Creates the arrow.
     */
    public MRArrow(MPoint tail, MPoint head) {
        // The tail becomes point 0 and the head point 1.
        super(new MPoint[] {tail, head});
    }
}
