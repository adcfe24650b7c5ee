/*
 * Backs an expandable menu: each top-level MenuItem is a group, and its sub menu items, if it has
 * any, are the children. Group rows show the title on a background that reflects the expanded
 * state. Child rows show the title in a color looked up in the display info by the child's section
 * id, so setDisplayItem must supply that map before any child is drawn. The adapter also answers
 * the pinned-header calls of PinnedHeaderListView.
 */
package com.galtevex.aircosmos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.model.MenuItem;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.ui.PinnedHeaderListView;

import java.util.List;
import java.util.Map;

public class MenuAdapter extends BaseExpandableListAdapter implements PinnedHeaderListView.PinnedHeaderAdapter {

    private Context              _ctx;
    private List<MenuItem>       _items;

    /**
     * Keyed by section id; each child's section id must be present, because getChildView reads the
     * color code from the entry without checking for it.
     */
    private Map<String, MenuItem> _displayInfo;

    /**
     * Creates a new MenuAdapter.
     * 
     * @param ctx Application or Activity Context.
     * @param items Menu items.
     */
    public MenuAdapter(Context ctx, List<MenuItem> items) {
        _ctx = ctx;
        _items = items;
    }

    /**
     * Sets the SubCategories display information.
     * 
     * @param displayInfo Custom display information (color, icons, etc.)
     * @return The current MenuAdapter for chaining calls.
     */
    public MenuAdapter setDisplayItem(Map<String, MenuItem> displayInfo) {
        _displayInfo = displayInfo;
        return this;
    }

    @Override
    public int getGroupCount() {
        return _items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups without a sub menu report zero children.
        return _items.get(groupPosition).hasSubMenu() ? _items.get(groupPosition).getChilds().size() : 0;
    }

    @Override
    public MenuItem getGroup(int groupPosition) {
        return _items.get(groupPosition);
    }

    @Override
    public MenuItem getChild(int groupPosition, int childPosition) {
        // Does not check hasSubMenu, so callers must stay within the range given by
        // getChildrenCount.
        return _items.get(groupPosition).getChilds().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which change if the list changes; that is why hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The layout's root must be a TextView, since the row is cast to one below.
            convertView = LayoutInflater.from(_ctx).inflate(R.layout.menu_group_item, null);
        }

        MenuItem item = getGroup(groupPosition);
        TextView menu = (TextView) convertView;
        menu.setText(item.getTitle());
        // The background is set on every bind, so a recycled row never keeps the expanded or
        // collapsed look of its previous group.
        menu.setBackgroundResource(isExpanded ? R.drawable.menu_bg_header_on : R.drawable.menu_bg_header_off);

        return menu;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(_ctx).inflate(R.layout.menu_item, null);
        }

        MenuItem item = getGroup(groupPosition).getChilds().get(childPosition);
        TextView menu = (TextView) convertView;
        menu.setText(item.getTitle());
        menu.setTextColor(Color.parseColor(_displayInfo.get(item.getSectionId()).getColorCode()));

        return menu;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Negative positions give state 0; any other position is logged and gives 1.
        int res = 0;
        if (position < 0) {
            res = 0;
        } else {
            Logger.l("position: " + position);
            res = 1;
        }
        return res;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView textView = (TextView) header;
        // The header text is "title " followed by the position, for example "title 3"; alpha is
        // not used.
        textView.setText("title " + position);
    }
}
