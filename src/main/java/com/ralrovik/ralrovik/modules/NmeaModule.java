/*
 * Keeps the most recent NMEA lines in a fixed array of fifteen strings, newest first, and shows
 * them in a text field. addNmea shifts the array and rewrites the whole field, but only while this
 * module is on screen, its view exists and capture is not paused. Lines that arrive otherwise are
 * dropped, not stored. getView rebuilds the text from the array, so kept lines reappear. A
 * play/pause button toggles capture.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;
import android.widget.EditText;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public class NmeaModule implements RalroVikModule {

  private static final int MAX_LINES = 15;

  private static final String CLASS_NAME = "com.ralrovik.ralrovik.modules.NmeaModule";

  private final String[] lines = new String[MAX_LINES];

  /**
   * Set by the constructor, so getInstance returns the last constructed module, or null before any
   * exists.
   */
  private static NmeaModule instance;

  private EditText text = null;

  /**
   * Capture starts enabled; pause and resume only flip this flag.
   */
  private boolean started = true;

  /**
   * constructor
   */
  public NmeaModule() {
    super();
    instance = this;
    for (int i = 0; i < MAX_LINES; i++) {
      lines[i] = "";
    }
  }

  /**
   * singleton
   * @return expected
   */
  public static NmeaModule getInstance() {
    return instance;
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getActionButtons(com.ralrovik.ralrovik.AbstractRalroVikActivity)
   */
  @Override
  public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity pActivity) {
    Vector<AtorImageButton> result = new Vector<AtorImageButton>();

    AtorImageButton b;
    // The icon reflects the state when the buttons are built: pause while running, play while
    // paused.
    if (started) {
      b = ModuleHelper.getActionButton(pActivity, "b_pause96");
    } else {
      b = ModuleHelper.getActionButton(pActivity, "b_play96");
    }

    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) {
        if (started) {
          pause();
        } else {
          resume();
        }

        if (AbstractRalroVikActivity.getRalroVik() != null) {
          AbstractRalroVikActivity.getRalroVik().showModule();
        }
      }
    });

    result.add(b);

    return result;
  }

  protected void resume() {
    started = true;
  }

  protected void pause() {
    started = false;
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#onDataUpdated()
   */
  @Override
  public void onDataUpdated() {
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getView(com.ralrovik.ralrovik.AbstractRalroVikActivity)
   */
  @Override
  public View getView(final AbstractRalroVikActivity pActivity) {
    View result = pActivity.getLayoutInflater().inflate(R.layout.nmea, null);
    text = (EditText) result.findViewById(R.id.nmea_text);

    // Each line gets a trailing newline, including the last, so the field always holds fifteen
    // lines; unused ones are the constructor's empty strings.
    StringBuffer b = new StringBuffer(1024);
    for (int i = 0; i < MAX_LINES; i++) {
      b.append(lines[i]);
      b.append('\n');
    }

    text.setText(b);

    return result;
  }

  /**
   * add a line
   * @param pString new line
   */
  public void addNmea(final String pString) {
    if ((AbstractRalroVikActivity.getRalroVik() != null) && getModuleName().equals(AbstractRalroVikActivity.getRalroVik().getActualModuleName())
        && started && (text != null) && (pString != null)) {
      try {
        // Shift every entry down one slot from the end, so the oldest line at index 14 is
        // overwritten and index 0 is freed. For example, [A,B,...] becomes [new,A,B,...].
        for (int i = MAX_LINES - 1; i > 0; i--) {
          lines[i] = lines[i - 1];
        }

        lines[0] = pString.trim();

        StringBuffer b = new StringBuffer(1024);
        for (int i = 0; i < MAX_LINES; i++) {
          b.append(lines[i]);
          b.append('\n');
        }

        text.setText(b);
      } catch (Throwable t) {
        // Any failure while updating the field is logged and swallowed, so it does not reach the
        // caller.
        Logger.warn(CLASS_NAME, "addNmea", t);
      }
    }
  }

  /**
   * @see com.ralrovik.ralrovik.modules.RalroVikModule#getModuleName()
   */
  @Override
  public String getModuleName() {
    return RalroVikApp.getStringStatic(R.string.MODULE_NMEA);
  }
}
