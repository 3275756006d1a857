/*
 * Dialog that lists the root node's child topics as tappable rows and records the user's choice. A
 * choice is either a tapped topic or a new SEARCHLINK node, created when the search field fires
 * its search or Enter action. Both paths set selectedNode and then cancel, so callers read
 * getSelectedNode and getSearchTerm once the dialog closes. selectedNode stays null if the dialog
 * is dismissed any other way. Rows are filtered by the saved Person's ABR designation and
 * commercial status. The menu background is a diagonal gradient built by a shader factory.
 */
package org.obdato.memberguide;

import android.app.Dialog;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TopicsDialog extends Dialog {

	private EditText searchEntryText;
	private LinearLayout topicHolder;
	private RelativeLayout topicsMenu;
	private Node selectedNode;

	public TopicsDialog(final Context context, Node rootNode) {
		super(context);

		setContentView(R.layout.topics_menu);
		setCanceledOnTouchOutside(true);
		setTitle("Topics");

		searchEntryText = (EditText) findViewById(R.id.searchEntryText);
		topicHolder = (LinearLayout) findViewById(R.id.topicHolder);
		topicsMenu = (RelativeLayout) findViewById(R.id.topicMenu);

		searchEntryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean editorActionHandled = false;

		        // event is null for plain IME actions, which is why it is checked before reading
		        // the key code. Returning false for other actions leaves them to the editor's
		        // default handling.
		        if(actionId == EditorInfo.IME_ACTION_SEARCH
		        		|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		        	// The search term is not stored on this node; callers fetch it separately
		        	// through getSearchTerm.
		        	selectedNode = new Node("Search", -1, Enums.NODE_TYPE.SEARCHLINK);
		        	cancel();
		        	editorActionHandled = true;
		        }
				
				return editorActionHandled;
			}
		});
		
		Person p = Person.getFromSaved(context);
		boolean hasAbrDesig = p.getmDesignationList().contains(Enums.Designation.ABR);
		boolean hasCommercialStatus = p.ismCommercialStatus();
		
		for(final Node node : rootNode.getmSubNodes()) {
			
			// some topics are only shown to members with the ABR designation or commercial status
			boolean abrNode = false;
			boolean commercialNode = false;
			
			// For example, a member with commercial status but no ABR designation skips node 33
			// and still sees node 1550.
			if(node.getmNodeId() == 33) abrNode = true;
			if(node.getmNodeId() == 1550) commercialNode = true;
			
			if(abrNode && !hasAbrDesig) continue;
			if(commercialNode && !hasCommercialStatus) continue;

			TopicMenuItemRelativeLayout tmirl = new TopicMenuItemRelativeLayout(context);
			tmirl.setNode(node);

			topicHolder.addView(tmirl);
			tmirl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					selectedNode = node;
					cancel();
					
				}
			});
			
		}
		
		// The gradient runs from the blue colour at the top left to the light blue colour at the
		// bottom right.
		int blue = context.getResources().getColor(R.color.blue);
		int lightBlue = context.getResources().getColor(R.color.light_blue);
		
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {

			@Override
			public Shader resize(int width, int height) {

				// resize receives the drawable's current size, so the gradient always spans from
				// (0,0) to the opposite corner, whatever size the menu takes.
				LinearGradient lg = new LinearGradient(0, 0, width,
						height, new int[] { blue, lightBlue },
						new float[] { 0, 1 }, Shader.TileMode.REPEAT);
				return lg;
			}
		};

		PaintDrawable pd = new PaintDrawable();
		pd.setShape(new RectShape());
		pd.setShaderFactory(sf);

		topicsMenu.setBackgroundDrawable(pd);

	}
	
	public Node getSelectedNode() {
		return selectedNode;
	}

	/**
	 * The term typed into the search field, for the search that a SEARCHLINK selection starts.
	 */
	public String getSearchTerm() {
		return searchEntryText.getText().toString();
	}
}
