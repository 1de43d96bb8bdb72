/*
 * Marker type with no methods, held by ServiceConnector's listener field.
 */
package nu.obtalix.ct007.service;

public interface ConnectionListener {
}
