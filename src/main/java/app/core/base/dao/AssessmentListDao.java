package app.core.base.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.dravanex.checklist.data.AssessmentList;

import java.sql.SQLException;
import java.util.UUID;

/**
 * ORMLite DAO for AssessmentList rows, keyed by their UUID id. All behaviour comes from
 * BaseDaoImpl.
 */
public class AssessmentListDao extends BaseDaoImpl<AssessmentList, UUID> {

	public AssessmentListDao(ConnectionSource cs) throws SQLException {
		super(cs, AssessmentList.class);
	}

	public AssessmentListDao(ConnectionSource cs, DatabaseTableConfig<AssessmentList> config) throws SQLException {
		super(cs, config);
	}
}
