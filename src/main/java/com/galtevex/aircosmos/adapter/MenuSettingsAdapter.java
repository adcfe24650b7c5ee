/*
 * Backs an expandable settings menu in which each sub menu item has a checkbox that records
 * whether its section is a home section. Groups and children are built as in a plain menu, with
 * child text colored from the display info map. Each child also shows and edits the shared
 * homeSections set: checking adds the section id and unchecking removes it. Tapping the text
 * toggles the checkbox beside it through the same change listener. getHomeSections hands back that
 * same set, so callers see every edit.
 */
package com.galtevex.aircosmos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.model.MenuItem;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.ui.PinnedHeaderListView;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MenuSettingsAdapter extends BaseExpandableListAdapter implements PinnedHeaderListView.PinnedHeaderAdapter,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private Context              _ctx;
    private List<MenuItem>       _items;
    /**
     * The caller's set, changed in place by onCheckedChanged; it gives the starting checked state
     * and also holds the result.
     */
    private Set<String>          _homeSections;

    /**
     * Keyed by section id; each child's section id must be present, because getChildView reads its
     * color code without checking for it.
     */
    private Map<String, MenuItem> _displayInfo;

    /**
     * Creates a new MenuSettingsAdapter.
     * 
     * @param ctx Application or Activity Context.
     * @param items Menu items.
     * @param homeSections Home sections to keep track of all the changes in the UI.
     */
    public MenuSettingsAdapter(Context ctx, List<MenuItem> items, Set<String> homeSections) {
        _ctx = ctx;
        _items = items;
        _homeSections = homeSections;
    }

    /**
     * Sets the SubCategories display information.
     * 
     * @param displayInfo Custom display information (color, icons, etc.)
     * @return The current MenuSettingsAdapter for chaining calls.
     */
    public MenuSettingsAdapter setDisplayItem(Map<String, MenuItem> displayInfo) {
        _displayInfo = displayInfo;
        return this;
    }

    @Override
    public int getGroupCount() {
        return _items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return _items.get(groupPosition).hasSubMenu() ? _items.get(groupPosition).getChilds().size() : 0;
    }

    @Override
    public MenuItem getGroup(int groupPosition) {
        return _items.get(groupPosition);
    }

    @Override
    public MenuItem getChild(int groupPosition, int childPosition) {
        return _items.get(groupPosition).getChilds().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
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
            convertView = LayoutInflater.from(_ctx).inflate(R.layout.menu_group_item, null);
        }

        MenuItem item = getGroup(groupPosition);
        TextView menu = (TextView) convertView;
        menu.setText(item.getTitle());
        menu.setBackgroundResource(isExpanded ? R.drawable.menu_bg_header_on : R.drawable.menu_bg_header_off);

        return menu;
    }

    /**
     * Returns the set that was passed in, with every change made through the checkboxes.
     */
    public Set<String> getHomeSections() {
        return _homeSections;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A recycled child row keeps its text and checkbox views; only their content,
            // listeners and tag are reset below.
            convertView = LayoutInflater.from(_ctx).inflate(R.layout.menu_settings_item, null);
        }

        MenuItem item = getGroup(groupPosition).getChilds().get(childPosition);
        TextView menuSub = (TextView) convertView.findViewById(R.id.menu_text);
        CheckBox menuCheckbox = (CheckBox) convertView.findViewById(R.id.menu_check);
        menuSub.setText(item.getTitle());
        menuSub.setTextColor(Color.parseColor(_displayInfo.get(item.getSectionId()).getColorCode()));
        menuSub.setOnClickListener(this);

        // The listener is detached first, so setting a recycled checkbox to this item's state
        // cannot fire onCheckedChanged with the previous item's tag and edit the set.
        menuCheckbox.setOnCheckedChangeListener(null);
        menuCheckbox.setChecked(_homeSections.contains(item.getSectionId()));
        menuCheckbox.setOnCheckedChangeListener(this);
        // The tag carries the section id that onCheckedChanged adds or removes, and it is set on
        // every bind so it names the current item.
        menuCheckbox.setTag(item.getSectionId());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        int res = 0;
        // Same rule as the plain menu: state 0 for negative positions, otherwise the position is
        // logged and the state is 1.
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
        textView.setText("title " + position);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checkbox was updated in the UI, update the state
        if (isChecked) {
            // Because homeSections is a Set, adding an id that is already there or removing one
            // that is absent changes nothing.
            _homeSections.add(buttonView.getTag().toString());
        } else {
            _homeSections.remove(buttonView.getTag().toString());
        }
    }

    @Override
    public void onClick(View view) {
        // User clicked on the text, find the checkbox and toggle it
        CheckBox chk = (CheckBox) ((ViewGroup) view.getParent()).findViewById(R.id.menu_check);
        if (chk != null) {
            chk.setChecked(!chk.isChecked());
            // this will trigger the onCheckedChange listener
        }
    }
}
