package renretia.platform;

/**
 * A failure of a platform, with its kind and the platform it came from.
 */
public class PlatformException extends RuntimeException {

    public enum Type { INTERNAL_ERROR, PLATFORM_NOT_RESPONDING, INVALID_QUERY, INVALID_CONFIGURATION }

    private final Type type;
    /**
     * The platform is transient, so it is not serialized and getPlatform returns null after
     * deserialization.
     */
    private final transient Platform platform;

    public PlatformException(Type type, Platform platform, Throwable cause) {
        // The message is the type, followed by the cause's message when there is a cause, e.g.
        // "INVALID_QUERY: <cause message>".
        super(type + (cause != null ? ": " + cause.getMessage() : ""), cause);
        this.type = type;
        this.platform = platform;
    }

    public Type getType() {
        return type;
    }

    public Platform getPlatform() {
        return platform;
    }
}
