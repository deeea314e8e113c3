/*
 * Records every IOppEventHandler callback in events as one line, made of the event name followed
 * by its arguments separated by spaces, so a test can compare the whole sequence with a single
 * list equality.
 */
package com.elberen.bt.service.opp;

import java.util.ArrayList;
import java.util.List;

/** The application's OPP event handler: records each event as a line. */
class OppEvents implements IOppEventHandler {
    /**
     * Not synchronized; callbacks are appended in arrival order, and tests clear the list between
     * phases.
     */
    final List<String> events = new ArrayList<String>();

    private void add(String event) {
        events.add(event);
    }

    public void onOpcEnable() { add("opcEnable"); }
    public void onOpcOpen() { add("opcOpen"); }
    /**
     * Progress is written as done/total, such as 4096/10000, matching the chunked counts the tests
     * expect.
     */
    public void onOpcProgress(int done, int total) { add("opcProgress " + done + "/" + total); }
    public void onOpcObjectReceived(int status, String name) { add("opcReceived " + status + " " + name); }
    public void onOpcObjectPushed(int status, String name) { add("opcPushed " + status + " " + name); }
    public void onOpcClose(int status) { add("opcClose " + status); }
    public void onOpsOpen() { add("opsOpen"); }
    public void onOpsClose() { add("opsClose"); }
    public void onOpsAccessRequest(String device, String addr, int op, int type, String name, int size) {
        add("opsAccess " + device + " " + addr + " " + op + " " + type + " " + name + " " + size);
    }
    public void onOpsProgress(int done, int total) { add("opsProgress " + done + "/" + total); }
    public void onOpsObjectReceived(int format, String name) { add("opsReceived " + format + " " + name); }
    public void onOpCreateVcard(int status, String name) { add("createVcard " + status + " " + name); }
    public void onOpStoreVcard(int status, String path, String contact, int id) {
        add("storeVcard " + status + " " + path + " " + contact + " " + id);
    }
    /**
     * String concatenation prints a null name as null, which the exchange test expects.
     */
    public void onOpOwnerVcardNotSet(String name) { add("ownerVcardNotSet " + name); }
}
