/*
 * Checks a PIN with the server on a timer thread and moves the UI on according to the answer. run
 * reports progress, calls verifyPin with one retry on any exception, and, unless the progress
 * screen was cancelled, either stores the PIN and starts fetching or returns to the form with a
 * hint that tells a network failure from a wrong PIN.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

public final class PinVerifier extends TimerTask {
    private final ProgressScreen progress;
    private final String pin;
    private final PinEntryForm form;

    public PinVerifier(final String pin, final PinEntryForm form, final ProgressScreen progress) {
        this.pin = pin;
        this.form = form;
        this.progress = progress;
    }

    private boolean verifyPin() throws Exception {
        final CanvasUtil buffer = new CanvasUtil();
        final DataOutputStream out = new DataOutputStream(buffer);
        // Request body: a short 2, the PIN and the ident as UTF strings, then false.
        out.writeShort(2);
        // pin
        out.writeUTF(pin);
        // ident
        out.writeUTF(form.midlet.getIdent());
        out.writeBoolean(false);

        out.close();

        InputStream in = null;

        in = MessageFetcher.openWithRetry(2, form.midlet.baseUrl, form.midlet.fallbackUrl, "rc.do", buffer.toByteArray(), true, form.controller, false, progress);

        if (in != null) {
            // A reply of 1 means valid and 2 invalid; any other byte, end of stream (-1 masks to
            // 255 and casts back to -1) or a null stream falls through to the exception.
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
            progress.setProgress(1, 4);
            success = verifyPin();
        } catch (Throwable t) {
            try {
                // retry
                success = verifyPin();
            } catch (Throwable ex) {
                // error is set only when both attempts throw; a clean reply of 2 leaves it false
                // and gives the wrong-PIN hint.
                error = true;
            }
        }

        progress.setProgress(3, 4);
        if (!progress.cancelled) {
            final BaseController next;
            final Displayable screen;

            if (success) {
                // save the pin
                try {
                    form.handler.setIdent(pin);
                    form.midlet.startFetch();
                    // Returning here skips showScreen, so this task shows no screen on success.
                    return;
                } catch (Throwable t) {
                    next = form.controller;
                    screen = form.controller.createError("Error saving PIN", t);
                }
            } else {
                next = form.controller;

                if (error) {
                    form.setHint("A Network Error occurred. Make sure that your phone is GPRS enabled, you can access the internet and you have a good wireless signal.");
                } else {
                    form.setHint("Invalid flurry PIN. Please make sure you typed the correct PIN.");
                }

                screen = form;
            }

            next.showScreen(screen);
        }
    }
}
