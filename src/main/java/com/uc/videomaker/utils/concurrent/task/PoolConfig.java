/*
 * Fixes the shared pool's core and maximum size at processor count plus one, e.g. 8 gives 9.
 */
package com.uc.videomaker.utils.concurrent.task;

public class PoolConfig {

    static final int cpuCount = Runtime.getRuntime().availableProcessors();
    static final int corePoolSize = cpuCount + 1;
    static final int maxPoolSize = corePoolSize;
}
