/*
 * Describes an import candidate by id and title for a selection list, plus a flag telling whether
 * the entry is disabled there.
 */
package com.dravanex.checklist.data.dialoglistelements;

import android.content.Context;

import app.export.dialog.SelectableItem;

import java.util.UUID;

public class InspectionImportInfo implements SelectableItem
{
	private UUID _uuid;
	private String _title;
	private boolean _isDiabledInSelectionList;
	
	public InspectionImportInfo(UUID uuid, String title, boolean isDisabledInSelectionList)
	{
		_uuid = uuid;
		_title = title;
		_isDiabledInSelectionList = isDisabledInSelectionList;			
	}
	
	@Override
	public UUID GetId()
	{
		return _uuid;
	}

	@Override
	public String GetTitle(Context context)
	{
		// Each ###SEPARATOR### marker becomes a comma and space, e.g. 'A###SEPARATOR###B' shows as
		// 'A, B'.
		return _title.replace("###SEPARATOR###", ", ");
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
