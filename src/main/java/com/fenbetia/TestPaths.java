package com.fenbetia;

/**
 * Test file paths are set here. This is the way the code compile the test,
 * please change this file if you want to run test.
 */

public final class TestPaths {
  /** The folder holding the scans for the tiling test */
  public static final String TILING_TEST_FOLDER = "/sdcard/__tiling_test";

  /** The location of the Android version of the compressed file reader test script */
  public static final String COMPRESSED_FILE_READER_TEST_SCRIPT = "/sdcard/AndroidCompressedFileReaderTest.txt";

  /** The location of the Android version of the location determination algorithm test script */
  public static final String LOCATION_DETERMINATION_ALGORITHM_TEST_SCRIPT = "/sdcard/LocationDeterminationAlgorithmTest.txt";
}
