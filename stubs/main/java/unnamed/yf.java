/* Stand-in for a renamed standard-library helper: null-safe equals and one-element list, handed on to the JDK. */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class yf {
    private yf() {
    }

    public static boolean c(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static <T> List<T> y(T element) {
        return Collections.singletonList(element);
    }
}
