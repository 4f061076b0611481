/*
 * Lists a Locale as a selection entry whose title is the language name, with no id or subtitle.
 */
package com.dravanex.checklist.data.dialoglistelements;

import android.content.Context;

import app.export.dialog.SelectableItem;

import java.util.Locale;
import java.util.UUID;

public class LocaleElement implements SelectableItem
{
	private final Locale _locale;

	private Locale _languageToDisplayTheTitle;
	
	public LocaleElement(Locale locale, Locale languageToDisplayTheTitle)
	{
		_locale = locale;
		_languageToDisplayTheTitle = languageToDisplayTheTitle;
	}
	
	public Locale GetLocale()
	{
		return _locale;
	}
	
	@Override
	public UUID GetId()
	{
		return null;
	}

	@Override
	public String GetTitle(Context context)
	{
		// Names the language in the second locale, e.g. a German locale shown in an English locale
		// gives 'German', and in a German locale gives 'Deutsch'.
		return _locale.getDisplayLanguage(_languageToDisplayTheTitle);
	}

	@Override
	public String GetSubtitle(Context context)
	{
		return null;
	}
}
