package app.tour;

import android.os.Bundle;

/**
 * The tabs of the inspection and object screens. The value is one-based (INFO = 1) and travels in
 * a tab fragment's arguments under "tab_type"; the key names the tab in view tags ("tab_" + key).
 */
public enum TabType {
  INFO(1, "info"),
  ELEMENTS(2, "elements"),
  ABSCHLUSS(3, "abschluss");

  /** The argument key under which a tab fragment finds its type. */
  public static final String ARG_KEY = "tab_type";

  private final int value;
  private final String key;

  TabType(int value, String key) {
    this.value = value;
    this.key = key;
  }

  public int getValue() {
    return value;
  }

  public String getKey() {
    return key;
  }

  /** Writes this type into a fragment's arguments, where fromValue(args.getInt("tab_type")) reads it. */
  public void encodeInto(Bundle bundle) {
    bundle.putInt(ARG_KEY, value);
  }

  /** The type with the given value; an unknown value is refused. */
  public static TabType fromValue(int value) {
    for (TabType type : values()) {
      if (type.value == value) return type;
    }
    throw new IllegalArgumentException("Unknown tab type " + value);
  }
}
