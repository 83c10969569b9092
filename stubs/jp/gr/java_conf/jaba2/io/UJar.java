// Stand-in for the jaba2 utility class of this name, which no registry serves: only what setup calls.
package jp.gr.java_conf.jaba2.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class UJar {

    /**
     * Unpacks every entry of the jar read from in, its manifest aside, under dir, making the
     * directories it needs.
     */
    public static void extract(InputStream in, File dir) throws IOException {
        JarInputStream jin = new JarInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            JarEntry entry;
            while ((entry = jin.getNextJarEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while ((n = jin.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            jin.close();
        }
    }
}
