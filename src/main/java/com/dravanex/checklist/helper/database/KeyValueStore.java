package com.dravanex.checklist.helper.database;

import com.dravanex.checklist.data.KeyValuePair;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.Setting.SettingType;
import com.dravanex.checklist.helper.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The app's settings ({@link Setting}) and pending file jobs ({@link KeyValuePair}), kept in the
 * "settings" and "keyvaluepairs" tables of the app database. It works on the connection source of
 * {@link AppDatabaseHelper}, so a write made while the helper's DAOs are in manual-commit mode is
 * committed or rolled back together with them. The tables are created when a store is first
 * opened on a database.
 */
public class KeyValueStore implements DeferredFileDeleter {

    private static final Logger logger = new Logger(KeyValueStore.class);

    private final Dao<Setting, String> settingDao;
    private final Dao<KeyValuePair, UUID> pairDao;

    public KeyValueStore(ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, Setting.class);
            TableUtils.createTableIfNotExists(connectionSource, KeyValuePair.class);
            settingDao = DaoManager.createDao(connectionSource, Setting.class);
            pairDao = DaoManager.createDao(connectionSource, KeyValuePair.class);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the settings tables", e);
        }
    }

    public boolean hasSetting(SettingType type) {
        try {
            return settingDao.idExists(type.name());
        } catch (SQLException e) {
            logger.error("hasSetting " + type, e);
            return false;
        }
    }

    /** The stored setting, or null when it was never saved (or cannot be read). */
    public Setting getSetting(SettingType type) {
        try {
            return settingDao.queryForId(type.name());
        } catch (SQLException e) {
            logger.error("getSetting " + type, e);
            return null;
        }
    }

    /** Inserts or replaces the setting of its type. False when the write fails. */
    public boolean saveSetting(Setting setting) {
        try {
            settingDao.createOrUpdate(setting);
            return true;
        } catch (SQLException e) {
            logger.error("saveSetting " + setting, e);
            return false;
        }
    }

    @Override
    public void saveKeyValuePairs(List<KeyValuePair> pairs) {
        if (pairs == null) {
            return;
        }
        for (KeyValuePair pair : pairs) {
            try {
                pairDao.create(pair);
            } catch (SQLException e) {
                logger.error("saveKeyValuePairs " + pair, e);
            }
        }
    }

    /** The pending jobs of one type, oldest first as stored. */
    public List<KeyValuePair> getKeyValuePairs(KeyValuePair.Type type) {
        try {
            return pairDao.queryForEq(KeyValuePair.COL_KEY, type.name());
        } catch (SQLException e) {
            logger.error("getKeyValuePairs " + type, e);
            return new ArrayList<>();
        }
    }

    /** Forgets the given jobs; their files are not touched. */
    public void removeKeyValuePairs(Collection<KeyValuePair> pairs) {
        if (pairs == null || pairs.isEmpty()) {
            return;
        }
        try {
            pairDao.delete(pairs);
        } catch (SQLException e) {
            logger.error("removeKeyValuePairs", e);
        }
    }

    /**
     * Ends the pending jobs of one type once their transaction is over. After a commit, DELETE
     * jobs delete their files and COPY jobs keep their copies; after an abort, COPY jobs delete
     * their copies and DELETE jobs keep the files. The jobs are forgotten either way. Returns
     * how many were handled.
     */
    public int finishKeyValuePairs(KeyValuePair.Type type, boolean committed) {
        List<KeyValuePair> pairs = getKeyValuePairs(type);
        for (KeyValuePair pair : pairs) {
            if (committed && !type.isCopy()) {
                pair.execute();
            } else if (!committed) {
                pair.revert();
            }
        }
        removeKeyValuePairs(pairs);
        return pairs.size();
    }
}
