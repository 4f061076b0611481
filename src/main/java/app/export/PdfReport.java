/*
 * Holds the target file, the report section and the item entries of one PDF report.
 */
package app.export;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.UUID;

public class PdfReport {
    public enum ReportSection {
        DECKBLATT,
        VERZEICHNIS,
        MASSNAHMENPLAN
    }

    private File file;
    /**
     * Keyed by the item's id and kept in insertion order. Adding a second entry for the same item
     * replaces the first but keeps its original position.
     */
    private LinkedHashMap<UUID, ItemEntry> entries = new LinkedHashMap<UUID, ItemEntry>();

    private ReportSection section;

    public PdfReport(File file, ReportSection section){
        this.file = file;
        this.section = section;
    }

    public File getFile(){
        return this.file;
    }

    public LinkedHashMap<UUID, ItemEntry> getEntries(){
        return this.entries;
    }

    public ReportSection getSection(){
        return this.section;
    }

    public void addEntry(ItemEntry entry){
        this.entries.put(entry.getItem().GetId(), entry);
    }

    public void setPage(int page){
    }
}
