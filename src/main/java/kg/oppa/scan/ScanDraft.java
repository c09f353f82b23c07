/*
 * Keeps at most one pending scan per directory in a single checksummed binary file holding a
 * random id, a project key, 3 to 30 corner points and a fields string. create refuses while a
 * draft file exists, read parses and revalidates the file, update rewrites it only for a matching
 * id with changed fields, and remove deletes it only for a matching id. exists, create, read,
 * update and remove all synchronize on the class, and every write goes through commit, which
 * builds the bytes in memory and swaps them in by an atomic rename.
 */
package kg.oppa.scan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.zip.CRC32;

final class ScanDraft {
    private static final int MAGIC = 0x4F505301;
    private static final String FILE = "oppa-scan-v1.bin";
    final String id, project, fields; final int[][] points;
    /**
     * Every instance passes these checks, so read also rejects a file whose id is not 36 lowercase
     * hex digits or dashes, whose project fails validProject, whose fields exceed 1024 chars, or
     * whose points CaptureGuard.problem objects to.
     */
    private ScanDraft(String id, String project, int[][] points, String fields) throws IOException {
        if (!id.matches("[0-9a-f-]{36}") || !validProject(project) || fields.length() > 1024
                || CaptureGuard.problem(points, true) != null) throw new IOException("Invalid scan");
        this.id = id; this.project = project; this.points = points; this.fields = fields;
    }
    /**
     * Accepts only an empty string or exactly 32 lowercase hex digits; null is rejected.
     */
    static boolean validProject(String value) { return value != null && (value.isEmpty() || value.matches("[0-9a-f]{32}")); }
    static synchronized boolean exists(File dir) { return new File(dir, FILE).exists(); }
    static synchronized ScanDraft create(File dir, String project, int[][] points) throws IOException {
        // The existence check and the write happen under the same class lock, so two concurrent
        // create calls cannot both succeed.
        if (exists(dir)) throw new IOException("Pending scan");
        ScanDraft draft = new ScanDraft(UUID.randomUUID().toString(), project, points, "");
        draft.commit(dir);
        return draft;
    }
    static synchronized ScanDraft read(File dir) throws IOException {
        File file = new File(dir, FILE);
        if (Files.notExists(file.toPath())) return null;
        // The lower bound keeps bytes.length - 4 non-negative for the CRC below; the upper bound
        // caps how much is read into memory.
        if (file.length() < 12 || file.length() > 4096) throw new IOException("Invalid draft size");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The trailing four bytes hold the CRC of everything before them
        CRC32 crc = new CRC32(); crc.update(bytes, 0, bytes.length - 4);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IOException("Unknown draft");
            String id = in.readUTF(), project = in.readUTF();
            // Matches the single byte written by commit, so the count can be at most 255 before
            // the range check narrows it to 3..30.
            int count = in.readUnsignedByte();
            if (count < 3 || count > AnchorSurvey.LIMIT) throw new IOException("Invalid corner count");
            int[][] points = new int[count][2];
            for (int[] p : points) { p[0] = in.readInt(); p[1] = in.readInt(); }
            String fields = in.readUTF();
            // The stored CRC must match and no byte may follow it; a file that ends early fails
            // earlier, with an EOFException from the readers.
            if (in.readInt() != (int) crc.getValue() || in.read() != -1) throw new IOException("Invalid checksum");
            return new ScanDraft(id, project, points, fields);
        }
    }
    /**
     * Returns false when there is no draft, the id differs or fields is null, and true without
     * writing when the fields are unchanged.
     */
    static synchronized boolean update(File dir, String id, String fields) throws IOException {
        ScanDraft current = read(dir);
        if (current == null || !current.id.equals(id) || fields == null) return false;
        // Building a new instance reruns the constructor checks, so fields over 1024 chars throw
        // instead of being written.
        if (!current.fields.equals(fields)) new ScanDraft(id, current.project, current.points, fields).commit(dir);
        return true;
    }
    /**
     * A missing file counts as removed; a file that cannot be parsed is deleted only when the
     * caller passes the literal id "damaged", and otherwise the read error propagates.
     */
    static synchronized boolean remove(File dir, String id) throws IOException {
        File file = new File(dir, FILE);
        ScanDraft current;
        try { current = read(dir); }
        catch (IOException failed) {
            if (!"damaged".equals(id)) throw failed;
            return Files.deleteIfExists(file.toPath());
        }
        return current == null || (current.id.equals(id) && Files.deleteIfExists(file.toPath()));
    }
    /**
     * Layout: magic, id, project, one count byte, x and y ints per point, fields, then the CRC of
     * all preceding bytes.
     */
    private void commit(File dir) throws IOException {
        ByteArrayOutputStream memory = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(memory)) {
            out.writeInt(MAGIC); out.writeUTF(id); out.writeUTF(project);
            out.writeByte(points.length);
            for (int[] p : points) { out.writeInt(p[0]); out.writeInt(p[1]); }
            out.writeUTF(fields);
            // DataOutputStream writes straight through to memory, so memory already holds every
            // byte before the CRC at this point.
            CRC32 crc = new CRC32(); crc.update(memory.toByteArray());
            out.writeInt((int) crc.getValue());
        }
        // Write to a temporary file, then atomically replace the draft
        File temporary = new File(dir, FILE + ".tmp");
        try (FileOutputStream file = new FileOutputStream(temporary)) {
            // Syncing before the rename makes sure the renamed file never refers to contents that
            // were not yet on disk.
            memory.writeTo(file); file.getFD().sync();
        }
        // REPLACE_EXISTING lets update overwrite the current draft in one step.
        Files.move(temporary.toPath(), new File(dir, FILE).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
