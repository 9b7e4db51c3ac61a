package collections;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionHelpers {
    public static Set setOf(final Object... elements) {
        return new LinkedHashSet(Arrays.asList(elements));
    }
}
