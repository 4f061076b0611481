/*
 * Holds title and subtitle text as a list entry, with a flag for being disabled in the selection
 * list.
 */
package com.dravanex.checklist.data.dialoglistelements;

import android.content.Context;

import app.export.dialog.SelectableItem;

import java.util.UUID;

public class TextSeparator implements SelectableItem
{
	private String _text;
	
	private String _subtitle;
	
	private boolean _isDiabledInSelectionList;
	
	private UUID _id;
	
	public TextSeparator(String text, String subtitle, boolean isDisabledInSelectionList)
	{
		_text = text;
		_subtitle = subtitle;
		_isDiabledInSelectionList = isDisabledInSelectionList;			
		// Drawn once at construction, so GetId returns one value for the object's lifetime.
		_id= UUID.randomUUID();
	}

	@Override
	public UUID GetId()
	{
		return _id;
	}

	@Override
	public String GetSubtitle(Context context)
	{
		// The subtitle is whatever the caller passed, including null.
		return _subtitle;
	}

	@Override
	public String GetTitle(Context context)
	{
		return _text;
	}
	
	public boolean IsDisabledInSelectionList()
	{
		return _isDiabledInSelectionList;
	}
}
