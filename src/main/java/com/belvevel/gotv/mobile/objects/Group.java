package com.belvevel.gotv.mobile.objects;

import java.util.ArrayList;

/**
 * A channel category and its channels, one group row of the expandable channel lists.
 */
public class Group {
    private String name;
    /**
     * Null when the category's channels could not be fetched; ExpandListAdapter then shows no
     * children.
     */
    private ArrayList<Child> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Child> getItems() {
        return items;
    }

    public void setItems(ArrayList<Child> items) {
        this.items = items;
    }
}
