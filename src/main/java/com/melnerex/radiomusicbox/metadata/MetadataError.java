/*
 * Checked throwable with no fields, caught by the poller when a metadata fetch fails.
 */
package com.melnerex.radiomusicbox.metadata;

class MetadataError extends Throwable {
}
