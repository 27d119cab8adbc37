/*
 * Defines shared string keys for view options and two tag names.
 */
package com.core.cbx.view.entity;

public class ViewConstants {
  public static final String OPTION_PAGE_SIZE = "PAGE_SIZE";
  public static final String OPTION_SHOW_ROWNUM = "SHOW_ROWNUM";
  public static final String OPTION_SELECTION_MODE = "SELECTION_MODE";
  public static final String OPTION_SHOW_THUMBNAIL = "SHOW_THUMBNAIL";
  public static final String OPTION_FREEZE_COLUMN_INDEX = "FREEZE_COLUMN_INDEX";

  public static final String TAG_NAME_ADVANCED_SEARCH = "AdvancedSearch";
  public static final String TAG_NAME_VIEW_DEFINITION = "ViewDefinition";

  /**
   * Protected, so code outside this package can call it only from a subclass.
   */
  protected ViewConstants() {
  }

}
