/* Stand-in for Flutter's MethodCall: a method name and its arguments map, as the Dart side gave them. */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    private final Map<String, ?> arguments;

    public MethodCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
