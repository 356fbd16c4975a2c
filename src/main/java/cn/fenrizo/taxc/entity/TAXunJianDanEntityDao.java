/*
 * Maps TAXunJianDanEntity to its table. Properties gives each field its column ordinal and name,
 * createTable builds the columns in that order, and bindValues and readEntity use the same
 * positions: bind index = ordinal + 1, cursor column = offset + ordinal. A new entity has a null
 * id until insert, when updateKeyAfterInsert stores the rowid on it. From then on hasKey is true,
 * and updates and deletes use that id.
 */
package cn.fenrizo.taxc.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TAXUN_JIAN_DAN_ENTITY".
 */
public class TAXunJianDanEntityDao extends AbstractDao<TAXunJianDanEntity, Long> {

    /**
     * Table name, also used quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "TAXUN_JIAN_DAN_ENTITY";

    /**
     * Properties of entity TAXunJianDanEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column position; the id column is named _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Step_1 = new Property(1, String.class, "step_1", false, "STEP_1");
        public final static Property Step_2 = new Property(2, String.class, "step_2", false, "STEP_2");
        public final static Property Step_3 = new Property(3, String.class, "step_3", false, "STEP_3");
        public final static Property Is_full = new Property(4, String.class, "is_full", false, "IS_FULL");
        public final static Property Upload_error = new Property(5, int.class, "upload_error", false, "UPLOAD_ERROR");
        public final static Property Upload_error_msg = new Property(6, String.class, "upload_error_msg", false, "UPLOAD_ERROR_MSG");
    }

    public TAXunJianDanEntityDao(DaoConfig config) {
        super(config);
    }

    public TAXunJianDanEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty string creates the table unconditionally.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order must match Properties; UPLOAD_ERROR is NOT NULL because the field is a
        // primitive int that is always bound.
        db.execSQL("CREATE TABLE " + constraint + "\"TAXUN_JIAN_DAN_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STEP_1\" TEXT," + // 1: step_1
                "\"STEP_2\" TEXT," + // 2: step_2
                "\"STEP_3\" TEXT," + // 3: step_3
                "\"IS_FULL\" TEXT," + // 4: is_full
                "\"UPLOAD_ERROR\" INTEGER NOT NULL ," + // 5: upload_error
                "\"UPLOAD_ERROR_MSG\" TEXT);"); // 6: upload_error_msg
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAXUN_JIAN_DAN_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TAXunJianDanEntity entity) {
        // Clears values left from a previous entity on a reused statement; fields that are null
        // stay unbound and are stored as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // An unbound id lets SQLite assign the next AUTOINCREMENT key.
        if (id != null) {
            // Bind indices are 1-based: _id is ordinal 0, so it is bound at 1.
            stmt.bindLong(1, id);
        }
        String step_1 = entity.step_1;
        if (step_1 != null) {
            stmt.bindString(2, step_1);
        }

        String step_2 = entity.step_2;
        if (step_2 != null) {
            stmt.bindString(3, step_2);
        }

        String step_3 = entity.step_3;
        if (step_3 != null) {
            stmt.bindString(4, step_3);
        }

        String is_full = entity.is_full;
        if (is_full != null) {
            stmt.bindString(5, is_full);
        }
        stmt.bindLong(6, entity.upload_error);

        String upload_error_msg = entity.upload_error_msg;
        if (upload_error_msg != null) {
            stmt.bindString(7, upload_error_msg);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TAXunJianDanEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor position of _id, so the entity can be read from a cursor whose
        // columns start later.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TAXunJianDanEntity readEntity(Cursor cursor, int offset) {
        TAXunJianDanEntity entity = new TAXunJianDanEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TAXunJianDanEntity entity, int offset) {
        // NULL columns become null fields, replacing the entity's defaults; for example, a NULL
        // IS_FULL reads back as null, not "0".
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.step_1 = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.step_2 = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.step_3 = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.is_full = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.upload_error = cursor.getInt(offset + 5);
        entity.upload_error_msg = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
    }

    @Override
    protected final Long updateKeyAfterInsert(TAXunJianDanEntity entity, long rowId) {
        // The new rowid is written onto the entity so that later updates and deletes find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TAXunJianDanEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TAXunJianDanEntity entity) {
        // A null id means the entity has not been stored yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
