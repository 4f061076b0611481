/*
 * Contract for generic list entries: each reports display and selection state and supplies search
 * text, a filter verdict and field-based separator text and sort keys.
 */
package com.dravanex.checklist.data.helper;

import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.filter.FilterCriteria;
import com.dravanex.checklist.helper.filter.FieldKey;

import java.util.UUID;

public interface IGenericListItem
{
	boolean IsHighlighted();
	void SetHighlighted(boolean value);
	
	int GetViewType();
	
	String GetSeparatorText(FieldKey fieldKey, AppDatabaseHelper databaseHelper);	
	
	boolean IsSelectable();
	boolean CanBeSelected();
	
	String GetSearchString();
	
	/**
	 * Sort and compare keys are separate methods, so an item may return different objects for
	 * each.
	 */
	Comparable GetSortObj_BySortType(FieldKey fieldKey, AppDatabaseHelper databaseHelper);
	Comparable GetCompareObj_BySortType(FieldKey fieldKey, AppDatabaseHelper databaseHelper);
	
	public boolean IsFilterOk(FilterCriteria searchCriteria);
	
	Object GetObject();	
	
	UUID GetId();	
}
