/*
 * Up navigation for right-content screens, on both back and toolbar home. Back first closes a
 * visible help layer; otherwise it navigates to the parent with NavUtils.navigateUpFromSameTask
 * and ActivityUtils.applyBackTransition, falling back to the parent's back handling if that
 * throws. When InspectionNavigator.shouldShowTransitions holds and the screen is an
 * InspectionItem_Activity, the navigation is wrapped in a Runnable for addSections and a
 * ScreenTransition from INSPECTIONITEM is played. There is no up-navigation veto and no template
 * check here.
 */
package com.dravanex.checklist.activities.base;

import app.checklist.core.R;
import android.view.MenuItem;
import android.view.View;

import app.core.resources.dialog.ScreenTransition;
import app.core.resources.dialog.TransitionResolver;

import com.dravanex.checklist.activities.InspectionItem_Activity;
import com.dravanex.checklist.helper.ActivityUtils;
import com.dravanex.checklist.helper.InspectionNavigator;

public abstract class BaseRightNavigationUpActivity extends BaseRightContentActivity {
	
	
	@Override
	public void onBackPressed() {
		getLogger().info("BaseRightNavigationUpActivity - onBackPressed()!");
		
		if (this.getHelpLayer()!=null && this.getHelpLayer().getVisibility()==View.VISIBLE)  {
			//Hide Help
			getLogger().info("Hide Help!");
			hideHelp();
		}else {
			// There is no veto on this path: when transitions are off, back always attempts to
			// navigate up.
			if (!InspectionNavigator.shouldShowTransitions(this.getItemModel())) {
				getLogger().info("ShouldShowTransitions FALSE");
				//CASE1
				try {
					ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					getLogger().info("navigateUpFromSameTask");
					// Here navigateUpFromSameTask gets getCurrentActivity() rather than this activity.
					androidx.core.app.NavUtils.navigateUpFromSameTask(ChecklistActivity.getCurrentActivity());
					ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
				} catch (Exception err) {
					getLogger().info("navigateUpFromSameTask Error "+err.toString());
					ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					// The parent's back handling runs its own help check again before the default
					// back behaviour.
					super.onBackPressed();
					ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
				}
			} else {
				//CASE2
				getLogger().info("ShouldShowTransitions TRUE");
				ScreenTransition.Screen from = null;
				ScreenTransition.Screen to = null;
				// Only InspectionItem_Activity gets a from/to pair; any other subclass keeps both
				// null and takes the one-step-back path.
				if (this instanceof InspectionItem_Activity) {
					from = ScreenTransition.Screen.INSPECTIONITEM;
					to = ScreenTransition.Screen.INSPECTION;
				}
				final ScreenTransition.Screen sections = TransitionResolver.resolve(from, to);
				// For example, an item screen passes INSPECTIONITEM and INSPECTION; if resolve
				// returns a screen, navigation is deferred into the Runnable and play starts from
				// INSPECTIONITEM.
				if (from != null && sections != null) {
					BaseRightNavigationUpActivity.this.addSections(new Runnable() {
						@Override
						public void run() {
							try {
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
								androidx.core.app.NavUtils.navigateUpFromSameTask(BaseRightNavigationUpActivity.this);
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
							} catch (final Exception e) {
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
								// The qualified super call reaches the parent's onBackPressed, not
								// this override, so the fallback cannot re-enter this method.
								BaseRightNavigationUpActivity.super.onBackPressed();
								ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
							}
						}
					});
					ScreenTransition.play(from, sections, this);
				} else {
					// Normal Behaviour One Step Back
					try {
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
						getLogger().info("navigateUpFromSameTask");
						androidx.core.app.NavUtils.navigateUpFromSameTask(this);
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					} catch (final Exception e) {
						getLogger().info("navigateUpFromSameTask Error "+e.toString());
						e.printStackTrace();
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
						super.onBackPressed();
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					}
				}
			}
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle navigation view item clicks here.
		switch (item.getItemId()) {
			// Home is handled entirely here without calling super, so the base class's hideHelp
			// and the right-drawer closing in BaseRightContentActivity do not run for it.
			case android.R.id.home:
				if (!InspectionNavigator.shouldShowTransitions(this.getItemModel())) {
					//CASE1
					try {
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
						androidx.core.app.NavUtils.navigateUpFromSameTask(this);
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					} catch (Exception err) {
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
						super.onBackPressed();
						ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
					}
				} else {
					//CASE2
					ScreenTransition.Screen from = null;
					ScreenTransition.Screen to = null;
					if (this instanceof InspectionItem_Activity) {
						from = ScreenTransition.Screen.INSPECTIONITEM;
						to = ScreenTransition.Screen.INSPECTION;
					}
					final ScreenTransition.Screen sections = TransitionResolver.resolve(from, to);
					if (from != null && sections != null) {
						BaseRightNavigationUpActivity.this.addSections(new Runnable() {
							@Override
							public void run() {
								try {
									// In this Runnable, applyBackTransition runs only after navigateUpFromSameTask,
									// not before it.
									androidx.core.app.NavUtils.navigateUpFromSameTask(BaseRightNavigationUpActivity.this);
									ActivityUtils.applyBackTransition(ChecklistActivity.getCurrentActivity());
								} catch (final Exception e) {
									BaseRightNavigationUpActivity.super.onBackPressed();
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
				break;
			default:
				// Items other than home go through the full parent chain.
				return super.onOptionsItemSelected(item);
		}
		// Home is always reported as consumed.
		return true;
	}
	
}
