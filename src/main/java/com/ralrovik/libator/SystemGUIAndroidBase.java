/*
 * Shared Android base that shows information text in an InformationDialog.
 */
package com.ralrovik.libator;

import com.ralrovik.libator.dialog.InformationDialog;

public abstract class SystemGUIAndroidBase implements SystemGUI {

    @Override
    public void showInformation(
            final String pText) {
        InformationDialog.information(pText);
    }
}
