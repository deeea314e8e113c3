package com.fenbetia;

/**
 * Where the loggers write: the Android log (BUILT_IN), standard output or a file. loggerType is
 * read once, when the logger class loads.
 */
public enum LogConfig
{
    BUILT_IN, STDOUT, FILE;

    public static LogConfig loggerType = BUILT_IN;
}
