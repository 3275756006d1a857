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

        // The item view is built and given its node here. The row actually returned is the one
        // from super.getView, which is passed the original convertView.
        TopicMenuItemRelativeLayout itemLayout = null;

        if (convertView == null)
            itemLayout = new TopicMenuItemRelativeLayout(getContext());
        else
            itemLayout = (TopicMenuItemRelativeLayout) convertView;

        itemLayout.setNode(node);

        return super.getView(position, convertView, parent);
    }

}
