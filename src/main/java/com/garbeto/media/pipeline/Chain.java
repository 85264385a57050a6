/*
 * Links pipeline stages: each node gives its Processor and the following node.
 */
package com.garbeto.media.pipeline;

public interface Chain {
    Processor getProcessor();

    Chain getNext();
}
