/*
 * Shows a remote FTP listing entry as a list item titled by its name, without a subtitle.
 */
package com.dravanex.checklist.data.dialoglistelements;

import android.content.Context;

import app.export.dialog.SelectableItem;

import java.util.UUID;

import org.apache.commons.net.ftp.FTPFile;

public class FtpFile implements SelectableItem
{
	private FTPFile _ftpFile;
	
	public FtpFile(FTPFile ftpFile)
	{
		_ftpFile = ftpFile;
	}

	@Override
	public UUID GetId()
	{
		// Each call makes a new random UUID, so two calls give different ids.
		return UUID.randomUUID();
	}

	@Override
	public String GetTitle(Context context)
	{
		return _ftpFile.getName();
	}

	@Override
	public String GetSubtitle(Context context)
	{
		return null;
	}

}
