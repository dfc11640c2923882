package a.b.c.a;

import java.io.IOException;

import engine.data.table.model.DataTable;

/** Numbers of the item table /item.dat (a row per item id). */
public class Balance {

    private static DataTable items;

    /** The item table, read once. */
    public static DataTable items() {
        if (items == null) {
            try {
                items = new DataTable("/item.dat");
            } catch (IOException e) {
                items = DataTable.fromText("");
            }
        }
        return items;
    }

    /** Column col of item row item as an int (col 7: the hp/mp a supply restores). */
    public static int amountFor(int item, int col) {
        return items().getInt(item, col);
    }
}
