package app.shared.core.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.dravanex.checklist.data.InspectionItem;

import java.sql.SQLException;
import java.util.UUID;

/**
 * ORMLite DAO for InspectionItem rows, keyed by their UUID id. All behaviour comes from
 * BaseDaoImpl.
 */
public class InspectionItemDao extends BaseDaoImpl<InspectionItem, UUID> {

	public InspectionItemDao(ConnectionSource cs) throws SQLException {
		super(cs, InspectionItem.class);
	}

	public InspectionItemDao(ConnectionSource cs, DatabaseTableConfig<InspectionItem> config) throws SQLException {
		super(cs, config);
	}
}
