/*
 * Shows toasts through the application object when it still has a context, and offers no string
 * selection on this platform.
 */
package com.ralrovik.libator;

import android.widget.Toast;

import com.ralrovik.ralrovik.RalroVikApp;

import java.util.Vector;

public class SystemGUIAndroid extends SystemGUIAndroidBase
        implements SystemGUI {

    @Override
    public void makeToast(
            final String pToastText,
            final GUI.ToastLength pLength) {

        // context may already be gone; then do nothing
        if(RalroVikApp.getContext() != null) {
            // Any length other than LONG, including null, gives a short toast.
            if (pLength == GUI.ToastLength.LONG) {
                RalroVikApp.makeToast(pToastText, Toast.LENGTH_LONG);
            } else {
                RalroVikApp.makeToast(pToastText, Toast.LENGTH_SHORT);
            }
        }

    }

    /**
     * Always returns null, whatever the input.
     */
    @Override
    public String selectString(
            final Vector<String> pStrings) {
        // selection is not supported here
        return null;
    }

}
