package beldetia.struc.sgroup;

/**
 * An S-group that can be shown contracted or expanded.
 */
public interface Expandable {

    /**
     * Returns true when the group is expanded.
     */
    boolean isExpanded();
}
