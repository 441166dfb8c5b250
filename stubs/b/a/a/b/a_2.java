// Stands in for an obfuscated file helper (makes sure a folder exists): hands on to commons-io.
package b.a.a.b;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class a_2 {

    public static void b(File dir) throws IOException {
        FileUtils.forceMkdir(dir);
    }
}
