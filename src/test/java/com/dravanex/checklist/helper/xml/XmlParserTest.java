/*
 * Parses bundled assets with XmlParser: a shelf-rack template, the traffic-light answer list that
 * its points refer to, and the same template passed to parseTemplate. The tests check the template
 * flags and language, the tree of sections and points with its back references, the link by id
 * from a point to its answer list, and the static field that comes with the list.
 */
package com.dravanex.checklist.helper.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;


import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.LabelValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

/** Reads the bundled data the way StartUpChecks does. */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    /**
     * The asset's file name is the id of the list inside it, which the first test checks.
     */
    private static final String RACK_TEMPLATE = "vorlagen/a1de0100-0000-4000-8000-000000000000.xml";

    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void readsATemplateWithItsSectionsPointsAndFields() throws Exception {
        InspectionList list;
        try (InputStream in = assets.open(RACK_TEMPLATE)) {
            list = XmlParser.parseInspectionList(in, null, 100, 100);
        }
        assertEquals(UUID.fromString("a1de0100-0000-4000-8000-000000000000"), list.GetId());
        assertTrue(list.IsTemplate());
        assertFalse(list.IsUserTemplate());
        assertEquals("de", list.GetLanguage());
        // The template holds two sections, and the first of them holds two points.
        assertEquals(2, list.GetInspectionSections().size());

        ArrayList<AssessmentList> trafficLights;
        try (InputStream in = assets.open("antwortmoeglichkeiten/ampel.xml")) {
            trafficLights = XmlParser.parseAssessmentLists(in, null, 100, 100);
        }
        InspectionSection frames = list.GetInspectionSections().get(0);
        // assertSame requires the back references to be the very parent objects, not equal copies.
        assertSame(list, frames.GetInspectionList());
        assertEquals(2, frames.GetInspectionPoints().size());
        InspectionPoint first = frames.GetInspectionPoints().get(0);
        assertSame(frames, first.GetInspectionSection());
        // A point names its answer list only by id, so the separate ampel file must carry that
        // same id. That list holds three answers.
        assertEquals(trafficLights.get(0).GetId(), first.GetAssessmentListId());
        assertEquals(3, trafficLights.get(0).GetAssessments().size());

        // the field comes with the list to be saved with it, and the list holds its id
        LabelValue field = list.GetFromXmlCreatedLabelValues().get(0);
        assertEquals("Regal-Nr.", field.GetLabel());
        // The list's static fields hold the parsed field's id, so the field and the list stay
        // linked through the id.
        assertTrue(list.GetStaticFields().contains(field.GetId()));
    }

    @Test
    public void anotherKindOfFileGivesNull() throws Exception {
        try (InputStream in = assets.open(RACK_TEMPLATE)) {
            // A file of another kind makes parseTemplate return null instead of throwing.
            assertNull(XmlParser.parseTemplate(in, null, 100, 100));
        }
    }
}
