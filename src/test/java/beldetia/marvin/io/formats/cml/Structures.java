package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Test helpers: writing through open/convert/close, and small molecules.
 */
class Structures {

    static String write(MolExportModule module, String fmtopts, Molecule m) throws Exception {
        // The leading "" forces string concatenation. Open, convert and close run in that order.
        return "" + module.open(fmtopts) + module.convert(m) + module.close();
    }

    /**
     * A chain or ring of atoms in 2D, bonded with the given types.
     */
    static Molecule chain(int[] atnos, int[] types) {
        Molecule m = new Molecule();
        m.setDim(2);
        for (int i = 0; i < atnos.length; i++) {
            // Atoms are evenly spaced on a unit circle; with four atoms they sit at (1,0), (0,1),
            // (-1,0) and (0,-1), give or take rounding.
            double angle = 2 * Math.PI * i / atnos.length;
            m.add(new MolAtom(atnos[i], Math.cos(angle), Math.sin(angle), 0));
        }
        for (int i = 0; i < types.length; i++) {
            // Passing as many types as atoms also bonds the last atom to the first, closing a
            // ring.
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % atnos.length), types[i]));
        }
        return m;
    }
}
