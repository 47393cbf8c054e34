package unnamed;

import java.io.InputStream;

/**
 * String helpers that CLDC 1.1 lacks, and the resource opener the loaders share.
 * <p>
 * The string table (idioma.dat) is UTF-8 text with one string a line: line i (from 0) is
 * strings[i]. Lines end with '\n', and a '\r' before it is dropped. Within a line the two
 * characters backslash and 'n' stand for a line break, so a text of several lines fits on one
 * line of the file. Slots past the file's last line are empty strings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Splits the string table into count strings.
     *
     * @param data the file's bytes (null gives count empty strings)
     * @param count the number of slots; lines past it are ignored
     */
    public static String[] parseStrings(byte[] data, int count) {
        String[] strings = new String[count];
        int index = 0;
        if (data != null) {
            int start = 0;
            // A last line without '\n' is still read; lines past count are never decoded.
            while (index < count && start < data.length) {
                int end = start;
                while (end < data.length && data[end] != '\n') {
                    end++;
                }
                int len = end - start;
                // Only one '\r' right before the '\n' is dropped.
                if (len > 0 && data[start + len - 1] == '\r') {
                    len--;
                }
                // The escape is replaced after decoding, and "\\n" in source is the two characters
                // backslash and 'n'.
                strings[index++] = replace(decode(data, start, len), "\\n", "\n");
                // A '\n' at the very end leaves start at data.length, so it adds no extra empty
                // string: "a\nb\n" gives "a", "b", then empty slots.
                start = end + 1;
            }
        }
        while (index < count) {
            strings[index++] = "";
        }
        return strings;
    }

    private static String decode(byte[] data, int off, int len) {
        try {
            return new String(data, off, len, "UTF-8");
        } catch (Exception e) {
            // This runs only if the platform lacks UTF-8; the platform's default encoding is used
            // instead.
            return new String(data, off, len);
        }
    }

    /**
     * Replaces every occurrence of from in s with to (a null to counts as empty).
     *
     * @return the new string, or s itself when it is null or from does not occur
     */
    public static String replace(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        int at = s.indexOf(from);
        if (at < 0) {
            return s;
        }
        if (to == null) {
            to = "";
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        int start = 0;
        while (at >= 0) {
            sb.append(s.substring(start, at)).append(to);
            // The scan resumes after the replaced text, so matches never overlap and the inserted
            // text is not scanned: replace("aaa", "aa", "b") gives "ba".
            start = at + from.length();
            at = s.indexOf(from, start);
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /**
     * Opens a file of the MIDlet jar.
     *
     * @param path the file's path with its leading "/", e.g. "/1942.3gp"
     * @return the open stream, or null when the file is missing
     */
    public static InputStream openResource(String path) {
        try {
            // getResourceAsStream answers null for a missing file. The catch turns any exception
            // into the same null.
            return StringUtils.class.getResourceAsStream(path);
        } catch (Exception e) {
            return null;
        }
    }
}
