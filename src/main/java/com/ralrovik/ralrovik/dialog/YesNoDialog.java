/*
 * Builds and shows a full-screen confirmation dialog on the InformationDialog base, with a yes
 * button and, if enabled, a negative button and one extra view. The static helpers build an
 * instance and call show() at once, so they never set a no listener, icon or extra view. show()
 * builds the dialog directly on the main thread and otherwise passes this object to the activity's
 * runOnUiThread. The setters must run before show(), because the fields are read only while the
 * layout is built.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;
import com.ralrovik.libator.widget.AtorImageButton;

public class YesNoDialog extends InformationDialog {
    private static final String CLASS_NAME = YesNoDialog.class.getName();

    /**
     * Decides whether the spacer and the negative button are added. setNoListener with a non-null
     * listener, every showNegativeButton variant and setNegativeIcon can turn it on.
     */
    boolean showNegativeButton = false;
    /**
     * Icon name that ModuleHelper.getActionButton uses for the negative button.
     */
    String negativeButtonIconName = "b_no96";
    View.OnClickListener noListener = null;
    View additionalView = null;

    public static void information(final Activity pActivity, final CharSequence pText) {
        YesNoDialog dialog = new YesNoDialog(pActivity, pText);
        dialog.show();
    }

    public static void yesNo(final CharSequence pText) {
        YesNoDialog dialog = new YesNoDialog(pText);
        dialog.show();
    }

    public static void yesNo(final CharSequence pTitle, final CharSequence pText) {
        Logger.debug(CLASS_NAME, "yesNo", "start");
        YesNoDialog dialog = new YesNoDialog(pTitle, pText);
        dialog.show();
    }

    public static void yesNo(final Activity pActivity, final CharSequence pTitle, final CharSequence pText) {
        Logger.debug(CLASS_NAME, "yesNo", "start");
        YesNoDialog dialog = new YesNoDialog(pActivity, pTitle, pText);
        dialog.show();
    }

    public YesNoDialog(final Activity pActivity, final CharSequence pText) {
        super(pActivity,pText);
    }

    public YesNoDialog(final Activity pActivity, final CharSequence pTitle, final CharSequence pText) {
        super(pActivity, pTitle, pText);
    }

    public YesNoDialog(final CharSequence pText) {
        super(pText);
    }

    public YesNoDialog(final CharSequence pTitle, final CharSequence pText) {
        super(pTitle, pText);
    }

    @Override
    public void show() {
        String LOG_CLASS_PART = "show";

        Logger.debug(CLASS_NAME, LOG_CLASS_PART, "start");

        // Views may only be built on the thread of the main looper, so other threads must hand off
        // the work.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Logger.debug(CLASS_NAME,LOG_CLASS_PART,"show directly");
            showInformationDialogInternal();
        } else {
            Logger.debug(CLASS_NAME,LOG_CLASS_PART,"show in thread");
            // With no activity there is nothing to post to, so off the main thread the dialog is
            // silently not shown.
            if (this.activity != null) {
                this.activity.runOnUiThread(this);
            }
        }
    }

    /**
     * A null listener leaves the flag unchanged, so it cannot hide a negative button that was
     * enabled earlier.
     */
    public void setNoListener(final View.OnClickListener pListener) {
        this.noListener = pListener;

        if (pListener != null) {
            showNegativeButton = true;
        }
    }

    @Override
    protected void showInformationDialogInternal() {
        String LOG_CLASS_PART = "showInformationDialogInternal";

        Logger.debug(CLASS_NAME,LOG_CLASS_PART,"start: " + this.text);
        
        try {
            if (this.activity != null) {
                // A new Dialog is created on every call and replaces the one held in this.dialog,
                // which the button handlers later dismiss.
                this.dialog = new Dialog(this.activity);
                this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The window fills the screen, while the inflated content below is added full
                // width but only as tall as it needs.
                this.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

                View inView = this.dialog.getLayoutInflater().inflate(R.layout.information,null);

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                this.dialog.addContentView(inView, params);

                TextView titleText = (TextView) inView.findViewById(R.id.information_title);
                // If the layout lacks the view it is skipped. A null title hides the view instead
                // of showing empty text.
                if (titleText != null ) {
                    if (this.title != null) {
                        titleText.setText(this.title);
                    } else {
                        titleText.setVisibility(View.GONE);
                    }
                }

                this.textView = (TextView) inView.findViewById(R.id.information_text);
                if (this.textView != null) {
                    if (this.text != null) {
                        this.textView.setText(this.text);
                    } else {
                        this.textView.setVisibility(View.GONE);
                    }
                }

                // test for additional content
                if (this.additionalView != null) {
                    // Only one extra view is held, and it is added only when the layout has the
                    // additionalContent container.
                    LinearLayout layout = (LinearLayout) inView.findViewById(R.id.additionalContent);
                    if (layout != null) {
                        layout.addView(this.additionalView);
                    }
                }

                LinearLayout actionMenuBar = inView.findViewById(R.id.actionMenuBar);

                if (actionMenuBar != null) {
                    AtorImageButton button = ModuleHelper.getActionButton(this.activity, "b_yes96");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The yes listener runs before the dismiss, so it still sees the open
                            // dialog. With no listener the button only closes the dialog.
                            if ( YesNoDialog.this.yesListener != null) {
                                YesNoDialog.this.yesListener.onClick(v);
                            }
                            YesNoDialog.this.dialog.dismiss();
                        }
                    });

                    actionMenuBar.addView(button);

                    if (this.showNegativeButton) {
                        // need for spacer
                        ImageView spacerImageButton = new ImageView(activity);
                        // The weight of 1.0 gives the spacer the free space of the bar, which
                        // pushes the yes and no buttons apart.
                        LinearLayout.LayoutParams spacerLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                1.0f
                        );
                        spacerImageButton.setLayoutParams(spacerLayoutParams);
                        actionMenuBar.addView(spacerImageButton);

                        AtorImageButton noButton = ModuleHelper.getActionButton(this.activity, this.negativeButtonIconName);
                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.trace(CLASS_NAME, "onClick", "start");
                                if (YesNoDialog.this.noListener != null) {
                                    Logger.debug(CLASS_NAME, "onClick", "call noListener");
                                    YesNoDialog.this.noListener.onClick(v);
                                }
                                // As with yes, the dialog closes whether or not a no listener was
                                // set.
                                YesNoDialog.this.dialog.dismiss();
                            }
                        });
                        actionMenuBar.addView(noButton);
                    }
                }

                inView.requestLayout();

                this.dialog.getWindow().setBackgroundDrawableResource(R.color.lightBackground);

                this.dialog.show();
            }
        } catch (Exception e) {
            Logger.warn(CLASS_NAME,LOG_CLASS_PART,"text: " + this.text);
            Logger.warn(CLASS_NAME,LOG_CLASS_PART,e.toString());
        }
    }

    /**
     * The flag is set even for a null listener, in which case the negative button just closes the
     * dialog.
     */
    public void showNegativeButton(final View.OnClickListener pListener) {
        this.noListener = pListener;
        this.showNegativeButton = true;
    }

    public void showNegativeButton() {
        this.showNegativeButton = true;
    }

    /**
     * Passing false hides the negative button even when a no listener or icon was set earlier.
     */
    public void showNegativeButton(final boolean pVisible) {
        this.showNegativeButton = pVisible;
    }

    /**
     * Choosing an icon also turns the negative button on.
     */
    public void setNegativeIcon(final String pIconName) {
        this.negativeButtonIconName = pIconName;
        this.showNegativeButton = true;
    }

    /**
     * A later call replaces the earlier view, because only one extra view is kept.
     */
    public void addAdditionalView(final View pView) {
        this.additionalView = pView;
    }
}
