/*
 * Creates and migrates the SQLite schema behind the transfer provider: a transfer table of
 * download and upload records, a one-row traffic counter table, per-device detail counts, push
 * messages, batlog entries and cloud uploader records. onCreate builds every table and trigger
 * from scratch. onUpgrade either rebuilds everything for very old databases or replays numbered
 * steps, one per schema version, from the old version up to the current one. Triggers keep detail
 * counts and batlog rows in step with changes to transfer rows, so writes through the provider
 * update those tables without extra code.
 */
package com.brivanix.transfer.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Database file name; a different name opens a new empty database instead of upgrading the
     * existing file.
     */
    private static final String DATABASE_NAME = "transfer20.db";
    /**
     * Each increment needs a matching case in applyUpgradeStep and the same column in
     * createTransferTable, because fresh installs go through onCreate and never run the steps.
     */
    private static final int DATABASE_VERSION = 22;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Applies the schema change that brings a database to version step. onUpgrade calls it once
     * per version in ascending order, so the order of cases in the switch does not matter.
     * Versions with no case, such as 6 or 7, fall to default and change nothing. ALTER TABLE ADD
     * COLUMN fails when the column already exists, and onUpgrade swallows that failure, so the
     * rest of that step's statements are skipped.
     */
    private void applyUpgradeStep(SQLiteDatabase db, int step) {
        switch (step) {
            case 8:
                createMsgTable(db);
                break;
            case 9: {
                db.execSQL("ALTER TABLE transfer ADD COLUMN bat_total INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE transfer ADD COLUMN bat_cat TEXT");
                db.execSQL("ALTER TABLE transfer ADD COLUMN fileseq_int INTEGER NOT NULL DEFAULT 0");
                break;
            }
            case 10: {
                createBatlogTable(db);
                createLogTriggers(db);
                // Removes upload rows (direction 1) whose isdir is 2, or whose isdir is 1 with a
                // nonzero status.
                db.execSQL("DELETE FROM transfer WHERE direction=1 AND ((isdir=1 AND status!=0) OR (isdir=2))");
                break;
            }
            case 15: {
                db.execSQL("ALTER TABLE transfer ADD COLUMN exc_cat TEXT");
                break;
            }
            case 16: {
                createCloudUploaderTable(db);
                break;
            }
            case 17:
                db.execSQL("ALTER TABLE transfer ADD COLUMN userid TEXT");
                db.execSQL("ALTER TABLE transfer ADD COLUMN cloud INTEGER NOT NULL DEFAULT 0");
                break;
            case 13:
                db.execSQL("ALTER TABLE transfer ADD COLUMN advert TEXT ");
                break;
            case 19:
                db.execSQL("ALTER TABLE transfer ADD COLUMN owner_uid TEXT");
                db.execSQL("ALTER TABLE transfer ADD COLUMN rece_uid TEXT");
                db.execSQL("ALTER TABLE transfer ADD COLUMN rece_zid TEXT");
                db.execSQL("ALTER TABLE transfer ADD COLUMN rece_zv INTEGER");
                db.execSQL("ALTER TABLE transfer ADD COLUMN owner_zv INTEGER");
                break;
            // Versions 11, 12 and 14 each recreate the update_lt trigger; createUpdateLtTrigger
            // drops it first, so repeating it does not fail, and step 18 later drops it again.
            case 11:
                createUpdateLtTrigger(db);
                break;
            case 12:
                createUpdateLtTrigger(db);
                break;
            case 14:
                createUpdateLtTrigger(db);
                break;
            case 20:
                db.execSQL("ALTER TABLE transfer ADD COLUMN imflag INTEGER NOT NULL DEFAULT 0");
                break;
            case 21:
                db.execSQL("ALTER TABLE transfer ADD COLUMN owner_zid TEXT");
                break;
            case 22:
                db.execSQL("ALTER TABLE transfer ADD COLUMN crew INTEGER DEFAULT 0");
                break;
            case 18:
                db.execSQL("DROP TRIGGER IF EXISTS update_lt");
                break;
            default:
                break;
        }
    }

    /**
     * Drops and recreates every table, so all rows of an existing database are lost. The transfer
     * table must be created before the triggers, because each CREATE TRIGGER names transfer as its
     * table. update_lt is not created on this path.
     */
    private void createAllTables(SQLiteDatabase db) {
        createTransferTable(db);
        createTrafficTable(db);
        createMsgTable(db);
        createDetailTable(db);
        createBatlogTable(db);
        createFkTriggers(db);
        createLogTriggers(db);
        createCloudUploaderTable(db);
    }

    /**
     * Columns added by upgrade steps also appear here, so fresh and upgraded databases end up with
     * the same transfer columns; any SQLException propagates to onCreate or onUpgrade.
     */
    private void createTransferTable(SQLiteDatabase db) {
        String sql;
        try {
            sql = "DROP TABLE IF EXISTS transfer";
            db.execSQL(sql);
            sql = "CREATE TABLE transfer(_id INTEGER PRIMARY KEY autoincrement, device TEXT, name TEXT, direction INTEGER, "
                + "createtime INTEGER, net INTEGER, _key TEXT, url TEXT, thumb TEXT, category TEXT, path TEXT, "
                + "totalbytes INTEGER, currentbytes INTEGER, status INTEGER, elapse INTEGER, title TEXT, md5 BLOB, "
                + "thumbcache TEXT, userid TEXT, cloud INTEGER NOT NULL DEFAULT 0, priority INTEGER NOT NULL DEFAULT 0, "
                + "thumbflag INTEGER NOT NULL DEFAULT 0, isdir INTEGER NOT NULL DEFAULT 0, fileseq_int INTEGER NOT NULL DEFAULT 0, "
                + "fileseq_currentbytes INTEGER NOT NULL DEFAULT 0, apkinfo TEXT, logkey TEXT, logstatus  INTEGER NOT NULL DEFAULT 0, "
                + "bat_total INTEGER NOT NULL DEFAULT 0, bat_cat TEXT,advert TEXT,owner_uid TEXT,rece_uid TEXT,rece_zid TEXT,"
                + "rece_zv INTEGER,owner_zv INTEGER,owner_zid TEXT,exc_cat TEXT,imflag INTEGER NOT NULL DEFAULT 0,"
                + "crew INTEGER NOT NULL DEFAULT 0)";
            db.execSQL(sql);
        } catch (SQLException e) {
            throw e;
        }
    }

    private void createTrafficTable(SQLiteDatabase db) {
        String sql;
        try {
            sql = "DROP TABLE IF EXISTS traffic";
            db.execSQL(sql);
            // time is the primary key, and exactly one row is seeded with zero counters and the
            // creation time in milliseconds. DmTransferProvider updates and resets traffic without
            // a WHERE clause, so it relies on this row existing.
            sql = "CREATE TABLE traffic(time INTEGER PRIMARY KEY, m_tx INTEGER, m_rx INTEGER, h_tx INTEGER, "
                + "h_rx INTEGER, w_tx INTEGER, w_rx INTEGER)";
            db.execSQL(sql);
            ContentValues values = new ContentValues();
            values.put("m_tx", 0);
            values.put("m_rx", 0);
            values.put("w_tx", 0);
            values.put("w_rx", 0);
            values.put("h_tx", 0);
            values.put("h_rx", 0);
            values.put("time", System.currentTimeMillis());
            db.insert("traffic", null, values);

        } catch (SQLException e) {
            throw e;
        }
    }

    private void createDetailTable(SQLiteDatabase db) {
        String sql;
        try {
            sql = "DROP TABLE IF EXISTS detail";
            db.execSQL(sql);
            // device is UNIQUE and times starts at 1, so the fk_insert_a trigger can add one row
            // per new device; any exception here is swallowed.
            sql = "CREATE TABLE detail(_id INTEGER PRIMARY KEY autoincrement, device TEXT UNIQUE, times INTEGER DEFAULT 1, stimes INTEGER DEFAULT 0)";
            db.execSQL(sql);
        } catch (Exception e) {
            // failures here are ignored
        }
    }

    private void createMsgTable(SQLiteDatabase db) {
        String sql;
        try {
            sql = "DROP TABLE IF EXISTS msg";
            db.execSQL(sql);
            sql = "CREATE TABLE msg(_id INTEGER PRIMARY KEY autoincrement, type INTEGER, status INTEGER, ctime INTEGER, "
                + "stime LONG, etime LONG, path TEXT, body TEXT)";
            db.execSQL(sql);
        } catch (SQLException e) {
            throw e;
        }
    }

    private void createCloudUploaderTable(SQLiteDatabase db) {
        String sql;
        try {
            sql = "DROP TABLE IF EXISTS cloud_uploader";
            db.execSQL(sql);
            sql = "CREATE TABLE cloud_uploader(_id INTEGER PRIMARY KEY autoincrement, path TEXT, name TEXT, key TEXT, "
                + "prog INTEGER, recorder TEXT, cloud_url TEXT, md5_h TEXT, status INTEGER, md5 TEXT, etag TEXT, "
                + "fsize LONG, expire LONG, ctime LONG, ftime LONG)";
            db.execSQL(sql);
        } catch (SQLException e) {
            throw e;
        }
    }

    private void createBatlogTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS batlog");
            // The ON CONFLICT REPLACE clause on cid makes an insert with an existing cid overwrite
            // that row instead of failing, so batlog inserts from the provider act as upserts.
            String sql = "CREATE TABLE batlog(cid INTEGER PRIMARY KEY ON CONFLICT REPLACE, path TEXT, title TEXT, "
                + "msg TEXT, pos INTEGER DEFAULT 0, json TEXT, md5 TEXT)";
            db.execSQL(sql);
        } catch (Exception e) {
            // failures here are ignored
        }
    }

    /**
     * del_log_1 fires when a directory row (isdir 1) is set to logstatus 2, and del_log_2 fires
     * when a directory row (isdir 1 or 2) is deleted. Both remove the batlog rows matched by the
     * clause CidQueries builds from the transfer row's _id. Each trigger is dropped before it is
     * created, so this can run again on an existing schema.
     */
    private void createLogTriggers(SQLiteDatabase db) {
        String sql;
        db.execSQL("DROP TRIGGER IF EXISTS del_log_1");
        sql =
            "CREATE TRIGGER del_log_1 AFTER UPDATE OF logstatus ON transfer WHEN new.logstatus=2 AND new.isdir=1  BEGIN   DELETE FROM batlog WHERE "
                + CidQueries.cidRangeClause("old._id") + "; END";
        db.execSQL(sql);
        db.execSQL("DROP TRIGGER IF EXISTS del_log_2");
        sql =
            "CREATE TRIGGER del_log_2 AFTER DELETE ON transfer WHEN old.isdir=1 OR old.isdir=2 BEGIN   DELETE FROM batlog WHERE "
                + CidQueries.cidRangeClause("old._id") + "; END";
        db.execSQL(sql);
    }

    private void createUpdateLtTrigger(SQLiteDatabase db) {
        String sql;
        db.execSQL("DROP TRIGGER IF EXISTS update_lt");
        // lastmod joins the Unix seconds with three digits cut from the SS.SSS seconds field to
        // give a millisecond value; for a seconds field of 12.345, substr('12.345',4,3) yields
        // 345.
        sql =
            "CREATE TRIGGER update_lt AFTER UPDATE OF status ON transfer WHEN old.status!=new.status BEGIN   UPDATE transfer"
                + " SET lastmod=(strftime('%s','now')||substr(strftime('%f','now'),4,3)) WHERE _id=old._id; END";
        db.execSQL(sql);
    }

    /**
     * fk_insert_a adds a detail row the first time a device appears in an insert, and fk_insert_b
     * increments times on every insert. fk_update counts in stimes each change of a transfer's
     * status from nonzero to 0.
     */
    private void createFkTriggers(SQLiteDatabase db) {
        String sql;
        db.execSQL("DROP TRIGGER IF EXISTS fk_update");
        sql =
            "CREATE TRIGGER fk_update AFTER UPDATE OF status ON transfer WHEN old.status!=0 AND new.status=0 BEGIN   "
                + "UPDATE detail SET stimes=(stimes+1) WHERE device=old.device; END";
        db.execSQL(sql);
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_a");
        sql =
            "CREATE TRIGGER fk_insert_a AFTER INSERT ON transfer WHEN new.device NOT IN (SELECT device FROM detail) BEGIN   "
                + "INSERT INTO detail(device) VALUES (new.device); END";
        db.execSQL(sql);
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_b");
        sql =
            "CREATE TRIGGER fk_insert_b AFTER INSERT ON transfer BEGIN   UPDATE detail SET times=(times+1) WHERE device=new.device; END";
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 6 are rebuilt from scratch and lose their data. Newer ones
        // run each step from oldVersion+1 through newVersion; for example, 19 to 22 runs steps 20,
        // 21 and 22. A step that throws is skipped and the loop goes on to the next one.
        if (oldVersion < 6) {
            createAllTables(db);
        } else {
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                try {
                    applyUpgradeStep(db, i);
                } catch (Exception e) {
                    // ignore upgrade exception
                }
            }
        }
    }
}
