/*
 * Wraps a plain title as a SelectableItem entry; GetId and GetSubtitle both return null, so only
 * the title given to the constructor is shown.
 */
package com.dravanex.checklist.data.dialoglistelements;

import android.content.Context;

import app.export.dialog.SelectableItem;

import java.util.UUID;

public class AssessmentListSeparator implements SelectableItem
{
	private String _title;
	
	public AssessmentListSeparator(String title)
	{
		_title = title;
	}

	@Override
	public UUID GetId() 
	{		
		return null;
	}

	@Override
	public String GetTitle(Context context)
	{
		return _title;
	}

	@Override
	public String GetSubtitle(Context context)
	{
		return null;
	}
}
