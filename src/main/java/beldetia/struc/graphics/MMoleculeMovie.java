package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A molecule movie: its frames are molecules.
 */
public class MMoleculeMovie extends MObject {
    private Molecule[] frames;

    /**
     * Creates the movie of the frames.
     */
    public MMoleculeMovie(Molecule[] frames) {
        // The array is kept as given, so changing it changes the movie.
        this.frames = frames;
    }

    /**
     * Returns the number of frames.
     */
    public int getMoleculeCount() {
        return frames.length;
    }

    /**
     * Returns the i-th frame.
     */
    public Molecule getMolecule(int i) {
        return frames[i];
    }

    /**
     * Returns true when a frame holds the atom.
     */
    public boolean containsAtom(MolAtom a) {
        // Builds each frame's union until one frame holds the atom; with no frames the answer is
        // false.
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].getGraphUnion().indexOf(a) >= 0) {
                return true;
            }
        }
        return false;
    }
}
