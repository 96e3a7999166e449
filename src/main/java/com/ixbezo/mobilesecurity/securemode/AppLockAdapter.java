/*
 * Shows installed apps as rows under headed groups in an expandable list and lets the user lock or
 * unlock each app with a tap. The groups list sets the header order, and displayedChildren holds
 * the rows currently drawn for each group. The constructor copies every group's list into
 * originalChildren, and getFilter builds filtered maps from that copy and swaps them into
 * displayedChildren. A tap flips the entry's lock flag and writes the change to AppLockDatabase.
 * When the write succeeds, the adapter broadcasts an update so other screens can reload. A group
 * with no apps still gets one placeholder row.
 */
package com.ixbezo.mobilesecurity.securemode;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.database.applock.AppLockDatabase;
import com.ixbezo.mobilesecurity.securemode.LockScreen.LockPrefs;
import com.ixbezo.mobilesecurity.securemode.applock.AppEntry;
import com.ixbezo.mobilesecurity.util.FontUtils;
import com.ixbezo.mobilesecurity.util.TextMatcher;
import com.ixbezo.mobilesecurity.views.ToastHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLockAdapter extends BaseExpandableListAdapter {

    private Context context;

    private List<String> groups;
    /**
     * Unfiltered snapshot of each group's apps. The lists are copied, so later changes to the
     * caller's lists do not reach it. The AppEntry objects are shared, so a lock toggle shows up
     * in both maps.
     */
    private HashMap<String, List<AppEntry>> originalChildren = new HashMap<>();
    /**
     * The map getChildrenCount, getChild and getChildView read from. It starts as the caller's
     * map, and publishResults replaces it.
     */
    private HashMap<String, List<AppEntry>> displayedChildren;

    /**
     * Holds a child row's widgets and stores itself as the row's tag, so a recycled row is bound
     * without repeated findViewById calls.
     */
    public static class ChildViewHolder{
        View rootView;
        TextView nameView;
        ImageView iconView;
        CheckBox selectionBox;
        TextView notificationView;

        public ChildViewHolder(View view) {
            this.rootView = view.findViewById(R.id.item_applock_root_view);
            this.nameView = (TextView) view.findViewById(R.id.item_applock_app_name);
            this.iconView = (ImageView) view.findViewById(R.id.item_applock_app_icon);
            this.selectionBox = (CheckBox) view.findViewById(R.id.item_applock_cb_selection);
            this.notificationView = (TextView) view.findViewById(R.id.item_applock_tv_notification);
            view.setTag(this);
        }
    }

    /**
     * Precondition: every key in keys must have a list in children, because new ArrayList<>(null)
     * throws NullPointerException.
     */
    public AppLockAdapter(Context context, List<String> keys, HashMap<String, List<AppEntry>> children){
        this.context = context;
        this.groups = keys;
        this.displayedChildren = children;
        // Walking the list backwards has no visible effect, since the lists go into a map keyed by
        // group name.
        for(int i=groups.size()-1; i>=0; i--){
            String groupName = groups.get(i);
            originalChildren.put(groupName, new ArrayList<>(displayedChildren.get(groupName)));
        }

    }
    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String key = this.groups.get(groupPosition);
        List<AppEntry> appEntries = this.displayedChildren.get(key);
        // Returns at least 1 so an empty group can show its placeholder row. A group with 0 apps
        // reports 1 row, and a group with 3 apps reports 3.
        return appEntries.size() == 0 ? 1: appEntries.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String key = this.groups.get(groupPosition);
        // Valid only for a non-empty group. The placeholder row in an empty group has no entry,
        // and get(0) on an empty list throws.
        return this.displayedChildren.get(key).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions, so they are unique only within one group. hasStableIds
        // returning false tells the list not to rely on them across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // Inflates and applies the custom fonts only for a new view. A recycled header already has
        // its fonts.
        if(view == null){
            view = View.inflate(this.context, R.layout.item_securemode_applock_header, null);
            FontUtils.applyCustomFonts(this.context, view);
        }
        // The header layout's root view is used directly as a TextView. The parent is cast to
        // ExpandableListView, so this adapter only works inside one.
        String groupName = this.groups.get(groupPosition);
        ((TextView)view).setText(groupName);
        // keep every group expanded
        ((ExpandableListView)viewGroup).expandGroup(groupPosition);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder = null;
        if(convertView == null){
            convertView = View.inflate(this.context, R.layout.item_securemode_applock_child, null);
            FontUtils.applyCustomFonts(this.context, convertView);
            // The holder's constructor tags the view, so the getTag call below returns the holder
            // for both new and recycled rows.
            viewHolder = new ChildViewHolder(convertView);
        }
        viewHolder = (ChildViewHolder) convertView.getTag();

        String key = this.groups.get(groupPosition);
        List<AppEntry> appEntries = this.displayedChildren.get(key);
        // An empty group gets the "no apps" message, with the app widgets hidden and the row made
        // unclickable. Rows are recycled between placeholder and app rows, so each branch sets
        // every visibility.
        if(appEntries.isEmpty()){
            viewHolder.nameView.setVisibility(View.GONE);
            viewHolder.iconView.setVisibility(View.GONE);
            viewHolder.selectionBox.setVisibility(View.GONE);
            viewHolder.notificationView.setVisibility(View.VISIBLE);
            viewHolder.notificationView.setText(this.context.getResources().getString(R.string.act_securemode_notification_emtry_app));

            viewHolder.rootView.setClickable(false);
        }
        else{
            final AppEntry entry = this.displayedChildren.get(key).get(childPosition);

            // Every visibility is reset here because this recycled row may last have been a
            // placeholder with the app widgets hidden.
            viewHolder.rootView.setClickable(true);
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.selectionBox.setVisibility(View.VISIBLE);
            viewHolder.notificationView.setVisibility(View.GONE);

            viewHolder.nameView.setText(entry.getLabel());
            // Picasso loads the icon from the entry's URI into this ImageView, which may be a
            // recycled one.
            Picasso.with(this.context).load(entry.getIconUri()).into(viewHolder.iconView);
            viewHolder.selectionBox.setChecked(entry.isLocked());

            // A new listener is attached on each bind, so a recycled row always acts on the entry
            // bound to it now, not on an earlier one.
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox) (view).findViewById(R.id.item_applock_cb_selection);
                    // The changed flag is written before the database result is known, so it is
                    // set even when the write fails.
                    LockPrefs.setListChanged(AppLockAdapter.this.context, true);
                    // The flag is flipped first so the add or remove call matches the new state.
                    // On failure it is flipped back below, so memory agrees with the database.
                    entry.setLocked(!entry.isLocked());
                    String lockTitle = " Locked";
                    boolean ret = false;
                    if(entry.isLocked()){
                        ret = AppLockDatabase.getInstance(AppLockAdapter.this.context).addPackage(entry.getPackageName());
                    }else{
                        ret = AppLockDatabase.getInstance(AppLockAdapter.this.context).removePackage(entry.getPackageName());
                        lockTitle = " Unlocked";
                    }
                    if(ret){
                        checkBox.setChecked(entry.isLocked());
                        // Sent only after a successful write, so receivers of
                        // "APP_LOCK_UPDATE_LIST" reload after each real change.
                        LocalBroadcastManager.getInstance(AppLockAdapter.this.context).sendBroadcast(new Intent("APP_LOCK_UPDATE_LIST"));
                        ToastHelper.show(AppLockAdapter.this.context, entry.getLabel() + lockTitle);
                    }
                    else{
                        entry.setLocked(!entry.isLocked());
                        ToastHelper.show(AppLockAdapter.this.context, "Application Lock unsuccessfully");
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Each call builds a new Filter. As with any android.widget.Filter, performFiltering runs off
     * the UI thread and publishResults runs on it.
     */
    public Filter getFilter(){
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charField) {
                final FilterResults oReturn = new FilterResults();
                HashMap<String, List<AppEntry>> results = new HashMap<>();
                // A blank or whitespace-only query such as "  " returns originalChildren itself,
                // so displayedChildren then points at the snapshot map.
                if(charField == null || charField.toString().trim().length() == 0) {
                    results = originalChildren;
                }
                else {
                    // The query is lowercased but not trimmed. A non-blank query such as " Ma" is
                    // passed as " ma" to TextMatcher.matches with each label.
                    String filter = charField.toString().toLowerCase();
                    for (Map.Entry<String, List<AppEntry>> eachRow : originalChildren.entrySet()) {
                        String groupName = eachRow.getKey();
                        List<AppEntry> originalValues = eachRow.getValue();
                        List<AppEntry> filteredValues = new ArrayList<>();
                        for(AppEntry value: originalValues){
                            if(TextMatcher.matches(value.getLabel(), filter)){
                                filteredValues.add(value);
                            }
                        }
                        // Every group is added, even with an empty list, so getChildrenCount
                        // always finds a list and an empty match shows the placeholder.
                        results.put(groupName, filteredValues);
                    }
                }
                oReturn.values = results;
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the new map and redraws the list.
                if(results.values != null){
                    displayedChildren = (HashMap<String, List<AppEntry>>) results.values;
                    notifyDataSetChanged();
                }
            }
        };
    }
}
