package beldetia.struc;

/**
 * Marker of the stereo constants; it has no members.
 */
public interface StereoConstants {
}
