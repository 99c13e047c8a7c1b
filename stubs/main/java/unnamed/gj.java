/* Stand-in for a renamed standard-library helper: an ordered map of pairs, in insertion order. */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class gj {
    private gj() {
    }

    public static Map<String, Object> O(ol... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (ol pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
