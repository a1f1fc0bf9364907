/*
 * Stores downloaded map tile bytes in SQLite files, one file per layer database name, each holding
 * an image table keyed by identifier. Opened databases are kept in openDatabases by file path and
 * reused until closeAllDatabases closes them. openDatabase creates the file and table when they
 * are missing, can back up an existing file first, and turns off journaling unless configured
 * otherwise. selectImageFromDb fills a MapImageLayer with stored bytes and a state, and
 * insertOrUpdate writes bytes by trying an insert and falling back to an update. A broken database
 * triggers a rename, a delete prompt or a backup restore.
 */
package com.ralrovik.ralrovik.map;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.view.View;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.RalroVikText;
import com.ralrovik.ralrovik.dialog.YesNoDialog;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * db access
 *
 */
public class MapImageDatabaseAndroid extends MapImageDatabase implements  Runnable, RalroVikConfigKeys {
	private static final String		CLASS_NAME         	= MapImageDatabaseAndroid.class.getName();
	private static MapImageDatabaseAndroid	INSTANCE;
	/**
	 * Maps file path to its open handle; it is also the lock for opening and closing.
	 */
	HashMap<String, SQLiteDatabase>    openDatabases = new HashMap<String, SQLiteDatabase>();
	
	// corrupt dialog should be shown only once per file
	HashSet<String>                 corruptRequesterShown = new HashSet<String>();

	/**
	 * Returns null until a constructor has run and again after finish; this method never creates
	 * an instance.
	 */
	public synchronized static MapImageDatabaseAndroid getInstance(){
		return INSTANCE;
	}

	/**
	 * constructor
	 * 
	 */
	public MapImageDatabaseAndroid(){
		// INSTANCE is set before the thread starts, so code on that thread can already reach it;
		// the thread runs this object's run method.
		INSTANCE = this;
		Thread t = new Thread( this );
		t.start();
		Logger.info(CLASS_NAME, "MapImageDatabase", "started");
	}

	/**
	 * got a image from net
	 * @param pIntent extracts field with key BITMAP
	 */
	protected void onImageFetchedFromInet(final Intent pIntent){
		Logger.trace(CLASS_NAME, "onImageFetchedFromInet", "start");
		// Unpacks the layer carried in the broadcast and hands it to the overload that takes the
		// payload.
		onImageFetchedFromInet( pIntent.getSerializableExtra( MapImageLayer.BROADCAST_ACTION_IMAGE ) );
	}
	
	
	/**
	 * closes all opened databases for this service
	 * 
	 */
	@Override
	public void closeAllDatabases(){
		synchronized( openDatabases ){
			for( SQLiteDatabase db : openDatabases.values() ){
				// Close failures are ignored, so every handle is attempted and the map is still
				// emptied.
				try{ db.close(); } catch (Throwable th) {}
			}
			openDatabases.clear();
		}
	}


	/**
	 * select image bytes from db and store them in pImg, pImg contains
	 * the identifier
	 * 
	 * @param pImg gets database informations and returns the data
	 */	
	@Override
	public void selectImageFromDb( final MapImageLayer pImg ){
		// Preset so that every return without a usable row, including a failed open, leaves
		// DB_NOT_FOUND.
		pImg.setState( MapImageLayer.State.DB_NOT_FOUND );

		SQLiteDatabase db;
		Cursor c = null;
		try{
			db = openDatabase(pImg);
			if( db != null && db.isOpen() ){
				selectCounter++;

				if(Logger.isTraceEnabled(CLASS_NAME))
					Logger.trace( CLASS_NAME, "selectImageFromDb", "look for: " + pImg.getDbKey() );
	
				try {
					c = db.query( "image", new String[]{ "data", "insertdate" }, "identifier = ?", new String[]{pImg.getDbKey()}, null,null,null,null );
				}
				catch (SQLiteException sx) {
					try{
						Logger.warn( CLASS_NAME, "selectImageFromDb", RalroVikText.getText( RalroVikText.DATABASE_COULD_NOT_SELECT ) + ":\n" + pImg.getDbName() );
						Logger.warn( CLASS_NAME, "selectImageFromDb", sx );
						
						// With map.db.rename set, the file is moved aside; otherwise the user is
						// asked, once per file, whether to delete it.
						if( RalroVikFactory.getInstance().getConfig().getBooleanValue( "map.db.rename", false ) ){
							String datadir = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
							if( datadir != null ){
								// All handles are closed first, so the file is not held open while
								// it is renamed or deleted.
								closeAllDatabases();
								String path = datadir + File.separatorChar + LAYER_DIR + File.separatorChar;
								File f = new File( path + pImg.getDbName() );
								boolean ok = false;
								File f2 = null;
								// Tries the suffixes .0, .1 and .2, attempting a rename only to a
								// name that does not exist yet; ok holds the result of the last
								// attempt.
								for( int i=0; i<3; i++ ){
									f2 = new File( path + pImg.getDbName() + "." + i );
									if( !f2.exists() ){
										ok = f.renameTo(f2);
										if( ok ){
											Logger.warn( CLASS_NAME, "selectImageFromDb", "renamed file: " + path + pImg.getDbName() + "to:" + path + pImg.getDbName() + "." + i );
											GUI.showInformation( RalroVikText.getText( RalroVikText.DATABASE_RENAME ) + ":\n" + path + pImg.getDbName() + "to:\n" + path + pImg.getDbName() + "." + i );
										}
									}
								}
								// If ok is false after the loop, the file is deleted, and a toast
								// reports it only when the delete succeeds.
								if( !ok && f.delete() ){
									GUI.makeToast( RalroVikText.getText( RalroVikText.DATABASE_DELETE ) + ":\n" + path + pImg.getDbName(), GUI.ToastLength.LONG );
								}
							}
						}
						else{
							String datadir = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
							if( datadir != null ){
								closeAllDatabases();
								String cdir = datadir + File.separatorChar + LAYER_DIR + File.separatorChar;
	
								final String filename = cdir + pImg.getDbName();
								if( !corruptRequesterShown.contains( filename ) ){
									corruptRequesterShown.add(filename);
									final YesNoDialog dlg = new YesNoDialog( RalroVikText.getText( RalroVikText.DATABASE_MAYBE_CORRUPT ) +
													"\n" +
													filename );
									dlg.setNegativeIcon( "b_trash96" );
									// The No button is the delete action, shown with a trash icon.
									dlg.setNoListener( new View.OnClickListener() {
										@Override
										public void onClick( final View v ) {
											Logger.warn( CLASS_NAME, "selectImageFromDb::onClick", "delete file: " + filename );
											File f = new File( filename );
											f.delete();
										}
									});
									dlg.show();
								}
							}
						}
					} catch(Exception e) { Logger.warn( CLASS_NAME, "selectImageFromDb", e ); }
				}
				try{
					// c is still null after a failed query, so that case ends in the no-row
					// branch.
					if( c != null && c.moveToNext() == true ){
						byte[] data = c.getBlob(0);
						if( data != null && data.length > 0 ){
							pImg.setBitmapBytes( data );
							pImg.setState( MapImageLayer.State.DB_FOUND );
		
							// A value of 0 or less turns off the age check.
							long maxDays = RalroVikFactory.getInstance().getConfig().getLongValue( "map.db.image.maxDays", 0 );
							if( maxDays > 0 ){
								long ts = c.getLong(1);
		
								// reupdate needed ?
								if(Logger.isTraceEnabled(CLASS_NAME))
									Logger.trace(CLASS_NAME, "selectImageFromDb", "refetch image" + System.currentTimeMillis() + "/" + ts +"->"+ (System.currentTimeMillis() - ts));
								// maxDays is a long, so the product is computed as a long.
								// Example: maxDays 7 gives 604800000 ms, so a row inserted 8 days
								// ago is marked DB_NEED_UPDATE, while its bytes are still handed
								// over.
								if( (System.currentTimeMillis() - ts) > (maxDays * 24*60*60*1000) ){
									pImg.setState( MapImageLayer.State.DB_NEED_UPDATE );
									Logger.debug(CLASS_NAME, "selectImageFromDb", "update needed" );
								}
							}
							
							return;
						}
						else{
							Logger.warn(CLASS_NAME, "selectImageFromDb", "no data: " + pImg);
							return;
						}
					}
					else{
						if(Logger.isDebugEnabled(CLASS_NAME))
							Logger.debug(CLASS_NAME, "selectImageFromDb", "no row found: " + pImg);
						return;
					}
				}
				finally{
					// Closes the cursor on each of the returns above.
					if( c != null )
						c.close();
				}
			}
			// database open failed !
			GUI.makeToast( RalroVikText.getText( RalroVikText.DATABASE_COULD_NOT_OPEN ) + ":\n" + pImg.getDbName() );
			Logger.warn( CLASS_NAME, "selectImageFromDb", "could not open database: " + pImg.getDbName() );
			return;
		} catch( SQLiteDatabaseCorruptException scx ){
			Logger.warn(CLASS_NAME, "selectImageFromDb", scx.toString() );

			// restore backup
			String dbpath = getDbFilename(pImg);
			if( dbpath != null ){
				try{
					restoreDbBackup(dbpath);
				} catch (IOException iox) {
					Logger.warn(CLASS_NAME, "selectImageFromDb", iox);
				}
			}
		}
	}

	
	/**
	 * insert or update blob into sqlite
	 * 
	 * @param pImg identifier for the newly stored blob
	 * @param pContent blob data
	 * @return inserted/updated or false on failure
	 */	
	@Override
	public boolean insertOrUpdate( final MapImageLayer pImg, final byte[] pContent ){
		SQLiteDatabase db;
		// Empty content is refused before any database is opened.
		if( pContent.length == 0 ){
			Logger.warn( CLASS_NAME, "insertOrUpdate", "no data" );
			return false;
		}

		db = openDatabase(pImg);
		if( db != null && db.isOpen() ){
			try{
				storeCounter++;
				// Insert and update run in separate transactions; ending this one without
				// setTransactionSuccessful rolls back the failed insert.
				db.beginTransaction();
				SQLiteStatement stm = db.compileStatement( "INSERT INTO image (identifier, insertdate, data) VALUES (?, ?, ?)");
				stm.bindString( 1, pImg.getDbKey() );
				stm.bindLong( 2, System.currentTimeMillis() );
				stm.bindBlob( 3, pContent );
				try{
					// executeInsert returns the new row id or -1; a duplicate identifier, which is
					// the primary key, raises SQLiteConstraintException instead, and that is
					// caught so the code falls through to the update.
					long id = stm.executeInsert();
				   if( id != -1 ){
					   db.setTransactionSuccessful();
					   Logger.debug(CLASS_NAME, "insertOrUpdate", "inserted: " + pImg );
					   return true;
				   }
				   else{
					   Logger.warn( CLASS_NAME, "insertOrUpdate", "could not insert: " + pImg );
				   }
				} catch( SQLiteConstraintException scx ){
					// update
				}
			}
			finally{
				// Also runs on the return true above, which commits the successful insert.
				db.endTransaction();
			}
			// update 
			if( update(db, pImg.getDbKey(), pContent) )
				return true;
			
		}
		else {
			GUI.makeToast( RalroVikText.getText( RalroVikText.DATABASE_COULD_NOT_OPEN ) + ":\n" + pImg.getDbName() );
			Logger.warn( CLASS_NAME, "insertOrUpdate", "could not open database: " + pImg.getDbName() );
		}

		return false;
	}
	
	
	/**
	 * update blob entry in sqlite
	 * @param db
	 * @param pKey
	 * @param pContent
	 * @return true on success, false on failure
	 */
	private boolean update( final SQLiteDatabase db, final String pKey,
							final byte[] pContent ){
		if( pContent.length == 0 ){
			Logger.warn( CLASS_NAME, "update", "no data" );
			return false;
		}
		if( db == null || db.isOpen() == false )
			return false;
		Logger.trace( CLASS_NAME, "update", "start" );

		try{
			db.beginTransaction();
			ContentValues vals = new ContentValues();
			vals.put( "insertdate", System.currentTimeMillis() );
			vals.put( "data", pContent );

			int affected = db.update( "image", vals, "identifier = ?", new String[]{ pKey });
			// identifier is the primary key, so at most one row can match; 0 means no row has this
			// key.
			if( affected == 1 ){
				db.setTransactionSuccessful();
				Logger.debug(CLASS_NAME, "update", "upated: " + pKey );
				return true;
			}
			else{
				Logger.warn( CLASS_NAME, "update", "could not update: " + pKey );
			}
		}
		finally{
			db.endTransaction();
		}
		return false;
	}
	
	

	/**
	 * open this sqlite database
	 * 
	 * @return open sqlite database or null
	 */
	private SQLiteDatabase openDatabase( final MapImageLayer pMapImg ){
		// getDbFilename may return null, and then null is returned to the caller.
		String dbFilename = getDbFilename( pMapImg );
		if( dbFilename != null ){
			Logger.debug(CLASS_NAME, "openDatabase", "try to open db: " + dbFilename );
			return openDatabase( dbFilename );
		}
		
		return null;
	}
	
	/**
	 * open this sqlite database
	 * 
	 * @return open sqlite database or null
	 */
	private SQLiteDatabase openDatabase( final String pDbFilename ){
		SQLiteDatabase db = null;
		// The lookup and the put happen under one lock, so two threads cannot open the same file
		// twice.
		synchronized( openDatabases ){
			db = openDatabases.get( pDbFilename );
			if( db != null ){
				if(Logger.isTraceEnabled(CLASS_NAME))
					Logger.trace( CLASS_NAME, "openDatabase", "database already open: " + pDbFilename );
			}
			else{
				File dbpath = new File( pDbFilename );
	
				Logger.info( CLASS_NAME, "openDatabase", "try to open database: " + pDbFilename );
				if( dbpath.exists() ){
					if( RalroVikFactory.getInstance().getConfig().getBooleanValue( "db.autobackup", false ) ){
						// Backups are made only for regular files larger than 13*1024 = 13312
						// bytes, the same size that restoreDbBackup requires of a backup.
						if( dbpath.isFile() && dbpath.length() > 13*1024 ){
							try{
								Util.backupFile( pDbFilename );
							} catch( IOException iox ){ Logger.warn( CLASS_NAME, "openDatabase", "could not backup file: " + pDbFilename ); }           
						}
					}
					// The table is created only in the branch below, for files that did not exist
					// yet.
					db = SQLiteDatabase.openOrCreateDatabase( dbpath, null );
					disableJournal( db );
					openDatabases.put( pDbFilename, db );
					Logger.info( CLASS_NAME, "openDatabase", "database opened: " + pDbFilename );
				} else {
					db = SQLiteDatabase.openOrCreateDatabase( dbpath, null );
					if( db != null && db.isOpen() == true ){
						Logger.info(CLASS_NAME, "openDatabase", "database opened: " + pDbFilename );
						disableJournal( db );
						openDatabases.put( pDbFilename, db );
						try{
							// If the table is already there, the SQLiteException is logged and
							// ignored.
							db.execSQL( "create table image (identifier varchar(128) primary key, insertdate timestamp, data blob )" );
						}catch( SQLiteException sx ){
							Logger.trace(CLASS_NAME, "openDatabase", "table already exists: " + sx.toString() );
						}
					}
				}
			}
		}
		
		return db;
	}

	
	/**
	 * disable journal unless it is enabled in the configuration
	 * @param pDb
	 */
	private void disableJournal(final SQLiteDatabase pDb ){
		if( pDb != null &&
			 (!RalroVikFactory.getInstance().getConfig().getBooleanValue( "map.db.journal", false )) ){
	      Cursor c = pDb.rawQuery("PRAGMA journal_mode=OFF", null);
	      c.moveToNext();
			Logger.info( CLASS_NAME, "disableJournal", c.getString(0) );
			c.close();
		}
	}

	
	/**
	 * copy over corrupted db
	 * 
	 * @param pDbFilename
	 * @throws IOException
	 */
    private void restoreDbBackup( final String pDbFilename ) throws IOException{
    	File src = new File( pDbFilename + Util.BACKUP_EXTENSION );
    	// The backup must be a regular file larger than 13312 bytes; a smaller or missing one is
    	// only reported, and the corrupt file stays in place.
    	if( src.exists() && src.isFile() && src.length() > 13*1024 ){
    		Util.restoreFile( pDbFilename );
    	} else {
    		Logger.warn( CLASS_NAME, "restoreDbBackup", "no backup found: " + pDbFilename );
    	}

    }


	/**
	 * cleanup resources
	 * 
	 */
	@Override
	public void finish() {
		// The inherited cleanup runs first; INSTANCE is cleared afterwards, so getInstance returns
		// null from then on.
		super.finish();
		INSTANCE = null;
	}
	


}
