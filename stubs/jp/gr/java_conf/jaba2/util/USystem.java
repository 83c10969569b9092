// Stand-in for the jaba2 utility class of this name, which no registry serves: only what setup calls.
package jp.gr.java_conf.jaba2.util;

public class USystem {

    /**
     * Returns the kind of system named by the os.name property: 1 for a UNIX, 2 for Windows,
     * 3 for Mac, -1 for any other.
     */
    public static int getSystemType() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            return 2;
        } else if (os.startsWith("mac")) {
            return 3;
        } else if (os.startsWith("linux") || os.startsWith("sunos") || os.startsWith("solaris")
                || os.endsWith("bsd") || os.startsWith("aix") || os.startsWith("hp-ux")) {
            return 1;
        }
        return -1;
    }
}
