/*
 * Stand-in for the phone's boot: starts Robolectric's Android environment (the host of this
 * framework code here) and runs a main inside it. With no argument it runs the system-process
 * stand-in SystemProcess; otherwise the main class given first, with the remaining arguments.
 */
package host;

import java.util.Arrays;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class RoboMain {
    static final String MAIN = "host.main";
    static final String ARGS = "host.args";
    static final String SEPARATOR = "\u0000";

    public static void main(String[] args) {
        System.setProperty(MAIN, args.length > 0 ? args[0] : SystemProcess.class.getName());
        System.setProperty(ARGS, args.length > 1
                ? String.join(SEPARATOR, Arrays.copyOfRange(args, 1, args.length)) : "");
        Result result = JUnitCore.runClasses(SandboxMain.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
