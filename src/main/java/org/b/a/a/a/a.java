package org.b.a.a.a;

/**
 * Marker interface of the legacy v3 card; it has no members.
 */
public interface a {
}
