/*
 * Supplies the Filter applied while recording, through a single getter.
 */
package com.garbeto.media.facade.record;

import com.garbeto.media.soundeffect.compose.Filter;

public interface RecordConfig {
    Filter getFilter();
}
