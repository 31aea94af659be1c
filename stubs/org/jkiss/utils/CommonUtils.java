// Stand-in for the host's common null-safe helpers.
package org.jkiss.utils;

import java.util.Collection;
import java.util.List;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static <T> Collection<T> safeCollection(Collection<T> collection) {
        return collection == null ? List.of() : collection;
    }

    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }
}
