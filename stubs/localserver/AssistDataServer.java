package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Local replacement for the GNSS assist-data servers (CEP satellite data and LLE long-term
 * ephemeris). api.getAccessTicketWatch takes the form field wsdid and answers a new ticket;
 * api.getAssistTextWatch and api.getLLETextWatch take wsdid and accessticket, refuse an unknown
 * ticket with 403, and answer the files of DIR as JSON: CEP from the files named cep_*, LLE from
 * the files named *.lle, each file's bytes as space-separated hex.
 */
final class AssistDataServer {

    private static final String TICKET = "/sngs/sv/api.getAccessTicketWatch";
    private static final String CEP = "/sngs/sv/api.getAssistTextWatch";
    private static final String LLE = "/sngs/sv/api.getLLETextWatch";

    private final File mDir;
    private final Set<String> mTickets = new HashSet<>();
    private final SecureRandom mRandom = new SecureRandom();

    AssistDataServer(File dir) {
        mDir = dir;
    }

    static boolean handles(String path) {
        return path.endsWith(TICKET) || path.endsWith(CEP) || path.endsWith(LLE);
    }

    synchronized LocalServers.Reply handle(String path, Map<String, String> form) throws IOException {
        if (form.get("wsdid") == null) {
            return LocalServers.Reply.text(400, "");
        }
        if (path.endsWith(TICKET)) {
            final byte[] bytes = new byte[16];
            mRandom.nextBytes(bytes);
            final String ticket = hex(bytes, "");
            mTickets.add(ticket);
            return LocalServers.Reply.text(200, ticket);
        }
        if (!mTickets.remove(form.get("accessticket"))) {
            return LocalServers.Reply.text(403, "");
        }
        try {
            return LocalServers.Reply.text(200, path.endsWith(CEP) ? files("cep_", false) : files(".lle", true));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String files(String match, boolean lle) throws IOException, JSONException {
        final JSONArray names = new JSONArray();
        final JSONArray contents = new JSONArray();
        final JSONArray lengths = new JSONArray();
        final JSONArray timestamps = new JSONArray();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final File[] files = mDir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                final String name = file.getName();
                if (lle ? !name.endsWith(match) : !name.startsWith(match)) {
                    continue;
                }
                final byte[] data = Files.readAllBytes(file.toPath());
                names.put(name);
                contents.put(hex(data, " "));
                lengths.put(data.length);
                timestamps.put(sdf.format(new Date(file.lastModified())));
            }
        }
        final JSONObject json = new JSONObject();
        json.put("filenames", names);
        json.put("filecontents", contents);
        if (lle) {
            json.put("filelengths", lengths);
            json.put("filetimestamps", timestamps);
        }
        return json.toString();
    }

    private static String hex(byte[] data, String separator) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
