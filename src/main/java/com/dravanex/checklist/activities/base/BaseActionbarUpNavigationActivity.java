/*
 * Back and toolbar-home navigation for left-drawer screens that move to their parent screen. Both
 * paths hide nothing else first except that back closes a visible help layer, then either navigate
 * up with NavUtils.navigateUpFromSameTask or, if that throws, fall back to the parent's back
 * handling, with ActivityUtils.applyBackTransition called before and after. When
 * InspectionNavigator.shouldShowTransitions holds and the screen is a non-template
 * InspectionList_Activity, the navigation is wrapped in a Runnable handed to addSections and a
 * ScreenTransition is played. The toolbar navigation icon is routed into onBackPressed.
 * isUpNavigationAllowed lets a subclass block the plain path.
 */
package com.dravanex.checklist.activities.base;

import app.checklist.core.R;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.core.resources.dialog.ScreenTransition;
import app.core.resources.dialog.TransitionResolver;

import com.dravanex.checklist.activities.InspectionList_Activity;
import com.dravanex.checklist.helper.ActivityUtils;
import com.dravanex.checklist.helper.InspectionNavigator;

public abstract class BaseActionbarUpNavigationActivity extends BaseLeftNavActivity {
	
	@Override
	public void onBackPressed() {
		getLogger().info("BaseActionbarUpNavigationActivity - onBackPressed()!");
		if (this.getHelpLayer()!=null && this.getHelpLayer().getVisibility()==View.VISIBLE)  {
			//Hide Help
			getLogger().info("Hide Help!");
			hideHelp();
		}else {
			// Without transitions, a subclass can veto navigation through isUpNavigationAllowed;
			// the transition path never consults it.
			if (!InspectionNavigator.shouldShowTransitions(this.getItemModel())) {
				if (!this.isUpNavigationAllowed()) {
					// A vetoed back press is swallowed entirely: the activity stays and super is
					// not called.
					return;
				}
				//CASE1
				try {
					// applyBackTransition runs both before and after navigateUpFromSameTask. If navigateUpFromSameTask throws, the
					// default back handling runs between the same two calls instead.
					ActivityUtils.applyBackTransition(this);
					androidx.core.app.NavUtils.navigateUpFromSameTask(this);
					ActivityUtils.applyBackTransition(this);
				} catch (Exception err) {
					ActivityUtils.applyBackTransition(this);
					super.onBackPressed();
					ActivityUtils.applyBackTransition(this);
				}
			} else {
				//CASE2
				ScreenTransition.Screen from = null;
				ScreenTransition.Screen to = null;
				// Only InspectionList_Activity gets a from/to pair; any other subclass keeps both
				// null and takes the one-step-back path below.
				if (this instanceof InspectionList_Activity) {
					from = ScreenTransition.Screen.INSPECTIONLIST;
					to = ScreenTransition.Screen.INSPECTIONITEM;
					//Checken ob nur TEMPLATE
					if ((((InspectionList_Activity) this).getCurrentInspectionList()).IsTemplate()) {
						to = null;
						from=null;
					}
				}
				// Receives possibly null screens; a null result means there is no section to
				// animate.
				final ScreenTransition.Screen sections = TransitionResolver.resolve(from, to);
				// For example, a non-template list passes INSPECTIONLIST and INSPECTIONITEM; if
				// resolve returns a screen, the up navigation is handed to addSections as a
				// Runnable and ScreenTransition.play is started from INSPECTIONLIST with that
				// screen.
				if (from != null && sections != null) {
					BaseActionbarUpNavigationActivity.this.addSections(new Runnable() {
						@Override
						public void run() {
							try {
								// The transition calls use getCurrentActivity(), but navigateUpFromSameTask always
								// gets this activity.
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
								androidx.core.app.NavUtils.navigateUpFromSameTask(BaseActionbarUpNavigationActivity.this);
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
							} catch (final Exception e) {
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
								// The qualified super call reaches the parent's onBackPressed
								// rather than this override, so the fallback cannot loop back into
								// this method.
								BaseActionbarUpNavigationActivity.super.onBackPressed();
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
							}
						}
					});
					ScreenTransition.play(from, sections, this);
				} else {
					// Normal Behaviour One Step Back
					try {
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
						androidx.core.app.NavUtils.navigateUpFromSameTask(this);
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					} catch (final Exception e) {
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
						super.onBackPressed();
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		// Toolbar navigation clicks go through onBackPressed, so help hiding and the up-navigation
		// veto apply to them too.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				BaseActionbarUpNavigationActivity.this.onBackPressed();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the home item is handled here; every other item goes to BaseLeftNavActivity.
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		// Handle navigation view item clicks here.
		try {
			if (!InspectionNavigator.shouldShowTransitions(this.getItemModel())) {
				if (!this.isUpNavigationAllowed()) {
					// A vetoed home click is still reported as consumed.
					return true;
				}
				//CASE1
				try {
					ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					androidx.core.app.NavUtils.navigateUpFromSameTask(this);
					ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
				} catch (Exception err) {
					ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					// The unqualified super call reaches the parent's back handling, not this
					// class's onBackPressed, so the help check and veto above are not repeated.
					super.onBackPressed();
					ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
				}
			}else {
				//CASE2
				ScreenTransition.Screen from = null;
				ScreenTransition.Screen to = null;
				if (this instanceof InspectionList_Activity) {
					from = ScreenTransition.Screen.INSPECTIONLIST;
					to = ScreenTransition.Screen.INSPECTIONITEM;
					//Checken ob nur TEMPLATE
					if ((((InspectionList_Activity) this).getCurrentInspectionList()).IsTemplate()) {
						to = null;
						from=null;
					}
				}
				final ScreenTransition.Screen sections = TransitionResolver.resolve(from, to);
				if (from != null && sections != null) {
					BaseActionbarUpNavigationActivity.this.addSections(new Runnable() {
						@Override
						public void run() {
							try {
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
								androidx.core.app.NavUtils.navigateUpFromSameTask(BaseActionbarUpNavigationActivity.this);
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
							} catch (final Exception e) {
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
								BaseActionbarUpNavigationActivity.super.onBackPressed();
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
							}
						}
					});
					ScreenTransition.play(from, sections, this);
				} else {
					// Normal Behaviour One Step Back
					try {
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
						androidx.core.app.NavUtils.navigateUpFromSameTask(this);
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					} catch (final Exception e) {
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
						super.onBackPressed();
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					}
				}
			}
		} catch (final Exception e1) {
			// If anything outside the inner fallbacks throws, the activity is finished instead of
			// navigating up.
			this.finish();
			ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
		}
		// The home item is always reported as consumed, whichever path ran.
		return true;
	}
	
	
	
	/**
	 * Default lets the plain path navigate up.
	 */
	public boolean isUpNavigationAllowed(){
		return true;
	}
}
