package app.contacts.ui;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a multipart/form-data body of text fields: writeStart, one writePart per field, writeEnd.
 */
public class MultipartWriter {

    private static final String CRLF = "\r\n";

    public static void writeStart(DataOutputStream out, String boundary) throws IOException {
        write(out, "--" + boundary + CRLF);
    }

    /** notFirst: a part was already written, so this one is preceded by a boundary line. */
    public static void writePart(DataOutputStream out, String boundary, String name, String value, boolean notFirst) throws IOException {
        if (notFirst) {
            write(out, CRLF + "--" + boundary + CRLF);
        }
        write(out, "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
        write(out, "Content-Type: text/plain; charset=utf-8" + CRLF + CRLF);
        write(out, value);
    }

    public static void writeEnd(DataOutputStream out, String boundary) throws IOException {
        write(out, CRLF + "--" + boundary + "--" + CRLF);
        out.flush();
    }

    private static void write(DataOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
