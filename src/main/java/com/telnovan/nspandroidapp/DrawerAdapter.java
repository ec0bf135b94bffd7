/*
 * Adapts two parallel lists for an expandable drawer: the group label at index i and, at the same
 * index, that group's list of child labels. The expandable list asks getGroupCount and
 * getChildrenCount for sizes, then getGroupView and getChildView for rows, which inflate a row
 * layout only when no recycled view is passed in and set the label on the row's root view, cast to
 * TextView. Both lists are kept by reference and never changed here.
 */
package com.telnovan.nspandroidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Drawer entries: groupItem.get(i) is the label of group i, and childItem.get(i) is the
 * ArrayList<String> of its sub-item labels, as MainActivity.setMenu builds them.
 */
public class DrawerAdapter extends BaseExpandableListAdapter {

    LayoutInflater mInflater;
    ArrayList<String> groupItem;
    /**
     * Each entry is cast to ArrayList<String> when read, so an entry of any other type throws
     * ClassCastException in getChildrenCount or getChild.
     */
    ArrayList<Object> childItem;

    public DrawerAdapter(Context context, ArrayList<String> groupItem, ArrayList<Object> childItem) {
        mInflater = LayoutInflater.from(context);
        this.groupItem = groupItem;
        this.childItem = childItem;
    }

    @Override
    public int getGroupCount() {
        return groupItem.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // childItem must have an entry for every group index; a group without one throws
        // IndexOutOfBoundsException here.
        return ((ArrayList<String>) childItem.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupItem.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((ArrayList<String>) childItem.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only unique within a group, e.g. child 0 of every group has id 0, which is
        // why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it; the list attaches the returned view itself.
            convertView = mInflater.inflate(R.layout.drawer_group_row, parent, false);
        }
        ((TextView) convertView).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.drawer_child_row, parent, false);
        }
        ((TextView) convertView).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
