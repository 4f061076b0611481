/*
 * Adds a navigation drawer and a clickable action bar logo to the action bar base screen. On every
 * resume a ResumeRefreshTask is run through DeviceFlags.runTask: it invalidates the options menu,
 * reports an onResume event to the current activity's screen tracker, and posts a LogoSetupTask to
 * the drawer layout. That task chooses an arrow or a menu logo from isArrowLogo, locates the logo
 * view with findLogoView, and attaches a touch listener for press feedback and a click listener
 * that either goes back or opens the left drawer. The options menu gains import and export
 * handling when isExportEnabled returns true.
 */
package com.dravanex.checklist.activities.base;

import app.checklist.core.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;


import com.dravanex.checklist.helper.ActionBarLogoHelper;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.ImportExportHelper;
import com.dravanex.checklist.helper.tasks.DeviceFlags;

import java.util.ArrayList;

public abstract class BaseLeftNavActivity extends BaseActionbarActivity {
	
	/**
	 * Inner tasks reach the activity through the chain logoSetupTask.resumeRefreshTask.activity
	 * rather than through an outer-instance reference.
	 */
	class ResumeRefreshTask implements Runnable {
		
		final BaseLeftNavActivity activity;

		ResumeRefreshTask(final BaseLeftNavActivity Activity) {
			this.activity=Activity;
		}

		@Override
		public void run() {
			this.activity.invalidateOptionsMenu();
			// Tracking uses getCurrentActivity, which need not be the activity this task was
			// created for.
			if (ChecklistActivity.getCurrentActivity() instanceof AnalyticsScreen) {
				final AnalyticsScreen as=(AnalyticsScreen) ChecklistActivity.getCurrentActivity();
				if (as.getScreenTracker()!=null){
					as.getScreenTracker().trackEvent("onResume");
				}
			}
			//Setup a new Task
			this.activity.getDrawerLayout().post(new LogoSetupTask(this));
		}
		
		class LogoClickListener implements View.OnClickListener {
			final LogoSetupTask logoSetupTask;

			LogoClickListener(final LogoSetupTask logoSetupTask) {
				this.logoSetupTask=logoSetupTask;
			}

			@Override
			public void onClick(final View v) {
				// The same isArrowLogo() flag that picks the icon decides between going back and
				// openDrawer(Gravity.LEFT).
				if (logoSetupTask.resumeRefreshTask.activity.isArrowLogo()){
					logoSetupTask.resumeRefreshTask.activity.onBackPressed();
				} else {
					logoSetupTask.resumeRefreshTask.activity.getDrawerLayout().openDrawer(Gravity.LEFT);
				}
			}
		}

		class LogoSetupTask implements Runnable {
			final ResumeRefreshTask resumeRefreshTask;
			
			LogoSetupTask(final ResumeRefreshTask resumeRefreshTask) {
				this.resumeRefreshTask=resumeRefreshTask;
			}
			
			@Override
			public void run() {
				// The standard up and home affordances are switched off; the logo view and its
				// listeners below serve that role instead.
				resumeRefreshTask.activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				resumeRefreshTask.activity.getSupportActionBar().setHomeButtonEnabled(false);
				//MENU Logo
				resumeRefreshTask.activity.getLogger().info("SetLogo " + (resumeRefreshTask.activity.isArrowLogo() ? "ARROW" : "MENU"));
				if (resumeRefreshTask.activity.isArrowLogo()) {
					resumeRefreshTask.activity.getSupportActionBar().setLogo(R.drawable.ic_arrow_back);
				} else {
					resumeRefreshTask.activity.getSupportActionBar().setLogo(R.drawable.ic_menu);
				}
				resumeRefreshTask.activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
				//Click on Logo to Return
				View logoView=BaseLeftNavActivity.findLogoView((Toolbar) resumeRefreshTask.activity.findViewById(R.id.toolbar));
				try{
					logoView.setOnTouchListener(new LogoTouchListener(this,logoView));
					logoView.setOnClickListener(new LogoClickListener(this));
				}catch(Exception e){
					resumeRefreshTask.activity.getLogger().error("getToolbarLogoIcon","NULL");
				}
			}

			class LogoTouchListener implements View.OnTouchListener {
				final LogoSetupTask logoSetupTask;
				final View view;

				LogoTouchListener(final LogoSetupTask logoSetupTask, final View view) {
					this.logoSetupTask=logoSetupTask;
					this.view=view;
				}

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The logo turns fully transparent while pressed and opaque again on release
					// or cancel, giving press feedback.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							try {
								this.view.setAlpha(0);
							}catch(Exception e){
								logoSetupTask.resumeRefreshTask.activity.getLogger().error("showOverlayToolbarLogo","ACTION_DOWN");
							}
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							// Reset to something
							try {
								this.view.setAlpha(1);
							}catch(Exception e){
								logoSetupTask.resumeRefreshTask.activity.getLogger().error("showOverlayToolbarLogo","ACTION_UP");
							}
							break;
					}

					// Returning false leaves the event unconsumed, so the click listener still
					// receives the tap.
					return false;
				}
			}
		}

	}
	
	/**
	 * Finds the logo view by giving the toolbar logo a content description when it has none,
	 * searching the toolbar for views with that description, and taking the first match; a
	 * temporary description is cleared again afterwards. For example, with no description it sets
	 * "logoContentDescription", finds the logo view and resets the description to null. Returns
	 * null when nothing matches.
	 */
	public static View findLogoView(Toolbar toolbar){
		final boolean hasLogoDescription=!TextUtils.isEmpty(toolbar.getLogoDescription());
		String logoContentDescription=String.valueOf(hasLogoDescription ? toolbar.getLogoDescription() : "logoContentDescription");
		toolbar.setLogoDescription(logoContentDescription);
		final ArrayList<View> potentialViews=new ArrayList<>();
		toolbar.findViewsWithText(
				potentialViews, logoContentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		View out=potentialViews.size()>0?potentialViews.get(0):null;
		//restore Description
		if (!hasLogoDescription) {
			toolbar.setLogoDescription(null);
		}
		if (out!=null){
			// Only the right padding is changed, to 30 pixels; the other sides are kept.
			out.setPadding(out.getPaddingLeft(), out.getPaddingTop(), 30, out.getPaddingBottom());
		}
		return out;
	}
	
	public DrawerLayout getDrawerLayout() {
		return (DrawerLayout) findViewById(R.id.drawer_layout);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Nav Drawer
		this.getDrawerLayout();
		new ActionBarLogoHelper(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The parent inflates getMenuResId when it is positive, and addMenuItems extends that same
		// menu; true is returned even when no resource is set, so the menu is still shown.
		super.onCreateOptionsMenu(menu);
		
		if (this.getMenuResId()>0){
			this.addMenuItems(menu);
		}
		
		return true;
	}
	
	public void addMenuItems(final Menu menu){
	}
	
	
	
	/**
	 * This single flag decides both the logo icon and whether a logo click goes back or opens the
	 * drawer.
	 */
	public abstract boolean isArrowLogo();
	
	/** Whether the screen offers the import of exports (its menu's import item). */
	public boolean isExportEnabled() {
		return false;
	}
	
	@Override
	protected void prepareMenu(final Menu menu) {
		super.prepareMenu(menu);
		if (isExportEnabled()) {
			ImportExportHelper.prepareMenu(this, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The parent's result is ignored, but its handling (hideHelp, the help and sitemap items)
		// always runs first.
		super.onOptionsItemSelected(item);
		if (isExportEnabled() && ImportExportHelper.onMenuItem(this, item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			getLogger().info("LOGO CLICKED");
			return true;
		}
		// Every item is reported as handled, whether or not anything reacted to it.
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Create Logo Helper
		new ActionBarLogoHelper(this);

		//LOGO Setup
		DeviceFlags.runTask(new ResumeRefreshTask(this), "BaseLeftNavAct onResume Navigation", true);
	}

	public abstract int getNavMenuId();
	
}
