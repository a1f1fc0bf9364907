/*
 * Picks the platform implementation of SystemFactory once, at class load, by reflection: the
 * Android one when Logger reports Android, otherwise the plain Java one. The static getters
 * delegate to it. Loading by class name lets this run where the other platform's class is absent.
 * If loading fails, the getters return null instead of throwing, so callers must check for null.
 */
package com.ralrovik.libator;

public class Factory {
  private final static String CLASS_NAME = Factory.class.getName();
  static private SystemFactory systemFactory = null;
  
  static {
    if (Logger.isAndroid()) {
      try {
    	systemFactory = (SystemFactory) Class.forName("com.ralrovik.libator.SystemFactoryAndroid").newInstance();
      }
      catch (final Throwable e) {
           Logger.warn(CLASS_NAME, "static", e);
      }
    } else {
    	try {
        	systemFactory = (SystemFactory) Class.forName("com.ralrovik.libator.SystemFactoryJava").newInstance();
          }
          catch (final Throwable e) {
               Logger.warn(CLASS_NAME, "static", e);
          }
      }
    
    if (systemFactory == null) {
  	  Logger.warn(CLASS_NAME, "static", "Could not find Factory-Class for system");
    }
  }
  
  static public Configuration getConfig() {
	    if (systemFactory != null) {
		    return systemFactory.getConfig();
	    } else {
	    	return null;
	    }
  }
  
  static public Object getActivity() {
	    if (systemFactory != null) {
		    return systemFactory.getActivity();
	    } else {
	    	return null;
	    }
  }

static public Object getContext() {
    if (systemFactory != null) {
	    return systemFactory.getContext();
    } else {
    	return null;
    }
}
}
