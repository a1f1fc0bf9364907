package com.ralrovik.libator.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrovik.libator.Factory;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

/**
 * Runnable so that show() can post the dialog to the UI thread.
 */
public class InformationDialog implements Runnable {

    /**
     * our classname
     */
    private static final String CLASS_NAME = InformationDialog.class.getCanonicalName();

    /**
     * information dialog title
     */
    protected CharSequence title = null;

    /**
     * information dialog text
     */
    protected CharSequence text = "";

    /**
     * information dialog yes listener
     */
    protected View.OnClickListener yesListener = null;

    /**
     * information dialog
     */
    protected Dialog dialog = null;

    /**
     * the information text view
     */
    protected TextView textView = null;

    /**
     * the information dialog activity
     */
    protected android.app.Activity activity = (android.app.Activity) Factory.getActivity();

    /**
     * the information dialog context
     */
    protected android.content.Context context = (android.content.Context) Factory.getActivity();

    /**
     * create an information dialog
     *
     * @param pActivity the current activity
     * @param pMessage the message to be displayed
     */
	public InformationDialog(
            final android.app.Activity pActivity,
            final CharSequence pMessage) {

        text = pMessage;
        // Only the activity is replaced. The context field keeps the Factory activity from
        // construction, and the dialog is built on that whenever it is non-null.
        activity = pActivity;
	}

    /**
     * create an information dialog
     *
     * @param pActivity the current activity
     * @param pTitle the title of the dialog
     * @param pMessage the message to be displayed
     */
	public InformationDialog(
            final android.app.Activity pActivity,
            final CharSequence pTitle,
            final CharSequence pMessage) {

        title = pTitle;
        text = pMessage;
        activity = pActivity;
	}

    /**
     * create an information dialog
     *
     * @param pMessage the message to be displayed
     */
	public InformationDialog(
            final CharSequence pMessage) {
        // Activity and context both come from Factory at construction.
        text = pMessage;
    }

    /**
     * create an information dialog
     *
     * @param pTitle the title of the dialog
     * @param pMessage the message to be displayed
     */
	public InformationDialog(
            final CharSequence pTitle,
            final CharSequence pMessage) {
        title = pTitle;
        text = pMessage;
    }

    /**
     * settter for informationdialog text
     * @param pNewText - the new text
     */
    protected void setText(
            final CharSequence pNewText) {

        // Stored even with no view yet, so a later showInformationDialogInternal uses it.
        text = pNewText;
        if(textView != null) {
            if((pNewText != null)) {
                textView.setText(pNewText);
                textView.invalidate();
            } else {
                // Once hidden, a later non-null text sets the content but does not make the view
                // visible again.
                textView.setVisibility(android.view.View.GONE);
            }
        }
    }


    /**
	 * display information dialog
     *
     * @param pActivity the activity to be used
	 * @param pMessage the message to be displayed
	 */
    public static void information(
            final android.app.Activity pActivity,
            final CharSequence pMessage) {
		new InformationDialog(pActivity, pMessage).show();
    }

    /**
	 * display information dialog
     *
     * @param pMessage the message to be displayed
     */
    public static void information(
            final CharSequence pMessage) {
		new InformationDialog(pMessage).show();
    }

    /**
	 * display information dialog
     *
     * @param pTitle the title of the dialog
     * @param pMessage the message to be displayed
     */
    public static void information(
            final CharSequence pTitle,
            final CharSequence pMessage) {
        Logger.debug(CLASS_NAME, "information", "start");
		new InformationDialog(pTitle, pMessage).show();
    }

    /**
	 * display information dialog
     *
     * @param pActivity the current activity
     * @param pTitle the title of the dialog
     * @param pMessage the message to be displayed
     */
    public static void information(
            final android.app.Activity pActivity,
            final CharSequence pTitle,
            final CharSequence pMessage) {
        Logger.debug(CLASS_NAME, "information", "start");
		new InformationDialog(pActivity, pTitle, pMessage).show();
    }

    /**
     * display this dialog
     *
     */
    public void show() {
        Logger.debug(CLASS_NAME, "show", "start");
        // the dialog has to be shown in the UI thread
        if(android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Logger.debug(CLASS_NAME, "show", "show directly");
            showInformationDialogInternal();
        } else {
            Logger.debug(CLASS_NAME, "show", "show in thread");
            // Off the UI thread with no activity, nothing is shown and only a warning is logged.
            if(activity != null) {
                activity.runOnUiThread(this);
            } else {
                Logger.warn(CLASS_NAME, "show", "no activity");
            }
        }
    }

    /**
     * setter for information dialog yes listener
     *
     * @param pListener the new yesListener
     */
    public void setYesListener(
            final View.OnClickListener pListener) {
        yesListener = pListener;
    }

    /**
     * (re-) draw the information dialog
     */
    protected void showInformationDialogInternal() {

        Logger.debug(CLASS_NAME, "showInformationDialogInternal", "start: " + text);

        try {
            android.view.View v = null;

            // The activity is fetched again here in case Factory had none when this object was
            // created.
            if(activity == null) {
                // fall back to the current activity
                activity = (android.app.Activity) Factory.getActivity();
            }
            // The activity is used as context only when no context was set.
            if(context == null && activity != null) {
                Logger.warn(CLASS_NAME, "showInformationDialogInternal", "found activity but no context");
                if(activity instanceof android.app.Activity) {
                    context = activity;
                } else {
                    Logger.warn(CLASS_NAME, "showInformationDialogInternal", "activity not of type Activity: " + activity);
                }
            } else {
                Logger.warn(CLASS_NAME, "showInformationDialogInternal", "no activity: " + activity);
            }
            if(context != null) {
                // A new Dialog is made on each call. The old reference is overwritten, not
                // dismissed.
                dialog = new Dialog(context);
                // requestWindowFeature must come before any content is added; called later, it
                // throws.
                dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); //Controlling width and height.
                // Inflated with a null root, so the layout root's params are dropped; lp below
                // supplies them.
                v = dialog.getLayoutInflater().inflate(com.ralrovik.libator.R.layout.information, null);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.addContentView(v, lp);
                // title
                TextView infotitle = (TextView)v.findViewById(com.ralrovik.libator.R.id.information_title);
                // Missing views in the layout are tolerated; that part is just skipped.
                if(infotitle != null) {
                    if(title != null) {
                        infotitle.setText(title);
                    } else {
                        infotitle.setVisibility(android.view.View.GONE);
                    }
                }
                // text
                textView = (TextView)v.findViewById(com.ralrovik.libator.R.id.information_text);
                if(textView != null) {
                    if(text != null) {
                        textView.setText(text);
                    } else {
                        textView.setVisibility(android.view.View.GONE);
                    }
                }

                android.widget.LinearLayout actionmenubar = (android.widget.LinearLayout)v.findViewById(com.ralrovik.libator.R.id.actionMenuBar);
                if(actionmenubar != null) {
                    // A new yes button is added on each show.
                    AtorImageButton b_yes = new AtorImageButton(context, "b_yes96");
                    b_yes.setPadding(0, 0, 0, 0);
                    b_yes.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(final android.view.View v) {

                            // yesListener is read at click time, so setYesListener after show
                            // still takes effect.
                            if(yesListener != null) {
                                yesListener.onClick(v);
                            }
                            // Dismissed after the listener runs; if the listener throws, the
                            // dialog stays open.
                            dialog.dismiss();
                        }
                    });
                    actionmenubar.addView(b_yes);
                }

                v.requestLayout();

                dialog.getWindow().setBackgroundDrawableResource(com.ralrovik.libator.R.color.lightBackground);
                Logger.debug(CLASS_NAME, "showInformationDialogInternal", "color set");
                dialog.show();
            } else {
                Logger.warn(CLASS_NAME, "showInformationDialogInternal", "no context", new Exception());
            }

        } catch(Exception ex) {
            Logger.warn(CLASS_NAME, "showInformationDialogInternal", "text: " + text);
            Logger.warn(CLASS_NAME, "showInformationDialogInternal", ex.toString());
        }
	}

    /**
     * thread method to display the information dialog in the UI thread
     *
     */
    @Override
    public void run() {
        // Reached through runOnUiThread, so this runs on the UI thread.
        Logger.debug(CLASS_NAME, "run", "start");
        showInformationDialogInternal();
    }
}
