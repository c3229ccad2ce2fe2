package com.belvevel.gotv.mobile.objects;

import android.content.Context;

import com.belvevel.gotv.mobile.R;

import java.util.ArrayList;

/**
 * The same channel list with compact child rows, for the player's channel drawer.
 */
public class ExpandListAdapterSmall extends ExpandListAdapter {

    /**
     * Only the child row layout differs. It must still hold item_image and item_name.
     */
    public ExpandListAdapterSmall(Context context, ArrayList<Group> groups) {
        super(context, groups, R.layout.expand_child_item_small);
    }
}
