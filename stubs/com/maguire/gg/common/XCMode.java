// Stand-in for the outside device library's enum of the same name: only the constants this
// program uses.
package com.maguire.gg.common;

public enum XCMode {
    YIELD_X, YIELD_XM, YIELD_D, YIELD_T
}
