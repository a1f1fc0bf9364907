/*
 * Stores geocaches and their text logs in a SQLite file at <dataDir>/poi/geocaching.db and reads
 * them back as PoiGeoCache objects. One lazily created instance holds the database handle, and
 * each entry point opens it on demand before use. Writes try an insert first and fall back to an
 * update by identifier; after either succeeds, the stored logs for that cache are rebuilt. There
 * are three reads. The first is a square window query around a position in zoom-20 pixel
 * coordinates, run on a background thread that pushes rows into MapDataAndroid. The second is a
 * wildcard text search that returns its matches, and the third adds a cache's stored logs to that
 * cache. loadPoisAsync passes its position to run through shared fields instead of arguments.
 */
package com.ralrovik.ralrovik.geocaching;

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
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.io.File;
import java.util.Vector;

/**
 * Runnable lets loadPoisAsync hand this same instance to a new Thread, so run works on the shared
 * db handle and the loadLat and loadLon fields.
 */
public class GcDatabaseAndroid implements GcDatabase, Runnable, RalroVikConfigKeys {

    private static final String CLASS_NAME = GcDatabaseAndroid.class.getName();
    private static final String TABLE_NAME_GEOCACHING = "geocache";
    private static final String TABLE_NAME_GEOCACHING_LOG = "geocachelog";
    /**
     * Assigned only inside the synchronized getInstance, so concurrent first callers share one
     * object and therefore one database handle.
     */
    private static GcDatabaseAndroid INSTANCE;

    /**
     * Null until the first successful open, then kept open, because openDatabase returns early
     * once it is set. It stays null when ator.dataDir is not configured.
     */
    private SQLiteDatabase db = null;

    /**
     * Position for the next background load. loadPoisAsync writes it just before starting the
     * thread, and run copies it into locals. It is NaN until the first request.
     */
    private double loadLat = Double.NaN;
    private double loadLon = Double.NaN;

    /**
     * Set while holding a lock on the CLASS_NAME string and cleared in run's finally block, so a
     * failed load does not leave it set.
     */
    private boolean running = false;

    // private constructor
    private GcDatabaseAndroid() {

    }

    /**
     * The class lock keeps two first callers from each constructing an instance.
     */
    public static synchronized GcDatabaseAndroid getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GcDatabaseAndroid();
        }
        return INSTANCE;
    }

    /**
     * Builds the path <dataDir>/poi/geocaching.db from the ator.dataDir setting and creates the
     * poi folder if it is missing. If the setting is absent it returns null without touching db.
     */
    private SQLiteDatabase openDatabase() {

        final ConfigurationAndroid config = ConfigurationAndroid.getInstance();
        final String dirName = config.getValue("ator.dataDir");
        if (dirName != null) {
            final String poiDirName = dirName + File.separatorChar + "poi" + File.separatorChar;
            final File poiDir = new File(poiDirName);
            if (!poiDir.isDirectory()) {
                poiDir.mkdirs();
            }
            final String dbFileName = poiDirName + "geocaching.db";
            Logger.debug(CLASS_NAME, "openDatabase", "try to open db: " + dbFileName);

            return openDatabase(dbFileName);
        } else {
            return null;
        }
    }

    /**
     * Opens at most once: when db is already set, the path argument is ignored and the existing
     * handle is returned. An existing file is migrated, and a missing file is created with both
     * tables and their indexes. Any exception is logged and swallowed, and the current value of db
     * is returned either way.
     */
    private synchronized SQLiteDatabase openDatabase(final String pDbFileName) {
        try {
            if (db != null) {
                Logger.trace(CLASS_NAME, "openDatabase", "database already open: " + pDbFileName);
            } else {
                final File dbFile = new File(pDbFileName);
                Logger.info(CLASS_NAME, "openDatabase", "try to open database: " + pDbFileName);
                if (dbFile.exists()) {
                    db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                    Logger.info(CLASS_NAME, "openDatabase", "database opened: " + pDbFileName);

                    // version update:
                    // version 2: add column "owner"
                    final int version = db.getVersion();
                    Logger.debug(CLASS_NAME, "openDatabase", "version: " + version);
                    // Files below version 2 lack the owner column that the insert and update
                    // statements write. It is added once, and the version is raised so the ALTER
                    // is not repeated on the next open.
                    if (version < 2) {
                        Logger.info(CLASS_NAME, "openDatabase", "update table: add owner");
                        db.execSQL("ALTER TABLE " + TABLE_NAME_GEOCACHING + " ADD COLUMN owner TEXT");
                        db.setVersion(2);
                    }
                } else {
                    // openOrCreateDatabase creates the empty file here, so the schema must be
                    // built in this branch. Any later open finds the file and takes the migration
                    // branch instead.
                    db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                    if ((db != null) && (db.isOpen())) {
                        Logger.info(CLASS_NAME, "openDatabase", "database opened: " + pDbFileName);
                        try {
                            // create database table
                            db.execSQL("create table " + TABLE_NAME_GEOCACHING + " (" + " "
                                    + " identifier TEXT primary key, " //
                                    + "insertdate INTEGER, " //
                                    + "name TEXT, " //
                                    + "lat REAL, " //
                                    + "lon REAL, " //
                                    + "x20 INTEGER, " //
                                    + "y20 INTEGER, " //
                                    + "description TEXT, " //
                                    + "hint TEXT, " //
                                    + "type TEXT, " //
                                    + "url TEXT, " //
                                    + "container TEXT, " //
                                    + "difficulty REAL, " //
                                    + "terrain REAL, " //
                                    + "state TEXT, " //
                                    + "gcsource INTEGER, " //
                                    + "foundbyuser INTEGER, " //
                                    + "owner TEXT" //
                                    + ")");
                            // create the index values
                            db.execSQL("CREATE INDEX iclat ON " + TABLE_NAME_GEOCACHING + "(lat)");
                            // x20 and y20 are the columns run filters on with range conditions;
                            // lat and lon are indexed as well.
                            db.execSQL("CREATE INDEX iclon ON " + TABLE_NAME_GEOCACHING + "(lon)");
                            db.execSQL("CREATE INDEX icx20 ON " + TABLE_NAME_GEOCACHING + "(x20)");
                            db.execSQL("CREATE INDEX icy20 ON " + TABLE_NAME_GEOCACHING + "(y20)");

                            // create table for logs
                            db.execSQL("create table " + TABLE_NAME_GEOCACHING_LOG + " (" + " "
                                    + " identifier INTEGER primary key autoincrement, " //
                                    + "insertdate INTEGER, " //
                                    + "fs_geocache_id TEXT, " //
                                    + "comment TEXT" //
                                    + ")");
                            // create the index values
                            db.execSQL("CREATE INDEX ili ON " + TABLE_NAME_GEOCACHING_LOG + "(identifier)");
                            // fs_geocache_id holds the identifier of the owning cache row;
                            // deleteLogs and getLogs select logs by it.
                            db.execSQL("CREATE INDEX ilc ON " + TABLE_NAME_GEOCACHING_LOG + "(fs_geocache_id)");

                            // preset version
                            db.setVersion(2);

                            Logger.info(CLASS_NAME, "openDatabase", "table created");
                        } catch (final SQLiteException e) {
                            // An SQLiteException during schema creation is treated as the tables
                            // already existing. The open handle is still returned.
                            Logger.warn(CLASS_NAME, "openDatabase", "table already exists: " + e.toString());
                        }
                    }
                }
            }
        } catch (final Exception e) {
            Logger.warn(CLASS_NAME, "openDatabase", e);
        }
        return db;
    }

    /**
     * The primary key on identifier chooses the path. A new identifier is inserted. An existing
     * one makes executeInsert throw SQLiteConstraintException, the insert transaction is rolled
     * back, and updatePoi rewrites the row instead. Returns true if either path stored the row.
     */
    public synchronized boolean insertOrUpdatePoi(final PoiGeoCache pPoi) {
        openDatabase();
        // A negative zoom-20 x means the values have not been computed yet. They must be stored,
        // because run selects caches by x20/y20 ranges, not by lat/lon.
        if (pPoi.getZoom20X() < 0) {
            pPoi.calculateZoom20Values();
        }

        Logger.debug(CLASS_NAME, "insertOrUpdatePoi", pPoi.toString());
        boolean inserted = false;
        try {
            SQLiteStatement insertPOI;

            // If db is still null here, this call throws; the catch below then returns false and
            // the finally skips endTransaction.
            db.beginTransaction();
            insertPOI = db.compileStatement("INSERT INTO " + TABLE_NAME_GEOCACHING //
                    + " (identifier, insertdate, name, lat, lon, x20, y20, description, hint, type, url, container, difficulty, terrain, state, gcsource, foundbyuser, owner)" //
                    + "VALUES (?         , ?         , ?   , ?  , ?  , ?  , ?  , ?          , ?   , ?   , ?  , ?        , ?         , ?      , ?    , ?       , ?          , ?    )");
            insertPOI.bindString(1, pPoi.getIdentifier());
            // insertdate is the write time in epoch milliseconds; the readers pass it to
            // setLastUpdateTime.
            insertPOI.bindLong(2, System.currentTimeMillis());
            insertPOI.bindString(3, pPoi.getName());
            insertPOI.bindDouble(4, pPoi.getLatitude());
            insertPOI.bindDouble(5, pPoi.getLongitude());
            insertPOI.bindLong(6, pPoi.getZoom20X());
            insertPOI.bindLong(7, pPoi.getZoom20Y());
            insertPOI.bindString(8, pPoi.getDescription());
            insertPOI.bindString(9, pPoi.getHint());
            insertPOI.bindString(10, pPoi.getType());
            insertPOI.bindString(11, pPoi.getExternalUrl());
            insertPOI.bindString(12, pPoi.getContainer());
            insertPOI.bindDouble(13, pPoi.getDifficulty());
            insertPOI.bindDouble(14, pPoi.getTerrain());
            // SQLiteStatement.bindString does not accept null, so a missing state is bound as SQL
            // NULL explicitly.
            if (pPoi.getState() != null) {
                insertPOI.bindString(15, pPoi.getState());
            } else {
                insertPOI.bindNull(15);
            }
            // The source is stored as its enum ordinal and read back through setSource(int), so
            // stored rows depend on the enum's constant order.
            insertPOI.bindLong(16, pPoi.getSource().ordinal());
            // Stored as 1 or 0; the readers turn it back into a boolean with foundbyuser != 0.
            insertPOI.bindLong(17, pPoi.isFoundByUser() ? 1 : 0);
            insertPOI.bindString(18, pPoi.getOwner());
            try {
                final long newRow = insertPOI.executeInsert();
                // Logs are written inside the same transaction as the cache row. If updateLogs
                // throws, the outer catch returns false and endTransaction rolls the new row back
                // as well.
                if (newRow != -1) {
                    // insert was possible in the database
                    // update logs:
                    updateLogs(db, pPoi);

                    // everything got inserted in the database
                    db.setTransactionSuccessful();
                    Logger.debug(CLASS_NAME, "insertOrUpdatePoi", "inserted: " + pPoi);
                    inserted = true;
                } else {
                    Logger.warn(CLASS_NAME, "insertOrUpdatePoi", "could not insert: " + pPoi);
                }
            } catch (final SQLiteConstraintException sqe) {
                // insert is not possible (entry exists), try an update below
            }
        } catch (final Exception e) {
            Logger.warn(CLASS_NAME, "insertOrUpdatePoi", e);
            return false;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        if (inserted) {
            return true;
        }
        // Runs after endTransaction, so updatePoi opens its own transaction; the log rewrite that
        // follows a successful update runs outside any transaction.
        if (updatePoi(db, pPoi)) {
            // update has been possible -> update the log and that's it
            updateLogs(db, pPoi);
            return true;
        }
        return false;
    }

    /**
     * Overwrites every column except identifier in the row with the cache's identifier. It
     * succeeds only when exactly one row changed, and only then commits. Zero changed rows, or a
     * null or closed handle, return false.
     */
    synchronized private boolean updatePoi(final SQLiteDatabase db, final PoiGeoCache pPoi) {
        if ((db != null) && (db.isOpen())) {
            Logger.trace(CLASS_NAME, "updatePoi", "start:" + db.isReadOnly());
            try {
                // open transaction
                db.beginTransaction();

                // set values:
                final ContentValues updValues = new ContentValues();
                updValues.put("insertdate", System.currentTimeMillis());
                updValues.put("name", pPoi.getName());
                updValues.put("lat", pPoi.getLatitude());
                updValues.put("lon", pPoi.getLongitude());
                updValues.put("x20", pPoi.getZoom20X());
                updValues.put("y20", pPoi.getZoom20Y());
                updValues.put("description", pPoi.getDescription());
                updValues.put("hint", pPoi.getHint());
                updValues.put("type", pPoi.getType());
                updValues.put("url", pPoi.getExternalUrl());
                updValues.put("container", pPoi.getContainer());
                updValues.put("difficulty", pPoi.getDifficulty());
                updValues.put("terrain", pPoi.getTerrain());
                // ContentValues accepts null, so a missing state becomes NULL here without the
                // special case the insert path needs.
                updValues.put("state", pPoi.getState());
                updValues.put("gcsource", pPoi.getSource().ordinal());
                updValues.put("foundbyuser", pPoi.isFoundByUser() ? 1 : 0);
                updValues.put("owner", pPoi.getOwner());

                // The identifier is a bound argument, so quotes inside it need no escaping.
                if (db.update(TABLE_NAME_GEOCACHING, updValues, "identifier = ?", new String[] { pPoi.getIdentifier() }) == 1) {
                    // everything got updated in the database
                    db.setTransactionSuccessful();
                    Logger.debug(CLASS_NAME, "updatePoi", "upated: " + pPoi.getIdentifier());
                    return true;
                } else {
                    Logger.warn(CLASS_NAME, "updatePoi", "could not update: " + pPoi.getIdentifier());
                    return false;
                }
            } finally {
                db.endTransaction();
            }
        } else {
            return false;
        }
    }

    /**
     * Starts a fresh thread on every call, running this instance's run(). The coordinates go
     * through shared fields, so if this is called again before an earlier thread has copied them,
     * that thread loads the newer position.
     */
    @Override
    public void loadPoisAsync(final double pLat, final double pLon) {
        loadLat = pLat;
        loadLon = pLon;
        final Thread loadThread = new Thread(this);
        loadThread.start();
    }

    /**
     * Holds the instance monitor for the whole load. A second load thread blocks here until the
     * first has finished and cleared running, then loads whatever coordinates were stored last.
     * Any Throwable is logged, not rethrown.
     */
    @Override
    public synchronized void run() {
        // check if already running
        boolean processLoad = false;
        synchronized (CLASS_NAME) {
            if (!running) {
                running = true;
                processLoad = true;
            }
        }

        try {
            if (processLoad) {
                // Copied once at the start, so a later loadPoisAsync call cannot change the
                // position partway through this load.
                final double lat = loadLat;
                final double lon = loadLon;
                // Zoom 8 only sets the size of the search window; see offsetZoom20.
                final int zoom = 8;

                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                Logger.debug(CLASS_NAME, "run", lat + "/" + lon);

                openDatabase();

                final MapServer serverInfo = new MapServer();
                // Converts the position to zoom-20 pixel coordinates with a default MapServer, so
                // it can be compared directly with the stored x20 and y20 columns.
                final long posX20 = MapCalculator.calcPixelX(serverInfo, lon, 20);
                final long posY20 = MapCalculator.calcPixelY(serverInfo, lat, 20);
                // Half-width of the square search window in zoom-20 pixels: 512 * 2^8 = 131072.
                // With posX20 = 1000000 the query keeps x20 strictly between 868928 and 1131072,
                // and y20 is bounded the same way. The bounds are exclusive.
                final long offsetZoom20 = (long) ((512 * Math.pow(2, zoom)));

                String sqlCommand = "SELECT * FROM " + TABLE_NAME_GEOCACHING + " WHERE " + "x20 > ? AND x20 < ? AND y20 > ? AND y20 < ?";

                // check if we use OC:DE
                if (!ConfigurationAndroid.getInstance().getBooleanValue("opencaching.de.allowed", true)) {
                    sqlCommand += " AND identifier like 'GC%'";
                }
                // check if we use GC:COM
                if (!ConfigurationAndroid.getInstance().getBooleanValue("geocaching.com.allowed", true)) {
                    sqlCommand += " AND identifier like 'OC%'";
                }

                Logger.debug(CLASS_NAME, "run", "query created: " + sqlCommand);

                if (db != null) {
                    // rawQuery binds the bounds as text. Because x20 and y20 have INTEGER
                    // affinity, SQLite converts the bound values to numbers before comparing.
                    final Cursor result = db.rawQuery(sqlCommand, new String[] { "" + (posX20 - offsetZoom20), "" + (posX20 + offsetZoom20), "" + (posY20 - offsetZoom20),
                            "" + (posY20 + offsetZoom20) });

                    Logger.trace(CLASS_NAME, "run", "query executed");
                    // Column positions are looked up once before the loop rather than for every
                    // row.
                    final int colId_identifier = result.getColumnIndex("identifier");
                    final int colId_insertdate = result.getColumnIndex("insertdate");
                    final int colId_name = result.getColumnIndex("name");
                    final int colId_lat = result.getColumnIndex("lat");
                    final int colId_lon = result.getColumnIndex("lon");
                    final int colId_x20 = result.getColumnIndex("x20");
                    final int colId_y20 = result.getColumnIndex("y20");
                    final int colId_description = result.getColumnIndex("description");
                    final int colId_hint = result.getColumnIndex("hint");
                    final int colId_type = result.getColumnIndex("type");
                    final int colId_url = result.getColumnIndex("url");
                    final int colId_container = result.getColumnIndex("container");
                    final int colId_difficulty = result.getColumnIndex("difficulty");
                    final int colId_terrain = result.getColumnIndex("terrain");
                    final int colId_state = result.getColumnIndex("state");
                    final int colId_source = result.getColumnIndex("gcsource");
                    final int colId_foundbyuser = result.getColumnIndex("foundbyuser");
                    final int colId_owner = result.getColumnIndex("owner");
                    int count = 0;
                    while (result.moveToNext()) {
                        count++;
                        // get all the data
                        final String identifier = result.getString(colId_identifier);
                        final long insertdate = result.getLong(colId_insertdate);
                        final String name = result.getString(colId_name);
                        final double resultLat = result.getDouble(colId_lat);
                        final double resultLon = result.getDouble(colId_lon);
                        final int resultX20 = result.getInt(colId_x20);
                        final int resultY20 = result.getInt(colId_y20);
                        final String description = result.getString(colId_description);
                        final String hint = result.getString(colId_hint);
                        final String type = result.getString(colId_type);
                        final String url = result.getString(colId_url);
                        final String container = result.getString(colId_container);
                        // A NULL difficulty or terrain becomes NaN instead of the 0 that getFloat
                        // would give.
                        final float difficulty = result.isNull(colId_difficulty) ? Float.NaN : result.getFloat(colId_difficulty);
                        final float terrain = result.isNull(colId_terrain) ? Float.NaN : result.getFloat(colId_terrain);
                        final String state = result.getString(colId_state);
                        final int source = result.getInt(colId_source);
                        final int foundByUser = result.getInt(colId_foundbyuser);
                        final String owner = result.getString(colId_owner);

                        // create POI
                        final PoiGeoCache newPoi = new PoiGeoCache(resultLat, resultLon, name, identifier);
                        newPoi.setZoom20Values(resultX20, resultY20);
                        newPoi.setLastUpdateTime(insertdate);
                        newPoi.setDescription(description);
                        newPoi.setHint(hint);
                        newPoi.setType(type);
                        newPoi.setExternalUrl(url);
                        newPoi.setContainer(container);
                        newPoi.setDifficulty(difficulty);
                        newPoi.setTerrain(terrain);
                        newPoi.setState(state);
                        newPoi.setSource(source);
                        newPoi.setFoundByUser(foundByUser != 0);
                        newPoi.setOwner(owner);

                        // add POI to MapData
                        MapDataAndroid.getInstance().addPoi(newPoi);
                    }
                    result.close();

                    final ConfigurationAndroid config = ConfigurationAndroid.getInstance();
                    // show result only, when autoload is disabled
                    if (!config.getBooleanValue("poi.autoload", true)) {
                        Logger.info(CLASS_NAME, "run", "found " + count + " entires");
                        MapDataAndroid.getInstance().showOsdText(String.format(RalroVikApp.getStringStatic(R.string.DISP_POI_LOADED), count));
                    }
                }
                Logger.trace(CLASS_NAME, "run", "finished");
            }
        } catch (final Throwable t) {
            Logger.error(CLASS_NAME, "run", t);
        } finally {
            // Cleared in finally, so an exception during loading still lets the next load go
            // ahead.
            running = false;
        }
    }

    /**
     * Replaces rather than merges: every stored log for the cache is deleted, then the cache's
     * current logs are inserted one by one. An empty log vector therefore leaves the cache with no
     * stored logs.
     */
    private static void updateLogs(final SQLiteDatabase pDb, final PoiGeoCache pPoi) {
        deleteLogs(pDb, pPoi);

        // insert from last to first
        // -> so that when getting DESC (descending) from DB
        // the log is in the correct sequence (first to last)
        final Vector<PoiGeoCacheLog> logs = pPoi.getLogs();
        // Logs [A, B, C] are inserted as C, B, A and get ascending autoincrement ids. getLogs
        // orders by identifier desc, so it returns A, B, C, the original order.
        for (int i = logs.size() - 1; i >= 0; i--) {
            insertOrUpdateLog(pDb, logs.elementAt(i));
        }
    }

    private static synchronized void deleteLogs(final SQLiteDatabase pDb, final PoiGeoCache pPoi) {
        pDb.delete(TABLE_NAME_GEOCACHING_LOG, "fs_geocache_id = ?", new String[] { pPoi.getIdentifier() });
    }

    private synchronized boolean insertOrUpdateLog(final PoiGeoCacheLog pLog) {
        openDatabase();
        return insertOrUpdateLog(db, pLog);
    }

    /**
     * Binds identifier to NULL so the autoincrement key assigns a new id, and sets insertdate to
     * the current time. It falls back to updating the row whose id is the log's own identifier
     * only if the insert returns -1 or throws a constraint exception.
     */
    static synchronized boolean insertOrUpdateLog(final SQLiteDatabase pDb, final PoiGeoCacheLog pLog) {
        Logger.debug(CLASS_NAME, "insertOrUpdateLog", pLog.toString());

        // The statement is compiled again on every call.
        final SQLiteStatement insertLog = pDb.compileStatement("INSERT INTO " + TABLE_NAME_GEOCACHING_LOG //
                + " (identifier, insertdate, fs_geocache_id, comment)" //
                + "VALUES                          (?         , ?         , ?             , ?      )");
        insertLog.bindNull(1);
        insertLog.bindLong(2, System.currentTimeMillis());
        insertLog.bindString(3, pLog.getCacheId());
        insertLog.bindString(4, pLog.getText());
        try {
            final long newRow = insertLog.executeInsert();
            if (newRow != -1) {
                Logger.debug(CLASS_NAME, "insertOrUpdateLog", "inserted: " + pLog);
                return true;
            } else {
                Logger.warn(CLASS_NAME, "insertOrUpdateLog", "could not insert: " + pLog);
            }
        } catch (final SQLiteConstraintException sqe) {
            // insert is not possible (entry exists), try an update below
        }

        if (updateLog(pDb, pLog)) {
            return true;
        }
        return false;
    }

    /**
     * Rewrites the row whose identifier equals the log's identifier, which is placed directly into
     * the where clause. It succeeds only when exactly one row changed; a null or closed handle
     * returns false.
     */
    synchronized private static boolean updateLog(final SQLiteDatabase pDb, final PoiGeoCacheLog pLog) {
        if ((pDb != null) && (pDb.isOpen())) {

            Logger.trace(CLASS_NAME, "updateLog", "start");

            // set values:
            final ContentValues updValues = new ContentValues();
            updValues.put("insertdate", System.currentTimeMillis());
            updValues.put("fs_geocache_id", pLog.getCacheId());
            updValues.put("comment", pLog.getText());

            if (pDb.update(TABLE_NAME_GEOCACHING_LOG, updValues, "identifier = " + pLog.getIdentifier(), null) == 1) {
                // everything got updated in the database
                Logger.debug(CLASS_NAME, "updateLog", "upated: " + pLog.getCacheId());
                return true;
            } else {
                Logger.warn(CLASS_NAME, "updateLog", "could not update: " + pLog.getCacheId());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Reads the stored logs of one cache, highest id first. For each row it builds a
     * PoiGeoCacheLog with the stored id and text and passes it to pPoi.addLog. The log rows'
     * insertdate is not read.
     */
    public synchronized Vector<PoiGeoCacheLog> getLogs(final PoiGeoCache pPoi) {
        final Vector<PoiGeoCacheLog> result = new Vector<PoiGeoCacheLog>();

        Logger.debug(CLASS_NAME, "getLogs", pPoi.toString());

        openDatabase();

        final String sqlCommand = "SELECT * FROM " + TABLE_NAME_GEOCACHING_LOG + " WHERE fs_geocache_id = ? order by identifier desc";
        Logger.debug(CLASS_NAME, "getLogs", "query created: " + sqlCommand);
        final Cursor logsCursor = db.rawQuery(sqlCommand, new String[] { pPoi.getIdentifier() });

        Logger.trace(CLASS_NAME, "getLogs", "query executed");
        final int colId_identifier = logsCursor.getColumnIndex("identifier");
        final int colId_comment = logsCursor.getColumnIndex("comment");

        PoiGeoCacheLog newLog;
        while (logsCursor.moveToNext()) {
            // get all the data
            final long identifier = logsCursor.getLong(colId_identifier);
            final String comment = logsCursor.getString(colId_comment);

            newLog = new PoiGeoCacheLog(pPoi, comment);
            newLog.setIdentifier(identifier);

            pPoi.addLog(newLog);
        }
        logsCursor.close();

        Logger.trace(CLASS_NAME, "getLogs", "finished");

        return result;
    }

    /**
     * Searches identifier, name and description for a substring. Every '*' in the input becomes
     * the SQL wildcard '%', and '%' is added at either end if missing. 'GC1*x' becomes '%GC1%x%'.
     * An empty string becomes '%', which matches every row with a non-null value in any of the
     * three columns.
     */
    public synchronized Vector<PoiGeoCache> findPois(final String pSearch) {
        final Vector<PoiGeoCache> results = new Vector<PoiGeoCache>();

        String searchTerm = pSearch.replaceAll("\\*", "%");
        if (!searchTerm.startsWith("%")) {
            searchTerm = "%" + searchTerm;
        }
        if (!searchTerm.endsWith("%")) {
            searchTerm = searchTerm + "%";
        }

        Logger.debug(CLASS_NAME, "findPois", searchTerm);

        openDatabase();

        // The same bound term is tested against all three columns.
        String sqlCommand = "SELECT * FROM " + TABLE_NAME_GEOCACHING + " WHERE identifier like ? or name like ? or description like ? COLLATE NOCASE";
        Logger.debug(CLASS_NAME, "findPois", "query created: " + sqlCommand);
        final Cursor cachesCursor = db.rawQuery(sqlCommand, new String[] { searchTerm, searchTerm, searchTerm });

        Logger.trace(CLASS_NAME, "findPois", "query executed");
        final int colId_identifier = cachesCursor.getColumnIndex("identifier");
        final int colId_insertdate = cachesCursor.getColumnIndex("insertdate");
        final int colId_name = cachesCursor.getColumnIndex("name");
        final int colId_lat = cachesCursor.getColumnIndex("lat");
        final int colId_lon = cachesCursor.getColumnIndex("lon");
        final int colId_x20 = cachesCursor.getColumnIndex("x20");
        final int colId_y20 = cachesCursor.getColumnIndex("y20");
        final int colId_description = cachesCursor.getColumnIndex("description");
        final int colId_hint = cachesCursor.getColumnIndex("hint");
        final int colId_type = cachesCursor.getColumnIndex("type");
        final int colId_url = cachesCursor.getColumnIndex("url");
        final int colId_container = cachesCursor.getColumnIndex("container");
        final int colId_difficulty = cachesCursor.getColumnIndex("difficulty");
        final int colId_terrain = cachesCursor.getColumnIndex("terrain");
        final int colId_state = cachesCursor.getColumnIndex("state");
        final int colId_source = cachesCursor.getColumnIndex("gcsource");
        final int colId_foundbyuser = cachesCursor.getColumnIndex("foundbyuser");
        final int colId_owner = cachesCursor.getColumnIndex("owner");

        int count = 0;
        while (cachesCursor.moveToNext()) {
            count++;
            // get all the data
            final String identifier = cachesCursor.getString(colId_identifier);
            final long insertdate = cachesCursor.getLong(colId_insertdate);
            final String name = cachesCursor.getString(colId_name);
            final double lat = cachesCursor.getDouble(colId_lat);
            final double lon = cachesCursor.getDouble(colId_lon);
            final int x20 = cachesCursor.getInt(colId_x20);
            final int y20 = cachesCursor.getInt(colId_y20);
            final String description = cachesCursor.getString(colId_description);
            final String hint = cachesCursor.getString(colId_hint);
            final String type = cachesCursor.getString(colId_type);
            final String url = cachesCursor.getString(colId_url);
            final String container = cachesCursor.getString(colId_container);
            final float difficulty = cachesCursor.isNull(colId_difficulty) ? Float.NaN : cachesCursor.getFloat(colId_difficulty);
            final float terrain = cachesCursor.isNull(colId_terrain) ? Float.NaN : cachesCursor.getFloat(colId_terrain);
            final String state = cachesCursor.getString(colId_state);
            final int source = cachesCursor.getInt(colId_source);
            final int foundByUser = cachesCursor.getInt(colId_foundbyuser);
            final String owner = cachesCursor.getString(colId_owner);

            // create POI
            final PoiGeoCache newPoi = new PoiGeoCache(lat, lon, name, identifier);
            newPoi.setZoom20Values(x20, y20);
            newPoi.setLastUpdateTime(insertdate);
            newPoi.setDescription(description);
            newPoi.setHint(hint);
            newPoi.setType(type);
            newPoi.setExternalUrl(url);
            newPoi.setContainer(container);
            newPoi.setDifficulty(difficulty);
            newPoi.setTerrain(terrain);
            newPoi.setState(state);
            newPoi.setSource(source);
            newPoi.setFoundByUser(foundByUser != 0);
            newPoi.setOwner(owner);

            // add POI to the results
            results.add(newPoi);
        }
        cachesCursor.close();

        Logger.debug(CLASS_NAME, "findPois", "found " + count + " entries");

        return results;
    }

    /**
     * Deletes only the cache row by identifier; log rows with this fs_geocache_id are not touched
     * here. A missing or empty identifier deletes nothing and only logs warnings, and the
     * transaction is committed in every case.
     */
    public void delete(final Poi pPoi) {
        openDatabase();

        try {
            db.beginTransaction();

            int delete = 0;
            if ((pPoi.getIdentifier() != null) && (pPoi.getIdentifier().length() > 0)) {
                delete = db.delete(TABLE_NAME_GEOCACHING, "identifier=?", new String[] { pPoi.getIdentifier() });
            } else {
                Logger.warn(CLASS_NAME, "delete", "no identifier: " + pPoi);
            }

            if (delete == 0) {
                Logger.warn(CLASS_NAME, "delete", "could not delete: " + pPoi);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
