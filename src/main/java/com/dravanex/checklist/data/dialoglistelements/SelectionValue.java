/*
 * Wraps a plain string as a list entry titled by that string, with no subtitle.
 */
package com.dravanex.checklist.data.dialoglistelements;

import android.content.Context;

import app.export.dialog.SelectableItem;

import java.util.UUID;

public class SelectionValue implements SelectableItem
{
	private String _value;
	
	/**
	 * The no-arg constructor leaves the value null.
	 */
	SelectionValue()
	{
		
	}
	
	@Override
	public UUID GetId() 
	{
		// A new random UUID on every call; no id is stored.
		return UUID.randomUUID();
	}

	@Override
	public String GetTitle(Context context) 
	{
		return GetValue();
	}

	@Override
	public String GetSubtitle(Context context)
	{
		return null;
	}

	public String GetValue() 
	{
		return _value;
	}

	public String toString()
	{
		return "SelectionValue - " + GetValue();
	}	
	
	public SelectionValue(String value)
	{
		_value = value;
	}
}
