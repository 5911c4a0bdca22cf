// Stand-in for the download library MTDownloader drives, written from MTDownloader's calls.
package us.shandian.giga.util;

public class Utility {
    /** Verbose log of the download library (MTDownloader.printVerbose). */
    public static boolean DEBUG = false;
}
