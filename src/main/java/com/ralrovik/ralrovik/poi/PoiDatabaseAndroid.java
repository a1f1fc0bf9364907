/*
 * Keeps points of interest in local SQLite files in a "poi" folder under the configured data
 * directory, and reads and writes PoiGeonames entries there. The single instance opens every file
 * named poi*.db when it is built and keeps the handles in a map keyed by file name. Inserts,
 * updates and deletes use poi.db only, while area loading and text search query every open file.
 * An insert falls back to an update when the identifier already exists. loadPoisAsync stores a
 * centre and starts a thread whose run() hands matching rows to MapDataAndroid; finish() closes
 * every handle and drops the instance, so the next getInstance() reopens the files.
 */
package com.ralrovik.ralrovik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.MapServer;
import com.ralrovik.ralrovik.map.MapCalculator;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * database for points of interest
 * (POIs)
 * to save pois LOCALLY
 * 
 */
public class PoiDatabaseAndroid
	implements PoiDatabase, Runnable, RalroVikConfigKeys
{
	private static final String	CLASS_NAME = PoiDatabaseAndroid.class.getName();
	/**
	 * Created lazily by getInstance and reset to null by finish().
	 */
	private static PoiDatabaseAndroid INSTANCE;
	private final static String DEFAULT_DB_NAME = "poi.db";
	
	// The table
	private final static String TABLE_NAME_POI = "poi";
	
	// the open databases
	Hashtable<String,SQLiteDatabase> databases = new Hashtable<String,SQLiteDatabase>();
	
	// constructor
	private PoiDatabaseAndroid()
	{
		// Only files already on disk are opened here; poi.db is created later, when a write,
		// search, delete or load first calls openDatabase().
		openAllPoiDatabases();
	}
	
	// get the single instance
	public static synchronized PoiDatabaseAndroid getInstance()
	{
		// The synchronized lock keeps two threads from each building an instance that opens its
		// own handles.
		if (INSTANCE == null)
			INSTANCE = new PoiDatabaseAndroid();
		return INSTANCE;
	}
	
	// get path for dbs
	private String getDatabasesDir()
	{
		// save databases in data-dir
		String dbDir = ConfigurationAndroid.getInstance().getValue("ator.dataDir");
		// Without a configured data directory the result is null, and callers then open no
		// database at all.
		if (dbDir != null)
		{
			// For example, a data directory "/data/app" becomes "/data/app/poi/". The trailing
			// separator lets file names be appended directly.
			dbDir += File.separatorChar + "poi" + File.separatorChar;
			File dbDirFile = new File(dbDir);
			if (!dbDirFile.isDirectory())
				dbDirFile.mkdirs();
		}
		return dbDir;
	}
	
	// open all poi databases
	private void openAllPoiDatabases()
	{
		String dbDir = getDatabasesDir();
		if (dbDir != null)
		{
			File files[] = new File(dbDir).listFiles();
			for (File file : files)
			{
				// Takes the text after the last separator, which is the plain file name;
				// openDatabase also uses it as the map key.
				String filename = file.getAbsolutePath().substring(
						file.getAbsolutePath().lastIndexOf(File.separatorChar)+1);
				
				// For example, "poi.db" and "poi_alps.db" are opened, but "gc.db" is not.
				if (filename.startsWith("poi") && filename.endsWith(".db"))
				{
					Logger.warn(CLASS_NAME, "openAllPoiDatabases", "open database: "+filename);
					openDatabase(filename);
				}
			}
		}
	}
	
	// open database
	private SQLiteDatabase openDatabase()
	{
		return openDatabase(DEFAULT_DB_NAME);
	}

	// open database
	private SQLiteDatabase openDatabase(String pFilename)
	{
		SQLiteDatabase poiDatabase = null;

		// Repeated calls for the same name return the cached handle instead of opening the file
		// again.
		poiDatabase = databases.get(pFilename);
		if (poiDatabase != null)
		{
			Logger.trace(CLASS_NAME, "openDatabase", "database already open: "+pFilename);
			return poiDatabase;
		}
		
		String dbDir = getDatabasesDir();
		
		if (dbDir != null)
		{
			String dbPath = dbDir + pFilename;

			Logger.debug(CLASS_NAME, "openDatabase", "try to open db: "+dbPath);
			poiDatabase = openDatabaseWithPath(dbPath);
			// Only a successful open is cached, so a failed one is tried again on the next call.
			if (poiDatabase != null)
				databases.put(pFilename, poiDatabase);
		}
		return poiDatabase;
	}
	
	// open db
	private synchronized SQLiteDatabase openDatabaseWithPath(final String dbPath)
	{
		SQLiteDatabase db = null;

		try
		{
			File dbFile = new File(dbPath);
			Logger.info(CLASS_NAME, "openDatabaseWithPath", "try to open database: "+dbPath);
			// An existing file is opened as it is; its table and indexes are neither created nor
			// checked.
			if (dbFile.exists())
			{
				db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

				Logger.info(CLASS_NAME, "openDatabaseWithPath", "database opened: "+dbPath);
				Logger.debug(CLASS_NAME, "openDatabaseWithPath", "version: "+db.getVersion());
			}
			else
			{
				// A new file gets the poi table, four indexes and schema version 1.
				db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

				if (db != null && db.isOpen())
				{
					Logger.info(CLASS_NAME, "openDatabaseWithPath", "database opened: "+dbPath);

					try
					{
						// The identifier is the primary key with case-insensitive collation, so
						// "ABC" and "abc" count as the same entry. The duplicate-key error this
						// causes is what sends insertOrUpdatePoi to updatePoi.
						String create_table =
							"create table "+TABLE_NAME_POI+" ("+
								"  identifier TEXT primary key collate nocase"+
								", insertdate INTEGER"+
								", name TEXT"+
								", lat REAL"+
								", lon REAL"+
								", elevation REAL"+
								", x20 INTEGER"+
								", y20 INTEGER"+
								", description TEXT"+
								", type TEXT"+
								", thumbnailUrl TEXT"+
								", externalUrl TEXT"+
							")";
						db.execSQL(create_table);
	
						// Indizes anlegen
						String createIndex = "CREATE INDEX iclat ON "+TABLE_NAME_POI+"(lat)";
						// The x20 and y20 indexes serve the range query in run(); lat and lon are
						// indexed as well.
						db.execSQL(createIndex);
						createIndex = "CREATE INDEX iclon ON "+TABLE_NAME_POI+"(lon)";
						db.execSQL(createIndex);
						createIndex = "CREATE INDEX icx20 ON "+TABLE_NAME_POI+"(x20)";
						db.execSQL(createIndex);
						createIndex = "CREATE INDEX icy20 ON "+TABLE_NAME_POI+"(y20)";
						db.execSQL(createIndex);
	
						// Version festlegen
						db.setVersion(1);
	
						Logger.info(CLASS_NAME, "openDatabaseWithPath", "table created");
					}
					catch (SQLiteException e)
					{
						// Any SQLiteException during creation is only logged, and the opened
						// handle is still returned.
						Logger.warn(CLASS_NAME, "openDatabaseWithPath", "table already exists: "+e.toString());
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Any failure is logged and shown as a toast; db stays null when opening itself
			// failed.
			Logger.warn(CLASS_NAME, "openDatabaseWithPath", t);

			GUI.makeToast("POI-Database: "+t.toString());
		}

		return db;
	}
	
	// insert or update poi
	public boolean insertOrUpdatePoi(final PoiGeonames pPoi)
	{
		openDatabase();
		// Writes always go to poi.db, whichever file the entry was first loaded from.
		return insertOrUpdatePoi(openDatabase(), pPoi);
	}

	// insert or update poi
	public static synchronized boolean insertOrUpdatePoi(final SQLiteDatabase pDb, final PoiGeonames pPoi)
	{
		// A negative x means the zoom-20 pixel coordinates are not yet computed. They are needed
		// because run() selects rows by x20 and y20.
		if (pPoi.getZoom20X() < 0)
			pPoi.calculateZoom20Values();
		
		Logger.debug(CLASS_NAME, "insertOrUpdatePoi", ""+pPoi);

		// Twelve placeholders in column order; the bind indices 1 to 12 below must follow the same
		// order.
		final String INSERT_STATEMENT =
			"INSERT INTO "+TABLE_NAME_POI+" ("+
			"identifier"+      ", insertdate"+   ", name"+  ", lat"+", lon"+", elevation"+       ", x20"+", y20"+", description"+     ", type"+", thumbnailUrl"+        ", externalUrl"+          ")"+
			"VALUES ("+
			"?         , ?         , ?   , ?  , ?  , ?        , ?  , ?  , ?          , ?   , ?           , ?          "+")";
			
		boolean inserted = false;
		try
		{
			// Unless setTransactionSuccessful is reached, endTransaction rolls the insert back.
			pDb.beginTransaction();
			
			// Statement für die position erzeugen
			SQLiteStatement insertStmt = pDb.compileStatement(INSERT_STATEMENT);
			insertStmt.bindString(1, pPoi.getIdentifier());
			// insertdate is the current time in milliseconds; loaders return it as the entry's
			// last update time.
			insertStmt.bindLong(2, System.currentTimeMillis());
			insertStmt.bindString(3, pPoi.getName());
			insertStmt.bindDouble(4, pPoi.getLatitude());
			insertStmt.bindDouble(5, pPoi.getLongitude());
			insertStmt.bindDouble(6, pPoi.getElevation());
			insertStmt.bindLong(7, pPoi.getZoom20X());
			insertStmt.bindLong(8, pPoi.getZoom20Y());
			insertStmt.bindString(9, pPoi.getDescription());
			insertStmt.bindString(10, pPoi.getType());
			insertStmt.bindString(11, pPoi.getThumbnailUrl());
			insertStmt.bindString(12, pPoi.getExternalUrl());

			try
			{
				// executeInsert gives -1 on failure. A duplicate identifier instead throws
				// SQLiteConstraintException, which is caught below; in both cases inserted stays
				// false.
				if (insertStmt.executeInsert() == -1)
				{
					Logger.warn(CLASS_NAME, "insertOrUpdatePoi", "could not insert: "+pPoi);
				}
				else
				{
					pDb.setTransactionSuccessful();
					Logger.debug(CLASS_NAME, "insertOrUpdatePoi", "inserted: "+pPoi);
					inserted = true;
				}
			}
			catch (SQLiteConstraintException e)
			{
				// entry exists already, it is updated below
			}
		}
		finally
		{			
			// Running this in finally closes the insert transaction before updatePoi opens its
			// own. Other exceptions still propagate after the rollback.
			pDb.endTransaction();
		}

		if (inserted)
			return true;

		// insert failed, try to update the existing entry
		return updatePoi(pDb, pPoi);
	}
	
	// update entry in db
	private static synchronized boolean updatePoi(final SQLiteDatabase pDb, final PoiGeonames pPoi)
	{
		// return if database is closed
		if ((pDb == null) || (!pDb.isOpen()))
			return false;

		// Both static write methods are static synchronized, so they lock the class and writes
		// from different threads run one at a time.
		Logger.trace(CLASS_NAME, "updatePoi", "start");
		
		try
		{
			// Transaktion beginnen
			pDb.beginTransaction();
	
			// Eintrag anlegen
			ContentValues cValues = new ContentValues();
			cValues.put("insertdate", System.currentTimeMillis());
			cValues.put("name", pPoi.getName());
			cValues.put("lat", pPoi.getLatitude());
			cValues.put("lon", pPoi.getLongitude());
			cValues.put("elevation", pPoi.getElevation());
			cValues.put("x20", pPoi.getZoom20X());
			cValues.put("y20", pPoi.getZoom20Y());
			cValues.put("description", pPoi.getDescription());
			cValues.put("type", pPoi.getType());
			cValues.put("thumbnailUrl", pPoi.getThumbnailUrl());
			cValues.put("externalUrl", pPoi.getExternalUrl());
	
			// The identifier is the key and is not itself changed. Comparing against the nocase
			// column matches it regardless of letter case.
			int anzahl = pDb.update(TABLE_NAME_POI, cValues, "identifier = ?", new String[] {pPoi.getIdentifier()});
	
			// Anything other than exactly one changed row returns false. Because success was never
			// set, the finally block rolls back.
			if (anzahl != 1)
			{
				Logger.warn(CLASS_NAME, "updatePoi", "could not update: "+pPoi.getIdentifier());
				return false;
			}
			pDb.setTransactionSuccessful();
			Logger.debug(CLASS_NAME, "updatePoi", "updated: "+pPoi.getIdentifier());
		}
		finally
		{			
			// Transaktion beenden
			pDb.endTransaction();
		}
	
		return true;
	}
	
	/**
	 * NaN means no centre has been set; run() returns at once until loadPoisAsync has set both
	 * values.
	 */
	private double loadLat = Double.NaN, loadLon = Double.NaN;

	// load and start async
	@Override
	public void loadPoisAsync(final double pLat, final double pLon)
	{
		loadLat = pLat;
		loadLon = pLon;
		// Each call starts a new thread on this instance; because run() is synchronized, these
		// threads execute one after another.
		new Thread(this).start();
	}
	
	// run thread async
	@Override
	public synchronized void run()
	{
		try
		{
			if (Double.isNaN(loadLat)
					|| Double.isNaN(loadLon))
			{
				return;
			}
			// These locals shadow the fields, and the rest of run() uses only them.
			double loadLat = this.loadLat;
			double loadLon = this.loadLon;

			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			Logger.debug(CLASS_NAME, "run", loadLat+"/"+loadLon);
		
			// Makes sure poi.db is open and in the map, so the loop below covers it even if no
			// file existed at startup.
			openDatabase();
			
			MapServer mapServer = new MapServer();
			
			// load pois in this area
			int zoom = 20;
			
			// The centre is converted to zoom-20 pixel coordinates, the same space as the stored
			// x20 and y20 values.
			long center_tx = MapCalculator.calcPixelX(mapServer, loadLon, zoom);
			long center_ty = MapCalculator.calcPixelY(mapServer, loadLat, zoom);

			final int poiRange = 8;
			// 512 × 2^8 = 131072 pixels on each side of the centre at zoom 20, so the box is
			// 262144 pixels wide.
			final long rangeX = (long) (512 * Math.pow(2, poiRange));
			final long rangeY = (long) (512 * Math.pow(2, poiRange)); 
			
			String sql = "SELECT * FROM "+TABLE_NAME_POI+" WHERE x20 > ? AND x20 < ? AND y20 > ? AND y20 < ?";
			
			Logger.debug(CLASS_NAME, "run", "query created: "+sql);

			for (SQLiteDatabase db : databases.values())
			{
				// The bounds are strict and passed as strings. For example, a centre x of 1000000
				// selects 868928 < x20 < 1131072.
				Cursor cursor = db.rawQuery(sql, new String[] {""+(center_tx-rangeX), ""+(center_tx+rangeX), ""+(center_ty-rangeY), ""+(center_ty+rangeY)});
				
				Logger.trace(CLASS_NAME, "run", "query executed");
	
				final int identifierPos = cursor.getColumnIndex("identifier");
				final int insertdatePos = cursor.getColumnIndex("insertdate");
				final int namePos = cursor.getColumnIndex("name");
				final int latPos = cursor.getColumnIndex("lat");
				final int lonPos = cursor.getColumnIndex("lon");
				final int elevationPos = cursor.getColumnIndex("elevation");
				final int x20Pos = cursor.getColumnIndex("x20");
				final int y20Pos = cursor.getColumnIndex("y20");
				final int descriptionPos = cursor.getColumnIndex("description");
				final int typePos = cursor.getColumnIndex("type");
				final int thumbnailUrlPos = cursor.getColumnIndex("thumbnailUrl");
				final int externalUrlPos = cursor.getColumnIndex("externalUrl");
				
				int anz = 0;
				while (cursor.moveToNext())
				{
					anz++;
					
					// identifier
					String identifier = cursor.getString(identifierPos);
					
					// Neuen eintrag erzeugen
					long insertdate = cursor.getLong(insertdatePos);
					String name = cursor.getString(namePos);
					double latitude = cursor.getDouble(latPos);
					double longitude = cursor.getDouble(lonPos);
					// A NULL elevation becomes NaN, and the float cast keeps it as NaN.
					double elevation = cursor.isNull(elevationPos) ? Double.NaN : cursor.getDouble(elevationPos);
					int x20 = cursor.getInt(x20Pos);
					int y20 = cursor.getInt(y20Pos);
					String description = cursor.getString(descriptionPos);
					String type = cursor.getString(typePos);
					String thumbnailUrl = cursor.getString(thumbnailUrlPos);
					String externalUrl = cursor.getString(externalUrlPos);
					
					PoiGeonames poi = new PoiGeonames(latitude, longitude, name, identifier);
					poi.setZoom20Values(x20, y20);
					poi.setElevation((float) elevation);
					poi.setLastUpdateTime(insertdate);
					poi.setDescription(description);
					poi.setType(type);
					poi.setThumbnailUrl(thumbnailUrl);
					poi.setExternalUrl(externalUrl);
	
					MapDataAndroid.getInstance().addPoi(poi);
				}
				cursor.close();
				// The count is shown on screen only when poi.autoload is false (its default is
				// true), and then once per database file.
				if (!(ConfigurationAndroid.getInstance().getBooleanValue("poi.autoload", true)))
				{
					Logger.info(CLASS_NAME, "run", "found "+anz+" entires");
					MapDataAndroid.getInstance().showOsdText(String.format(RalroVikApp.getStringStatic(R.string.DISP_POI_LOADED), anz));
				}
			}
		}
		catch (Throwable t)
		{
			// Any failure ends the load, is logged and is shown as a toast.
			Logger.warn(CLASS_NAME, "run", t);

			GUI.makeToast("POI-Database: "+t.toString());
		}
		Logger.trace(CLASS_NAME, "run", "finished");
	}
	
	// find poi
	public Vector<PoiGeonames> findPois(final String pSearch)
	{
		Vector<PoiGeonames> result = new Vector<PoiGeonames>();
		
		// "*" acts as a wildcard and the pattern is wrapped in "%". For example, "berg*hut"
		// becomes "%berg%hut%".
		String search = pSearch.replaceAll("\\*", "%");
		if (!search.startsWith("%"))
			search = "%"+search;
		if (!search.endsWith("%"))
			search = search+"%";
		
		Logger.debug(CLASS_NAME, "findPois", search);
		
		// Opening poi.db first means a search also creates it if it is missing.
		openDatabase();

		// create query
		String sql = "SELECT * FROM "+TABLE_NAME_POI+" WHERE identifier like ? or name like ? or description like ? COLLATE NOCASE";

		Logger.debug(CLASS_NAME, "findPois", "query created: "+sql);
		
		for (SQLiteDatabase db : databases.values())
		{
			// The same pattern is matched against identifier, name and description. Rows from
			// every open file are collected, so an entry stored in two files appears twice.
			Cursor cursor = db.rawQuery(sql, new String[] { search, search, search });
			
			Logger.trace(CLASS_NAME, "findPois", "query executed");

			final int identifierPos = cursor.getColumnIndex("identifier");
			final int insertdatePos = cursor.getColumnIndex("insertdate");
			final int namePos = cursor.getColumnIndex("name");
			final int latPos = cursor.getColumnIndex("lat");
			final int lonPos = cursor.getColumnIndex("lon");
			final int elevationPos = cursor.getColumnIndex("elevation");
			final int x20Pos = cursor.getColumnIndex("x20");
			final int y20Pos = cursor.getColumnIndex("y20");
			final int descriptionPos = cursor.getColumnIndex("description");
			final int typePos = cursor.getColumnIndex("type");
			final int thumbnailUrlPos = cursor.getColumnIndex("thumbnailUrl");
			final int externalUrlPos = cursor.getColumnIndex("externalUrl");
			
			int anz = 0;
			while (cursor.moveToNext())
			{
				anz++;
				
				// identifier
				String identifier = cursor.getString(identifierPos);
				
				// Neuen eintrag erzeugen
				long insertdate = cursor.getLong(insertdatePos);
				String name = cursor.getString(namePos);
				double latitude = cursor.getDouble(latPos);
				double longitude = cursor.getDouble(lonPos);
				double elevation = cursor.isNull(elevationPos) ? Double.NaN : cursor.getDouble(elevationPos);
				int x20 = cursor.getInt(x20Pos);
				int y20 = cursor.getInt(y20Pos);
				String description = cursor.getString(descriptionPos);
				String type = cursor.getString(typePos);
				String thumbnailUrl = cursor.getString(thumbnailUrlPos);
				String externalUrl = cursor.getString(externalUrlPos);
	
				PoiGeonames poi = new PoiGeonames(latitude, longitude, name, identifier);
				
				poi.setZoom20Values(x20, y20);
				poi.setElevation((float) elevation);
				poi.setLastUpdateTime(insertdate);
				poi.setDescription(description);
				poi.setType(type);
				poi.setThumbnailUrl(thumbnailUrl);
				poi.setExternalUrl(externalUrl);
	
				result.add(poi);
			}
			cursor.close();
			Logger.debug(CLASS_NAME, "findPois", "found "+anz+" entries");
		}
		return result;
	}

	// finish the database
	public void finish()
	{
		// After this, getInstance() builds a new instance, which opens the files again.
		for (SQLiteDatabase db : databases.values())
		{
			if (db != null)
				db.close();
		}
		databases.clear();
		INSTANCE = null;
	}

	// delete poi from database
	public void delete(final Poi pPoi)
	{
		Logger.warn(CLASS_NAME, "delete", "poi: "+pPoi);
		
		// Deletes only from poi.db; entries in other poi*.db files remain.
		SQLiteDatabase db = openDatabase();
		try
		{
			int count = 0;
			db.beginTransaction();
			// The identifier is used when it is present. Otherwise the name is used, which removes
			// every row with exactly that name.
			if ((pPoi.getIdentifier() != null) && (pPoi.getIdentifier().length() > 0))
			{
				// delete by identifier
				count = db.delete(TABLE_NAME_POI, "identifier=?", new String[] { pPoi.getIdentifier() });
			}
			else
			{
				// delete by name
				Logger.warn(CLASS_NAME, "delete", "no identifier: "+pPoi);
				count = db.delete(TABLE_NAME_POI, "name=?", new String[] { pPoi.getName() });
			}
			if (count == 0)
			{
				Logger.warn(CLASS_NAME, "delete", "could not delete: "+pPoi);
			}
			// The commit happens even when nothing was deleted, so a missing entry is only logged.
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		
	}
}
