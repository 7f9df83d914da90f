/*
 * Builds unchecked exceptions whose message joins a logger tag, a text and an optional cause, and
 * logs that message before returning the exception.
 */
package unnamed;

public final class ErrorBuilder extends RuntimeException {

    private static final Logger logTag = Logger.create("ExAd");

    private ErrorBuilder(String msg) {
        super(msg);
    }

    public static ErrorBuilder newException(Logger logTag, String msg) {
        // With no cause, the message ends in a bare ": ".
        return newExceptionWithCause(logTag, msg, null);
    }

    public static ErrorBuilder newExceptionWithCause(Logger tag, String msg, Throwable cause) {
        return newLoggedException(tag, msg, cause, true);
    }

    public static ErrorBuilder newLoggedException(Logger tag, String msg, Throwable cause, boolean saveLog) {
        final StringBuffer sb = new StringBuffer();
        // Tag "Net" with msg "timeout" gives "Net.timeout: ", followed by the cause's toString()
        // when a cause is present.
        sb.append(tag == null ? "null" : tag.tag).append('.').append(msg).append(": ");
        if (cause != null) {
            sb.append(cause.toString());
        }

        final String fullMsg = sb.toString();
        // Written through this class's own logger, not the tag passed in.
        logTag.write(fullMsg, null, saveLog);
        return new ErrorBuilder(fullMsg);
    }
}
