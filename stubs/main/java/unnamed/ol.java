/* Stand-in for a renamed standard-library helper: a pair of a key and a value. */
package unnamed;

public final class ol {
    public final String first;
    public final Object second;

    public ol(String first, Object second) {
        this.first = first;
        this.second = second;
    }
}
