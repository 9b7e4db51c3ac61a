/*
 * Immutable holder of one integer index, with no behavior of its own.
 */
package callbacks;

public final class IndexedAction {
    public final int index;

    public IndexedAction(final int index) {
        this.index = index;
    }
}
