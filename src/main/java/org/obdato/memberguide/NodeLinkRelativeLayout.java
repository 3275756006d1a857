/*
 * A list row that shows a node's title, with an optional description and type label, plus a star
 * that flags or unflags the node on the server. The view is built from the node_link layout, and
 * callers then supply data through setNode and setStarred. A star click hides the star behind a
 * spinner, registers a one-shot Api listener and then sends flag or unflag. The reply, matched by
 * this row's own id, restores the star and flips its state only on success.
 */
package org.obdato.memberguide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.obdato.memberguide.utils.Api;
import org.obdato.memberguide.utils.StringManipulation;

public class NodeLinkRelativeLayout extends RelativeLayout
{
	private boolean mStarred;
	private Node mNode;
	private TextView mText, mDescriptionText, mTypeText;
	private ImageView mStar, arrow;
	private ProgressBar progressSpinner;
	/**
	 * Taken once per row when it is built. It is passed to flag and unflag and checked against
	 * each finished call's id, so that only this row's reply is handled.
	 */
	private int doStarUniqueId = Globals.getNextUniqueId();

	public NodeLinkRelativeLayout(Context context)
	{
		super(context);
		setStuff(context);
	}

	public NodeLinkRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setStuff(context);
	}

	public NodeLinkRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setStuff(context);
	}
	
	/**
	 * Inflates the row into this layout itself and caches its child views. The spinner,
	 * description and type start hidden, and setNode reveals them.
	 */
	private void setStuff(Context context)
	{
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.node_link, this);
		this.setFocusable(true);
		mText = (TextView) findViewById(R.id.titleText);
		mDescriptionText = (TextView) findViewById(R.id.descriptionText);
		mTypeText = (TextView) findViewById(R.id.typeText);
		mStar = (ImageView) findViewById(R.id.star);
		arrow = (ImageView) findViewById(R.id.arrow);
		progressSpinner = (ProgressBar) findViewById(R.id.progressSpinner);
		progressSpinner.setVisibility(GONE);
		mStar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Api api = Globals.getApi(getContext());
				// The listener removes itself on this row's reply, so one click handles exactly one
				// callback; other calls' events pass it by.
				api.addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener()
				{
					@Override
					public void onApiCallFinished(Api.ApiCallFinishedEvent evt)
					{
						if (evt.getUniqueId() != doStarUniqueId)
							return;
						api.removeOnApiCallFinishedListener(this);
						progressSpinner.setVisibility(GONE);
						mStar.setVisibility(VISIBLE);
						// The star state only flips when the result is good, so a failure
						// restores the star without changing it.
						if (evt.getDataResult() == Enums.DATA_RESULT.GOOD)
						{
							mStarred = !mStarred;
							applyStarred();
						}
					}					
				});
				progressSpinner.setVisibility(VISIBLE);
				mStar.setVisibility(GONE);
				
				// A starred row sends unflag and an unstarred one sends flag. mStarred itself
				// changes only in the listener above.
				if (mStarred)
					api.unflag(doStarUniqueId, mNode.getmNodeId());
				else
					api.flag(doStarUniqueId, mNode.getmNodeId());
			}
		});
		
		mDescriptionText.setVisibility(GONE);
		mTypeText.setVisibility(GONE);
	}

	/**
	 * Must run before the star can be toggled or set, because applyStarred and the click handler
	 * read mNode. If both flags are true, the description becomes visible with 4 lines and is then
	 * cut to 3 to make room for the type label.
	 */
	public void setNode(Node node, boolean showDescription, boolean showType)
	{
		mNode = node;
		mText.setText(node.getmTitle());

		// The description is shown only when it was asked for and the long description is non-null
		// and non-empty. The text shown is what StringManipulation.extractText returns for it.
		if (showDescription && node.getmDescriptionLong() != null && node.getmDescriptionLong().length() > 0)
		{
			mDescriptionText.setLines(4);
			mDescriptionText.setVisibility(VISIBLE);
			mDescriptionText.setText(StringManipulation.extractText(node.getmDescriptionLong()));
		}

		if (showType)
		{
			mDescriptionText.setLines(3);
			mTypeText.setVisibility(VISIBLE);
			mTypeText.setText(node.getmNodeType().getLabel());
		}

	}
	
	private void makeMyGrayArrowBlue(ImageView imageView)
	{
		// get bitmap, change color
		BitmapDrawable bd = ((BitmapDrawable) imageView.getDrawable());
		Bitmap bSource = bd.getBitmap();
		Bitmap b2 = bSource.copy(Bitmap.Config.ARGB_8888, true);
		Paint p = new Paint();
		p.setColor(getResources().getColor(R.color.blue));
		ColorFilter cf = new PorterDuffColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.MULTIPLY);
		p.setColorFilter(cf);
		Canvas c = new Canvas();
		c.setBitmap(bSource);
		c.drawBitmap(b2, new Matrix(), p);
		imageView.setImageBitmap(bSource);
	}
	public void setStarred (boolean starred)
	{
		mStarred = starred;
		applyStarred();
	}
	
	/**
	 * Chooses the platform's on or off star image. It then records a "Star" or "Unstar" event for
	 * the node's id, but only when DEBUG_MODE is off.
	 */
	private void applyStarred()
	{
		if (mStarred)
			mStar.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));
		else
			mStar.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));
		
		String s = "Star";
		if (!mStarred)
			s = "Unstar";
		if (!Globals.DEBUG_MODE)
        	Globals.track("Content", s, "" + mNode.getmNodeId(), getContext());
	}

}
