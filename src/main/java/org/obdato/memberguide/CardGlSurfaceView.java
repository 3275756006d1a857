package org.obdato.memberguide;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * GLSurfaceView that hosts the rotating card; the renderer does the drawing.
 */
public class CardGlSurfaceView extends GLSurfaceView {
   
    public CardGlSurfaceView(Context context, AttributeSet attrs) {
           super(context,attrs);
           
           // Both constructors share this setup, and it is currently empty.
           setStuff(context);
    }
   
    public CardGlSurfaceView(Context context) {
           super(context);
           
           setStuff(context);
    }

    /**
     * one-time setup shared by both constructors
     * @param context
     */
    private void setStuff(Context context)
    {
    
    }
   
}
