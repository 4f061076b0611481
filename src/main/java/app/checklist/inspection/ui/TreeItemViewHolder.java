/*
 * Binds one row of the inspection tree, which can be an Inspection, an InspectionItem or an
 * InspectionList, each with its own title, icon, indentation, highlight badge and expand arrow.
 * bindValues does its work only while DeviceFlags does not report updates as suspended; otherwise
 * it leaves the views untouched and still returns true. It first resets shared view state to
 * defaults, then fills type-specific content inside a try block that logs failures. After that
 * come the steps common to all types: merging title and subtitle, the selection highlight, the
 * arrow direction from the ExpansionTracker, and finally ItemPresenter.applyTexts.
 */
package app.checklist.inspection.ui;

import app.checklist.core.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;
import app.adapter.ExpansionTracker;
import app.export.dialog.SelectableItem;
import app.checklist.core.presentation.ItemPresenter;
import app.items.Assignee;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.helper.AnalyticsScreen;
import app.checklist.core.settings.AppSettings;
import com.dravanex.checklist.helper.DimenUtil;
import com.dravanex.checklist.helper.ExceptionUtils;
import com.dravanex.checklist.helper.tasks.DeviceFlags;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.view.ColorTinter;

import java.util.Iterator;
import java.util.UUID;

/**
 * The holder registers itself as the row's click listener in the constructor.
 */
public class TreeItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView subtitleView;
    private final TextView titleView;
    private final ImageView arrowView;
    private final ImageView badgeView;
    private final View separatorView;
    private final ImageView iconView;
    private final View indicatorView;
    private final View itemView;
    private Logger logger;
    /**
     * These fields are overwritten on every bind with the latest activity, item and tracker.
     */
    private ChecklistActivity activity;
    private SelectableItem item;
    private ExpansionTracker treeState;

    public TreeItemViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        subtitleView = (TextView) itemView.findViewById(R.id.text);
        titleView = (TextView) itemView.findViewById(R.id.title);
        arrowView = (ImageView) itemView.findViewById(R.id.arrow);
        badgeView = (ImageView) itemView.findViewById(R.id.neu_badge);
        separatorView = (View) itemView.findViewById(R.id.separator);
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        indicatorView = (View) itemView.findViewById(R.id.indicator);
        this.itemView = itemView;
    }

    public Logger getLogger() {
        if (logger == null) {
            logger = new Logger(TreeItemViewHolder.class.getName());
        }
        return logger;
    }

    public boolean bindValues(SelectableItem selectableItem, AnalyticsScreen screen, final ExpansionTracker treeState, Assignee assignee) {
        item = selectableItem;
        this.treeState = treeState;

        // screen must be a ChecklistActivity; any other AnalyticsScreen throws a
        // ClassCastException before any view is touched.
        activity = (ChecklistActivity) screen;

        // While updates are suspended, nothing is rebound, so a recycled holder keeps whatever
        // content it showed before.
        if (!DeviceFlags.isUpdateSuspended()) {
            String rawTitle;

            rawTitle = selectableItem.GetTitle(activity);

            // showArrow controls whether the arrow's drawable and listener are set after the type
            // branches. Only the Inspection and InspectionItem branches set it to true.
            boolean showArrow = false;

            // Recycled holders carry state from their last bind, so defaults are reset first:
            // black title, generic icon, both texts visible, no badge and a 10dp icon margin. The
            // branches below override these as needed.
            titleView.setText(rawTitle);
            titleView.setTextColor(activity.getResources().getColor(R.color.black));
            iconView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_menu_pruefungen));

            subtitleView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);

            // This params object is changed here and again in the list branch. It is applied once
            // after the try block, so it is applied even if a branch throws.
            LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            iconParams.leftMargin = Math.round(DimenUtil.dpToPx(activity, 10));
            iconParams.topMargin = 0;
            iconParams.rightMargin = 0;
            iconParams.bottomMargin = 0;

            badgeView.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);

            // Any exception in the type branches is logged and binding continues with whatever was
            // already set, so the common steps below still run.
            try {
                if (selectableItem instanceof Inspection) {
                    iconView.setVisibility(View.GONE);
                    ColorTinter.tint(arrowView, R.color.gray2_solid);
                    // from here on the arrow is shown, even if binding fails
                    showArrow = true;

                    // An inspection may arrive without its customer loaded. In that case the full
                    // inspection is fetched by id and used instead when found.
                    Inspection pruefung = (Inspection) selectableItem;
                    if (pruefung.GetCustomer() == null) {
                        Inspection reloaded = activity.getDatabaseHelper().getInspection(((Inspection) selectableItem).GetId());
                        if (reloaded != null) {
                            pruefung = reloaded;
                        }
                    }

                    // The contact is looked up by the customer's id. If that lookup fails but a
                    // customer object exists, the customer object is used. If there is neither,
                    // the title stays the item's own title.
                    Contact contact = pruefung.GetCustomer() == null ? null : activity.getDatabaseHelper().getContact(pruefung.GetCustomer().GetId());

                    if (contact == null) {
                        if (pruefung.GetCustomer() != null) {
                            getLogger().warn("TreeItemViewHolder bindValues", "Get Contact of Pruefung by pruefung.GetCustomer().GetId() fails, but pruefung.GetCustomer() is != null! Use this Contact!");
                            contact = pruefung.GetCustomer();
                        } else {
                            getLogger().warn("TreeItemViewHolder bindValues", "Get Contact of Pruefung by pruefung.GetCustomer().GetId() fails and pruefung.GetCustomer() is also NULL!");

                        }
                    }

                    iconView.setImageDrawable(null);
                    // With expandAll, the arrow depends on the item count held on the object;
                    // otherwise a database query decides whether the arrow is shown.
                    if (AppSettings.expandAll) {
                        //Prüfungen nur, wenn sie Items haben
                        if (pruefung.GetCountInspectionItems() <= 0) {
                            arrowView.setVisibility(View.GONE);
                        } else {
                            arrowView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!activity.getDatabaseHelper().hasInspectionItems(pruefung)) {
                            arrowView.setVisibility(View.GONE);
                        } else {
                            arrowView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (pruefung.IsHighlighted()) {
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        badgeView.setVisibility(View.GONE);
                    }

                    if (contact != null) {

                        // The title is built from company, branch office and department joined
                        // with ", ". If the result is empty, the title is greyed.
                        String contactTitle = StringUtils.join(", ", new String[]{contact.GetCompany(), contact.GetBranchOffice(), contact.GetDepartment()});
                        titleView.setText(contactTitle);

                        if (StringUtils.isEmpty(contactTitle)) {
                            titleView.setTextColor(activity.getResources().getColor(R.color.gray2));
                        }
                    }

                    subtitleView.setText(activity.getResources().getString(StringIds.pruefung));

                    LinearLayout.LayoutParams separatorParams = (LinearLayout.LayoutParams) separatorView.getLayoutParams();
                    // The separator indent reflects the tree depth: 0 for inspections, 10dp for
                    // items and 25dp for lists.
                    separatorParams.leftMargin = 0;
                    separatorView.setLayoutParams(separatorParams);

                } else if (selectableItem instanceof InspectionItem) {

                    ColorTinter.tint(arrowView, R.color.gray2_solid);
                    // from here on the arrow is shown, even if binding fails
                    showArrow = true;
                    iconView.setImageDrawable(ItemPresenter.getInstance().getIcon(selectableItem, activity));

                    LinearLayout.LayoutParams separatorParams = (LinearLayout.LayoutParams) separatorView.getLayoutParams();
                    separatorParams.leftMargin = Math.round(DimenUtil.dpToPx(activity, 10));
                    separatorView.setLayoutParams(separatorParams);

                    subtitleView.setText(activity.getResources().getString(StringIds.regal));

                    InspectionItem inspectionItem = (InspectionItem) selectableItem;
                    String itemTitle;
                    String firstDescription = null;
                    // Only the first id among the static and extra fields is used. Its LabelValue,
                    // if found, becomes the third part of the title, joined with " - " after the
                    // code and the title.
                    if (inspectionItem.GetStaticAndExtraFields().size() > 0) {
                        Iterator<UUID> it = inspectionItem.GetStaticAndExtraFields().iterator();
                        if (it.hasNext()) {
                            UUID labelid = it.next();
                            LabelValue labelValue_Description = activity.getDatabaseHelper().getLabelValue(labelid);
                            if (labelValue_Description != null) {
                                firstDescription = labelValue_Description.GetValue();
                            }
                        }
                    }
                    itemTitle = StringUtils.join(" - ", new String[]{inspectionItem.GetCode(), inspectionItem.GetTitle(), firstDescription});
                    titleView.setText(itemTitle);

                    if (StringUtils.isEmpty(itemTitle)) {
                        titleView.setTextColor(activity.getResources().getColor(R.color.gray2));
                    }

                    //Items nur, wenn sie Regale haben
                    if (AppSettings.expandAll) {

                        if (((InspectionItem) selectableItem).GetInspectionLists().size() <= 0) {
                            arrowView.setVisibility(View.GONE);
                        } else {
                            arrowView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!activity.getDatabaseHelper().hasInspectionLists((InspectionItem) selectableItem)) {
                            arrowView.setVisibility(View.GONE);
                        } else {
                            arrowView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (inspectionItem.IsHighlighted()) {
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        badgeView.setVisibility(View.GONE);
                    }

                    // GetIcon names a drawable resource. getIdentifier returns 0 when there is no
                    // such drawable, and then the presenter's icon stays. An exception also falls
                    // back to the presenter's icon.
                    if (!StringUtils.isEmpty(inspectionItem.GetIcon())) {
                        try {
                            int image = activity.getResources().getIdentifier(((InspectionItem) selectableItem).GetIcon(), "drawable", activity.getPackageName());

                            if (image != 0) {
                                iconView.setImageResource(image);
                                ColorTinter.tint(iconView, R.color.gray);
                            }
                        } catch (Exception ex) {
                            iconView.setImageDrawable(ItemPresenter.getInstance().getIcon(selectableItem, activity));
                        }
                    }

                } else if (selectableItem instanceof InspectionList) {

                    // List rows have no expand arrow: showArrow stays false in this branch and the
                    // arrow is hidden at its end.
                    ColorTinter.tint(arrowView, R.color.gray2_solid);
                    iconView.setImageDrawable(ItemPresenter.getInstance().getIcon(selectableItem, activity));

                    LinearLayout.LayoutParams listIconParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
                    listIconParams.leftMargin = Math.round(DimenUtil.dpToPx(activity, 25));
                    listIconParams.topMargin = 0;
                    listIconParams.rightMargin = 0;
                    listIconParams.bottomMargin = 0;

                    LinearLayout.LayoutParams listSeparatorParams = (LinearLayout.LayoutParams) separatorView.getLayoutParams();
                    listSeparatorParams.leftMargin = Math.round(DimenUtil.dpToPx(activity, 25));
                    separatorView.setLayoutParams(listSeparatorParams);

                    InspectionList regal = (InspectionList) selectableItem;

                    String listTitle;
                    // When the code and title are to be hidden, only the subtitle forms the list
                    // title.
                    if (regal.ShouldHideCodeTitle()) {
                        listTitle = StringUtils.join(" - ", new String[]{regal.GetSubtitle(activity)});
                    } else {
                        listTitle = StringUtils.join(" - ", new String[]{regal.GetCode(), regal.GetTitle(), regal.GetSubtitle(activity)});
                    }

                    titleView.setText(listTitle);

                    if (regal.IsHighlighted()) {
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        badgeView.setVisibility(View.GONE);
                    }

                    if (!StringUtils.isEmpty(regal.GetIcon())) {
                        try {
                            int image = activity.getResources().getIdentifier(regal.GetIcon(), "drawable", activity.getPackageName());

                            if (image != 0) {
                                iconView.setImageResource(image);
                                ColorTinter.tint(iconView, R.color.gray);
                            }
                        } catch (Exception ex) {
                            iconView.setImageDrawable(ItemPresenter.getInstance().getIcon(selectableItem, activity));
                        }
                    }

                    // If the list title ends up empty, a greyed placeholder is shown instead: the
                    // please_fill text followed by the title label values when code and title are
                    // hidden and those values exist, or the mangel text otherwise. The subtitle is
                    // cleared in every list case.
                    if (StringUtils.isEmpty(titleView.getText().toString())) {

                        if (regal.ShouldHideCodeTitle() && !StringUtils.isEmpty(regal.GetTitleLabelValues())) {
                            titleView.setText(activity.getResources().getString(StringIds.please_fill) + ": " + regal.GetTitleLabelValues());
                            titleView.setTextColor(activity.getResources().getColor(R.color.gray2));
                            subtitleView.setText("");
                        } else {
                            titleView.setText(activity.getResources().getString(StringIds.mangel));
                            titleView.setTextColor(activity.getResources().getColor(R.color.gray2));
                            subtitleView.setText("");
                        }

                    } else {

                        subtitleView.setText("");
                    }

                    arrowView.setVisibility(View.GONE);

                }
            } catch (Exception e) {
                e.printStackTrace();
                getLogger().warn("TreeItemViewHolder bindValues", selectableItem + " - " + e.toString() + " - " + ExceptionUtils.getStackTraceString(e));
            }

            iconView.setLayoutParams(iconParams);

            // If the title is empty but the subtitle is not, the subtitle moves up. For example,
            // an InspectionItem whose joined title is empty shows the regal text as its title, and
            // the subtitle row disappears.
            if (titleView.getText().length() <= 0 && subtitleView.getText().length() > 0) {
                titleView.setText(subtitleView.getText());
                subtitleView.setText("");
                subtitleView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
            }

            if (subtitleView.getText().length() <= 0) {
                subtitleView.setVisibility(View.GONE);
            }


            // The row whose id equals the screen's current item model is shown with the indicator,
            // a gray4 background and full opacity. All other rows get a transparent background and
            // 0.4 alpha. With no item model, every row is dimmed.
            if (screen.getItemModel() != null && UuidUtils.areEqual(selectableItem.GetId(), screen.getItemModel().GetId())) {
                indicatorView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(activity.getResources().getColor(R.color.gray4));
                itemView.setAlpha(1f);

            } else {
                indicatorView.setVisibility(View.INVISIBLE);
                itemView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
                itemView.setAlpha(0.4f);
            }

            if (showArrow) {
                // The arrow points down when the tracker reports this id as expanded, and right
                // otherwise.
                if (treeState.isExpanded(selectableItem.GetId())) {
                    arrowView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_down));
                } else {
                    arrowView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_right));
                }

                arrowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            // applyTexts runs after all the title and subtitle logic above, so whatever it sets on
            // the two views is what the row finally shows.
            ItemPresenter.getInstance().applyTexts(selectableItem, titleView, subtitleView, activity);

            return true;
        }

        // The suspended path also returns true.
        return true;
    }

    @Override
    public void onClick(View v) {
    }
}
