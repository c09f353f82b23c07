/*
 * Reads a whole stream into memory for project import, capping it at LIMIT bytes. Null, stalled or
 * empty input is refused with an IOException that carries a message.
 */
package kg.oppa.scan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ProjectFile {
    static final int LIMIT = 2 * 1024 * 1024;

    private ProjectFile() {
    }

    static byte[] read(InputStream input) throws IOException {
        if (input == null) throw new IOException("Нет доступа к файлу.");
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (count == 0) throw new IOException("Не удалось прочитать файл.");
            // Comparing count with the room left keeps the total at or under LIMIT; once 2 MiB is
            // stored, any further bytes fail.
            if (count > LIMIT - out.size()) throw new IOException("Выберите файл до 2 МБ.");
            out.write(buffer, 0, count);
        }
        if (out.size() == 0) throw new IOException("Файл пуст.");
        return out.toByteArray();
    }
}
