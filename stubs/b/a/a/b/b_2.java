// Stands in for an obfuscated stream helper (copies a whole stream): hands on to commons-io.
package b.a.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class b_2 {

    public static long a(InputStream in, OutputStream out) throws IOException {
        return IOUtils.copyLarge(in, out);
    }
}
