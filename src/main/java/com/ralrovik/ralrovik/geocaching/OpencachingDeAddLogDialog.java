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
import java.util.List;
import java.util.Locale;

/**
 * dialog to write an own log of an opencaching.de cache
 */
public class OpencachingDeAddLogDialog extends Dialog implements RalroVikConfigKeys
{
  /** class name for debugging */
  private static final String CLASS_NAME = OpencachingDeAddLogDialog.class.getName();
  /** OKAPI log types, in the order of the spinner */
  private static final String[] LOG_TYPES = { "Found it", "Didn't find it" };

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
  public OpencachingDeAddLogDialog(final PoiDetailActivity pContext, 
                                   final PoiGeoCache pPoiGeocache)
  {
    super(pContext);
    activity = pContext;
    geocache = pPoiGeocache;

    setTitle(getContext().getText(R.string.DISP_GEOCACHING_COM_ADD_LOG));

    View view = getLayoutInflater().inflate(R.layout.geocaching_add_log, null);
    addContentView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    LinearLayout logLayout = (LinearLayout)view.findViewById(R.id.geocachingLayout);
    LinearLayout actionMenuBar = (LinearLayout)view.findViewById(R.id.actionMenuBar);

    TextView textView = new TextView(pContext);
    textView.setText(pPoiGeocache.getName());
    logLayout.addView(textView);

    spinner = new Spinner(pContext);
    List<String> list = new ArrayList<String>();
    list.add(getContext().getText(R.string.DISP_GEOCACHING_COM_LOG_FOUND).toString());
    list.add(getContext().getText(R.string.DISP_GEOCACHING_COM_LOG_NOT_FOUND).toString());
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(pContext, 
                android.R.layout.simple_spinner_item, list);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(dataAdapter);
    logLayout.addView(spinner);

    datePicker = new DatePicker(pContext);
    datePicker.setCalendarViewShown(false);
    logLayout.addView(datePicker);

    comment = new EditText(pContext);
    comment.setSingleLine(false);
    comment.setLines(5);
    comment.setText(ConfigurationAndroid.getInstance().getValue("geocaching.logComment", ""));
    comment.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    comment.setGravity(Gravity.TOP);
    logLayout.addView(comment);

    AtorImageButton okButton = ModuleHelper.getActionButton(getContext(), "b_yes96");
    okButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        String commentString = comment.getText().toString();
        Logger.debug(CLASS_NAME, "OpencachingDeAddLogDialog", "comment: " + commentString);
        ConfigurationAndroid.getInstance().setValue("geocaching.logComment", commentString);
        // the day as picked, without a time
        String date = String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(),
                                    datePicker.getMonth() + 1, datePicker.getDayOfMonth());
        OpencachingDeLoader.sendLog(geocache.getIdentifier(),
                                    LOG_TYPES[spinner.getSelectedItemPosition()],
                                    date, commentString);
        dismiss();
        if (activity != null)
        {
          activity.finish();
        }
      }
    });
    actionMenuBar.addView(okButton);

    AtorImageButton cancelButton = ModuleHelper.getActionButton(getContext(), "b_no96");
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        dismiss();
      }
    });
    actionMenuBar.addView(cancelButton);

    getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, 
                          LinearLayout.LayoutParams.FILL_PARENT);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }
}
