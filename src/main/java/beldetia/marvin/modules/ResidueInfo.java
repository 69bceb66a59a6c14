package beldetia.marvin.modules;

/**
 * PDB atom names of the amino acid residues.
 */
public class ResidueInfo {
    /**
     * Side chain atom names of the residue types 1..20, in the order of
     * the codes of {@link beldetia.struc.MolAtom#residueSymbolOf(int)}.
     */
    private static final String[] SIDE_CHAINS = {
        "CB", "CB CG CD NE CZ NH1 NH2", "CB CG OD1 ND2", "CB CG OD1 OD2",
        "CB SG", "CB CG CD OE1 NE2", "CB CG CD OE1 OE2", "",
        "CB CG ND1 CD2 CE1 NE2", "CB CG1 CG2 CD1", "CB CG CD1 CD2",
        "CB CG CD CE NZ", "CB CG SD CE", "CB CG CD1 CD2 CE1 CE2 CZ",
        "CB CG CD", "CB OG", "CB OG1 CG2",
        "CB CG CD1 CD2 NE1 CE2 CE3 CZ2 CZ3 CH2",
        "CB CG CD1 CD2 CE1 CE2 CZ OH", "CB CG1 CG2"
    };

    /**
     * Returns the PDB name of the atom with the 1-based id in the residue
     * (N, CA, C, O, then the side chain), null when unknown.
     */
    public static String getAtomName(int residueType, int residueAtomId) {
        if (residueType < 1 || residueType > SIDE_CHAINS.length) {
            return null;
        }
        // Ids 1 to 4 are the backbone N, CA, C and O, and id 5 is CB. Type 5, id 6 gives "SG".
        // split drops the trailing empty string, so type 8 has only ids 1 to 4.
        String[] names = ("N CA C O " + SIDE_CHAINS[residueType - 1]).split(" ");
        return residueAtomId >= 1 && residueAtomId <= names.length
               ? names[residueAtomId - 1] : null;
    }
}
