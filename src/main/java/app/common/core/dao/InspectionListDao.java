package app.common.core.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.dravanex.checklist.data.InspectionList;

import java.sql.SQLException;
import java.util.UUID;

/**
 * ORMLite DAO for InspectionList rows, keyed by their UUID id. All behaviour comes from
 * BaseDaoImpl.
 */
public class InspectionListDao extends BaseDaoImpl<InspectionList, UUID> {

	public InspectionListDao(ConnectionSource cs) throws SQLException {
		super(cs, InspectionList.class);
	}

	public InspectionListDao(ConnectionSource cs, DatabaseTableConfig<InspectionList> config) throws SQLException {
		super(cs, config);
	}
}
