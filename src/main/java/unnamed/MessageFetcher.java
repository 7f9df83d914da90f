/*
 * Downloads mail over HTTP, trying a second host when the first fails and retrying on a timer.
 * Static helpers serialize a request body, post it, check the status code, read the whole reply
 * into memory and optionally let the controller wrap it when compression is on. As a TimerTask,
 * run() posts the device ident and message counts, parses the reply into frames, hands them to the
 * controller in batches and, when the server has more or the request failed, schedules a new task
 * on the same timer. receivedCount and totalCount travel from each task to the next, so progress
 * and the resume point carry over.
 */
package unnamed;

import com.mivelix.LMain;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class MessageFetcher
    extends TimerTask {

    public static final Logger logTag = Logger.create("HMP");

    private final BaseController app;
    private final Timer timer;
    private final String host;
    private final String fallbackHost;
    private final String path;
    private final ProgressState status;
    /**
     * Failed tries so far in this chain: 0 for a new chain and after every page that arrives;
     * retries stop once it reaches 3.
     */
    private final int attempt;
    /**
     * Messages delivered so far across the chain; sent to the server so it can continue after
     * them.
     */
    private int receivedCount;
    /**
     * Largest total the server has reported, used as the progress denominator.
     */
    private int totalCount;

    /**
     * Used by run() to build the follow-up task with the current counters.
     */
    private MessageFetcher(BaseController app, Timer timer, String host, String fallbackHost, String path, int attempt, final ProgressState status, final int receivedCount, final int totalCount) {
        this.app = app;
        this.attempt = attempt;
        this.timer = timer;
        this.host = host;
        this.fallbackHost = fallbackHost;
        this.path = path;
        this.status = status;
        this.receivedCount = receivedCount;
        this.totalCount = totalCount;
    }

    public MessageFetcher(BaseController app, Timer timer, String host, String fallbackHost, String path, final ProgressState status) {
        this(app, timer, host, fallbackHost, path, 0, status, 0, 0);
    }

    /**
     * If getResponseCode itself throws, rc stays -1 and is reported the same way as a bad status,
     * so callers see one IOException for both; only 200 and 204 pass.
     */
    private static final void checkResponseCode(HttpConnection conn) throws IOException {
        int rc = -1;
        try {
            rc = conn.getResponseCode();
        } catch (IOException e) {
            logTag.write("grcE", e, false);
        }
        if (rc != HttpConnection.HTTP_OK && rc != HttpConnection.HTTP_NO_CONTENT) {
            throw new IOException(new StringBuffer().append("BHRC=").append(rc).toString());
        }
    }

    /**
     * retries is the total number of tries, with a 2 second pause between tries but not after the
     * last; for example 2 gives try, pause, try, null. Because of the do-while, 0 or less still
     * makes one try.
     */
    public static InputStream openWithRetry(int retries, String host, String fallbackHost, String path, byte[] payload, boolean logFailure, BaseController app, boolean useCompression, ProgressScreen prog) {
        do {
            InputStream inputStream = openStream(host, fallbackHost, path, payload, logFailure, app, useCompression, prog);
            if (inputStream != null) {
                return inputStream;
            }
            retries--;
            if (retries > 0) {
                CanvasUtil.sleep(2000L);
            }
        } while (retries > 0);
        return null;
    }

    /**
     * The whole body is buffered into a byte array so the network stream and connection can be
     * closed in finally before the caller reads; any failure returns null, logged only when
     * logFailure is set.
     */
    private static InputStream openStream(String host, String fallbackHost, String path, byte[] payload, boolean logFailure, BaseController app, boolean useCompression, ProgressScreen prog) {
        InputStream baseStream = null;
        HttpConnection conn = null;
        try {
            conn = openConnection(host, fallbackHost, path, payload);
            baseStream = conn.openInputStream();
            // getLength gives -1 when the server sends no length; readBody then reads to end of
            // stream.
            int l = (int) conn.getLength();
            byte[] resp = readBody(baseStream, l, prog);
            InputStream resultStream = new ByteArrayInputStream(resp);
            // Wrapping is skipped when there is no controller, even with useCompression set.
            if (useCompression && app != null) {
                resultStream = app.wrapInput(resultStream);
            }
            return resultStream;
        } catch (Throwable t) {
            if (logFailure) {
                logTag.write("ism", t, false);
            }
            return null;
        } finally {
            closeStream(baseStream);
            closeConnection(conn);
        }
    }

    /**
     * Two levels of fallback: openConnectionWithFallback switches host when opening the connection
     * throws, and here a failure while sending the body or in the status check repeats the
     * exchange once against the fallback host.
     */
    private static HttpConnection openConnection(String host, String fallback, String path, byte[] payload) throws Exception {
        boolean hasPayload = payload != null && payload.length > 0;
        HttpConnection conn = openConnectionWithFallback(host, fallback, path, hasPayload);
        try {
            // The body must be written before checkResponseCode, since asking for the response
            // code sends the request and the connection then accepts no more output.
            if (hasPayload) {
                sendBody(payload, conn);
            }
            checkResponseCode(conn);
        } catch (Exception e) {
            // The failed connection is closed before a second one is opened.
            closeConnection(conn);
            if (fallback != null && fallback.length() > 0) {
                // Passing null as the fallback keeps the second exchange from falling back again.
                conn = openConnectionWithFallback(fallback, null, path, hasPayload);
                try {
                    if (hasPayload) {
                        sendBody(payload, conn);
                    }
                    checkResponseCode(conn);
                } catch (Exception e2) {
                    closeConnection(conn);
                    throw e2;
                }
            } else {
                throw e;
            }
        }
        return conn;
    }

    /**
     * Request headers are set before openOutputStream because HttpConnection accepts them only
     * while the connection is still being set up.
     */
    private static void sendBody(byte[] payload, HttpConnection conn) throws IOException {
        int len = payload == null ? 0 : payload.length;
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("Content-Length", Integer.toString(len));
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Pragma", "No-cache");
        // Callers here only pass a non-empty payload, but an empty one would send the headers with
        // length 0 and no body.
        if (len > 0) {
            OutputStream os = conn.openOutputStream();
            try {
                os.write(payload);
                os.flush();
            } finally {
                os.close();
            }
        }
    }

    /**
     * Only exceptions from connect itself trigger the switch to the fallback host; errors later in
     * the exchange are handled by openConnection.
     */
    private static HttpConnection openConnectionWithFallback(String host, String fallback, String path, boolean post) throws Exception {
        HttpConnection conn = null;
        try {
            conn = connect(host, path, post);
        } catch (Exception e) {
            if (fallback != null && fallback.length() > 0) {
                conn = connect(fallback, path, post);
            } else {
                throw e;
            }
        }
        return conn;
    }

    private static HttpConnection connect(String host, String path, boolean post) throws IOException {
        HttpConnection conn = null;
        // The URL is host and path joined with no separator, so any slash must already be in one
        // of them; a null host becomes the text "null".
        String url = new StringBuffer(String.valueOf(host)).append(path).toString();
        if (post) {
            // POST connections are opened read-write with timeout exceptions enabled so a body can
            // be written.
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        } else {
            conn = (HttpConnection) Connector.open(url);
        }
        // The User-Agent reports the device profile and configuration, defaulting to MIDP-1.0 and
        // CLDC-1.0 when the properties are missing or empty.
        String profiles = System.getProperty("microedition.profiles");
        if (profiles == null || profiles.length() == 0) {
            profiles = "MIDP-1.0";
        }
        String config = System.getProperty("microedition.configuration");
        if (config == null || config.length() == 0) {
            config = "CLDC-1.0";
        }
        conn.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
        conn.setRequestProperty("User-Agent", new StringBuffer().append("Profile/").append(profiles).append(" Configuration/").append(config).toString());
        return conn;
    }

    /**
     * Close errors are ignored because the data has already been read or the exchange has already
     * failed.
     */
    private static void closeStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    private static void closeConnection(HttpConnection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * One page of the download: build the request, read the reply, parse it, then decide in
     * finally whether to schedule a follow-up task.
     */
    public final void run() {
        boolean scheduleRetry = false;
        int nextAttempt = attempt + 1;
        try {
            // Only the first page of a chain shows this text; later pages keep the download count.
            if (receivedCount == 0) {
                status.setStatus("Checking Messages...", 0);
            }

            HttpConnection conn = null;
            InputStream inStream = null;
            byte[] responseBody = null;

            try {
                CanvasUtil buffer = new CanvasUtil();
                final DataOutputStream dos = new DataOutputStream(buffer);
                // Request layout: short version 2, UTF ident, compress flag, count already
                // received in this chain, then the handler's last-received value.
                dos.writeShort(2);
                dos.writeUTF(app.midlet.getIdent());
                dos.writeBoolean(app.midlet.compress);
                dos.writeInt(receivedCount);
                dos.writeInt(app.handler.getLastReceived());
                dos.close();

                conn = openConnection(host, fallbackHost, path, buffer.toByteArray());
                inStream = conn.openInputStream();
                int bodyLength = (int) conn.getLength();
                responseBody = readBody(inStream, bodyLength, ProgressScreen.getInstance());
            } catch (SecurityException e) {

                Alert a = new Alert("Error", "Network access needs to be enabled.  Please exit flurry and check the flurry security settings", null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                app.showAlert(a, app.getMenu());
                status.finish("Network Error");
            } catch (Throwable e) {
                // A non-null stream means the connection worked and reading failed; the handler's
                // last-received value is reset to 0 before the error goes to the outer catch.
                if (inStream != null) {
                    logTag.write("isNN", null, false);
                    try {
                        app.handler.setLastReceived(0);
                    } catch (Exception e2) {
                        logTag.logError("r.r0", e2);
                    }
                }
                throw e;
            } finally {
                closeStream(inStream);
                closeConnection(conn);
                // Asks the VM to reclaim the connection buffers before the reply is parsed.
                System.gc();
            }

            // An empty or missing body ends the chain without a retry.
            if (responseBody != null && responseBody.length > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(responseBody);
                // processMessages returns true when the server has more waiting, which schedules
                // the next page.
                scheduleRetry = processMessages(app.wrapInput(bais));
                // the next page is no retry: it starts its own count of attempts
                nextAttempt = 0;
            }
        } catch (Throwable t) {
            // Attempts 0 to 2 schedule a retry; the fourth failure, attempt 3, is logged with the
            // flag set and shows the configuration alert instead.
            try {
                status.finish("Network Error");
                logTag.write("dl", t, attempt == 3);
                if (attempt < 3) {
                    scheduleRetry = true;
                } else if (!scheduleRetry) {
                    Alert alert = new Alert("Error", "Network access needs to be configured.  Please contact your wireless provider and ask them to enable GPRS on your cell phone", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    app.showAlert(alert, app.getMenu());
                }
            } catch (Throwable e) {
                logTag.logError("r-t", e);
            }
        } finally {
            // A new task object is built because a TimerTask cannot be scheduled twice. Example:
            // attempt 2 fails, so attempt 3 runs 4 seconds later; if that fails too, nothing more
            // is scheduled. A page that arrives resets nextAttempt to 0, so long downloads are not
            // limited to four pages.
            if (scheduleRetry && nextAttempt <= 3) {
                MessageFetcher next = new MessageFetcher(app, timer, host, fallbackHost, path, nextAttempt, status, receivedCount, totalCount);
                timer.schedule(next, 4000L);
            }
        }
    }

    /**
     * With a known length the body is read into an exact array with progress reports; with an
     * unknown length it is read in 2048-byte chunks into a growing array.
     */
    private static byte[] readBody(InputStream in, int len, ProgressScreen progress) {
        byte[] result = null;
        try {
            // Declared lengths over 100,000,000 are rejected before any allocation.
            if (len > 100000000) {
                throw new IOException(new StringBuffer().append("len2L=").append(len).toString());
            }
            if (len > 0) {
                result = new byte[len];
                CanvasUtil.readFully(progress, in, result, 0, len);
            } else {
                result = new byte[2048];
                int pos = 0;
                byte[] buf = new byte[2048];
                int r;
                do {
                    r = in.read(buf);
                    if (r > 0) {
                        // The array grows only to exactly pos + r, so past the first 2048 bytes
                        // every further read copies the whole array.
                        if (pos + r > result.length) {
                            byte[] resized = new byte[pos + r];
                            System.arraycopy(result, 0, resized, 0, result.length);
                            result = resized;
                        }
                        System.arraycopy(buf, 0, result, pos, r);
                        pos += r;
                    }
                } while (r != -1);
            }
        } catch (Throwable t) {
            // Any failure, including the length check, leaves as the exception built by
            // ErrorBuilder.
            throw ErrorBuilder.newExceptionWithCause(logTag, "radfn", t);
        }
        return result;
    }

    /**
     * Reads the server's message list and delivers it; returns whether the server has more messages waiting.
     */
    private boolean processMessages(InputStream inStream) throws Throwable {
        boolean serverHasMoreMessages = false;
        boolean hasMessages;
        int downloadCount = 0;
        try {
            try {
                // The reply opens with two ints: the total the server has waiting and how many
                // messages follow in this reply.
                int totalAvailable = CanvasUtil.readInt(inStream);
                int downloadedCount = CanvasUtil.readInt(inStream);

                // Either count below 1 ends the chain with "No New Messages" and a last-received
                // value of 0.
                if (totalAvailable < 1 || downloadedCount < 1) {
                    status.finish("No New Messages");
                    hasMessages = false;
                } else {
                    // The total only grows, so a later page reporting a smaller remaining total
                    // does not shrink the progress denominator.
                    if (totalCount < totalAvailable) {
                        totalCount = totalAvailable;
                    }
                    updateProgress();

                    serverHasMoreMessages = totalAvailable > downloadedCount;
                    // More than 100 messages in one reply are treated as a broken stream.
                    if (downloadedCount > 100) {
                        throw new IOException(new StringBuffer().append("in#M=").append(downloadedCount).append(",tc=").append(totalAvailable).toString());
                    }
                    // Messages are handed over in batches of about 8 KB
                    do {
                        Vector frames = new Vector();

                        // Each frame may be at most 2252 bytes, as declared by its length prefix.
                        int limit = 2252;
                        int batchBytes = 0;
                        boolean continueLoop = true;
                        // A batch closes once it passes 8192 bytes; for example with frames of
                        // 2000 bytes, four make 8000, the fifth gives 10000, and those five are
                        // delivered together.
                        while (downloadedCount > 0 && continueLoop) {
                            TarArchive record = readFrame(inStream, limit);
                            frames.addElement(record);
                            batchBytes += record.content.length + record.header.length;
                            downloadedCount--;
                            if (batchBytes > 8192) {
                                continueLoop = false;
                            }
                        }
                        deliverMessages(app, frames);
                        // receivedCount grows after each delivered batch, so a retry after a later
                        // failure asks the server to continue after what was already delivered.
                        receivedCount += frames.size();
                        downloadCount += frames.size();
                        updateProgress();
                    } while (downloadedCount > 0);
                    // Only the last page finishes the status; otherwise the next task keeps
                    // updating it.
                    if (!serverHasMoreMessages) {
                        status.finish(new StringBuffer().append(totalCount).append(" New Messages").toString());
                    }
                    hasMessages = true;
                }
            } catch (Throwable e) {

                throw ErrorBuilder.newExceptionWithCause(logTag, "pc", e);
            }
        } catch (Throwable t) {
            // On any failure the handler records how many messages this page delivered before the
            // error, then the error is passed on to run().
            try {
                app.handler.setLastReceived(downloadCount);
            } catch (Exception e) {
                logTag.logError(new StringBuffer().append("pc.snm=").append(downloadCount).toString(), e);
            }
            throw t;
        }

        if (!hasMessages) {
            try {
                app.handler.setLastReceived(0);
            } catch (Exception e) {
                logTag.logError(new StringBuffer().append("pc.snm=").append(0).toString(), e);
            }
            return false;
        }
        try {
            // On success the handler records the number delivered by this page.
            app.handler.setLastReceived(downloadCount);
        } catch (Exception e) {
            logTag.logError(new StringBuffer().append("pc.snm=").append(downloadCount).toString(), e);
        }
        return serverHasMoreMessages;
    }

    private static void deliverMessages(BaseController controller, Vector messages) {
        controller.onMessagesReceived(messages);
    }

    /**
     * Each frame is an int length prefix followed by the data; a negative length or one above
     * limit is rejected before reading.
     */
    private static TarArchive readFrame(InputStream inStream, int limit) {
        try {
            int frameLen = 0;
            if ((frameLen = CanvasUtil.readInt(inStream)) < 0 || frameLen > limit) {
                throw new IOException(new StringBuffer().append("m2big=").append(frameLen).append(", max=").append(limit).toString());
            }
            return CanvasUtil.readFrame(inStream, frameLen);
        } catch (IOException e) {
            throw ErrorBuilder.newExceptionWithCause(logTag, "rm", e);
        }
    }

    private void updateProgress() {
        // Percentage from the chain counters; for example 3 of 12 gives 25, and a zero total gives
        // 0.
        int p = totalCount == 0 ? 0 : receivedCount * 100 / totalCount;
        status.setStatus(new StringBuffer().append("Downloading...").append(receivedCount).append("/").append(totalCount).toString(), p);
    }

    /**
     * Requests part of one message from gmm.do: int 2, int 1, ident, message id, compress flag,
     * offset and limit, with two tries; returns null when both fail or the body cannot be built.
     */
    public static InputStream requestMessages(LMain midlet, BaseController controller, boolean compress, MailMessage message, ProgressScreen prog, int offset, int limit) {
        try {
            CanvasUtil buffer = new CanvasUtil();
            final DataOutputStream dos = new DataOutputStream(buffer);
            dos.writeInt(2);
            dos.writeInt(1);

            dos.writeUTF(midlet.getIdent());
            dos.writeLong(message.id);
            dos.writeBoolean(compress);
            dos.writeInt(offset);
            dos.writeInt(limit);
            dos.close();

            return openWithRetry(2, midlet.baseUrl, midlet.fallbackUrl, "gmm.do", buffer.toByteArray(), true, controller, compress, prog);
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Requests one message from getMessage.do: short 2, ident, compress flag and message id; the
     * reply may hold up to 2048 bytes.
     */
    public static byte[] fetchMessageBytes(LMain midlet, BaseController controller, MailMessage message, ProgressScreen listener) {
        CanvasUtil buffer = new CanvasUtil();
        DataOutputStream dos = new DataOutputStream(buffer);
        try {
            dos.writeShort(2);
            dos.writeUTF(controller.midlet.getIdent());
            dos.writeBoolean(controller.midlet.compress);
            dos.writeLong(message.id);
            dos.close();
        } catch (IOException e) {
        }
        return postRequest(midlet, controller, listener, "getMessage.do", buffer.toByteArray(), midlet.compress, 2048);
    }

    /**
     * Makes three tries, then reads an int length and exactly that many bytes; a length that is
     * negative or above maxLen is rejected.
     */
    public static byte[] postRequest(LMain midlet, BaseController controller, ProgressScreen listener, String path, byte[] payload, boolean useCompression, int maxLen) {
        byte[] responseBytes = null;

        try {
            InputStream inStream = openWithRetry(3, midlet.baseUrl, midlet.fallbackUrl, path, payload, true, controller, useCompression, listener);
            int len = 0;
            if ((len = CanvasUtil.readInt(inStream)) < 0 || len > maxLen) {
                throw new IOException(new StringBuffer().append("m2big=").append(len).append(", max=").append(2048).toString());
            }
            responseBytes = new byte[len];
            CanvasUtil.readFully(ProgressScreen.getInstance(), inStream, responseBytes, 0, len);
        } catch (IOException e) {
            throw ErrorBuilder.newExceptionWithCause(logTag, "pdarmr", e);
        }

        return responseBytes;
    }
}
