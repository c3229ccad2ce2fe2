/*
 * Serves a list of Group objects to an ExpandableListView. Each Group becomes a header row showing
 * its name, and each Child in its items becomes a row with a logo loaded by Picasso and a name.
 * Positions double as ids. Row views are reused when the list hands one back, so every field is
 * set again on each call. Subclasses pass their own child layout through the protected
 * constructor, and that layout must contain item_image and item_name.
 */
package com.belvevel.gotv.mobile.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevel.gotv.mobile.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Channel categories as group rows and their channels (logo and name) as child rows, for the
 * live TV screen.
 */
public class ExpandListAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Held by reference, not copied, and read again on every call, so changes to these groups show
     * on the next refresh.
     */
    private ArrayList<Group> groups;
    private int childLayoutId;

    public ExpandListAdapter(Context context, ArrayList<Group> groups) {
        this(context, groups, R.layout.expand_child_item);
    }

    /**
     * Lets a subclass swap only the child row layout; group rows always use group_item.
     */
    protected ExpandListAdapter(Context context, ArrayList<Group> groups, int childLayoutId) {
        this.context = context;
        this.groups = groups;
        this.childLayoutId = childLayoutId;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A category whose channels could not be fetched has null items (GetCategoryChannels).
        ArrayList<Child> items = groups.get(groupPosition).getItems();
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, which shift when groups are inserted or removed, hence hasStableIds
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
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.group_item, parent, false);
        }
        TextView txtGroupName = (TextView) view.findViewById(R.id.group_name);
        txtGroupName.setText(groups.get(groupPosition).getName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(childLayoutId, parent, false);
        }
        Child oChild = (Child) getChild(groupPosition, childPosition);
        ImageView imgLogo = (ImageView) view.findViewById(R.id.item_image);
        TextView txtName = (TextView) view.findViewById(R.id.item_name);

        // Picasso refuses an empty path, so a channel without a logo shows the placeholder.
        if (oChild.getImage() == null || oChild.getImage().equals("")) {
            imgLogo.setImageResource(R.drawable.no_image);
        } else {
            // Picasso cancels any earlier request aimed at the same ImageView, so a reused row
            // does not end up showing another channel's logo.
            Picasso.with(context).load(oChild.getImage()).placeholder(R.drawable.no_image).into(imgLogo);
        }
        txtName.setText(oChild.getName());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
