/*
 * Gives plain java.io file operations behind a path-string interface. The pContext argument is
 * ignored here but lets a subclass route the same calls elsewhere. Paths are built by joining
 * strings with the platform separator. writeTestFile and the directory-aware getOutputStream go
 * through getFile, deleteFile and the one-argument getOutputStream, so overriding those also
 * changes these two.
 */
package com.ralrovik.libator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTools {
	
	  private final static String CLASS_NAME = FileTools.class.getName();
	
	  /**
	   * Writes a small test file and deletes it again in the finally block, whether or not the
	   * write succeeded; any exception, including a failed open, shows a toast and yields false.
	   */
	  public boolean writeTestFile(final String pDir, final Object pContext) {
			try {
				final String filename = getFile(pDir, "test.txt", pContext);
			    try (final FileOutputStream out = new FileOutputStream(filename)) {
			      out.write("writeable\n".getBytes());
			    } finally {
			      deleteFile(getFile(pDir, "test.txt", pContext), pContext);
			    }
			    return true;
			    }
			    catch (final Exception e) {
			    	final String msg = "Directory not writeable: " + pDir;
					  GUI.makeToast(msg);
			      return false;
			    }
	  }

	   public boolean deleteFile(final String pFilename, final Object pContext) {
		return new File(pFilename).delete();
    }  
	   
	   public InputStream getInputStream(final String pFilename,
			      final Object pContext) {
			    try {
				      return new FileInputStream(pFilename);
				    }
				    catch (final FileNotFoundException e) {
				    	Logger.warn(CLASS_NAME, "getInputStream", e);
				      return null;
				    }
		  }
	  
	   public OutputStream getOutputStream(final String pFilename, final Object pContext) {
		    try {
		      // Opening creates the file or truncates an existing one; a failure returns null
		      // without logging, unlike getInputStream.
		      return new FileOutputStream(pFilename);
		    }
		    catch (final FileNotFoundException e) {
		      return null;
		    }  		   
	   }
	   
	   public OutputStream getOutputStream(final String pDirectory,	      
		final String pFilename, final Object pContext) {
    return getOutputStream(getFile(pDirectory, pFilename, pContext), pContext);
}
   
	   public boolean isDirectory(final String pDirname, final Object pContext) {
		return new File(pDirname + File.separatorChar).isDirectory();
}
	   public boolean isFile(final String pFilename, final Object pContext) {
		return new File(pFilename).isFile();
	    }
	   
	   public String getSubdir(final String pDirname, final String pSubdirname, final Object pContext) {
			return pDirname + File.separatorChar + pSubdirname;
	   }
	   
	   public String getFile(final String pDirname, final String pFilename, final Object pContext) {
			// Only joins strings: nothing checks that the directory or file exists.
			return pDirname + File.separatorChar + pFilename;
	   }
	   
	   public boolean createSubdir(final String pDirname, final String pSubdirname, final Object pContext) {
			final String filename = pDirname + File.separatorChar + pSubdirname;
			// mkdirs also creates missing parent directories, and returns false when the directory
			// already exists.
			return new File(filename).mkdirs();
		}
	   
	   public boolean removeSubdir(final String pDirname, final String pSubdirname, final Object pContext) {
			final String filename = pDirname + File.separatorChar + pSubdirname;
			// File.delete removes a directory only when it is empty, so a non-empty subdirectory
			// gives false.
			return new File(filename).delete();
		}	   
}
