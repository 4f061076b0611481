package com.dravanex.checklist.helper.xml;

import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.helper.ExportAsXml;
import com.dravanex.checklist.helper.ProgressListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the app's XML form of its objects: the bundled assessment lists, checklist templates and
 * text templates, and exported inspections.
 * <p>
 * An object is an element named after its type (inspection, inspectionitem, inspectionlist,
 * inspectionsection, inspectionpoint, labelvalue, assessmentlist, assessment, texttemplate). Its
 * columns are child elements named as in its GetXmlProperties, holding the value as text, and are
 * handed to Set in that order. Its children sit in a container element named after the collection
 * column: inspectionitems, inspectionlists, inspectionsections, inspectionpoints, assessments, and
 * staticfields / extrafields for label values. A file of assessment lists has the root
 * assessmentlists. An object without an id gets a random one, so that its children can point at
 * it. Parsed objects are not saved; label values (and the items of an inspection) come back
 * through the FromXmlCreated lists that AppDatabaseHelper and ObjectListSet save.
 * <p>
 * The progress arguments give the range (from, to) that a long parse reports through the
 * listener; with a null listener they are not used.
 */
public class XmlParser {

    public static final String TAG_INSPECTION = "inspection";
    public static final String TAG_INSPECTIONITEM = "inspectionitem";
    public static final String TAG_INSPECTIONLIST = "inspectionlist";
    public static final String TAG_INSPECTIONSECTION = "inspectionsection";
    public static final String TAG_INSPECTIONPOINT = "inspectionpoint";
    public static final String TAG_LABELVALUE = "labelvalue";
    public static final String TAG_ASSESSMENTLISTS = "assessmentlists";
    public static final String TAG_ASSESSMENTLIST = "assessmentlist";
    public static final String TAG_ASSESSMENT = "assessment";
    public static final String TAG_TEXTTEMPLATE = "texttemplate";

    public static final String TAG_INSPECTIONITEMS = "inspectionitems";
    public static final String TAG_INSPECTIONLISTS = "inspectionlists";
    public static final String TAG_INSPECTIONSECTIONS = "inspectionsections";
    public static final String TAG_INSPECTIONPOINTS = "inspectionpoints";
    public static final String TAG_ASSESSMENTS = "assessments";
    public static final String TAG_STATICFIELDS = "staticfields";
    public static final String TAG_EXTRAFIELDS = "extrafields";

    private XmlParser() {
    }

    // ------------------------------------------------------------------ entry points

    /** The lists of a file whose root is assessmentlists (or a single assessmentlist); null for another root. */
    public static ArrayList<AssessmentList> parseAssessmentLists(InputStream in, ProgressListener progress, int progressFrom, int progressTo) throws IOException {
        Element root = readRoot(in);
        ArrayList<AssessmentList> result = new ArrayList<AssessmentList>();
        if (root.getTagName().equals(TAG_ASSESSMENTLIST)) {
            result.add(toAssessmentList(root));
        } else if (root.getTagName().equals(TAG_ASSESSMENTLISTS)) {
            List<Element> lists = children(root, TAG_ASSESSMENTLIST);
            for (int i = 0; i < lists.size(); i++) {
                result.add(toAssessmentList(lists.get(i)));
                report(progress, progressFrom, progressTo, i + 1, lists.size());
            }
        } else {
            return null;
        }
        return result;
    }

    /** A text template (root texttemplate); null for another root. */
    public static TextTemplate parseTemplate(InputStream in, ProgressListener progress, int progressFrom, int progressTo) throws IOException {
        Element root = readRoot(in);
        if (!root.getTagName().equals(TAG_TEXTTEMPLATE)) {
            return null;
        }
        return fill(new TextTemplate(), root);
    }

    /** A checklist or checklist template with its sections, points and fields (root inspectionlist); null for another root. */
    public static InspectionList parseInspectionList(InputStream in, ProgressListener progress, int progressFrom, int progressTo) throws IOException {
        Element root = readRoot(in);
        if (!root.getTagName().equals(TAG_INSPECTIONLIST)) {
            return null;
        }
        return toInspectionList(root, null);
    }

    /** An inspection with its fields, objects and their checklists (root inspection); null for another root. */
    public static Inspection parseInspection(InputStream in, ProgressListener progress, int progressFrom, int progressTo) throws IOException {
        Element root = readRoot(in);
        if (!root.getTagName().equals(TAG_INSPECTION)) {
            return null;
        }
        Inspection inspection = fill(new Inspection(), root);
        for (LabelValue lv : labelValues(root, TAG_STATICFIELDS)) {
            inspection.AddStaticField(lv.GetId());
            inspection.AddFromXmlCreatedLabelValue(lv);
        }
        for (LabelValue lv : labelValues(root, TAG_EXTRAFIELDS)) {
            inspection.AddExtraField(lv.GetId());
            inspection.AddFromXmlCreatedLabelValue(lv);
        }
        // customer and contractor, as ExportAsXml writes them
        for (Element c : grandChildren(root, ExportAsXml.TAG_CONTACTS, ExportAsXml.TAG_CONTACT)) {
            inspection.AddFromXmlCreatedContact(fill(new Contact(inspection, null), c));
        }
        List<Element> items = grandChildren(root, TAG_INSPECTIONITEMS, TAG_INSPECTIONITEM);
        for (int i = 0; i < items.size(); i++) {
            InspectionItem item = toInspectionItem(items.get(i), inspection);
            inspection.AddInspectionItem(item);
            inspection.AddFromXmlCreatedInspectionItem(item);
            report(progress, progressFrom, progressTo, i + 1, items.size());
        }
        return inspection;
    }

    // ------------------------------------------------------------------ objects

    private static AssessmentList toAssessmentList(Element e) {
        AssessmentList list = fill(new AssessmentList(), e);
        for (Element a : grandChildren(e, TAG_ASSESSMENTS, TAG_ASSESSMENT)) {
            Assessment assessment = fill(new Assessment(), a);
            assessment.SetAssessmentList(list);
            list.AddAssessment(assessment);
        }
        return list;
    }

    private static InspectionItem toInspectionItem(Element e, Inspection inspection) {
        InspectionItem item = fill(new InspectionItem(inspection), e);
        for (LabelValue lv : labelValues(e, TAG_STATICFIELDS)) {
            item.AddStaticField(lv.GetId());
            item.AddFromXmlCreatedLabelValue(lv);
        }
        for (LabelValue lv : labelValues(e, TAG_EXTRAFIELDS)) {
            item.AddExtraField(lv.GetId());
            item.AddFromXmlCreatedLabelValue(lv);
        }
        for (Element l : grandChildren(e, TAG_INSPECTIONLISTS, TAG_INSPECTIONLIST)) {
            item.AddInspectionList(toInspectionList(l, item));
        }
        return item;
    }

    private static InspectionList toInspectionList(Element e, InspectionItem parent) {
        InspectionList list = fill(new InspectionList(), e);
        list.SetParent(parent);
        for (LabelValue lv : labelValues(e, TAG_STATICFIELDS)) {
            list.AddStaticField(lv.GetId());
            list.AddFromXmlCreatedLabelValue(lv);
        }
        for (LabelValue lv : labelValues(e, TAG_EXTRAFIELDS)) {
            list.AddExtraField(lv.GetId());
            list.AddFromXmlCreatedLabelValue(lv);
        }
        for (Element s : grandChildren(e, TAG_INSPECTIONSECTIONS, TAG_INSPECTIONSECTION)) {
            InspectionSection section = fill(new InspectionSection(list), s);
            for (Element p : grandChildren(s, TAG_INSPECTIONPOINTS, TAG_INSPECTIONPOINT)) {
                section.AddInspectionPoint(fill(new InspectionPoint(section, null), p));
            }
            list.AddInspectionSection(section);
        }
        return list;
    }

    private static ArrayList<LabelValue> labelValues(Element owner, String container) {
        ArrayList<LabelValue> result = new ArrayList<LabelValue>();
        for (Element e : grandChildren(owner, container, TAG_LABELVALUE)) {
            result.add(fill(new LabelValue(), e));
        }
        return result;
    }

    /** Hands each column the element has to Set, in GetXmlProperties order; gives a missing id a random one. */
    private static <T extends ISerializable> T fill(T object, Element e) {
        for (String property : object.GetXmlProperties()) {
            Element value = child(e, property);
            if (value != null) {
                object.Set(property, value.getTextContent());
            }
        }
        if (object.GetId() == null) {
            object.Set("id", UUID.randomUUID());
        }
        return object;
    }

    // ------------------------------------------------------------------ XML

    private static Element readRoot(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            try {
                // Imported files come from outside: no DOCTYPE, so no external entities.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception notSupported) {
                // a parser without this feature expands no external entities here either
            }
            Document doc = factory.newDocumentBuilder().parse(in);
            return doc.getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Not readable as XML: " + e.getMessage(), e);
        }
    }

    /** The first direct child element with this name, or null. */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        ArrayList<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** The elements named name inside the container child of parent; empty when there is no container. */
    private static List<Element> grandChildren(Element parent, String container, String name) {
        Element c = child(parent, container);
        return c == null ? new ArrayList<Element>() : children(c, name);
    }

    private static void report(ProgressListener progress, int from, int to, int done, int count) {
        if (progress != null && count > 0) {
            progress.setProgress(from + (done * (to - from)) / count);
        }
    }
}
