/* Stand-in for a renamed standard-library helper: the empty list. */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class j9 {
    @SuppressWarnings("rawtypes")
    public static final List c = Collections.emptyList();

    private j9() {
    }
}
