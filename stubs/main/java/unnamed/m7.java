/* Stand-in for a renamed helper: the marker type of a synthetic constructor; it is never made. */
package unnamed;

public final class m7 {
    private m7() {
    }
}
