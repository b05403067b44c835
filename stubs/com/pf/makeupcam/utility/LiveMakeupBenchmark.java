// Stand-in for LiveMakeupBenchmark.
package com.pf.makeupcam.utility;

public class LiveMakeupBenchmark {
}
