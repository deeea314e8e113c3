/*
 * handleError returns whether to continue after an error; done() ends the task.
 */
package com.fenbetia.wps;

interface TaskCallback {
    WPSContinuation handleError(WPSReturnCode error);

    void done();
}
