/*
 * Lists two table kinds: the feature combination table and the capture session tables.
 */
package unnamed;

public enum TableKind {
  FEATURE_COMBINATION_TABLE,
  CAPTURE_SESSION_TABLES
}
