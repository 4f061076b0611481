/*
 * Presents a local file as a list entry titled by its base name, with a subtitle of modification
 * date, time and formatted size.
 */
package com.dravanex.checklist.data.dialoglistelements;

import android.content.Context;
import android.text.format.Formatter;

import app.export.dialog.SelectableItem;

import com.dravanex.checklist.helper.DateFormatter;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class DbFile implements SelectableItem 
{
	private File _file;
	private UUID _uuid;
	
	public File GetFile()
	{
		return _file;
	}
	
	public DbFile(File f)
	{
		_file =f;
		// Fixed once per instance, so GetId stays stable.
		_uuid = UUID.randomUUID();
	}

	@Override
	public UUID GetId()
	{
		return _uuid;
	}

	@Override
	public String GetTitle(Context context)
	{
		// Cuts at the first dot, so 'site.backup.db' gives 'site'; the name must contain a dot.
		return _file.getName().substring(0, _file.getName().indexOf("."));
	}

	@Override
	public String GetSubtitle(Context context)
	{
		return DateFormatter.formatDate(new Date(GetFile().lastModified())) + " - " + DateFormatter.formatTime(new Date(GetFile().lastModified())) + " / " + Formatter.formatFileSize(context, GetFile().length());
	}
}
