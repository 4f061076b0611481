/*
 * Persists the checklist data in SQLite through ORMLite and hands out one shared helper. It
 * creates and upgrades the schema, builds one DAO per entity type on first use, and offers query,
 * save, refresh and delete calls over those DAOs. getInstance and close share a use counter, and
 * the database is only really closed when close has been called as often as getInstance. Saves go
 * down the tree from inspection to item, list, section and point, writing each row and then the
 * children it carried. Deletes go down the same tree, removing attachment files and label values
 * before rows and reporting progress over nested sub-ranges. Failures are either printed and
 * swallowed or rethrown, following the app's silent-errors setting.
 */
package com.dravanex.checklist.helper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.resources.StringIds;
import app.export.dialog.IOrdable;
import app.export.dialog.IOrdableItem;
import app.checklist.core.settings.AppSettings;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.FileMapping;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.TimeLog;
import com.dravanex.checklist.data.helper.IFileAttachmentable;
import com.dravanex.checklist.data.helper.ILabelValueHolder;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.ListPartitioner;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class AppDatabaseHelper extends OrmLiteSqliteOpenHelper {

	public static boolean useObjectCache = true;
	
	// name of the database file for your application
	private static final String DATABASE_NAME = "app.db";
	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 23;

	/**
	 * Built lazily by getLogger; code in this class reads it only through getLogger, so it is
	 * never used while still null.
	 */
	private static Logger logger;

	/**
	 * The one shared helper. getInstance fills it and close sets it back to null once the last use
	 * is released, so a later getInstance builds a fresh helper.
	 */
	private static AppDatabaseHelper instance = null;
	
	private static Logger getLogger() {
		if (logger == null) {
			logger = new Logger(AppDatabaseHelper.class);
		}
		return logger;
	}

	/**
	 * Number of outstanding uses. getInstance adds one per call with a non-null context and close
	 * removes one; the database is closed only when this falls to 0. For example, three
	 * getInstance calls need three close calls.
	 */
	private static final AtomicInteger usageCounter = new AtomicInteger(0);

	// DAOs, created on first use
	private Dao<Inspection, UUID> inspectionDao = null;
	private Dao<TimeLog, UUID> timeLogDao = null;
	private Dao<InspectionItem, UUID> inspectionItemDao = null;
	private Dao<LabelValue, UUID> labelValueDao = null;
	private Dao<Contact, UUID> contactDao = null;
	private Dao<InspectionList, UUID> inspectionListDao = null;
	private Dao<TextTemplate, UUID> textTemplateDao = null;
	private Dao<InspectionSection, UUID> inspectionSectionDao = null;
	private Dao<InspectionPoint, UUID> inspectionPointDao = null;
	private Dao<AssessmentList, UUID> assessmentListDao = null;
	private Dao<Assessment, UUID> assessmentDao = null;
	private Dao<FileAttachment, UUID> fileAttachmentDao = null;
	private Dao<FileMapping, UUID> fileMappingDao = null;
	/**
	 * Records the last cache switch made through this helper. enableObjectCache sets it, and any
	 * disable made through the helper clears it even while other DAOs may still cache. Starts
	 * false.
	 */
	private boolean objectCacheOn = false;
	
	public boolean isObjectCacheOn() {
		return objectCacheOn;
	}

	/**
	 * Protected, so callers cannot build helpers themselves; in the shown code the single instance
	 * comes from AppSettings' createDatabaseHelper. The name and version passed here decide
	 * whether the Android open helper calls onCreate or onUpgrade.
	 */
	protected AppDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Static synchronized, so it holds the class lock that close also takes; creating the instance
	 * and counting a use cannot interleave with a close. A null context returns null without
	 * counting a use. Every non-null call counts one use, which must be paired with one close().
	 */
	public synchronized static AppDatabaseHelper getInstance(Context context) {
		if (context == null) {
			return null;
		}
		if (instance == null) {
			instance = AppSettings.getInstance().createDatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return instance;
	}

	/**
	 * queryForId gives null when no row has the id. An exception is printed and also gives null,
	 * so callers cannot tell the two apart.
	 */
	public AssessmentList getAssessmentList(UUID assessmentListId) {
		try {
			return getAssessmentListDao().queryForId(assessmentListId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An exception is printed and replaced by an empty list, so the result is never null; the
	 * other getAll methods follow the same rule.
	 */
	public List<AssessmentList> getAllAssessmentLists() {
		List<AssessmentList> res = null;
		try {
			res = getAssessmentListDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<AssessmentList>();
		}
		return res;
	}

	/**
	 * Loads every Assessment row in full, with the same empty-list fallback.
	 */
	public List<Assessment> getAllAssessments() {
		List<Assessment> res = null;
		try {
			res = getAssessmentDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<Assessment>();
		}
		return res;
	}

	/**
	 * Loads every InspectionItem with all its columns; for lighter item queries see
	 * getInspectionItemsForInspection and getInspectionItemsByInspection.
	 */
	public List<InspectionItem> getAllInspectionItems() {
		List<InspectionItem> res = null;
		try {
			res = getInspectionItemDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<InspectionItem>();
		}
		return res;
	}

	/**
	 * Loads every InspectionList row, templates and non-templates alike.
	 */
	public List<InspectionList> getAllInspectionLists() {
		List<InspectionList> res = null;
		try {
			res = getInspectionListDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<InspectionList>();
		}
		return res;
	}

	/**
	 * Full load of all InspectionPoint rows across every section.
	 */
	public List<InspectionPoint> getAllInspectionPoints() {
		List<InspectionPoint> res = null;
		try {
			res = getInspectionPointDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<InspectionPoint>();
		}
		return res;
	}

	/**
	 * Full load of all InspectionSection rows across every list.
	 */
	public List<InspectionSection> getAllInspectionSections() {
		List<InspectionSection> res = null;
		try {
			res = getInspectionSectionDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<InspectionSection>();
		}
		return res;
	}

	/**
	 * Loads every Inspection with all columns, the large ones included;
	 * getInspectionsWithoutLargeFields is the partial variant.
	 */
	public List<Inspection> getAllInspections() {
		List<Inspection> res = null;
		try {
			res = getInspectionDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<Inspection>();
		}
		return res;
	}

	/**
	 * countOf runs a COUNT over the inspections table; a failure is printed and reads as 0.
	 */
	public long countInspections() {
		long res = 0;
		try {
			res = getInspectionDao().countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns Inspection objects loaded only from the five listed columns; the other fields are
	 * not read from the row. distinct drops duplicate rows across those columns, and a failure
	 * gives an empty list.
	 */
	public List<Inspection> getInspectionsSummary() {
		List<Inspection> res = null;
		try {
			QueryBuilder<Inspection, UUID> builder = getInspectionDao().queryBuilder();
			res = builder
					.distinct()
					.selectColumns("id", "name", "code", "inspection_date_start",
							"contacts").query();
		} catch (Exception e) {
			e.printStackTrace();
			res = new ArrayList<Inspection>();
		}
		return res;
	}

	/**
	 * WARNING - Do NOT save these objects or the binary fields will be messed up!
	 */
	public List<Inspection> getInspectionsWithoutLargeFields() {
		List<Inspection> res = null;
		try {
			Dao<Inspection, UUID> dao = getInspectionDao();
			// The object cache is off during this partial query, so half-filled objects are not
			// kept in the cache and returned by later lookups. If the query throws, the cache is
			// not turned back on. On success its earlier state is restored.
			boolean hadObjectCache = dao.getObjectCache() != null;
			dao.setObjectCache(false);
			QueryBuilder<Inspection, UUID> q = dao.queryBuilder();
			q.distinct();
			// The column list starts from the Inspection static XML properties; the adds and
			// removes below shape it before it goes to selectColumns.
			ArrayList<String> fields = Inspection.GetStaticXmlProperties();
			fields.add("inspectionpoints_deadlines");
			fields.add("contacts");
			fields.add("error");
			fields.add("changed_since_last_sync");
			fields.add("extended_properties");
			// These six columns are removed from the select, so the returned objects carry no
			// values for them.
			fields.remove("comment");
			fields.remove("report_salutation");
			fields.remove("report_content");
			fields.remove("sign");
			fields.remove("sign_photo");
			fields.remove("inspector");
			QueryBuilder<Inspection, UUID> selectedColumns = q.selectColumns(fields);
			res = selectedColumns.query();
			dao.setObjectCache(hadObjectCache);
		} catch (Exception e) {
			e.printStackTrace();
			res = new ArrayList<Inspection>();
		}
		return res;
	}

	public List<LabelValue> getAllLabelValues() {
		List<LabelValue> res = null;
		try {
			res = getLabelValueDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<LabelValue>();
		}
		return res;
	}

	public List<TextTemplate> getAllTextTemplates() {
		List<TextTemplate> res = null;
		try {
			res = getTextTemplateDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<TextTemplate>();
		}
		return res;
	}

	public long countTextTemplates() {
		long res = 0;
		try {
			res = getTextTemplateDao().countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * A template counts as having no language when the column is NULL or holds the empty string;
	 * or() joins both tests, so either one matches.
	 */
	public List<TextTemplate> getTextTemplatesWithoutLanguage() {
		List<TextTemplate> res = null;
		try {
			QueryBuilder<TextTemplate, UUID> builder = getTextTemplateDao().queryBuilder();
			Where<TextTemplate, UUID> where = builder.where();
			where.or(where.isNull("language"), where.eq("language", ""));
			res = builder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<TextTemplate>();
		}
		return res;
	}

	public long countAssessmentLists() {
		long res = 0;
		try {
			res = getAssessmentListDao().countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Runs the same COUNT as countInspections; hasInspections builds on this one.
	 */
	public long countAllInspections() {
		long res = 0;
		try {
			res = getInspectionDao().countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Selects time logs whose stop column is NULL. No ordering is applied, so when several match,
	 * the one returned is whichever the database lists first, and the count is logged as a
	 * warning.
	 */
	public TimeLog getUnfinishedTimeLog() {
		TimeLog res = null;
		try {
			List<TimeLog> entries = getTimeLogDao().queryBuilder().where().isNull("stop").query();
			if (entries != null && entries.size() > 0) {
				if (entries.size() > 1) {
					getLogger().warn("GetTimeLog_NotFinished", "Has more than one unfinished TimeLog Entries! " + entries.size() + " - " + entries);
				}
				res = entries.get(0);
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * True when countAllInspections is positive; a failed count reads as 0 and therefore as false.
	 */
	public boolean hasInspections() {
		return countAllInspections() > 0;
	}

	public void logInspectionCounts() {
		getLogger().info("Inspections Count: " + countInspections());
	}

	/**
	 * Commit the current transaction.
	 */
	public void commitAll() {
        getLogger().info("commit");
		// Walks every DAO from getAllDaos and commits on its read-write connection. A DAO whose
		// connection can't be obtained is skipped. A failing commit is ignored, and auto-commit is
		// switched back on either way, so later writes no longer wait for a commit.
		ArrayList<Dao> allDaos = getAllDaos();

		for (Dao dao : allDaos) {
			DatabaseConnection c = null;
			try {
				c = dao.getConnectionSource().getReadWriteConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
				continue;
			}

			try {
				dao.commit(c);
			} catch (Exception e) {
			}
			try {
				dao.setAutoCommit(c, true);
			} catch (Exception e) {
				getLogger().error("Couldnt set auto commit to true for " + dao + " - " + e.toString());
			}
		}
	}


	/**
	 * The first call asks OrmLiteSqliteOpenHelper.getDao for the Assessment DAO and keeps it in
	 * the field; later calls reuse that DAO until close nulls the field. The other DAO getters
	 * work the same way.
	 */
	public Dao<Assessment, UUID> getAssessmentDao() throws Exception {
		if (assessmentDao == null) {
			assessmentDao = getDao(Assessment.class);
		}
		return assessmentDao;
	}

	public Dao<AssessmentList, UUID> getAssessmentListDao() throws Exception {
		if (assessmentListDao == null) {
			assessmentListDao = getDao(AssessmentList.class);
		}
		return assessmentListDao;
	}

	public Dao<Contact, UUID> getContactDao() throws Exception {
		if (contactDao == null) {
			contactDao = getDao(Contact.class);
		}
		return contactDao;
	}

	/**
	 * Same lazy pattern. getDao may throw, so every caller of these getters sits inside a try or
	 * declares Exception.
	 */
	public Dao<FileAttachment, UUID> getFileAttachmentDao() throws Exception {
		if (fileAttachmentDao == null) {
			fileAttachmentDao = getDao(FileAttachment.class);
		}
		return fileAttachmentDao;
	}

	public Dao<FileMapping, UUID> getFileMappingDao() throws Exception {
		if (fileMappingDao == null) {
			fileMappingDao = getDao(FileMapping.class);
		}
		return fileMappingDao;
	}

	public Dao<Inspection, UUID> getInspectionDao() throws Exception {
		if (inspectionDao == null) {
			inspectionDao = getDao(Inspection.class);
		}
		return inspectionDao;
	}

	public Dao<InspectionItem, UUID> getInspectionItemDao() throws Exception {
		if (inspectionItemDao == null) {
			inspectionItemDao = getDao(InspectionItem.class);
		}
		return inspectionItemDao;
	}

	public Dao<InspectionList, UUID> getInspectionListDao() throws Exception {
		if (inspectionListDao == null) {
			inspectionListDao = getDao(InspectionList.class);
		}
		return inspectionListDao;
	}

	public Dao<InspectionPoint, UUID> getInspectionPointDao() throws Exception {
		if (inspectionPointDao == null) {
			inspectionPointDao = getDao(InspectionPoint.class);
		}
		return inspectionPointDao;
	}

	public Dao<InspectionSection, UUID> getInspectionSectionDao() throws Exception {
		if (inspectionSectionDao == null) {
			inspectionSectionDao = getDao(InspectionSection.class);
		}
		return inspectionSectionDao;
	}

	/**
	 * Switches the ORMLite object cache of the InspectionList DAO. Turning it off clears
	 * objectCacheOn; turning it on leaves the flag unchanged, because only enableObjectCache sets
	 * it.
	 */
	public void setInspectionListCache(boolean cache) {
		try {
			getInspectionListDao().setObjectCache(cache);
			if (!cache) {
				objectCacheOn = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Dao<LabelValue, UUID> getLabelValueDao() throws Exception {
		if (labelValueDao == null) {
			labelValueDao = getDao(LabelValue.class);
		}
		return labelValueDao;
	}

	/**
	 * Same as setInspectionListCache, for the InspectionPoint DAO.
	 */
	public void setInspectionPointCache(boolean cache) {
		try {
			getInspectionPointDao().setObjectCache(cache);
			if (!cache) {
				objectCacheOn = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Dao<TextTemplate, UUID> getTextTemplateDao() throws Exception {
		if (textTemplateDao == null) {
			textTemplateDao = getDao(TextTemplate.class);
		}
		return textTemplateDao;
	}

	@Override
	public void close() {
		// Takes the class lock that getInstance also holds, so releasing the last use and nulling
		// instance happen as one step relative to getInstance.
		synchronized (AppDatabaseHelper.class) {
		// Every close call releases one use. Only the call that brings the count to 0 closes the
		// database through the superclass and drops the cached DAOs and the singleton; while uses
		// remain, only a log line is written.
		int count = usageCounter.decrementAndGet();
		if (count == 0) {
			getLogger().info("close now");
			super.close();

			// These fields are nulled after super.close, so a getter called later on this object
			// asks getDao again instead of handing back a DAO bound to the closed connection
			// source.
			inspectionDao = null;
			inspectionItemDao = null;
			inspectionListDao = null;
			inspectionSectionDao = null;
			inspectionPointDao = null;
			contactDao = null;

			assessmentDao = null;
			assessmentListDao = null;
			timeLogDao = null;
			contactDao = null;
			textTemplateDao = null;
			labelValueDao = null;

			// With instance null, the next getInstance builds a new helper through AppSettings.
			instance = null;
		} else {
			getLogger().info("Didnt close all db connections because usageCounter != 0: " + usageCounter.get());
		}
		}
	}

	/**
	 * True when no user holds the helper any more (the usage counter is 0), so it is or is about
	 * to be closed.
	 */
	public boolean isClosed() {
		return usageCounter.get() == 0;
	}

	/**
	 * Takes a use of the helper for work that closes it when done, but only when no user holds it.
	 * While others hold it this does nothing, so work that found it open must not close it.
	 */
	public synchronized void open() {
		// Synchronized on this object, not on the class lock that getInstance and close use.
		if (usageCounter.get() == 0) {
			usageCounter.incrementAndGet();
		}
	}

	/**
	 * Same as setInspectionListCache, for the InspectionSection DAO.
	 */
	public void setInspectionSectionCache(boolean cache) {
		try {
			getInspectionSectionDao().setObjectCache(cache);
			if (!cache) {
				objectCacheOn = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Dao<TimeLog, UUID> getTimeLogDao() throws Exception {
		if (timeLogDao == null) {
			timeLogDao = getDao(TimeLog.class);
		}
		return timeLogDao;
	}

	/**
	 * Chunk size handed to ListPartitioner by every bulk delete below.
	 */
	private static final int DELETE_CHUNK = 50;

	/**
	 * Deletes the given points inside one ORMLite transaction. The list is split by
	 * ListPartitioner with DELETE_CHUNK, and each non-empty chunk goes to one dao.delete call.
	 * callInTransaction commits only when all chunks succeed; any failure rolls back the chunks
	 * already deleted and propagates to the caller.
	 */
	public void deleteInspectionPoints(final List<InspectionPoint> points) throws Exception {
		final Dao<InspectionPoint, UUID> dao = getInspectionPointDao();
		TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				ArrayList<ArrayList<InspectionPoint>> chunks = ListPartitioner.partition(points, DELETE_CHUNK);
				for (ArrayList<InspectionPoint> list : chunks) {
					// Null or empty chunks are skipped rather than passed to dao.delete.
					if (list != null && list.size() > 0) {
						dao.delete(list);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Reports whether every DAO's read-write connection is in auto-commit mode; the first one that
	 * isn't ends the loop with false. An empty DAO list yields true.
	 */
	public boolean isAllAutoCommit() {
		boolean res = true;
		try {
			ArrayList<Dao> daos = getAllDaos();
			for (Dao dao : daos) {
				if (!dao.isAutoCommit(dao.getConnectionSource().getReadWriteConnection())) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Applies the same auto-commit mode to every DAO's read-write connection. A DAO that fails is
	 * printed and the others still get the setting. commitAll and rollbackAll both switch the mode
	 * back to true.
	 */
	public void setAutoCommit(boolean autocommit) {
		getLogger().info("setAutoCommit " + autocommit);
		List<Dao> daos = getAllDaos();
		for (Dao dao : daos) {
			try {
				dao.setAutoCommit(dao.getConnectionSource().getReadWriteConnection(), autocommit);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs the inspection count before and after, so the effect of the rollback shows in the log.
	 * For each DAO it rolls back on its read-write connection and turns auto-commit back on;
	 * errors in either step are ignored, so one DAO cannot stop the rest.
	 */
	public void rollbackAll() {
		getLogger().info("===== BEFORE ROLLBACK COUNTS!");
        logInspectionCounts();

		ArrayList<Dao> allDaos = getAllDaos();

		for (Dao dao : allDaos) {
			DatabaseConnection c = null;
			try {
				c = dao.getConnectionSource().getReadWriteConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			try {
				dao.rollBack(c);
			} catch (Exception e) {
			}
			try {
				dao.setAutoCommit(c, true);
			} catch (Exception e) {
			}
		}
		
		getLogger().info("===== AFTER ROLLBACK COUNTS!");

        logInspectionCounts();
	}

	/**
	 * Same chunked single-transaction delete as deleteInspectionPoints, issued only through the
	 * Inspection DAO. deleteInspection is the method that also walks children and files.
	 */
	public void deleteInspections(final List<Inspection> inspections) throws Exception {
		final Dao<Inspection, UUID> dao = getInspectionDao();
		TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				ArrayList<ArrayList<Inspection>> chunks = ListPartitioner.partition(inspections, DELETE_CHUNK);
				for (ArrayList<Inspection> list : chunks) {
					if (list != null && list.size() > 0) {
						dao.delete(list);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Chunked transactional delete of LabelValue rows, one dao.delete per non-empty chunk.
	 */
	public void deleteLabelValues(final List<LabelValue> values) throws Exception {
		final Dao<LabelValue, UUID> dao = getLabelValueDao();
		TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				ArrayList<ArrayList<LabelValue>> chunks = ListPartitioner.partition(values, DELETE_CHUNK);
				for (ArrayList<LabelValue> list : chunks) {
					if (list != null && list.size() > 0) {
						dao.delete(list);
					}
				}
				return null;
			}
		});
	}

	/**
	 * clearTable deletes all rows but keeps the tables. The calls share one try, so the first
	 * table that fails stops the rest, and the error is only printed.
	 */
	public void clearAllTables() {
		try {
			TableUtils.clearTable(getConnectionSource(), Inspection.class);
			TableUtils.clearTable(getConnectionSource(), Contact.class);
			TableUtils.clearTable(getConnectionSource(), InspectionList.class);
			TableUtils.clearTable(getConnectionSource(), LabelValue.class);
			TableUtils.clearTable(getConnectionSource(), InspectionItem.class);
			TableUtils.clearTable(getConnectionSource(), LabelValue.class);
			TableUtils.clearTable(getConnectionSource(), LabelValue.class);
			TableUtils.clearTable(getConnectionSource(), InspectionSection.class);
			TableUtils.clearTable(getConnectionSource(), InspectionPoint.class);
			TableUtils.clearTable(getConnectionSource(), AssessmentList.class);
			TableUtils.clearTable(getConnectionSource(), Assessment.class);
			TableUtils.clearTable(getConnectionSource(), TimeLog.class);
			TableUtils.clearTable(getConnectionSource(), FileAttachment.class);
			TableUtils.clearTable(getConnectionSource(), FileMapping.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the object cache off on each DAO except any whose data class Assessment can be
	 * assigned to, which includes the Assessment DAO. objectCacheOn is cleared once a DAO has been
	 * switched, and errors on a DAO are ignored.
	 */
	public void disableObjectCache() {
		for (Dao dao : getAllDaos()) {
			try {
				// assessments keep their object cache
				if (dao.getDataClass().isAssignableFrom(Assessment.class)) {
					getLogger().info("Excluded from disable cache: Assessment");
					continue;
				}
				dao.setObjectCache(false);
				objectCacheOn = false;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only the LabelValue DAO loses its cache, yet objectCacheOn is cleared just as for a full
	 * disable, in line with the flag's rule that any disable clears it.
	 */
	public void disableLabelValueCache() {
		try {
			getLabelValueDao().setObjectCache(false);
			objectCacheOn = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike disableObjectCache, this includes the Assessment DAO. The flag is set as soon as one
	 * DAO accepts the change.
	 */
	public void enableObjectCache() {
		for (Dao dao : getAllDaos()) {
			try {
				dao.setObjectCache(true);
				objectCacheOn = true;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes all contacts in one transaction with createOrUpdate, so a failure undoes the whole
	 * batch. Any exception, including one from getContactDao, is printed and reported as false.
	 * Unlike saveContact, only the contact rows are written; no label values, attachments or
	 * inspection refresh.
	 */
	public boolean saveContacts(final List<Contact> contacts) throws Exception {
		// contacts.size() is read here, outside the try, so a null list throws to the caller
		// instead of returning false.
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("SaveContact: " + contacts.size());
		}
		ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		try {
			final Dao<Contact, UUID> dao = getContactDao();
			TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (final Contact contact : contacts) {
						dao.createOrUpdate(contact);
					}
					return null;
				}
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Each attachment is written with createOrUpdate: inserted when no row has its id, updated
	 * otherwise, all inside one transaction. In silent-errors mode a failed batch is rolled back
	 * and only printed; otherwise it is printed and rethrown.
	 */
	public boolean saveFileAttachments(final List<FileAttachment> attachments) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("SaveFileAttachments: " + attachments.size());
		}
		// isSilentErrors comes from the app's error handler. Here and in the other save methods it
		// decides whether failures are printed and swallowed or thrown to the caller.
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<FileAttachment, UUID> dao = getFileAttachmentDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final FileAttachment attachment : attachments) {
							dao.createOrUpdate(attachment);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				final Dao<FileAttachment, UUID> dao = getFileAttachmentDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final FileAttachment attachment : attachments) {
							dao.createOrUpdate(attachment);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return false;
	}

	public long countContacts() {
		long res = 0;
		try {
			res = getContactDao().countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Creates all tables when the database is first created and then applies all upgrades.
	 * 
	 * @see OrmLiteSqliteOpenHelper#onCreate(SQLiteDatabase, ConnectionSource)
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// The Android open helper calls this when app.db doesn't exist yet.
			// createTableIfNotExists builds each table from its entity class. Any failure is
			// logged and turned into a RuntimeException, which propagates out of the database
			// open.
			Log.i(AppDatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTableIfNotExists(connectionSource, Inspection.class);
			TableUtils.createTableIfNotExists(connectionSource, Contact.class);
			TableUtils.createTableIfNotExists(connectionSource, InspectionList.class);
			TableUtils.createTableIfNotExists(connectionSource, LabelValue.class);
			TableUtils.createTableIfNotExists(connectionSource, InspectionItem.class);
			TableUtils.createTableIfNotExists(connectionSource, LabelValue.class);
			TableUtils.createTableIfNotExists(connectionSource, LabelValue.class);
			TableUtils.createTableIfNotExists(connectionSource, TextTemplate.class);
			TableUtils.createTableIfNotExists(connectionSource, InspectionSection.class);
			TableUtils.createTableIfNotExists(connectionSource, InspectionPoint.class);
			TableUtils.createTableIfNotExists(connectionSource, AssessmentList.class);
			TableUtils.createTableIfNotExists(connectionSource, Assessment.class);
			TableUtils.createTableIfNotExists(connectionSource, TimeLog.class);
			TableUtils.createTableIfNotExists(connectionSource, FileAttachment.class);
			TableUtils.createTableIfNotExists(connectionSource, FileMapping.class);
		} catch (Exception e) {
			Log.e(AppDatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}

		// Upgrade all that does not exist in initial db creation
		onUpgrade(db, connectionSource, 1, DATABASE_VERSION);
	}

	/**
	 * Adds the tables and columns missing in older database versions and stores the new version in every table.
	 * 
	 * @see OrmLiteSqliteOpenHelper#onUpgrade(SQLiteDatabase, ConnectionSource, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Each step below is guarded by oldVersion < N, and the steps are not exclusive, so an
		// older database runs every step newer than itself. For example, oldVersion 20 runs the
		// <23, <22 and <21 steps plus the db_version stamp and skips the rest. onCreate passes 1,
		// so a new database runs them all.
		try {
			getLogger().info("onUpgrade " + oldVersion + " - " + newVersion);
			if (oldVersion < 23) {
				// Each ALTER sits in its own try with an empty catch. When the column already
				// exists, as it can for tables just built by onCreate, SQLite rejects the
				// statement and only that step is skipped; the upgrade continues.
				try {
					// The column is added with no declared type, which SQLite accepts; such a
					// column holds values of any type.
					getInspectionDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN staticfields;");
				} catch (Exception e) {
				}
				try {
					getInspectionDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN extrafields;");
				} catch (Exception e) {
				}
				try {
					getInspectionListDao().executeRaw("ALTER TABLE `inspectionlists` ADD COLUMN hide_code_title;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 22) {
				try {
					getInspectionListDao().executeRaw("ALTER TABLE `inspectionlists` ADD COLUMN package;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 21) {
				try {
					// executeRaw runs the SQL on the DAO's connection source, so the DAO that
					// issues an ALTER doesn't limit which table it names; here the InspectionList
					// DAO alters inspections.
					getInspectionListDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN report_customer;");
				} catch (Exception e) {
				}
				try {
					getInspectionListDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN customer_sign;");
				} catch (Exception e) {
				}
				try {
					getInspectionListDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN customer_sign_photo;");
				} catch (Exception e) {
				}

			}
			if (oldVersion < 20) {
				try {
					getInspectionListDao().executeRaw("ALTER TABLE `inspectionlists` ADD COLUMN title_labelvalues;");
				} catch (Exception e) {
				}

			}
			if (oldVersion < 19) {
				// Both ALTERs share one try: if the first throws, the second is not attempted.
				try {
					getInspectionPointDao().executeRaw("ALTER TABLE `inspectionpoints` ADD COLUMN sign;");
					getInspectionPointDao().executeRaw("ALTER TABLE `inspectionpoints` ADD COLUMN sign_photo;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 18) {
				try {
					// As in the step above, the five ALTERs share one try, so the first one to
					// throw skips those after it.
					getInspectionPointDao().executeRaw("ALTER TABLE `inspectionpoints` ADD COLUMN is_comment_hidden;");
					getInspectionPointDao().executeRaw("ALTER TABLE `inspectionpoints` ADD COLUMN is_measure_hidden;");
					getInspectionPointDao().executeRaw("ALTER TABLE `inspectionpoints` ADD COLUMN is_media_hidden;");
					getInspectionPointDao().executeRaw("ALTER TABLE `inspectionpoints` ADD COLUMN is_responsible_hidden;");
					getInspectionPointDao().executeRaw("ALTER TABLE `inspectionpoints` ADD COLUMN is_deadline_hidden;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 17) {
				try {
					getInspectionSectionDao().executeRaw("ALTER TABLE `inspectionsections` ADD COLUMN is_deletable;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 16) {
				try {
					getInspectionSectionDao().executeRaw("ALTER TABLE `inspectionsections` ADD COLUMN is_title_editable;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 15) {
				try {
					getInspectionPointDao().executeRaw("ALTER TABLE `inspectionpoints` ADD COLUMN description;");
					getInspectionSectionDao().executeRaw("ALTER TABLE `inspectionsections` ADD COLUMN description;");
					getInspectionSectionDao().executeRaw(
							"ALTER TABLE `inspectionsections` ADD COLUMN is_inspectionpoint_editing_enabled;");
					getInspectionDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN next_inspection_date;");
					getInspectionDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN last_inspection_date;");
					getLabelValueDao().executeRaw("ALTER TABLE `labelvalues` ADD COLUMN value_type;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 14) {
				try {
					getFileMappingDao().executeRaw("ALTER TABLE `filemappings` ADD COLUMN has_changed;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 13) {
				try {
					getInspectionDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN sample_inspection;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 12) {
				try {
					getFileMappingDao().executeRaw("ALTER TABLE `filemappings` ADD COLUMN is_deleted;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 11) {
				try {
					getInspectionDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN remote_id;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 10) {
				try {
					getInspectionDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN remote_modified_date;");
				} catch (Exception e) {
				}
				try {
					getInspectionDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN changed_since_last_sync;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 9) {
				try {
					// The table-creating steps catch only SQLException and print it. Any other
					// exception reaches the outer catch and aborts the upgrade.
					TableUtils.createTableIfNotExists(connectionSource, FileMapping.class);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (oldVersion < 8) {
				try {
					TableUtils.createTableIfNotExists(connectionSource, FileAttachment.class);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					getInspectionPointDao().executeRaw("ALTER TABLE `inspectionpoints` ADD COLUMN fileattachments;");
				} catch (Exception e) {
				}
				try {
					getContactDao().executeRaw("ALTER TABLE `contacts` ADD COLUMN fileattachments;");
				} catch (Exception e) {
				}
				try {
					getInspectionListDao().executeRaw("ALTER TABLE `inspectionlists` ADD COLUMN fileattachments;");
				} catch (Exception e) {
				}
				try {
					getInspectionItemDao().executeRaw("ALTER TABLE `inspectionitems` ADD COLUMN fileattachments;");
				} catch (Exception e) {
				}

			}

			// The first of two <4 checks. The second, further down, adds columns after the
			// db_version stamp has run.
			if (oldVersion < 4) {
				try {
					TableUtils.createTableIfNotExists(connectionSource, TimeLog.class);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			// With version 23 this always holds. It stamps every row of the 13 listed tables with
			// the new version through raw execSQL on the SQLiteDatabase. Unlike the ALTER steps, a
			// failure here is not swallowed and ends in the outer catch.
			if (newVersion >= 2) {
				// LinkedHashMap keeps insertion order, so the tables are stamped in the order
				// listed.
				LinkedHashMap<Dao<?, ?>, String> daotables = new LinkedHashMap<Dao<?, ?>, String>();
				daotables.put(getInspectionDao(), "inspections");
				daotables.put(getInspectionItemDao(), "inspectionitems");
				daotables.put(getInspectionListDao(), "inspectionlists");
				daotables.put(getInspectionSectionDao(), "inspectionsections");
				daotables.put(getInspectionPointDao(), "inspectionpoints");
				daotables.put(getLabelValueDao(), "labelvalues");
				daotables.put(getContactDao(), "contacts");
				daotables.put(getTextTemplateDao(), "texttemplates");
				daotables.put(getAssessmentDao(), "assessments");
				daotables.put(getAssessmentListDao(), "assessmentlists");
				daotables.put(getTimeLogDao(), "timelogs");
				daotables.put(getFileAttachmentDao(), "fileattachments");
				daotables.put(getFileMappingDao(), "filemappings");
				for (Dao<?, ?> dao : daotables.keySet()) {
					String tableName = daotables.get(dao);
					// For the first entry, with version 23, this runs UPDATE 'inspections' SET
					// 'db_version' = 23; and so on for each table. Rows written after the upgrade
					// are not touched by this statement.
					db.execSQL("UPDATE '" + tableName + "' SET 'db_version' = " + newVersion + ";");
				}
			}

			// These blocks for versions below 3, 4, 5 and 7 run after the version stamp. They add
			// typed columns (DATE, INTEGER, BLOB, VARCHAR), unlike the untyped ones above.
			if (oldVersion < 3) {
				try {
					getInspectionDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN inspection_date_end DATE;");
				} catch (Exception e) {
				}
				try {
					getInspectionDao().executeRaw(
							"ALTER TABLE `inspections` ADD COLUMN extended_properties;");
				} catch (Exception e) {
				}
				try {
					getAssessmentDao().executeRaw("ALTER TABLE `inspectionpoints` ADD COLUMN type INTEGER;");
				} catch (Exception e) {
				}

			}
			if (oldVersion < 4) {
				try {
					getInspectionDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN timelogs BLOB;");
				} catch (Exception e) {
				}
				try {
					getAssessmentDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN duration VARCHAR;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 5) {
				try {
					getAssessmentDao().executeRaw("ALTER TABLE `inspectionitems` ADD COLUMN code VARCHAR;");
				} catch (Exception e) {
				}
				try {
					getAssessmentDao().executeRaw("ALTER TABLE `inspectionlists` ADD COLUMN code VARCHAR;");
				} catch (Exception e) {
				}

				try {
					getAssessmentDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN code VARCHAR;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 7) {
				try {
					getAssessmentDao().executeRaw("ALTER TABLE `inspections` ADD COLUMN error VARCHAR;");
				} catch (Exception e) {
				}
			}
			getLogger().info("Finished onUpgrade " + oldVersion + " - " + newVersion);
		} catch (Exception e) {
			// Logged and rethrown as a RuntimeException, so the failure propagates out of the
			// database open rather than leaving a half-upgraded helper in use.
			getLogger().error("Failed during onUpgrade " + oldVersion + " - " + newVersion + " - " + e.toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * In silent mode a failure is printed and the transaction rolled back; otherwise the exception
	 * from callInTransaction reaches the caller. Only InspectionList rows are written: unlike
	 * saveInspectionList, no label values, attachments or sections are saved.
	 */
	public boolean saveInspectionLists(final List<InspectionList> lists) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("Save InspectionLists: " + lists.size());
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<InspectionList, UUID> dao = getInspectionListDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final InspectionList inspectionList : lists) {
							dao.createOrUpdate(inspectionList);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final Dao<InspectionList, UUID> dao = getInspectionListDao();
			TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (final InspectionList inspectionList : lists) {
						dao.createOrUpdate(inspectionList);
					}
					return null;
				}
			});
		}
		return false;
	}

	/**
	 * Returns the 13 DAOs in a fixed order, each created on demand. If a getter throws, the error
	 * is printed and the list holds only the DAOs added before it. commitAll, rollbackAll, the
	 * auto-commit methods and the cache switches all walk this list.
	 */
	public ArrayList<Dao> getAllDaos() {
		ArrayList<Dao> daos = new ArrayList<Dao>();
		try {
			daos.add(getInspectionDao());
			daos.add(getInspectionItemDao());
			daos.add(getInspectionListDao());
			daos.add(getContactDao());
			daos.add(getInspectionSectionDao());
			daos.add(getInspectionPointDao());
			daos.add(getLabelValueDao());
			daos.add(getTextTemplateDao());
			daos.add(getAssessmentDao());
			daos.add(getAssessmentListDao());
			daos.add(getTimeLogDao());
			daos.add(getFileAttachmentDao());
			daos.add(getFileMappingDao());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return daos;
	}

	public long countInspectionItems() {
		long res = 0;
		try {
			res = getInspectionItemDao().countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public boolean saveInspections(final List<Inspection> inspections) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("SaveInspections: " + inspections.size());
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<Inspection, UUID> dao = getInspectionDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final Inspection inspection : inspections) {
							dao.createOrUpdate(inspection);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final Dao<Inspection, UUID> dao = getInspectionDao();
			TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (final Inspection inspection : inspections) {
						dao.createOrUpdate(inspection);
					}
					return null;
				}
			});
		}
		return true;
	}

	/**
	 * Counts InspectionList rows with is_template true; countTemplates runs the same query.
	 */
	public long countTemplateLists() {
		long res = 0;
		try {
			res = getInspectionListDao().queryBuilder().where().eq("is_template", true).countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Counts InspectionList rows with is_template false; a failure reads as 0.
	 */
	public long countNonTemplateLists() {
		long res = 0;
		try {
			res = getInspectionListDao().queryBuilder().where().eq("is_template", false).countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Batch createOrUpdate of time logs in one transaction, with the same silent-or-rethrow
	 * handling as the other batch saves.
	 */
	public boolean saveTimeLogs(final List<TimeLog> timelogs) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("SaveTimeLogs: " + timelogs.size());
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<TimeLog, UUID> dao = getTimeLogDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final TimeLog timelog : timelogs) {
							dao.createOrUpdate(timelog);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final Dao<TimeLog, UUID> dao = getTimeLogDao();
			TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (final TimeLog timelog : timelogs) {
						dao.createOrUpdate(timelog);
					}
					return null;
				}
			});
		}
		return false;
	}

	public long countTemplates() {
		long res = 0;
		try {
			res = getInspectionListDao().queryBuilder().where().eq("is_template", true).countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Fetches only id and inspection_id for one time log. When no row matches, res.get(0) throws
	 * IndexOutOfBoundsException, which is printed and gives null, the same result as a failed
	 * query.
	 */
	public TimeLog getTimeLogSummary(UUID timeLogId) {
		try {
			QueryBuilder<TimeLog, UUID> q = getTimeLogDao().queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("inspection_id");
			QueryBuilder<TimeLog, UUID> selectedColumns = q.selectColumns(fields);
			selectedColumns.where().eq("id", timeLogId);
			List<TimeLog> res = selectedColumns.query();
			return res.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Counts rows with the id instead of loading the inspection; a failure is printed and reads as
	 * false.
	 */
	public boolean inspectionExists(UUID inspectionId) {
		boolean exists = false;
		try {
			return getInspectionDao().queryBuilder().where().eq("id", inspectionId).countOf() > 0 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	/**
	 * With onlyUserTemplates, the where clause is is_template AND is_user_template; otherwise only
	 * is_template must be true. An empty list is returned on failure.
	 */
	public List<InspectionList> getTemplateLists(boolean onlyUserTemplates) {
		List<InspectionList> res = null;
		try {
			QueryBuilder<InspectionList, UUID> queryBuilder = getInspectionListDao().queryBuilder();
			Where<InspectionList, UUID> where = queryBuilder.where();
			if (onlyUserTemplates) {
				where.eq("is_template", true).and().eq("is_user_template", true);
			} else {
				where.eq("is_template", true);
			}
			res = queryBuilder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<InspectionList>();
		}
		return res;
	}

	/**
	 * Returns a Contact filled only with id and inspection_id, or null when no row matches or the
	 * query fails.
	 */
	public Contact getContactSummary(UUID id) {
		try {
			QueryBuilder<Contact, UUID> q = getContactDao().queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("inspection_id");
			QueryBuilder<Contact, UUID> selectedColumns = q.selectColumns(fields);
			selectedColumns.where().eq("id", id);
			List<Contact> res = selectedColumns.query();

			return res.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null id returns null before any DAO is created.
	 */
	public FileAttachment getFileAttachment(UUID fileAttachmentId) {
		if (fileAttachmentId == null) {
			return null;
		}
		try {
			return getFileAttachmentDao().queryForId(fileAttachmentId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean saveAssessmentLists(final List<AssessmentList> assessmentlist) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("SaveAssessmentLists: " + assessmentlist.size());
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<AssessmentList, UUID> dao = getAssessmentListDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final AssessmentList assessment : assessmentlist) {
							dao.createOrUpdate(assessment);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final Dao<AssessmentList, UUID> dao = getAssessmentListDao();
			TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (final AssessmentList assessment : assessmentlist) {
						dao.createOrUpdate(assessment);
					}
					return null;
				}
			});
		}
		return false;
	}

	/**
	 * Dispatches on the runtime type. Points go to refreshInspectionPoint with the given flag;
	 * sections go to refreshInspectionSection, which never refreshes a parent. Other types are
	 * only logged.
	 */
	public void refreshIOrdableItem(IOrdableItem ordableItem, boolean refreshParent) {
		try {
			if (ordableItem instanceof InspectionPoint) {
				refreshInspectionPoint((InspectionPoint) ordableItem, refreshParent);
			} else if (ordableItem instanceof InspectionSection) {
				refreshInspectionSection((InspectionSection) ordableItem);
			} else {
				getLogger().unhandledType("Refresh IOrdableItem", ordableItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null is ignored. getDaoFor picks the Inspection DAO, and refresh reloads the object's fields
	 * from its row.
	 */
	public void refreshInspection(Inspection inspection) {
		if (inspection == null) {
			return;
		}
		try {
			getDaoFor(inspection).refresh(inspection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the inspection, then the children it carried. The XML-created items and label values
	 * and the customer and contractor ids are copied first, before createOrUpdate and refresh
	 * reload the object from its row. Label values are saved on every call; contacts and items
	 * only when the row was created. Returns true when a row was created or updated.
	 */
	public boolean saveInspection(Inspection o) throws Exception {
		// Read once up front. When true, any exception below is printed and the method returns
		// false instead of throwing.
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("Save Inspection " + o);
		}
		boolean res = false;
		try {
			ArrayList<InspectionItem> inspectionitems = new ArrayList<InspectionItem>();
			inspectionitems.addAll(o.GetFromXmlCreatedInspectionItems());
			ArrayList<LabelValue> fromXmlCreatedLabelValues = new ArrayList<LabelValue>();
			fromXmlCreatedLabelValues.addAll(o.GetFromXmlCreatedLabelValues());

			UUID customerId = o.GetCustomer() != null ? o.GetCustomer().GetId() : null;
			UUID contractorId = o.GetContractor() != null ? o.GetContractor().GetId() : null;

			Dao<Inspection, UUID> dao = getInspectionDao();

			// createOrUpdate inserts when no row has the object's id and updates otherwise. The
			// returned status tells which, and it drives the branches below.
			CreateOrUpdateStatus status = dao.createOrUpdate(o);
			dao.refresh(o);

			for (LabelValue lv : fromXmlCreatedLabelValues) {
				saveLabelValue(lv);
			}

			if (status.isCreated()) {
				// contacts are no longer attached after the refresh: relink them by their ids
				if (o.GetCustomer() == null && o.GetContractor() == null && customerId != null && contractorId != null) {
					// This branch only runs when both ids were known before the save and both
					// references are null now. getContact gives null for an id with no row, and
					// that contact is skipped.
					Contact c = getContact(customerId);
					if (c != null) {
						c.SetInspection(o);
						saveContact(c);
					}
					c = getContact(contractorId);
					if (c != null) {
						c.SetInspection(o);
						saveContact(c);
					}
				} else {
					// InitializeDefaultContent runs before the contacts are read back, so the
					// contacts present after it are the ones linked to this inspection and saved
					// through saveContact.
					o.InitializeDefaultContent(ChecklistActivity.getAppContext());
					Contact customer = o.GetCustomer();
					Contact contractor = o.GetContractor();
					if (customer != null) {
						customer.SetInspection(o);
						saveContact(customer);
					}
					if (contractor != null) {
						contractor.SetInspection(o);
						saveContact(contractor);
					}
				}
				// Items are saved one by one through saveInspectionItem, which may save the item's
				// inspection again. By then that row exists, so the nested call takes the update
				// path and does not repeat this block.
				for (InspectionItem i : inspectionitems) {
					saveInspectionItem(i);
				}
			}
			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Batch createOrUpdate of assessments in one transaction, with the same silent-or-rethrow
	 * handling.
	 */
	public boolean saveAssessments(final List<Assessment> assessmentlist) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("SaveAssessments: " + assessmentlist.size());
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<Assessment, UUID> dao = getAssessmentDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final Assessment assessment : assessmentlist) {
							dao.createOrUpdate(assessment);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final Dao<Assessment, UUID> dao = getAssessmentDao();
			TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (final Assessment assessment : assessmentlist) {
						dao.createOrUpdate(assessment);
					}
					return null;
				}
			});
		}
		return false;
	}

	public boolean saveInspectionItems(final List<InspectionItem> inspectionItems) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("SaveInspectionItems: " + inspectionItems.size());
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<InspectionItem, UUID> dao = getInspectionItemDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final InspectionItem inspectionitem : inspectionItems) {
							dao.createOrUpdate(inspectionitem);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final Dao<InspectionItem, UUID> dao = getInspectionItemDao();
			TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (final InspectionItem inspectionitem : inspectionItems) {
						dao.createOrUpdate(inspectionitem);
					}
					return null;
				}
			});
		}
		return false;
	}

	public boolean saveInspectionSections(final List<InspectionSection> inspections) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("Save InspectionSections: " + inspections.size());
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<InspectionSection, UUID> dao = getInspectionSectionDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final InspectionSection inspectionsection : inspections) {
							dao.createOrUpdate(inspectionsection);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final Dao<InspectionSection, UUID> dao = getInspectionSectionDao();
			TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (final InspectionSection inspectionsection : inspections) {
						dao.createOrUpdate(inspectionsection);
					}
					return null;
				}
			});
		}
		return false;
	}

	/**
	 * Like saveFileAttachments, the non-silent branch prints the error before rethrowing it.
	 */
	public boolean saveLabelValues(final List<LabelValue> labelValues) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("SaveLabelValues: " + labelValues.size());
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<LabelValue, UUID> dao = getLabelValueDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final LabelValue labelvalue : labelValues) {
							dao.createOrUpdate(labelvalue);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				final Dao<LabelValue, UUID> dao = getLabelValueDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final LabelValue labelvalue : labelValues) {
							dao.createOrUpdate(labelvalue);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return false;

	}

	public boolean saveTextTemplates(final List<TextTemplate> textTemplates) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("SaveTextTemplate: " + textTemplates.size());
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<TextTemplate, UUID> dao = getTextTemplateDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final TextTemplate textTemplate : textTemplates) {
							dao.createOrUpdate(textTemplate);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final Dao<TextTemplate, UUID> dao = getTextTemplateDao();
			TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (final TextTemplate textTemplate : textTemplates) {
						dao.createOrUpdate(textTemplate);
					}
					return null;
				}
			});
		}
		return true;
	}

	public TextTemplate getTextTemplate(UUID templateId) {
		try {
			return getTextTemplateDao().queryForId(templateId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Templates whose language is NULL or empty; and() joins the template test with the combined
	 * or().
	 */
	public List<InspectionList> getAllTemplateLists() {
		List<InspectionList> res = null;
		try {
			QueryBuilder<InspectionList, UUID> query = getInspectionListDao().queryBuilder();
			Where<InspectionList, UUID> where = query.where();
			where.and(where.eq("is_template", true),
					where.or(where.isNull("language"), where.eq("language", "")));
			res = query.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<InspectionList>();
		}
		return res;
	}

	/**
	 * Runs a full query for the id and checks whether any row came back; a failed query counts as
	 * not existing.
	 */
	public boolean textTemplateExists(UUID id) {
		List<TextTemplate> templates = null;
		try {
			QueryBuilder<TextTemplate, UUID> textTemplateQueryBuilder = getTextTemplateDao().queryBuilder();
			Where<TextTemplate, UUID> where = textTemplateQueryBuilder.where();
			where.eq("id", id);
			templates = textTemplateQueryBuilder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (templates == null) {
			templates = new ArrayList<TextTemplate>();
		}
		return templates.size() > 0;
	}

	public void setInspectionItemCache(boolean cache) {
		try {
			getInspectionItemDao().setObjectCache(cache);
			if (!cache) {
				objectCacheOn = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteInspectionSections(final List<InspectionSection> sections) throws Exception {
		final Dao<InspectionSection, UUID> dao = getInspectionSectionDao();
		TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				ArrayList<ArrayList<InspectionSection>> chunks = ListPartitioner.partition(sections, DELETE_CHUNK);
				for (ArrayList<InspectionSection> list : chunks) {
					if (list != null && list.size() > 0) {
						dao.delete(list);
					}
				}
				return null;
			}
		});
	}

	public void deleteTimeLogs(final List<TimeLog> timeLogs) throws Exception {
		final Dao<TimeLog, UUID> dao = getTimeLogDao();
		TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				ArrayList<ArrayList<TimeLog>> chunks = ListPartitioner.partition(timeLogs, DELETE_CHUNK);
				for (ArrayList<TimeLog> list : chunks) {
					if (list != null && list.size() > 0) {
						dao.delete(list);
					}
				}
				return null;
			}
		});
	}

	/**
	 * True only when a row has this id and is_template is true; a non-template list with the same
	 * id gives false.
	 */
	public boolean templateListExists(UUID id) {
		List<InspectionList> templates = null;
		try {
			QueryBuilder<InspectionList, UUID> queryBuilder = getInspectionListDao().queryBuilder();
			Where<InspectionList, UUID> where = queryBuilder.where();
			where.eq("id", id).and().eq("is_template", true);
			templates = queryBuilder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (templates == null) {
			templates = new ArrayList<InspectionList>();
		}
		return templates.size() > 0;

	}

	/**
	 * Finds non-template lists whose id_template equals the given id, loading only four columns.
	 * The object cache is switched off so these partial objects are not cached, then put back to
	 * its earlier state. If the query throws, the cache stays off and an empty list is returned.
	 */
	public List<InspectionList> getInspectionListCopies(UUID idTemplate) {
		List<InspectionList> res = null;
		try {
			Dao<InspectionList, UUID> dao = getInspectionListDao();
			boolean hadObjectCache = dao.getObjectCache() != null;
			dao.setObjectCache(false);
			QueryBuilder<InspectionList, UUID> q = dao.queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("title");
			fields.add("id_template");
			fields.add("is_template");
			QueryBuilder<InspectionList, UUID> selectedColumns = q.selectColumns(fields);
			selectedColumns.where().eq("id_template", idTemplate).and().eq("is_template", false);
			res = selectedColumns.query();
			dao.setObjectCache(hadObjectCache);
		} catch (Exception e) {
			e.printStackTrace();
			res = new ArrayList<InspectionList>();
		}
		return res;
	}

	/**
	 * Loads only id and inspectionitem for the list and asks the partial object for its parent id.
	 * No matching row makes get(0) throw; that is printed and gives null.
	 */
	public UUID getInspectionListParentId(UUID id) {
		UUID parentId = null;
		try {
			QueryBuilder<InspectionList, UUID> q = getInspectionListDao().queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("inspectionitem");
			QueryBuilder<InspectionList, UUID> selectedColumns = q.selectColumns(fields);
			selectedColumns.where().eq("id", id);
			List<InspectionList> res = selectedColumns.query();

			parentId = res.get(0).GetParentId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parentId;
	}

	public Contact getContact(UUID contactId) {
		try {
			return getContactDao().queryForId(contactId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Inspection getInspection(UUID id) {
		if (id == null) {
			return null;
		}
		try {
			return getInspectionDao().queryForId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public UUID getInspectionSectionParentId(UUID id) {
		UUID parentId = null;
		try {
			QueryBuilder<InspectionSection, UUID> q = getInspectionSectionDao().queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("inspectionlist_id");
			QueryBuilder<InspectionSection, UUID> selectedColumns = q.selectColumns(fields);
			selectedColumns.where().eq("id", id);
			List<InspectionSection> res = selectedColumns.query();
			parentId = res.get(0).GetParentId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parentId;
	}

	public LabelValue getLabelValue(UUID labelvalueId) {
		try {
			return getLabelValueDao().queryForId(labelvalueId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Dispatches to the refresh for the runtime type; items and lists are refreshed without their
	 * parents. Returns false only for a type with no branch, after logging it.
	 */
	public boolean refreshFileAttachmentable(IFileAttachmentable fileAttachmentable) throws Exception {
		try {
			if (fileAttachmentable instanceof Inspection) {
				refreshInspection((Inspection) fileAttachmentable);
			} else if (fileAttachmentable instanceof InspectionItem) {
				refreshInspectionItem((InspectionItem) fileAttachmentable, false);
			} else if (fileAttachmentable instanceof InspectionList) {
				refreshInspectionList((InspectionList) fileAttachmentable, false);
			} else if (fileAttachmentable instanceof InspectionPoint) {
				refreshInspectionPoint((InspectionPoint) fileAttachmentable, false);
			} else if (fileAttachmentable instanceof Contact) {
				refreshContact((Contact) fileAttachmentable);

			} else {
				getLogger().unhandledType("RefreshPhotoable", fileAttachmentable);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public InspectionItem getInspectionItemSummary(UUID id) {
		try {
			QueryBuilder<InspectionItem, UUID> q = getInspectionItemDao().queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("inspection_id");
			QueryBuilder<InspectionItem, UUID> selectedColumns = q.selectColumns(fields);
			selectedColumns.where().eq("id", id);
			List<InspectionItem> res = selectedColumns.query();
			return res.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes one time log with createOrUpdate, with no refresh and no child objects. Returns true
	 * when a row was created or updated.
	 */
	public boolean saveTimeLog(TimeLog o) throws Exception {
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			Dao<TimeLog, UUID> dao = getTimeLogDao();
			CreateOrUpdateStatus status = dao.createOrUpdate(o);
			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	public UUID getInspectionItemParentId(UUID id) {
		UUID parentId = null;
		try {
			QueryBuilder<InspectionItem, UUID> q = getInspectionItemDao().queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("inspection_id");
			QueryBuilder<InspectionItem, UUID> selectedColumns = q.selectColumns(fields);
			selectedColumns.where().eq("id", id);
			List<InspectionItem> res = selectedColumns.query();
			parentId = res.get(0).GetParentId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parentId;
	}

	public InspectionItem getInspectionItem(UUID id) {
		try {
			return getInspectionItemDao().queryForId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public InspectionList getInspectionList(UUID id) {
		try {
			return getInspectionListDao().queryForId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public InspectionPoint getInspectionPoint(UUID id) {
		try {
			return getInspectionPointDao().queryForId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public InspectionSection getInspectionSectionSummary(UUID id) {
		try {
			QueryBuilder<InspectionSection, UUID> q = getInspectionSectionDao().queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("inspectionlist_id");
			QueryBuilder<InspectionSection, UUID> selectedColumns = q.selectColumns(fields);
			selectedColumns.where().eq("id", id);
			List<InspectionSection> res = selectedColumns.query();
			return res.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns template lists whose is_user_template is false, with an empty list on failure.
	 */
	public List<InspectionList> getUserTemplateLists() {
		List<InspectionList> res = null;
		try {
			QueryBuilder<InspectionList, UUID> queryBuilder = getInspectionListDao().queryBuilder();
			Where<InspectionList, UUID> where = queryBuilder.where();

			where.eq("is_template", true).and().eq("is_user_template", false);

			res = queryBuilder.query();

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<InspectionList>();
		}
		return res;
	}

	/**
	 * Returns a new list holding every template list from getTemplateLists(false); changing it
	 * does not change the list that query returned.
	 */
	public List<InspectionList> getAllInspectionListsCopy() {
		ArrayList<InspectionList> res = new ArrayList<InspectionList>();

		res.addAll(getTemplateLists(false));

		return res;
	}

	public InspectionSection getInspectionSection(UUID id) {
		try {
			return getInspectionSectionDao().queryForId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public InspectionPoint getInspectionPointSummary(UUID id) {
		try {
			QueryBuilder<InspectionPoint, UUID> q = getInspectionPointDao().queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("inspectionsection_id");
			QueryBuilder<InspectionPoint, UUID> selectedColumns = q.selectColumns(fields);
			selectedColumns.where().eq("id", id);
			List<InspectionPoint> res = selectedColumns.query();
			return res.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes a single label value. saveInspection, saveInspectionItem, saveInspectionList and
	 * saveContact call this for their XML-created label values, so with silent errors off, a
	 * failure here aborts the caller's save.
	 */
	public boolean saveLabelValue(LabelValue o) throws Exception {
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			Dao<LabelValue, UUID> dao = getLabelValueDao();
			CreateOrUpdateStatus status = dao.createOrUpdate(o);
			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	public void deleteTextTemplates(final List<TextTemplate> templates) throws Exception {
		final Dao<TextTemplate, UUID> dao = getTextTemplateDao();
		TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				ArrayList<ArrayList<TextTemplate>> chunks = ListPartitioner.partition(templates, DELETE_CHUNK);
				for (ArrayList<TextTemplate> list : chunks) {
					if (list != null && list.size() > 0) {
						dao.delete(list);
					}
				}
				return null;
			}
		});
	}

	public boolean saveInspectionPoints(final List<InspectionPoint> inspectionpoints) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("Save InspectionPoint: " + inspectionpoints.size());
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (onlyLogErrors) {
			try {
				final Dao<InspectionPoint, UUID> dao = getInspectionPointDao();
				TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (final InspectionPoint inspectionpoint : inspectionpoints) {
							dao.createOrUpdate(inspectionpoint);
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final Dao<InspectionPoint, UUID> dao = getInspectionPointDao();
			TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (final InspectionPoint inspectionpoint : inspectionpoints) {
						dao.createOrUpdate(inspectionpoint);
					}
					return null;
				}
			});
		}
		return false;
	}

	public FileMapping getFileMapping(UUID fileMappingId) {
		if (fileMappingId == null) {
			return null;
		}
		try {
			return getFileMappingDao().queryForId(fileMappingId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Contact> getAllContacts() {
		List<Contact> res = null;
		try {
			res = getContactDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = new ArrayList<Contact>();
		}
		return res;
	}

	public void refreshIOrdable(IOrdable ordable, boolean refreshParent) {
		try {
			if (ordable instanceof InspectionList) {
				refreshInspectionList((InspectionList) ordable, refreshParent);
			} else if (ordable instanceof InspectionSection) {
				refreshInspectionSection((InspectionSection) ordable);
			} else {
				getLogger().unhandledType("Refresh IOrdable", ordable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteInspectionItems(final List<InspectionItem> inspectionItems) throws Exception {
		final Dao<InspectionItem, UUID> dao = getInspectionItemDao();
		TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				ArrayList<ArrayList<InspectionItem>> chunks = ListPartitioner.partition(inspectionItems, DELETE_CHUNK);
				for (ArrayList<InspectionItem> list : chunks) {
					if (list != null && list.size() > 0) {
						dao.delete(list);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Updates a single column of the object's row with a SQL UPDATE instead of writing the whole
	 * object. The where clause matches the object's own id, and the new value comes from
	 * Get(column) as a SelectArg, a bound parameter, so it needs no quoting. Returns true when at
	 * least one row changed; a missing row gives false.
	 */
	public boolean saveColumn(ISettable setable, String column) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			// The log line calls Get(column) before the try, so a failure there propagates
			// whatever the silent setting is.
			getLogger().info("Save column " + column + " with value " + setable.Get(column) + " For: " + setable);
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			ISettable o = setable;
			// getDaoFor returns null for an unhandled type. The call on it then throws inside this
			// try and follows the silent-or-rethrow rule below.
			Dao dao = getDaoFor(o);

			UpdateBuilder<ISettable, UUID> updateBuilder = dao.updateBuilder();
			updateBuilder.where().eq("id", o.GetId());

			SelectArg selectArg = new SelectArg(o.Get(column));
			updateBuilder.updateColumnValue(column, selectArg);

			int i = updateBuilder.update();
			if (i > 0) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Writes the item, then its pending children. Lists, label values and attachments are copied
	 * before createOrUpdate and refresh reload the item. Label values and attachments are saved on
	 * every call; the parent inspection only when the item row was new. The lists are saved every
	 * time, each one re-pointed at this item.
	 */
	public boolean saveInspectionItem(InspectionItem o) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("SaveInspectionItem: " + o);
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			ArrayList<InspectionList> inspectionlists = new ArrayList<InspectionList>();
			inspectionlists.addAll(o.GetInspectionLists());
			ArrayList<LabelValue> fromXmlCreatedLabelValues = new ArrayList<LabelValue>();
			fromXmlCreatedLabelValues.addAll(o.GetFromXmlCreatedLabelValues());
			ArrayList<FileAttachment> fromXmlCreatedFileAttachments = new ArrayList<FileAttachment>();
			fromXmlCreatedFileAttachments.addAll(o.GetFromXmlCreatedFileAttachments());

			Dao<InspectionItem, UUID> dao = getInspectionItemDao();
			CreateOrUpdateStatus status = dao.createOrUpdate(o);
			dao.refresh(o);

			for (LabelValue lv : fromXmlCreatedLabelValues) {
				saveLabelValue(lv);
			}

			for (FileAttachment file : fromXmlCreatedFileAttachments) {
				saveFileAttachment(file);
			}

			// A new item is added to its inspection's collection and the inspection saved.
			// refreshInspection reloads it first, so the save writes its current row plus this
			// item.
			if (status.isCreated()) {
				Inspection inspection = o.GetInspection();
				refreshInspection(inspection);
				inspection.AddInspectionItem(o);
				saveInspection(inspection);
			}

			dao.refresh(o);

			for (InspectionList il : inspectionlists) {
				il.SetParent(o);
				// refreshParent is false here, so saveInspectionList does not climb back to this
				// item and its inspection once per list.
				saveInspectionList(il, false);
			}
			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	public InspectionList getInspectionListSummary(UUID id) {
		try {
			QueryBuilder<InspectionList, UUID> q = getInspectionListDao().queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("inspectionitem");
			QueryBuilder<InspectionList, UUID> selectedColumns = q.selectColumns(fields);
			selectedColumns.where().eq("id", id);
			List<InspectionList> res = selectedColumns.query();
			return res.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Routes a settable object to its typed save. Lists, sections and points receive
	 * refreshParent; inspections, items, label values, contacts and templates ignore it. Any other
	 * type is logged and yields false.
	 */
	public boolean saveSettable(ISettable o, boolean refreshParent) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("Save " + o);
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		try {
			if (o instanceof Inspection) {
				return saveInspection((Inspection) o);
			} else if (o instanceof InspectionItem) {
				return saveInspectionItem((InspectionItem) o);
			} else if (o instanceof InspectionList) {
				return saveInspectionList((InspectionList) o, refreshParent);
			} else if (o instanceof LabelValue) {
				return saveLabelValue((LabelValue) o);
			} else if (o instanceof Contact) {
				return saveContact((Contact) o);
			} else if (o instanceof InspectionSection) {
				return saveInspectionSection((InspectionSection) o, refreshParent);
			} else if (o instanceof InspectionPoint) {
				return saveInspectionPoint((InspectionPoint) o, refreshParent);
			} else if (o instanceof TextTemplate) {
				return saveTextTemplate((TextTemplate) o);
			} else {
				getLogger().unhandledType("Save ISettable", o);
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * The item object itself is passed to eq on the inspectionitem foreign column; a failed count
	 * is printed and reads as false.
	 */
	public boolean hasInspectionLists(InspectionItem inspectionitem) {
		boolean exists = false;
		try {
			exists = getInspectionListDao().queryBuilder().where().eq("inspectionitem", inspectionitem).countOf() > 0 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	public boolean hasInspectionItems(Inspection inspection) {
		boolean exists = false;
		try {
			exists = getInspectionItemDao().queryBuilder().where().eq("inspection_id", inspection).countOf() > 0 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	public void deleteInspectionLists(final List<InspectionList> lists) throws Exception {
		final Dao<InspectionList, UUID> dao = getInspectionListDao();
		TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				ArrayList<ArrayList<InspectionList>> chunks = ListPartitioner.partition(lists, DELETE_CHUNK);
				for (ArrayList<InspectionList> list : chunks) {
					if (list != null && list.size() > 0) {
						dao.delete(list);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Loads ten columns of the lists under one item, sorted ascending by sortColumn when one is
	 * given. The column is passed by name, so it must exist in inspectionlists. The list starts
	 * empty and stays empty on failure.
	 */
	public List<InspectionList> getInspectionListsByItem(UUID inspectionItemId, String sortColumn) {
		List<InspectionList> list = new ArrayList<InspectionList>();
		try {
			QueryBuilder<InspectionList, UUID> queryBuilder = getInspectionListDao().queryBuilder();
			if (!StringUtils.isEmpty(sortColumn)) {
				queryBuilder.orderBy(sortColumn, true);
			}
			queryBuilder.distinct()
					.selectColumns("id", "title", "code", "inspectionitem",
							"hide_code_title", "icon_res_name", "staticfields",
							"extrafields", "creationdate", "title_labelvalues").where()
					.eq("inspectionitem", inspectionItemId);
			list = queryBuilder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;

	}

	public Assessment getAssessment(UUID id) {
		if (id == null) {
			return null;
		}
		try {
			return getAssessmentDao().queryForId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Items with the given code, loaded with nine columns; an exception leaves the empty list.
	 */
	public List<InspectionItem> getInspectionItemsByCode(String code) {
		List<InspectionItem> list = new ArrayList<InspectionItem>();
		try {
			QueryBuilder<InspectionItem, UUID> queryBuilder = getInspectionItemDao().queryBuilder();

			queryBuilder.distinct()
					.selectColumns("id", "title", "code", "inspection_id",
							"icon_res_name", "staticfields", "extrafields",
							"mark_as_complete", "reinspection_necessary").where().eq("code", code);

			list = queryBuilder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Only holders that are also ISettable are saved, through saveSettable with refreshParent
	 * false; others are logged and give false.
	 */
	public boolean saveLabelValueHolder(ILabelValueHolder o) throws Exception {
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		try {
			if (o instanceof ISettable) {
				return saveSettable((ISettable) o, false);
			} else {
				getLogger().unhandledType("Save ILabelValueHolder", o);
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Like the other chunked deletes, but each attachment is logged before its chunk is deleted.
	 * Only the rows are removed here; no file is touched.
	 */
	public void deleteFileAttachments(final List<FileAttachment> attachments) throws Exception {
		final Dao<FileAttachment, UUID> dao = getFileAttachmentDao();
		TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				ArrayList<ArrayList<FileAttachment>> chunks = ListPartitioner.partition(attachments, DELETE_CHUNK);
				for (ArrayList<FileAttachment> list : chunks) {
					if (list != null && list.size() > 0) {
						for (FileAttachment i : list) {
							getLogger().info("Try delete " + i);
						}
						dao.delete(list);
					}
				}
				return null;
			}
		});
	}

	/**
	 * group is bound as a SelectArg parameter, so any text in it, quotes included, is matched
	 * literally.
	 */
	public boolean hasTextTemplateGroup(String group) {
		boolean exists = false;
		try {
			exists = getTextTemplateDao().queryBuilder().where().eq("group", new SelectArg(group)).countOf() > 0 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	/**
	 * Saves the contact row and its XML-created label values and attachments, then reloads the
	 * contact's inspection. The children are written whether the contact was created or updated.
	 * Returns true when createOrUpdate created or updated the row.
	 */
	public boolean saveContact(Contact o) throws Exception {
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			ArrayList<LabelValue> fromXmlCreatedLabelValues = new ArrayList<LabelValue>();
			fromXmlCreatedLabelValues.addAll(o.GetFromXmlCreatedLabelValues());
			ArrayList<FileAttachment> fromXmlCreatedFileAttachments = new ArrayList<FileAttachment>();
			fromXmlCreatedFileAttachments.addAll(o.GetFromXmlCreatedFileAttachments());

			Dao<Contact, UUID> dao = getContactDao();
			CreateOrUpdateStatus status = dao.createOrUpdate(o);
			dao.refresh(o);

			for (LabelValue lv : fromXmlCreatedLabelValues) {
				saveLabelValue(lv);
			}

			for (FileAttachment file : fromXmlCreatedFileAttachments) {
				saveFileAttachment(file);
			}

			if (AppSettings.getInstance().isLoggingEnabled()) {
				getLogger().info("Saved Contact " + o);
			}

			// refreshInspection returns at once for a null inspection, so a contact without one is
			// saved without error.
			refreshInspection(o.GetInspection());
			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Reloads the contact, then its inspection; the inspection step is skipped when it is null.
	 * Failures are only printed.
	 */
	public void refreshContact(Contact o) {
		try {
			getContactDao().refresh(o);
			if (AppSettings.getInstance().isLoggingEnabled()) {
				getLogger().info("Refreshed " + o);
			}
			refreshInspection(o.GetInspection());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After the write, refreshTextTemplate reloads the object and, with logging on, logs a copy
	 * read again by id.
	 */
	public boolean saveTextTemplate(TextTemplate o) throws Exception {
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			Dao<TextTemplate, UUID> dao = getTextTemplateDao();
			CreateOrUpdateStatus status = dao.createOrUpdate(o);

			refreshTextTemplate(o);
			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Reloads the item. With refreshParent it also reloads the item's inspection, the top of every
	 * refresh chain here.
	 */
	public void refreshInspectionItem(InspectionItem inspectionItem, boolean refreshParent) {
		try {
			getInspectionItemDao().refresh(inspectionItem);

			if (refreshParent) {
				refreshInspection(inspectionItem.GetInspection());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps an object to the DAO for its runtime type by instanceof tests in the order listed, and
	 * the first match wins. An unhandled type is logged and null returned; saveColumn,
	 * saveColumnById and getColumnValue then hit an exception inside their try and handle it
	 * there.
	 */
	public Dao getDaoFor(ISettable o) {
		try {
			if (o instanceof Inspection) {
				return getInspectionDao();
			} else if (o instanceof InspectionItem) {
				return getInspectionItemDao();
			} else if (o instanceof InspectionList) {
				return getInspectionListDao();
			} else if (o instanceof Contact) {
				return getContactDao();
			} else if (o instanceof InspectionSection) {
				return getInspectionSectionDao();
			} else if (o instanceof InspectionPoint) {
				return getInspectionPointDao();
			} else if (o instanceof LabelValue) {
				return getLabelValueDao();
			} else if (o instanceof TextTemplate) {
				return getTextTemplateDao();
			} else if (o instanceof FileAttachment) {
				return getFileAttachmentDao();
			} else if (o instanceof FileMapping) {
				return getFileMappingDao();
			} else if (o instanceof TimeLog) {
				return getTimeLogDao();
			} else if (o instanceof Assessment) {
				return getAssessmentDao();
			} else if (o instanceof AssessmentList) {
				return getAssessmentListDao();
			} else {
				getLogger().unhandledType("GetDao", o);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * deleteById returns the number of rows removed, and only exactly one counts as success, so a
	 * missing id gives false.
	 */
	public boolean deleteLabelValueById(UUID labelvalueId) {
		if (labelvalueId == null) {
			getLogger().error("DeleteLabelValue - Object is NULL!");
			return false;
		}
		boolean res = false;
		try {
			int deleteById = getLabelValueDao().deleteById(labelvalueId);
			res = deleteById == 1 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Writes the list and, when the row is new, its XML-created label values, attachments and
	 * sections; unlike saveInspectionItem, an update saves none of these children. The pending
	 * collections are copied before createOrUpdate and refresh reload the list.
	 */
	public boolean saveInspectionList(InspectionList o, boolean refreshParent) throws Exception {
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("Save InspectionList " + o);
		}
		boolean res = false;
		try {
			ArrayList<LabelValue> fromXmlCreatedLabelValues = new ArrayList<LabelValue>();
			fromXmlCreatedLabelValues.addAll(o.GetFromXmlCreatedLabelValues());
			ArrayList<FileAttachment> fromXmlCreatedFileAttachments = new ArrayList<FileAttachment>();
			fromXmlCreatedFileAttachments.addAll(o.GetFromXmlCreatedFileAttachments());
			ArrayList<InspectionSection> newSections = new ArrayList<InspectionSection>();
			newSections.addAll(o.GetInspectionSections());

			Dao<InspectionList, UUID> dao = getInspectionListDao();
			CreateOrUpdateStatus status = dao.createOrUpdate(o);
			dao.refresh(o);

			if (status.isCreated()) {
				for (LabelValue lv : fromXmlCreatedLabelValues) {
					saveLabelValue(lv);
				}
				for (FileAttachment file : fromXmlCreatedFileAttachments) {
					saveFileAttachment(file);
				}
			}

			// With refreshParent, the list is reloaded and the refresh climbs to its item and that
			// item's inspection.
			if (refreshParent) {
				refreshInspectionList(o, refreshParent);
			}

			// A new list is refreshed once more. Each section is then linked to it and saved with
			// refreshRelated true, which for a new section also saves its points.
			if (status.isCreated()) {
				refreshInspectionList(o, false);
				for (InspectionSection i : newSections) {
					i.SetParent(o);
					saveInspectionSection(i, true);
				}
			}
			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Same column update as saveColumn, but the row is chosen by itemId while the value still
	 * comes from setable, so one object's value can be written into another row of the same table.
	 */
	public boolean saveColumnById(ISettable setable, String column, UUID itemId) throws Exception {
		if (AppSettings.getInstance().isLoggingEnabled()) {
			getLogger().info("Save column " + column + " with value " + setable.Get(column) + " For: " + setable);
		}
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			ISettable o = setable;
			Dao dao = getDaoFor(o);

			UpdateBuilder<ISettable, UUID> updateBuilder = dao.updateBuilder();
			updateBuilder.where().eq("id", itemId);

			SelectArg selectArg = new SelectArg(o.Get(column));
			updateBuilder.updateColumnValue(column, selectArg);

			int i = updateBuilder.update();
			if (i > 0) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	public void refreshTextTemplate(TextTemplate textTemplate) {
		try {
			getTextTemplateDao().refresh(textTemplate);
			// queryForId reads the row again only for the log line; the result is neither returned
			// nor copied into textTemplate.
			TextTemplate tt = getTextTemplateDao().queryForId(textTemplate.GetId());
			if (AppSettings.getInstance().isLoggingEnabled()) {
				getLogger().info("Refreshed " + tt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * WARNING - Do NOT save these objects or the binary fields will be messed up!
	 */
	public List<InspectionItem> getInspectionItemsForInspection(Inspection inspection) {
		List<InspectionItem> res = null;
		try {
			Dao<InspectionItem, UUID> dao = getInspectionItemDao();
			// The cache is off during the partial query and restored afterwards; if the query
			// throws, it stays off.
			boolean hadObjectCache = dao.getObjectCache() != null;
			dao.setObjectCache(false);
			QueryBuilder<InspectionItem, UUID> q = dao.queryBuilder();
			q.distinct();
			// The item's static XML properties minus comment, inspector, sign and sign_photo, plus
			// the two field columns. inspection_id is added only when filtering by an inspection.
			ArrayList<String> fields = InspectionItem.GetStaticXmlProperties();
			fields.remove("comment");
			fields.remove("inspector");
			fields.remove("sign");
			fields.remove("sign_photo");
			fields.add("extrafields");
			fields.add("staticfields");
			// With a null inspection no where clause is added, so every item in the table is
			// loaded.
			if (inspection != null) {
				fields.add("inspection_id");
			}
			QueryBuilder<InspectionItem, UUID> selectedColumns = q.selectColumns(fields);
			if (inspection != null) {
				selectedColumns.where().eq("inspection_id", inspection.GetId());
			}
			res = selectedColumns.query();
			dao.setObjectCache(hadObjectCache);
		} catch (Exception e) {
			e.printStackTrace();
			res = new ArrayList<InspectionItem>();
		}
		return res;
	}

	public boolean saveFileAttachment(FileAttachment o) throws Exception {
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			Dao<FileAttachment, UUID> dao = getFileAttachmentDao();
			CreateOrUpdateStatus status = dao.createOrUpdate(o);
			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Writes the point without refreshing it. With refreshParent, it reloads the point and its
	 * section afterwards. No child objects are saved.
	 */
	public boolean saveInspectionPoint(InspectionPoint o, boolean refreshParent) throws Exception {
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			Dao<InspectionPoint, UUID> dao = getInspectionPointDao();
			CreateOrUpdateStatus status = dao.createOrUpdate(o);

			if (refreshParent) {
				refreshInspectionPoint(o, true);
			}

			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * WARNING - Do not save these objects or the binary fields will be messed up!
	 */
	public List<InspectionList> getInspectionListsForItem(InspectionItem o) {
		// With a null item no filter is added, and every list is loaded with these columns. The
		// cache is switched off and restored as in getInspectionListCopies.
		List<InspectionList> res = null;
		try {
			Dao<InspectionList, UUID> dao = getInspectionListDao();
			boolean hadObjectCache = dao.getObjectCache() != null;
			dao.setObjectCache(false);
			QueryBuilder<InspectionList, UUID> q = dao.queryBuilder();
			q.distinct();
			ArrayList<String> fields = new ArrayList<String>();
			fields.add("id");
			fields.add("title");
			fields.add("code");
			fields.add("id_template");
			fields.add("is_user_template");
			fields.add("is_template");
			fields.add("most_dangerous_assessment");
			fields.add("count_dangerous_assessments");
			fields.add("creationdate");
			fields.add("extrafields");
			fields.add("staticfields");
			if (o != null) {
				fields.add("inspectionitem");
			}

			QueryBuilder<InspectionList, UUID> selectedColumns = q.selectColumns(fields);
			if (o != null) {
				selectedColumns.where().eq("inspectionitem", o.GetId());
			}

			res = selectedColumns.query();
			dao.setObjectCache(hadObjectCache);
		} catch (Exception e) {
			e.printStackTrace();
			res = new ArrayList<InspectionList>();
		}
		return res;
	}

	/**
	 * Loads ten columns of the items under one inspection, sorted ascending when a column is
	 * given. deleteInspection calls this with no sort to check that no items remain.
	 */
	public List<InspectionItem> getInspectionItemsByInspection(UUID inspectionId, String sortColumn) {
		List<InspectionItem> list = new ArrayList<InspectionItem>();
		try {
			QueryBuilder<InspectionItem, UUID> queryBuilder = getInspectionItemDao().queryBuilder();
			if (!StringUtils.isEmpty(sortColumn)) {
				queryBuilder.orderBy(sortColumn, true);
			}
			queryBuilder.distinct()
					.selectColumns("id", "title", "code", "inspection_id",
							"icon_res_name", "staticfields", "extrafields",
							"mark_as_complete", "reinspection_necessary", "report_date").where()
					.eq("inspection_id", inspectionId);
			list = queryBuilder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public void deleteContacts(final List<Contact> contacts) throws Exception {
		final Dao<Contact, UUID> dao = getContactDao();
		TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				ArrayList<ArrayList<Contact>> chunks = ListPartitioner.partition(contacts, DELETE_CHUNK);
				for (ArrayList<Contact> list : chunks) {
					if (list != null && list.size() > 0) {
						dao.delete(list);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Deletes an inspection and everything under it, returning each file it removed. Order: the
	 * inspection's files, the customer, the time logs, the contractor, each item with its lists,
	 * sections and points, then the inspection row. A cancel check between steps returns the files
	 * gathered so far; steps already done are not undone.
	 */
	public ArrayList<File> deleteInspection(final Inspection inspection, boolean deleteParent, ProgressListener progressListener, String statusText,
			int from, int by) throws Exception {
		if (inspection == null) {
			getLogger().error("DeleteInspection - Object is NULL!");
			return new ArrayList<File>();
		}
		UUID id = inspection.GetId();
		ArrayList<File> result = new ArrayList<File>();

		// Files that no longer exist are skipped by the delete but still go into the path array
		// and the returned list.
		ArrayList<File> filesLinkedToContainer = FileStorage.getInspectionFiles(inspection);
		for (File file : filesLinkedToContainer) {
			if (file.exists()) {
				file.delete();
			}
		}
		String[] filePaths = new String[filesLinkedToContainer.size()];
		int i = 0;
		for (File file : filesLinkedToContainer) {
			filePaths[i] = file.getPath();
			i++;
		}
		AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), filePaths);
		AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), filePaths);
		result.addAll(filesLinkedToContainer);

		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}
		// deleteContact returns an empty list for a null customer, so an inspection without one
		// passes through.
		ArrayList<File> customer = deleteContact(inspection.GetCustomer(), progressListener);
		result.addAll(customer);

		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}
		// Each time log is deleted by id, and the results are not checked.
		ArrayList<TimeLog> timeLogs = inspection.GetTimeLogs();
		for (TimeLog timeLog : timeLogs) {
			deleteTimeLog(timeLog);
		}

		ArrayList<File> contractor = deleteContact(inspection.GetContractor(), progressListener);
		result.addAll(contractor);
		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}

		int inspectionitems = inspection.GetCountInspectionItems();
		// index starts at 1, so the first item's message reads 1/n and its progress share starts
		// at from.
		int index = 1;
		ArrayList<InspectionItem> items = inspection.GetInspectionItems();
		for (InspectionItem item : items) {
			if (CancelCheck.isCancelled(progressListener)) {
				return result;
			}
			// The message is the resource string followed by index/count, such as 2/4, placed
			// below statusText when one is given.
			String textForProgress = ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefobjekt) + " " + index + "/" + inspectionitems;
			if (statusText != null) {
				textForProgress = statusText + "\n" + textForProgress;
			}
			if (progressListener != null) {
				progressListener.setMessage(textForProgress);
			}
			if (progressListener != null) {
				// Progress is reported before the item is deleted. With from=0, by=100 and 4
				// items, item 1 reports 0 and item 2 reports 25.
				int progress = (index - 1) * by;
				getLogger().info("=========== DELETE INSPECTIONITEM: " + from + " - " + index + " - " + by + " - " + inspectionitems + " - "
						+ progress / inspectionitems);
				progressListener.setProgress((int) ((float) progress / inspectionitems) + from);
			}
			// Each item gets its own sub-range for its lists. With from=0, by=100 and 4 items,
			// item 2 gets newFrom=25 and newBy=25.
			int newFrom = from + (int) ((index - 1) * by / (float) inspectionitems);
			// Integer truncation applies: with by=100 and 3 items, newBy is 33 and item 3 gets
			// newFrom 66, so the sub-ranges end at 99.
			int newBy = (int) (by / (float) inspectionitems);
			ArrayList<File> deletedItem = deleteInspectionItem(item, deleteParent, progressListener, textForProgress, newFrom, newBy);
			result.addAll(deletedItem);
			if (CancelCheck.isCancelled(progressListener)) {
				return result;
			}
			index++;
		}
		// The row is deleted only after the item loop has finished without a cancel.
		getInspectionDao().deleteById(inspection.GetId());

		// Re-reads the items for the deleted id; any item left behind makes this throw after the
		// inspection row is already gone.
		int countInspectionItems = getInspectionItemsByInspection(id, null).size();
		getLogger().info("InspectionItems still in db!? Count: " + countInspectionItems);
		if (countInspectionItems > 0) {
			throw new Exception("There are still inspection items for the deleted inspection in the database! This should never happen!");
		}
		return result;
	}

	/**
	 * Deletes an item's files, label values and lists, then the item row, returning the removed
	 * files. The parent inspection is saved before the lists are deleted, and the item is taken
	 * out of the inspection's collection at the end. As in deleteInspection, a cancel returns
	 * early and keeps what was already deleted.
	 */
	public ArrayList<File> deleteInspectionItem(final InspectionItem inspectionItem, boolean deleteParent, ProgressListener progressListener,
			String statusText, int from, int by) throws Exception {
		if (inspectionItem == null) {
			getLogger().error("DeleteInspectionItem - Object is NULL!");
			return new ArrayList<File>();
		}
		ArrayList<File> result = new ArrayList<File>();

		// Two file sets are removed: those FileStorage ties to the item, then those
		// AttachmentFiles lists for it. Each set is deleted, then its paths are scanned and
		// reported as removed.
		ArrayList<File> filesLinkedToContainer = FileStorage.getInspectionItemFiles(inspectionItem);
		for (File file : filesLinkedToContainer) {
			if (file.exists()) {
				file.delete();
			}
		}
		String[] filePaths = new String[filesLinkedToContainer.size()];
		int i0 = 0;
		for (File file : filesLinkedToContainer) {
			filePaths[i0] = file.getPath();
			i0++;
		}
		AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), filePaths);
		AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), filePaths);
		result.addAll(filesLinkedToContainer);

		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}
		ArrayList<File> filesLinkedToLessContainer = AttachmentFiles.getAttachmentFiles(inspectionItem);
		for (File file : filesLinkedToLessContainer) {
			if (file.exists()) {
				file.delete();
			}
		}
		String[] lessContainerFilePaths = new String[filesLinkedToLessContainer.size()];
		int i1 = 0;
		for (File file : filesLinkedToLessContainer) {
			lessContainerFilePaths[i1] = file.getPath();
			i1++;
		}
		AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), lessContainerFilePaths);
		AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), lessContainerFilePaths);
		result.addAll(filesLinkedToLessContainer);

		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}
		// The parent inspection is saved here, before any label value or list of the item is
		// deleted.
		saveInspection(inspectionItem.GetInspection());

		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}

		// A copy of the ids is walked. Each label value is deleted by id, and a missing one just
		// returns false.
		ArrayList<UUID> labelIds = new ArrayList<UUID>(inspectionItem.GetStaticAndExtraFields());
		for (UUID labelId : labelIds) {
			deleteLabelValueById(labelId);
		}

		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}

		// Sub-range per list: with from=25, by=25 and 2 lists, list 1 gets newFrom 25 and newBy
		// 12, and list 2 gets 37 and 12. After each list, progress is set to 37 and then 50.
		int inspectionLists = inspectionItem.GetInspectionLists().size();
		int idx = 0;

		// The loop walks a copy, so changes to the item's own list during the deletes don't
		// disturb the iteration.
		ArrayList<InspectionList> inspectionlists = new ArrayList<InspectionList>(inspectionItem.GetInspectionLists());
		for (InspectionList i : inspectionlists) {
			String textForProgress = ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefliste) + " " + idx + "/" + inspectionLists;
			if (statusText != null) {
				textForProgress = statusText + "\n" + textForProgress;
			}
			if (progressListener != null) {
				progressListener.setMessage(textForProgress);

				if (CancelCheck.isCancelled(progressListener)) {
					return result;
				}
			}
			int newFrom = from + (int) (idx * by / (float) inspectionLists);
			int newBy = (int) ((float) by / inspectionLists);
			ArrayList<File> deletedItem = deleteInspectionList(i, deleteParent, progressListener, newFrom, newBy);
			result.addAll(deletedItem);
			idx++;
			if (progressListener != null) {
				progressListener.setProgress(from + (int) (idx * by / (float) inspectionLists));
			}
		}

		Dao<InspectionItem, UUID> itemDao = getInspectionItemDao();

		// DeleteInspectionItem takes the item out of its inspection object. A false result is only
		// logged, and the row is deleted regardless.
		boolean res = inspectionItem.GetInspection().DeleteInspectionItem(inspectionItem);

		if (!res) {
			getLogger().warn("Didnt successfully delete pruefobjekt from pruefung!", inspectionItem);
		}

		itemDao.deleteById(inspectionItem.GetId());
		return result;
	}

	/**
	 * Null is logged and returns false. Returns true when deleteById removed at least one row.
	 */
	public boolean deleteTimeLog(TimeLog timeLog) throws Exception {
		if (timeLog == null) {
			getLogger().error("DeleteTimeLog - Object is NULL!");
			return false;
		}
		boolean res = false;
		Dao<TimeLog, UUID> dao = getTimeLogDao();
		int i = dao.deleteById(timeLog.GetId());
		if (i > 0) {
			res = true;
		}
		return res;
	}

	/**
	 * Delegates to deleteFileAttachmentById, which removes only the row.
	 */
	public boolean deleteFileAttachment(FileAttachment fileattachment) throws Exception {
		if (fileattachment == null) {
			getLogger().error("DeleteFileAttachment - Object is NULL!");
			return false;
		}
		return deleteFileAttachmentById(fileattachment.GetId());
	}

	public boolean deleteFileAttachmentById(UUID fileattachmentId) throws Exception {
		if (fileattachmentId == null) {
			getLogger().error("DeleteFileAttachment - Object is NULL!");
			return false;
		}
		boolean res = false;
		Dao<FileAttachment, UUID> dao = getFileAttachmentDao();
		int j = dao.deleteById(fileattachmentId);
		if (j > 0) {
			res = true;
		}
		return res;
	}

	/**
	 * Deletes the contact's extra-field label values, its attachment files and its row, returning
	 * the files. Here the row is deleted before the file paths are scanned and reported, the
	 * opposite order to the other deletes.
	 */
	public ArrayList<File> deleteContact(Contact contact, ProgressListener progressListener) throws Exception {
		if (contact == null) {
			getLogger().error("DeleteContact - Object is NULL!");
			return new ArrayList<File>();
		}
		ArrayList<UUID> labelValueIds = contact.GetExtraFieldIds();
		for (UUID labelValueId : labelValueIds) {
			deleteLabelValueById(labelValueId);
		}
		ArrayList<File> result = new ArrayList<File>();
		ArrayList<File> filesLinkedToLessContainer = AttachmentFiles.getAttachmentFiles(contact);
		for (File file : filesLinkedToLessContainer) {
			if (file.exists()) {
				file.delete();
			}
		}
		String[] lessContainerFilePaths = new String[filesLinkedToLessContainer.size()];
		int i1 = 0;
		for (File file : filesLinkedToLessContainer) {
			lessContainerFilePaths[i1] = file.getPath();
			i1++;
		}
		Dao<Contact, UUID> dao = getContactDao();
		dao.deleteById(contact.GetId());
		AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), lessContainerFilePaths);
		AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), lessContainerFilePaths);
		result.addAll(filesLinkedToLessContainer);
		return result;
	}

	/**
	 * Deletes by the object's id; returns true only when exactly one row was removed.
	 */
	public boolean deleteLabelValue(LabelValue o) {
		if (o == null) {
			getLogger().error("DeleteKontaktLabelValue - Object is NULL!");
			return false;
		}
		boolean res = false;
		try {
			Dao<LabelValue, UUID> dao = getLabelValueDao();
			int k = dao.deleteById(o.GetId());
			if (k == 1) {
				res = true;
			}
			getLogger().error("DeleteLabelValue - " + res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Deletes the list's label values, its sections with their points and, for non-templates, its
	 * attachment files, then the list row. The sections share the first half of the progress
	 * range, after which progress jumps to from+by.
	 */
	public ArrayList<File> deleteInspectionList(InspectionList inspectionList, boolean deleteParent, ProgressListener progressListener, int from, int by)
			throws Exception {
		ArrayList<File> result = new ArrayList<File>();

		ArrayList<UUID> labelIds = new ArrayList<UUID>(inspectionList.GetStaticAndExtraFields());
		for (UUID labelId : labelIds) {
			deleteLabelValueById(labelId);
		}
		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}
		int sections = inspectionList.GetInspectionSections().size();
		int idx = 0;
		// the sections take the first half of the progress range
		float totalCountIsAll = (float) by / 2;
		
		ArrayList<InspectionSection> inspectionsections = new ArrayList<InspectionSection>(inspectionList.GetInspectionSections());
		for (InspectionSection i : inspectionsections) {
			idx++;
			ArrayList<File> deleteInspectionSection = deleteInspectionSection(i, deleteParent, progressListener);
			result.addAll(deleteInspectionSection);
			// With from=10, by=20 and 4 sections, totalCountIsAll is 10 and section 2 sets
			// (int)(2*10/4)+10 = 15. A by of 0 skips the update.
			if (progressListener != null && by > 0) {
				progressListener.setProgress((int) (idx * totalCountIsAll / sections) + from);
			}
		}
		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}

		// Template lists keep their attachment files; only non-template lists lose them.
		if (!inspectionList.IsTemplate()) {
			ArrayList<File> filesLinkedToLessContainer = AttachmentFiles.getAttachmentFiles(inspectionList);
			for (File file : filesLinkedToLessContainer) {
				if (file.exists()) {
					file.delete();
				}
			}
			String[] lessContainerFilePaths = new String[filesLinkedToLessContainer.size()];
			int i1 = 0;
			for (File file : filesLinkedToLessContainer) {
				lessContainerFilePaths[i1] = file.getPath();
				i1++;
			}
			AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), lessContainerFilePaths);
			AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), lessContainerFilePaths);
			result.addAll(filesLinkedToLessContainer);
		}
		if (progressListener != null && by > 0) {
			progressListener.setProgress(from + by);
		}
		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}
		Dao<InspectionList, UUID> dao = getInspectionListDao();
		dao.deleteById(inspectionList.GetId());
		return result;
	}

	/**
	 * Reloads the list. With refreshParent and a parent item, it refreshes that item with its
	 * parent flag set, so the chain reaches the inspection.
	 */
	public void refreshInspectionList(InspectionList o, boolean refreshParent) {
		try {
			getInspectionListDao().refresh(o);
			if (refreshParent && o.GetParent() != null) {
				getLogger().info("RefreshInspectionItem from RefreshInspectionList");
				refreshInspectionItem(o.GetParent(), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads only the section; no parent is refreshed.
	 */
	public void refreshInspectionSection(InspectionSection o) {
		try {
			getInspectionSectionDao().refresh(o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one column from the stored row, not from the passed object: queryForFirst loads the
	 * row by id and Get(column) is cast to UUID. A missing row, a non-UUID value or an unhandled
	 * type each end in a printed exception and null.
	 */
	public UUID getColumnValue(ISettable setable, String column) {
		UUID result = null;
		Dao dao = getDaoFor(setable);

		try {
			ISettable settable = (ISettable) dao.queryForFirst(dao.queryBuilder().where().idEq(setable.GetId()).prepare());
			Object object = settable.Get(column);
			result = (UUID) object;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reloads the point; with refreshParent and a section present, it reloads that section too.
	 */
	public void refreshInspectionPoint(InspectionPoint o, boolean refreshParent) {
		try {
			getInspectionPointDao().refresh(o);
			if (refreshParent && o.GetInspectionSection() != null) {
				refreshInspectionSection(o.GetInspectionSection());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the section. When it is new, its pending points are linked and saved with
	 * refreshRelated as their refreshParent. With refreshRelated the section is reloaded once more
	 * at the end. The point list is copied before the write and refresh.
	 */
	public boolean saveInspectionSection(InspectionSection o, boolean refreshRelated) throws Exception {
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			ArrayList<InspectionPoint> newPoints = new ArrayList<InspectionPoint>();
			newPoints.addAll(o.GetInspectionPoints());

			Dao<InspectionSection, UUID> dao = getInspectionSectionDao();
			CreateOrUpdateStatus status = dao.createOrUpdate(o);
			dao.refresh(o);

			if (status.isCreated()) {
				for (InspectionPoint i : newPoints) {
					i.SetParent(o);
					saveInspectionPoint(i, refreshRelated);
				}
			}

			if (refreshRelated) {
				refreshInspectionSection(o);
			}
			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	public boolean saveFileMapping(FileMapping o) throws Exception {
		boolean onlyLogErrors = ChecklistActivity.getAppContext().getErrorHandler().isSilentErrors();
		boolean res = false;
		try {
			Dao<FileMapping, UUID> dao = getFileMappingDao();
			CreateOrUpdateStatus status = dao.createOrUpdate(o);

			if (status.isCreated() || status.isUpdated()) {
				res = true;
			}
		} catch (Exception e) {
			if (!onlyLogErrors) {
				throw e;
			} else {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * The section is refreshed first, so the points walked below come from the reloaded object.
	 * After them the row is deleted, and with refreshParent the owning list and its parents are
	 * reloaded.
	 */
	public ArrayList<File> deleteInspectionSection(InspectionSection inspectionSection, boolean refreshParent, ProgressListener progressListener)
			throws Exception {
		ArrayList<File> result = new ArrayList<File>();
		Dao<InspectionSection, UUID> dao = getInspectionSectionDao();
		dao.refresh(inspectionSection);
		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}
		ArrayList<InspectionPoint> points = inspectionSection.GetInspectionPoints();
		for (InspectionPoint p : points) {
			ArrayList<File> deleteInspectionPoint = deleteInspectionPoint(p, refreshParent, progressListener);
			result.addAll(deleteInspectionPoint);
			if (CancelCheck.isCancelled(progressListener)) {
				return result;
			}
		}
		dao.deleteById(inspectionSection.GetId());

		if (refreshParent) {
			refreshInspectionList(inspectionSection.GetInspectionList(), refreshParent);
		}

		return result;
	}

	/**
	 * Reads the point's section and that section's list to decide on files: attachment files are
	 * deleted only when the list is not a template. The row is deleted after the cancel check.
	 */
	public ArrayList<File> deleteInspectionPoint(InspectionPoint inspectionPoint, boolean refreshParent, ProgressListener progressListener)
			throws Exception {
		ArrayList<File> result = new ArrayList<File>();

		if (!inspectionPoint.GetInspectionSection().GetInspectionList().IsTemplate()) {
			ArrayList<File> filesLinkedToLessContainer = AttachmentFiles.getAttachmentFiles(inspectionPoint);
			for (File file : filesLinkedToLessContainer) {
				if (file.exists()) {
					file.delete();
				}
			}
			String[] lessContainerFilePaths = new String[filesLinkedToLessContainer.size()];
			int i1 = 0;
			for (File file : filesLinkedToLessContainer) {
				lessContainerFilePaths[i1] = file.getPath();
				i1++;
			}
			AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), lessContainerFilePaths);
			AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), lessContainerFilePaths);
			result.addAll(filesLinkedToLessContainer);
		}

		if (CancelCheck.isCancelled(progressListener)) {
			return result;
		}

		Dao<InspectionPoint, UUID> dao = getInspectionPointDao();
		dao.deleteById(inspectionPoint.GetId());

		return result;
	}

	public boolean deleteTextTemplate(TextTemplate textTemplate) throws Exception {
		Dao<TextTemplate, UUID> dao = getTextTemplateDao();
		dao.deleteById(textTemplate.GetId());
		return true;
	}

	/**
	 * Dispatches with no progress listener. Points and sections go to their delete methods; any
	 * other type is logged and an empty list returned.
	 */
	public ArrayList<File> deleteIOrdableItem(IOrdableItem ordableItem, boolean refreshParent) throws Exception {
		if (ordableItem instanceof InspectionPoint) {
			return deleteInspectionPoint((InspectionPoint) ordableItem, refreshParent, null);
		} else if (ordableItem instanceof InspectionSection) {
			return deleteInspectionSection((InspectionSection) ordableItem, refreshParent, null);
		} else {
			getLogger().unhandledType("Delete IOrdableItem", ordableItem);
			return new ArrayList<File>();
		}
	}

}
