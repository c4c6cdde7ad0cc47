/*
 * Stand-in for the maker's binary store RedirectType, which no registry serves: the kinds of
 * redirect a download can be served through.
 */
package org.jfrog.storage.binstore.ifc;

public enum RedirectType {
    S3, CLOUD_FRONT, GCS, ABS, PDN
}
