/*
 * Stand-in for the vendor's mail gateway, which can't be had: a small HTTP server on this
 * machine that answers the paths the client calls (rc.do, getNewMessages.do, getMessage.do,
 * gmm.do, gi.do, sendMessage.do, sendLog.do) in the client's wire formats, from a folder of
 * plain mail files. Start: java stubs/gateway/MailGateway.java PORT MAILDIR
 *
 * MAILDIR/PIN/ is one account: inbox/N.txt its messages (header lines, a blank line, the body),
 * files/ their attachments, and the files the gateway writes: confirmed (how many messages the
 * phone has taken), sent (the messages sent) and log (the phone's logs).
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

public final class MailGateway {

    private static final int CONTENT_MAX = 2048;
    private static final int BATCH_MAX = 100;
    private static final Pattern ADDRESS = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final String[] TYPES = {"", "reply", "", "reply all", "new", "forward", "invite sender", "invitation"};

    private final Path dir;

    private MailGateway(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("mail gateway on port " + args[0] + ", mail in " + args[1]);
    }

    public static HttpServer start(int port, Path dir) throws IOException {
        MailGateway gateway = new MailGateway(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", gateway::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            String path = ex.getRequestURI().getPath().substring(1);
            String query = ex.getRequestURI().getQuery();
            String pn = query != null && query.startsWith("pn=") ? query.substring(3) : null;
            answer = answer(path, pn, in);
        } catch (Exception e) {
            e.printStackTrace();
            answer = null;
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            ex.getResponseBody().write(answer);
        }
        ex.close();
    }

    private byte[] answer(String path, String pn, DataInputStream in) throws IOException {
        if (path.equals("sendLog.do")) {
            in.readInt();
            Path account = dir.resolve(pn);
            append(Files.isDirectory(account) ? account.resolve("log") : dir.resolve("log"), in.readUTF() + "\n----\n");
            return new byte[0];
        }
        if (path.equals("sendMessage.do")) {
            return Files.isDirectory(dir.resolve(pn)) ? send(dir.resolve(pn), in) : null;
        }
        if (path.equals("gmm.do")) {
            in.readInt();
            in.readInt();
        } else {
            in.readShort();
        }
        if (path.equals("rc.do")) {
            return new byte[] {(byte) (isAccount(in.readUTF()) ? 1 : 2)};
        }
        String ident = in.readUTF();
        Path account = dir.resolve(ident);
        boolean known = isAccount(ident);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        boolean deflate;
        switch (path) {
            case "getNewMessages.do": {
                deflate = in.readBoolean();
                in.readInt();
                List<Mail> waiting = known ? waiting(account, in.readInt()) : new ArrayList<>();
                int n = Math.min(BATCH_MAX, waiting.size());
                out.writeInt(waiting.size());
                out.writeInt(n);
                for (Mail m : waiting.subList(0, n)) {
                    byte[] header = m.header();
                    byte[] content = m.content();
                    out.writeInt(4 + header.length + content.length);
                    out.writeShort(header.length);
                    out.write(header);
                    out.writeShort(content.length);
                    out.write(content);
                }
                break;
            }
            case "getMessage.do": {
                deflate = in.readBoolean();
                Mail m = known ? find(account, in.readLong()) : null;
                if (m == null) {
                    return null;
                }
                byte[] content = m.content();
                out.writeInt(content.length);
                out.write(content);
                break;
            }
            case "gmm.do": {
                Mail m = known ? find(account, in.readLong()) : null;
                deflate = in.readBoolean();
                if (m == null) {
                    return null;
                }
                int offset = in.readInt();
                int limit = in.readInt();
                byte[] body = m.body.getBytes(StandardCharsets.UTF_8);
                offset = Math.min(offset, body.length);
                int end = cut(body, Math.min(body.length, offset + limit));
                out.writeShort(end - offset);
                out.write(body, offset, end - offset);
                writeRecords(out, m.body, chars(body, offset), chars(body, end));
                break;
            }
            case "gi.do": {
                deflate = in.readBoolean();
                Mail m = known ? find(account, in.readLong()) : null;
                String name = in.readUTF();
                Path file = account.resolve("files").resolve(name);
                if (m == null || !m.attachments.contains(name) || !Files.exists(file)) {
                    return null;
                }
                byte[] image = Files.readAllBytes(file);
                out.writeInt(image.length);
                out.write(image);
                break;
            }
            default:
                return null;
        }
        byte[] answer = bytes.toByteArray();
        if (deflate) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
                z.write(answer);
            }
            answer = packed.toByteArray();
        }
        return answer;
    }

    private boolean isAccount(String pin) {
        return pin.matches("[A-Za-z0-9]{6}|[A-Za-z0-9]{10}") && Files.isDirectory(dir.resolve(pin).resolve("inbox"));
    }

    // Drops the messages the phone confirmed, then lists those still waiting.
    private List<Mail> waiting(Path account, int confirmed) throws IOException {
        Path file = account.resolve("confirmed");
        int taken = Files.exists(file) ? Integer.parseInt(Files.readString(file).trim()) : 0;
        List<Mail> all = inbox(account);
        taken = Math.min(all.size(), taken + confirmed);
        Files.writeString(file, Integer.toString(taken));
        return all.subList(taken, all.size());
    }

    private static List<Mail> inbox(Path account) throws IOException {
        List<Mail> mails = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(account.resolve("inbox"), "*.txt")) {
            for (Path f : files) {
                mails.add(new Mail(f));
            }
        }
        mails.sort(Comparator.comparingLong(m -> m.id));
        return mails;
    }

    private static Mail find(Path account, long id) throws IOException {
        for (Mail m : inbox(account)) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    // Decodes the packet of CanvasUtil.encodeMessage and appends the message to the sent file.
    private byte[] send(Path account, DataInputStream in) throws IOException {
        in.readShort();
        long id = in.readLong();
        int type = in.readByte();
        List<String> to = new ArrayList<>();
        for (int n = in.readShort(); n > 0; n--) {
            String address = in.readUTF();
            String name = in.readUTF();
            to.add(name.isEmpty() ? address : name + " <" + address + ">");
        }
        String subject = in.readUTF();
        String body = in.readUTF();
        Mail original = id > 0 ? find(account, id) : null;
        if (original != null && (type == 1 || type == 3 || type == 6)) {
            to.add(original.from);
            if (type == 3) {
                to.addAll(original.list("To"));
                to.addAll(original.list("Cc"));
            }
            if (type != 6) {
                subject = subject.isEmpty() ? "Re: " + original.subject : subject;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Type: ").append(type < TYPES.length ? TYPES[type] : Integer.toString(type)).append('\n');
        sb.append("To: ").append(String.join(", ", to)).append('\n');
        sb.append("Subject: ").append(subject).append('\n');
        if (original != null) {
            sb.append(type == 5 ? "Attached: " : "In-Reply-To: ").append(original.id).append(' ').append(original.subject).append('\n');
        }
        for (int n = in.readShort(); n > 0; n--) {
            sb.append("Attachment: ").append(in.readUTF()).append('\n');
        }
        sb.append('\n').append(body).append("\n----\n");
        append(account.resolve("sent"), sb.toString());
        return new byte[0];
    }

    private static void append(Path file, String text) throws IOException {
        Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // The largest cut at or below end that does not split a UTF-8 character.
    private static int cut(byte[] body, int end) {
        while (end < body.length && end > 0 && (body[end] & 0xC0) == 0x80) {
            end--;
        }
        return end;
    }

    private static int chars(byte[] body, int bytes) {
        return new String(body, 0, bytes, StandardCharsets.UTF_8).length();
    }

    // The e-mail addresses wholly inside the characters from..to: short length, short count, records.
    private static void writeRecords(DataOutputStream out, String body, int from, int to) throws IOException {
        List<int[]> found = new ArrayList<>();
        Matcher m = ADDRESS.matcher(body);
        while (m.find()) {
            if (m.start() >= from && m.end() <= to) {
                found.add(new int[] {m.start(), m.end() - m.start()});
            }
        }
        out.writeShort(2 + 7 * found.size());
        out.writeShort(found.size());
        for (int[] r : found) {
            out.writeByte(1);
            out.writeInt(r[0]);
            out.writeShort(r[1]);
        }
    }

    private static final class Mail {
        final long id;
        final Map<String, String> fields = new HashMap<>();
        final String from;
        final String subject;
        final String body;
        final List<String> attachments;

        Mail(Path file) throws IOException {
            String name = file.getFileName().toString();
            id = Long.parseLong(name.substring(0, name.indexOf('.')));
            String text = Files.readString(file, StandardCharsets.UTF_8);
            int split = text.indexOf("\n\n");
            for (String line : text.substring(0, split).split("\n")) {
                int colon = line.indexOf(':');
                fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            body = text.substring(split + 2).replace("\r", "");
            from = fields.getOrDefault("From", "");
            subject = fields.getOrDefault("Subject", "");
            attachments = list("Attachments");
        }

        List<String> list(String field) {
            List<String> items = new ArrayList<>();
            for (String item : fields.getOrDefault(field, "").split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
            return items;
        }

        // long id, long date, byte flags (2: can't be replied to, 4: sender invitable), address, name, subject
        byte[] header() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(id);
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                out.writeLong(format.parse(fields.get("Date")).getTime());
            } catch (java.text.ParseException e) {
                throw new IOException(e);
            }
            String flags = fields.getOrDefault("Flags", "");
            out.writeByte((flags.contains("news") ? 2 : 0) | (flags.contains("invitable") ? 4 : 0));
            int lt = from.indexOf('<');
            out.writeUTF(lt < 0 ? from : from.substring(lt + 1, from.indexOf('>')));
            out.writeUTF(lt < 0 ? "" : from.substring(0, lt).trim());
            out.writeUTF(subject);
            return bytes.toByteArray();
        }

        // to, cc, body, attachment names, address records; cut bodies fill exactly 2048 bytes
        byte[] content() throws IOException {
            byte[] all = body.getBytes(StandardCharsets.UTF_8);
            for (int end = cut(all, Math.min(all.length, CONTENT_MAX)); ; end = cut(all, end - 1)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(String.join("\n", list("To")));
                out.writeUTF(String.join("\n", list("Cc")));
                out.writeShort(end);
                out.write(all, 0, end);
                out.writeUTF(String.join("\n", attachments));
                writeRecords(out, body, 0, chars(all, end));
                if (out.size() <= CONTENT_MAX) {
                    return end == all.length ? bytes.toByteArray() : Arrays.copyOf(bytes.toByteArray(), CONTENT_MAX);
                }
            }
        }
    }
}
