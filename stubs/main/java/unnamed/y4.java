/* Stand-in for a renamed standard-library helper: a copy of a collection as a list. */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class y4 {
    private y4() {
    }

    public static <T> List<T> n0(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }
}
