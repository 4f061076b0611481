/*
 * Gives access to a tab's list view, header, adapter, no-items view and bottom menu.
 */
package app.tour;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface TabViewProvider {
  RecyclerView getRecyclerView();
  View getListHeader();
  RecyclerView.Adapter getAdapter();

  View getNoItemsView();
  View getBottomMenu();
}
