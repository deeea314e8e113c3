/*
 * Returns fixed build identifiers, and versionString() joins the version and revision strings into
 * one bracketed line.
 */
package com.fenbetia.wps;

abstract class BuildInfo {
    static String svnRev() {
        return "$Rev: 6874 $";
    }

    static String version() {
        return "3.5.0.13";
    }

    static String versionString() {
        return "[version=" + version() + ", svnRev=" + svnRev() + "]";
    }
}
