/*
 * Forwards message and selection calls to a platform GUI chosen once at class load by reflection:
 * the Android one when Logger reports Android, and the Swing one otherwise. If that class cannot
 * be loaded, the error is swallowed and a fatal log records the missing GUI. Every call then falls
 * back to logging the message.
 */
package com.ralrovik.libator;

import java.util.Vector;

public class GUI {
  private final static String CLASS_NAME = GUI.class
      .getName();
  static private SystemGUI systemGUI = null;

  static {
    final boolean useAndroid = Logger.isAndroid();
    try {
      if (useAndroid) {
        systemGUI = (SystemGUI) Class.forName(
                "com.ralrovik.libator.SystemGUIAndroid").newInstance();
      }
      else {
        systemGUI = (SystemGUI) Class.forName(
                "com.ralrovik.libator.SystemGUISwing").newInstance();
      }
    }
    catch (final Throwable e) {
    }
    if (systemGUI == null) {
      Logger.fatal(CLASS_NAME, "static",
          "Could not find GUI-Class for system");
    }
  }
  
  public enum ToastLength {
		SHORT,
		LONG
	}

  /**
   * Uses the LONG length when no length is given.
   */
  static public void makeToast(final String pMsg) {
	    if (systemGUI != null) {
	      systemGUI.makeToast(pMsg, ToastLength.LONG);
	    } else {
	    	Logger.info(CLASS_NAME, "makeToast", pMsg);
	    }
	  }
	
	  static public void makeToast(final String pMsg, ToastLength pLength) {
	    if (systemGUI != null) {
	      systemGUI.makeToast(pMsg, pLength);
	    } else {
	    	Logger.info(CLASS_NAME, "makeToast", pMsg);
	    }
	  }
	  
	  static public void showInformation(final String pMsg) {
		    if (systemGUI != null) {
			    systemGUI.showInformation(pMsg);
			    } else {
			    	Logger.info(CLASS_NAME, "showInformation", pMsg);
			    }
		}
	  
	  static public String selectString(final Vector<String> pItems) {
		    if (systemGUI != null) {
			    return systemGUI.selectString(pItems);
		    } else {
		    	Logger.info(CLASS_NAME, "select", pItems.toString());
		    	// Without a GUI no choice is made; this fixed text is returned in place of an item
		    	// from pItems.
		    	return "not implemented yet";
		    }
	  }
}
