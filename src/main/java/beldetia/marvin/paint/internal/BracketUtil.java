package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

/**
 * Bracket geometry of S-groups.
 */
public class BracketUtil {
    private static final double MARGIN = 0.5;

    /**
     * Returns two bracket lines, <CODE>x1 y1 z1 x2 y2 z2</CODE>, left and
     * right of the box around the atoms of the S-group and of its child
     * S-groups, with a margin.
     */
    public static double[][] getBracketCoordsfromChildren(Sgroup sg) {
        // The box starts at the extremes, so the first atom sets it. With no atoms in the group or
        // its children, it keeps these values.
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE,
                        -Double.MAX_VALUE, -Double.MAX_VALUE};
        addToBox(sg, box);
        double x1 = box[0] - MARGIN;
        double x2 = box[2] + MARGIN;
        double y1 = box[1] - MARGIN;
        double y2 = box[3] + MARGIN;
        // Both lines are vertical, from y1 to y2 at z 0, one at the left edge and one at the
        // right.
        return new double[][] {{x1, y1, 0, x1, y2, 0}, {x2, y1, 0, x2, y2, 0}};
    }

    private static void addToBox(Sgroup sg, double[] box) {
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom a = sg.getAtom(i);
            box[0] = Math.min(box[0], a.getX());
            box[1] = Math.min(box[1], a.getY());
            box[2] = Math.max(box[2], a.getX());
            box[3] = Math.max(box[3], a.getY());
        }
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            // Child groups grow the same box, at any depth.
            addToBox(sg.getChildSgroup(i), box);
        }
    }
}
