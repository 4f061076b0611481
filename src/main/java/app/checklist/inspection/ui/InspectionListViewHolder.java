/*
 * Shows one InspectionList as a list row and handles taps on it. bind stores the list and reloads
 * it from the database. It then builds the title and subtitle from the field key id, the language
 * setting and label-title mode, falling back to placeholder text. It also sets the color bar,
 * deadline icon, image, checkbox and badge. onClick and onLongClick act on the stored list and the
 * shared SelectionCallback: a long press turns on selection mode, after which taps flip the
 * checkbox whose listener bind installed, while outside selection mode a tap opens the list.
 */
package app.checklist.inspection.ui;

import app.checklist.core.R;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.resources.StringIds;
import app.checklist.core.settings.AppSettings;

import com.dravanex.checklist.activities.InspectionListTemplates_ListActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.InspectionNavigator;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.view.ViewEffects;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.tasks.DeviceFlags;
import com.dravanex.checklist.helper.selection.SelectionCallback;

import java.util.UUID;

/**
 * The row registers itself as its own click and long-click listener, and its state is the
 * InspectionList most recently passed to bind.
 */
public class InspectionListViewHolder extends BaseItemHolder implements View.OnClickListener, View.OnLongClickListener {

    private TextView titleView;
    private TextView subtitleView;
    private ImageView firstIcon;
    private final ImageView badgeView;
    private View okView;
    private final ImageView imageView;
    private CheckBox checkBox;
    private View itemView;
    /**
     * Selection state shared across rows: whether selection mode is on and which list ids are
     * selected.
     */
    private SelectionCallback selectionCallback;
    /**
     * Set by bind before the update-suspension check, so clicks act on the latest bound list even
     * when its views were not redrawn.
     */
    private InspectionList inspectionList;

    /**
     * Child views are looked up once here; an id missing from the row layout leaves its field null
     * and bind would then fail on it.
     */
    public InspectionListViewHolder(View view, SelectionCallback callback) {
        super(view);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        selectionCallback = callback;
        titleView = view.findViewById(R.id.listitem_label);
        subtitleView = view.findViewById(R.id.listitem_sublabel);
        firstIcon = view.findViewById(R.id.listitem_frist);
        badgeView = view.findViewById(R.id.listitem_neu_badge);
        okView = view.findViewById(R.id.listitem_in_ordnung);
        imageView = view.findViewById(R.id.listitem_img);
        checkBox = view.findViewById(R.id.listitem_checkbox);
        itemView = view;
    }

    @Override
    public void onClick(View view) {
        try {
            // In selection mode a tap only flips the checkbox; the listener installed in bind then
            // records the selection and recolors the row.
            if (selectionCallback.isSelectionMode()) {
                checkBox.setChecked(!checkBox.isChecked());
            } else if (inspectionList != null) {
                // Templates and regular lists open through the same navigator call and differ only
                // in the boolean passed.
                if(inspectionList.IsTemplate()){
                    InspectionNavigator.openInspectionList(getActivity(), inspectionList, true);
                }else{
                    InspectionNavigator.openInspectionList(getActivity(), inspectionList, false);
                }
            } else {
                // Reached when the row is tapped before any InspectionList was bound; the user
                // gets a short toast built from two string resources.
                getLogger().warn("onClick", "InspectionList is NULL");
                Toast.makeText(view.getContext(), view.getContext().getResources().getString(StringIds.android_meldet) + " " + view.getContext().getResources().getString(StringIds.error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Exceptions are only logged, so a failing navigation never propagates out of the
            // click handler.
            getLogger().error("Clicked but Exception: " + ex.toString());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        try {
            // A long press outside selection mode turns the mode on and preselects this list if
            // CanBeSelected allows; inside selection mode it does nothing but is still consumed.
            if (!selectionCallback.isSelectionMode()) {

                if (inspectionList.CanBeSelected()) {
                    selectionCallback.setSelected(inspectionList.GetId(), true);
                }
                selectionCallback.setSelectionMode(true);

            }
        } catch (Exception ex) {
            getLogger().error("LongClicked but Exception: " + ex.toString());
        }
        // Returning true consumes the long press, so Android delivers no click on
        // release.
        return true;
    }

    @Override
    public void bind(Object object, FieldKey fieldKey){
        // Objects that are not an InspectionList are ignored, and the row keeps whatever it showed
        // before.
        if(object == null || !(object instanceof InspectionList))return;

        inspectionList = (InspectionList) object;

        // While updates are suspended, the list is stored for clicks but no view is touched.
        if(DeviceFlags.isUpdateSuspended())return;

        // Both texts are cleared and made visible first, because a reused row may still carry text
        // or GONE visibility from its previous item.
        titleView.setText("");
        subtitleView.setText("");

        subtitleView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);


        // The list is refreshed from the database before any getter is read, so every value below
        // comes from the refreshed object.
        getDatabaseHelper().refreshInspectionList(inspectionList, false);

        // The default title is code then title joined with " - "; several branches below overwrite
        // it.
        titleView.setText(StringUtils.join(" - ", new String[]{inspectionList.GetCode(), inspectionList.GetTitle()}));

        boolean showOnlyCurrentLang = ChecklistActivity.getAppContext().getSettingsDao().getSetting(Setting.SettingType.SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS).GetValue_AsBoolean();
        String subTitle = "";
        boolean useGivenSubtitle = false;

        // The field key id chooses how title and subtitle are composed; ids not matched here fall
        // through to the template-activity case and then to the default.
        int fkey = fieldKey.getId();
        // For id 5 the order becomes title then code, and only templates get a subtitle, prefixed
        // with the upper-cased language unless only current-language objects are shown.
        if(fkey == 5){
            titleView.setText(StringUtils.join(" - ", new String[]{inspectionList.GetTitle(), inspectionList.GetCode()}));
            if(inspectionList.IsTemplate()){
                if(showOnlyCurrentLang){
                    subTitle = inspectionList.GetDescription();
                }else{
                    subTitle = StringUtils.join(" - ", new String[]{inspectionList.GetLanguage().toUpperCase(), inspectionList.GetDescription()});
                }
            }
        }else if(fkey == 26){
            subTitle = StringUtils.join(" - ", new String[]{inspectionList.GetLanguage().toUpperCase(), inspectionList.GetDescription()});
        }else if(fkey == 16){
            // Without a creation date the subtitle stays empty and is hidden further down.
            if(inspectionList.GetCreationDate() != null){
                subTitle = DateFormatter.formatDate(inspectionList.GetCreationDate());
            }
        }else if(fkey == 30){
            if(showOnlyCurrentLang){
                subTitle = inspectionList.GetDescription();
            }else{
                subTitle = StringUtils.join(" - ", new String[]{inspectionList.GetLanguage().toUpperCase(), inspectionList.GetDescription()});
            }
        }else if(fkey == 17){
            // Id 17 leaves the subtitle empty and only prefixes the title with the upper-cased
            // language when all languages are shown.
            if(showOnlyCurrentLang){
                titleView.setText(titleView.getText());
            }else{
                titleView.setText(inspectionList.GetLanguage().toUpperCase() + " - " + titleView.getText());
            }
        }else if(getActivity() instanceof InspectionListTemplates_ListActivity){
            subTitle = StringUtils.join(" - ", new String[]{inspectionList.GetLanguage().toUpperCase(), inspectionList.GetGroup(), inspectionList.GetDescription()});
        }else{
           //Default mode
           subTitle = inspectionList.GetSubtitle(titleView.getContext());
           // Only this branch marks the subtitle as given, which is what later allows the danger
           // count to be appended.
           useGivenSubtitle = true;
        }

        // Title color is reset to black because the placeholder paths below may have set gray on
        // this reused row.
        titleView.setTextColor(itemView.getResources().getColor(R.color.black));

        // Label-title mode applies only to non-template lists and overrides the texts above for
        // ids 15, 57 and 11; for every list it reaches it clears useGivenSubtitle, so no danger
        // count is appended.
        if(AppSettings.getInstance().isLabelTitleMode() && !inspectionList.IsTemplate()){
            if(fieldKey.getId() == 15){
                //need obtain InspectionList to get title of this
                UUID tid = inspectionList.GetTemplateId();
                if(tid == null){
                    tid = getDatabaseHelper().getColumnValue(inspectionList, "id_template");
                }
                if(tid != null){
                    InspectionList template = getDatabaseHelper().getInspectionList(tid);
                    if(template != null){
                        subTitle = template.GetTitle();
                    }
                }

                if(inspectionList.ShouldHideCodeTitle() == false){
                    titleView.setText(StringUtils.join(" - ", new String[]{inspectionList.GetCode(), inspectionList.GetTitle()}));
                }else{
                    titleView.setText(inspectionList.GetSubtitle(titleView.getContext()));
                }

            }else if(fieldKey.getId() == 57){
                subTitle = inspectionList.GetSubtitle(titleView.getContext());
                titleView.setText(StringUtils.join(" - ", new String[]{inspectionList.GetCode(), inspectionList.GetTitle()}));
            }else if(fieldKey.getId() == 11){
                // Id 11 puts GetSubtitle in the title and moves code and title into the subtitle,
                // or empties the subtitle when code and title are to be hidden.
                if(inspectionList.ShouldHideCodeTitle() == false){
                    subTitle = StringUtils.join(" - ", new String[]{inspectionList.GetCode(), inspectionList.GetTitle()});
                }else{
                    subTitle = "";
                }

                titleView.setText(inspectionList.GetSubtitle(titleView.getContext()));



                //If InspectionListTitle is empty and only labels set and instead should label values show - show also labels
                if(StringUtils.isEmpty(titleView.getText().toString()) && inspectionList.ShouldHideCodeTitle()){
                    if(StringUtils.isEmpty(inspectionList.GetTitleLabelValues()) == false){
                        titleView.setText(itemView.getResources().getString(StringIds.please_fill) + ": " + inspectionList.GetTitleLabelValues());
                        titleView.setTextColor(itemView.getResources().getColor(R.color.gray2));
                    }
                }
            }
            useGivenSubtitle = false;
        }

        //Bei Prüflisten ohne Titel Label mögliche Alternative Bezeichnung ansetzen
        if(StringUtils.isEmpty(titleView.getText().toString()) && StringUtils.isEmpty(subTitle)){
            // Both texts are empty here, so a gray placeholder title is chosen by whether the list
            // is a template.
            if(inspectionList.IsTemplate()){
                titleView.setText(itemView.getResources().getString(StringIds.pruefliste_vorlage));
            }else{
                //Mangel
                titleView.setText(itemView.getResources().getString(StringIds.mangel));
            }

            titleView.setTextColor(itemView.getResources().getColor(R.color.gray2));
        }


        //Show or hide sub title
        if(StringUtils.isEmpty(subTitle)){
            subtitleView.setVisibility(View.GONE);
        }else{
            subtitleView.setText(subTitle);
            subtitleView.setVisibility(View.VISIBLE);
        }


        // The deadline icon is hidden here and shown again further down only if an earliest
        // deadline exists.
        firstIcon.setVisibility(View.GONE);
        LinearLayout mainLayout = itemView.findViewById(R.id.layout);

        // The main layout's weight is set to 97 while okView is visible and to 100 otherwise, and
        // it is reassigned on every path because the params object persists across binds.
        LinearLayout.LayoutParams colorLayoutParam = (LinearLayout.LayoutParams)mainLayout.getLayoutParams();

        boolean hasDeadline = inspectionList.GetEarliestDeadline() != null;


        // Read before the template check so the count is available to the subtitle suffix further
        // down.
        int countDangerousAssessments = inspectionList.GetCountDangerousAssessments();

        if(inspectionList.IsTemplate() == false){

            Assessment mostDangerousAssessment = null;
            if(inspectionList.GetMostDangerousAssessment() != null){
                // The most dangerous assessment is stored as an id and loaded from the database;
                // its color then fills okView.
                mostDangerousAssessment = getDatabaseHelper().getAssessment(inspectionList.GetMostDangerousAssessment());
            }

            if(mostDangerousAssessment != null){
                colorLayoutParam.weight = 97f;
                mainLayout.setLayoutParams(colorLayoutParam);

                okView.setVisibility(View.VISIBLE);
                // Color.parseColor needs the leading #, so "FF0000" becomes "#FF0000" while
                // "#FF0000" is used as is.
                if(mostDangerousAssessment.GetColor().startsWith("#")){
                    okView.setBackgroundColor(Color.parseColor(mostDangerousAssessment.GetColor()));
                }else{
                    okView.setBackgroundColor(Color.parseColor("#" + mostDangerousAssessment.GetColor()));
                }

            }else{
                colorLayoutParam.weight = 100f;
                mainLayout.setLayoutParams(colorLayoutParam);
                okView.setVisibility(View.GONE);
            }

        }else{
            //templates show no color bar
            colorLayoutParam.weight = 100f;
            mainLayout.setLayoutParams(colorLayoutParam);

            okView.setVisibility(View.GONE);
        }

        // Only the default subtitle gets the count: 1 uses the singular string and more uses the
        // plural, appended after " / " when text exists. For example, "Hall A" with 3 becomes
        // "Hall A / 3 " followed by the plural string.
        if(useGivenSubtitle && countDangerousAssessments > 0){
            subtitleView.setVisibility(View.VISIBLE);
            if(countDangerousAssessments == 1){
                if(subtitleView.getText().toString().length() > 0){
                    subtitleView.setText(subtitleView.getText() + " / " + countDangerousAssessments  + " " + itemView.getResources().getString(StringIds.gefaehrdung));
                }else{
                    subtitleView.setText(countDangerousAssessments  + " " + itemView.getResources().getString(StringIds.gefaehrdung));
                }
            }else{
                if(subtitleView.getText().toString().length() > 0){
                    subtitleView.setText(subtitleView.getText() + " / " + countDangerousAssessments  + " " + itemView.getResources().getString(StringIds.gefaehrdungen));
                }else{
                    subtitleView.setText(countDangerousAssessments  + " " + itemView.getResources().getString(StringIds.gefaehrdungen));
                }
            }
        }

        // If only the subtitle has text, it is moved into the title, so the row never shows an
        // empty title above a subtitle.
        if(StringUtils.isEmpty(titleView.getText().toString()) && StringUtils.isEmpty(subtitleView.getText().toString()) == false){
            titleView.setText(subtitleView.getText());
            titleView.setVisibility(View.VISIBLE);
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
        }

        if(hasDeadline){
            firstIcon.setVisibility(View.VISIBLE);
        }else{
            firstIcon.setVisibility(View.GONE);
        }

        // The default image is set on every bind so a reused row never keeps the previous list's
        // icon.
        imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_cell_mangel));

        //Set icon if available
        if(!StringUtils.isEmpty(inspectionList.GetIcon())){
            try{
                // The icon is looked up by name among the drawable resources; getIdentifier
                // returns 0 for an unknown name, and the default image then stays.
                int resId = itemView.getResources().getIdentifier(inspectionList.GetIcon(), "drawable", itemView.getContext().getPackageName());
                if(resId != 0) imageView.setImageResource(resId);
            }catch(Exception ex){
                imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_cell_mangel));
            }
        }


        //In Selection Mode zeige auswahl box
        if(selectionCallback.isSelectionMode() && inspectionList.CanBeSelected()){
            // The listener is replaced before setChecked, so restoring the checked state reports
            // this list's id rather than the id of the list bound before.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                selectionCallback.setSelected(inspectionList.GetId(), checked);
                if(checked){
                    itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.list_selected_bg));
                }else{
                    itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.white));
                }
                }
            });
            checkBox.setVisibility(View.VISIBLE);
            boolean isChecked = selectionCallback.isSelected(inspectionList.GetId());
            checkBox.setChecked(isChecked);
            if(isChecked){
                itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.list_selected_bg));
            }else{
                itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.white));
            }
        }else{
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.white));
            // A no-op listener is installed before setChecked(false), so unchecking a reused row
            // does not deselect the list it showed earlier.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {}
            });
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }

        if(inspectionList.IsHighlighted()){
            badgeView.setVisibility(View.VISIBLE);
        }else{
            badgeView.setVisibility(View.GONE);
        }

        // AppSettings gets the last word on the title and subtitle views, after all the text and
        // color set above.
        AppSettings.getInstance().decorate(inspectionList, titleView, subtitleView, fieldKey);

        ViewEffects.applyEffect(itemView, ViewEffects.EffectDuration.FIFTY);
    }
}
