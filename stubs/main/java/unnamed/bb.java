/* Stand-in for a renamed helper: an intent's EXTRA_INTENT read with the typed getParcelableExtra of API 33. */
package unnamed;

import android.content.Intent;

public final class bb {
    private bb() {
    }

    public static Intent h(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
