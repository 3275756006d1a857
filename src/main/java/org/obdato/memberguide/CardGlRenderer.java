package org.obdato.memberguide;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CardGlRenderer implements GLSurfaceView.Renderer{
	private Card3d card;
	private Card3d backdrop;
	
	/**
	 * True while the back face is showing, passed to Card3d.draw.
	 */
	boolean reverse = false;
	
	boolean rotating = false;
	/**
	 * Runs 0 to 180; moving forward it can reach 184 (22 steps of 8 = 176, then 184) before being
	 * clamped to 180.
	 */
	float rotation = 0.0f; // how many degrees the card's rotated
	boolean forward = true; // whether the rotation is going forward or back
	
	int cardTextureId;
	
	/**
	 * -1 means the bitmap has not been uploaded on the GL thread yet.
	 */
	int frontTextureId = -1;
	int backTextureId = -1;
	int backgroundTextureId = -1;

	int totalTextures = 3; // total number of textures to hold
	
	private Bitmap frontBitmap;
	private Bitmap backBitmap;
	private Bitmap backgroundBitmap;
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		////////// CONFIGURE OPENGL /////////////
		
		gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f); 
		gl.glShadeModel(GL10.GL_SMOOTH); //Enable Smooth Shading
		gl.glClearDepthf(1.0f); //Depth Buffer Setup
		gl.glEnable(GL10.GL_DEPTH_TEST); //Enables Depth Testing
		gl.glDepthFunc(GL10.GL_LEQUAL); //The Type Of Depth Testing To Do
		
		//Really Nice Perspective Calculations
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST); 
		//Enable Alpha Blend
		gl.glEnable(GL10.GL_BLEND);
		//Specifies pixel arithmetic
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		
		////////// SETUP 3D OBJECTS /////////////
		
		//Create objects with the appropriate size and texture position
        card = new Card3d(3.18f,2f,0);
        // Backdrop is larger and drawn further back (z -5 versus -3) so it fills the view behind
        // the card.
        backdrop = new Card3d(8f, 5f, 0);        

        // a new GL context holds none of the old textures: upload them again
        frontTextureId = -1;
        backTextureId = -1;
        backgroundTextureId = -1;
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		
		// if we have a front bitmap
		if (frontBitmap != null){
			
			// if we don't have a front texture
			if (frontTextureId == -1){
				frontTextureId = loadGLTexture(gl, frontBitmap);
			}

			// if we have a back bitmap
			if (backBitmap != null){
				
				// if we don't have a back texture
				if (backTextureId == -1){
					backTextureId = loadGLTexture(gl, backBitmap);
				}
			    // if we have a backdrop
			    if (backgroundBitmap != null){
			    	// if we don't have a backdrop texture
					if (backgroundTextureId == -1){
						 backgroundTextureId = loadGLTexture(gl, backgroundBitmap);
				    }
			        
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
					// determines what texture to use based on the rotation of the card
					if (rotation > 90){
						// past halfway: show the back
						cardTextureId = backTextureId;
						reverse = true;
					} else {
						// before halfway: show the front
						cardTextureId = frontTextureId;
						reverse = false;
					}
					
					// if the rotation is in progress, modifies the rotation based on whether it's moving forward or back
					if (rotating){
						// if rotation is going forward
						if (forward){
							// if the card has not done a full 180 rotation
							if (rotation < 180){
								// add 8 more rotation
								rotation += 8f;
							} else {
								// else the rotation is finished, so don't rotate and make each subsequent rotation backwards
								rotating = false;
								forward = false;
								rotation = 180f;
							}
						}  else {
							// if card has not rotated back completely to 0 degrees
							if (rotation > 0){	
								// subtract more rotation
								rotation -= 8f;
							} else {
								// else the rotation is finished, so don't rotate and make each subsequent rotation forwards
								rotating = false;
								forward = true;
								rotation = 0f;
							}
						}
					}
					
					// Drawing 
					
					// Drawing backdrop
					gl.glTranslatef(0.0f, 0.0f, -5.0f);
					backdrop.draw(gl, backgroundTextureId, false);
			        
					// Drawing card
					gl.glLoadIdentity();
					gl.glTranslatef(0.0f, 0.0f, -3.0f);
					
					gl.glRotatef(rotation, 0, 1, 0);
		
					// draws the card with the current face texture
					card.draw(gl, cardTextureId, reverse);
					
			        // Loading new identity matrix
					gl.glLoadIdentity();
	
			    }
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height); 
        gl.glMatrixMode(GL10.GL_PROJECTION); 
        gl.glLoadIdentity();
       
        //Calculate The Aspect Ratio Of The Window And Set The Viewport
        GLU.gluPerspective(gl, 45.0f, ((float)width / (float)height), 0.1f, 100.0f);
       
        //Select The Modelview Matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);
       
        //Reset The ModalView Matrix
        gl.glLoadIdentity();
	}
	
	public void rotateCard(){
		rotating = true;
	}
	
    public synchronized void setFrontBitmap(Bitmap frontBitmap) {
    	this.frontBitmap = frontBitmap;
    	// Forces a fresh upload on the next frame; the old texture id is not deleted.
    	frontTextureId = -1;
	}

	public synchronized void setBackBitmap(Bitmap backBitmap) {
		this.backBitmap = backBitmap;
		backTextureId = -1;
	}
	
	public synchronized void setBackgroundBitmap(Bitmap backgroundBitmap) {
		this.backgroundBitmap = backgroundBitmap;
		backgroundTextureId = -1;
	}

    //Generate a new texture
    private static int newTextureID(GL10 gl){
        int[] temp = new int[1];
        gl.glGenTextures(1, temp, 0);
        return temp[0];        
    }
    
	private int loadGLTexture(GL10 gl, Bitmap bmp){
		
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int texId = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,  0, bmp, 0);
		
		return texId;

	}
}
