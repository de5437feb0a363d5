package com.lanteza.wms.performance;

import java.util.HashMap;

/**
 * The performance tests of the performance config, by name.
 */
public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
}
