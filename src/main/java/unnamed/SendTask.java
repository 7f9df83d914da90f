/*
 * Timer task that posts one payload through MessageFetcher.openWithRetry using a host and a
 * fallback host, and reports status to an optional listener. Two factories build it: a log task
 * whose payload is the int 1 followed by a UTF string, and a message task that carries an encoded
 * packet and a store. On failure a message payload goes into that store for a later send, so it
 * survives the failed attempt. Each task is meant to be scheduled on a timer, and run performs the
 * whole exchange.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.rms.RecordStoreFullException;

public final class SendTask extends TimerTask {
        
        private static final Logger log = Logger.create("HMS");
        private final String host;
        private final String fallbackHost;
        private final String path;
        public final byte[] payload;
        private final ProgressState listener;
        public final MessageStore store;
        /**
         * Label for status text, and compared by reference with the literal "Log" to tell log
         * tasks from message tasks; the private constructor receives only the factories' literals.
         */
        private final String kind;
        private final BaseController controller;

        
        private SendTask(final BaseController controller, final String host, final String fallbackHost, final String path, final byte[] payload, final MessageStore store, final ProgressState listener, final String kind) {
            this.controller = controller;
            this.host = host;
            this.fallbackHost = fallbackHost;
            this.path = path;
            this.payload = payload;
            this.store = store;
            this.listener = listener;
            this.kind = kind;
        }
        
        public static SendTask createLogTask(final String host, final String fallbackHost, final String path, final String entry, final ProgressState progressState) {
            // The payload is the int 1 followed by the entry in modified UTF-8; a write error is
            // logged and whatever bytes were written still form the payload.
            final CanvasUtil out = new CanvasUtil();
            final DataOutputStream out2 = new DataOutputStream(out);
            try {
                out2.writeInt(1);
                out2.writeUTF(entry);
                out2.close();
            }
            catch (Exception ex) {
                SendTask.log.write("GLS", ex, false);
            }
            // Log tasks carry no controller and no store.
            return new SendTask(null, host, fallbackHost, path, out.toByteArray(), null, progressState, "Log");
        }
        
        public static SendTask createMessageTask(final BaseController controller, final String host, final String fallbackHost, final String path, final byte[] packet, final MessageStore messageStore, final ProgressState state) {
            return new SendTask(controller, host, fallbackHost, path, packet, messageStore, state, "Message");
        }

        public final void run() {
            if (this.listener != null) {
                this.listener.setStatus("Sending " + this.kind + "...", 0);
            }
            // The boolean after the payload is true for message tasks and false for log tasks.
            final InputStream response = MessageFetcher.openWithRetry(3, this.host, this.fallbackHost, this.path, this.payload, this.kind != "Log", this.controller, false, ProgressScreen.getInstance());
            // A null stream is treated as a failed send.
            if (response == null) {
                if (this.listener != null) {
                    this.listener.finish("Send " + this.kind + " " + "Failed");
                }
                // failed messages are kept for a later retry; logs are dropped
                if (this.kind != "Log") {
                    if (this.store != null) {
                        try {
                            this.store.addMessage(this.payload);
                        }
                        catch (RecordStoreFullException ex) {
                            // When the store is full the message is lost and only a short entry is
                            // logged.
                            SendTask.log.logMessage("xF");
                        }
                    }
                    SendTask.log.logMessage("MSF");
                }
            }
            else if (this.listener != null) {
                // Success is reported only when a listener was supplied.
                this.listener.finish(String.valueOf(this.kind) + " " + "Sent");
            }
        }

}
