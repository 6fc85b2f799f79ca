/*
 * Marker subtype of Monitor adding no methods.
 */
package org.pelrenor.jmsx;

public interface ServerMonitor extends Monitor {
}
