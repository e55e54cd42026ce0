package com.telvovia.commonlib.cache.mem;

/**
 * Implemented by values stored in a MemoryCache to report their size, so that they count against
 * the memory pool limit.
 */
public interface MemFootprintEstimator {
    /**
     * Approximate size of the object in memory, in bytes.
     */
    int estimateMemFootprint();
}
