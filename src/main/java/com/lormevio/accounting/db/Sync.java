package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Sync bookkeeping row: type 1 marks an upload started at time (the local timestamp), type 0 a
 * merge that succeeded, with the server's sync version as time. The newest row's time is read back
 * as a version, so it is kept in milliseconds.
 */
@DatabaseTable(tableName = "bk_sync")
public class Sync {

    @DatabaseField(columnName = "id", generatedId = true)
    private Long id;

    @DatabaseField(columnName = "uid", foreign = true)
    private User user;

    @DatabaseField(columnName = "time", dataType = DataType.DATE_LONG)
    private Date time;

    @DatabaseField(columnName = "type")
    private int type;

    public Sync() {
    }

    public Sync(Date time, User user, int type) {
        this.time = time;
        this.user = user;
        this.type = type;
    }

    public Date getTime() {
        return time;
    }
}
