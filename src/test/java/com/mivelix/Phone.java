package com.mivelix;

import static org.junit.Assert.assertTrue;

import gateway.MailGateway;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs an edition headless in MicroEmulator against the mail gateway stub, as a user would. */
public final class Phone {

    private static Phone last;
    public final LMain midlet;
    public final Path mail;
    private final int port;
    private HttpServer gateway;

    private Phone(LMain midlet, Path mail, int port, HttpServer gateway) {
        this.midlet = midlet;
        this.port = port;
        this.mail = mail;
        this.gateway = gateway;
    }

    /** Starts the stub on a free port with a copy of the shipped mail, then the edition of the JAD. */
    public static Phone start(String jad, String... replacedJadLines) throws Exception {
        // Shuts down the previous phone so that only one MIDlet and one gateway run, then pauses
        // for them to stop.
        if (last != null) {
            last.stopGateway();
            last.midlet.destroyApp(true);
            Thread.sleep(500);
        }
        // The request queue is a singleton that outlives a MIDlet in the same JVM. Clearing it
        // keeps an earlier test's request out of status() and out of the run.
        unnamed.RequestQueue.getInstance().current = null;
        unnamed.RequestQueue.getInstance().queue.removeAllElements();
        // A fresh copy on each start keeps the inbox files and confirmations that tests write out
        // of stubs/mail.
        Path mail = Files.createTempDirectory("mail");
        copy(Paths.get("stubs/mail"), mail);
        int port;
        // Port 0 picks a free port. The socket is closed so the gateway can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpServer gateway = MailGateway.start(port, mail);
        File props = File.createTempFile("edition", ".jad");
        try (FileWriter w = new FileWriter(props)) {
            for (String line : Files.readAllLines(Paths.get(jad))) {
                if (line.startsWith("baseurl:")) {
                    line = "baseurl: http://localhost:" + port + "/";
                }
                for (String replaced : replacedJadLines) {
                    // A replacement matches a line by its key up to and including the colon, and
                    // is applied after the baseurl rewrite, so it wins. A replacement without a
                    // colon has an empty key and replaces every line.
                    if (line.startsWith(replaced.substring(0, replaced.indexOf(':') + 1))) {
                        line = replaced;
                    }
                }
                w.write(line + "\n");
            }
        }
        // Only a JAD whose name starts with "full" runs FMain. Any other runs LMain.
        String cls = jad.startsWith("full") ? "com.mivelix.FMain" : "com.mivelix.LMain";
        unnamed.RequestQueue.delay = 2000L;
        Headless.main(new String[] {"--appclassloader", "system", cls, "--propertiesjad", props.getPath()});
        // FMain extends LMain, so both editions fit the field.
        Phone phone = new Phone((LMain) MIDletBridge.getCurrentMIDlet(), mail, port, gateway);
        phone.waitFor(() -> phone.midlet.controller != null);
        last = phone;
        return phone;
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            // Walk visits a directory before its contents, so the directory exists before its
            // files are copied.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }

    public void stopGateway() {
        gateway.stop(0);
    }

    public void startGateway() throws Exception {
        // Same port and mail folder, so the baseurl written into the JAD still reaches it.
        gateway = MailGateway.start(port, mail);
    }

    /** Ends the MIDlet as its Exit does and starts it again on the same record stores. */
    public void restart() throws Exception {
        midlet.controller.mailbox.stopLoader();
        midlet.destroyApp(true);
        midlet.startApp();
        waitFor(() -> midlet.controller != null);
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 polls of 50 ms give about 10 s. A timeout reports the current screen and the pending
        // log.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out, screen: " + current() + ", log: " + unnamed.Logger.handler.pending, condition.getAsBoolean());
    }

    public <T> T waitForScreen(Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Selects the command with the label on the current screen. */
    public void command(String label) throws Exception {
        // hasCommand throws while no screen is current, which counts as not ready yet.
        waitFor(() -> {
            try {
                return hasCommand(label);
            } catch (Exception e) {
                return false;
            }
        });
        Displayable d = current();
        // getCommands and getCommandListener are not public, so they are reached by reflection.
        // The listener is called directly with the command.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            // The first command with the label is taken.
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    public boolean hasCommand(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(current())) {
            if (((Command) c).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Presses and releases a key (a key code, or a game action such as Canvas.UP) on the current canvas. */
    public void key(int key) throws Exception {
        Canvas c = (Canvas) current();
        // Codes from KEY_NUM0 up are sent as they are. Smaller values are game actions, mapped to
        // this canvas's key code.
        int code = key >= Canvas.KEY_NUM0 ? key : c.getKeyCode(key);
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method m = Canvas.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(c, code);
        }
    }

    /** The progress label on top of the inbox. */
    public String status() {
        unnamed.ProgressState state = unnamed.RequestQueue.getInstance().current;
        return state == null || state.message == null ? "" : state.message;
    }

    public String file(String name) {
        try {
            Path p = mail.resolve(name);
            // A missing file reads as empty, so conditions can poll before the gateway writes it.
            return Files.exists(p) ? new String(Files.readAllBytes(p), "UTF-8") : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
