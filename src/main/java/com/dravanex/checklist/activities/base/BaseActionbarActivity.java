/*
 * Base screen that makes the layout's toolbar the support action bar, keeps its title and subtitle
 * in step with the screen, manages an overlay help layer and dispatches shared options menu items.
 * onCreate installs the toolbar and then calls refreshTitles, and onResume queues another
 * refreshTitles through DeviceFlags.runTask. A visible help layer takes priority on back, and any
 * options item click hides it. The help item opens a choice dialog, and the sitemap item opens a
 * dialog that onStop dismisses. Subclasses supply the title, the menu resource id and the
 * prepareMenu and handleMenuItem hooks.
 */
package com.dravanex.checklist.activities.base;

import app.checklist.core.R;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.resources.StringIds;
import app.export.dialog.ListDialog;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;
import app.core.resources.dialog.SitemapDialog;

import com.dravanex.checklist.data.dialoglistelements.HelpValue;
import com.dravanex.checklist.helper.HelpListener;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.tasks.DeviceFlags;

import java.lang.reflect.Method;

public abstract class BaseActionbarActivity extends ChecklistActivity {
	
	
	/**
	 * Holds the most recently opened sitemap dialog so that onStop can dismiss it; each sitemap
	 * click replaces the reference.
	 */
	private androidx.appcompat.app.AlertDialog sitemapDialog;
	
	
	/**
	 * Looks the layer up in the current layout on every call and returns null when the layout has
	 * no view with that id, so callers check for null each time.
	 */
	public RelativeLayout getHelpLayer() {
		final View res=findViewById(R.id.overscreen_help_layer);
		if (res!=null){
			return (RelativeLayout) res;
		}else {
			return null;
		}
	}
	
	/**
	 * Clears and hides the layer; any exception is swallowed, so back handling, configuration
	 * changes and menu handling can all call it without guarding.
	 */
	public void hideHelp() {
		try {
			if (this.getHelpLayer()!=null){
				this.getHelpLayer().removeAllViews();
				this.getHelpLayer().setVisibility(View.GONE);
			}
		} catch (Exception localexception) {
		}
	}
	
	/**
	 * Reads the subclass title and subtitle on every call; if getSupportActionBar returns null,
	 * the resulting exception is swallowed and the titles are left unchanged.
	 */
	public void refreshTitles(){
		try {
			getSupportActionBar().setTitle(getPageTitleText());
			getSupportActionBar().setSubtitle(getPageSubtitle());
		} catch (Exception localexception) {
		}
	}
	
	/**
	 * Default is no subtitle.
	 */
	public String getPageSubtitle(){
		return null;
	}
	
	/**
	 * Leaves the layer visible but empty; callers add their help views after this.
	 */
	public void showHelp() {
		if (getHelpLayer()!=null){
			getHelpLayer().setVisibility(View.VISIBLE);
			getHelpLayer().removeAllViews();
		}
	}
	
	/**
	 * Calls the action bar's non-public setHasEmbeddedTabs(false) through reflection; if that
	 * method is not declared on the runtime class, the exception is ignored and nothing changes.
	 */
	public void disableEmbeddedTabs() {
		try{
			final ActionBar actionBar=getSupportActionBar();
			Method methodSetHastEmbeddedTabs = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			methodSetHastEmbeddedTabs.setAccessible(true);
			methodSetHastEmbeddedTabs.invoke(actionBar, false);
		}catch (Exception err) {
		}
	}

	public abstract String getPageTitleText();
	
	/**
	 * The more popup (popup_bottommenu) of a list's multi-select bar at its more button. The
	 * button's tag is the listener of the popup's items (GenericListHandler puts it there).
	 */
	public android.widget.PopupMenu showBottomMenuMorePopup(final View anchor) {
		final android.widget.PopupMenu popup = new android.widget.PopupMenu(this, anchor);
		popup.getMenuInflater().inflate(R.menu.popup_bottommenu, popup.getMenu());
		// Without a listener in the tag the popup still shows, but its item clicks are not
		// delivered anywhere.
		if (anchor.getTag() instanceof android.widget.PopupMenu.OnMenuItemClickListener) {
			popup.setOnMenuItemClickListener((android.widget.PopupMenu.OnMenuItemClickListener) anchor.getTag());
		}
		popup.show();
		return popup;
	}
	
	/**
	 * Items of a popup that the screen itself listens to (the screens that implement
	 * PopupMenu.OnMenuItemClickListener) go through the normal options handling.
	 */
	public boolean onMenuItemClick(final MenuItem item) {
		return onOptionsItemSelected(item);
	}
	
	/**
	 * A choice from a dialog the screen opened with itself as listener (e.g. the answer dialog);
	 * screens that react override it. Null when the choice was cleared.
	 */
	public void onSelected(final SelectableItem item) {
	}
	
	/**
	 * Hook called from onPrepareOptionsMenu; empty by default.
	 */
	protected void prepareMenu(final Menu menu) {
		
	}
	
	@Override
	public void onBackPressed() {
		getLogger().info("BaseActionbarActivity - onBackPressed()!");
		// A visible help layer consumes the back press, so only the next press reaches the default
		// handling.
		if (this.getHelpLayer()!=null && this.getHelpLayer().getVisibility()==View.VISIBLE)  {
			//Hide Help
			getLogger().info("Hide Help!");
			hideHelp();
		}else {
			//Proceed with Default Handler
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(final Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Only on devices DeviceFlags marks as rotation sensitive is the help layer closed on a
		// configuration change.
		if (DeviceFlags.isRotationSensitive()) {
			// Close Helpers
			this.hideHelp();
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The toolbar becomes the support action bar here, so refreshTitles and every later
		// getSupportActionBar call depend on this running first.
		final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		//TITLE
		this.refreshTitles();
	}

	/**
	 * Zero means no options menu: onCreateOptionsMenu then returns false without inflating
	 * anything.
	 */
	protected int getMenuResId() {
		return 0;
	}
	
	protected void handleMenuItem(MenuItem item) {
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getMenuResId()>0){
			getMenuInflater().inflate(getMenuResId(), menu);
			return super.onCreateOptionsMenu(menu);
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle navigation view item clicks here.
		if (!(this instanceof BaseLeftNavSimpleActivity)){
			this.handleMenuItem(item);
		}
		//HideHelp if there is one
		this.hideHelp();
		
		// The help item is acted on only when the screen implements HelpListener; on other screens
		// it falls through to the parent.
		if (item.getItemId() == R.id.menu_help && this instanceof HelpListener) {
			final HelpListener helpListener=(HelpListener) this;
			this.showListDialog(StringIds.hilfe, ListDialog.DialogKind.HILFE, new SelectionListener() {
				@Override
				public void onSelected(SelectableItem selectedHelp) {
					// A null choice means the selection was cleared and is ignored; ids other than
					// the two help entries do nothing.
					if (selectedHelp==null){
						return;
					}
					if (UuidUtils.areEqual(selectedHelp.GetId(),HelpValue.ID_OnScreen)) {
						helpListener.showHelpOverlay();
					}else if (UuidUtils.areEqual(selectedHelp.GetId(),HelpValue.ID_VideoTutorials)) {
						helpListener.showVideoTutorials();
					}
				}
			}, false);
		}
		
		//Sitemap
		if (item.getItemId() == R.id.menu_sitemap) {
			this.sitemapDialog = SitemapDialog.show(StringIds.tree, this);
		}
		
		// The parent's result is returned for every item, including the help and sitemap items
		// handled above.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		this.prepareMenu(menu);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Titles are read again on each resume, as a task given to DeviceFlags.runTask rather than
		// run inline.
		DeviceFlags.runTask(new Runnable() {
			@Override
			public void run() {
				refreshTitles();
			}
		}, "BaseActionbarActivity onResume RefreshActionbarTitles", true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Any Exception or Error thrown by dismiss is swallowed, so onStop always completes.
		if (this.sitemapDialog != null) {
			try {
				this.sitemapDialog.dismiss();
			} catch (final Exception localException) {
			} catch (Error e) {
			}
		}
	}
}
