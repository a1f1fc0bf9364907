package com.ralrovik.ralrovik.geocaching;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik.widget.PoiDetailActivity;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * dialog to edit an own log
 */
public class GeocachingComAddLogDialog extends Dialog implements RalroVikConfigKeys
{
  /** class name for debugging */
  private static final String CLASS_NAME = GeocachingComAddLogDialog.class.getName();
  /** view for content */
  View                        view = null;

  /** view for geocaching */
  private LinearLayout        logLayout = null;
  /** layout for action menu */
  LinearLayout                actionMenuBar = null;
  /** poi for geocache */
  PoiGeoCache                 geocache = null;
  /** spinner */
  Spinner                     spinner = null;
  /** date picker */
  DatePicker                  datePicker = null;
  /** comment */
  EditText                    comment = null;
  /** poi detail activity */
  PoiDetailActivity           activity = null;

  /**
   * constructor
   * 
   * @param pContext context
   * @param pPoiGeocache  geocache
   */
  public GeocachingComAddLogDialog(final PoiDetailActivity pContext, 
                                   final PoiGeoCache pPoiGeocache)
  {
    // The activity is kept so that the OK button can finish the detail view after sending the log.
    super(pContext);
    activity = pContext;
    geocache = pPoiGeocache;

    setTitle(getContext().getText(R.string.DISP_GEOCACHING_COM_ADD_LOG));      

    // set view from resources
    view = getLayoutInflater().inflate(R.layout.geocaching_add_log, null);
    android.view.ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);

    addContentView(view, layout);

    // logLayout is used without a null check, so the layout must contain geocachingLayout.
    // actionMenuBar may be absent, in which case the dialog gets no buttons.
    logLayout     = (LinearLayout)view.findViewById(R.id.geocachingLayout);
    actionMenuBar = (LinearLayout)view.findViewById(R.id.actionMenuBar);

    TextView textView = new TextView(pContext);
    textView.setText(pPoiGeocache.getName());
    // Widgets are appended in display order: cache name, log type, date, then comment.
    logLayout.addView(textView);

    spinner = new Spinner(pContext);
    List<String> list = new ArrayList<String>();
    // List order is significant. Position 0 is the found label and position 1 the not-found label,
    // and sendLog maps these positions to log type ids. Reordering the list needs the switch
    // there changed too.
    list.add(getContext().getText(R.string.DISP_GEOCACHING_COM_LOG_FOUND).toString());
    list.add(getContext().getText(R.string.DISP_GEOCACHING_COM_LOG_NOT_FOUND).toString());
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(pContext, 
                android.R.layout.simple_spinner_item, list);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(dataAdapter);

    logLayout.addView(spinner);

    datePicker = new DatePicker(pContext);
    try                                           // not available on every platform version
    {
      // This method is not present on older platform versions. Catching Throwable also covers
      // NoSuchMethodError, so the picker is added either way.
      datePicker.setCalendarViewShown(false);
    }
    catch (Throwable ex)
    {
      // ignore
    }
    logLayout.addView(datePicker);

    // add comment
    comment = new EditText(pContext);
    comment.setSingleLine(false);
    comment.setLines(5);
    // The field starts with the last comment sent, because OK stores the comment under this same
    // key.
    comment.setText(ConfigurationAndroid.getInstance().getValue("geocaching.logComment", ""));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
    comment.setLayoutParams(params);
    comment.setGravity(Gravity.TOP);
    logLayout.addView(comment);    

    // put buttons in dialog
    if (actionMenuBar != null)
    {
      AtorImageButton okButton = ModuleHelper.getActionButton(getContext(), "b_yes96");
      okButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(final View v)
        {
          // store
          Logger.debug(CLASS_NAME, "GeocachingComAddLogDialog", "found: " +
              spinner.getSelectedItemPosition());
          String commentString = comment.getText().toString();
          Logger.debug(CLASS_NAME, "GeocachingComAddLogDialog", "comment: " + commentString);
          // The comment is stored before sending, so it is prefilled next time whatever the send
          // result.
          ConfigurationAndroid.getInstance().setValue("geocaching.logComment", commentString);
          
          sendLog(spinner.getSelectedItemPosition(), commentString);
          // The dialog closes and the detail activity finishes as soon as sendLog returns.
          dismiss();
          
          // finish details view
          if (activity != null)
          {
            activity.finish();
          }
        }
      });
      actionMenuBar.addView(okButton);

      // cancel
      AtorImageButton cancelButton = ModuleHelper.getActionButton(getContext(), "b_no96");
      cancelButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(final View v)
        {
          // Cancel only closes the dialog, so the edited comment is not stored.
          dismiss();
        }
      });
      actionMenuBar.addView(cancelButton);
    }

    // full size
    getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, 
                          LinearLayout.LayoutParams.FILL_PARENT);

    // full screen
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);    
  }

  /**
   * sends the log of the spinner position with the comment
   *
   * @param pPosition the position of the log type in the spinner
   * @param pComment the comment
   */
  protected void sendLog(final int pPosition, final String pComment)
  {
    // Date counts years from 1900 and months from 0, like DatePicker's month. A picker year
    // Y becomes Y-1900, and month 0 is January. The time is UTC midnight of the chosen
    // day, as the log date is sent in UTC.
    Date date = new Date(Date.UTC(datePicker.getYear()-1900, 
                         datePicker.getMonth(), 
                         datePicker.getDayOfMonth(), 0, 0, 0));
    
    // log type
    int logType = 0;
    // Position 0 (found) is sent as type 2 and position 1 (not found) as type 3. Any other
    // position leaves 0.
    switch (pPosition)
    {
    case 0:
      logType = 2;
      break;
      
    case 1:
      logType = 3;
      break;
      
    default:
      break;
    }
    
    GeocachingComActions.sendLog(geocache.getIdentifier(), logType, 
                                 date.getTime(), pComment);
  }
}
