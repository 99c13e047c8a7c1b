/* Stand-in for a renamed standard-library helper: an array as a list, handed on to the JDK. */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class g2 {
    private g2() {
    }

    @SafeVarargs
    public static <T> List<T> L(T... array) {
        return Arrays.asList(array);
    }
}
