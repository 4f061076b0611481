/*
 * Shows one contact as a list of single-line text rows, one per column, each a TextItem bound
 * through ExpansionTracker that edits that column of the contact. onCreate reads the id from the
 * intent, loads the contact and closes the screen at once when there is none. Otherwise it builds
 * the rows by pairing COLUMNS and LABELS by index. The title depends on whether the contact is a
 * contractor, so it is refreshed once the contact is loaded.
 */
package com.dravanex.checklist.activities;

import android.os.Bundle;
import android.os.ParcelUuid;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.export.dialog.SelectableItem;
import app.items.Assignee;
import app.items.TextItem;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.BaseActionbarUpNavigationActivity;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.InspectionTreeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one contact of an inspection, its customer or its contractor (extra "contact_id", a
 * ParcelUuid): company, address, phone and contact person, each saved as it is typed.
 */
public class ContactActivity extends BaseActionbarUpNavigationActivity implements AnalyticsScreen {

    public static final String EXTRA_CONTACT_ID = "contact_id";

    /** The columns shown, in this order, with their labels. */
    private static final String[] COLUMNS = {Contact.COL_COMPANY, Contact.COL_BRANCH_OFFICE, Contact.COL_DEPARTMENT,
            Contact.COL_STREET, Contact.COL_ADDITION, Contact.COL_ZIP_CODE, Contact.COL_CITY, Contact.COL_COUNTRY,
            Contact.COL_PHONE, Contact.COL_FAX, Contact.COL_TITLE, Contact.COL_NAME_CONTACT_PERSON,
            Contact.COL_PHONE_CONTACT_PERSON, Contact.COL_FAX_CONTACT_PERSON, Contact.COL_EMAIL_CONTACT_PERSON};
    /**
     * Must match COLUMNS in length and order: onCreate pairs them by index, so a shorter array
     * throws ArrayIndexOutOfBoundsException and a shifted one puts labels on the wrong fields.
     */
    private static final int[] LABELS = {R.string.kontakt_firma, R.string.kontakt_filiale, R.string.kontakt_abteilung,
            R.string.kontakt_strasse, R.string.kontakt_adresszusatz, R.string.kontakt_plz, R.string.kontakt_ort,
            R.string.kontakt_land, R.string.kontakt_telefon, R.string.kontakt_fax, R.string.kontakt_titel,
            R.string.kontakt_ansprechpartner, R.string.kontakt_ansprechpartner_telefon,
            R.string.kontakt_ansprechpartner_fax, R.string.kontakt_ansprechpartner_email};

    private Contact contact;
    private ExpansionTracker adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_kontakt;
    }

    @Override
    public String getPageTitleText() {
        // A contractor contact gets the contractor title. Any other contact, and a contact that is
        // still null, gets the customer title.
        if (contact != null && contact.IsContractor()) {
            return getResources().getString(StringIds.auftragnehmer);
        }
        return getResources().getString(StringIds.kunde);
    }

    @Override
    public boolean isArrowLogo() {
        return true;
    }

    @Override
    public int getNavMenuId() {
        return R.id.drawer_inspections_list;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public SelectableItem getItemModel() {
        // The tree marks the contact's inspection.
        return contact != null ? contact.TryGetCorrespondingInspection() : null;
    }

    @Override
    public InspectionTreeHelper getTreeHelper() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // A missing bundle or extra leaves id null, which ends in the finish below.
        ParcelUuid id = extras != null ? (ParcelUuid) extras.getParcelable(EXTRA_CONTACT_ID) : null;
        super.onCreate(savedInstanceState);
        contact = id != null ? getDatabaseHelper().getContact(id.getUuid()) : null;
        // The contact may be gone (its inspection deleted): nothing to show.
        if (contact == null) {
            // The id is logged as it is, so a missing extra shows up as "null".
            getLogger().warn("ContactActivity", "no contact " + id);
            finish();
            return;
        }
        // Any title built during super.onCreate saw a null contact and so used the customer text;
        // this builds it again from the loaded contact.
        refreshTitles();

        List<Assignee> rows = new ArrayList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            // Row i pairs LABELS[i] with COLUMNS[i]; for example, i = 0 gives kontakt_firma over
            // COL_COMPANY. Each row is single-line and editable, with the default length limit and
            // no action, and it saves into the contact itself.
            rows.add(new TextItem(contact, LABELS[i], COLUMNS[i], true, null, null, false));
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is kept in a field so that getAdapter can return it.
        adapter = new ExpansionTracker(this, rows, recyclerView);
        recyclerView.setAdapter(adapter);
    }

    public ExpansionTracker getAdapter() {
        return adapter;
    }
}
