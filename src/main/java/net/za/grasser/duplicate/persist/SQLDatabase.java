/*
 * Stores file fingerprints, per-file information and pairwise similarity values in a JDBC
 * database, with connection settings read from Configure and every SQL text taken from SQLCommands
 * by number. connect opens one static connection, creates missing tables, fills the status table,
 * loads the fingerprint-type and info-type caches and starts a daemon keep-alive thread; close
 * stops that thread and closes every cached statement and the connection. The connection, the
 * lazily prepared statements and both caches are static, so all instances share them. The public
 * methods work through database ids: put or get sets a FingerprintFile's id, and delete, move and
 * putInfo do nothing while it is still negative. Similarity rows link fingerprint ids, so
 * putSimilarity and updateSimilarity first store any file whose fingerprints have no id, and each
 * writing step commits in its finally block when auto-commit is off.
 */
package net.za.grasser.duplicate.persist;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jonelo.sugar.util.Base64;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.file.DirectoryInfo;
import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;
import net.za.grasser.duplicate.fingerprint.AbstractFingerprint;
import net.za.grasser.duplicate.util.HexArray;
import net.za.grasser.duplicate.util.Strings;
import net.za.grasser.duplicate.util.res.Debug;
import net.za.grasser.duplicate.util.res.SQLCommands;

import org.apache.log4j.Logger;

/**
 * Data access to an SQL database
 */
public class SQLDatabase implements Database
{
    /**
     * Structure to hold the file name ID and Stats of a lookup
     */
    class IDStatus
    {
        /**
         * ID in the database
         */
        long    fileid = -1L;

        /**
         * Current status
         */
        Status  status = net.za.grasser.duplicate.file.Status.FILE_UNKNOWN;
    }

    /**
     * To keep connection alive
     */
    class KeepAlive implements Runnable
    {
        /**
         * Written by stop() from another thread and read by the keep-alive loop, which is why an
         * AtomicBoolean is used. The loop reads it only before each sleep, so a stop during a
         * sleep still lets one more checkAlive run on whatever connection is current then.
         */
        public AtomicBoolean    running = new AtomicBoolean(true);
        
        public KeepAlive()
        {
        }

        @Override
        public void run()
        {
            // Runs on the daemon thread that connect starts; the first check comes an hour after
            // start, not at once.
            try
            {
                while (running.get())
                {
                    Thread.sleep(1000 * 60 * 60); // sleep for 1 hour
                    // checkAlive is synchronized on the enclosing SQLDatabase, so the ping waits
                    // for any running put, get, delete or other synchronized call on that instance
                    // to finish.
                    checkAlive();
                }
            }
            catch (InterruptedException e)
            {
                // sleep clears the interrupt flag when it throws, so it is set again here, and
                // running is cleared so the loop does not resume.
                Thread.currentThread().interrupt();
                running.set(false);
            }            
        }
        
        public void stop()
        {
            // Only sets the flag and does not interrupt the thread, so the thread ends once its
            // current hour-long sleep is over.
            running.set(false);
        }
    } 

    /** 
     * Use to identify the column holding the ID
     */
    private static final String    COL_FILEINFOTYPEID       = "colFITI";

    /**
     * Use to identify the column holding the ID
     */
    private static final String    COL_FILENAMEID           = "colFNI";

    /**
     * Use to identify the column holding the ID
     */
    private static final String    COL_FINGERPRINTTYPEID    = "colFPTI";

    /**
     * Use to identify the column holding the ID
     */
    private static final String    COL_FINGERPRINTID        = "colFPI";

    /**
     * Current connection
     */
    private static Connection conn = null;

    /**
     * Default database URL 
     */
    private static final String DEFAULT_DATABASE = "jdbc:mysql://localhost/dump3";

    /**
     * Default JDBC driver 
     */
    private static final String DEFAULT_JDBC_DRIVER = "com.mysql.jdbc.Driver";

    /**
     * Default password 
     */
    private static final String DEFAULT_PASSWORD = "password";

    /**
     * Default user 
     */
    private static final String DEFAULT_USER = "root";

    /**
     * Database driver
     */
    protected static String         driver   = null;

    /**
     * String key name for the database driver
     */
    private static final String DRIVER = "driver";

    /**
     * Cache of fingerprint types
     */
    private static HashMap<String, Integer> fingerprintTypes = null;

    /**
     * Cache of information types
     */
    private static HashMap<String, Integer> infoTypes = null;

    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(SQLDatabase.class);

    /**
     * Database password
     */
    protected static String         password = null;

    /**
     * String key name for the database password
     */
    private static final String PASSWORD = "password";

    /**
     * For keeping the connection alive
     */
    private static PreparedStatement    stmtCheckAlive           = null;

    /**
     * For deleting duplicates record
     */
    private static PreparedStatement    stmtDeleteDuplicate      = null;

    /**
     * For deleting file name record
     */
    private static PreparedStatement    stmtDeleteFile           = null;

    /**
     * For deleting fingerprints record
     */
    private static PreparedStatement    stmtDeleteFingerprints   = null;

    /**
     * For deleting information record
     */
    private static PreparedStatement    stmtDeleteInfo           = null;

    /**
     * For finding match
     */
    private static PreparedStatement    stmtFindSimilarity       = null;

    /**
     * For getting id
     */
    private static PreparedStatement    stmtGetFileId            = null;

    /**
     * For getting fingerprint types
     */
    private static PreparedStatement    stmtGetFingerprintTypeId = null;

    /**
     * For getting fingerprint
     */
    private static PreparedStatement    stmtGetFingerprint       = null;

    /**
     * For getting fingerprint id
     */
    private static PreparedStatement    stmtGetFingerprintId     = null;

    /**
     * For getting info
     */
    private static PreparedStatement    stmtGetInfo              = null;

    /**
     * For getting status
     */
    private static PreparedStatement    stmtGetStatus            = null;

    /**
     * For inserting file name
     */
    private static PreparedStatement    stmtInsertFilename       = null;

    /**
     * For inserting fingerprint
     */
    private static PreparedStatement    stmtInsertFingerprint    = null;

    /**
     * For inserting file information
     */
    private static PreparedStatement    stmtInsertInfo           = null;

    /**
     * For inserting info type
     */
    private static PreparedStatement    stmtInsertInfoType       = null;

    /**
     * For inserting similarity statuses
     */
    private static PreparedStatement    stmtInsertSimilarity     = null;

    /**
     * For moving file name record
     */
    private static PreparedStatement    stmtMoveFile             = null;

    /**
     * For updating similarity table
     */
    private static PreparedStatement    stmtUpdateSimilarity     = null;

    /**
     * For updating status
     */
    private static PreparedStatement    stmtUpdateStatus         = null;

    /** 
     * Table type used in metadata lookups
     */
    private static final String TABLE = "TABLE";

    /**
     * Use to identify the duplicate table
     */
    private static final String    TBL_DUPLICATE      = "tblDUP";

    /**
     * Use to identify the file information table
     */
    private static final String    TBL_FILEINFO      = "tblFI";

    /**
     * Use to identify the file information type table
     */
    private static final String    TBL_FILEINFOTYPE = "tblFIT";

    /** 
     * Use to identify the file name table
     */
    private static final String    TBL_FILENAME      = "tblFN";

    /**
     * Use to identify the fingerprint table
     */
    private static final String    TBL_FINGERPRINT   = "tblFP";

    /**
     * Use to identify the fingerprint type table
     */
    private static final String    TBL_FINGERPRINTTYPE = "tblFPT";

    /** 
     * Use to identify the status table
     */
    private static final String    TBL_STATUS         = "tblSTS";

    /**
     * Database URL
     */
    protected static String         url    = null;

    /**
     * String key name for the database URL
     */
    private final static String URL = "url";

    /**
     * Database user
     */
    protected static String         user     = null;

    /**
     * String key name for the database user name
     */
    private static final String USER = "user";
    
    static
    {
        // Runs once when the class is loaded, before any instance exists, so connect always sees
        // the four settings. Each read passes the key, its DEFAULT_* value as the default and this
        // class's name.
        Configure.load();
        driver = Configure.getProperty(DRIVER, DEFAULT_JDBC_DRIVER, SQLDatabase.class.getName());
        url = Configure.getProperty(URL, DEFAULT_DATABASE, SQLDatabase.class.getName());
        user = Configure.getProperty(USER, DEFAULT_USER, SQLDatabase.class.getName());
        password = Configure.getProperty(PASSWORD, DEFAULT_PASSWORD, SQLDatabase.class.getName());
    }

    /**
     * Need to convert quotes into a different format
     *
     * @param  pstrKey  The key to be converted
     * @return          The converted key
     */
    private static String convertKey(String pstrKey)
    {
        // Applied to every name before it is stored or looked up (getFileNameId, insertFileName,
        // moveFile), so stored and searched names match. Example: the key ab'c"d becomes ab*c:d.
        return pstrKey.replace('\'', '*').replace('"', ':');
    }

    /**
     *  Look through a fingerprint table to find first matching fingerprint
     *
     *  @param  pFile  The file to look in
     *  @param  pId    The id to look for
     *  @return        Either the found Fingerprint or null
     */
    private static AbstractFingerprint findFingerprint(FingerprintFile pFile, long pId)
    {
        // Linear scan over the file's fingerprint map, returning the first fingerprint whose
        // database id equals pId, or null when none does.
        for (AbstractFingerprint fp : pFile.getFingerprints().values())
        {
            if (fp.getId() == pId)
            {
                return fp;
            }
        }
        return null;
    }

    /** 
     * Command strings 
     */
    protected SQLCommands sqlCommands = new SQLCommands();

    /**
     * Connection keep alive guy
     */
    private KeepAlive   keepalive = null;

    /**
     * Constructor
     */
    SQLDatabase()
        {}

    /**
     * Keep the connection alive
     */
    synchronized void checkAlive()
    {
        // Nothing to check when close has cleared the connection or connect failed.
        if (conn == null)
        {
            return;
        }
        ResultSet   rs = null;
        try
        {
            // Prepared lazily and kept in the static field until close closes it and sets it back
            // to null.
            if (stmtCheckAlive == null)
            {
                stmtCheckAlive = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 100));
            }
            // Only whether the query runs matters; the rows are never read. Any SQLException is
            // taken as a lost connection.
            rs = stmtCheckAlive.executeQuery();
        }
        catch (SQLException se)
        {
            // close clears the connection and stops this keep-alive; connect then opens a new
            // connection, repeats the table checks and cache loads and starts a new keep-alive
            // thread, so this thread ends when its loop next reads the flag.
            close();
            connect();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException se)
            {
                //    no-op
            }
        }
    }

    /**
     * Check that the status table has everything
     */
    private void checkStatus()
    {
        // Makes sure a row exists for each Status constant: command 103 looks the value up, and
        // command 202 inserts value and description when that lookup returns no row. Rows already
        // present are left as they are, even if their description differs.
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }

        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 9));
        }
        PreparedStatement statement = null;
        PreparedStatement   insert     = null;
        ResultSet rs = null;

        try
        {
            // Both statements are local and closed in the finally block, as they are needed only
            // while connecting.
            statement = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 103));
            insert    = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 202));
            for (Status s : Status.values())
            {
                statement.setInt(1, s.getValue());
                rs = statement.executeQuery();
                if (!rs.next())
                {
                    insert.setInt(1, s.getValue());
                    insert.setString(2, s.getDescription());
                    insert.executeUpdate();
                }
                // Closed on every pass, since the next executeQuery opens a new result set.
                rs.close();
            }
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 10));
            }
        }
        catch (SQLException se)
        {
            // A failure ends the loop, so statuses after the one that failed are not checked on
            // this connect.
            log.warn(Debug.getString(SQLDatabase.class, 11), se);
        }
        finally 
        {
            try
            {
                // Commits when auto-commit is off, so the status rows inserted before any failure
                // are kept.
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
                if (statement != null)
                {
                    statement.close();
                }
                if (insert != null)
                {
                    insert.close();
                }
            }
            catch (SQLException se)
            {
                //  no-op
            }
        }
    }

    /**
     * This method creates the tables that are needed to hold data for these classes.
     * This will be called immediately after the database connection is formed
     */
    protected void checkTables()
    {
        // Gathers every table name the driver reports, upper-cased so the comparisons below do not
        // depend on the case in which the database returns names.
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }

        try
        {
            List<String> tables = new ArrayList<String>();

            DatabaseMetaData    dmd = conn.getMetaData();
            // Tables are listed schema by schema; a driver that reports no schemas falls to the
            // unqualified listing below.
            ResultSet           rs1 = dmd.getSchemas();
            ResultSet           rs2 = null;
            boolean             schema = false;
            while (rs1.next())
            {
                String  ss = rs1.getString(1);
                // Strings.PERCENT is passed as the table-name pattern, and the TABLE type filter
                // leaves views and other object kinds out of the list.
                rs2 = dmd.getTables(null, ss, Strings.PERCENT, new String[]{TABLE});
                while (rs2.next())
                {
                    // Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
                    tables.add(rs2.getString(3).toUpperCase());
                }
                schema = true;
                rs2.close();
            }

            // No schema rows at all: list tables once without a schema filter instead.
            if (!schema)
            {
                rs2 = dmd.getTables(null, null, Strings.PERCENT, new String[]{TABLE});
                while (rs2.next())
                {
                    tables.add(rs2.getString(3).toUpperCase());
                }
                rs2.close();
            }
            rs1.close();
            log.debug(tables.toString());

            // The actual table names come from SQLCommands under the TBL_* keys. A missing status
            // table runs commands 1, 11, 21 ... 91 (i + 1 for i = 0, 10, ..., 90); the next table
            // uses 2, 12 ... 92, and so on up to 7, 17 ... 97 for the duplicate table. Slots that
            // are absent, empty or wrapped in '!' are skipped by createDatabaseObject.
            if (!tables.contains(sqlCommands.getString(TBL_STATUS).toUpperCase()))
            {
                for (int i = 0 ; i < 100; i+=10)
                {
                    createDatabaseObject(i + 1);
                }
            }
            if (!tables.contains(sqlCommands.getString(TBL_FILEINFOTYPE).toUpperCase()))
            {
                for (int i = 0 ; i < 100; i+=10)
                {
                    createDatabaseObject(i + 2);
                }
            }
            if (!tables.contains(sqlCommands.getString(TBL_FINGERPRINTTYPE).toUpperCase()))
            {
                for (int i = 0 ; i < 100; i+=10)
                {
                    createDatabaseObject(i + 3);
                }
            }
            if (!tables.contains(sqlCommands.getString(TBL_FILENAME).toUpperCase()))
            {
                for (int i = 0 ; i < 100; i+=10)
                {
                    createDatabaseObject(i + 4);
                }
            }
            if (!tables.contains(sqlCommands.getString(TBL_FILEINFO).toUpperCase()))
            {
                for (int i = 0 ; i < 100; i+=10)
                {
                    createDatabaseObject(i + 5);
                }
            }
            if (!tables.contains(sqlCommands.getString(TBL_FINGERPRINT).toUpperCase()))
            {
                for (int i = 0 ; i < 100; i+=10)
                {
                    createDatabaseObject(i + 6);
                }
            }
            // Tables are checked in a fixed order, status first and duplicate last, and each
            // missing table gets all ten of its commands before the next table is checked.
            if (!tables.contains(sqlCommands.getString(TBL_DUPLICATE).toUpperCase()))
            {
                for (int i = 0 ; i < 100; i+=10)
                {
                    createDatabaseObject(i + 7);
                }
            }
        }
        catch (SQLException se)
        {
            // A metadata failure skips every remaining check; failures of single creation commands
            // are logged inside createDatabaseObject and do not stop the loops.
            log.warn(Debug.getString(SQLDatabase.class, 95), se);
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#close()
     */
    @Override
	public void close()
    {
        // Every cached statement is closed and set to null, so after a reconnect each one is
        // prepared again against the new connection instead of being reused.
        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 4));
        }
        try
        {
            // Stops the keep-alive loop that connect started.
            keepalive.stop();
            if (stmtGetFingerprint != null)
            {
                stmtGetFingerprint.close();
                stmtGetFingerprint = null;
            }
            if (stmtInsertFilename != null)
            {
                stmtInsertFilename.close();
                stmtInsertFilename = null;
            }
            if (stmtUpdateStatus != null)
            {
                stmtUpdateStatus.close();
                stmtUpdateStatus = null;
            }
            if (stmtGetFileId != null)
            {
                stmtGetFileId.close();
                stmtGetFileId = null;
            }
            if (stmtGetFingerprintId != null)
            {
                stmtGetFingerprintId.close();
                stmtGetFingerprintId = null;
            }
            if (stmtGetInfo != null)
            {
                stmtGetInfo.close();
                stmtGetInfo = null;
            }
            if (stmtGetFingerprintTypeId != null)
            {
                stmtGetFingerprintTypeId.close();
                stmtGetFingerprintTypeId = null;
            }
            if (stmtInsertFingerprint != null)
            {
                stmtInsertFingerprint.close();
                stmtInsertFingerprint = null;
            }
            if (stmtGetStatus != null)
            {
                stmtGetStatus.close();
                stmtGetStatus = null;
            }
            if (stmtInsertInfo != null)
            {
                stmtInsertInfo.close();
                stmtInsertInfo = null;
            }
            if (stmtInsertInfoType != null)
            {
                stmtInsertInfoType.close();
                stmtInsertInfoType = null;
            }
            if (stmtDeleteInfo != null)
            {
                stmtDeleteInfo.close();
                stmtDeleteInfo = null;
            }
            if (stmtDeleteDuplicate != null)
            {
                stmtDeleteDuplicate.close();
                stmtDeleteDuplicate = null;
            }
            if (stmtDeleteFile != null)
            {
                stmtDeleteFile.close();
                stmtDeleteFile = null;
            }
            if (stmtMoveFile != null)
            {
                stmtMoveFile.close();
                stmtMoveFile = null;
            }
            if (stmtDeleteFingerprints != null)
            {
                stmtDeleteFingerprints.close();
                stmtDeleteFingerprints = null;
            }
            if (stmtCheckAlive != null)
            {
                stmtCheckAlive.close();
                stmtCheckAlive = null;
            }
            if (stmtFindSimilarity != null)
            {
                stmtFindSimilarity.close();
                stmtFindSimilarity = null;
            }
            if (stmtInsertSimilarity != null)
            {
                stmtInsertSimilarity.close();
                stmtInsertSimilarity = null;
            }
            if (stmtUpdateSimilarity != null)
            {
                stmtUpdateSimilarity.close();
                stmtUpdateSimilarity = null;
            }
            // Closed after its statements.
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (SQLException se)
        {
            log.warn(Debug.getString(SQLDatabase.class, 5), se);
        }
        catch (Exception t)
        {
            // Exceptions other than SQLException are logged at error level rather than warn.
            log.error(Debug.getString(SQLDatabase.class, 5), t);
        }
        finally
        {
            // Cleared even after an exception, so isConnected and every conn == null check treat
            // the connection as gone.
            conn = null;
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#connect()
     */
    @Override
	public boolean connect()
    {
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 1));
            }
            // Loads the driver class named in configuration; if it cannot be found, the
            // ClassNotFoundException branch below logs it and connect returns false.
            Class.forName(driver);
            // close() also stops the keep-alive thread and drops the statements of the open
            // connection.
            if ((conn != null) && !conn.isClosed())
            {
                close();
            }
            // Opens the single static connection that every instance shares.
            conn = DriverManager.getConnection(url, user, password);
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 2));
            }

            // Order matters: the tables must exist before checkStatus writes status rows and
            // before the two type caches are read from their tables.
            checkTables();
            checkStatus();
            loadFingerprintTypes();
            loadInfoTypes();

            // A new KeepAlive for each connection; the previous one was stopped by close.
            keepalive = new KeepAlive();
            Thread   t = new Thread(keepalive, KeepAlive.class.getSimpleName());
            // Daemon, so the hourly loop never keeps the JVM running once the application's other
            // threads end.
            t.setDaemon(true);
            t.start();
            
            return true;
        }
        catch (ClassNotFoundException cnf)
        {
            List<String> replace = new ArrayList<String>();
            replace.add(cnf.getLocalizedMessage());
            log.error(Debug.getString(SQLDatabase.class, 3, replace));
            // Leaves the class disconnected; the data methods then find conn null, log a warning
            // and return early.
            conn = null;
        }
        catch (SQLException sqle)
        {
            List<String> replace = new ArrayList<String>();
            replace.add(sqle.getLocalizedMessage());
            log.error(Debug.getString(SQLDatabase.class, 3, replace));
            conn = null;
        }
        return false;
    }

    /**
     * Ceate a database object (table, view, etc.)
     *
     * @param  id            The id of the entry to create
     * @return               true if it succeeded, false if it did not
     */
    private boolean createDatabaseObject(int id)
    {
        // Commands are looked up by number. A null or empty entry, or one that starts and ends
        // with '!', such as "!x!" or a lone "!", counts as success without running anything, so a
        // command set can leave slots in the 1 to 97 range unused.
        String command = sqlCommands.getString(SQLDatabase.class, id);

        if ((command == null) || (command.length() <= 0) || ((command.charAt(0) == '!') && (command.charAt(command.length() - 1) == '!')))
        {
            return true;
        }

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(command);
            log.debug(Debug.getString(SQLDatabase.class, 96, replace));
        }
        Statement   create = null;
        try
        {
            // A plain Statement is enough, since each command runs once and takes no parameters.
            create = conn.createStatement();
            create.executeUpdate(command);
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 97));
            }
            return true;
        }
        catch (SQLException se)
        {
            // The failure is logged and false returned; checkTables ignores the result and goes on
            // with the next command.
            log.warn(Debug.getString(SQLDatabase.class, 98), se);
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
                if (create != null)
                {
                    create.close();
                }
            }
            catch (SQLException se)
            {
                //    no-op;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#delete(net.za.grasser.duplicate.file.FingerprintFile)
     */
    @Override
	public synchronized void delete(FingerprintFile pFf)
    {
        String  k1 = pFf.getKey();

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(k1);
            log.debug(Debug.getString(SQLDatabase.class, 67, replace));
        }

        long id = pFf.getId();
        // A negative id means the file was never stored or looked up, so there is nothing to
        // remove.
        if (id < 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 80));
            }
            return;
        }

        // deleteDuplicates must run first, because it finds the file's fingerprint ids through the
        // fingerprint rows that deleteFingerprints removes next. The file row is removed last,
        // after the rows that carry its id.
        deleteDuplicates(id);
        deleteFingerprints(id);
        deleteInfo(id);
        deleteFile(id);

        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 68));
        }
    }

    /**
     * Delete file from duplicates table based on a file ID
     *
     * @param  fn                file id
     */
    private void deleteDuplicates(long fn)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }
        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(fn));
            log.debug(Debug.getString(SQLDatabase.class, 99, replace));
        }

        ResultSet rs = null;
        try
        {
            if (stmtGetFingerprintId == null)
            {
                // Command 108 lists the fingerprint ids belonging to file fn.
                stmtGetFingerprintId = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 108));
            }
            if (stmtDeleteDuplicate == null)
            {
                stmtDeleteDuplicate = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 403));
            }
            stmtGetFingerprintId.setLong(1, fn);
            rs = stmtGetFingerprintId.executeQuery();
            while (rs.next())
            {
                // The same fingerprint id fills both parameters of command 403, so one call covers
                // that id in both positions the command binds.
                stmtDeleteDuplicate.setLong(1, rs.getLong(1));
                stmtDeleteDuplicate.setLong(2, rs.getLong(1));
                stmtDeleteDuplicate.executeUpdate();
            }
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 100));
            }
        }
        catch (SQLException se)
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(fn));
            log.warn(Debug.getString(SQLDatabase.class, 101, replace), se);
        }
        finally
        {
            try
            {
                // Commits whatever deletes have run, even when a failure stopped the loop part
                // way.
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException se)
            {
                //    no-op
            }
        }
    }

    /**
     * Delete file from file table based on a file ID
     *
     * @param  fn                file id
     */
    private void deleteFile(long fn)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }
        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(fn));
            log.debug(Debug.getString(SQLDatabase.class, 77, replace));
        }

        try
        {
            if (stmtDeleteFile == null)
            {
                stmtDeleteFile = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 400));
            }
            // Command 400 with the file id; a failure is only logged.
            stmtDeleteFile.setLong(1, fn);
            stmtDeleteFile.executeUpdate();
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 78));
            }
        }
        catch (SQLException se)
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(fn));
            log.warn(Debug.getString(SQLDatabase.class, 79, replace), se);
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
            }
            catch (SQLException se)
            {
                log.warn(Debug.getString(SQLDatabase.class, 33), se);
            }
        }
    }

    /**
     * Delete file from fingerprint table based on a file ID
     *
     * @param  fn               file id
     */
    private void deleteFingerprints(long fn)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }
        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(fn));
            log.debug(Debug.getString(SQLDatabase.class, 74, replace));
        }

        try
        {
            if (stmtDeleteFingerprints == null)
            {
                stmtDeleteFingerprints = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 402));
            }
            // Command 402 with the file id; a failure is only logged and delete goes on.
            stmtDeleteFingerprints.setLong(1, fn);
            stmtDeleteFingerprints.executeUpdate();
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 75));
            }
        }
        catch (SQLException se)
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(fn));
            log.warn(Debug.getString(SQLDatabase.class, 76, replace), se);
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
            }
            catch (SQLException se)
            {
                log.warn(Debug.getString(SQLDatabase.class, 33), se);
            }
        }
    }

    /**
     * Delete a file's information based on a file ID
     *
     * @param  pFile             file id
     */
    private void deleteInfo(long pFile)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }
        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(pFile));
            log.debug(Debug.getString(SQLDatabase.class, 71, replace));
        }

        try
        {
            if (stmtDeleteInfo == null)
            {
                stmtDeleteInfo = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 401));
            }
            // Command 401 with the file id; a failure is only logged and delete goes on.
            stmtDeleteInfo.setLong(1, pFile);
            stmtDeleteInfo.executeUpdate();
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 72));
            }
        }
        catch (SQLException se)
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(pFile));
            log.warn(Debug.getString(SQLDatabase.class, 73, replace), se);
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
            }
            catch (SQLException se)
            {
                log.warn(Debug.getString(SQLDatabase.class, 33), se);
            }
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#get(net.za.grasser.duplicate.file.FingerprintFile)
     */
    @Override
	public synchronized boolean get(FingerprintFile pBf)
    {
        // Fills pBf from the database: its id and status, then the bytes of the fingerprint types
        // pBf already holds.
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return false;
        }

        String  key = pBf.getKey();
        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(key);
            log.debug(Debug.getString(SQLDatabase.class, 50, replace));
        }

        IDStatus    s = getFileNameId(key);
        
        if (s != null)
        {
            // The id is set before the fingerprints load, so later delete, move or putInfo calls
            // on pBf can use it.
            pBf.setId(s.fileid);
            pBf.setStatus(s.status);
            getFingerprints(s.fileid, pBf);
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 51));
            }
            // True means the file row exists, even if loading its fingerprints failed, since
            // getFingerprints only logs its errors.
            return true;
        }

        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 52));
        }
        return false;
    }

    /**
     * Read a file name and return its id.  Returns null if not found
     *
     * @param  pKey  File name
     * @return       Status whether it was found or not
     */
    private IDStatus getFileNameId(String pKey)
    {
        // Null covers three cases: not connected, name not found, and a query error.
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return null;
        }

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(pKey);
            log.debug(Debug.getString(SQLDatabase.class, 18, replace));
        }

        ResultSet   rs = null;
        try
        {
            if (stmtGetFileId == null)
            {
                stmtGetFileId = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 104));
            }
            // Uses the converted key, the same form insertFileName and moveFile store.
            stmtGetFileId.setString(1, convertKey(pKey));
            rs = stmtGetFileId.executeQuery();
            // Only the first row is read; column 1 is the id and column 2 the status value.
            if (rs.next())
            {
                IDStatus    s = new IDStatus();
                // Read as an int and widened to long.
                s.fileid = rs.getInt(1);
                // Status.find turns the stored value back into a Status constant.
                s.status = Status.find(rs.getInt(2));
                if (log.isDebugEnabled())
                {
                    List<String> replace = new ArrayList<String>();
                    replace.add(String.valueOf(s.fileid));
                    replace.add(s.status.toString());
                    log.debug(Debug.getString(SQLDatabase.class, 19, replace));
                }
                return s;
            }

            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 20));
            }
            return null;
        }
        catch (SQLException se)
        {
            List<String> replace = new ArrayList<String>();
            replace.add(pKey);
            log.warn(Debug.getString(SQLDatabase.class, 21, replace), se);
            return null;
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException se)
            {
                //    no-op
            }
        }
    }

    /**
     * Get the fingerprint type's id.  Will insert if needed
     *
     * @param  pFileType String identifying the fingerprint type
     * @return           id of fingerprint
     */
    private Integer getFingerprintTypeId(String pFileType)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return null;
        }
        // The cache is created by loadFingerprintTypes during connect and grows here as new types
        // are inserted.
        Integer ft = fingerprintTypes.get(pFileType);
        if (ft == null)
        {
            if (log.isDebugEnabled())
            {
                List<String> replace = new ArrayList<String>();
                replace.add(pFileType);
                log.debug(Debug.getString(SQLDatabase.class, 41, replace));
            }

            ResultSet   rs = null;
            try
            {
                if (stmtGetFingerprintTypeId == null)
                {
                    stmtGetFingerprintTypeId = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 201),
                                                                    new String[] { sqlCommands.getString(COL_FINGERPRINTTYPEID) });
                }
                stmtGetFingerprintTypeId.setString(1, pFileType);
                // On a cache miss command 201 is run as an insert with the type name, and the new
                // id comes back as the generated key of column COL_FINGERPRINTTYPEID; no lookup of
                // an existing id is made first.
                stmtGetFingerprintTypeId.executeUpdate();

                rs = stmtGetFingerprintTypeId.getGeneratedKeys();
                if (rs.next())
                {
                    ft = new Integer(rs.getInt(1));
                    // Cached so the type name is not inserted again while this map lives; connect
                    // replaces the map with a fresh load.
                    fingerprintTypes.put(pFileType, ft);
                }

                if (log.isDebugEnabled())
                {
                    List<Integer> replace = new ArrayList<Integer>();
                    replace.add(ft);
                    log.debug(Debug.getString(SQLDatabase.class, 42, replace));
                }
            }
            catch (SQLException se)
            {
                List<String> replace = new ArrayList<String>();
                replace.add(pFileType);
                log.warn(Debug.getString(SQLDatabase.class, 43, replace), se);
            }
            finally
            {
                try
                {
                    if (!conn.getAutoCommit())
                    {
                        conn.commit();
                    }
                    if (rs != null)
                    {
                        rs.close();
                    }
                }
                catch (SQLException se)
                {
                    log.warn(Debug.getString(SQLDatabase.class, 33), se);
                }
            }
        }
        // Null when not connected, when no key came back or when the insert failed.
        return ft;
    }

    /**
     * Read a file name's fingerprints and update the fingerprintedfile pBf.
     *
     * @param  piFileId The ID of the file
     * @param  pBf      FingerprintFile to update with the fingerprints
     */
    private void getFingerprints(long piFileId, FingerprintFile pBf)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(piFileId));
            log.debug(Debug.getString(SQLDatabase.class, 26, replace));
        }

        ResultSet   rs = null;
        try
        {
            if (stmtGetFingerprint == null)
            {
                stmtGetFingerprint = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 105));
            }
            stmtGetFingerprint.setLong(1, piFileId);
            // Each row gives the fingerprint id, the type key and the Base64 text written by
            // insertFingerprint.
            rs = stmtGetFingerprint.executeQuery();
            while (rs.next())
            {
                int     id   = rs.getInt(1);
                String  key  = rs.getString(2);
                byte[]  fp   = Base64.decode(rs.getString(3));

                // Only fingerprint types already present in pBf are filled; stored rows of other
                // types are ignored and no fingerprint objects are created here.
                AbstractFingerprint af = pBf.getFingerprints().get(key);
                if (af != null)
                {
                    af.setId(id);
                    af.setFingerprint(fp);
                }
            }
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 27));
            }
        }
        catch (SQLException se)
        {
            log.warn(Debug.getString(SQLDatabase.class, 28), se);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException se)
            {
                //    no-op
            }
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#getInfo(net.za.grasser.duplicate.file.FingerprintFile)
     */
    @Override
	public synchronized boolean getInfo(FingerprintFile pFf)
    {
        String  key = pFf.getKey();
        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(key);
            log.debug(Debug.getString(SQLDatabase.class, 61, replace));
        }

        long id = pFf.getId();

        // Without an id from put or get, the file is looked up by key, and a file not in the
        // database gives false.
        if (id < 0)
        {
            IDStatus s = getFileNameId(key);
            if (s == null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug(Debug.getString(SQLDatabase.class, 62));
                }

                return false;
            }
            id = s.fileid;
        }

        // getInfo(long) returns null both for no rows and for an error, so in either case nothing
        // is merged but the result is still true.
        Map<String, String> info = getInfo(id);
        if (info != null)
        {
            // Merged into the existing map: stored values replace entries with the same key and
            // other entries stay.
            pFf.getInfo().putAll(info);
        }
        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 63));
        }
        return true;
    }

    /**
     * Read a file's information.
     *
     * @param  piFileId The ID of the file
     * @return          Hash map of string, string pairs indicating information for a file, or null if there is none
     */
    private Map<String, String> getInfo(long piFileId)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return null;
        }

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(piFileId));
            log.debug(Debug.getString(SQLDatabase.class, 22, replace));
        }

        ResultSet   rs = null;
        try
        {
            if (stmtGetInfo == null)
            {
                stmtGetInfo = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 106));
            }
            stmtGetInfo.setLong(1, piFileId);
            rs = stmtGetInfo.executeQuery();

            Map<String, String> info = new HashMap<String, String>();
            while (rs.next())
            {
                // Column 1 is the info type name and column 2 the value; when a name repeats, the
                // last row's value is kept.
                info.put(rs.getString(1), rs.getString(2));
            }

            // An empty result is reported as null, so callers test one case only.
            if (info.isEmpty())
            {
                if (log.isDebugEnabled())
                {
                    log.debug(Debug.getString(SQLDatabase.class, 23));
                }
                return null;
            }
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 24));
            }
            return info;
        }
        catch (SQLException se)
        {
            log.warn(Debug.getString(SQLDatabase.class, 25), se);
            return null;
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException se)
            {
                //    no-op
            }
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#getSimilarity(net.za.grasser.duplicate.file.FingerprintFile, net.za.grasser.duplicate.file.FingerprintFile)
     */
    @Override
	public List<CompareStatus> getSimilarity(FingerprintFile pFf1, FingerprintFile pFf2)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            // Null when not connected or when the query fails; otherwise a list, possibly empty.
            return null;
        }

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(pFf1.getPath());
            replace.add(pFf2.getPath());
            log.debug(Debug.getString(SQLDatabase.class, 89, replace));
        }

        ResultSet   rs = null;
        try
        {
            if (stmtFindSimilarity == null)
            {
                stmtFindSimilarity = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 107));
            }
    
            long    k1 = pFf1.getId();
            long    k2 = pFf2.getId();

            List<CompareStatus> sims = new ArrayList<CompareStatus>();

            // When either file has no id nothing stored can match it, so pairs are built in memory
            // for each fingerprint type present in both files and no stored similarity is set on
            // them.
            if ((k1 < 0) || (k2 < 0))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(Debug.getString(SQLDatabase.class, 91));
                }
            
                //  Just do a direct fingerprint comparison
                for (String key : pFf1.getFingerprints().keySet())
                {
                    AbstractFingerprint afToCompare = pFf1.getFingerprints().get(key);
                    AbstractFingerprint afCompareTo = pFf2.getFingerprints().get(key);

                    if ((afToCompare != null) && (afCompareTo != null))
                    {
                        sims.add(new CompareStatus(afToCompare, afCompareTo));
                    }
                }
                return sims;
            }

            // Command 107 takes the two file ids; each row gives two fingerprint ids and the
            // stored similarity.
            stmtFindSimilarity.setLong(1, k1);
            stmtFindSimilarity.setLong(2, k2);
            rs = stmtFindSimilarity.executeQuery();
            while (rs.next())
            {
                long    id1 = rs.getLong(1);
                long    id2 = rs.getLong(2);

                // A row's ids need not follow the argument order, so each id is searched in both
                // files; it stays null when neither file holds it.
                AbstractFingerprint fp1 = findFingerprint(pFf1, id1);
                if (fp1 == null)
                {
                    fp1 = findFingerprint(pFf2, id1);
                }
                AbstractFingerprint fp2 = findFingerprint(pFf1, id2);
                if (fp2 == null)
                {
                    fp2 = findFingerprint(pFf2, id2);
                }

                CompareStatus   cs = new CompareStatus(fp1, fp2);
                // The stored value is put on the pair with setSimilarity.
                cs.setSimilarity(rs.getFloat(3));
                sims.add(cs);
            }

            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 92));
            }
            return sims;
        }
        catch (SQLException se)
        {
            log.warn(Debug.getString(SQLDatabase.class, 93), se);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException se)
            {
                //    no-op
            }
        }
        // Reached only after an SQLException.
        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 90));
        }
        return null;
    }

    /**
     * Insert a file name and its status.  File may already exist.  If it already exists, it's not
     * a problem, there should be a unique index in the DB.  If it does already exist, we get the ID.
     *
     * @param  pKey    File name to be inserted
     * @param  pStatus Status of the file
     * @return         ID of existing or inserted record
     */
    private long insertFileName(String pKey, int pStatus)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return -1L;
        }

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(pKey);
            replace.add(String.valueOf(pStatus));
            log.debug(Debug.getString(SQLDatabase.class, 30, replace));
        }
        ResultSet   rs = null;

        try
        {
            if (stmtInsertFilename == null)
            {
                stmtInsertFilename = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 203),
                                                          new String[] { sqlCommands.getString(COL_FILENAMEID) });
            }
            // Parameter 1 is the converted key and parameter 2 the status value.
            stmtInsertFilename.setString(1, convertKey(pKey));
            stmtInsertFilename.setInt(2, pStatus);
            stmtInsertFilename.executeUpdate();
            // The new id is the generated key of column COL_FILENAMEID.
            rs = stmtInsertFilename.getGeneratedKeys();
            long id = -1L;

            if (rs.next())
            {
                id = rs.getInt(1);
                if (log.isDebugEnabled())
                {
                    List<String> replace = new ArrayList<String>();
                    replace.add(String.valueOf(id));
                    log.debug(Debug.getString(SQLDatabase.class, 31, replace));
                }
                // The finally block still runs after this return, so the insert is committed when
                // auto-commit is off.
                return id;
            }

            if (log.isDebugEnabled())
            {
                List<String> replace = new ArrayList<String>();
                replace.add(String.valueOf(id));
                log.debug(Debug.getString(SQLDatabase.class, 31, replace));
            }
        }
        catch (SQLException se)
        {
            // An insert failure, such as a name already stored, is resolved by looking the name
            // up: when it is found its existing id is returned and the pStatus given here is not
            // written.
            IDStatus id = getFileNameId(pKey);
            if (id == null)
            {
                List<String> replace = new ArrayList<String>();
                replace.add(pKey);
                log.warn(Debug.getString(SQLDatabase.class, 32, replace), se);
                return -1L;
            }

            if (log.isDebugEnabled())
            {
                List<String> replace = new ArrayList<String>();
                replace.add(String.valueOf(id.fileid));
                log.debug(Debug.getString(SQLDatabase.class, 31, replace));
            }
            return id.fileid;
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException se)
            {
                log.warn(Debug.getString(SQLDatabase.class, 33), se);
            }
        }
        // Reached when the insert succeeded but returned no generated key.
        return -1L;
    }

    /**
     * Insert a fingerprint for a file
     *
     * @param  fn         File ID of the file that this fingerprint belongs to
     * @param  key        Type of fingerprint
     * @param  pBf        Object containing the fingerprint to be inserted
     */
    private void insertFingerprint(long fn, String key, AbstractFingerprint pBf)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(fn));
            replace.add(key);
            // The bytes are formatted as hex only when debug logging is on.
            replace.add(HexArray.makeString(pBf.getFingerprint()));
            log.debug(Debug.getString(SQLDatabase.class, 44, replace));
        }

        byte[]  fingerprint = pBf.getFingerprint();
        ResultSet rs = null;
        try
        {
            // The type is looked up, and inserted when new, before the null check, so a type name
            // gets an id even when this fingerprint has no bytes to store.
            Integer ft = getFingerprintTypeId(key);
            if (fingerprint == null)
            {
                return;
            }

            if (stmtInsertFingerprint == null)
            {
                stmtInsertFingerprint = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 204),
                                                             new String[] { sqlCommands.getString(COL_FINGERPRINTID) });
            }
            // Parameters: file id, type id and the Base64 text of the bytes, which getFingerprints
            // decodes back.
            stmtInsertFingerprint.setLong(1, fn);
            stmtInsertFingerprint.setInt(2, ft);
            stmtInsertFingerprint.setString(3, Base64.encodeBytes(fingerprint));
            stmtInsertFingerprint.executeUpdate();

            rs = stmtInsertFingerprint.getGeneratedKeys();
            long id = -1L;
            if (rs.next())
            {
                id = rs.getInt(1);
            }
            // The fingerprint takes the generated id, or -1 when none came back; putSimilarity and
            // updateSimilarity test this id to decide whether the file must be stored first.
            pBf.setId(id);

            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 45));
            }
        }
        catch (SQLException se)
        {
            // On an error the fingerprint keeps the id it had before.
            log.warn(Debug.getString(SQLDatabase.class, 46), se);
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException se)
            {
                log.warn(Debug.getString(SQLDatabase.class, 33), se);
            }
        }
    }

    /**
     * Insert information for a file
     *
     * @param  pFile   File ID of the file that this information belongs to
     * @param  pInfo   Hash map of string, string pairs indicating information for a file
     */
    private void insertInfo(long pFile, Map<String, String> pInfo)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(pFile));
            log.debug(Debug.getString(SQLDatabase.class, 37, replace));
        }

        // A null map has nothing to write.
        if (pInfo == null)
        {
            return;
        }

        try
        {
            if (stmtInsertInfo == null)
            {
                stmtInsertInfo = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 205));
            }

            for (String str : pInfo.keySet())
            {
                // Info type ids come from the cache loaded at connect; unknown names are inserted
                // and cached by insertInfoType.
                Integer id = infoTypes.get(str);
                if (id == null)
                {
                    id = insertInfoType(str);
                    if (id == null)
                    {
                        // When a type cannot be inserted the method stops and the remaining
                        // entries are not written; the finally block still commits the rows
                        // already added.
                        return;
                    }
                }
                // Parameters: type id, file id and the value text.
                stmtInsertInfo.setInt(1, id);
                stmtInsertInfo.setLong(2, pFile);
                stmtInsertInfo.setString(3, pInfo.get(str));
                try
                {
                    // A failing row is only traced, so one rejected entry does not stop the
                    // others.
                    stmtInsertInfo.executeUpdate();
                }
                catch (SQLException se)
                {
                    if (log.isTraceEnabled())
                    {
                        List<String> replace = new ArrayList<String>();
                        replace.add(str);
                        replace.add(pInfo.get(str));
                        log.trace(Debug.getString(SQLDatabase.class, 38, replace));
                    }
                }
            }

            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 39));
            }
        }
        catch (SQLException se)
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(pFile));
            // Reached when preparing or binding the statement fails.
            log.warn(Debug.getString(SQLDatabase.class, 40, replace), se);
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
            }
            catch (SQLException se)
            {
                log.warn(Debug.getString(SQLDatabase.class, 33), se);
            }
        }
    }

    /**
     * Insert an information type into the info types table
     *
     * @param pType         Type of information to be inserted
     * @return              ID of the inserted information type
     */
    private Integer insertInfoType(String pType)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return null;
        }

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(pType);
            log.debug(Debug.getString(SQLDatabase.class, 34, replace));
        }

        ResultSet rs = null;
        try
        {
            if (stmtInsertInfoType == null)
            {
                stmtInsertInfoType = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 200),
                                                          new String[] { sqlCommands.getString(COL_FILEINFOTYPEID) });
            }
            stmtInsertInfoType.setString(1, pType);
            // Command 200 inserts the type name; the new id is the generated key of column
            // COL_FILEINFOTYPEID.
            stmtInsertInfoType.executeUpdate();

            rs = stmtInsertInfoType.getGeneratedKeys();
            Integer i = null;
            if (rs.next())
            {
                i = new Integer(rs.getInt(1));
                // Cached so later insertInfo calls find the id without another insert.
                infoTypes.put(pType, i);
            }

            if (log.isDebugEnabled())
            {
                List<String> replace = new ArrayList<String>();
                replace.add(String.valueOf(i));
                log.debug(Debug.getString(SQLDatabase.class, 35, replace));
            }
            // Null when no key came back; the finally block commits before the value is returned.
            return i;
        }
        catch (SQLException se)
        {
            List<String> replace = new ArrayList<String>();
            replace.add(pType);
            log.warn(Debug.getString(SQLDatabase.class, 36, replace), se);
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException se)
            {
                log.warn(Debug.getString(SQLDatabase.class, 33), se);
            }
        }
        // Reached only after an SQLException.
        return null;
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#isConnected()
     */
    @Override
	public boolean isConnected()
    {
        try
        {
            // Checks only the static connection object; it does not run a query against the
            // server, which is what the keep-alive does.
            return ((conn != null) && !conn.isClosed());
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#isNotDuplicate(net.za.grasser.duplicate.file.FingerprintFile, net.za.grasser.duplicate.file.FingerprintFile)
     */
    @Override
	public synchronized boolean isNotDuplicate(FingerprintFile pFf1, FingerprintFile pFf2)
    {
        // Stored marks are read only when both files have ids; otherwise the values come from
        // CompareStatus pairs built in memory.
        List<CompareStatus> sims = getSimilarity(pFf1, pFf2);

        if (sims != null)
        {
            for (CompareStatus stat : sims)
            {
                // -1.0 is the value setNotDuplicate writes. The result is true as soon as any
                // comparison holds it. It is false when none does, when the list is empty, and
                // when getSimilarity returned null.
                if (stat.getSimilarity() == -1.0F)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Load fingerprint types
     */
    private void loadFingerprintTypes()
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }

        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 12));
        }
        PreparedStatement statement = null;
        ResultSet         rs        = null;

        // The map is replaced before the query runs, so after connect it exists, perhaps empty,
        // even when loading fails, and entries from an earlier connection are dropped.
        fingerprintTypes = new HashMap<String, Integer>();

        try
        {
            statement = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 102));
            rs = statement.executeQuery();

            while (rs.next())
            {
                // Column 1 is the id and column 2 the type name; the map goes from name to id.
                fingerprintTypes.put(rs.getString(2), new Integer(rs.getInt(1)));
            }
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 13));
            }
        }
        catch (SQLException se)
        {
            log.warn(Debug.getString(SQLDatabase.class, 14), se);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (statement != null)
                {
                    // Closed here rather than cached, since it runs once per connect.
                    statement.close();
                }
            }
            catch (SQLException se)
            {
                //  no-op
            }
        }
    }

    /**
     * Load file information types
     */
    private void loadInfoTypes()
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }

        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 6));
        }
        PreparedStatement statement = null;
        ResultSet         rs        = null;

        // Same scheme as loadFingerprintTypes, with command 101 filling the infoTypes map from
        // name to id.
        infoTypes = new HashMap<String, Integer>();

        try
        {
            statement = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 101));
            rs = statement.executeQuery();

            while (rs.next())
            {
                infoTypes.put(rs.getString(2), new Integer(rs.getInt(1)));
            }
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 7));
            }
        }
        catch (SQLException se)
        {
            log.warn(Debug.getString(SQLDatabase.class, 8), se);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (SQLException se)
            {
                //  no-op
            }
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#move(net.za.grasser.duplicate.file.FingerprintFile, java.io.File)
     */
    @Override
	public synchronized void move(FingerprintFile pFf, File pPath)
    {
        String  k1 = pFf.getKey();
        String  p1 = pPath.getPath();

        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(k1);
            replace.add(p1);
            log.debug(Debug.getString(SQLDatabase.class, 69, replace));
        }

        long id = pFf.getId();
        // Without an id there is no stored row to rename, and pFf is left unchanged as well.
        if (id < 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 81));
            }
            return;
        }

        // pFf is renamed first because the new key passed to moveFile is read back from
        // pFf.getKey(). The in-memory change stays even if the database update then fails.
        pFf.setParent(new DirectoryInfo(pPath.getParent()));
        pFf.setName(pPath.getName());

        moveFile(id, pFf.getKey());
        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 70));
        }
    }

    /**
     * Update the file name of a record in the file table based on a file ID
     *
     * @param  fn                file id
     * @param  key               new file name
     */
    private void moveFile(long fn, String key)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }
        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(fn));
            replace.add(key);
            log.debug(Debug.getString(SQLDatabase.class, 82, replace));
        }

        try
        {
            if (stmtMoveFile == null)
            {
                stmtMoveFile = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 300));
            }
            // Parameters: the file id first, then the converted new key.
            stmtMoveFile.setLong(1, fn);
            stmtMoveFile.setString(2, convertKey(key));
            stmtMoveFile.executeUpdate();
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 83));
            }
        }
        catch (SQLException se)
        {
            List<String> replace = new ArrayList<String>();
            replace.add(String.valueOf(fn));
            replace.add(key);
            log.warn(Debug.getString(SQLDatabase.class, 84, replace), se);
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
            }
            catch (SQLException se)
            {
                log.warn(Debug.getString(SQLDatabase.class, 33), se);
            }
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#put(net.za.grasser.duplicate.file.FingerprintFile)
     */
    @Override
	public synchronized void put(FingerprintFile pBf)
    {
        String  key = pBf.getKey();
        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(key);
            log.debug(Debug.getString(SQLDatabase.class, 47, replace));
        }

        // Stores the name with the file's current status value; a name that is already stored
        // yields its existing id instead.
        long    fn = insertFileName(key, pBf.getStatus().getValue());
        // -1 means not connected, no key returned, or a name that could neither be inserted nor
        // found.
        if (fn == -1)
        {
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 48));
            }
            return;
        }

        // Set before the fingerprints are stored, so pBf keeps its id even if some fingerprint
        // inserts fail.
        pBf.setId(fn);
        for (Map.Entry<String, AbstractFingerprint> af : pBf.getFingerprints().entrySet())
        {
            // Each fingerprint is inserted and given its own id; those without bytes are skipped
            // by insertFingerprint.
            insertFingerprint(fn, af.getKey(), af.getValue());
        }

        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 49));
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#putInfo(net.za.grasser.duplicate.file.FingerprintFile)
     */
    @Override
	public synchronized void putInfo(FingerprintFile pFf)
    {
        String  key = pFf.getKey();
        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(key);
            log.debug(Debug.getString(SQLDatabase.class, 64, replace));
        }

        long id = pFf.getId();

        // Needs the id from put or get; unlike getInfo it does not fall back to a lookup by key.
        if (id < 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 65));
            }

            return;
        }

        // hasInfo guards the write, so a file with no info stores nothing.
        if (pFf.hasInfo())
        {
            insertInfo(id, pFf.getInfo());
        }
        if (log.isDebugEnabled())
        {
            log.debug(Debug.getString(SQLDatabase.class, 66));
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#putSimilarity(java.util.List)
     */
    @Override
	public void putSimilarity(List<CompareStatus> pStatus)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }
        if (pStatus == null)
        {
            return;
        }

        // Debug only: logs the paths of the first pair's files and the highest similarity,
        // starting from -2 so that any kept value, -1 included, is larger.
        if (log.isDebugEnabled() && !pStatus.isEmpty())
        {
            FingerprintFile   ff1 = pStatus.get(0).getFingerprint1().getFile();
            FingerprintFile   ff2 = pStatus.get(0).getFingerprint2().getFile();
            List<String> replace = new ArrayList<String>();
            replace.add(ff1.getPath());
            replace.add(ff2.getPath());
            double  max = -2;
            for (CompareStatus s : pStatus)
            {
                if (s.getSimilarity() > max)
                {
                    max = s.getSimilarity();
                }
            }
            replace.add(String.valueOf(max));
            log.debug(Debug.getString(SQLDatabase.class, 85, replace));
        }

        try
        {
            if (stmtInsertSimilarity == null)
            {
                stmtInsertSimilarity = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 206));
            }

            for (CompareStatus s : pStatus)
            {
                // Values below -1.0 are skipped; -1.0 itself, the mark that setNotDuplicate
                // writes, is kept.
                if (s.getSimilarity() >= -1.0F)
                {
                    try
                    {
                        AbstractFingerprint    af1 = s.getFingerprint1();
                        AbstractFingerprint    af2 = s.getFingerprint2();
                        // A fingerprint without an id belongs to a file not yet stored, so the
                        // whole file is put first, which gives its fingerprints ids. put is
                        // synchronized, so this takes the instance lock for that call.
                        if (af1.getId() < 0)
                        {
                            put(af1.getFile());
                        }
                        if (af2.getId() < 0)
                        {
                            put(af2.getFile());
                        }

                        // Both ids must be positive; the pair is skipped if put could not give one
                        // of them an id.
                        if ((af1.getId() > 0) && (af2.getId() > 0))
                        {
                            // Parameters: first fingerprint id, second fingerprint id, then the
                            // similarity.
                            stmtInsertSimilarity.setLong(1,   af1.getId());
                            stmtInsertSimilarity.setLong(2,   af2.getId());
                            stmtInsertSimilarity.setDouble(3, s.getSimilarity());
                            stmtInsertSimilarity.executeUpdate();
                        }
                    }
                    catch (SQLException se)
                    {
                        // A failing pair is logged and the loop goes on with the next one.
                        log.warn(Debug.getString(SQLDatabase.class, 87), se);
                    }
                }
            }
            if (log.isDebugEnabled())
            {
                log.debug(Debug.getString(SQLDatabase.class, 86));
            }
        }
        catch (SQLException se)
        {
            // Reached when preparing command 206 fails, in which case no pair is written.
            log.warn(Debug.getString(SQLDatabase.class, 88), se);
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
            }
            catch (SQLException se)
            {
                log.warn(Debug.getString(SQLDatabase.class, 33), se);
            }
        }
    }

    /* (non-Javadoc)
     * @see net.za.grasser.duplicate.persist.Database#setNotDuplicate(net.za.grasser.duplicate.file.FingerprintFile, net.za.grasser.duplicate.file.FingerprintFile)
     */
    @Override
	public synchronized void setNotDuplicate(FingerprintFile pFf1, FingerprintFile pFf2)
    {
        if (log.isDebugEnabled())
        {
            List<String> replace = new ArrayList<String>();
            replace.add(pFf1.getPath());
            replace.add(pFf2.getPath());
            log.debug(Debug.getString(SQLDatabase.class, 57, replace));
        }

        // One pair per fingerprint type that both files hold, each marked -1.0, the value
        // isNotDuplicate looks for. Types held by only one file are skipped; when none are shared
        // the list is empty and nothing is written.
        List<CompareStatus> clist = new ArrayList<CompareStatus>();

        for (String key : pFf1.getFingerprints().keySet())
        {
            if (pFf2.getFingerprints().containsKey(key))
            {
                AbstractFingerprint af1 = pFf1.getFingerprints().get(key);
                AbstractFingerprint af2 = pFf2.getFingerprints().get(key);
                CompareStatus       comp = new CompareStatus(af1, af2);
                comp.setSimilarity(-1.0F);
                clist.add(comp);
            }
        }

        // Written as an update of existing rows through command 301, not as an insert.
        updateSimilarity(clist);
    }

    /**
     * Update similarity table for fingerprints input
     *
     * @param  pStatus       List of statuses to be updated
     */
    private void updateSimilarity(List<CompareStatus> pStatus)
    {
        if (conn == null)
        {
            log.warn(Debug.getString(SQLDatabase.class, 94));
            return;
        }

        try
        {
            if (stmtUpdateSimilarity == null)
            {
                stmtUpdateSimilarity = conn.prepareStatement(sqlCommands.getString(SQLDatabase.class, 301));
            }

            for (CompareStatus s : pStatus)
            {
                // Same filter as putSimilarity: values below -1.0 are skipped.
                if (s.getSimilarity() >= -1.0F)
                {
                    try
                    {
                        AbstractFingerprint    af1 = s.getFingerprint1();
                        AbstractFingerprint    af2 = s.getFingerprint2();
                        if (af1.getId() < 0)
                        {
                            put(af1.getFile());
                        }
                        if (af2.getId() < 0)
                        {
                            put(af2.getFile());
                        }

                        // Unlike putSimilarity, one positive id is enough for the update to run.
                        if ((af1.getId() > 0) || (af2.getId() > 0))
                        {
                            // The pair is bound as (a, b) and again as (b, a), which lets command
                            // 301 match a row stored with the two fingerprint ids in either order.
                            stmtUpdateSimilarity.setDouble(1, s.getSimilarity());
                            stmtUpdateSimilarity.setLong(2,   af1.getId());
                            stmtUpdateSimilarity.setLong(3,   af2.getId());
                            stmtUpdateSimilarity.setLong(4,   af2.getId());
                            stmtUpdateSimilarity.setLong(5,   af1.getId());
                            stmtUpdateSimilarity.executeUpdate();

                            if (log.isDebugEnabled())
                            {
                                log.debug(Debug.getString(SQLDatabase.class, 86));
                            }
                        }
                    }
                    catch (SQLException se)
                    {
                        log.warn(Debug.getString(SQLDatabase.class, 87), se);
                    }
                }
            }
        }
        catch (SQLException se)
        {
            log.warn(Debug.getString(SQLDatabase.class, 88), se);
        }
        finally
        {
            try
            {
                if (!conn.getAutoCommit())
                {
                    conn.commit();
                }
            }
            catch (SQLException se)
            {
                log.warn(Debug.getString(SQLDatabase.class, 33), se);
            }
        }
    }

    @Override
    public String getName()
    {
        // An empty string, never null, when not connected or when the metadata cannot be read.
        if (conn == null)
        {
            return "";
        }
        try
        {
            return conn.getMetaData().getDatabaseProductName();
        }
        catch (SQLException e)
        {
            return "";
        }
    }

    @Override
    public String getVersion()
    {
        // Same rule as getName: an empty string when there is no connection or the metadata call
        // fails.
        if (conn == null)
        {
            return "";
        }
        try
        {
            return conn.getMetaData().getDatabaseProductVersion();
        }
        catch (SQLException e)
        {
            return "";
        }
    }
}
