/*
 * Stand-in for a mail provider's POP3 and IMAP servers, which casiolib email.PopMailClient and
 * ImapMailClient reach at the host and port of the mail account row: a small local server that
 * serves the messages (*.eml files, RFC 822) of one mailbox folder to one user, read anew for
 * every session, so a file dropped into the folder is a new mail. Plain text connections only.
 *   POP3: USER, PASS, STAT, LIST, TOP n lines, RETR n, NOOP, QUIT
 *   IMAP: LOGIN, SELECT/EXAMINE INBOX, FETCH n (header fields), NOOP, LOGOUT
 * Run: java -cp <classes> localserver.MailServerStandIn <mailbox dir> <user> <password> [pop3 port=1110] [imap port=1143]
 */
package localserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MailServerStandIn {
    private final Path mMailbox;
    private final String mUser;
    private final String mPassword;
    private final ServerSocket mPop3;
    private final ServerSocket mImap;

    public MailServerStandIn(Path mailbox, String user, String password, int pop3Port, int imapPort) throws IOException {
        mMailbox = mailbox;
        mUser = user;
        mPassword = password;
        mPop3 = new ServerSocket(pop3Port, 50, InetAddress.getLoopbackAddress());
        mImap = new ServerSocket(imapPort, 50, InetAddress.getLoopbackAddress());
        accept(mPop3, true);
        accept(mImap, false);
    }

    public int getPop3Port() {
        return mPop3.getLocalPort();
    }

    public int getImapPort() {
        return mImap.getLocalPort();
    }

    public void close() throws IOException {
        mPop3.close();
        mImap.close();
    }

    private void accept(ServerSocket server, boolean pop3) {
        final Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    new Thread(() -> serve(socket, pop3)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket, boolean pop3) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(s.getOutputStream(), false, StandardCharsets.US_ASCII)) {
            if (pop3) {
                pop3(in, out);
            } else {
                imap(in, out);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The mailbox's messages, oldest first (by file name), each as its lines. */
    private List<List<String>> messages() throws IOException {
        final List<List<String>> messages = new ArrayList<>();
        try (Stream<Path> files = Files.list(mMailbox)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".eml")).sorted().collect(Collectors.toList())) {
                messages.add(Files.readAllLines(file, StandardCharsets.ISO_8859_1));
            }
        }
        return messages;
    }

    private static List<String> header(List<String> message) {
        final int end = message.indexOf("");
        return end < 0 ? message : message.subList(0, end);
    }

    private static int size(List<String> message) {
        int size = 0;
        for (String line : message) {
            size += line.length() + 2;
        }
        return size;
    }

    private static void send(PrintWriter out, String line) {
        out.print(line + "\r\n");
        out.flush();
    }

    private void pop3(BufferedReader in, PrintWriter out) throws IOException {
        send(out, "+OK POP3 stand-in ready");
        String user = null;
        List<List<String>> messages = null;
        String line;
        while ((line = in.readLine()) != null) {
            final String[] cmd = line.split(" ");
            final String verb = cmd[0].toUpperCase(Locale.US);
            if (verb.equals("QUIT")) {
                send(out, "+OK bye");
                return;
            } else if (verb.equals("USER") && cmd.length > 1) {
                user = cmd[1];
                send(out, "+OK user accepted, password please");
            } else if (verb.equals("PASS") && user != null) {
                if (user.equals(mUser) && line.substring(5).equals(mPassword)) {
                    messages = messages();
                    send(out, "+OK logged in");
                } else {
                    send(out, "-ERR authentication failed");
                }
            } else if (messages == null) {
                send(out, "-ERR not logged in");
            } else if (verb.equals("STAT")) {
                int total = 0;
                for (List<String> m : messages) {
                    total += size(m);
                }
                send(out, "+OK " + messages.size() + " " + total);
            } else if (verb.equals("LIST")) {
                send(out, "+OK " + messages.size() + " messages");
                for (int i = 0; i < messages.size(); i++) {
                    send(out, (i + 1) + " " + size(messages.get(i)));
                }
                send(out, ".");
            } else if ((verb.equals("TOP") && cmd.length > 2) || (verb.equals("RETR") && cmd.length > 1)) {
                final int n = parse(cmd[1]);
                if (n < 1 || n > messages.size()) {
                    send(out, "-ERR no such message");
                    continue;
                }
                final List<String> message = messages.get(n - 1);
                final List<String> header = header(message);
                final int bodyLines = verb.equals("TOP") ? parse(cmd[2]) : Integer.MAX_VALUE;
                send(out, "+OK");
                for (String h : header) {
                    send(out, h.startsWith(".") ? "." + h : h);
                }
                send(out, "");
                for (int i = header.size() + 1; i < message.size() && i - header.size() - 1 < bodyLines; i++) {
                    send(out, message.get(i).startsWith(".") ? "." + message.get(i) : message.get(i));
                }
                send(out, ".");
            } else if (verb.equals("NOOP")) {
                send(out, "+OK");
            } else {
                // DELE and RSET, which POP3 servers must support, end here and get -ERR, as do
                // UIDL and APOP.
                send(out, "-ERR unknown command");
            }
        }
    }

    private static final Pattern IMAP_LOGIN = Pattern.compile("(?i)LOGIN \"((?:[^\"\\\\]|\\\\.)*)\" \"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern IMAP_FETCH = Pattern.compile("(?i)FETCH (\\d+) \\((?:BODY\\.PEEK|BODY)\\[HEADER\\.FIELDS \\(([^)]*)\\)\\]\\)");

    private void imap(BufferedReader in, PrintWriter out) throws IOException {
        send(out, "* OK IMAP4rev1 stand-in ready");
        boolean loggedIn = false;
        List<List<String>> messages = null;
        String line;
        while ((line = in.readLine()) != null) {
            final int sp = line.indexOf(' ');
            if (sp < 0) {
                send(out, "* BAD missing command");
                continue;
            }
            final String tag = line.substring(0, sp);
            final String command = line.substring(sp + 1);
            final String verb = command.split(" ")[0].toUpperCase(Locale.US);
            if (verb.equals("LOGOUT")) {
                send(out, "* BYE logging out");
                send(out, tag + " OK LOGOUT completed");
                return;
            } else if (verb.equals("NOOP")) {
                send(out, tag + " OK NOOP completed");
            } else if (verb.equals("LOGIN")) {
                // Only a quoted user and password match, so the atoms and literals that IMAP also
                // allows here get NO.
                final Matcher m = IMAP_LOGIN.matcher(command);
                loggedIn = m.matches() && unquote(m.group(1)).equals(mUser) && unquote(m.group(2)).equals(mPassword);
                send(out, tag + (loggedIn ? " OK LOGIN completed" : " NO LOGIN failed"));
            } else if (!loggedIn) {
                send(out, tag + " NO not logged in");
            } else if ((verb.equals("SELECT") || verb.equals("EXAMINE")) && command.toUpperCase(Locale.US).endsWith(" INBOX")) {
                messages = messages();
                send(out, "* " + messages.size() + " EXISTS");
                send(out, "* 0 RECENT");
                send(out, "* FLAGS (\\Seen \\Answered \\Flagged \\Deleted \\Draft)");
                // No UIDVALIDITY, UIDNEXT or PERMANENTFLAGS responses are sent, which IMAP servers
                // send on SELECT.
                send(out, tag + " OK [READ-ONLY] " + verb + " completed");
            } else if (verb.equals("FETCH") && messages != null) {
                // Only one message number and one HEADER.FIELDS item match, so IMAP sequence sets,
                // ranges and other fetch items get BAD.
                final Matcher m = IMAP_FETCH.matcher(command);
                final int n = m.matches() ? parse(m.group(1)) : -1;
                if (n < 1 || n > messages.size()) {
                    send(out, tag + " BAD FETCH supports one message and HEADER.FIELDS only");
                    continue;
                }
                final List<String> wanted = List.of(m.group(2).toLowerCase(Locale.US).split(" "));
                final StringBuilder fields = new StringBuilder();
                boolean keep = false;
                for (String h : header(messages.get(n - 1))) {
                    if (!h.startsWith(" ") && !h.startsWith("\t")) {
                        final int colon = h.indexOf(':');
                        keep = colon > 0 && wanted.contains(h.substring(0, colon).toLowerCase(Locale.US));
                    }
                    if (keep) {
                        fields.append(h).append("\r\n");
                    }
                }
                fields.append("\r\n");
                out.print("* " + n + " FETCH (BODY[HEADER.FIELDS (" + m.group(2) + ")] {" + fields.length() + "}\r\n" + fields + ")\r\n");
                send(out, tag + " OK FETCH completed");
            } else {
                // CAPABILITY, which every IMAP server must answer, gets BAD here, as do UID,
                // SEARCH and STARTTLS.
                send(out, tag + " BAD unknown or unsupported command");
            }
        }
    }

    private static String unquote(String s) {
        return s.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void main(String[] args) throws IOException {
        final MailServerStandIn server = new MailServerStandIn(Paths.get(args[0]), args[1], args[2],
                args.length > 3 ? Integer.parseInt(args[3]) : 1110, args.length > 4 ? Integer.parseInt(args[4]) : 1143);
        System.out.println("MailServerStandIn pop3/" + server.getPop3Port() + " imap/" + server.getImapPort());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.close();
        }
    }
}
