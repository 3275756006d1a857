package org.obdato.memberguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.obdato.memberguide.Enums.CardType;
import org.obdato.memberguide.Enums.Designation;
import org.obdato.memberguide.utils.Api;

/**
 * This activity displays the member's card that they can rotate on their phone. <br/>
 * It provides ways to view and change designations and view more options for changing 
 * the look of the card from a menu.
 */
public class Card3DActivity extends Activity {

	private CardGlRenderer renderer; 
	
	@Override
	public void onPause(){
		Globals.getTracker(this).dispatch();
		
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Label for the launch event only; it does not change how the card is loaded.
		String s = "Online";
		if (!Globals.isNetworkAvailable(this)) s = "Offline";
		if (!Globals.DEBUG_MODE)Globals.track("Card", "Launch", s,this);
		
		// refresh the card stored in the app and calls api
		callGetCard();
		
		// set contentview
		setContentView(R.layout.card_3d);
		
		// initial setup
        // setup opengl surface view
		CardGlSurfaceView view = (CardGlSurfaceView) this.findViewById(R.id.glSurface);
		
        // create the renderer
		renderer = new CardGlRenderer();
		
		// set the renderer for the view
        view.setRenderer(renderer);
        
        // set the view's onclicklistener and have it activate the renderer's rotate card function
        view.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		renderer.rotateCard();
        	}
        });
	}

		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.card_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) {
        case R.id.card__designation_edit:
            showDesignationDialog();
            return true;
        case R.id.card_picture_edit:
        	showPictureDialog();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}
	
    /**
     * Asks the backend for the card, then redraws from saved preferences whatever the result, so
     * the card still shows offline.
     */
    private void callGetCard(){
    	
    	// tell api to initiate async call using the saved person and card values
    	final int asyncid = Globals.getNextUniqueId();
    	
    	// give the user notification that the app is loading
    	final ProgressDialog dialog = ProgressDialog.show(Card3DActivity.this, "", 
                "Loading. Please wait...", true);
    	
    	// once the async call is finished sending from api
    	Globals.getApi(Card3DActivity.this).addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener(){

			@Override
			public void onApiCallFinished(Api.ApiCallFinishedEvent evt) {
    			// if this is the correct sending api async id as the last id used, then read the data returned
    			// record, then let user know and refresh
				if (evt.getUniqueId() == asyncid){
					// only listen for this call's reply
					Globals.getApi(Card3DActivity.this).removeOnApiCallFinishedListener(this);
					// Both branches do the same thing: the saved card is redrawn even when the
					// call failed.
					if (evt.getDataResult() == Enums.DATA_RESULT.GOOD){
						// success - update the card, dismiss the dialog box
						dialog.dismiss(); // remove the notification
						updateCard();
					} else {
						dialog.dismiss(); // remove the notification
						updateCard();
					}
				}
			}
    	});

    	// load the saved person and card
    	Person person = Person.getFromSaved(Card3DActivity.this);
    	Card card = Card.getFromSaved(Card3DActivity.this);
    	Globals.getApi(Card3DActivity.this).getCard(asyncid, person, card);
    	
    }
    
	/**
	 * Rebuilds all three textures from saved preferences; the renderer reloads each one on its
	 * next frame because the setters reset the texture ids.
	 */
	private void updateCard(){
		// load the card from the store to confirm and push to the renderer
		Person person = Person.getFromSaved(Card3DActivity.this);
    	Card card = Card.getFromSaved(Card3DActivity.this);
    	
    	// build the card's front and back as bitmaps
    	renderer.setFrontBitmap(getFrontBitmap(person, card));
    	renderer.setBackBitmap(getBackBitmap(person, card));
    	
    	// set the backdrop to the default image
    	Bitmap scaledBackground = BitmapFactory.decodeResource(getResources(),
    			R.drawable.card_background);
    	
    	// scale to a 512x256 texture
    	scaledBackground = Bitmap.createScaledBitmap(scaledBackground, 512, 256, true);
    	renderer.setBackgroundBitmap(scaledBackground);
	}
    
	/**
	 * Draws at 500x315 and then scales to 512x256 for the texture; text positions are in the
	 * 500x315 space.
	 */
	private Bitmap getFrontBitmap(Person person, Card card){
		// make a bitmap of the card front using the data
		Bitmap cardFront = Bitmap.createBitmap(500, 315, Bitmap.Config.ARGB_8888);

		// get the background, draw it on the bitmap canvas
		
		int sourceResId = Enums.CardType.fromString(card.getmCardBackground()).getFrontResourceId();
		Bitmap sourceBmp = BitmapFactory.decodeResource(getResources(), sourceResId);
		Rect rsrc = new Rect(0, 0, sourceBmp.getWidth(), sourceBmp.getHeight());
		Rect rdst = new Rect(0, 0, 500, 315);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(25f);
		paint.setColor(Color.WHITE);
		
		Canvas tempCanvas = new Canvas();
		
		tempCanvas.setBitmap(cardFront);
		tempCanvas.drawBitmap(sourceBmp, rsrc, rdst, paint);
		
		// display text, draw front text
		tempCanvas.drawText(person.getmFirstName() + " " + person.getmLastName(), 46, 156, paint);
		tempCanvas.drawText(person.getmId(), 164, 267, paint);
		
		
		String desigString = "";
		// First designation line sits at y=188 and each wrapped line goes 20 pixels lower.
		int currentDesigY = 188;
		paint.setTextSize(14f);
		
		// for each in the given list of designations
		for (int i = 0; i < card.getmCardDesignationList().size(); i++){
			
			// create the designation string to add
			String addStr = "";
			
			String s = "";
			if (i < card.getmCardDesignationList().size() - 1){
				s = ", ";
			}
			addStr = card.getmCardDesignationList().get(i) + s;
			// if the next designation will make the designation string too long, draw
			// the current string, and start a new line
			if (paint.measureText(desigString + addStr) > 400){
				tempCanvas.drawText(desigString, 46, currentDesigY, paint);
				desigString = "";
				currentDesigY = currentDesigY + 20;
			} 
			// add this designation string to make the new designation string
			desigString = desigString + addStr;
			
			// if we've reached the last line, draw the designation string
			if (i == card.getmCardDesignationList().size() - 1){
				tempCanvas.drawText(desigString, 46, currentDesigY, paint);
			}
		}
		
		// return the final bitmap
		// best to scale it here so only have to do it once
		return Bitmap.createScaledBitmap(cardFront, 512, 256, true);
	}
	
	private Bitmap getBackBitmap(Person person, Card card){
		// make a bitmap of the card back using the data
		Bitmap cardBack;

		// get the background, draw it on the bitmap canvas
		
		int sourceResId = Enums.CardType.fromString(card.getmCardBackground()).getBackResourceId();
		Bitmap backBmp = BitmapFactory.decodeResource(getResources(), sourceResId);
		// have to horizontally flip the card background to make it normal
		Matrix m = new Matrix();
		// Mirroring with scale (-1, 1) flips left to right.
		m.setScale(-1, 1);
		backBmp = Bitmap.createBitmap(backBmp, 0, 0, backBmp.getWidth(), backBmp.getHeight(), m, true);
		// END of flipping back background
		
		// make the digital cardback the same size as the card front
		cardBack = Bitmap.createBitmap(500, 315, Bitmap.Config.ARGB_8888);
		Rect rsrc = new Rect(0, 0, backBmp.getWidth(), backBmp.getHeight());
		Rect rdst = new Rect(0, 0, 500, 315);
		Canvas tempCanvas = new Canvas();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		tempCanvas.setBitmap(cardBack);  
		tempCanvas.drawBitmap(backBmp, rsrc, rdst, paint);
		
		// return the final bitmap
		// best to scale it here so only have to do it once
		return Bitmap.createScaledBitmap(cardBack, 512, 256, true);
	}
	
	private void showPictureDialog(){
		final AlertDialog.Builder d = new AlertDialog.Builder(this);
		
		// get the member and card data
		final Person person = Person.getFromSaved(Card3DActivity.this);
		final Card card = Card.getFromSaved(Card3DActivity.this);
		
		// get all possible pictures
		CardType[] allpictures = CardType.values();
		
		// list of the codes of the available pictures
		final List<String> picturecodes = new ArrayList<String>();
		
		// build the list of pictures the member may choose
		boolean hasAbrDesig = person.getmDesignationList().contains(Enums.Designation.ABR);
		boolean hasCommercialStatus = person.ismCommercialStatus();
		List<CardType> availablePicturesList = new ArrayList<CardType>();
		for (CardType ct : allpictures){
			// ABR needs the ABR designation, COMMERCIAL needs commercial status, all others are always available
			if ((ct == CardType.ABR && hasAbrDesig) || (ct == CardType.COMMERCIAL && hasCommercialStatus) || (ct != CardType.ABR && ct != CardType.COMMERCIAL)){
				availablePicturesList.add(ct);
			}
		}
		
		// need to convert the available pictures list to an array
		String[] availablePicturesArray = new String[availablePicturesList.size()];
		int pictureIndex = 0;
		for (CardType ct : availablePicturesList){
			// use the friendly string for what the user sees on the dialog
			availablePicturesArray[pictureIndex] = ct.toUserFriendlyString();
			// add to the code list to get the ids to send to the backend later
			picturecodes.add(ct.toString());
			pictureIndex++;
		}

		// find the current card
		String cardvalue = card.getmCardBackground();
		
		// create an array of checked boxes and check the current card
		// (there is only one possible card so it's a little less complicated)
		boolean []selected = new boolean[availablePicturesList.size()];
		int index = 0;
		// Stays 0 when the saved background matches no offered type: the first item shows as
		// chosen, and is what Save keeps unless another is tapped.
		int selectedindex = 0;
		for (CardType ct : availablePicturesList){
			// loop through each possible item and mark selected
			if (ct.toString().equals(cardvalue)){
				selected[index] = true;
				selectedindex = index;
			} else {
				selected[index] = false;
			}
			index++;
		}
		if (!selected[selectedindex])
			card.setmCardBackground(picturecodes.get(selectedindex));
		// load the radio button box using the names of the pictures and the selected index
		
		
		d.setSingleChoiceItems(availablePicturesArray, selectedindex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Globals.DEBUG_MODE)Log.i("MARK2", "clicked: " + picturecodes.get(which));
				// set the card class's background to the selected background
				card.setmCardBackground(picturecodes.get(which));
			}
		});
			
			// Set up the positive button click listener
			d.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (Globals.DEBUG_MODE)Log.i("MARK2", "saving selection: " + card.getmCardBackground());
					
					// track
					if (!Globals.DEBUG_MODE)Globals.track("Card", "Change Card Design",card.getmCardBackground(), Card3DActivity.this);
					
					// save changed card to store for when it's next loaded
					Card.save(card, Card3DActivity.this);
					
					// save the changed card to the backend
					callSetCard(person, card);
				}
					
			});
			
			// Show the builder object
			d.show();
		}
		
	private void callSetCard(Person person, Card card){
    	
    	// tell api to initiate async call using the saved person and card values
    	final int asyncid = Globals.getNextUniqueId();
    	
    	// give the user notification that the app is loading
    	final ProgressDialog dialog = ProgressDialog.show(Card3DActivity.this, "", 
                "Loading. Please wait...", true);
    	
    	// once the async call is finished sending from api
    	Globals.getApi(Card3DActivity.this).addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener(){

			@Override
			public void onApiCallFinished(Api.ApiCallFinishedEvent evt) {
				
    			// if this is the correct sending api async id as the last id used, then read the data returned
    			// record, then let user know and refresh
				if (evt.getUniqueId() == asyncid){
					// only listen for this call's reply
					Globals.getApi(Card3DActivity.this).removeOnApiCallFinishedListener(this);
					if (evt.getDataResult() == Enums.DATA_RESULT.GOOD){

						// success - update the card, dismiss the dialog box
						updateCard();
						dialog.dismiss(); // remove the notification

					} else {
						// failure: show a dialog
						dialog.dismiss(); // remove the notification
						updateCard();
						showProblemDialog("There was a problem.");
					}
				}
			}
    	});
    	
    	// find the card type matching the saved background
    	CardType ct = null;
    	String cardvalue = card.getmCardBackground();
    	// ct stays null when the background matches no CardType; a null background throws here.
    	for (CardType c : CardType.values()){
    		if(cardvalue.equals(c.toString())){
    			ct = c;
    		}
    	}
    	
    	
    	List<Designation> ds = card.getmCardDesignationList();
    	if (Globals.DEBUG_MODE)Log.i("MARK2", "setting card background: " + ct + ", designations: " + ds);
   
    	// save the card class to the store for consistency purposes
    	Card.save(card,this);
    	
    	Globals.getApi(Card3DActivity.this).setCard(asyncid, ct, ds);
    	
    }
	
    private void showDesignationDialog(){
		final AlertDialog.Builder d = new AlertDialog.Builder(this);
		
		// get the member and card data
		final Person person = Person.getFromSaved(Card3DActivity.this);
		final Card card = Card.getFromSaved(Card3DActivity.this);
		
		if (Globals.DEBUG_MODE)Log.i("MARK2", "show des dialog: " + card.getmCardDesignationListAsString());
		
		List<Designation> alldesignations = person.getmDesignationList();
		
		if (alldesignations.size() != 0){

			List<Designation> selecteddesignations = card.getmCardDesignationList();
			// Depends on this comma string being in the same order as getmDesignationList, since
			// selected[i] is matched to elements[i].
			final String[] elements = person.getmDesignationListAsString().split(",");
			
			final boolean []selected = new boolean[alldesignations.size()];
			
			int index = 0;
			for (Designation des : alldesignations){
				if (selecteddesignations.contains(des)){
					selected[index] = true;
				} else {
					selected[index] = false;
				}
				index++;
			}
			// load the checkbox button box using the names of the designations and selected array
			
			
			d.setMultiChoiceItems(elements, selected, new DialogInterface.OnMultiChoiceClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					   if (isChecked) {
						   if (Globals.DEBUG_MODE)Log.i("MARK2", "ischecked");
					       selected[which] = true;
					   } else {
						   if (Globals.DEBUG_MODE)Log.i("MARK2", "isnotchecked");
					       selected[which] = false;
					   }
				   }
			});
			
			// Set up the positive button click listener
			d.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(Globals.DEBUG_MODE)Log.i("MARK2", "saving elements: " + elements);
					// create new list to store selected designations
					List<Designation> chosenDesignations = new ArrayList<Designation>();
					// for each element, check if it should be added to the list of chosen designations
					for (int i = 0; i < elements.length; i++){
						// if the designation was selected, add it, otherwise don't
						if (selected[i]){
							// create an enum from the string and add it to the list
							chosenDesignations.add(Enums.Designation.valueOf(elements[i]));
						}
					}
					
					if (Globals.DEBUG_MODE)Log.i("MARK2", "saving chosen desigs: " + chosenDesignations);
					
					// set the card class's designations list
					card.setmCardDesignationList(chosenDesignations);
					
					if (Globals.DEBUG_MODE)Log.i("MARK2", "&&** " + card.getmCardDesignationListAsString());
					
					// track
					if (!Globals.DEBUG_MODE)Globals.track("Card", "Change Designation", "" + chosenDesignations.size(),Card3DActivity.this);
					
					// save changed card to store for when it's next loaded
					Card.save(card, Card3DActivity.this);
					// save the changed card to the backend
					callSetCard(person, card);
				}
				
			});
			
			// Show the builder object
			d.show();
		} else {
			Toast.makeText(this, "No designations.", Toast.LENGTH_SHORT).show();
		}
    }
    
    private void showProblemDialog(String message){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
    		.setCancelable(false)
    		.setTitle("Card Problem")
    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	           @Override
    	           public void onClick(DialogInterface dialog, int id) {
						// if user clicks ok, close this activity
						Card3DActivity.this.finish(); // finish deletes the activity from the stack and returns to the previously open activity
    	           }
    	       });
    	builder.create().show();
    }
}
