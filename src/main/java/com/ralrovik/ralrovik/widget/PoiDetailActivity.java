/*
 * Shows one point of interest, passed in through the starting intent, as a full-window detail view
 * and lets the user act on it. onCreate binds the views, applies the stored font scale and reads
 * the editable flag and the POI from the intent extras. It then hands the POI to setPoi, which
 * fills each view according to the POI's runtime class and builds the action bar buttons. The
 * showDescription overloads put the description into the WebView or into the edit field, depending
 * on editable. For geocaches, logEntryShown picks between the description and one of its logs.
 */
package com.ralrovik.ralrovik.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.geocaching.GcDatabaseAndroid;
import com.ralrovik.ralrovik.geocaching.GeocachingComAddLogDialog;
import com.ralrovik.ralrovik.geocaching.OpencachingDeAddLogDialog;
import com.ralrovik.ralrovik.geocaching.OpencachingDeLoader;
import com.ralrovik.ralrovik.geocaching.PoiGeoCache;
import com.ralrovik.ralrovik.geocaching.PoiGeoCache.Source;
import com.ralrovik.ralrovik.geocaching.PoiGeoCacheLog;
import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.poi.PoiDatabaseAndroid;
import com.ralrovik.ralrovik.poi.PoiGeonames;
import com.ralrovik.ralrovik.poi.PoiIconAndroid;
import com.ralrovik.ralrovik.poi.PoiWithType;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;
import com.ralrovik.ralrovik.positionsharing.PoiFriend;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;
import com.ralrovik.libator.widget.AtorImageButton;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * Expects its intent to carry a Poi under BROADCAST_ACTION_POI and, optionally, a Boolean under
 * BROADCAST_ACTION_EDITABLE; without a Poi the activity finishes straight away.
 */
public class PoiDetailActivity extends Activity
	implements RalroVikConfigKeys
	{
	private static final String CLASS_NAME = PoiDetailActivity.class.getName();
	
	/**
	 * Intent extra keys, both read with getSerializableExtra, so callers must put a serializable
	 * Poi under POI and a Boolean under EDITABLE.
	 */
	public static final String BROADCAST_ACTION_POI = "POI";
	public static final String BROADCAST_ACTION_EDITABLE = "EDITABLE";
	/**
	 * Elapsed-time format: a day count, a unit word, then zero-padded hours, minutes and seconds;
	 * 93784 seconds gives 1, "days", 26 % 24 = 2, 3, 4, which prints "1days 02:03:04".
	 */
	private static final String FORMAT_DAYS_HOUR_MIN_SEC = "%d%s %02d:%02d:%02d";
	
	Poi poi = null;
	EditText title = null;
	TextView idTV = null;
	AtorImageButton icon = null;
	TextView typeTV = null;
	TextView elevationTV = null;
	WebView descriptionWV = null;
	EditText descriptionEdit = null;
	TextView hintTV = null;
	TextView copyrightTV = null;
	LinearLayout actionMenuBar = null;
	/**
	 * -1 means the description is shown; 0 to logs.size() - 1 selects a geocache log;
	 * showDescription(PoiGeoCache) clamps the value back into that range before using it.
	 */
	int logEntryShown = -1;
	
	/**
	 * Comes from the intent extra and can be forced true by setPoi; it decides whether the title
	 * and description can be edited and whether a save button is added.
	 */
	boolean editable = false;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState); 
        
        // requestWindowFeature has to be called before setContentView, otherwise Android throws
        // when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        setContentView(R.layout.poi_details);
        
        title = (EditText) findViewById(R.id.title);
        idTV = (TextView) findViewById(R.id.id);
        icon = (AtorImageButton) findViewById(R.id.icon);
        typeTV = (TextView) findViewById(R.id.type);
        elevationTV = (TextView) findViewById(R.id.elevation);
        descriptionWV = (WebView) findViewById(R.id.description);
        descriptionEdit = (EditText) findViewById(R.id.descriptionEdit);
        hintTV = (TextView) findViewById(R.id.hint);
        copyrightTV = (TextView) findViewById(R.id.copyright);
        actionMenuBar = (LinearLayout) findViewById(R.id.actionMenuBar);
        
        // Runs after the views are bound, because setFontScale only adjusts and configures the
        // WebView when descriptionWV is non-null.
        setFontScale();
        
        final Intent intent = getIntent();
        // A missing extra or any value that is not a Boolean leaves editable at false.
        Object editableExtra = intent.getSerializableExtra(BROADCAST_ACTION_EDITABLE);
        if (editableExtra instanceof Boolean)
        	editable = (Boolean) editableExtra;
        
        // setPoi runs before the editable branch below because it can switch editable on for
        // identifiers starting with "RALROVIK_", and that branch must see the final value.
        final Object poiExtra = intent.getSerializableExtra(BROADCAST_ACTION_POI);
        // Without a Poi the activity is finished, but finish does not return from onCreate, so the
        // editable branch below still runs on the bound views.
        if (poiExtra instanceof Poi)
        	{
	        setPoi((Poi) poiExtra);
        	}
        else
        	close();
        
        Logger.debug(CLASS_NAME, "onCreate", "editable: " + editable);
        // In editable mode the title takes keyboard focus and the edit field replaces the WebView;
        // otherwise the title is read-only and the WebView shows the HTML description.
        if (editable == true)
        	{
        	title.setClickable(true);
        	title.setCursorVisible(true);
        	title.setFocusable(true);
        	title.setFocusableInTouchMode(true);
        	
        	descriptionWV.setVisibility(View.GONE);
        	descriptionEdit.setVisibility(View.VISIBLE);
        	}
        else
        	{
        	title.setClickable(false);
        	title.setCursorVisible(false);
        	title.setFocusable(false);
        	title.setFocusableInTouchMode(false);
        	
        	descriptionWV.setVisibility(View.VISIBLE);
        	descriptionEdit.setVisibility(View.GONE);
        	}
        }
    
    /**
     * Reads the "ator.fontScale" setting, default 1.0, and writes it into the resources
     * configuration together with the default display's metrics, so text sized in sp follows the
     * user's scale.
     */
    public void setFontScale()
    	{
        float scale = ConfigurationAndroid.getInstance().getFloatValue("ator.fontScale", 1.0f);
        Logger.debug(CLASS_NAME, "setFontScale", "scale: " + scale);
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = scale;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = this.getWindowManager();
        Display d = wm.getDefaultDisplay();
        d.getMetrics(metrics);
        getResources().updateConfiguration(configuration, metrics);
        if (descriptionWV != null)
        	{
			// setInitialScale takes a percentage: a current scale of 1.0 and a font scale of 1.2
			// give 1.0 × 100 × 1.2 = 120.
			float desiredScale = (descriptionWV.getScale() * 100f) * scale;
        	descriptionWV.setInitialScale((int) desiredScale);
        	
            // Pages are cached in the app cache directory up to 50 MiB, and
            // LOAD_CACHE_ELSE_NETWORK serves cached content, even when expired, before going to
            // the network.
            descriptionWV.getSettings().setAppCacheMaxSize(50 * 1024 * 1024);
            descriptionWV.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            descriptionWV.getSettings().setAllowFileAccess(false);
            descriptionWV.getSettings().setAppCacheEnabled(true);
            descriptionWV.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        	}
    	}
    
	/**
	 * Stores the POI and fills each bound view by the POI's runtime type; every view is
	 * null-checked first. Each call appends another set of buttons to actionMenuBar, since the bar
	 * is never cleared here.
	 */
	public void setPoi(final Poi poi)
		{
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		this.poi = poi;
		Logger.debug(CLASS_NAME, "setPoi", "poi: " + this.poi);
		
		// check if this poi is editable
		if (this.poi.getIdentifier().startsWith("RALROVIK_") == true)
			editable = true;
		
		if (title != null)
			title.setText(poi.getName());
		if (idTV != null)
			idTV.setText(poi.getIdentifier());
		
		// An icon is shown only for a PoiWithType whose bitmap is an Android bitmap; any other
		// bitmap leaves the button unchanged and logs a warning.
		if ((icon != null) && (this.poi instanceof PoiWithType))
			{
			Logger.debug(CLASS_NAME, "setPoi", "set icon");
			Bitmap poiIcon = ((PoiWithType) this.poi).getIcon();
			if (poiIcon instanceof BitmapAndroid)
				{
				BitmapAndroid iconAndroid = (BitmapAndroid) poiIcon;
				BitmapDrawable drawable = new BitmapDrawable(getResources(), iconAndroid.getAndroidBitmap());
				icon.setIcon(drawable);
				
				// In editable mode, tapping the icon opens a popup with every known icon; picking
				// one sets the POI's type to that icon's key and shows the new icon.
				if (editable)
					{
					icon.setOnClickListener(new View.OnClickListener()
						{
						@Override
						public void onClick(final View pView)
							{
							Logger.warn(CLASS_NAME, "setPoi", "TODO show all icons for selection");
							final AtorPopupMenu popupMenu = new AtorPopupMenu(icon);
							int iconLocation[] = new int[2];
							pView.getLocationInWindow(iconLocation);
							final HashMap<String, Bitmap> icons = PoiIconAndroid.getInstance().getIcons();
							final ArrayList<String> keys = new ArrayList<String>(icons.keySet());
							// Sorting the keys gives the popup a stable alphabetical order instead
							// of the hash map's iteration order.
							Collections.sort(keys);
							for (final String key : keys)
								{
								final AtorPopupMenuButton iconButton = new AtorPopupMenuButton(RalroVikApp.getContext());
								iconButton.setIcon(icons.get(key));
								iconButton.setOnClickListener(new View.OnClickListener()
									{
									@Override
									public void onClick(final View pView)
										{
										// The POI is read again at click time through the outer
										// instance, not captured when the menu was built.
										if (PoiDetailActivity.this.poi instanceof PoiWithType)
											{
											((PoiWithType) PoiDetailActivity.this.poi).setType(key);
											Logger.debug(CLASS_NAME, "setPoi", "set type: " + key);
											
											setIcon(icons.get(key));
											}
										else
											Logger.warn(CLASS_NAME, "setPoi", "unknown poi class: " + PoiDetailActivity.this.poi.getClass().getName());
										}
									});
								
								popupMenu.addButton(iconButton);
								}

							popupMenu.show(new Point(iconLocation[0], iconLocation[1]));
							}
						});
					}
				}
			else
				Logger.warn(CLASS_NAME, "setPoi", "could not get icon");
			}
		
		if (typeTV != null)
			{
			// Geocache type line: the type, then in brackets the container and the D and T ratings
			// formatted with "#.#", with negative ratings left out. For example "Traditional",
			// "Small", 1.5 and 2.0 give "Traditional (Small D1.5 T2)". A found cache is wrapped in
			// a green font tag that Html.fromHtml renders.
			if (poi instanceof PoiGeoCache)
				{
				final PoiGeoCache poiGeoCache = (PoiGeoCache) poi;
				
				String out = poiGeoCache.getType();
				DecimalFormat dec = new DecimalFormat("#.#");
				out += " (";
				if (poiGeoCache.getContainer() != null)
					out += poiGeoCache.getContainer();
				out += (poiGeoCache.getDifficulty() >= 0f) ? " D" + dec.format(poiGeoCache.getDifficulty()) : "";
				out += (poiGeoCache.getTerrain() >= 0f) ? " T" + dec.format(poiGeoCache.getTerrain()) : "";
				out += ")";
				
				if (poiGeoCache.isFoundByUser())
					out = "<font color=\"green\">" + out + "</font>";
				
				typeTV.setText(Html.fromHtml(out));
				}
			else if (poi instanceof PoiFriend)
				{
				final PoiFriend poiFriend = (PoiFriend) poi;
				Logger.debug(CLASS_NAME, "setPoi", "time: " + poiFriend.getTime());
				// Seconds since the friend was last seen, with getTime in milliseconds; a time of
				// 0 leaves only "Last seen: " with no duration.
				final int seconds = (int) ((System.currentTimeMillis() - poiFriend.getTime()) / 1000);
				String out = (poiFriend.getTime() != 0) ? String.format(FORMAT_DAYS_HOUR_MIN_SEC,
						seconds / 60 / 60 / 24, "days", //$NON-NLS-1$
						seconds / 60 / 60 % 24,
						seconds / 60 % 60,
						seconds % 60) : ""; //$NON-NLS-1$
				
				typeTV.setText("Last seen: " + out);
				}
			else if (poi instanceof PoiWithType)
				{
				String type = ((PoiWithType) poi).getType();
				typeTV.setText(type);
				}
			else
				typeTV.setVisibility(View.GONE);
			}

		if (elevationTV != null)
			{
			// Hidden by default and shown only when the POI reports an elevation, truncated to
			// whole meters: 412.7 shows as "412m".
			elevationTV.setVisibility(View.GONE);
			if (poi instanceof PoiWithTypeDescription)
				{
				PoiWithTypeDescription poiType = (PoiWithTypeDescription) poi;
				if (poiType.hasElevation())
					{
					elevationTV.setVisibility(View.VISIBLE);
					elevationTV.setText((int) poiType.getElevation() + "m");
					}
				}
			}
		
		// Both branches test the types in the same order, so a POI that matches several types goes
		// to the first matching showDescription overload; an unmatched POI hides the view for that
		// mode.
		if (editable)
			{
			descriptionWV.setVisibility(View.GONE);
			
			if (descriptionEdit != null)
				{
				if (poi instanceof PoiGeoCache)
					{
					final PoiGeoCache geocache = (PoiGeoCache) poi;
					showDescription(geocache);
					}
				else if (poi instanceof PoiGeonames)
					{
					final PoiGeonames geonames = (PoiGeonames) poi;
					showDescription(geonames);
					}
				else if (poi instanceof PoiWithTypeDescription)
					{
					final PoiWithTypeDescription poiDesc = (PoiWithTypeDescription) poi;
					showDescription(poiDesc);
					}
				else
					descriptionEdit.setVisibility(View.GONE);				
				}
			}
		else
			{
			if (descriptionWV != null)
				{
				if (poi instanceof PoiGeoCache)
					{
					final PoiGeoCache geocache = (PoiGeoCache) poi;
					showDescription(geocache);
					}
				else if (poi instanceof PoiGeonames)
					{
					final PoiGeonames geonames = (PoiGeonames) poi;
					showDescription(geonames);
					}
				else if (poi instanceof PoiWithTypeDescription)
					{
					final PoiWithTypeDescription poiDesc = (PoiWithTypeDescription) poi;
					showDescription(poiDesc);
					}
				else
					descriptionWV.setVisibility(View.GONE);
				}
			}
		
		if (hintTV != null)
			{
			Logger.debug(CLASS_NAME, "setPoi", "hint");
			// The hint line appears only for a geocache whose hint is non-null and non-empty.
			if (poi instanceof PoiGeoCache)
				{
				final PoiGeoCache poiGeoCache = (PoiGeoCache) poi;
				String hint = poiGeoCache.getHint();
				if ((hint == null) || (hint.isEmpty() == true))
					hintTV.setVisibility(View.GONE);
				else
					hintTV.setText(hint);
				}
			else
				hintTV.setVisibility(View.GONE);
			}
		if (copyrightTV != null)
			{
			copyrightTV.setVisibility(View.GONE);
			if (poi instanceof PoiGeoCache)
				{
				final PoiGeoCache poiGeoCache = (PoiGeoCache) poi;
				}
			}
		
		// Buttons are added in a fixed order: close, set destination, then geocache or geonames
		// buttons, save when editable, and delete last.
		if (actionMenuBar != null)
			{
			// close
    		final AtorImageButton noButton = ModuleHelper.getActionButton(this, "b_no96");
			noButton.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(final View pView)
					{
					close();
					}
				});
			actionMenuBar.addView(noButton);
			
			// set destination
    		final AtorImageButton destinationButton = ModuleHelper.getActionButton(this, "b_target96");
			destinationButton.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(final View pView)
					{
					// A PoiFriend is passed to its own overload of setDestinationPosition; after
					// the destination is set the activity closes.
					if (PoiDetailActivity.this.poi != null)
						{
						if (PoiDetailActivity.this.poi instanceof PoiFriend)
							MapDataAndroid.getInstance().setDestinationPosition((PoiFriend) PoiDetailActivity.this.poi);
						else
							MapDataAndroid.getInstance().setDestinationPosition(PoiDetailActivity.this.poi);
						close();
						}
					}
				});
			actionMenuBar.addView(destinationButton);
			
			if (poi instanceof PoiGeoCache)
				{
				final PoiGeoCache geocache = (PoiGeoCache) poi;
				// Log arrows appear only when the cache has logs. They only move logEntryShown and
				// redraw, relying on the clamp in showDescription: left from -1 gives -2, which is
				// reset to -1, and with 3 logs, right from 2 gives 3, which is reset to 2.
				if (geocache.getLogs().size() > 0)
					{
		    		final AtorImageButton leftButton = ModuleHelper.getActionButton(this, "b_left96");
					leftButton.setOnClickListener(new View.OnClickListener()
						{
						@Override
						public void onClick(final View pView)
							{
							final PoiGeoCache poi = (PoiGeoCache) PoiDetailActivity.this.poi;
							logEntryShown--;
							showDescription(poi);
							}
						});
					actionMenuBar.addView(leftButton);

		    		final AtorImageButton rightButton = ModuleHelper.getActionButton(this, "b_right96");
					rightButton.setOnClickListener(new View.OnClickListener()
						{
						@Override
						public void onClick(final View pView)
							{
							final PoiGeoCache poi = (PoiGeoCache) PoiDetailActivity.this.poi;
							logEntryShown++;
							showDescription(poi);
							}
						});
					actionMenuBar.addView(rightButton);
					}
				
				String hint = geocache.getHint();
				if ((hint != null) && (hint.isEmpty() == false))
					{
		    		// Shown only when a hint exists; the click reads the hint again and shows it
		    		// in an information dialog.
		    		final AtorImageButton helpButton = ModuleHelper.getActionButton(this, "b_help96");
					helpButton.setOnClickListener(new View.OnClickListener()
						{
						@Override
						public void onClick(final View pView)
							{
							final PoiGeoCache poi = (PoiGeoCache) PoiDetailActivity.this.poi;
							String hint = poi.getHint();
							InformationDialog.information(PoiDetailActivity.this, hint);
							}
						});
					actionMenuBar.addView(helpButton);
					}
				
				// Each log dialog is offered only for its own source, and only when that source's
				// feature is enabled or the user is logged in.
				if ((geocache.getSource() == Source.GEOCACHING_COM)
						&& (RalroVikApp.hasFeatureGeocachingCom() == true))
					{
		    		final AtorImageButton editButton = ModuleHelper.getActionButton(this, "b_edit96");
		    		editButton.setOnClickListener(new View.OnClickListener()
						{
						@Override
						public void onClick(final View pView)
							{
							final PoiGeoCache poi = (PoiGeoCache) PoiDetailActivity.this.poi;
							GeocachingComAddLogDialog dialog = new GeocachingComAddLogDialog(PoiDetailActivity.this, poi);
							dialog.show();
							}
						});
					actionMenuBar.addView(editButton);
					}
				
				if ((geocache.getSource() == Source.OPENCACHING_DE)
						&& (OpencachingDeLoader.isLoggedIn() == true))
					{
		    		final AtorImageButton editButton = ModuleHelper.getActionButton(this, "b_edit96");
		    		editButton.setOnClickListener(new View.OnClickListener()
						{
						@Override
						public void onClick(final View pView)
							{
							final PoiGeoCache poi = (PoiGeoCache) PoiDetailActivity.this.poi;
							OpencachingDeAddLogDialog dialog = new OpencachingDeAddLogDialog(PoiDetailActivity.this, poi);
							dialog.show();
							}
						});
					actionMenuBar.addView(editButton);
					}
				
				
				
	    		// Always added for geocaches. A click opens the external URL when one is set;
	    		// otherwise, for the GEOCACHING_COM source with the feature enabled, it builds a
	    		// URL from the identifier, and in every other case the click does nothing.
	    		final AtorImageButton internetButton = ModuleHelper.getActionButton(this, "b_internet96");
				internetButton.setOnClickListener(new View.OnClickListener()
					{
					@Override
					public void onClick(final View pView)
						{
						final PoiGeoCache poi = (PoiGeoCache) PoiDetailActivity.this.poi;
						if ((poi.getExternalUrl() != null)
								&& (poi.getExternalUrl().isEmpty() == false))
							{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(poi.getExternalUrl()));
							startActivity(intent);
							}
						else if ((poi.getSource() == Source.GEOCACHING_COM)
								&& (RalroVikApp.hasFeatureGeocachingCom() == true))
							{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://coord.info/" + poi.getIdentifier()));
							startActivity(intent);
							}
						}
					});
				actionMenuBar.addView(internetButton);
				}
			if (poi instanceof PoiGeonames)
				{
				final PoiGeonames geonames = (PoiGeonames) poi;
				if ((geonames.getExternalUrl() != null)
						&& (geonames.getExternalUrl().isEmpty() == false))
					{
		    		final AtorImageButton internetButton = ModuleHelper.getActionButton(this, "b_internet96");
		    		internetButton.setOnClickListener(new View.OnClickListener()
						{
						@Override
						public void onClick(final View pView)
							{
							final PoiGeonames poi = (PoiGeonames) PoiDetailActivity.this.poi;
							if ((poi.getExternalUrl() != null)
									&& (poi.getExternalUrl().isEmpty() == false))
								{
								String url = poi.getExternalUrl();
								if (url.startsWith("http") == false)
									url = "http://" + url;
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
								}
							}
						});
		    		actionMenuBar.addView(internetButton);
					}
				}
			
			Logger.debug(CLASS_NAME, "setPoi", "button: editable: " + editable);
			// Save takes the title and edit field text at click time, writes them into the POI,
			// stores it, and clears the map data's POIs.
			if (editable)
				{
				// save
	    		final AtorImageButton saveButton = ModuleHelper.getActionButton(this, "b_save96");
				saveButton.setOnClickListener(new View.OnClickListener()
					{
					@Override
					public void onClick(final View pView)
						{
						// Only POIs with the "RALROVIK_" prefix are saved. A POI that is not a
						// PoiGeonames fails the cast, ends in the catch, and nothing is written.
						if (PoiDetailActivity.this.poi.getIdentifier().startsWith("RALROVIK_"))
							{
							try
								{
								PoiGeonames geonames = (PoiGeonames) PoiDetailActivity.this.poi;
								geonames.setName(title.getText().toString());
								geonames.setDescription(descriptionEdit.getText().toString());
								Logger.warn(CLASS_NAME, "setPoi", "save poi: " + geonames);	
								PoiDatabaseAndroid.getInstance().insertOrUpdatePoi(geonames);
								RalroVikFactory.getInstance().getMapData().clearPois();
								}
							catch (Exception ex)
								{
								Logger.warn(CLASS_NAME, "setPoi", ex);								
								}
							}
						}
					});
				actionMenuBar.addView(saveButton);
				Logger.debug(CLASS_NAME, "setPoi", "save added");
				}
			
			// delete
    		final AtorImageButton deleteButton = ModuleHelper.getActionButton(this, "b_trash96");
			// Geocaches are deleted from the geocache database and all other POIs from the POI
			// database. On any exception the error is logged and the activity stays open; on
			// success the map's POIs are cleared and the activity closes.
			deleteButton.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(final View pView)
					{
					try
						{
						if (PoiDetailActivity.this.poi instanceof PoiGeoCache)
							GcDatabaseAndroid.getInstance().delete(PoiDetailActivity.this.poi);
						else
							PoiDatabaseAndroid.getInstance().delete(PoiDetailActivity.this.poi);
						RalroVikFactory.getInstance().getMapData().clearPois();
						close();
						}
					catch (Exception ex)
						{
						Logger.warn(CLASS_NAME, "setPoi", "could not delete poi: " + ex);
						}
					}
				});
			actionMenuBar.addView(deleteButton);
			Logger.debug(CLASS_NAME, "setPoi", "delete added");
			}
		}
	
	
	/**
	 * Clamps logEntryShown to the range -1 to logs.size() - 1, then loads either the cache
	 * description or the selected log's text. With no logs the upper bound is -1, so only the
	 * description can show. An empty description hides the WebView.
	 */
	private void showDescription(final PoiGeoCache poi)
		{
		if (descriptionWV == null)
			return;
			
		if (logEntryShown < -1)
			logEntryShown = -1;
		
		Vector<PoiGeoCacheLog> logs = poi.getLogs();
		if (logEntryShown >= logs.size())
			logEntryShown = logs.size() - 1;
		
		if (logEntryShown == -1)
			{
			String description = poi.getDescription();
			if ((description != null) && (description.isEmpty() == false))
				{
				descriptionWV.loadDataWithBaseURL(webBaseUrl(poi.getExternalUrl()), description, "text/html", "UTF-8", null);
				// Setting any WebViewClient keeps link navigation inside this WebView instead of
				// handing URLs to another app; the overridden callback adds nothing.
				descriptionWV.setWebViewClient(new WebViewClient()
					{
					@Override
					public void onPageFinished(final WebView pView, final String pUrl)
						{
						}
					});
				}
			else
				descriptionWV.setVisibility(View.GONE);
			}
		else
			{
			descriptionWV.loadDataWithBaseURL(webBaseUrl(poi.getExternalUrl()), logs.elementAt(logEntryShown).getText(), "text/html", "UTF-8", null);
			}
		}
	
	private static String webBaseUrl(final String url)
		{
		if (url == null)
			return null;
		final String scheme = Uri.parse(url).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
			return url;
		return null;
		}
	
	/**
	 * In editable mode a non-empty description is copied into the edit field; otherwise the edit
	 * field keeps its text and only the WebView is hidden. In view mode the description is loaded
	 * as HTML with the base from webBaseUrl.
	 */
	private void showDescription(final PoiGeonames poi)
		{
		if (editable)
			{
			String description = poi.getDescription();
			if ((description != null) && (description.isEmpty() == false))
				{
				descriptionEdit.setText(description);
				}
			else
				descriptionWV.setVisibility(View.GONE);
			}
		else
			{
			if (descriptionWV == null)
				return;
			
			String description = poi.getDescription();
			if ((description != null) && (description.isEmpty() == false))
				{
				descriptionWV.loadDataWithBaseURL(webBaseUrl(poi.getExternalUrl()), description, "text/html", "UTF-8", null);
				descriptionWV.setWebViewClient(new WebViewClient()
					{
					@Override
					public void onPageFinished(final WebView pView, final String pUrl)
						{
						}
					});
				}
			else
				descriptionWV.setVisibility(View.GONE);
			}
		}
	
	/**
	 * In editable mode the edit field is shown only when a description exists and is hidden
	 * otherwise. In view mode the WebView is made visible again before loading, since an earlier
	 * call may have hidden it.
	 */
	private void showDescription(final PoiWithTypeDescription poi)
		{
		if (editable)
			{
			descriptionWV.setVisibility(View.GONE);
			
			if (descriptionEdit == null)
				return;
				
			String description = poi.getDescription();
			if ((description != null) && (description.isEmpty() == false))
				{
				descriptionEdit.setVisibility(View.VISIBLE);
				descriptionEdit.setText(description);
				}
			else
				{
				Logger.warn(CLASS_NAME, "showDescription(PoiWithTypeDescription)", "no description");
				descriptionEdit.setVisibility(View.GONE);
				}
			}
		else
			{
			if (descriptionWV == null)
				return;
			
			String description = poi.getDescription();
			if ((description != null) && (description.isEmpty() == false))
				{
				descriptionWV.setVisibility(View.VISIBLE);
				// No base URL here, so relative links in the description do not resolve. The text
				// goes in as it is, so a '#' or '%' in it is shown and does not cut it off.
				descriptionWV.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
				Logger.debug(CLASS_NAME, "showDescription(PoiWithTypeDescription)", description);
				descriptionWV.setWebViewClient(new WebViewClient()
					{
					@Override
					public void onPageFinished(final WebView pView, final String pUrl)
						{
						}
					});
				}
			else
				{
				Logger.warn(CLASS_NAME, "showDescription(PoiWithTypeDescription)", "no description");
				descriptionWV.setVisibility(View.GONE);
				}
			}
		}
	
	/**
	 * Ends the activity without setting a result; used by the close, destination and delete
	 * buttons and when the intent has no Poi.
	 */
	private void close()
		{
		this.finish();
		}

	/**
	 * Replaces the icon button's drawable when the bitmap is an Android bitmap and ignores any
	 * other kind. requestLayout lets the button measure itself again for the new drawable's size.
	 */
	public void setIcon(Bitmap pBitmap)
		{
		if (pBitmap instanceof BitmapAndroid)
			{
			BitmapAndroid iconAndroid = (BitmapAndroid) pBitmap;
			BitmapDrawable drawable = new BitmapDrawable(getResources(), iconAndroid.getAndroidBitmap());
			icon.setIcon(drawable);
			icon.requestLayout();
			}
		}
	}
