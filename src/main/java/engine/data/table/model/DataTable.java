package engine.data.table.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A comma separated text table (UTF-8). Blank lines and lines starting with '#'
 * are skipped; every other line is one row of fields.
 */
public class DataTable {

    private final Vector rows = new Vector();

    /** Reads the table from a resource such as "/monster.dat". */
    public DataTable(String path) throws IOException {
        InputStream in = DataTable.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            parse(new String(out.toByteArray(), "UTF-8"));
        } finally {
            in.close();
        }
    }

    private DataTable() {
    }

    /** A table made from text that is already in memory. */
    public static DataTable fromText(String text) {
        DataTable table = new DataTable();
        table.parse(text);
        return table;
    }

    private void parse(String text) {
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                String line = text.substring(start, i).trim();
                start = i + 1;
                if (line.length() > 0 && line.charAt(0) != '#') {
                    rows.addElement(split(line));
                }
            }
        }
    }

    private static String[] split(String line) {
        Vector fields = new Vector();
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ',') {
                fields.addElement(line.substring(start, i).trim());
                start = i + 1;
            }
        }
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    public int size() {
        return rows.size();
    }

    public int width(int row) {
        return row < 0 || row >= rows.size() ? 0 : ((String[]) rows.elementAt(row)).length;
    }

    /** The raw field, or "" when the row or column does not exist. */
    public String getString(int row, int col) {
        if (col < 0 || col >= width(row)) {
            return "";
        }
        return ((String[]) rows.elementAt(row))[col];
    }

    /** The field as an int, or 0 when it is absent or not a number. */
    public int getInt(int row, int col) {
        try {
            return Integer.parseInt(getString(row, col));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
