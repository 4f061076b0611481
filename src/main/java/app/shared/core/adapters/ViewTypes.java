package app.shared.core.adapters;

/**
 * Row types of the generic list (IGenericListItem.GetViewType), one per kind of listed object.
 */
public final class ViewTypes {

    private ViewTypes() {
    }

    public static final int INSPECTION = 1;
    public static final int INSPECTION_ITEM = 2;
    public static final int INSPECTION_LIST = 3;
    public static final int TEXT_TEMPLATE = 4;
}
