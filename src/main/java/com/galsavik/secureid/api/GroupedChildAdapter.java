/*
 * Feeds an ExpandableListView from a list of question strings and a map from each question to its
 * answers. Group positions index the list, and child lookups go through the map keyed by that
 * group's text, so every list entry needs a map entry. Rows are inflated once and then reused
 * through convertView.
 */
package com.galsavik.secureid.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galsavik.secureid.R;

import java.util.HashMap;
import java.util.List;

/**
 * Expandable list of questions, each group's children being the answers stored under its text.
 */
public class GroupedChildAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> groups;
    /**
     * Keyed by the exact group string, so two equal questions share one answer list.
     */
    private final HashMap<String, List<String>> children;

    public GroupedChildAdapter(Context context, List<String> groups, HashMap<String, List<String>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups because the first answer of every group gets 0, which is
        // why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is offered; otherwise the old row is reused and
        // only its text is replaced.
        if (convertView == null) {
            // Passing the parent with attachToRoot false keeps the row's layout params and leaves
            // attaching the row to the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_faq_question, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.faq_question)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_faq_answer, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.faq_answer)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
