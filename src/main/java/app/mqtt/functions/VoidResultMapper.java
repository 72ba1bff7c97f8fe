package app.mqtt.functions;

/**
 * Maps a void result to {@code true}.
 */
public final class VoidResultMapper {

    /**
     * A Void value can only be null, so it is ignored; the result is always true.
     */
    public static Boolean toBoolean(final Void ignored) {

        return true;
    }
}
