import java.util.Vector;

// Word wrapping with the widths of ClassUtil's fonts.
public final class ClassUtil2 {
    public static String[] wrap(String text, int maxWidth, int style) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrapLine(text.substring(start, end), maxWidth, style, lines);
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static void wrapLine(String line, int maxWidth, int style, Vector lines) {
        while (ClassUtil.getFont(style).stringWidth(line) > maxWidth) {
            int cut = line.length();
            while (cut > 1 && ClassUtil.getFont(style).stringWidth(line.substring(0, cut)) > maxWidth) {
                int space = line.lastIndexOf(' ', cut - 1);
                cut = space > 0 ? space : cut - 1;
            }
            lines.addElement(line.substring(0, cut));
            line = line.substring(cut).trim();
        }
        lines.addElement(line);
    }
}
