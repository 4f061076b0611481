/*
 * Screen with a left drawer and a right content container. onCreate empties the right_content
 * container, makes the toolbar navigation icon close an open drawer or otherwise open the start
 * drawer, and then calls initContent so the subclass can fill the screen. Menu clicks call
 * handleMenuItem here, because the action bar base skips that call for this type.
 */
package com.dravanex.checklist.activities.base;

import app.checklist.core.R;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;


public abstract class BaseLeftNavSimpleActivity extends BaseLeftNavActivity {
	
	
	/**
	 * Holds the same container that getRightContent looks up.
	 */
	private LinearLayout rightContent;
	
	public LinearLayout getRightContent() {
		return (LinearLayout) this.findViewById(R.id.right_content);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Toolbar toolbar= (Toolbar) this.findViewById(R.id.toolbar);
		this.rightContent=this.getRightContent();
		// initContent always starts from an empty container.
		this.rightContent.removeAllViews();
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Right gravity is checked first, then left. If neither matches, openDrawer(Gravity.START)
				// is called.
				if (BaseLeftNavSimpleActivity.this.getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
					BaseLeftNavSimpleActivity.this.getDrawerLayout().closeDrawer(Gravity.RIGHT);
				} else if (BaseLeftNavSimpleActivity.this.getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
					BaseLeftNavSimpleActivity.this.getDrawerLayout().closeDrawer(Gravity.LEFT);
				} else {
					BaseLeftNavSimpleActivity.this.getDrawerLayout().openDrawer(Gravity.START);
				}
			}
		});
		
		this.initContent();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// BaseActionbarActivity skips handleMenuItem for this class, so this is the one call it
		// gets per click.
		this.handleMenuItem(item);

		if (item.getItemId()== android.R.id.home){
			if (this.getDrawerLayout().isDrawerOpen(Gravity.RIGHT)){
				this.getDrawerLayout().closeDrawer(Gravity.RIGHT);
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	public abstract void initContent();
}
