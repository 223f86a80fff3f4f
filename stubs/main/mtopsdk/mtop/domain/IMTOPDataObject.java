/*
 * Stand-in for the MTOP client SDK (mtopsdk, not served here): a small working client that posts a
 * request object to an MTOP gateway whose address is a setting (Mtop.gateway).
 */
package mtopsdk.mtop.domain;

import java.io.Serializable;

/** A request or data object: its public fields are what is sent or read. */
public interface IMTOPDataObject extends Serializable {
}
