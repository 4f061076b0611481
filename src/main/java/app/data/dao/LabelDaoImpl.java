/*
 * ORMLite DAO for LabelValue rows keyed by UUID; it only passes its constructors through to
 * BaseDaoImpl.
 */
package app.data.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.dravanex.checklist.data.LabelValue;

import java.sql.SQLException;
import java.util.UUID;

public class LabelDaoImpl extends BaseDaoImpl<LabelValue, UUID> implements LabelDao {

	/**
	 * Builds the table configuration from LabelValue's annotations.
	 */
	public LabelDaoImpl(ConnectionSource cs) throws SQLException {
		super(cs, LabelValue.class);
	}

	/**
	 * Uses the given table configuration instead of reading annotations.
	 */
	public LabelDaoImpl(ConnectionSource cs, DatabaseTableConfig<LabelValue> config) throws SQLException {
		super(cs,config);
	}
}
