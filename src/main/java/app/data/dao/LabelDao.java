/*
 * ORMLite DAO type for LabelValue records keyed by UUID, adding no methods.
 */
package app.data.dao;

import com.j256.ormlite.dao.Dao;
import com.dravanex.checklist.data.LabelValue;

import java.util.UUID;

public interface LabelDao extends Dao<LabelValue, UUID>
{

}
