/*
 * Keeps the page's project list in one JSON file and replaces it atomically through a synced
 * temporary file. Saves are checked against the last read: read() records the file's text, and
 * save() refuses unless the file still holds that text, so a save based on a stale read fails
 * instead of overwriting newer data. One static lock serialises reads and saves across all
 * instances.
 */
package kg.oppa.scan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

final class ProjectStore {
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final Object LOCK = new Object();

    private final File target;
    private String lastRead;
    private boolean loaded;

    ProjectStore(File directory) {
        target = new File(directory, "oppa-projects-v1.json");
    }

    /**
     * A missing file yields an empty string; sizes under 2 or over MAX_BYTES fail, and so does
     * malformed UTF-8, since the strict decoder throws instead of replacing bad bytes.
     */
    private String snapshot() throws IOException {
        if (Files.notExists(target.toPath())) return "";
        long size = target.length();
        if (size < 2 || size > MAX_BYTES) throw new IOException("Invalid project file size");
        return StandardCharsets.UTF_8.newDecoder().decode(
                ByteBuffer.wrap(Files.readAllBytes(target.toPath()))).toString();
    }

    String read() throws IOException {
        synchronized (LOCK) {
            // loaded stays false if snapshot throws, so a failed read blocks saves until a later
            // read succeeds.
            loaded = false;
            lastRead = snapshot();
            loaded = true;
            return lastRead;
        }
    }

    boolean save(String value) throws IOException {
        synchronized (LOCK) {
            if (!loaded || value == null || !value.startsWith("[") || !value.endsWith("]")) return false;
            // E.g. a read of a missing file records "", and a later save goes ahead only if the
            // file is still missing.
            if (!Objects.equals(lastRead, snapshot())) return false;
            // Unchanged content counts as saved with nothing written.
            if (lastRead.equals(value)) return true;
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            if (data.length > MAX_BYTES) return false;
            File temporary = new File(target.getParentFile(), "oppa-projects-v1.tmp");
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(data);
                // Syncing before the move puts the data on disk before the rename replaces the
                // target.
                out.getFD().sync();
            }
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            lastRead = value;
            return true;
        }
    }
}
