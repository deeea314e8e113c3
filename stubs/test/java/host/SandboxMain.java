/*
 * Part of the boot stand-in: the one "test" RoboMain runs, so that the main it names is loaded
 * through Robolectric's sandbox class loader and runs with the Android environment set up.
 */
package host;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SandboxMain {
    @Test
    public void run() throws Throwable {
        String joined = System.getProperty(RoboMain.ARGS, "");
        String[] args = joined.isEmpty() ? new String[0] : joined.split(RoboMain.SEPARATOR, -1);
        Class<?> main = Class.forName(System.getProperty(RoboMain.MAIN), true, getClass().getClassLoader());
        try {
            main.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
