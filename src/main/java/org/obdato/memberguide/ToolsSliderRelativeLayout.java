/*
 * Inflates the tools_slider layout into this RelativeLayout and forwards clicks on its logout,
 * more, card and background views to one SliderListener. The owner sets that listener with
 * setSliderListener.
 */
package org.obdato.memberguide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolsSliderRelativeLayout extends RelativeLayout {
	/**
	 * Callbacks for the slider's four clickable views; the background click maps to
	 * onHideDrawerClick.
	 */
	public interface SliderListener {
		public void onHideDrawerClick();

		public void onMoreClick();

		public void onLogoutClick();
		
		public void onCardClick();

	}

	private SliderListener sliderListener;

	public ToolsSliderRelativeLayout(Context context) {
		super(context);
		setStuff(context);
	}

	public ToolsSliderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStuff(context);
	}

	public ToolsSliderRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setStuff(context);
	}
	
	/**
	 * Called by all three constructors, so every way of building the view inflates the same
	 * children.
	 */
	private void setStuff(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tools_slider, this);
		// Click wiring is skipped in the layout editor preview, which only needs the inflated
		// views drawn.
		if (!isInEditMode()) {
			findViewById(R.id.logoutButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clicks that arrive before a listener is set, or after it is set to
							// null, are dropped.
							if (sliderListener != null) {
								sliderListener.onLogoutClick();
							}

						}
					});

			findViewById(R.id.moreButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (sliderListener != null) {
								sliderListener.onMoreClick();
							}
						}
					});
			findViewById(R.id.cardButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (sliderListener != null) {
								sliderListener.onCardClick();
							}
						}
					});
			findViewById(R.id.background).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (sliderListener != null) {
								sliderListener.onHideDrawerClick();
							}
						}
					});
		}
	}



	/**
	 * Replaces any earlier listener; passing null stops all forwarding.
	 */
	public void setSliderListener(SliderListener sliderListener) {
		this.sliderListener = sliderListener;
	}

}
