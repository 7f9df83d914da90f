package unnamed;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflates a response that the server deflated on the request of the full edition.
 */
public final class StreamWrapper extends InflaterInputStream {

    public StreamWrapper(InputStream in) {
        super(in);
    }
}
