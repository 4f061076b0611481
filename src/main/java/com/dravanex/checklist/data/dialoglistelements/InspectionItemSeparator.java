/*
 * Shows an InspectionItem as a separator entry in a selection list, with the item's id and title
 * plus a disabled-in-list flag.
 */
package com.dravanex.checklist.data.dialoglistelements;

import android.content.Context;

import app.export.dialog.SelectableItem;

import com.dravanex.checklist.data.InspectionItem;

import java.util.UUID;

public class InspectionItemSeparator implements SelectableItem
{
	private InspectionItem _inspectionItem;
	
	private boolean _isDiabledInSelectionList;
	
	public InspectionItemSeparator(InspectionItem inspectionItem, boolean isDisabledInSelectionList)
	{
		_inspectionItem = inspectionItem;
		_isDiabledInSelectionList = isDisabledInSelectionList;			
	}

	@Override
	public UUID GetId()
	{
		// Read from the wrapped item on each call rather than stored here.
		return _inspectionItem.GetId();
	}

	public InspectionItem GetInspectionItem() 
	{
		return _inspectionItem;
	}

	@Override
	public String GetTitle(Context context) 
	{
		// Passes the context through to the item's own title lookup.
		return _inspectionItem.GetTitle(context);
	}
	
	public boolean IsDisabledInSelectionList()
	{
		return _isDiabledInSelectionList;
	}
	
	@Override
	public String GetSubtitle(Context context)
	{
		return null;
	}
}
