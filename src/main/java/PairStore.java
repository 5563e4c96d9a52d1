import java.util.Vector;

/**
 * The most-recently-used cache of battle effect markup: key and markup strings in pairs, oldest
 * first, at most 40 elements (20 pairs). RecordParser adds, refreshes and evicts the pairs.
 */
public final class PairStore {

    /**
     * 40 is only the initial capacity; Vector grows past it, so the size limit is not kept here.
     */
    public static Vector pairs = new Vector(40);
}
