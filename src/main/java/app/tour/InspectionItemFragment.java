/*
 * Builds one tab of an inspection item screen as a RecyclerView list backed by an
 * ExpansionTracker. onCreateView reads the tab type from the arguments, picks a layout, and for
 * the INFO and ABSCHLUSS tabs fills a list of row items bound to the item from the hosting
 * InspectionItem_Activity; other tab types get no adapter. INFO rows edit the code, title, extra
 * fields, completion flags and comment, and include a button that adds extra fields, up to 150, in
 * one database transaction. The getters hand the built views and adapter to the TabFragment base.
 */
package app.tour;

import app.checklist.core.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;
import app.adapter.ExpansionTracker;
import app.adapter.holder.state.EnabledCheck;
import app.items.ActionItem;
import app.items.Assignee;
import app.items.CheckboxItem;
import app.items.LabelValueItem;
import app.items.SeparatorItem;
import app.items.TextItem;
import app.checklist.core.settings.AppSettings;

import com.dravanex.checklist.activities.InspectionItem_Activity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.helper.TypeHelper;
import com.dravanex.checklist.helper.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public class InspectionItemFragment extends TabFragment {

  @Override
  public View getListHeader() {
    return listHeader;
  }

  @Override
  public RecyclerView getRecyclerView() {
    return recyclerView;
  }

  /**
   * Created lazily, once per fragment instance.
   */
  private Logger logger;
  private Logger getLogger() {
    if (logger == null) logger = new Logger(InspectionItemFragment.class);
    return logger;
  }

  private RecyclerView recyclerView;
  private View noItemsView;
  private View listHeader;
  private ExpansionTracker adapter;
  private View bottomMenu;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle args = getArguments();

    // Only an InspectionItem_Activity supplies the item being edited, so under any other host no
    // view is created.
    if (!(getActivity() instanceof InspectionItem_Activity)) return null;

    final InspectionItem_Activity activity = (InspectionItem_Activity) getActivity();
    final InspectionItem inspectionItem = activity.getInspectionItem();

    // The int stored under "tab_type" selects both the layout and which rows are built below.
    TabType tabType = TabType.fromValue(args.getInt("tab_type"));

    View rootView =
            tabType == TabType.ELEMENTS
                    ? inflater.inflate(R.layout.tab_recycler_fragment_list, container, false)
                    : inflater.inflate(R.layout.tab_recycler_fragment, container, false);

    // The two layouts name their list differently, so the view is looked up by either id.
    if (rootView.findViewById(R.id.recycler_view) != null) {
      recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    }
    else {
      recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_elements);
    }
    noItemsView = rootView.findViewById(R.id.no_items);
    listHeader = rootView.findViewById(R.id.list_header);

    // Stores the tab type on the list view itself, readable later through the view's tag.
    recyclerView.setTag(R.id.tag_pruefungrecyclerfragment_recyclerview_type, tabType);

    if (tabType == TabType.ELEMENTS) {
      bottomMenu = rootView.findViewById(R.id.bottom_menu);
      bottomMenu.setVisibility(View.GONE);
    }

    // Without an item the inflated layout is returned with no layout manager or adapter.
    if (inspectionItem == null) { getLogger().debug("InspectionItem is NULL!"); return rootView; }

    recyclerView.setHasFixedSize(true);


    LinearLayoutManager llm = new LinearLayoutManager(container.getContext());
    llm.setAutoMeasureEnabled(true);
    recyclerView.setLayoutManager(llm);

     // Stays null for tab types the switch does not handle, so setAdapter below receives null for
     // them.
     adapter = null;
    switch (tabType) {
      case ABSCHLUSS:

        List<Assignee> itemsForAdapterAbschluss = new ArrayList<>();

        // In single page mode only the tab whose value minus one equals the chosen index gets
        // rows, e.g. value 2 is filled only when index 1 is selected; other tabs still get an
        // adapter over an empty list.
        if (!AppSettings.getInstance().isSinglePageMode() || AppSettings.getInstance().getSingleTabIndex() == tabType.getValue() - 1) {
          itemsForAdapterAbschluss.addAll(TypeHelper.GetInspectionItemViewables(tabType, inspectionItem));
        }

        adapter = new ExpansionTracker((ChecklistActivity) getActivity(), itemsForAdapterAbschluss, recyclerView);
        break;
      case INFO:
        List<Assignee> itemsForAdapter = new ArrayList<>();

        if (!AppSettings.getInstance().isSinglePageMode() || AppSettings.getInstance().getSingleTabIndex() == tabType.getValue() - 1) {

          if (AppSettings.getInstance().isCodeFieldEnabled()) {
            TextItem itemCode = new TextItem(
                    inspectionItem,
                    StringIds.code_pruefobjekt,
                    "code",
                    true,
                    null, null, false);

            // After the code is edited, the label value cache is disabled before titles are
            // refreshed and the tree helper is told the item changed.
            itemsForAdapter.add(itemCode.setAction(new Runnable() {
              @Override
              public void run() {
                activity.getDatabaseHelper().disableLabelValueCache();
                activity.refreshTitles();
                activity.getTreeHelper().onItemChanged(inspectionItem);
              }
            }));
          }

          TextItem itemTitle = new TextItem(
                  inspectionItem,
                  StringIds.bezeichnung_pruefobjekt,
                  "title",
                  true,
                  null, null, false);

          itemsForAdapter.add(itemTitle.setAction(new Runnable() {
            @Override
            public void run() {
              activity.getDatabaseHelper().disableLabelValueCache();
              activity.refreshTitles();
              activity.getTreeHelper().onItemChanged(inspectionItem);
            }
          }));

          itemsForAdapter.addAll(TypeHelper.GetInspectionItemViewables(tabType, inspectionItem));

          // The LinkedHashSet drops duplicate ids while keeping first-seen order, so each field
          // gets one row in stored order.
          final LinkedHashSet<UUID> extraFieldIds = new LinkedHashSet<>();

          extraFieldIds.addAll(inspectionItem.GetStaticAndExtraFields());

          Collection<LabelValue> extraFields = new ArrayList<>();

          for (UUID id : extraFieldIds) {
            LabelValue value = activity.getDatabaseHelper().getLabelValue(id);
            extraFields.add(value);
          }

          boolean addedFirst = false;

          // Only the first extra field row carries the refresh action; later rows get none.
          for (LabelValue value : extraFields) {
            LabelValueItem lvi = new LabelValueItem(inspectionItem, value, null);

            if (!addedFirst) {
              addedFirst = true;

              lvi.setAction(new Runnable() {
                @Override
                public void run() {
                  activity.getDatabaseHelper().disableLabelValueCache();
                  activity.refreshTitles();
                  activity.getTreeHelper().onItemChanged(inspectionItem);
                }
              });
            }

            itemsForAdapter.add(lvi);
            // configureItem is called after each row is added and receives that row together with
            // the whole list built so far.
            AppSettings.getInstance().configureItem(inspectionItem, lvi, itemsForAdapter);
          }

          //EXTRAFELDER & ADD
          EnabledCheck deactivatable = new EnabledCheck() {
            @Override
            public boolean isDisabled() {
              getLogger().info("RefreshInspectionItem from deactivatable");
              activity.getDatabaseHelper().refreshInspectionItem(inspectionItem, true);

              return inspectionItem.GetCountStaticFields() + inspectionItem.GetCountExtraFields() >= 150;
            }
          };
          final ActionItem addExtraField = new ActionItem(null, deactivatable, StringIds.extrafeld_hinzufuegen, null, true);
          addExtraField.setAction(new Runnable() {
            @Override
            public void run() {
              // The count is checked again against freshly loaded data, e.g. 149 fields allow one
              // more and 150 stop here.
              activity.getDatabaseHelper().refreshInspectionItem(inspectionItem, true);

              int extrafieldCount = inspectionItem.GetCountStaticFields() + inspectionItem.GetCountExtraFields();

              if (extrafieldCount >= 150) {
                getLogger().warn("Can only add 150");
                return;
              }

              LabelValue newlabelValue = new LabelValue();
              newlabelValue.SetDbVersion(23);
              try {
                // With auto-commit off, the new value, the item's extra field list and the item
                // itself commit together; any exception rolls all of them back and reloads the
                // item.
                activity.getDatabaseHelper().setAutoCommit(false);

                activity.getDatabaseHelper().saveLabelValue(newlabelValue);

                inspectionItem.AddExtraField(newlabelValue.GetId());
                activity.getDatabaseHelper().saveColumn(inspectionItem, "extrafields");

                ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(inspectionItem, true);

                activity.getDatabaseHelper().commitAll();

                LabelValueItem item = new LabelValueItem(inspectionItem, newlabelValue, null);

                // The new row goes into the backing list just before the add button, and the
                // adapter inserts it at the position it reports for the ActionItem type.
                final List<Assignee> items = (List<Assignee>) itemsForAdapter;
                int addExtrafieldIndex = items.indexOf(addExtraField);
                items.add(addExtrafieldIndex, item);

                int index = adapter.getPositionOfType(ActionItem.class);
                adapter.insertRow(item, index, false);
              }
              catch (Exception ex) {
                getLogger().error("InspectionItem Add ExtraField", ex, newlabelValue);
                activity.getDatabaseHelper().rollbackAll();
                activity.getDatabaseHelper().refreshInspectionItem(inspectionItem, false);
              }
            }
          });
          itemsForAdapter.add(addExtraField);
          // After the extra fields, a separator leads into the completion checkboxes and the
          // comment field, bound to the keys "mark_as_complete", "reinspection_necessary" and
          // "comment".
          itemsForAdapter.add(new SeparatorItem(StringIds.timelog_title, null, null, 1, false, R.color.ui_separator_color));

          itemsForAdapter.add(new CheckboxItem(
                  inspectionItem,
                  StringIds.pruefobjekt_als_abgeschlossen_markieren,
                  "mark_as_complete",
                  null));
          itemsForAdapter.add(new CheckboxItem(
                  inspectionItem,
                  StringIds.ist_nachpruefung_erforderlich,
                  "reinspection_necessary",
                  null));
          itemsForAdapter.add(new TextItem(
                  inspectionItem,
                  StringIds.anmerkung_pruefung,
                  "comment",
                  false,
                  3000, null, false));
        }

        adapter = new ExpansionTracker((ChecklistActivity) getActivity(), itemsForAdapter, recyclerView);

        break;
    }
    recyclerView.setAdapter(adapter);

    return rootView;
  }

  @Override
  public View getNoItemsView() {
    return noItemsView;
  }

  @Override
  public View getBottomMenu() {
    return bottomMenu;
  }

  @Override
  public ExpansionTracker getAdapter() {
    return adapter;
  }
}
