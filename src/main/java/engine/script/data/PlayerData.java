/*
 * Tracks money, a count for each item id 0..54 and two quick slots. Capacity is measured in stacks
 * of 99: each item takes ceil(count/99) stacks, and the total across items may not exceed 20.
 * setItemCount enforces that limit by clamping, and canAfford checks it ahead of time. Ids out of
 * range are ignored by writers and read as 0, or -1 for quick slots.
 */
package engine.script.data;

/**
 * 玩家背包（游戏里的 playerData / potions / inventory 都是它）：金钱、物品 0..54 的数量、两个快捷栏。
 * 物品 99 个为一组，背包最多 20 组。
 */
public class PlayerData {
    private static final int ITEMS = 55, STACK = 99, MAX_STACKS = 20;

    private int money;
    private final int[] items = new int[ITEMS];
    /** 快捷栏：0 = '#' 键，1 = '*' 键；值为物品 id，-1 为空 */
    private final int[] quick = {-1, -1};

    public int getMoney() {
        return money;
    }

    public void setMoney(int m) {
        money = m < 0 ? 0 : m;
    }

    /** 加 n 个（n 为负则减少）；装不下的部分丢弃 */
    public void addItem(int itemId, int n) {
        if (valid(itemId)) {
            setItemCount(itemId, items[itemId] + n);
        }
    }

    /** 设置数量，限制在 0 与背包容量之间 */
    public void setItemCount(int itemId, int n) {
        if (!valid(itemId)) {
            return;
        }
        // This item's own stacks are added back because they are being replaced. Example: 20
        // stacks in use, 150 of this item (2 stacks) gives room (20-20+2)*99 = 198, so setting 300
        // stores 198.
        int room = (MAX_STACKS - stacks() + stacksOf(items[itemId])) * STACK;
        items[itemId] = n < 0 ? 0 : n > room ? room : n;
    }

    public int getItemCount(int itemId) {
        return valid(itemId) ? items[itemId] : 0;
    }

    /** 背包 bag 还能放下 n 个新物品吗（false = 格子已满） */
    public boolean canAfford(PlayerData bag, int n) {
        if (bag == null) {
            bag = this;
        }
        // n is counted as fresh stacks, with no topping up of a partly filled stack. Example: 19
        // stacks in use and n = 100 needs 2 stacks, 21 > 20, so the result is false.
        return n <= 0 || bag.stacks() + stacksOf(n) <= MAX_STACKS;
    }

    /** 把物品放到快捷栏 slot（itemId -1 = 清空） */
    public void setQuickSlot(int slot, int itemId) {
        if (slot == 0 || slot == 1) {
            quick[slot] = valid(itemId) ? itemId : -1;
        }
    }

    /** 快捷栏 slot 的物品在背包里的数量（0 = 空栏或已用完） */
    public int hasItem(int slot) {
        return slot == 0 || slot == 1 ? getItemCount(quick[slot]) : 0;
    }

    /** 快捷栏 slot 的物品 id（-1 = 空） */
    public int itemType(int slot) {
        return slot == 0 || slot == 1 ? quick[slot] : -1;
    }

    /** 用掉 n 个物品 itemId（物品 id，不是快捷栏序号） */
    public void consume(int itemId, int n) {
        if (valid(itemId)) {
            // Using more than is held leaves 0 rather than a negative count.
            items[itemId] = items[itemId] > n ? items[itemId] - n : 0;
        }
    }

    /** 新游戏：清空背包、金钱与快捷栏 */
    public void clear() {
        money = 0;
        for (int i = 0; i < ITEMS; i++) {
            items[i] = 0;
        }
        quick[0] = quick[1] = -1;
    }

    /** 已占用的组数 */
    private int stacks() {
        int s = 0;
        for (int i = 0; i < ITEMS; i++) {
            s += stacksOf(items[i]);
        }
        return s;
    }

    private static int stacksOf(int count) {
        // Ceiling division: 0 gives 0, 1 and 99 give 1, 100 gives 2.
        return (count + STACK - 1) / STACK;
    }

    private static boolean valid(int itemId) {
        return itemId >= 0 && itemId < ITEMS;
    }
}
