/*
 * Stand-in for the ANT+ plugin library's access results: the one a closed search reports.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    /**
     * Only one value; the real enum has many results.
     */
    USER_CANCELLED
}
