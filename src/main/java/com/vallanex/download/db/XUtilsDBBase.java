/*
 * Hands out the xUtils DbManager for the yq_xutils.db database, built from one shared
 * configuration at version 1 with transactions allowed.
 */
package com.vallanex.download.db;

import org.xutils.DbManager;
import org.xutils.x;

/**
 * xUtils 数据库（下载任务表等），x.Ext.init 之后使用
 */
public class XUtilsDBBase {

    private static XUtilsDBBase instance = new XUtilsDBBase();

    private final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("yq_xutils.db")
            .setDbVersion(1)
            .setAllowTransaction(true);

    public static XUtilsDBBase getInstance() {
        return instance;
    }

    public DbManager getDbManager() {
        try {
            return x.getDb(daoConfig);
        } catch (Exception e) {
            // Failures opening the database surface as an unchecked IllegalStateException wrapping
            // the cause, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
