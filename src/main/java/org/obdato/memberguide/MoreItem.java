/*
 * A row view for the more screen. Each constructor inflates the more_item layout into this
 * RelativeLayout and keeps its itemText child, which setText fills. MoreActivity sets the row's
 * click handling, focus and background on the row itself.
 */
package org.obdato.memberguide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MoreItem extends RelativeLayout
{

    private TextView itemText;
    
    public MoreItem(Context context) {
        super(context);
        setStuff(context);
    }
    
    public MoreItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStuff(context);
    }
    
    public MoreItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStuff(context);
    }
    
    /**
     * Passing this as the root attaches the inflated views as children. itemText stays null until
     * this runs, so setText depends on it.
     */
    private void setStuff(Context context)
    {
        ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_item, this); 
        itemText = (TextView)findViewById(R.id.itemText);
    }
    
    public void setText(String text)
    {
        itemText.setText(text);
    }

}
