/*
 * Holds one shared IndexedAction constant created with index 27.
 */
package decoder;

import callbacks.IndexedAction;

public interface DecoderConstants {
    IndexedAction DEFAULT_POOL = new IndexedAction(27);
}
