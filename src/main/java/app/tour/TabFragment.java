package app.tour;

import androidx.fragment.app.Fragment;

/**
 * One tab of the inspection or object screen: a fragment that shows a list and gives its host the
 * list, its header, its adapter and the extra views (empty hint, bottom menu) through
 * TabViewProvider.
 */
public abstract class TabFragment extends Fragment implements TabViewProvider {
}
