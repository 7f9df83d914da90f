package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

public final class PinVerifier extends TimerTask {
    private final ProgressScreen navigator;
    private final String pin;
    private final PinEntryForm session;

    public PinVerifier(final String pin, final PinEntryForm session, final ProgressScreen navigator) {
        this.pin = pin;
        this.session = session;
        this.navigator = navigator;
    }

    private boolean verifyPin() throws Exception {
        final CanvasUtil buffer = new CanvasUtil();
        final DataOutputStream out = new DataOutputStream(buffer);
        out.writeShort(2);
        // pin
        out.writeUTF(pin);
        // ident
        out.writeUTF(session.midlet.getIdent());
        out.writeBoolean(false);

        out.close();

        InputStream in = null;

        in = MessageFetcher.openWithRetry(2, session.midlet.baseUrl, session.midlet.fallbackUrl, "rc.do", buffer.toByteArray(), true, session.controller, false, navigator);

        if (in != null) {
            final byte result = (byte) (in.read() & 0xFF);

            if (result == 1) {
                return true;
            } else if (result == 2) {
                return false;
            }
        }

        throw new IOException("cr.sse"); // couldn't read result
    }

    public final void run() {
        boolean success = false;
        boolean error = false;

        try {
            navigator.setProgress(1, 4);
            success = verifyPin();
        } catch (Throwable t) {
            try {
                // retry
                success = verifyPin();
            } catch (Throwable ex) {
                error = true;
            }
        }

        navigator.setProgress(3, 4);
        if (!navigator.cancelled) {
            final BaseController next;
            final Displayable screen;

            if (success) {
                // save the pin
                try {
                    session.handler.setIdent(pin);
                    session.midlet.startFetch();
                    return;
                } catch (Throwable t) {
                    next = session.controller;
                    screen = session.controller.createError("Error saving PIN", t);
                }
            } else {
                next = session.controller;

                if (error) {
                    session.setHint("A Network Error occurred. Make sure that your phone is GPRS enabled, you can access the internet and you have a good wireless signal.");
                } else {
                    session.setHint("Invalid flurry PIN. Please make sure you typed the correct PIN.");
                }

                screen = session;
            }

            next.showScreen(screen);
        }
    }
}
