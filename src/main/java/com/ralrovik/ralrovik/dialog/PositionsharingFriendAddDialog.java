/*
 * Opens a full-screen form for adding a position sharing friend by id and name. The constructor
 * inflates the layout and looks up both edit fields. It then builds yes and no buttons into the
 * layout's action bar. Yes reads the fields, constructs a PositionsharingFriend and closes the
 * dialog. No just closes it. A missing layout or action bar is only logged, which leaves a dialog
 * without those controls.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

public class PositionsharingFriendAddDialog extends Dialog implements RalroVikConfigKeys
{
    
	private static final String CLASS_NAME = PositionsharingFriendAddDialog.class.getCanonicalName();
	
	View view = null;
	LinearLayout actionMenuBar = null;
	EditText idEdit = null;
	EditText nameEdit = null;

	
    public PositionsharingFriendAddDialog( Context pContext)
    {
        super(pContext);

        setTitle(getContext().getText(R.string.DISP_POSITION_SHARING_ADD_FRIEND));

        // The window fills the screen, while the inflated content itself is added with
        // wrap-content parameters.
        getWindow().setLayout (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        LayoutInflater inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.positionsharing_friends_add, null);
     	// If inflation yields null, no content or buttons are added, and only the warning in the
     	// else branch records it.
     	if (view!=null)
        {
     		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
     		addContentView(view, params);

     		idEdit = (EditText) view.findViewById(R.id.positionsharing_add_id);
     		nameEdit = (EditText) view.findViewById(R.id.positionsharing_add_name);
     		
     		actionMenuBar = (LinearLayout) view.findViewById(R.id.actionMenuBar);
     		if(actionMenuBar!=null)
     		{
     			Logger.debug(CLASS_NAME, "PositionsharingFriendAddDialog", "actionMenuBar found");
     			
     			// Buttons come from ModuleHelper by image name. They are added yes first and then
     			// no, which sets their order in the bar.
     			AtorImageButton button = ModuleHelper.getActionButton(getContext(), "b_yes96");
     			button.setOnClickListener(new View.OnClickListener(){
     		         public void onClick(View v)
     		         {
     		        	 try
     		        	 {
     		        		String id = null;
     		        		// Either edit field may be missing from the layout. Without the id
     		        		// field, id stays null and yes does nothing. An empty field gives ""
     		        		// and is still passed on.
     		        		if(idEdit!=null)
     		        		{
     		        			id = idEdit.getText().toString();
     		        		}
     		        		String name = null;
     		        		if(PositionsharingFriendAddDialog.this.nameEdit!=null)
     		        		{
     		        		    name = PositionsharingFriendAddDialog.this.nameEdit.getText().toString();
     		        		}
     		        		if(id!=null)
     		        		{
     		        			// The new friend object is not kept here; only its construction is
     		        			// used. The dialog closes only after this returns normally.
     		        			new PositionsharingFriend(id, name, true);
	     		              	PositionsharingFriendAddDialog.this.dismiss();
     		        		}
     		        	 }
     		        	 catch(Throwable t)
     		        	 {
     		        		// Throwable is caught so any failure while reading the fields or
     		        		// creating the friend is logged. Because dismiss is skipped, the
     		        		// dialog stays open.
     		        		Logger.warn(CLASS_NAME, "PositionsharingFriendAddDialog",  t);
     		        	 }
     		         }
     			 });
     			actionMenuBar.addView(button);
     			
     			button = ModuleHelper.getActionButton(getContext(), "b_no96");
     			button.setOnClickListener(new View.OnClickListener(){
     		         public void onClick(View v){

     		              // No performs no configuration change and only closes the dialog.
     		              PositionsharingFriendAddDialog.this.dismiss();
     		         }
     			});
     			actionMenuBar.addView(button);
     		}
     		else
     		{
     			Logger.warn(CLASS_NAME, "PositionsharingFriendAddDialog", "actionMenuBar not found");
     		}
        }
     	else
     	{
     		Logger.warn(CLASS_NAME, "PositionsharingFriendAddDialog", "view not found");
     	}
    }
}
