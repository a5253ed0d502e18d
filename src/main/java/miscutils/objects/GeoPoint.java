package miscutils.objects;

/**
 * A point on the map (used only as a field type so far).
 */
public class GeoPoint {
}
