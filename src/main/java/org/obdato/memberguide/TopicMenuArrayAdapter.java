/*
 * Supplies list rows for Node items, each drawn by a TopicMenuItemRelativeLayout that is given its
 * node with setNode.
 */
package org.obdato.memberguide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class TopicMenuArrayAdapter extends ArrayAdapter<Node> {

    public TopicMenuArrayAdapter(Context context, int textViewResourceId,
            List<Node> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Node node = getItem(position);

        // The item view is built, or a recycled one reused, and given its node here.
        TopicMenuItemRelativeLayout itemLayout = null;

        // A recycled row is cast without a check, so this relies on the list only passing back
        // views this adapter created.
        if (convertView == null)
            itemLayout = new TopicMenuItemRelativeLayout(getContext());
        else
            itemLayout = (TopicMenuItemRelativeLayout) convertView;

        // Rebinding on every call keeps a reused row from showing the node it held before.
        itemLayout.setNode(node);

        return itemLayout;
    }

}
