package localserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local replacement for the watch serial server. It keeps its records in a CSV file, one watch a
 * line: module_id,serial,model_name_global,warranty_start_date,warranty_period.
 * /api/getSerial (form field module_id) answers the record as JSON, or 404;
 * /api/deletePersonalInfo removes the module's record from the file and answers 200.
 */
final class SerialServer {

    private static final String GET_SERIAL = "/api/getSerial";
    private static final String DELETE = "/api/deletePersonalInfo";

    private final File mCsv;

    SerialServer(File csv) {
        mCsv = csv;
    }

    static boolean handles(String path) {
        return path.endsWith(GET_SERIAL) || path.endsWith(DELETE);
    }

    synchronized LocalServers.Reply handle(String path, Map<String, String> form) throws IOException {
        final String moduleId = form.get("module_id");
        if (moduleId == null) {
            return LocalServers.Reply.text(400, "");
        }
        final List<String> lines = mCsv.isFile()
                ? Files.readAllLines(mCsv.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        if (path.endsWith(DELETE)) {
            lines.removeIf(line -> line.split(",", -1)[0].equals(moduleId));
            Files.write(mCsv.toPath(), lines, StandardCharsets.UTF_8);
            return LocalServers.Reply.text(200, "");
        }
        for (String line : lines) {
            final String[] f = line.split(",", -1);
            if (f.length >= 5 && f[0].equals(moduleId)) {
                try {
                    final JSONObject json = new JSONObject();
                    json.put("serial", f[1]);
                    json.put("model_name_global", f[2]);
                    json.put("warranty_start_date", f[3]);
                    json.put("warranty_period", f[4]);
                    return LocalServers.Reply.text(200, json.toString());
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        return LocalServers.Reply.text(404, "");
    }
}
