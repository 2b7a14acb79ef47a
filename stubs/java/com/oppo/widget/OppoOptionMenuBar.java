/*
 * A bar of buttons built from an inflated menu. build() gives each visible item a button tagged
 * with its MenuItem, puts the first mMajorCount in the weighted major row and the rest in a hidden
 * panel, and adds the More button, which shows or hides that panel, only when the panel has
 * buttons. invalidateOptionMenuBar() copies each tagged item's title, icon and enabled state onto
 * its button. Clicking an item button hides the panel and calls the listener only for an enabled
 * item.
 */
package com.oppo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

/**
 * Stand-in for the phone vendor's option menu bar widget: one button per item of a
 * menu resource (text = the item's title, icon above it); the first major items sit
 * in the bar, the rest in a panel that the "More" button opens. Tapping an enabled
 * item calls the listener.
 */
public class OppoOptionMenuBar extends LinearLayout implements View.OnClickListener {

    public interface OnOptionsItemSelectedListener {
        boolean onOptionsItemSelected(OppoMenuItem item);
    }

    private final LinearLayout mMajorGroup;
    private final LinearLayout mMoreGroup;
    private final Button mMoreButton;
    private Menu mMenu;
    private int mMajorCount;
    private Drawable mMajorBackground;
    private boolean mMajorBackgroundSet;
    private OnOptionsItemSelectedListener mListener;

    public OppoOptionMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMoreGroup = new LinearLayout(context);
        mMoreGroup.setOrientation(VERTICAL);
        mMoreGroup.setVisibility(GONE);
        mMajorGroup = new LinearLayout(context);
        addView(mMoreGroup, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mMajorGroup, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mMoreButton = new Button(context);
        mMoreButton.setText("More");
        mMoreButton.setOnClickListener(this);
    }

    // every item gets a button in the bar
    public void setMenuItems(int menuRes) {
        setMenuItems(menuRes, Integer.MAX_VALUE, false);
    }

    public void setMenuItems(int menuRes, int majorCount, boolean animate) {
        mMenu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, mMenu);
        mMajorCount = majorCount;
        build();
    }

    public void setMajorOperationCount(int count) {
        mMajorCount = count;
        build();
    }

    public ViewGroup getMajorOperationsGroup() {
        return mMajorGroup;
    }

    public void setOnOptionsItemSelectedListener(OnOptionsItemSelectedListener listener) {
        mListener = listener;
    }

    public void setMenuItemIcon(int id, Drawable icon) {
        mMenu.findItem(id).setIcon(icon);
        invalidateOptionMenuBar();
    }

    public void setMenuItemEnabled(int id, boolean enabled) {
        mMenu.findItem(id).setEnabled(enabled);
        invalidateOptionMenuBar();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mMenu != null) {
            for (int i = 0; i < mMenu.size(); i++) {
                mMenu.getItem(i).setEnabled(enabled);
            }
            invalidateOptionMenuBar();
        }
    }

    public void setEnabled(boolean enabled, boolean animate) {
        setEnabled(enabled);
    }

    public void setMajorMenuItemBackground(Drawable background) {
        mMajorBackground = background;
        mMajorBackgroundSet = true;
        if (mMenu != null) {
            build();
        }
    }

    public void disableItemMoreAnimation() {
    }

    public void setMajorOperationMenuBarHeight(int height) {
        mMajorGroup.getLayoutParams().height = height;
        mMajorGroup.requestLayout();
    }

    public void setItemMoreIcon(Drawable icon) {
        mMoreButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    // shows each item's current title, icon and state on its button
    public void invalidateOptionMenuBar() {
        mMoreButton.setEnabled(isEnabled());
        for (ViewGroup group : new ViewGroup[] { mMajorGroup, mMoreGroup }) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = group.getChildAt(i);
                MenuItem item = (MenuItem) v.getTag();
                if (item != null) {
                    Button b = (Button) v;
                    b.setText(item.getTitle());
                    b.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
                    b.setEnabled(item.isEnabled());
                }
            }
        }
    }

    private void build() {
        mMajorGroup.removeAllViews();
        mMoreGroup.removeAllViews();
        mMoreGroup.setVisibility(GONE);
        int shown = 0;
        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            Button b = new Button(getContext());
            b.setTag(item);
            b.setOnClickListener(this);
            if (shown++ < mMajorCount) {
                if (mMajorBackgroundSet) {
                    b.setBackground(mMajorBackground);
                }
                mMajorGroup.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            } else {
                mMoreGroup.addView(b);
            }
        }
        if (mMoreGroup.getChildCount() > 0) {
            mMajorGroup.addView(mMoreButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        invalidateOptionMenuBar();
    }

    public void onClick(View v) {
        if (v == mMoreButton) {
            mMoreGroup.setVisibility(mMoreGroup.getVisibility() == VISIBLE ? GONE : VISIBLE);
            return;
        }
        mMoreGroup.setVisibility(GONE);
        MenuItem item = (MenuItem) v.getTag();
        if (item.isEnabled() && mListener != null) {
            mListener.onOptionsItemSelected(new OppoMenuItem(item));
        }
    }
}
