/*
 * Shows a menu as a plain list inside the frame. The constructor inflates the menu resource into a
 * MenuBuilder, backs a ListView with ItemAdapter over the builder's visible items, and forwards
 * taps to the listener. The MenuBuilder subclass calls notifyDataSetChanged whenever its items
 * change, which is how edits made through getMenu() reach the rows.
 */
package com.beltaria.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.airmonitor.R;

/**
 * The drawer's menu: one row per visible item of the menu resource named by the "menu" attribute.
 * Titles and enabled states set on getMenu()'s items show at once; tapping an enabled row hands
 * the item to the listener.
 */
public class NavigationView extends FrameLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final MenuBuilder menu;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created before the menu, so the anonymous MenuBuilder below can capture it.
        final ItemAdapter adapter = new ItemAdapter();
        menu = new MenuBuilder(context) {
            @Override
            public void onItemsChanged(boolean structureChanged) {
                super.onItemsChanged(structureChanged);
                adapter.notifyDataSetChanged();
            }
        };
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationView);
        // 0 means the attribute is absent; the menu then stays empty and the list has no rows.
        int menuRes = a.getResourceId(R.styleable.NavigationView_menu, 0);
        a.recycle();
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, menu);
        }

        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The listener's boolean result is not used here.
                    listener.onNavigationItemSelected(adapter.getItem(position));
                }
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Fills in a background only when the layout gave none.
        if (getBackground() == null) setBackgroundColor(Color.WHITE);
    }

    public Menu getMenu() {
        return menu;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts visible items only, so a position indexes getVisibleItems() and not the full
            // menu; hiding an item shifts every row after it.
            return menu == null ? 0 : menu.getVisibleItems().size();
        }

        @Override
        public MenuItemImpl getItem(int position) {
            return menu.getVisibleItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getItemId();
        }

        @Override
        public boolean isEnabled(int position) {
            // A row reported disabled is not clickable in the ListView, so its tap does not reach
            // the listener.
            return getItem(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because this adapter only ever creates TextViews.
            TextView tv = (TextView) convertView;
            if (tv == null) {
                tv = new TextView(parent.getContext());
                // 16 dp in pixels, for example 32 px at density 2; set only on new views, since
                // recycled ones already have it.
                int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
                tv.setPadding(pad, pad, pad, pad);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            MenuItem item = getItem(position);
            tv.setText(item.getTitle());
            // Re-chosen on every bind, so enabling or disabling an item changes its colour on the
            // next refresh.
            tv.setTextColor(getResources().getColor(item.isEnabled()
                    ? R.color.default_activity_text_color : R.color.default_activity_disable_text_color));
            return tv;
        }
    }
}
