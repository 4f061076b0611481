/*
 * Screen whose drawer layout holds a right content container. onCreate empties that container,
 * installs an ActionBarDrawerToggle as the drawer listener, and makes the toolbar navigation icon
 * close an open right drawer or otherwise go back. It then calls initContent for the subclass and
 * disables embedded action bar tabs.
 */
package com.dravanex.checklist.activities.base;

import app.checklist.core.R;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.resources.StringIds;

public abstract class BaseRightContentActivity extends BaseLeftNavActivity {
	
	
	private LinearLayout rightContent;
	private ActionBarDrawerToggle drawerToggle;
	
	
	
	public LinearLayout getRightContent() {
		return (LinearLayout) this.findViewById(R.id.right_content);
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DrawerLayout drawerLayout = this.getDrawerLayout();
		this.rightContent=this.getRightContent();
		this.rightContent.removeAllViews();
		
		final Toolbar toolbar= (Toolbar) this.findViewById(R.id.toolbar);
		

		// The two string ids are the toggle's open and close descriptions; the overridden
		// callbacks only delegate to the toggle's own behaviour.
		this.drawerToggle = new ActionBarDrawerToggle(
				this,
				drawerLayout,
				toolbar,
				StringIds.drawer_open,
				StringIds.drawer_close
		) {
			@Override
			public void onDrawerOpened(final View drawerView) {
				super.onDrawerOpened(drawerView);
			}
			
			@Override
			public void onDrawerClosed(final View view) {
				super.onDrawerClosed(view);
			}
		};
		// setDrawerListener installs the toggle as the layout's single drawer listener, replacing
		// any listener set before.
		drawerLayout.setDrawerListener(this.drawerToggle);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// With the right drawer open, the first tap only closes it and a second tap goes
				// back.
				if (BaseRightContentActivity.this.getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
					BaseRightContentActivity.this.getDrawerLayout().closeDrawer(Gravity.RIGHT);
				} 
				else {
					BaseRightContentActivity.this.onBackPressed();
				}
			}
		});

		this.initContent();

		// Runs after initContent, on the action bar that is current at that point.
		this.disableEmbeddedTabs();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The parent's result is ignored; home additionally closes an open right drawer, and every
		// item is reported as handled.
		super.onOptionsItemSelected(item);
		if (item.getItemId()== android.R.id.home){
			if (this.getDrawerLayout().isDrawerOpen(Gravity.RIGHT)){
				this.getDrawerLayout().closeDrawer(Gravity.RIGHT);
			}
		}
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	public abstract void initContent();
}
