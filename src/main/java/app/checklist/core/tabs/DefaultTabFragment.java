/*
 * Builds the rows of one inspection-screen tab and wires each row's edits straight back to the
 * inspection object and the database. onCreateView picks a layout from the tab type. For every tab
 * except ELEMENTS it fills a list of Assignee rows and hands them to an ExpansionTracker, which
 * becomes the RecyclerView's adapter; ELEMENTS leaves the RecyclerView without a layout manager or
 * adapter. Date and contact rows are nested classes that save or open things themselves.
 * addExtraField depends on the adapter and the add button row that addInfoRows created. The
 * getters hand the views and adapter to callers of the tab, such as the sign dialog, which redraws
 * each tab's adapter.
 */
package app.checklist.core.tabs;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.adapter.holder.state.EnabledCheck;
import app.checklist.core.R;
import app.checklist.core.presentation.ItemPresenter;
import app.checklist.core.settings.AppSettings;
import app.checklist.core.views.fields.sign.SignatureEntry;
import app.items.ActionItem;
import app.items.Assignee;
import app.items.CheckboxItem;
import app.items.LabelValueItem;
import app.items.SeparatorItem;
import app.items.TextItem;
import app.resources.StringIds;
import app.tour.TabFragment;
import app.tour.TabType;

import com.dravanex.checklist.activities.ContactActivity;
import com.dravanex.checklist.activities.Inspection_Activity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * One tab of the inspection screen (Inspection_Activity), chosen by the "tab_type" argument:
 * INFO lists the inspection's fields, dates, customer and contractor, extra fields and flags;
 * ELEMENTS holds the list of its objects, which the screen's GenericListHandler fills; ABSCHLUSS
 * has the report texts and the inspector's and customer's signatures.
 */
public class DefaultTabFragment extends TabFragment {

    /** An inspection has at most this many static and extra fields together. */
    public static final int MAX_FIELDS = 150;

    /**
     * Created on first use by getLogger, so a fragment that never logs never builds one.
     */
    private Logger logger;
    private RecyclerView recyclerView;
    private View noItemsView;
    private View listHeader;
    private View bottomMenu;
    /**
     * Set only for tabs whose rows are built here; it stays null for ELEMENTS and when there is no
     * inspection, and getAdapter then falls back to the RecyclerView's own adapter.
     */
    private ExpansionTracker adapter;
    /**
     * Null until onCreateView has read it from the arguments.
     */
    private TabType tabType;

    private Logger getLogger() {
        if (logger == null) {
            logger = new Logger(DefaultTabFragment.class);
        }
        return logger;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the inspection screen has these tabs; elsewhere no view is made.
        if (!(getActivity() instanceof Inspection_Activity)) {
            return null;
        }
        Inspection_Activity activity = (Inspection_Activity) getActivity();
        Inspection inspection = activity.getInspection();
        // The arguments must exist and carry TabType.ARG_KEY; without them this line throws.
        tabType = TabType.fromValue(getArguments().getInt(TabType.ARG_KEY));

        View rootView;
        if (tabType == TabType.ELEMENTS) {
            rootView = inflater.inflate(R.layout.tab_recycler_fragment_list, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_elements);
            bottomMenu = rootView.findViewById(R.id.bottom_menu);
            // The bottom menu starts hidden on every new view of the objects' list.
            bottomMenu.setVisibility(View.GONE);
        } else {
            rootView = inflater.inflate(R.layout.tab_recycler_fragment, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        }
        noItemsView = rootView.findViewById(R.id.no_items);
        listHeader = rootView.findViewById(R.id.list_header);
        // Stores the tab type on the RecyclerView itself, so code that holds only the view can
        // tell which tab it shows.
        recyclerView.setTag(R.id.tag_pruefungrecyclerfragment_recyclerview_type, tabType);

        // The objects' list gets its layout manager and adapter from GenericListHandler.
        if (tabType == TabType.ELEMENTS || inspection == null) {
            // Without an inspection the tab keeps its empty layout and adapter stays null.
            return rootView;
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        List<Assignee> rows = new ArrayList<>();
        // In single page mode only the tab shown gets rows (the index is zero-based, the value one-based).
        if (!AppSettings.getInstance().isSinglePageMode() || AppSettings.getInstance().getSingleTabIndex() == tabType.getValue() - 1) {
            if (tabType == TabType.INFO) {
                addInfoRows(activity, inspection, rows);
            } else {
                addClosingRows(inspection, rows);
            }
        }
        adapter = new ExpansionTracker(activity, rows, recyclerView);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    private void addInfoRows(final Inspection_Activity activity, final Inspection inspection, final List<Assignee> rows) {
        // Shared by the code, name and start date rows, so the screen's titles are rebuilt after
        // any of these three values changes.
        Runnable titleChanged = new Runnable() {
            @Override
            public void run() {
                activity.refreshTitles();
            }
        };
        if (AppSettings.getInstance().isCodeFieldEnabled()) {
            rows.add(new TextItem(inspection, StringIds.code_inspection, Inspection.COL_CODE, true, null, titleChanged, false));
        }
        rows.add(new TextItem(inspection, StringIds.name_der_pruefung, Inspection.COL_NAME, true, null, titleChanged, false));
        rows.add(new TextItem(inspection, StringIds.pruefer, Inspection.COL_INSPECTOR, true, null, null, false));
        rows.add(new DateRow(inspection, StringIds.pruefungsdatum, Inspection.COL_INSPECTION_DATE_START, titleChanged));
        rows.add(new DateRow(inspection, StringIds.pruefungsdatum_ende, Inspection.COL_INSPECTION_DATE_END, null));
        rows.add(new DateRow(inspection, StringIds.next_inspection_date, Inspection.COL_NEXT_INSPECTION_DATE, null));

        rows.add(new SeparatorItem(StringIds.kontakt, null, null, 1, false, R.color.ui_separator_color));
        rows.add(new ContactRow(inspection, Contact.ContactType.CUSTOMER));
        rows.add(new ContactRow(inspection, Contact.ContactType.CONTRACTOR));

        rows.add(new SeparatorItem(StringIds.pruefung_attribute, null, null, 1, false, R.color.ui_separator_color));
        // Each field once, in the inspection's order.
        LinkedHashSet<UUID> fieldIds = new LinkedHashSet<>(inspection.GetStaticAndExtraFields());
        for (UUID id : fieldIds) {
            LabelValue value = activity.getDatabaseHelper().getLabelValue(id);
            if (value != null) {
                rows.add(new LabelValueItem(inspection, value, null));
            }
        }
        // Checked each time the button is asked, not once here, so the button turns disabled as
        // soon as the count reaches MAX_FIELDS.
        EnabledCheck full = new EnabledCheck() {
            @Override
            public boolean isDisabled() {
                return fieldCount(inspection) >= MAX_FIELDS;
            }
        };
        // Declared final so the action below can pass this very row to addExtraField, which uses
        // its position to place the new field.
        final ActionItem addField = new ActionItem(null, full, StringIds.extrafeld_hinzufuegen, null, true);
        addField.setAction(new Runnable() {
            @Override
            public void run() {
                addExtraField(activity, inspection, rows, addField);
            }
        });
        rows.add(addField);

        rows.add(new SeparatorItem(null, "", null, 1, false, R.color.ui_separator_color));
        rows.add(new CheckboxItem(inspection, StringIds.pruefung_als_abgeschlossen_markieren, Inspection.COL_MARK_AS_COMPLETE, null));
        rows.add(new CheckboxItem(inspection, StringIds.ist_nachpruefung_erforderlich, Inspection.COL_REINSPECTION_NECESSARY, null));
        rows.add(new TextItem(inspection, StringIds.anmerkung, Inspection.COL_COMMENT, false, 3000, null, false));
    }

    private void addClosingRows(Inspection inspection, List<Assignee> rows) {
        rows.add(new TextItem(inspection, StringIds.pdf_anrede, Inspection.COL_REPORT_SALUTATION, false, null, null, false));
        rows.add(new TextItem(inspection, StringIds.pdf_inhalt, Inspection.COL_REPORT_CONTENT, false, null, null, false));
        rows.add(new TextItem(inspection, StringIds.kunde_name, Inspection.COL_REPORT_CUSTOMER, true, null, null, false));
        rows.add(new SeparatorItem(StringIds.unterschrift, null, null, 1, false, R.color.ui_separator_color));
        rows.add(new SignatureEntry(inspection, false));
        rows.add(new SignatureEntry(inspection, true));
    }

    /**
     * Counts list entries, not distinct ids, so a repeated id counts twice toward MAX_FIELDS even
     * though it shows as one row.
     */
    private static int fieldCount(Inspection inspection) {
        return inspection.GetStaticFields().size() + inspection.GetExtraFields().size();
    }

    /**
     * Adds an empty extra field to the inspection (refused at MAX_FIELDS): the field, the link
     * and the saved inspection in one transaction; its row goes just above the add button.
     */
    void addExtraField(ChecklistActivity activity, Inspection inspection, List<Assignee> rows, ActionItem addField) {
        // Reloads the inspection first, so the limit is checked against its stored fields rather
        // than whatever the in-memory lists hold.
        activity.getDatabaseHelper().refreshInspection(inspection);
        if (fieldCount(inspection) >= MAX_FIELDS) {
            getLogger().warn("Can only add " + MAX_FIELDS);
            return;
        }
        LabelValue field = new LabelValue();
        field.SetDbVersion(23);
        try {
            // With auto-commit off, the new field, the changed field list and the saved inspection
            // are committed together. If any step throws, rollbackAll undoes all three, and
            // refreshInspection reloads the inspection so the in-memory AddExtraField is dropped
            // as well.
            activity.getDatabaseHelper().setAutoCommit(false);
            activity.getDatabaseHelper().saveLabelValue(field);
            inspection.AddExtraField(field.GetId());
            activity.getDatabaseHelper().saveColumn(inspection, Inspection.COL_EXTRAFIELDS);
            // The true flag also stores the inspection's parents as changed, as
            // ItemPresenter.onSettableSaved does.
            activity.getDatabaseHelper().saveSettable(inspection, true);
            activity.getDatabaseHelper().commitAll();
        } catch (Exception e) {
            getLogger().error("Inspection add extra field", e, field);
            activity.getDatabaseHelper().rollbackAll();
            activity.getDatabaseHelper().refreshInspection(inspection);
            return;
        }
        LabelValueItem row = new LabelValueItem(inspection, field, null);
        // Inserting at the add button's own position pushes the button down one place, so the new
        // field appears just above it.
        int position = adapter.getPositionOf(addField);
        adapter.insertRow(row, position, false);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public View getListHeader() {
        return listHeader;
    }

    /**
     * Called by the sign dialog, among others, to redraw the tab. For ELEMENTS this returns
     * whatever adapter the list handler has set on the RecyclerView, or null before it has set
     * one.
     */
    @Override
    public RecyclerView.Adapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        // The objects' list: the adapter GenericListHandler set.
        return recyclerView != null ? recyclerView.getAdapter() : null;
    }

    @Override
    public View getNoItemsView() {
        return noItemsView;
    }

    @Override
    public View getBottomMenu() {
        return bottomMenu;
    }

    public TabType getTabType() {
        return tabType;
    }

    // ------------------------------------------------------------------ rows of the INFO tab

    /** A row with a label, a value text and an arrow; what a tap does is up to the row. */
    private abstract static class LinkRow implements Assignee {
        /**
         * The layout id also serves as the view type, so every link row shares one view type and
         * its holders can be reused across rows.
         */
        @Override
        public int getLayoutId() {
            return R.layout.viewable_link;
        }

        @Override
        public int getViewType() {
            return R.layout.viewable_link;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View itemView) {
            // A bare holder with no cached views; bindViewHolder looks up its views by id on every
            // bind.
            return new RecyclerView.ViewHolder(itemView) {
            };
        }
    }

    /**
     * The inspection's customer or contractor: who it is (company, branch, department, city) or
     * "-", and a tap opens ContactActivity for it. A missing contact is made on that tap.
     */
    static class ContactRow extends LinkRow {
        private final Inspection inspection;
        private final Contact.ContactType type;

        ContactRow(Inspection inspection, Contact.ContactType type) {
            this.inspection = inspection;
            this.type = type;
        }

        /**
         * Read from the inspection on every call, so a contact attached later shows up on the next
         * bind without rebuilding the row.
         */
        private Contact contact() {
            return type == Contact.ContactType.CUSTOMER ? inspection.GetCustomer() : inspection.GetContractor();
        }

        @Override
        public UUID getKey() {
            // Null while the inspection has no contact of this type.
            Contact contact = contact();
            return contact != null ? contact.GetId() : null;
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, final ExpansionTracker adapter) {
            ((TextView) holder.itemView.findViewById(R.id.label)).setText(
                    type == Contact.ContactType.CUSTOMER ? StringIds.kunde : StringIds.auftragnehmer);
            Contact contact = contact();
            // A missing contact gives an empty text, which is shown as "-".
            String text = contact == null ? "" : StringUtils.join(", ", new String[]{
                    contact.GetCompany(), contact.GetBranchOffice(), contact.GetDepartment(), contact.GetCity()});
            ((TextView) holder.itemView.findViewById(R.id.text)).setText(StringUtils.isEmpty(text) ? "-" : text);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is taken from the adapter at tap time, not at bind time.
                    open(adapter.getActivity());
                }
            });
        }

        void open(ChecklistActivity activity) {
            Contact contact = contact();
            if (contact == null) {
                // made and saved alone, so the row reads it back from the stored contacts
                contact = new Contact(inspection, type);
                try {
                    activity.getDatabaseHelper().saveContact(contact);
                } catch (Exception e) {
                    new Logger(DefaultTabFragment.class).error("ContactRow new contact", e, inspection);
                    return;
                }
            }
            Intent intent = new Intent(activity, ContactActivity.class);
            // The id goes in a ParcelUuid because the extra must be a Parcelable.
            intent.putExtra(ContactActivity.EXTRA_CONTACT_ID, new ParcelUuid(contact.GetId()));
            activity.startActivity(intent);
        }
    }

    /** A date column of the inspection; a tap opens the date picker, the choice is saved at once. */
    static class DateRow extends LinkRow {
        private final Inspection inspection;
        private final int labelRes;
        private final String column;
        private final Runnable action;

        DateRow(Inspection inspection, int labelRes, String column, Runnable action) {
            this.inspection = inspection;
            this.labelRes = labelRes;
            this.column = column;
            this.action = action;
        }

        @Override
        public void bindViewHolder(final RecyclerView.ViewHolder holder, final ExpansionTracker adapter) {
            ((TextView) holder.itemView.findViewById(R.id.label)).setText(labelRes);
            // Any value that is not a Date, including null, is shown as "-".
            Object value = inspection.Get(column);
            ((TextView) holder.itemView.findViewById(R.id.text)).setText(
                    value instanceof Date ? DateFormatter.formatDate((Date) value) : "-");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so notifyItemChanged in pick redraws the
                    // row where it sits now, even if rows were inserted above it since binding.
                    pick(adapter, holder.getAdapterPosition());
                }
            });
        }

        private void pick(final ExpansionTracker adapter, final int position) {
            final ChecklistActivity activity = adapter.getActivity();
            // The picker starts at today when the column has no date. Otherwise it starts at the
            // stored date and time. calendar.set changes only year, month and day, so a stored 3
            // May 14:30 picked as 10 June saves 10 June 14:30. Month is zero-based in both the
            // picker and Calendar.
            final Calendar calendar = Calendar.getInstance();
            Object value = inspection.Get(column);
            if (value instanceof Date) {
                calendar.setTime((Date) value);
            }
            new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    calendar.set(year, month, day);
                    save(activity, calendar.getTime());
                    // Runs even when save failed and restored the old value; the row is then
                    // redrawn with the old date.
                    adapter.notifyItemChanged(position);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }

        /** Keeps the time of day the column had; on a failed save the old date comes back. */
        void save(ChecklistActivity activity, Date date) {
            // Kept so the in-memory column can be put back if the write does not succeed.
            Object old = inspection.Get(column);
            inspection.Set(column, date);
            boolean saved;
            try {
                // A thrown exception is treated like a false result from saveColumn.
                saved = activity.getDatabaseHelper().saveColumn(inspection, column);
            } catch (Exception e) {
                saved = false;
            }
            if (!saved) {
                // Puts the old value back so the object matches what is stored. Nothing else is
                // told, and the title action does not run.
                inspection.Set(column, old);
                return;
            }
            // Only after a successful write: the inspection and its parents are stored as changed,
            // and the tree redraws its node. The action then runs; among these rows only the start
            // date row has one, which refreshes the titles.
            ItemPresenter.getInstance().onSettableSaved(inspection, true);
            if (action != null) {
                action.run();
            }
        }
    }
}
