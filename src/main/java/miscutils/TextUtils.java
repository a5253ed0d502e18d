package miscutils;

public class TextUtils {
    /**
     * The colour as "#RRGGBB" (alpha left out), for HTML font tags.
     */
    public static String colorToHEXString(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
