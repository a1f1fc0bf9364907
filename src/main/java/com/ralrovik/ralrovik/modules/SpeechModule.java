/*
 * Speaks typed text aloud: getView inflates the speech layout and keeps its text field, and the
 * single action button passes that field's current text to SpeechAndroid.say.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.speech.SpeechAndroid;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

/**
 * text to speech module
 * 
 * 
 */
public class SpeechModule implements RalroVikModule {
	@SuppressWarnings("unused")
	private static final String CLASS_NAME = SpeechModule.class.getName();

	/**
	 * Set by getView; null until the view has been built.
	 */
	EditText text = null;

	@Override
	public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity pActivity) {
		Vector<AtorImageButton> buttons = new Vector<AtorImageButton>();
		AtorImageButton button = ModuleHelper.getActionButton(pActivity, "b_speech96");
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a built view there is no text to read, so the click does nothing.
				if(text!=null){
					SpeechAndroid.say(text.getText().toString());
				}
			}
		});
		buttons.add(button);
		
		return buttons;
	}	

	@Override
	public View getView(final AbstractRalroVikActivity pActivity) {
		// Each call replaces the stored text field, so the button reads from the most recently
		// built view.
		View view = pActivity.getLayoutInflater().inflate(R.layout.speech, null);
		text = (EditText) view.findViewById(R.id.speech_text);

		return view;
	}

	@Override
	public void onDataUpdated() {		
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_SPEECH);
	}
}
