/*
 * Contract for objects that write themselves into a Bundle and supply a TabFragment.
 */
package com.dravanex.checklist.data.helper;

import android.os.Bundle;

import app.tour.TabFragment;

public interface ITabbable
{	
	void EncodeInto(Bundle bundle);
	
	TabFragment GetFragment();
}
