package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A point at the weighted centre of atoms.
 */
public class MAtomSetPoint extends MPoint {
    private MolAtom[] atoms;
    private double[] weights;

    /**
     * Creates the point; null weights weigh the atoms alike.
     */
    public MAtomSetPoint(MolAtom[] atoms, double[] weights) {
        super(0, 0, 0);
        this.atoms = atoms;
        this.weights = weights;
    }

    /**
     * Returns the atoms.
     */
    public MolAtom[] getAtoms() {
        return atoms;
    }

    /**
     * Returns the weights, or null.
     */
    public double[] getWeights() {
        return weights;
    }

    /**
     * Worked out on each call from the atoms' present places, so the point follows the atoms; the
     * coordinates given to super are not used here.
     */
    public DPoint3 getLocation() {
        DPoint3 p = new DPoint3(0, 0, 0);
        double sum = 0;
        for (int i = 0; i < atoms.length; i++) {
            // The weights array must be at least as long as the atoms array. Example: x 0 and 3
            // with weights 1 and 2 give x = 6/3 = 2.
            double w = weights == null ? 1 : weights[i];
            p.x += w * atoms[i].getX();
            p.y += w * atoms[i].getY();
            p.z += w * atoms[i].getZ();
            sum += w;
        }
        // With no atoms, or with weights that sum to 0, this double division gives NaN or
        // Infinity.
        p.x /= sum;
        p.y /= sum;
        p.z /= sum;
        return p;
    }
}
