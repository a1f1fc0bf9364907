/*
 * Extends the java.io file helpers with Storage Access Framework support. Each overridden method
 * checks for the content:/ prefix and a given Context; if both hold, it works on DocumentFile
 * objects from getDocumentFileFromUri, otherwise it defers to the parent class. Paths stay strings
 * throughout, so content directories, subdirectories and files are passed around as the document
 * URI strings returned by getSubdir and getFile. The static getPath and getDataColumn helpers map
 * document and content URIs back to filesystem paths by querying the providers' _data column.
 */
package com.ralrovik.libator;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileToolsAndroid extends FileTools {
	  private final static String CLASS_NAME = FileToolsAndroid.class
		      .getName();
	  
	   public boolean deleteFile(final String pFilename, final Object pContext) {
			// A content URI is deleted only when it resolves to a file; directories and
			// unresolvable URIs give false. Other paths, or a content URI without a Context, go to
			// File.delete.
			if (pFilename.startsWith("content:/") &&
				pContext != null &&
				pContext instanceof android.content.Context)
				{
				android.support.v4.provider.DocumentFile df = getDocumentFileFromUri((android.content.Context) pContext, pFilename);
				if (df == null) {
					return false;
				}
				Logger.info(CLASS_NAME, "deleteFile", "delete: " + df.getUri().toString());
				if (df.isFile())
				  return df.delete();
				else
					return false;
			} else {
		        return super.deleteFile(pFilename, pContext);
			}
	    }  
	   
	   public InputStream getInputStream(final String pFilename,
			      final Object pContext) {
		   Logger.info(CLASS_NAME, "getInputStream", pFilename);
			// First opens the URI directly through the ContentResolver. Only if that returns null
			// is the URI resolved as a tree document and opened again; if that document is not an
			// existing file, a FileNotFoundException sends control to the catch.
			if (pFilename.startsWith("content:/") &&
				pContext != null &&
				pContext instanceof android.content.Context)
				{
				InputStream ins = null;
				Logger.warn(CLASS_NAME,  "getInputStream", pFilename);
				try {
					ins = ((Context)pContext).getContentResolver().openInputStream(Uri.parse(pFilename));
					if (ins == null) {
						Logger.warn(CLASS_NAME,  "getInputStream", "ContentResolver failed");
						DocumentFile df = getDocumentFileFromUri((android.content.Context)pContext, pFilename);
						if (df != null && df.exists() && df.isFile()) {
							ins = ((Context)pContext).getContentResolver().openInputStream(df.getUri());
					} else {
							throw new FileNotFoundException();
						}
					} else {
						Logger.warn(CLASS_NAME,  "getInputStream", "from ContentResolver: " + ins);
					}
					Logger.warn(CLASS_NAME,  "getInputStream", pFilename + " " + (ins != null));
					return ins;
				} catch (final Exception e) {
					Logger.warn(CLASS_NAME, "getInputStream", e);
				}
			} else if (pFilename.startsWith("content:/")) {
				Logger.warn(CLASS_NAME, "getInputStream", "context invalid: " + pContext);
			}
			// Reached after a failure in the content branch, for a content URI without a usable
			// Context, and for ordinary paths; the parent treats the string as a local path.
			return super.getInputStream(pFilename, pContext);
	  }
	  
	   public OutputStream getOutputStream(final String pFilename, final Object pContext) {
			// Same two-step open as getInputStream: a direct ContentResolver open, then a retry
			// through the resolved document, which must already exist as a file.
			if (pFilename.startsWith("content:/") &&
				pContext != null &&
				pContext instanceof android.content.Context)
				{
				OutputStream outs = null;
				Logger.warn(CLASS_NAME,  "getOutputStream", pFilename);
				try {
					outs = ((Context)pContext).getContentResolver().openOutputStream(Uri.parse(pFilename));
					if (outs == null) {
						Logger.warn(CLASS_NAME, "getOutputStream", "ContentResolver failed");
						DocumentFile df = getDocumentFileFromUri((android.content.Context)pContext, pFilename);
						if (df != null && df.exists() && df.isFile()) {
							outs = ((Context)pContext).getContentResolver().openOutputStream(df.getUri());
					} else {
							throw new FileNotFoundException();
						}
					} else {
						Logger.warn(CLASS_NAME, "getOutputStream", "from ContentResolver: " + outs);
					}
					Logger.warn(CLASS_NAME,  "getOutputStream", pFilename + " " + (outs != null));
					return outs;
				} catch (final Exception e) {
					Logger.warn(CLASS_NAME, "getOutputStream", e);
				}
			}
			// Also reached for content URIs without a Context and after any failure above; the
			// string is then opened as a local path.
			return super.getOutputStream(pFilename, pContext);
		    } 
		   
		   public OutputStream getOutputStream(final String pDirectory,	      
			final String pFilename, final Object pContext) {
				if (pDirectory.startsWith("content:/") &&
					pContext != null &&
					pContext instanceof android.content.Context)
					{
					OutputStream outs = null;
					Logger.debug(CLASS_NAME, "getOutputStream", pDirectory + File.separatorChar + pFilename);
					try {
						// getFile returns null when no file of that name exists, and
						// getDocumentFileFromUri turns that null into null, which triggers
						// creating the file in the directory with MIME type text/plain before it
						// is opened.
						DocumentFile df = getDocumentFileFromUri((android.content.Context)pContext, getFile(pDirectory, pFilename, pContext));
						if (df == null || !df.exists() || !df.isFile()) {
							Logger.info(CLASS_NAME, "getOutputStream", "file does not exist: " + pFilename);
							DocumentFile dpath = getDocumentFileFromUri((android.content.Context)pContext, pDirectory);
							// If the directory itself does not resolve, dpath is null and the
							// resulting NullPointerException is caught below, which leads to the
							// java.io fallback.
							Logger.debug(CLASS_NAME, "getOutputStream", "dir: " + dpath.getUri());
							df = dpath.createFile("text/plain", pFilename);
					}
						outs = ((Context)pContext).getContentResolver().openOutputStream(df.getUri());
						Logger.debug(CLASS_NAME,  "getOutputStream", pFilename + " " + (outs != null));
						return outs;
					} catch (final Exception e) {
						Logger.warn(CLASS_NAME, "getOutputStream", e);
					}
				}
				return super.getOutputStream(pDirectory, pFilename, pContext);
			} 
		   
		   public boolean isDirectory(final String pDirname, final Object pContext) {
				// A null name is neither a directory nor a file; this check runs before
				// startsWith, which would throw on null.
				if (pDirname == null) {
					return false;
				}
				if (pDirname.startsWith("content:/") &&
		    		pContext != null &&
					pContext instanceof android.content.Context)
					{
					android.support.v4.provider.DocumentFile df = getDocumentFileFromUri((android.content.Context) pContext, pDirname);
					if (df == null) {
						return false;
					}
			    		boolean ret = df.isDirectory();
				    	Logger.info(CLASS_NAME, "isDirectory", pDirname + " " + ret + " " + df.getUri());
			    		return ret;
				}
				return super.isDirectory(pDirname, pContext);
		    }
		   public boolean isFile(final String pFilename, final Object pContext) {
				if (pFilename == null) {
					return false;
				}
				if (pFilename.startsWith("content:/") &&
			    		pContext != null &&
						pContext instanceof android.content.Context)
						{
		    		android.support.v4.provider.DocumentFile df = getDocumentFileFromUri((android.content.Context) pContext, pFilename);
		    		if (df == null) {
		    			return false;
		    		}
		    		boolean ret = df.isFile();
		    		Logger.warn(CLASS_NAME, "isFile", pFilename + " " + ret + " " + df.getUri());
		    		return ret;
				}
			    return super.isFile(pFilename, pContext);
		    }
		   
		   /**
		    * For content directories this scans the children for a directory with exactly this
		    * name and returns its document URI. It returns null when none matches, when the directory
		    * cannot be resolved or when there is no Context, unlike the java.io branch, which always
		    * returns a joined path.
		    */
		   public String getSubdir(final String pDirname, final String pSubdirname, final Object pContext) {
			   Logger.info(CLASS_NAME, "getSubdir", "look for subdir in: " + pDirname);
			   if (pDirname.startsWith("content:/")) {
				if (pContext != null &&
					pContext instanceof android.content.Context)
						{
				android.support.v4.provider.DocumentFile d = getDocumentFileFromUri((android.content.Context) pContext, pDirname);
				if (d == null) {
					return null;
				}
				// Children are scanned in listing order, and the first directory whose name
				// matches exactly, case included, is returned.
				for (final android.support.v4.provider.DocumentFile df: d.listFiles()) {
					Logger.debug(CLASS_NAME, "getSubdir", "subdir: " + df.getName());
					if (df.isDirectory() && pSubdirname.equals(df.getName())) {
						Logger.info(CLASS_NAME, "getSubdir", "found subdir: " + df.getUri().toString());
						return df.getUri().toString();
					}
				}
				Logger.info(CLASS_NAME, "getSubdir", "no subdir: " + pSubdirname + " in: " + pDirname);
				}
			} else {	
				return super.getSubdir(pDirname, pSubdirname, pContext);
			}
			return null;
		   }
		   
		  /**
		   * Resolves a document URI string to a DocumentFile. Null input, any exception or a
		   * failed reflective build gives null, so callers only need to check for null.
		   */
		  final private static android.support.v4.provider.DocumentFile getDocumentFileFromUri(final android.content.Context pContext, final String pUri) {
		    	if (pUri == null) {
		    		return null;
		    	}
 		    	try {
		    		android.support.v4.provider.DocumentFile df = android.support.v4.provider.DocumentFile.fromTreeUri(pContext, Uri.parse(pUri));
		    		// The result is compared with the input as a string; equal strings mean the
		    		// input was itself the tree root, and the result is used as is.
		    		if (!pUri.equals(df.getUri().toString())) {
		    		  Logger.warn(CLASS_NAME, "getDocumentFileFromUri", "wrong dir from DocumentFile.fromTreeUri: " + df.getUri().toString());
		    		  Uri uri = Uri.parse(pUri);
		    		  // fromTreeUri resolves to the tree root, so build the document file for the exact uri
		    		  Class<?> cl = Class.forName("android.support.v4.provider.TreeDocumentFile");
		    		  // The constructor is looked up by its parameter types DocumentFile, Context
		    		  // and Uri, and made accessible so it can be called from here; the parent is
		    		  // passed as null.
		    		  java.lang.reflect.Constructor<?> constructor = cl.getDeclaredConstructor(new Class[] {android.support.v4.provider.DocumentFile.class, Context.class, Uri.class});
		    		  constructor.setAccessible(true);
		    		  df = (android.support.v4.provider.DocumentFile)constructor.newInstance(null, pContext, uri);
		    		}
		    		return df;
		    	}
		    	catch (final Throwable e) {
		    		Logger.warn(CLASS_NAME, "getDocumentFileFromUri", e);
		    		return null;
		    	}
		    }
		   
		   /**
		    * For content directories this returns the child document's URI, or null if no file of
		    * that name exists or the directory cannot be resolved. Callers cannot assume a non-null
		    * result the way they can on the java.io branch.
		    */
		   public String getFile(final String pDirname, final String pFilename, final Object pContext) {
				if (pDirname.startsWith("content:/")) {
					if (pContext != null &&
						pContext instanceof android.content.Context)
					{
					android.support.v4.provider.DocumentFile d = getDocumentFileFromUri((android.content.Context) pContext, pDirname);
					if (d == null) {
						return null;
					}
					for (final android.support.v4.provider.DocumentFile df: d.listFiles()) {
						Logger.debug(CLASS_NAME, "getFile", "file: " + df.getName());
						// Only files count: a directory with the same name is skipped, and the
						// first matching file in listing order is returned.
						if (df.isFile() && pFilename.equals(df.getName())) {
							return df.getUri().toString();
						}
					}
					Logger.info(CLASS_NAME, "getFile", "no file: " + pFilename + " in: " + pDirname);
					}
				} else {	
					return super.getFile(pDirname, pFilename, pContext);
				}
				return null;
			   }
		   
		   public boolean createSubdir(final String pDirname, final String pSubdirname, final Object pContext) {
				if (pDirname.startsWith("content:/") &&
						pContext != null &&
			    		pContext instanceof android.content.Context)
					{
					android.support.v4.provider.DocumentFile dir = getDocumentFileFromUri((android.content.Context) pContext, pDirname);
					if (dir == null) {
						return false;
					}
					// createDirectory returns null when the provider cannot create the directory,
					// which becomes false.
					android.support.v4.provider.DocumentFile newDir = dir.createDirectory(pSubdirname);
					Logger.warn(CLASS_NAME, "createSubdir", pDirname + " " + (newDir != null ? newDir.getUri() : null)); 
					return (newDir != null);
				} else {	
					return super.createSubdir(pDirname, pSubdirname, pContext);
				}
			}
		   
		   public boolean removeSubdir(final String pDirname, final String pSubdirname, final Object pContext) {
				if (pDirname.startsWith("content:/") &&
						pContext != null &&
			    		pContext instanceof android.content.Context)
					{
					// The subdirectory is looked up by name, so the result is null if it does not
					// exist, and then there is nothing to remove.
					final String ldir = getSubdir(pDirname, pSubdirname, pContext);
					android.support.v4.provider.DocumentFile dir = getDocumentFileFromUri((android.content.Context) pContext, ldir);
					if (dir == null) {
						return false;
					}
					// Only an empty directory is deleted. A null listing counts as empty, and a
					// directory with any children is left in place and reported as false.
					if (dir.listFiles() == null || dir.listFiles().length == 0) {
					  boolean ret = dir.delete();
					  Logger.warn(CLASS_NAME, "removeSubdir", ldir + " " + ret);
					  return ret;
					} else {
					  Logger.warn(CLASS_NAME, "removeSubdir", "not empty: " +  ldir);
					  return false;
					}
				} else {	
					return super.removeSubdir(pDirname, pSubdirname, pContext);
				}
			}	   

		  /**
		   * Maps a URI to a filesystem path, or returns null. Document URIs (KITKAT and later) are
		   * dispatched by provider authority; other content URIs are queried for _data, and file
		   * URIs give their path. For example, the external storage document id
		   * primary:Download/a.txt becomes the external storage directory plus /Download/a.txt,
		   * while a non-primary volume falls through to the final null.
		   */
		  public static String getPath(final android.content.Context pContext, final Uri pUri) {
		      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && android.provider.DocumentsContract.isDocumentUri(pContext, pUri)) {
		          if (isExternalStorageDocument(pUri)) {
		              final String docId = android.provider.DocumentsContract.getDocumentId(pUri);
		              // the root of a volume has nothing after the colon: "primary:"
		              final String[] split = docId.split(":", 2);
		              final String type = split[0];

		              if ("primary".equalsIgnoreCase(type)) {
		                  return android.os.Environment.getExternalStorageDirectory() + "/" + split[1];
		              }
		          }
		          else if (isDownloadsDocument(pUri)) {
		              final String id = android.provider.DocumentsContract.getDocumentId(pUri);
		              // only a numeric id is a row of the public downloads
		              if (!id.matches("\\d+")) {
		                  return null;
		              }
		              final Uri contentUri = ContentUris.withAppendedId(
		                      Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
		              return getDataColumn(pContext, contentUri, null, null);
		          }
		          else if (isMediaDocument(pUri)) {
		              final String docId = android.provider.DocumentsContract.getDocumentId(pUri);
		              // An id like image:17 selects the image collection and the row with _id 17;
		              // any other type returns null.
		              final String[] split = docId.split(":");
		              final String type = split[0];

		              Uri contentUri = null;
		              if ("image".equals(type)) {
		            	  contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		              }
		              else if ("video".equals(type)) {
		            	  contentUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		              }
		              else if ("audio".equals(type)) {
		            	  contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		              }
		              else {
		                  return null;
		              }

		              final String selection = "_id=?";
		              final String[] selectionArgs = new String[] {
		                      split[1]
		              };

		              return getDataColumn(pContext, contentUri, selection, selectionArgs);
		          }
		      }
		      else if ("content".equalsIgnoreCase(pUri.getScheme())) {

		          // For this provider the last path segment is returned directly instead of
		          // running a _data query.
		          if (isGooglePhotosUri(pUri)) {
		              return pUri.getLastPathSegment();
		          }

		          return getDataColumn(pContext, pUri, null, null);
		      }
		      else if ("file".equalsIgnoreCase(pUri.getScheme())) {
		          return pUri.getPath();
		      }

		      return null;
		   }

	/**
	 * Queries only the _data column and returns its value from the first row, or null when there
	 * is no cursor or no row. The cursor is closed in finally on every path, but exceptions from
	 * the query or from a missing column are not caught and reach the caller.
	 */
	public static String getDataColumn(final android.content.Context pContext, final Uri pUri, final String pSelection,
	      final String[] pSelectionArgs) {

	  android.database.Cursor cursor = null;
	  final String column = "_data";
	  final String[] projection = {column};

	  try {
	      cursor = pContext.getContentResolver().query(pUri, projection, pSelection, pSelectionArgs,
	              null);
	      if (cursor != null && cursor.moveToFirst()) {
	          final int column_index = cursor.getColumnIndexOrThrow(column);
	          return cursor.getString(column_index);
	      }
	  } finally {
	      if (cursor != null)
	          cursor.close();
	  }
	  return null;
	}


	/**
	 * These checks compare the URI's authority exactly; a URI without an authority matches none of
	 * them.
	 */
	public static boolean isExternalStorageDocument(final Uri pUri) {
	  return "com.android.externalstorage.documents".equals(pUri.getAuthority());
	}

	public static boolean isDownloadsDocument(final Uri pUri) {
	  return "com.android.providers.downloads.documents".equals(pUri.getAuthority());
	}

	public static boolean isMediaDocument(final Uri pUri) {
	  return "com.android.providers.media.documents".equals(pUri.getAuthority());
	}


	public static boolean isGooglePhotosUri(final Uri pUri) {
	  return "com.google.android.apps.photos.content".equals(pUri.getAuthority());
	}		      
}
