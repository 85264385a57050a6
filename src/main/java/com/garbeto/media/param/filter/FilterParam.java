package com.garbeto.media.param.filter;

import com.garbeto.media.facade.processor.EmptyMarker;

/**
 * A filter a caller hands to the effect player; one that is also a pipeline Chain supplies the
 * processor the frames run through.
 */
public interface FilterParam extends EmptyMarker {
}
