package beldetia.struc;

/**
 * A point of a document object.
 */
public class MPoint {
    private double x, y, z;

    /**
     * Creates a point at the given place.
     */
    public MPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns the place of the point.
     */
    public DPoint3 getLocation() {
        // A new DPoint3 on each call, so changing it does not move this point.
        return new DPoint3(x, y, z);
    }
}
