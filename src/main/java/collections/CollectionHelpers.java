/*
 * Builds a Set that keeps argument order and drops repeats: setOf("a","b","a") gives [a, b].
 */
package collections;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionHelpers {
    @SafeVarargs
    public static <T> Set<T> setOf(final T... elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
