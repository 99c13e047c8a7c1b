/* Stand-in for a renamed standard-library helper: the whitespace test, handed on to the JDK. */
package unnamed;

public final class ps {
    private ps() {
    }

    public static boolean p(char ch) {
        return Character.isWhitespace(ch);
    }
}
