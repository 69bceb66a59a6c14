package beldetia.struc;

/**
 * A point in space.
 */
public class DPoint3 {
    /**
     * The coordinates.
     */
    public double x, y, z;

    /**
     * Creates the point.
     */
    public DPoint3(double x, double y, double z) {
        // The fields are public, so the point can be changed after creation.
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
