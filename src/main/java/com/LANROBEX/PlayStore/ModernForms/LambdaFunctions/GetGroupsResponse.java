/*
 * Holds a group list from a groups query along with a separate count of those groups.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;

import java.util.ArrayList;

public class GetGroupsResponse {
    /**
     * Count is stored on its own and never checked against Items.size(), so the two can differ if
     * they are set separately.
     */
    int Count;
    ArrayList<GroupObject> Items;

    public GetGroupsResponse(int count, ArrayList<GroupObject> items) {
        Count = count;
        Items = items;
    }

    public GetGroupsResponse() {
    }

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        Count = count;
    }

    public ArrayList<GroupObject> getItems() {
        return Items;
    }

    public void setItems(ArrayList<GroupObject> items) {
        Items = items;
    }
}
