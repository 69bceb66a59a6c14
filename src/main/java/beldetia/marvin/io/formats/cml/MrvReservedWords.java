package beldetia.marvin.io.formats.cml;

/**
 * Marker of the MRV export's reserved words; it has no members.
 */
public interface MrvReservedWords {
}
