/*
 * Shows one InspectionPoint as a row with a partly grayed title and an answer box. bind builds the
 * title from the point's title, plus its comment for points of type 2 and a photo count. It colors
 * the first part black and the rest gray, and dims template rows unless they are user templates.
 * The answer box is filled from the chosen Assessment, or shows a plus icon when assessments are
 * available. A tap encodes the point into a Bundle and starts InspectionPoint_Activity for a
 * result from the given ChecklistActivity.
 */
package app.checklist.inspection.ui;

import app.checklist.core.R;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;

import com.dravanex.checklist.activities.InspectionPoint_Activity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.ActivityUtils;
import com.dravanex.checklist.helper.ColorUtils;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.view.ViewEffects;

import java.util.ArrayList;
import java.util.UUID;

public class InspectionPointViewHolder extends RecyclerView.ViewHolder {

    private Logger logger;

    private View itemView;

    private TextView titleView;
    private final RelativeLayout answerBox;
    private final ImageView plusIcon;
    private TextView answerText;


    public InspectionPointViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        titleView = itemView.findViewById(R.id.prueffrage);
        answerBox = itemView.findViewById(R.id.answer_box);
        plusIcon = itemView.findViewById(R.id.answer_plus);
        answerText = itemView.findViewById(R.id.answer_text);
    }


    /**
     * The logger is created lazily on first use and reused afterwards.
     */
    public Logger getLogger() {
        if (this.logger == null) {
            this.logger = new Logger(InspectionPointViewHolder.class.getName());
        }
        return this.logger;
    }



    /**
     * Returns false only for a null object; the object must be an InspectionPoint, because the
     * cast below throws for any other type.
     */
    public boolean bind(final ISettable object, final ChecklistActivity activity){

        if(object == null){
            getLogger().info("Object or ColumnName is NULL " + object);
            return false;
        }


        final InspectionPoint point = (InspectionPoint)object;


        // The answer box is reset and gets the bound point as its view tag before any content is
        // set.
        ViewEffects.reset(answerBox);
        answerBox.setTag(point);






        //-----------------------------------------
        //Fotos
        //-----------------------------------------
        int countPhotos = AttachmentFiles.countPhotos(point);



        ArrayList<String> titleInfo = new ArrayList<String>();
        
        titleInfo.add(point.GetTitle());

        // A comment is added only for points of type 2 whose comment is not empty.
        if(point.GetType().intValue() == 2 && !StringUtils.isEmpty(point.GetComment())){
            String comment = point.GetComment();
            titleInfo.add(comment);
        }

        if(countPhotos > 0){
            // The photo count is passed both as the plural quantity and as the format argument.
            String photoText = activity.getResources().getQuantityString(R.plurals.fotos, countPhotos, countPhotos);
            titleInfo.add(photoText);
        }

        // The plain title is set first, so the row shows it even if building the spans below
        // fails.
        titleView.setText(point.GetTitle());

        String joinedTitle = StringUtils.join(" - ", titleInfo);

        Spannable spannabletitle = new SpannableString(joinedTitle);

        // countTitles starts at 1 so that the first part can be recognized and kept black.
        int countTitles = 1;
        int searchFrom = 0;

        // First part in black, all following parts in gray
        for(String title : titleInfo){

            int color = Color.BLACK;
            if(countTitles != 1){
                color = Color.GRAY;
            }

            try{
                // For every part after the first, the span starts 3 characters early to cover " -
                // ". For "Gate - ok", the part "ok" starts at 7 and ends at 9, so gray covers 4 to
                // 9. indexOf searches from just after the previous part and its separator.
                int start = joinedTitle.indexOf(title, countTitles != 1 ? searchFrom + 3 : searchFrom);
                int offset = title.length();
                int end = start + offset;
                searchFrom = end;

                if(countTitles != 1){
                    start = start - 3; //include the " - " separator
                }

                spannabletitle.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                countTitles++;
            }catch(Exception ex){

            }
        }

        try{
            titleView.setText(spannabletitle);
        }catch(Exception ex){

        }



        //-----------------------------------------
        //Ermittle Antworttext
        //-----------------------------------------
        UUID answerUUID = point.GetAssessmentId();

        InspectionList list = point.GetInspectionSection().GetInspectionList();

        // Alpha is set in both branches because the same view is reused for other points.
        if(list.IsTemplate() && !list.IsUserTemplate()){
            //Vorlagen abgeschwächt darstellen, ausser wenn es eine User_Vorlage ist
            titleView.setAlpha(0.7f);

        }else{
            titleView.setAlpha(1f);
        }



        answerBox.setVisibility(View.VISIBLE);

        // With an answer, the box shows the assessment's title, or its x/y position for matrix
        // lists, on the assessment's color, with white text when ColorUtils judges the color not
        // light.
        if(answerUUID != null){
            Assessment assessment = activity.getDatabaseHelper().getAssessment(answerUUID);
            String color = assessment.GetColor();
            String title = assessment.GetTitle();

            //check if matrix
            AssessmentList assessmentList = activity.getDatabaseHelper().getAssessmentList(point.GetAssessmentListId());
            if(assessmentList.IsMatrix()){
                // For a matrix, XPos 2 and YPos 3 give "2 / 3", then a newline and the nach_nohl
                // string.
                answerText.setText(assessment.GetXPos() + " / " + assessment.GetYPos() + "\n" + activity.getResources().getString(StringIds.nach_nohl));
            }else{
                answerText.setText(StringUtils.localize(title, activity));
            }

            if(color.startsWith("#")){
                answerBox.setBackgroundColor(Color.parseColor(color));
            }else{
                answerBox.setBackgroundColor(Color.parseColor("#" + color));
            }

            answerText.setTextColor(activity.getResources().getColor(R.color.black));
            if(ColorUtils.isLight(assessment.GetColor()) == false){
                answerText.setTextColor(activity.getResources().getColor(R.color.white));
            }

            plusIcon.setVisibility(View.GONE);
        }else{

            // Without an answer, the gray box with the plus icon appears only if the list has at
            // least one assessment; otherwise the box is INVISIBLE and still keeps its space in
            // the layout.
            AssessmentList assessmentList = activity.getDatabaseHelper().getAssessmentList(point.GetAssessmentListId());
            if(assessmentList != null && assessmentList.GetAssessments().size() > 0){
                answerText.setText("");
                answerBox.setBackgroundColor(activity.getResources().getColor(R.color.gray3));
                plusIcon.setVisibility(View.VISIBLE);
            }else{
                answerBox.setVisibility(View.INVISIBLE); //no assessments to choose from
            }
        }

        // A new listener is set on each bind so a tap always carries the point bound last, with
        // request code 123 passed to startActivityForResult.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, InspectionPoint_Activity.class);
                Bundle bundle = new Bundle();

                point.EncodeInto(bundle);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 123);

                // The transition is applied right after the activity start it belongs to.
                ActivityUtils.applyTransition(activity);
            }
        });

        ViewEffects.applyEffect(itemView, ViewEffects.EffectDuration.FIFTY);

        return true;
    }
}
