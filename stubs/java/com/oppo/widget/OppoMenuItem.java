package com.oppo.widget;

import android.view.MenuItem;

/**
 * Stand-in for the phone vendor's option menu bar item: the menu item a tap on
 * OppoOptionMenuBar hands to its listener.
 */
public class OppoMenuItem {
    private final MenuItem mItem;

    OppoMenuItem(MenuItem item) {
        mItem = item;
    }

    public int getItemId() {
        return mItem.getItemId();
    }
}
