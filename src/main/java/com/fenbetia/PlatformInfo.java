package com.fenbetia;

/**
 * A one-line summary of the platform the library runs on, for the debug log.
 */
public final class PlatformInfo
{
    private PlatformInfo()
    {
    }

    public static String summaryString()
    {
        return "os=" + System.getProperty("os.name") + " " + System.getProperty("os.version")
            + " arch=" + System.getProperty("os.arch")
            + " java=" + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")
            + " cpus=" + Runtime.getRuntime().availableProcessors()
            + " maxmem=" + Runtime.getRuntime().maxMemory();
    }
}
