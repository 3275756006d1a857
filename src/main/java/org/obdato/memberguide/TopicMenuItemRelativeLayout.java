/*
 * A list row that inflates the topic_menu_item layout into itself and shows a Node's title. All
 * three constructors run the same inflation step, so text and icon are set before setNode can be
 * called.
 */
package org.obdato.memberguide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TopicMenuItemRelativeLayout extends RelativeLayout {

	private TextView text;
	private ImageView icon;
	private Node mNode;

	public TopicMenuItemRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		setStuff(context);
	}

	public TopicMenuItemRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setStuff(context);
	}

	public TopicMenuItemRelativeLayout(Context context) {
		super(context);

		setStuff(context);

	}

	private void setStuff(Context context) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.topic_menu_item, this);

		text = (TextView) findViewById(R.id.text);
		icon = (ImageView) findViewById(R.id.icon);
		
		// Every row starts with its icon hidden, and nothing here shows it again.
		icon.setVisibility(View.GONE);

	}

	public void setNode(Node node) {
		mNode = node;
		// The title is read through the stored field, so a null node throws here after mNode has
		// already been overwritten.
		text.setText(mNode.getmTitle());
	}

	public Node getNode() {
		return mNode;
	}

}
