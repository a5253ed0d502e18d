package misc;

/**
 * A taxi's vehicle status word holds its car type in the bits above the lowest byte and its
 * state in the lowest byte: 0 free, 1 busy (on a call), 2 on a break.
 */
public class VehtypeMask {
    public static Integer parseState(int mask) {
        return mask & 0xFF;
    }
}
