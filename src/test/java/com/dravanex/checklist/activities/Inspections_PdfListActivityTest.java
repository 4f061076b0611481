package com.dravanex.checklist.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;
import app.export.dialog.ExportOptions;
import app.export.dialog.ListDialog;

import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PDF report made through the PDF list's dialogs, for a saved inspection "Lager Nord" with
 * two objects (R1 with a checklist of two answered points and one open point, R2 without), a
 * photo on a point and the inspector's signature. The PDF is read back with PDFBox.
 */
@RunWith(RobolectricTestRunner.class)
public class Inspections_PdfListActivityTest {

    private ActivityController<Inspections_PdfListActivity> screen;
    private Inspection inspection;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        screen = Robolectric.buildActivity(Inspections_PdfListActivity.class).setup();
        FileStorage.init(screen.get());
        inspection = saveInspection(screen.get().getDatabaseHelper(), screen.get());
        Inspection rd = screen.get().getDatabaseHelper().getInspection(inspection.GetId()); System.out.println("READ " + rd + " items " + rd.GetInspectionItems().size() + " cust " + rd.GetCustomer() + " same " + (rd == inspection));
        InspectionItem it0 = screen.get().getDatabaseHelper().getInspectionItem(inspection.GetInspectionItems().iterator().next().GetId()); System.out.println("ITEM " + it0 + " insp " + it0.GetInspection() + " same " + (it0.GetInspection() == inspection));
    }

    @After
    public void tearDown() {
        ExportOptions.filterBySelection = false;
        ExportOptions.reportTaskOption = null;
        ListDialog.selectedIds.clear();
        screen.destroy();
    }

    @Test
    public void reportHoldsCoverMeasurePlanAndDirectoryAndIsOffered() throws Exception {
        File report = makeReportThroughDialogs();

        String text = pdfText(report);
        assertTrue(text, text.contains("Lager Nord"));
        assertTrue(text, text.contains("R1"));
        assertTrue(text, text.contains("R2"));
        assertTrue(text, text.contains("in Ordnung"));
        assertTrue(text, text.contains("Mangel"));
        // without a filter the open point is printed too
        assertTrue(text, text.contains("Verankerung"));
        // Arabic numbers on the measure plan, Roman ones on cover sheet and directory
        assertTrue(text, text.contains("Seite 1 von"));
        assertTrue(text, text.contains("Seite I von II"));

        // marked exported: the objects carry the report date
        InspectionItem shelf = screen.get().getDatabaseHelper().getInspectionItem(inspection.GetInspectionItems().iterator().next().GetId());
        assertNotNull(shelf.GetReportDate());

        // the success dialog opens the report in a viewer
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void answeredOnlyOptionLeavesOpenPointsOut() throws Exception {
        // the option "only answered points" ticked in the screen's options dialog
        AlertDialog options = screen.get().showOptionsDialog();
        ListView rows = options.getListView();
        int row = -1;
        String label = screen.get().getString(app.resources.StringIds.gesetzter_auswahl);
        for (int i = 0; i < rows.getCount(); i++) {
            if (label.equals(String.valueOf(rows.getItemAtPosition(i)))) {
                row = i;
            }
        }
        shadowOf(rows).performItemClick(row);
        assertTrue(ExportOptions.filterBySelection);
        options.dismiss();

        String text = pdfText(makeReportThroughDialogs());
        assertTrue(text, text.contains("Stuetze"));
        assertTrue(text, text.contains("Traeger"));
        assertFalse(text, text.contains("Verankerung"));
    }

    /**
     * Picks the inspection, selects all objects in the PDF_INSPECTIONITEMS dialog, confirms and
     * waits for the report task to end with its success dialog.
     */
    private File makeReportThroughDialogs() throws Exception {
        screen.get().createReport(inspection);
        AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) items.findViewById(R.id.all_checkbox)).setChecked(true);
        items.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File report = Inspections_PdfListActivity.getReportFile(inspection);
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog() != items && report.exists()) {
                return report;
            }
            Thread.sleep(50);
        }
        System.out.println("ERRLOG " + app.export.PdfReportHelper.getErrorLog()); System.out.println("DIALOG " + ShadowDialog.getLatestDialog() + " temp " + java.util.Arrays.toString(new File(FileStorage.getPdfTempPath()).list()) + " dir " + java.util.Arrays.toString(report.getParentFile().list()));
        throw new AssertionError("no report " + report);
    }

    private static String pdfText(File pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    private static Inspection saveInspection(AppDatabaseHelper db, Context context) throws Exception {
        AssessmentList answers = new AssessmentList();
        answers.SetType(2);
        answers.SetDescription("ok / Mangel");
        Assessment ok = answer(answers, "in Ordnung", "#599B0C", 0);
        Assessment defect = answer(answers, "Mangel", "#D7243A", 2);
        ArrayList<AssessmentList> lists = new ArrayList<>();
        lists.add(answers);
        db.saveAssessmentLists(lists);
        db.saveAssessments(new ArrayList<>(answers.GetAssessments()));

        Inspection inspection = new Inspection();
        inspection.SetName("Lager Nord");
        inspection.SetCode("P-1");
        inspection.SetInspectionDateStart(new Date());
        inspection.InitializeDefaultContent(context);
        inspection.Set(Inspection.COL_INSPECTOR, "Erika Pruefer");

        InspectionItem shelf1 = new InspectionItem(inspection);
        shelf1.SetBezeichnung("Regal 1");
        shelf1.SetCode("R1");
        InspectionItem shelf2 = new InspectionItem(inspection);
        shelf2.SetBezeichnung("Regal 2");
        shelf2.SetCode("R2");
        inspection.AddFromXmlCreatedInspectionItem(shelf1);
        inspection.AddFromXmlCreatedInspectionItem(shelf2);

        InspectionList checklist = new InspectionList(shelf1, null);
        checklist.SetTitle("Regalpruefung");
        checklist.SetCode("L1");
        shelf1.AddInspectionList(checklist);
        InspectionSection frame = new InspectionSection(checklist);
        frame.SetTitle("Rahmen");
        frame.SetOrderId(1);
        checklist.AddInspectionSection(frame);
        InspectionPoint upright = point(frame, answers, "Stuetze", 1, ok);
        point(frame, answers, "Traeger", 2, defect).SetMeasure("austauschen");
        point(frame, answers, "Verankerung", 3, null);
        checklist.RefetchAllCachingFieldsTogether();

        FileAttachment photo = FileAttachment.GetFrom(new File(UUID.randomUUID() + ".jpg"), "image/jpeg");
        upright.AddFileAttachment(photo.GetId());
        UUID signId = UUID.randomUUID();
        inspection.SetSign(signId);

        db.saveFileAttachment(photo);
        db.saveInspection(inspection);

        // the photo and the drawn signature as the app stores them in the inspection's folder
        writeImage(new File(FileStorage.getAttachmentDir(upright), photo.GetId() + ".jpg"), "jpg");
        writeImage(new File(FileStorage.getInspectionPath(inspection), signId + ".png"), "png");
        assertEquals(1, AttachmentFiles.getAttachmentFiles(upright).size());
        assertTrue(FileStorage.getSignFile(inspection).exists());
        return inspection;
    }

    private static Assessment answer(AssessmentList list, String title, String color, int grade) {
        Assessment a = new Assessment();
        a.SetTitle(title);
        a.SetColor(color);
        a.SetDangermentGrade(grade);
        a.SetAssessmentList(list);
        list.AddAssessment(a);
        return a;
    }

    private static InspectionPoint point(InspectionSection section, AssessmentList list, String title, int order, Assessment answer) {
        InspectionPoint p = new InspectionPoint(section, list.GetId());
        p.SetTitle(title);
        p.SetOrderId(order);
        if (answer != null) {
            p.SetAssessmentId(answer.GetId());
        }
        section.AddInspectionPoint(p);
        return p;
    }

    private static void writeImage(File file, String format) throws Exception {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, x < 30 ? 0x336699 : 0xCC9933);
            }
        }
        file.getParentFile().mkdirs();
        assertTrue(ImageIO.write(image, format, file));
    }
}
