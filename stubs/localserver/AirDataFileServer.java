package localserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Local replacement for the air-data file servers: GET "/host/folder/file" answers the file
 * ROOT/host/folder/file, or 404. ROOT holds one folder per server host, e.g.
 * dst-staging.storage.example/leapsecond/leapsecond-version.txt.
 */
final class AirDataFileServer {

    private final File mRoot;

    AirDataFileServer(File root) {
        mRoot = root;
    }

    LocalServers.Reply handle(String path) throws IOException {
        final File file = new File(mRoot, path);
        // Only files inside the root are served.
        if (!file.getCanonicalPath().startsWith(mRoot.getCanonicalPath() + File.separator) || !file.isFile()) {
            return LocalServers.Reply.text(404, "");
        }
        return new LocalServers.Reply(200, Files.readAllBytes(file.toPath()));
    }
}
