package io.univercity.template;

/**
 * The Refreshable interface declares that the implementing object can be refreshed (or not)
 */
public interface Refreshable {
  /**
   * Call this to cause a data refresh for the object
   */
  void refresh();
}
