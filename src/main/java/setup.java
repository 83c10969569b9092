/*
 * Installs an application from resources bundled beside this class. main first reads
 * app.properties for the application and jar names, then an OS-specific properties file for the
 * command directory and install base directory. Command-line options can then override those
 * values, and unless -batch is given the user confirms them interactively. It then extracts
 * archive.jar into the install directory and writes launcher scripts for the detected system. The
 * static fields carry this configuration from step to step, so the order of loading, option
 * parsing and prompting decides which value wins.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import jp.gr.java_conf.jaba2.io.UFile;
import jp.gr.java_conf.jaba2.io.UJar;
import jp.gr.java_conf.jaba2.util.USystem;

public class setup {

    /**
     * Taken from the "name" property; it is both the install subdirectory name and the launcher
     * script's file name.
     */
    static String  name_;

    /**
     * Directory that receives the launcher scripts; set from "bindir", then possibly from -bindir:
     * or the interactive answer.
     */
    static String  binDirName_;

    /**
     * Destination of the archive extraction, which the scripts also point at.
     */
    static File    installDir_;

    static String  jarName_;

    static boolean isBatch_ = false;

    /**
     * Resolved lazily on first use by either property-URL method and then reused.
     */
    static Class setupClass;

    /**
     * Created on the first mkModel call and kept for later calls.
     */
    static BufferedReader reader_;

    /**
     * Turns the checked exception into an Error so callers need not declare it.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static URL getApplicationPropertyURL() {
        if (setupClass == null) {
            setupClass = classForName("setup");
        }
        return setupClass.getResource("app.properties");
    }

    /**
     * Maps the USystem.getSystemType codes 1, 2, 3 and -1 to a resource name; any other code
     * throws InternalError. A missing resource yields null, which main's openStream call then
     * rejects.
     */
    public static URL getSystemPropertyURL() {
        switch (USystem.getSystemType()) {
        case 1: // UNIX
            if (setupClass == null) {
                setupClass = classForName("setup");
            }
            return setupClass.getResource("unix.properties");

        case 2: // Windows
            if (setupClass == null) {
                setupClass = classForName("setup");
            }
            return setupClass.getResource("windows.properties");

        case 3: // Mac
            if (setupClass == null) {
                setupClass = classForName("setup");
            }
            return setupClass.getResource("mac.properties");

        case -1: // unknown system
            if (setupClass == null) {
                setupClass = classForName("setup");
            }
            return setupClass.getResource("unkonwn.properties");

        default:
            throw new InternalError();
        }
    }

    public static void main(String[] args) throws Exception {
        // フィールド値の設定
        Properties prop = new Properties();
        InputStream in = getApplicationPropertyURL().openStream();
        prop.load(in);
        in.close();
        name_ = prop.getProperty("name");
        jarName_ = prop.getProperty("jarname");
        // A fresh Properties object keeps application keys apart from system keys.
        prop = new Properties();
        in = getSystemPropertyURL().openStream();
        prop.load(in);
        in.close();
        binDirName_ = prop.getProperty("bindir");
        // For example, installbasedir /usr/local with name foo gives /usr/local/foo.
        installDir_ = new File(new File(prop.getProperty("installbasedir")), name_);
        // オプションの解析
        mkOption(args);
        // モデル生成
        if (!isBatch_) {
            // A false return means "no" and leaves the fields untouched, so the next call offers
            // the same defaults again.
            while (!mkModel())
                ;
        }
        // アーカイブの展開
        URL url = setup.class.getResource("archive.jar");
        System.out.println("Extract archives...");
        UJar.extract(url.openStream(), installDir_);
        // スクリプトの生成
        System.out.println("Generate script...");
        mkCommand(name_, new File(binDirName_), installDir_, jarName_);
        // 終了メッセージの出力
        System.out.println("Done.");
    }

    public static void mkCommand(String name, File dir, File installDir, String jarname)
            throws IOException {
        // Windows gets a .bat file plus a shell script for Cygwin. Mac and unknown systems call an
        // empty method, then write the Unix script, so every branch that returns produces at least
        // one script.
        switch (USystem.getSystemType()) {
        case 1: // UNIX
            mkUnixCommand(name, dir, installDir, jarname);
            break;

        case 2: // Windows
            mkWindowsCommand(name, dir, installDir, jarname);
            mkCygwinCommand(name, dir, installDir, jarname);
            break;

        case 3: // Mac
            mkMacCommand(name, dir, installDir, jarname);
            mkUnixCommand(name, dir, installDir, jarname);
            break;

        case -1: // unknown system
            mkUnknownCommand(name, dir, installDir, jarname);
            mkUnixCommand(name, dir, installDir, jarname);
            break;

        default:
            throw new InternalError();
        }
    }

    /**
     * Embeds the canonical jar path directly, and $* forwards all arguments.
     */
    public static void mkCygwinCommand(String name, File dir, File installDir, String jarname)
            throws IOException {
        StringBuffer stb = new StringBuffer();
        stb.append("#! /bin/sh\n");
        stb.append("\n");
        stb.append("java -jar \"");
        stb.append(new File(installDir, jarname).getCanonicalPath());
        stb.append("\" $*\n");
        File file = new File(dir, name);
        UFile.createFile(file, new String(stb));
        System.out.println("  script = " + file.getPath());
    }

    public static void mkMacCommand(String name, File dir, File installDir, String jarname) {}

    /**
     * Returns true after storing the confirmed values, returns false on "no", and exits on "exit"
     * or at end of input. Any other answer repeats the prompts, offering the values just entered
     * as the new defaults.
     */
    public static boolean mkModel() throws IOException {
        String bindir = binDirName_;
        // The canonical form is shown as the default the user can accept.
        String installdir = installDir_.getCanonicalPath();
        // One reader for the whole run, so that lines it has buffered are not lost.
        if (reader_ == null) {
            reader_ = new BufferedReader(new InputStreamReader(System.in));
        }
        BufferedReader reader = reader_;
        while (true) {
            System.out.print("Install directory [default: ");
            System.out.print(installdir);
            System.out.print("]: ");
            String str = reader.readLine();
            // An empty line keeps the default.
            if (!"".equals(str)) {
                installdir = str;
            }
            System.out.print("Command directory [default: ");
            System.out.print(bindir);
            System.out.print("]: ");
            str = reader.readLine();
            if (!"".equals(str)) {
                bindir = str;
            }
            System.out.println();
            System.out.println("[Configuration]");
            System.out.print("Install directory = ");
            System.out.println(installdir);
            System.out.print("Command directory = ");
            System.out.println(bindir);
            System.out.println();
            System.out.println("Type \"yes\" to install, \"no\" to re-enter, \"exit\" to exit");
            System.out.print("> ");
            str = reader.readLine();
            // At the end of input nothing more can be answered.
            if (str == null) {
                System.exit(1);
            }
            // Matched by prefix, so "yes please" installs, while "y" counts as none of the answers
            // and re-prompts.
            if (str.startsWith("yes")) {
                binDirName_ = bindir;
                installDir_ = new File(installdir);
                return true;
            } else if (str.startsWith("no")) {
                return false;
            } else if (str.startsWith("exit")) {
                System.exit(0);
            }
        }
    }

    /**
     * Unknown arguments are ignored, and a repeated option keeps its last value. The
     * -installbasedir: value becomes the install directory as given, without name_ appended, so
     * -installbasedir:/opt installs into /opt.
     */
    public static void mkOption(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String str = args[i];
            if ("-batch".equals(str)) {
                isBatch_ = true;
            } else if (str.startsWith("-bindir:")) {
                binDirName_ = str.substring("-bindir:".length());
            } else if (str.startsWith("-installbasedir:")) {
                installDir_ = new File(str.substring("-installbasedir:".length()));
            }
        }
    }

    public static void mkUnixCommand(String name, File dir, File installDir, String jarname)
            throws IOException {
        // The canonical install path goes into INSTALLDIR, and the jar is run relative to it.
        StringBuffer stb = new StringBuffer();
        stb.append("#! /bin/sh\n");
        stb.append("\n");
        stb.append("INSTALLDIR=\"");
        stb.append(installDir.getCanonicalPath());
        stb.append("\"\n");
        stb.append("\n");
        stb.append("java -jar \"$INSTALLDIR/");
        stb.append(jarname);
        stb.append("\" $*\n");
        File file = new File(dir, name);
        UFile.createFile(file, new String(stb));
        System.out.println("  script = " + file.getPath());
    }

    public static void mkUnknownCommand(String name, File dir, File installDir, String jarname) {}

    public static void mkWindowsCommand(String name, File dir, File installDir, String jarname)
            throws IOException {
        // Uses CRLF line endings and passes along only the first nine arguments.
        StringBuffer stb = new StringBuffer();
        stb.append("@echo off\r\n");
        stb.append("java -jar \"");
        stb.append(new File(installDir, jarname).getCanonicalPath());
        stb.append("\"");
        stb.append(" %1 %2 %3 %4 %5 %6 %7 %8 %9\r\n");
        File file = new File(dir, name + ".bat");
        UFile.createFile(file, new String(stb));
        System.out.println("  script = " + file.getPath());
    }
}
