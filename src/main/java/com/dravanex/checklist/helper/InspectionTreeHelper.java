/*
 * Builds and refreshes a navigation tree of inspections, their items and those items' lists in a
 * RecyclerView owned by a checklist activity. showTree runs a background filter that collects flat
 * TreeNodeItem rows and restores which nodes were open. A callback then hands those rows to an
 * ExpansionTracker adapter, or updates the existing adapter, and selects or focuses the current
 * row. The add, delete and show entry points all go through showTree, and only when
 * AppSettings.treeVisible is set. Static caches keyed by UUID hold inspections, items per
 * inspection and lists per item across helper instances; updateCache and clearCaches maintain
 * them.
 */
package com.dravanex.checklist.helper;

import app.checklist.core.settings.AppSettings;
import com.dravanex.checklist.helper.tasks.DeviceFlags;
import android.content.res.Configuration;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;
import app.adapter.ExpansionTracker;
import app.export.dialog.SelectableItem;
import app.items.Assignee;
import app.common.ui.tree.nodes.TreeNodeItem;

import com.dravanex.checklist.activities.ContactActivity;
import com.dravanex.checklist.activities.InspectionItem_Activity;
import com.dravanex.checklist.activities.InspectionList_Activity;
import com.dravanex.checklist.activities.InspectionPoint_Activity;
import com.dravanex.checklist.activities.Inspection_Activity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.DbObject;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.LabelValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import com.dravanex.checklist.helper.tasks.TreeCallback;
public class InspectionTreeHelper
{
	/**
	 * Shared by every instance; null until updateCache first loads it, and reset to null by
	 * clearCaches.
	 */
	private static LinkedHashMap<UUID, Inspection> inspectionCache = null;

	//cached items per inspection id
	private static LinkedHashMap<UUID, ArrayList<InspectionItem>> itemCache = null;

	//cached lists per item id
	private static LinkedHashMap<UUID, ArrayList<InspectionList>> listCache = null;

	/**
	 * Created lazily by getLogger, so use the getter rather than the field.
	 */
	private Logger logger = null;

	/**
	 * Null until the first successful showTree result; onItemChanged and the incremental update
	 * path rely on that.
	 */
	private ExpansionTracker treeAdapter = null;
	/**
	 * When true, results are shown only while the device is in landscape orientation.
	 */
	private boolean landscapeOnly        = false;

	private ChecklistActivity activity;
	private RecyclerView recyclerView;

	/**
	 * Drops all three static caches at once, so the next updateCache reloads inspections from the
	 * database.
	 */
	public static void clearCaches()
	{
		InspectionTreeHelper.inspectionCache = null;
		InspectionTreeHelper.itemCache       = null;
		InspectionTreeHelper.listCache       = null;
	}//end public static void clearCaches()

	/**
	 * Creates the logger on first use, tagged with this class's simple name.
	 */
	public Logger getLogger()
	{
		if (this.logger == null)
		{
			this.logger = new Logger(InspectionTreeHelper.class.getSimpleName());
		}//end if
		return logger;
	}//end public Logger getLogger()

	/**
	 * Only configures the RecyclerView; no adapter is attached until showTree produces a result.
	 */
	public InspectionTreeHelper(ChecklistActivity p_activity, RecyclerView p_recyclerView, boolean p_landscapeOnly)
	{
		super();
		this.activity      = p_activity;
		this.recyclerView  = p_recyclerView;
		this.landscapeOnly = p_landscapeOnly;

		this.getLogger()
		    .info("Init RecyclerView!");

		// Without an item animator or size changes, row updates redraw at once, and the fixed-size
		// hint lets the view skip a relayout when the adapter changes.
		this.recyclerView.setItemAnimator(null);
		this.recyclerView.setHasFixedSize(true);
		LinearLayoutManager layout = new LinearLayoutManager(this.activity);
		layout.setAutoMeasureEnabled(true);
		this.recyclerView.setLayoutManager(layout);
	}//end public InspectionTreeHelper(ChecklistActivity p_activity, RecyclerView p_recyclerView, boolean p_landscapeOnly)

	/**
	 * Refreshes one row in place after its model changes, without rebuilding the tree. Does
	 * nothing until the tree has been shown once.
	 */
	public void onItemChanged(final SelectableItem where)
	{
		if (this.treeAdapter == null)
		{
			return;
		}//end if

		// The id is resolved to both an adapter position and a node, so the stored node data and
		// the redrawn row stay in step.
		UUID    changedId    = where.GetId();
		int     position     = this.treeAdapter.getPositionOfId(changedId);
		Assignee changedNode = this.treeAdapter.getNode(changedId);
		// Only TreeNodeItem nodes hold a model that can be updated; other nodes are still redrawn
		// through notifyItemChanged.
		if (changedNode instanceof TreeNodeItem)
		{
			((TreeNodeItem) changedNode).update(where);
		}//end if
		this.treeAdapter.notifyItemChanged(position);
	}//end public void onItemChanged(final SelectableItem where)

	/**
	 * Keeps the static inspection cache in step with database changes. A null flag only ensures
	 * the cache is loaded; true reloads the listed inspections, false removes them along with
	 * their cached items and lists. Whenever the flag is set, where must be non-null.
	 */
	public static void updateCache(final ArrayList<UUID> where     /*Modified Items*/,
								   final Boolean where_next/*Added/Removed Flag*/,
								   final ChecklistActivity activity)
	{
		HashMap<UUID, Inspection> updateSet = new HashMap<>();

		// Reuses the cache when it already has entries; an empty or null cache triggers a full
		// load below.
		if ((InspectionTreeHelper.inspectionCache != null) && (InspectionTreeHelper.inspectionCache.size() > 0))
		{
			updateSet.putAll(InspectionTreeHelper.inspectionCache);
		}//end if
		else
		{
			// Offline loads inspections without their large fields and online loads summaries, so
			// cached entries may be partial objects.
			boolean offline                   = AppSettings.offlineMode;
			ArrayList<Inspection> inspections = new ArrayList<>();
			if (offline)
			{
				inspections.addAll(activity.getDatabaseHelper().getInspectionsWithoutLargeFields());
			}//end if offline
			else
			{
				inspections.addAll(activity.getDatabaseHelper().getInspectionsSummary());
			}//end else not offline

			// The cache is filled before the change list is applied, so a later added or removed
			// id works against a complete set.
			InspectionTreeHelper.inspectionCache = new LinkedHashMap<UUID, Inspection>();

			for (Inspection set : inspections)
			{
				InspectionTreeHelper.inspectionCache.put(set.GetId(), set);
			}//end foreach

			updateSet.putAll(InspectionTreeHelper.inspectionCache);

		}//end else not in CACHE

		// With a null flag the method ends here, having only loaded the cache.
		if (where_next != null)
		{
			// An empty id list returns before the cache is replaced, leaving it unchanged.
			if (where.size() <= 0)
			{
				//nothing changed
				return;
			}//end if

			// Each added id is read fresh from the database and stored under its own id, so an id
			// that is already cached is overwritten rather than duplicated.
			if (where_next)
			{
				Inspection insp = null;
				for (final UUID item : where)
				{
					insp = activity.getDatabaseHelper().getInspection(item);
					updateSet.put(insp.GetId(), insp);
				}//end foreach
			}//end if
			else
			{
				//remove the deleted inspections together with their cached children
				for (final UUID item : where)
				{
					// Ids not in the cache are skipped, so deleting an unknown or already removed
					// id is harmless.
					if (updateSet.containsKey(item))
					{
						// Cascades the delete: for each item cached under the inspection, its list
						// entry is dropped, then the item entry itself.
						if ((InspectionTreeHelper.itemCache != null) && (InspectionTreeHelper.itemCache.containsKey(item)))
						{
							//remove sets
							for (InspectionItem sets : InspectionTreeHelper.itemCache.get(item))
							{
								if ((InspectionTreeHelper.listCache != null) && (InspectionTreeHelper.listCache.containsKey(sets.GetId())))
								{
									InspectionTreeHelper.listCache.remove(sets.GetId());
								}//end if
							}//end foreach
							InspectionTreeHelper.itemCache.remove(item);
						}//end if
						// Removed from the working set only; the cache field is replaced after the
						// loop.
						updateSet.remove(item);
					}//end if item set
				}//end foreach
			}//end else

			// The cache is replaced with a new map instead of edited in place, so readers of the
			// old map never see a half-applied update.
			InspectionTreeHelper.inspectionCache = new LinkedHashMap<UUID, Inspection>();
			InspectionTreeHelper.inspectionCache.putAll(updateSet);
		}//end if flag set
	}//end public static void updateCache(final ArrayList<UUID> where, final Boolean where_next, final ChecklistActivity activity)

	/**
	 * Rebuilds the tree with the deleted ids as where, so the callback can animate their removal.
	 * Exceptions are printed and swallowed, so a failed refresh never reaches the caller.
	 */
	public void onItemDeleted(final ArrayList<UUID> where)
	{
		this.getLogger()
		    .info("DeletedItem " + where);

		try
		{
			if (AppSettings.treeVisible)
			{
				this.showTree(where, false);
			}//end if
		}//end try
		catch (Exception ex)
		{
			ex.printStackTrace();
		}//end catch
	}//end public void onItemDeleted(final ArrayList<UUID> where)

	/**
	 * Same as onItemDeleted with the flag set to true, so the added rows are highlighted, animated
	 * in and selected.
	 */
	public void onItemAdded(final ArrayList<UUID> where)
	{
		this.getLogger()
		    .info("AddedItem " + where);

		try
		{
			if (AppSettings.treeVisible)
			{
				this.showTree(where, true);
			}//end if
		}//end try
		catch (Exception ex)
		{
			ex.printStackTrace();
		}//end catch
	}//end public void onItemAdded(final ArrayList<UUID> where)

	/**
	 * The where text is only logged; the tree is rebuilt with no highlight and no add or remove
	 * animation.
	 */
	public void show(final String where)
	{
		this.getLogger()
		    .info("Show from where: " + where);
		if (AppSettings.treeVisible)
		{
			this.showTree(null, null);
		}//end if inspection tree visible
	}//end public void show(final String where)

	/**
	 * Loads tree rows in a background task and applies them in a callback. where lists the ids to
	 * highlight, add or remove; where_next is true for added, false for removed and null for a
	 * plain refresh. The local lists are filled by the filter and read by the callback, so execute
	 * must finish before onResult runs.
	 */
	public void showTree(final ArrayList<UUID> where, final Boolean where_next)
	{
		final ArrayList<TreeNodeItem> jobs         = new ArrayList<>();
		final ArrayList<UUID>         opened_nodes = new ArrayList<>();
		// A one-element array lets the anonymous classes assign the selected node despite Java's
		// rule that captured locals be effectively final.
		final Assignee[]              selectedJob  = {null};

		//remember whether the data provider has to be closed again when done
		final boolean closeWhenDone = this.activity.getDatabaseHelper().isClosed();

		// Runs off the UI thread inside runTask. It returns false when the activity has no current
		// inspection or the task is cancelled, and true after collecting all rows.
		ListFilter listFilter = new ListFilter()
		{
			@Override
			public boolean execute(final ProgressListener task)
			{
				// The database is opened unconditionally; closeWhenDone, captured before the task,
				// decides whether it is closed again afterward.
				activity.getDatabaseHelper().open();
				HashMap<UUID, Inspection> map = new HashMap<>();
				final boolean offline         = AppSettings.offlineMode;

				// The root inspection comes from the activity type: directly for
				// Inspection_Activity, otherwise through the shown object's corresponding
				// inspection. Any other activity type leaves it null.
				DbObject start = null;
				if (activity instanceof Inspection_Activity)
				{
					start = ((Inspection_Activity) InspectionTreeHelper.this.activity).getInspection();
				}//end if
				else if (activity instanceof InspectionItem_Activity)
				{
					start = ((InspectionItem_Activity) InspectionTreeHelper.this.activity).getInspectionItem()
					                                                                       .TryGetCorrespondingInspection();
				}//end else if
				else if (activity instanceof InspectionList_Activity)
				{
					start = ((InspectionList_Activity) InspectionTreeHelper.this.activity).getCurrentInspectionList()
					                                                                       .TryGetCorrespondingInspection();
				}//end else if
				else if (activity instanceof InspectionPoint_Activity)
				{
					start = ((InspectionPoint_Activity) InspectionTreeHelper.this.activity).getInspectionPoint()
					                                                                          .TryGetCorrespondingInspection();
				}//end else if
				else if (activity instanceof ContactActivity)
				{
					start = ((ContactActivity) InspectionTreeHelper.this.activity).getContact()
					                                                              .TryGetCorrespondingInspection();
				}//end else if
				// No root means nothing to draw, so the task reports failure and no rows are
				// produced.
				if (start == null)
				{
					return false;
				}//end if
				// The map and list hold only this one inspection, so the top-level loop below runs
				// once.
				map.put(start.GetId(), (Inspection) start);

				ArrayList<Inspection> list = new ArrayList<>(map.values());

				if (CancelCheck.isCancelled(task))
				{
					return false;
				}//end if

				//Refresh Upwards
				AnalyticsScreen tmp2 = ((AnalyticsScreen) activity);
				// The activity must also be an AnalyticsScreen, or the cast above throws. Its
				// current model is used both to pick the selected row and to decide which
				// ancestors to open.
				SelectableItem tmp   = null;
				if (tmp2.getItemModel() != null)
				{
					tmp = tmp2.getItemModel();
				}//end if

				// An existing adapter keeps the user's open or closed state. Only on first display
				// are open nodes derived from the current model's ancestors.
				if (treeAdapter != null)
				{
					opened_nodes.addAll(treeAdapter.getOpenedNodes());
				}//end if
				else if (tmp != null)
				{
					// For a point, walks up the parent chain through the database helper, adding
					// each ancestor id from the list level to the inspection. Three ids are added,
					// so every level above the point starts expanded.
					if (tmp instanceof InspectionPoint)
					{
						UUID holder__ = activity.getDatabaseHelper()
						                        .getInspectionPoint(((InspectionPoint) tmp).GetId())
						                        .GetParentId();

						holder__ = activity.getDatabaseHelper()
						                   .getInspectionSectionParentId(holder__);
						opened_nodes.add(holder__);
						holder__ = activity.getDatabaseHelper()
						                   .getInspectionListParentId(holder__);
						opened_nodes.add(holder__);
						holder__ = activity.getDatabaseHelper()
						                   .getInspectionItemParentId(holder__);
						opened_nodes.add(holder__);
					}//end if
					else if (tmp instanceof InspectionList)
					{
						// A list opens its parent item and that item's inspection.
						UUID holder__ = activity.getDatabaseHelper()
						                        .getInspectionListParentId(((InspectionList) tmp).GetId());

						opened_nodes.add(holder__);
						holder__ = activity.getDatabaseHelper()
						                   .getInspectionItemParentId(holder__);
						opened_nodes.add(holder__);
					}//end else if
					else if (tmp instanceof InspectionItem)
					{
						// An item opens only its parent inspection.
						UUID holder__ = activity.getDatabaseHelper()
						                        .getInspectionItemParentId(((InspectionItem) tmp).GetId());

						opened_nodes.add(holder__);
					}//end else if
					else if (tmp instanceof Inspection)
					{
						//inspections are top level, nothing to open
					}//end else if
				}//end else if

				// Cancellation is checked between phases and per row, so a cancelled task stops
				// before building more nodes.
				if (CancelCheck.isCancelled(task))
				{
					return false;
				}//end if

				int topLevelCounter = list.size();

				Inspection toDo;
				TreeNodeItem jobToDo;

				for (int i = 0; i < topLevelCounter; i++)
				{
					if (CancelCheck.isCancelled(task))
					{
						return false;
					}//end if

					// A row is highlighted only when its id is in where and cleared otherwise, so
					// the flag always reflects the current call. The same rule applies to items
					// and lists below.
					toDo = list.get(i);
					if ((where != null) && (where.contains(toDo.GetId())))
					{
						toDo.SetHighlighted(true);
					}//end if
					else
					{
						toDo.SetHighlighted(false);
					}//end else

					// Rows are added in display order: each node is followed directly by its
					// expanded children, which gives the adapter a depth-first flat list.
					jobToDo = new TreeNodeItem(toDo);
					jobs.add(jobToDo);

					// Whichever row's id matches the activity's model becomes selectedJob; a later
					// match at a deeper level would replace an earlier one.
					if ((tmp != null) && (UuidUtils.areEqual(tmp.GetId(), toDo.GetId())))
					{
						selectedJob[0] = jobToDo;
					}//end if

					if (opened_nodes.size() > 0)
					{
						// Items are loaded under the inspection only when it is open and the
						// activity shows an item, list or point; Inspection_Activity and
						// ContactActivity always get the inspection row alone.
						if ((opened_nodes.contains(toDo.GetId())) && ((InspectionTreeHelper.this.activity instanceof InspectionItem_Activity) ||
																	  (InspectionTreeHelper.this.activity instanceof InspectionList_Activity) ||
																	  (InspectionTreeHelper.this.activity instanceof InspectionPoint_Activity)))
						{
							// Items are loaded and added only when itemCache has no non-empty
							// entry for this inspection; when it has one, no item rows are added
							// here.
							ArrayList<InspectionItem> subjobs = new ArrayList<>();
							//only load and show the items when they are not cached yet
							if ((itemCache == null) || (itemCache.keySet()
							                                     .size() <= 0) || (!itemCache.containsKey(toDo.GetId())) ||
								(itemCache.get(toDo.GetId())
								          .size() <= 0))
							{
								// Offline reads items from the inspection object itself; online
								// queries them by inspection id.
								if (offline)
								{
									subjobs.addAll(toDo.GetInspectionItems());
								}//end if offline
								else
								{
									subjobs.addAll(activity.getDatabaseHelper()
									                       .getInspectionItemsByInspection(toDo.GetId(), null));
								}//end else not offline

								// Orders items either by the configured sort code or by a key
								// sequence: code, each static or extra field value, then title.
								// Keys are compared position by position.
								Collections.sort(subjobs, new Comparator<InspectionItem>()
								{
									@Override
									public int compare(final InspectionItem o1, final InspectionItem o2)
									{
										// In code mode only the two sort codes are compared, with
										// case-sensitive compareTo.
										if (AppSettings.getInstance()
										             .sortItemsByCode())
										{
											String code_o1 = AppSettings.getInstance()
											                          .getItemSortCode(o1);
											String code_o2 = AppSettings.getInstance()
											                          .getItemSortCode(o2);
											return code_o1.compareTo(code_o2);
										}//end if

										ArrayList<String> a = new ArrayList<>();
										ArrayList<String> b = new ArrayList<>();

										// An empty code becomes ZZZZZZZ, which after case folding
										// ranks after values starting with letters a to y or with
										// digits. This pushes empty codes toward the end.
										if (StringUtils.isEmpty(o1.GetCode()))
										{
											a.add("ZZZZZZZ");
										}//end if
										else
										{
											a.add(o1.GetCode()
											        .toLowerCase());
										}//end else
										if (StringUtils.isEmpty(o2.GetCode()))
										{
											b.add("ZZZZZZZ");
										}//end if
										else
										{
											b.add(o2.GetCode()
											        .toLowerCase());
										}//end else

										LabelValue label_o1 = null;
										LabelValue label_o2 = null;
										// Field ids with no stored label value add no key, so two
										// items can end up with key lists of different lengths. A
										// date field with a parseable date uses its date string,
										// and an empty value adds ZZZZZZZ.
										for (UUID id : o1.GetStaticAndExtraFields())
										{
											label_o1 = activity.getDatabaseHelper()
											                   .getLabelValue(id);

											if (label_o1 == null)
											{
												continue;
											}//end if

											if (!StringUtils.isEmpty(label_o1.GetValue()))
											{
												if ((label_o1.IsDate()) && (label_o1.GetValue_AsDate() != null))
												{
													a.add(label_o1.GetDateValue_AsString()
													              .toLowerCase());
												}//end if
												else
												{
													a.add(label_o1.GetValue()
													              .toLowerCase());
												}//end else
											}//end if
											else
											{
												a.add("ZZZZZZZ");
											}//end else
										}//end foreach

										for (UUID id : o2.GetStaticAndExtraFields())
										{
											label_o2 = activity.getDatabaseHelper()
											                   .getLabelValue(id);

											if (label_o2 == null)
											{
												continue;
											}//end if

											if (!StringUtils.isEmpty(label_o2.GetValue()))
											{
												if ((label_o2.IsDate()) && (label_o2.GetValue_AsDate() != null))
												{
													b.add(label_o2.GetDateValue_AsString()
													              .toLowerCase());
												}//end if
												else
												{
													b.add(label_o2.GetValue()
													              .toLowerCase());
												}//end else
											}//end if
											else
											{
												b.add("ZZZZZZZ");
											}//end else
										}//end foreach

										if (StringUtils.isEmpty(o1.GetTitle()))
										{
											a.add("ZZZZZZZ");
										}//end if
										else
										{
											a.add(o1.GetTitle()
											        .toLowerCase());
										}//end else
										if (StringUtils.isEmpty(o2.GetTitle()))
										{
											b.add("ZZZZZZZ");
										}//end if
										else
										{
											b.add(o2.GetTitle()
											        .toLowerCase());
										}//end else

										// When one key list is shorter, its missing positions
										// count as ZZZZZZZ, so an item with fewer fields compares
										// like one with empty trailing fields.
										String tmp_1 = "";
										String tmp_2 = "";
										for (int ii = 0; ii < Math.max(a.size(), b.size()); ii++)
										{
											if (a.size() > ii)
											{
												tmp_1 = a.get(ii);
											}//end if
											else
											{
												tmp_1 = "ZZZZZZZ";
											}//end else
											if (b.size() > ii)
											{
												tmp_2 = b.get(ii);
											}//end if
											else
											{
												tmp_2 = "ZZZZZZZ";
											}//end else
											if (tmp_1.equals(tmp_2))
											{
												continue;
											}//end if
											else
											{
												// Only the first 8 characters are compared, ignoring
												// case. For example, "inspection a" and "inspection
												// b" both shorten to "inspecti", compare as 0, and
												// the loop goes on to the next key.
												int compared = StringUtils.truncate(tmp_1, 8)
												                          .compareToIgnoreCase(StringUtils.truncate(tmp_2, 8));
												if (compared != 0)
												{
													return compared;
												}//end if
												else
												{
													continue;
												}//end else
											}//end else
										}//end foreach

										// Returned when every key matches on its first 8
										// characters, so such items keep their relative order
										// under Collections.sort.
										return 0;
									}//end public int compare()
								});

								DebugLog.log("ShowInBackground Sorted InspectionItems");

								// Same pattern as the top level: check for cancellation, set the
								// highlight, add the row, record a selection match, then expand if
								// open.
								int last = subjobs.size();
								InspectionItem join;
								TreeNodeItem jobDoItem;
								for (int a = 0; a < last; a++)
								{
									if (CancelCheck.isCancelled(task))
									{
										return false;
									}//end if

									join = subjobs.get(a);

									// Offline, each item is refreshed from the database before its
									// row is built, so the row shows current data.
									if (offline)
									{
										activity.getDatabaseHelper()
										        .refreshInspectionItem(join, false);
									}//end if offline

									if ((where != null) && (where.contains(join.GetId())))
									{
										join.SetHighlighted(true);
									}//end if
									else
									{
										join.SetHighlighted(false);
									}//end else

									// The item node is built with its inspection node as parent.
									jobDoItem = new TreeNodeItem(join, jobToDo);

									jobs.add(jobDoItem);
									if ((tmp != null) && (UuidUtils.areEqual(tmp.GetId(), join.GetId())))
									{
										selectedJob[0] = jobDoItem;
									}//end if

									// Lists are added under an item only when the item is open and
									// the activity shows a list or a point.
									if (opened_nodes.contains(join.GetId()) && ((InspectionTreeHelper.this.activity instanceof InspectionList_Activity) ||
																				(InspectionTreeHelper.this.activity instanceof InspectionPoint_Activity)))
									{
										ArrayList<InspectionList> hold = new ArrayList<>();

										// If listCache has a non-empty entry for the item, the
										// continue below skips to the next item, so only the item
										// row is added. An empty or missing entry, or an empty
										// cache, loads lists from the item offline or from the
										// database online.
										if ((listCache != null) && (listCache.keySet()
										                                     .size() > 0))
										{
											if (listCache.containsKey(join.GetId()))
											{
												if ((listCache.get(join.GetId())
												              .size() > 0))
												{
													continue;
												}//end if
												//else reload!
												else
												{
													if (offline)
													{
														hold.addAll(join.GetInspectionLists());
													}//end if
													else
													{
														// Online lists are requested with "title" as the
														// second argument, and the comparator below then
														// imposes its own order.
														hold.addAll(activity.getDatabaseHelper()
														                    .getInspectionListsByItem(join.GetId(), "title"));
													}//end else
												}//end else hold is empty
											}//end if listCache contains key
											else
											{
												if (offline)
												{
													hold.addAll(join.GetInspectionLists());
												}//end if
												else
												{
													hold.addAll(activity.getDatabaseHelper()
													                    .getInspectionListsByItem(join.GetId(), "title"));
												}//end else
											}//end else
										}//end if listCache is filled
										else
										{
											if (offline)
											{
												hold.addAll(join.GetInspectionLists());
											}//end if
											else
											{
												hold.addAll(activity.getDatabaseHelper()
												                    .getInspectionListsByItem(join.GetId(), "title"));
											}//end else
										}//end else

										// Uses the same key rules as the item comparator, with the
										// list sort-code setting and getListSortCode in code mode.
										Collections.sort(hold, new Comparator<InspectionList>()
										{
											@Override
											public int compare(final InspectionList o1, final InspectionList o2)
											{
												if (AppSettings.getInstance()
												             .sortListsByCode())
												{
													String code_o1 = AppSettings.getInstance()
													                          .getListSortCode(o1);
													String code_o2 = AppSettings.getInstance()
													                          .getListSortCode(o2);
													return code_o1.compareTo(code_o2);
												}//end if

												ArrayList<String> a = new ArrayList<>();
												ArrayList<String> b = new ArrayList<>();

												if (StringUtils.isEmpty(o1.GetCode()))
												{
													a.add("ZZZZZZZ");
												}//end if
												else
												{
													a.add(o1.GetCode()
													        .toLowerCase());
												}//end else
												if (StringUtils.isEmpty(o2.GetCode()))
												{
													b.add("ZZZZZZZ");
												}//end if
												else
												{
													b.add(o2.GetCode()
													        .toLowerCase());
												}//end else

												LabelValue label_o1 = null;
												LabelValue label_o2 = null;
												for (UUID id : o1.GetStaticAndExtraFields())
												{
													label_o1 = activity.getDatabaseHelper()
													                   .getLabelValue(id);

													if (label_o1 == null)
													{
														continue;
													}//end if

													if (!StringUtils.isEmpty(label_o1.GetValue()))
													{
														if ((label_o1.IsDate()) && (label_o1.GetValue_AsDate() != null))
														{
															a.add(label_o1.GetDateValue_AsString()
															              .toLowerCase());
														}//end if
														else
														{
															a.add(label_o1.GetValue()
															              .toLowerCase());
														}//end else
													}//end if
													else
													{
														a.add("ZZZZZZZ");
													}//end else
												}//end foreach

												for (UUID id : o2.GetStaticAndExtraFields())
												{
													label_o2 = activity.getDatabaseHelper()
													                   .getLabelValue(id);

													if (label_o2 == null)
													{
														continue;
													}//end if

													if (!StringUtils.isEmpty(label_o2.GetValue()))
													{
														if ((label_o2.IsDate()) && (label_o2.GetValue_AsDate() != null))
														{
															b.add(label_o2.GetDateValue_AsString()
															              .toLowerCase());
														}//end if
														else
														{
															b.add(label_o2.GetValue()
															              .toLowerCase());
														}//end else
													}//end if
													else
													{
														b.add("ZZZZZZZ");
													}//end else
												}//end foreach

												if (StringUtils.isEmpty(o1.GetTitle()))
												{
													a.add("ZZZZZZZ");
												}//end if
												else
												{
													a.add(o1.GetTitle()
													        .toLowerCase());
												}//end else
												if (StringUtils.isEmpty(o2.GetTitle()))
												{
													b.add("ZZZZZZZ");
												}//end if
												else
												{
													b.add(o2.GetTitle()
													        .toLowerCase());
												}//end else

												String tmp_1 = "";
												String tmp_2 = "";
												for (int ii = 0; ii < Math.max(a.size(), b.size()); ii++)
												{
													if (a.size() > ii)
													{
														tmp_1 = a.get(ii);
													}//end if
													else
													{
														tmp_1 = "ZZZZZZZ";
													}//end else
													if (b.size() > ii)
													{
														tmp_2 = b.get(ii);
													}//end if
													else
													{
														tmp_2 = "ZZZZZZZ";
													}//end else
													if (tmp_1.equals(tmp_2))
													{
														continue;
													}//end if
													else
													{
														int compared = StringUtils.truncate(tmp_1, 8)
														                          .compareToIgnoreCase(StringUtils.truncate(tmp_2, 8));
														if (compared != 0)
														{
															return compared;
														}//end if
														else
														{
															continue;
														}//end else
													}//end else
												}//end foreach

												return 0;
											}//end public int compare()
										});

										// Each list row is built with both its item node and its
										// inspection node, giving it the full path.
										int listCount = hold.size();
										InspectionList hook;
										for (int b = 0; b < listCount; b++)
										{
											if (CancelCheck.isCancelled(task))
											{
												return false;
											}//end if

											hook = hold.get(b);

											if ((where != null) && (where.contains(hook.GetId())))
											{
												hook.SetHighlighted(true);
											}//end if
											else
											{
												hook.SetHighlighted(false);
											}//end else

											jobDoItem = new TreeNodeItem(hook, join, jobToDo);

											jobs.add(jobDoItem);
											if ((tmp != null) && (UuidUtils.areEqual(tmp.GetId(), hook.GetId())))
											{
												selectedJob[0] = jobDoItem;
											}//end if
										}//end for
									}//end if
								}//end for
							}//end if not cached
						}//end if
					}//end if
				}//end for

				// Reached only on full success; cancellation closes the provider in onProgress.
				if (closeWhenDone)
				{
					// Closes the provider only if it was closed before the task, leaving a
					// provider that the caller had open as it was.
					activity.getDatabaseHelper()
					        .close();
				}//end if

				// Reaching here means no cancellation occurred, with jobs holding every collected
				// row in display order.
				return true;
			}//end public boolean execute(final ProgressListener task)
		};

		// Applies the collected rows on the result side of the task.
		TreeCallback treeItems = new TreeCallback()
		{
			@Override
			public void onResult(final Object result)
			{
				// In landscape-only mode the result is dropped when the device is not in
				// landscape, leaving any existing tree unchanged.
				if ((InspectionTreeHelper.this.landscapeOnly) && (activity.getResources()
										                                  .getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE))
				{
					InspectionTreeHelper.this.getLogger().info("Dont show InspectionTree because i'm not in landscape!");
					return;
				}//end if

				// The first result creates the adapter, seeds it with the derived open nodes and
				// attaches it to the view.
				if (treeAdapter == null)
				{
					treeAdapter = new ExpansionTracker(activity, jobs, recyclerView);
					treeAdapter.getOpenedNodes().addAll(opened_nodes);
					recyclerView.setAdapter(treeAdapter);
				}//end if
				else
				{
					// Positions of removed ids must be read before setItems, since those ids are
					// gone from the new rows.
					ArrayList<Integer> removedPositions = new ArrayList<>();
					if ((where != null) && (where_next != null) && (!where_next))
					{
						for (final UUID interest : where)
						{
							removedPositions.add(treeAdapter.getPositionOfId(interest));
						}//end foreach
						// Descending order keeps each pending position valid as rows above it are
						// removed; for positions 3 and 7, removing 7 first leaves 3 unchanged.
						Collections.sort(removedPositions, Collections.reverseOrder());
					}//end if
					// Inserted rows are looked up after setItems, because only the new rows
					// contain the added ids.
					treeAdapter.setItems(jobs);

					if ((where != null) && (where_next != null))
					{
						for (final UUID interest : where)
						{
							if (where_next)
							{
								//adjust positions in view
								treeAdapter.notifyItemInserted(treeAdapter.getPositionOfId(interest));
							}//end if
							else
							{
								//adjust positions in view
								treeAdapter.notifyItemRemoved(removedPositions.remove(0));
							}//end else
						}//end foreach
					}//end if
				}//end else
				// The model's row is selected only for a plain refresh with no where ids; after an
				// add, the first added id takes its place below.
				Integer selectedIndex = null;
				if ((selectedJob != null) && (selectedJob[0] != null))
				{
					if ((where == null) || (where.size() <= 0))
					{
						selectedIndex = treeAdapter.getPositionOf(selectedJob[0]);
					}//end if
				}//end if
				if ((where_next != null) && (where_next))
				{
					if ((where != null) && (where.size() > 0))
					{
						selectedIndex = treeAdapter.getPositionOfId(where.get(0));
					}//end if
				}//end if added

				if (selectedIndex != null)
				{
					// Point screens focus the row while other screens select it; which adapter
					// method is called depends only on the activity type.
					if (activity instanceof InspectionPoint_Activity)
					{
						treeAdapter.focusPosition(selectedIndex);
					}//end if
					else
					{
						treeAdapter.selectPosition(selectedIndex);
					}//end else
				}//end if selectedPosition
			}//end public void onResult(final Object result)

			// Closes the provider when it was closed before showTree started, the same rule the
			// filter uses after a full run.
			@Override
			public void onProgress(final ProgressListener task)
			{
				if (closeWhenDone)
				{
					activity.getDatabaseHelper()
					        .close();
				}//end if
			}//end public void onProgress(final ProgressListener task)
		};

		// All four branches pass the same title, filter, callback and task type; only the online
		// landscape-only call passes false for the third boolean flag.
		if (AppSettings.offlineMode)
		{
			if (this.landscapeOnly)
			{
				this.activity.runTask(this.activity.getResources()
				                                     .getString(StringIds.lade) + " " + this.activity.getResources()
				                                                                                     .getString(StringIds.tree), listFilter, treeItems, true, false, true, DeviceFlags.TaskType.NAVIGATION_TREE);
			}//end if
			else
			{
				this.activity.runTask(this.activity.getResources()
				                                     .getString(StringIds.lade) + " " + this.activity.getResources()
				                                                                                     .getString(StringIds.tree), listFilter, treeItems, true, false, true, DeviceFlags.TaskType.NAVIGATION_TREE);
			}//end else
		}//end if
		else
		{
			// Online mode with landscapeOnly set is the one call whose third boolean flag is
			// false.
			if (this.landscapeOnly)
			{
				this.activity.runTask(this.activity.getResources()
				                                     .getString(StringIds.lade) + " " + this.activity.getResources()
				                                                                                     .getString(StringIds.tree), listFilter, treeItems, true, false, false, DeviceFlags.TaskType.NAVIGATION_TREE);
			}//end if
			else
			{
				this.activity.runTask(this.activity.getResources()
				                                     .getString(StringIds.lade) + " " + this.activity.getResources()
				                                                                                     .getString(StringIds.tree), listFilter, treeItems, true, false, true, DeviceFlags.TaskType.NAVIGATION_TREE);
			}//end else
		}//end else
	}//end public void showTree(final ArrayList<UUID> where, final Boolean where_next)
}//end public class InspectionTreeHelper
