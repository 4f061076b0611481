/*
 * Holds a text value with a caller-given id as a list entry; the title is the value itself, with
 * no subtitle.
 */
package com.dravanex.checklist.data.dialoglistelements;

import android.content.Context;

import app.export.dialog.SelectableItem;

import java.util.UUID;

public class HelpValue implements SelectableItem
{
	/**
	 * Fixed ids for two predefined help choices, so callers can compare GetId against them.
	 */
	public final static UUID ID_VideoTutorials = UUID.fromString("60f4359c-b200-4968-b7ad-ef51532710c8");
	public final static UUID ID_OnScreen = UUID.fromString("f767913b-3421-419f-a2dc-7d2bbe36d72b");
	
	private String _value;

	private UUID _id;
	
	/**
	 * The package-private no-arg constructor leaves value and id null.
	 */
	HelpValue()
	{
		
	}
	
	@Override
	public UUID GetId()
	{
		return _id;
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
		return "HelpValue - " + GetValue();
	}	
	
	public HelpValue(String value, UUID id)
	{
		_value = value;
		_id= id;
	}
}
