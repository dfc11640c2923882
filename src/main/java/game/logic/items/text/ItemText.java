package game.logic.items.text;

import a.b.c.a.Balance;

/** Item names from the item table /item.dat (column 0 of the item's row). */
public class ItemText {

    /** "name×count". */
    public static String format(int itemId, int count) {
        return Balance.items().getString(itemId, 0) + "\u00d7" + count;
    }
}
