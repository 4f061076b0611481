/*
 * Wraps an inspection item together with a number. The number stays null until setNumber is
 * called, so callers of getNumber must handle null.
 */
package app.export;

import com.dravanex.checklist.data.InspectionItem;

public class ItemEntry {
    private Integer number;
    private InspectionItem item;

    public ItemEntry(InspectionItem item){
        this.item = item;
    }

    public void setNumber(Integer number){
        this.number = number;
    }

    public Integer getNumber(){
        return this.number;
    }

    public InspectionItem getItem(){
        return this.item;
    }
}
