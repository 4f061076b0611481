/*
 * Read-only view of an entry: its title, its subtitle and whether it is enabled.
 */
package app.callbacks;

public interface DisplayItem {
    String getTitle();
    String getSubtitle();
    boolean isEnabled();
}
