package com.dravanex.checklist.helper.database;

import android.content.Context;

import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.LabelValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Test data built the way the app builds it in memory: an answer list (ok / not ok / danger), and
 * an inspection "Lager Nord" with a customer, two objects ("Regal 1" with a static field and a
 * checklist, "Regal 2" without) and a checklist of two sections with three answered points; the
 * first point has a photo attachment.
 */
public class SampleInspection {

    public static final Date DEADLINE = new Date(1700000000000L);

    public AssessmentList answers;
    public Assessment ok;
    public Assessment notOk;
    public Assessment danger;
    public Inspection inspection;
    public InspectionItem shelf1;
    public InspectionItem shelf2;
    public InspectionList checklist;
    public LabelValue location;
    public FileAttachment photo;

    /**
     * Stores the answer list as StartUpChecks does, then builds (but does not save) the inspection.
     */
    public SampleInspection(AppDatabaseHelper db, Context context) throws Exception {
        answers = new AssessmentList();
        answers.SetType(2);
        answers.SetDescription("Gefahr / nicht ok / ok");
        ok = answer("androidres_listen_antwort_ok", "#00FF00", 0, 0);
        notOk = answer("androidres_listen_antwort_nicht_ok", "#FFFF00", 2, 1);
        danger = answer("androidres_listen_antwort_gefahr", "#FF0000", 3, 2);
        ArrayList<AssessmentList> lists = new ArrayList<>();
        lists.add(answers);
        db.saveAssessmentLists(lists);
        db.saveAssessments(new ArrayList<>(answers.GetAssessments()));

        inspection = new Inspection();
        inspection.SetName("Lager Nord");
        inspection.SetCode("P-1");
        inspection.SetInspectionDateStart(new Date(1690000000000L));
        inspection.InitializeDefaultContent(context);
        inspection.GetCustomer().Set(Contact.COL_COMPANY, "ACME");

        shelf1 = new InspectionItem(inspection);
        shelf1.SetBezeichnung("Regal 1");
        shelf1.SetCode("R1");
        location = new LabelValue("Standort", null, "Halle 3", 7);
        location.SetId(UUID.randomUUID());
        shelf1.AddFromXmlCreatedLabelValue(location);
        shelf1.AddStaticField(location.GetId());
        shelf2 = new InspectionItem(inspection);
        shelf2.SetBezeichnung("Regal 2");
        shelf2.SetCode("R2");
        inspection.AddFromXmlCreatedInspectionItem(shelf1);
        inspection.AddFromXmlCreatedInspectionItem(shelf2);

        checklist = new InspectionList(shelf1, null);
        checklist.SetTitle("Regalpruefung");
        checklist.SetCode("L1");
        shelf1.AddInspectionList(checklist);
        InspectionSection frame = section("Rahmen", 1);
        InspectionPoint upright = point(frame, "Stuetze", 1, ok);
        upright.SetComment("in Ordnung");
        InspectionPoint beam = point(frame, "Traeger", 2, danger);
        beam.SetDeadline(DEADLINE);
        beam.SetMeasure("austauschen");
        InspectionSection floor = section("Boden", 2);
        point(floor, "Verankerung", 1, notOk);

        photo = FileAttachment.GetFrom(new File(UUID.randomUUID() + ".jpg"), "image/jpeg");
        upright.AddFileAttachment(photo.GetId());

        // the answers decide the checklist's cached danger and deadline, as after answering in the app
        checklist.RefetchAllCachingFieldsTogether();
    }

    /**
     * Saves the photo record, then the inspection with everything below it, as an import does.
     */
    public void save(AppDatabaseHelper db) throws Exception {
        db.saveFileAttachment(photo);
        db.saveInspection(inspection);
    }

    private Assessment answer(String title, String color, int grade, int y) {
        Assessment a = new Assessment();
        a.SetTitle(title);
        a.SetColor(color);
        a.SetDangermentGrade(grade);
        a.SetYPos(y);
        a.SetAssessmentList(answers);
        answers.AddAssessment(a);
        return a;
    }

    private InspectionSection section(String title, int order) {
        InspectionSection s = new InspectionSection(checklist);
        s.SetTitle(title);
        s.SetOrderId(order);
        checklist.AddInspectionSection(s);
        return s;
    }

    private InspectionPoint point(InspectionSection s, String title, int order, Assessment answer) {
        InspectionPoint p = new InspectionPoint(s, answers.GetId());
        p.SetTitle(title);
        p.SetOrderId(order);
        p.SetAssessmentId(answer.GetId());
        s.AddInspectionPoint(p);
        return p;
    }
}
