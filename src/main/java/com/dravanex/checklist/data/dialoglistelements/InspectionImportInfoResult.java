/*
 * Carries a UUID-to-Boolean markings map as a SelectableItem whose id, title and subtitle are
 * null.
 */
package com.dravanex.checklist.data.dialoglistelements;

import android.content.Context;

import app.export.dialog.SelectableItem;

import java.util.HashMap;
import java.util.UUID;

public class InspectionImportInfoResult implements SelectableItem
{
	private HashMap<UUID, Boolean> _markings = new HashMap<UUID, Boolean>();
	
	public InspectionImportInfoResult(HashMap<UUID, Boolean> markings)
	{
		// Copies the entries into its own map, so later changes to the caller's map are not
		// reflected here.
		_markings.putAll(markings);
	}
	
	public HashMap<UUID, Boolean> GetMarkings()
	{
		return _markings;
	}
	
	@Override
	public UUID GetId()
	{
		return null;
	}

	@Override
	public String GetTitle(Context context)
	{
		return null;
	}

	@Override
	public String GetSubtitle(Context context)
	{
		return null;
	}

	
}
