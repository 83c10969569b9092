/*
 * Tests drive setup.main as a user would, swapping the os.name property, System.out and System.in
 * for each run and putting them back afterwards. Batch runs pass -batch with -bindir and
 * -installbasedir. The interactive run feeds answers one line at a time. Each test then checks the
 * printed text, the generated launch scripts and the extracted files under a fresh temporary
 * directory. setup's static isBatch_ and reader_ are reset before every call to main, so runs can
 * follow each other in one JVM.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class setupTest {

    /**
     * JUnit gives each test its own empty directory, so the install and bin directories never
     * clash between tests.
     */
    @TempDir
    File tmp;

    /** Runs setup.main as a user starts it on the named system and returns what it printed. */
    static String run(String osName, InputStream in, String... args) throws Exception {
        String os = System.getProperty("os.name");
        PrintStream out = System.out;
        InputStream stdin = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // These statics outlive a call to main, so a value left by an earlier test would otherwise
        // carry into this run.
        setup.isBatch_ = false;
        setup.reader_ = null;
        System.setProperty("os.name", osName);
        // Autoflush makes sure everything printed is in the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        System.setIn(in);
        // The finally block restores the real system name and streams even when main throws, so
        // later tests are not affected.
        try {
            setup.main(args);
        } finally {
            System.setProperty("os.name", os);
            System.setOut(out);
            System.setIn(stdin);
        }
        return buffer.toString();
    }

    static String batch(String osName, File bin, File install) throws Exception {
        return run(osName, System.in, "-batch", "-bindir:" + bin, "-installbasedir:" + install);
    }

    /** Gives one line for each read, as a terminal does. */
    static InputStream terminal(final String... lines) {
        return new InputStream() {
            int next = 0;

            // Reading one byte at a time is refused, so only buffered reads of whole lines are
            // supported.
            public int read() {
                throw new UnsupportedOperationException();
            }

            // Each call returns one whole line and its newline, whatever len is. For example,
            // {"yes"} gives the 4 bytes "yes\n" first and -1 after that.
            public int read(byte[] b, int off, int len) {
                if (next == lines.length) {
                    return -1;
                }
                byte[] line = (lines[next++] + "\n").getBytes();
                System.arraycopy(line, 0, b, off, line.length);
                return line.length;
            }
        };
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Collects capture group 1 of every match, in the order the matches appear in the output.
     */
    static List<String> found(String regex, String output) {
        List<String> values = new ArrayList<String>();
        Matcher matcher = Pattern.compile(regex).matcher(output);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    static String unixScript(File install) throws Exception {
        return "#! /bin/sh\n\nINSTALLDIR=\"" + install.getCanonicalPath()
                + "\"\n\njava -jar \"$INSTALLDIR/app.jar\" $*\n";
    }

    @Test
    void batchInstallOnUnix() throws Exception {
        File bin = new File(tmp, "bin");
        File install = new File(tmp, "install");
        String output = batch("Linux", bin, install);
        assertTrue(new File(install, "README.txt").isFile());
        assertEquals(unixScript(install), read(new File(bin, "app")));
        // The expected text uses the platform line separator because setup prints each message as
        // a line.
        String n = System.lineSeparator();
        assertEquals("Extract archives..." + n + "Generate script..." + n + "  script = "
                + new File(bin, "app").getPath() + n + "Done." + n, output);
    }

    @Test
    void windowsGetsBatchFileAndCygwinScript() throws Exception {
        File bin = new File(tmp, "bin");
        // The space in the directory name checks that the jar path is quoted in both scripts.
        File install = new File(tmp, "install dir");
        batch("Windows 10", bin, install);
        String jar = new File(install, "app.jar").getCanonicalPath();
        assertEquals("@echo off\r\njava -jar \"" + jar + "\" %1 %2 %3 %4 %5 %6 %7 %8 %9\r\n",
                read(new File(bin, "app.bat")));
        assertEquals("#! /bin/sh\n\njava -jar \"" + jar + "\" $*\n", read(new File(bin, "app")));
    }

    @Test
    void macAndUnknownSystemsGetUnixScript() throws Exception {
        // "Plan 9" matches no known system family, so it tests the fallback to the Unix script.
        String[] systems = {"Mac OS X", "Plan 9"};
        for (int i = 0; i < systems.length; i++) {
            File bin = new File(tmp, "bin" + i);
            File install = new File(tmp, "install" + i);
            batch(systems[i], bin, install);
            assertEquals(unixScript(install), read(new File(bin, "app")), systems[i]);
            assertFalse(new File(bin, "app.bat").exists(), systems[i]);
        }
    }

    @Test
    void interactiveInstallAsksAgainUntilYes() throws Exception {
        String first = new File(tmp, "first").getPath();
        String firstBin = new File(tmp, "firstbin").getPath();
        File install = new File(tmp, "install");
        File bin = new File(tmp, "bin");
        // Answer order: the first install and bin paths, then "maybe", two empty lines that keep
        // the typed values, then "no", then the final paths and "yes".
        String output = run("Linux", terminal(first, firstBin, "maybe", "", "", "no",
                install.getPath(), bin.getPath(), "yes"));
        String fromFile = new File("/usr/local/lib/app").getCanonicalPath();
        // "maybe" asks again with the values just typed; "no" starts again from the former ones.
        assertEquals(Arrays.asList(fromFile, first, fromFile),
                found("Install directory \\[default: (.*?)\\]", output));
        // An empty line keeps the shown default.
        assertEquals(Arrays.asList(first, first, install.getPath()),
                found("Install directory = (.*)", output));
        assertEquals(unixScript(install), read(new File(bin, "app")));
        assertTrue(new File(install, "README.txt").isFile());
        // The rejected directories must not exist, showing that nothing is written before the
        // answer "yes".
        assertFalse(new File(first).exists() || new File(firstBin).exists());
    }
}
