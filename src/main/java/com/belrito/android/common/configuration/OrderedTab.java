/*
 * Pairs a tab name with a sort position and orders tabs by ascending position, so lower numbers
 * come first. Every new tab starts at position 100 until setPosition() changes it.
 */
package com.belrito.android.common.configuration;

public class OrderedTab implements Comparable<OrderedTab> {

    public static final String CONTACTS_TAB_NAME = "contacts";
    public static final String ROOMS_TAB_NAME    = "rooms";
    public static final String IM_TAB_NAME       = "im";
    public static final String CALL_TAB_NAME     = "call";
    public static final String HISTORY_TAB_NAME = "history";
    private String              name;
    private int                 position;

    public OrderedTab(String name) {
        position = 100;
        this.name = name;
    }

    @Override
    public int compareTo(OrderedTab another) {
        // Ties return 0 regardless of name, so tabs that share a position keep whatever relative
        // order the sort leaves them in.
        if (position < another.position) {
            return -1;
        } else if (position > another.position) {
            return 1;
        }
        return 0;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
