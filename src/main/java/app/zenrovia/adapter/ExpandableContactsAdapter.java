/*
 * Backs a two-level checklist in which each header is a group and each child is a user, with one
 * shared list of selected user ids behind both levels. A group's checkbox is derived from whether
 * every member's id is in that list, and ticking it adds or removes all of its members; a child
 * row toggles a single id. After any click the adapter refreshes all rows with
 * notifyDataSetChanged so group and member checks stay consistent, then passes a de-duplicated
 * copy of the selection to the listener if one is set. Because selection is by user id, a user
 * listed under several groups is checked under each of them.
 */
package app.zenrovia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.util.AvatarUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ExpandableContactsAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<GroupDatabase.GroupRecord> groups;
    /**
     * Each group maps to its member list; getChildrenCount, getChild and the selection helpers
     * look members up here, so every entry of the groups list needs a non-null list.
     */
    private Map<GroupDatabase.GroupRecord, List<UserDatabase.UserRecord>> groupUserMap;
    private ExpandableContactsAdapter.OnSelectionChangedListener listener;
    /**
     * A plain list: addChildToSelection avoids duplicates, but setSelectedContactIds copies its
     * input as it is.
     */
    private List<Long> selectedContactIds = new ArrayList<>();


    public ExpandableContactsAdapter(Context context, Map<GroupDatabase.GroupRecord, List<UserDatabase.UserRecord>> groupUserMap) {
        this.context = context;
        this.groupUserMap = groupUserMap;
        // Group order is the map's key iteration order at construction, and group positions index
        // into this snapshot.
        this.groups = new ArrayList<>(groupUserMap.keySet());

    }

    public void setListener(ExpandableContactsAdapter.OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    public List<Long> getSelectedContactIds() {
        // The LinkedHashSet drops repeated ids while keeping first-seen order, e.g. [5, 3, 5]
        // becomes [5, 3]; callers get a new list each time.
        return new ArrayList<>(new LinkedHashSet<>(selectedContactIds));
    }

    public void setSelectedContactIds(List<Long> selection) {
        // Replaces rather than merges the selection, and does not call the listener.
        selectedContactIds.clear();
        selectedContactIds.addAll(selection);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final GroupDatabase.GroupRecord group = groups.get(groupPosition);
        return groupUserMap.get(group).size();
    }

    @Override
    public GroupDatabase.GroupRecord getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public UserDatabase.UserRecord getChild(int groupPosition, int childPosition) {
        final GroupDatabase.GroupRecord group = groups.get(groupPosition);
        return groupUserMap.get(group).get(childPosition);

    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Stable because group and child ids are the records' own getId values, not positions.
        return true;
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ExpandableContactsAdapter.GroupViewHolder groupHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_group_multi_choice, null);

            groupHolder = new ExpandableContactsAdapter.GroupViewHolder();
            groupHolder.name = (TextView) convertView.findViewById(R.id.text_group_name);
            groupHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

            convertView.setTag(groupHolder);
        } else {
            groupHolder = (ExpandableContactsAdapter.GroupViewHolder) convertView.getTag();
        }
        final android.widget.Checkable checkable = groupHolder.checkBox;
        GroupDatabase.GroupRecord group = getGroup(groupPosition);
        groupHolder.name.setText(group.getName());
        // A group with no members shows as checked, since isGroupSelected finds no missing id.
        checkable.setChecked(isGroupSelected(group));
        // The listener is replaced on each bind so it captures the group now shown by this
        // recycled view.
        groupHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A CheckBox toggles itself before its click listener runs, so isChecked here
                // already holds the new state.
                if (checkable.isChecked()) {
                    addGroupChildrenToSelection(group);
                } else {
                    removeGroupChildrenFromSelection(group);
                }
                // Refreshes all rows so this group's members, and the same users under other
                // groups, show the new state.
                notifyDataSetChanged();
                invokeListener();
            }
        });

        return convertView;
    }

    private void invokeListener() {
        if (listener != null) {
            listener.onSelectionChanged(getSelectedContactIds());
        }
    }

    /**
     * True only if each member id is in the selection; e.g. members 1 and 2 with selection [2]
     * returns false at member 1.
     */
    private boolean isGroupSelected(GroupDatabase.GroupRecord group) {
        List<UserDatabase.UserRecord> groupMembers = groupUserMap.get(group);
        for (UserDatabase.UserRecord groupMember : groupMembers) {
            if (!selectedContactIds.contains(groupMember.getId())) return false;
        }
        return true;
    }

    private void removeGroupChildrenFromSelection(GroupDatabase.GroupRecord group) {
        List<UserDatabase.UserRecord> groupMembers = groupUserMap.get(group);
        for (UserDatabase.UserRecord groupMember : groupMembers) {
            // Removes by value, taking out the first matching entry for each member.
            selectedContactIds.remove(groupMember.getId());
        }
    }

    private void addGroupChildrenToSelection(GroupDatabase.GroupRecord group) {
        List<UserDatabase.UserRecord> groupMembers = groupUserMap.get(group);
        for (UserDatabase.UserRecord groupMember : groupMembers) {
            // Goes through addChildToSelection so members already selected are not added a second
            // time.
            addChildToSelection(groupMember);
        }
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ExpandableContactsAdapter.ChildViewHolder holderUser;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_expendable_user_multi_choice, null);

            holderUser = new ExpandableContactsAdapter.ChildViewHolder();
            holderUser.name = (CheckedTextView) convertView.findViewById(R.id.text_username);
            holderUser.icon = (ImageView) convertView.findViewById(R.id.image_user_icon);

            convertView.setTag(holderUser);
        } else {
            holderUser = (ExpandableContactsAdapter.ChildViewHolder) convertView.getTag();
        }
        final UserDatabase.UserRecord child = getChild(groupPosition, childPosition);
        holderUser.name.setText(child.getName());
        // The check mark is derived from the selection on every bind, so a recycled view never
        // keeps a stale state.
        holderUser.name.setChecked(selectedContactIds.contains(child.getId()));
        // Users without an avatar url get the grey placeholder; otherwise AvatarUtil fills the
        // image.
        if (child.getAvatarUrl() == null) {
            holderUser.icon.setImageResource(R.drawable.anon_user_grey);
        } else {
            AvatarUtil.load(context, child.getAvatarUrl(), holderUser.icon);
        }

        final android.widget.Checkable checkable = holderUser.name;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The CheckedTextView is toggled by hand first, so isChecked then gives the new
                // state.
                checkable.toggle();
                if (checkable.isChecked()) {
                    addChildToSelection(child);
                } else {
                    selectedContactIds.remove(child.getId());
                }
                notifyDataSetChanged();
                invokeListener();
            }
        });

        return convertView;
    }

    private void addChildToSelection(UserDatabase.UserRecord child) {
        // Keeps ids unique in the list when they are added by clicks.
        if (!selectedContactIds.contains(child.getId())) {
            selectedContactIds.add(child.getId());
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    protected class ChildViewHolder {
        CheckedTextView name;
        ImageView icon;
    }

    protected class GroupViewHolder {
        TextView name;
        CheckBox checkBox;
    }

    /**
     * Receives the de-duplicated selection after each user click on a group checkbox or a child
     * row.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(List<Long> selectedContactIds);
    }
}
