// Stand-in for the Ozone object database, written for this project (not the real product).
package org.ozoneDB;

/**
 * Marker for the interfaces of objects kept in an {@link OzoneStore}.
 */
public interface OzoneRemote {
}
