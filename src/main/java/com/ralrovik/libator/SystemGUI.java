package com.ralrovik.libator;

import java.util.Vector;

/**
 * the platform specific GUI behind GUI
 */
public interface SystemGUI {
    void makeToast(String pMsg, GUI.ToastLength pLength);

    void showInformation(String pMsg);

    String selectString(Vector<String> pItems);
}
