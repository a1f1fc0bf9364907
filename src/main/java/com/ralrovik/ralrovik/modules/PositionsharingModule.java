/*
 * Provides the position sharing screen: a row of action buttons and an inflated view with the
 * sharing ID, sharing statistics and the friends list. The action buttons toggle the
 * positionSharing.allowed setting, send the current position through PositionSharer, hand a view
 * link built from the stored ID to an SMS or email app, and open the add-friend dialog. getView
 * fills and filters the ID field, binds the friends adapter and the show-friends toggle, and keeps
 * its widgets in fields. onDataUpdated then refreshes those fields with the shared entry count and
 * the time since the last submission, so it shows nothing until getView has run.
 */
package com.ralrovik.ralrovik.modules;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.StringTextWatcher;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.dialog.AtorPositionsharingFriendColorPickerDialog;
import com.ralrovik.ralrovik.dialog.PositionsharingFriendAddDialog;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.gps.PositionSharer;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;
import com.ralrovik.libator.widget.AtorImageButton;

import java.security.SecureRandom;
import java.util.List;
import java.util.Vector;

/**
 * location sharing module
 * 
 * 
 */
public class PositionsharingModule implements RalroVikModule, RalroVikConfigKeys {
	private static final String CLASS_NAME = PositionsharingModule.class
			.getName();

	/**
	 * These widgets are set by getView and read by onDataUpdated; they stay null until getView
	 * runs or when the layout lacks the id, which is why onDataUpdated checks each one.
	 */
	TextView entries = null;
	TextView lastSubmission = null;
	EditText idField = null;
	ListView listview = null;

	/**
	 * Minutes are not wrapped into hours: 125 seconds gives "2:05" and 3725 seconds gives "62:05".
	 */
	private static final String FORMAT_MIN_SEC = "%d:%02d";

	/**
	 * The buttons are rebuilt on every call, so the start/stop icon reflects the allowed setting
	 * at the moment the module is shown.
	 */
	@Override
	public Vector<AtorImageButton> getActionButtons(
			final AbstractRalroVikActivity pActivity) {
		Vector<AtorImageButton> buttons = new Vector<AtorImageButton>();

		AtorImageButton button = null;

		// A stop icon is shown while sharing is allowed and a go icon while it is not, so the
		// button always offers the opposite of the current state.
		if (ConfigurationAndroid.getInstance().getBooleanValue(
				"positionSharing.allowed", false)) {
			button = ModuleHelper.getActionButton(pActivity,
					"b_stop96");
		} else {
			button = ModuleHelper.getActionButton(pActivity,
					"b_go96");
		}

		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the stored flag, and the final true argument is passed through with the
				// write; the icon is not changed here but by rebuilding the module below.
				boolean value = !ConfigurationAndroid.getInstance()
						.getBooleanValue("positionSharing.allowed",
								false);
				ConfigurationAndroid.getInstance().setValue(
						"positionSharing.allowed", value, true);
				
				// recreate submodule
				if(AbstractRalroVikActivity.getRalroVik()!=null){
					AbstractRalroVikActivity.getRalroVik().showModule();
				}
			}

		});

		buttons.add(button);

		button = ModuleHelper.getActionButton(pActivity,
				"b_send96");
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A failed send is shown to the user as the exception text rather than propagating
				// out of the click handler.
				try {
					PositionSharer.getInstance().sendPosition();
				} catch (Exception e) {
					InformationDialog.information(e.toString());
				}
			}
		});
		buttons.add(button);

		button = ModuleHelper.getActionButton(pActivity,
				"b_sms96");
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same ID that getView shows is appended as the id query parameter of the view
				// URL.
				String id = ConfigurationAndroid.getInstance().getValue(
						"positionSharing.id");

				// An sms: URI with no number lets the messaging app ask for the recipient while
				// the body is prefilled.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("sms:"));
				intent
						.putExtra(
								"sms_body",
								RalroVikApp
										.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_SMS_BODY)
										+ "\n"
										+ PositionSharer.getShowPositionUrl()
										+ "?id=" + id);
				AbstractRalroVikActivity.getRalroVik().startActivity(intent);
			}
		});
		buttons.add(button);

		button = ModuleHelper.getActionButton(pActivity,
				"b_email96");
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String id = ConfigurationAndroid.getInstance().getValue(
						"positionSharing.id");

				// The message/rfc822 type and the empty recipient array leave the choice of app
				// and addresses to the user.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
				intent
						.putExtra(
								Intent.EXTRA_SUBJECT,
								RalroVikApp
										.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL_SUBJECT));
				intent
						.putExtra(
								Intent.EXTRA_TEXT,
								RalroVikApp
										.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL_BODY)
										+ "\n"
										+ PositionSharer.getShowPositionUrl()
										+ "?id=" + id);

				// Unlike the SMS button, a missing handler here is caught and reported with a
				// toast.
				try {
					AbstractRalroVikActivity.getRalroVik().startActivity(intent);
				} catch (ActivityNotFoundException dummy) {
					GUI.makeToast("There are no Email clients installed.");
				}
			}
		});
		buttons.add(button);

		button = ModuleHelper.getActionButton(pActivity,
				"b_friends_add96");
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					new PositionsharingFriendAddDialog(v.getContext()).show();
				} catch (Exception e) {
					InformationDialog.information(e.toString());
				}
			}
		});
		buttons.add(button);
		
		return buttons;
	}

	/**
	 * Inflates a fresh layout on each call and overwrites the widget fields, so later
	 * onDataUpdated calls update only the most recently created view.
	 */
	@Override
	public View getView(final AbstractRalroVikActivity pActivity) {
		View view = pActivity.getLayoutInflater().inflate(
				R.layout.positionsharing, null);

		idField = (EditText) view.findViewById(R.id.positionsharing_id);
		if (idField != null) {
			// When no ID is stored, a random integer from SecureRandom, rendered as decimal text,
			// is offered as the default.
			String id = ConfigurationAndroid.getInstance().getValue(
					"positionSharing.id",
					"" + Math.abs(new SecureRandom().nextInt()));
			Logger.debug(CLASS_NAME, "getView", "value: "
					+ "positionSharing.id" + " '" + id + "'");
			idField.setText(id);
			// The watcher is added after setText, so the initial fill is not treated as an edit.
			idField.addTextChangedListener(new StringTextWatcher(
					"positionSharing.id"));

			// allow only letters and digits, reject input longer than 20 chars
			InputFilter charFilter = new InputFilter() {

				// Android calls this for each edit with the inserted range start to end of source;
				// returning a replacement substitutes it for that range.
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					// The check applies to the inserted chunk, not the field's total length: a
					// paste of 21 or more characters is dropped entirely, while shorter inserts
					// pass on to the character check.
					if (source.length() > 20) {
						return "";
					}

					// Keeps only ASCII letters and digits, so typing "a-b 1" inserts "ab1".
					StringBuffer returnStrBuff = new StringBuffer();
					for (int i = start; i < end; i++) {
						char current = source.charAt(i);
						if ((current >= 'a') && (current <= 'z')
								|| (current >= 'A') && (current <= 'Z')
								|| (current >= '0') && (current <= '9')) {
							returnStrBuff.append(current);
						}
					}
					return returnStrBuff;
				}
			};
			// Setting a new array replaces any filters the layout declared on this field.
			idField.setFilters(new InputFilter[] { charFilter });
		}

		lastSubmission = (TextView) view
				.findViewById(R.id.positionsharing_lastsubmission);

		entries = (TextView) view.findViewById(R.id.positionsharing_entries);
		listview = (ListView) view
				.findViewById(R.id.positionsharing_friends_listview);
		if (listview != null) {
			Logger.debug(CLASS_NAME, "getView", "listview found");
			// The adapter receives the list returned by PositionsharingFriend.getFriends and reads
			// rows from it by index.
			PositionsharingFriendsArrayAdapter adapter = new PositionsharingFriendsArrayAdapter(
					view.getContext(), PositionsharingFriend.getFriends());
			listview.setAdapter(adapter);
		}

		// toggle showing friends on the map
		final AtorImageButton showFriendsButton = (AtorImageButton) view
				.findViewById(R.id.positionsharing_showfriends);
		if (showFriendsButton != null) {
			showFriendsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The default of true means friends are shown until the setting is first
					// turned off.
					boolean showFriends = RalroVikFactory
							.getInstance()
							.getConfig()
							.getBooleanValue(
									"positionSharing.showFriends",
									true);
					showFriends = !showFriends;

					ConfigurationAndroid
							.getInstance()
							.setValue(
									"positionSharing.showFriends",
									showFriends);

					// The module is not rebuilt here, so the icon must be switched directly to
					// match the new value.
					if (showFriends) {
						showFriendsButton.setIconName("b_yes96");
					} else {
						showFriendsButton.setIconName("b_no96");
					}

				}
			});
			// Sets the initial icon from the stored value, using the same default as the click
			// handler.
			boolean showFriends = RalroVikFactory
					.getInstance()
					.getConfig()
					.getBooleanValue(
							"positionSharing.showFriends",
							true);

			if (showFriends) {
				showFriendsButton.setIconName("b_yes96");
			} else {
				showFriendsButton.setIconName("b_no96");
			}
		}

		// Fills the count and time fields immediately instead of waiting for the next data update.
		onDataUpdated();

		return view;
	}

	/**
	 * Each widget is refreshed only if getView found it, so a layout without one of them is
	 * tolerated.
	 */
	@Override
	public void onDataUpdated() {

		if (entries != null) {
			entries.setText(""
					+ PositionSharer.getInstance().getSharedEntries());
		}
		if (lastSubmission != null) {
			long time = PositionSharer.getInstance().getLastShareTime();
			// A last share time of 0 is treated as nothing shared yet and shown as the localized
			// "never" text.
			if (time == 0) {
				String never = RalroVikApp
						.getStringStatic(R.string.DISP_POSITION_SHARING_NEVER);
				lastSubmission.setText(never);
			} else {
				// Converts the elapsed milliseconds to whole seconds, truncating, before splitting
				// into minutes and seconds.
				time = (System.currentTimeMillis() - time) / 1000;
				String text = String.format(FORMAT_MIN_SEC, (int) (time / 60),
						(int) (time % 60));

				lastSubmission.setText(text);
			}
		}
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_POSITIONSHARING);
	}

	/**
	 * Builds one row per friend in the list it was given, wiring visibility, color, center and
	 * trash buttons to that row's friend object.
	 */
	private class PositionsharingFriendsArrayAdapter extends
			ArrayAdapter<PositionsharingFriend> {
		private final Context context;
		private final List<PositionsharingFriend> values;

		public PositionsharingFriendsArrayAdapter(Context pContext,
				List<PositionsharingFriend> pObjects) {
			super(pContext, R.layout.positionsharing_friends_list, pObjects);
			context = pContext;
			values = pObjects;
		}

		/**
		 * A new row is inflated on every call and pConvertView is not reused, so listeners are
		 * always attached to a fresh row.
		 */
		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(
					R.layout.positionsharing_friends_list, pParent, false);

			final PositionsharingFriend friend = values.get(pPosition);

			// set data
			TextView name = (TextView) rowView
					.findViewById(R.id.positionssharing_friends_id);
			name.setText(friend.getId());
			name = (TextView) rowView
					.findViewById(R.id.positionssharing_friends_name);
			name.setText(friend.getName());

			// visible button
			final AtorImageButton visibleButton = (AtorImageButton) rowView
					.findViewById(R.id.visibleButton);
			if (visibleButton != null) {
				// The click listener captures this row's friend, so the toggle acts on that friend
				// even though rows are rebuilt.
				visibleButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Logger.debug(CLASS_NAME, "onClick", "visible clicked");
						// toggle visible state
						friend.setVisible(!friend.isVisible());

						// set drawable
						if (friend.isVisible()) {
							visibleButton.setIconName("b_yes96");

						} else {
							visibleButton.setIconName("b_no96");
						}
						// Redraws the list so every row reflects the changed state.
						notifyDataSetChanged();
					}
				});
				if (friend.isVisible()) {
					visibleButton.setIconName("b_yes96");

				} else {
					visibleButton.setIconName("b_no96");
				}
			}
			// show color
			final AtorImageButton colorButton = (AtorImageButton) rowView
					.findViewById(R.id.colorButton);
			// The button background shows the friend's stored color value.
			if (colorButton != null) {
				// set initial color
				colorButton.setBackgroundColor(friend.getColor());
			
				colorButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Logger.debug(CLASS_NAME, "onClick", "color clicked");

						// The picker is given this adapter, the friend, the main activity and the
						// friend's current color as its starting value.
						new AtorPositionsharingFriendColorPickerDialog(
								PositionsharingFriendsArrayAdapter.this,
								friend, AbstractRalroVikActivity.getRalroVik(),
								friend.getColor()).show();
					}
				});
			}

			final AtorImageButton centerButton = (AtorImageButton) rowView
					.findViewById(R.id.centerButton);
			if (centerButton != null) {
				// The friend is made visible before the position check, so a friend without a
				// position still becomes visible.
				centerButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Logger.debug(CLASS_NAME, "centerButton:onClick",
								"center clicked");

						// set friend to visible
						friend.setVisible(true);

						// center at position
						Position pos = friend.getPosition();
						// A NaN latitude or longitude means no usable position, which is only
						// logged; the map is neither centered nor shown.
						if (Double.isNaN(pos.getLatitude())
								|| Double.isNaN(pos.getLongitude())) {
							Logger.warn(CLASS_NAME, "centerButton:onClick",
									"no position");
						} else {
							MapDataAndroid.getInstance().setCenterPosition(
									pos.getLatitude(), pos.getLongitude());

							// show map
							if (AbstractRalroVikActivity.getRalroVik() != null) {
								AbstractRalroVikActivity.getRalroVik().onMapView(null);
							}
						}
					}
				});
			}
			final AtorImageButton trashButton = (AtorImageButton) rowView
					.findViewById(R.id.trashButton);
			// The friend is removed through PositionsharingFriend, after which the list is redrawn
			// from the adapter's list.
			if (trashButton != null) {
				trashButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Logger.debug(CLASS_NAME, "onClick", "trash clicked");
						PositionsharingFriend.remove(friend);
						notifyDataSetChanged();
					}
				});
			}

			return rowView;
		}

		/**
		 * Tells the list view that item ids stay tied to the same items across data changes.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
