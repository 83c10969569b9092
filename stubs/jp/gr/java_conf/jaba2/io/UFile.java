// Stand-in for the jaba2 utility class of this name, which no registry serves: only what setup calls.
package jp.gr.java_conf.jaba2.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class UFile {

    /**
     * Writes text into file, making its missing parent directories and replacing a file that
     * is there.
     */
    public static void createFile(File file, String text) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Writer writer = new FileWriter(file);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }
}
