package com.velrevel.mediatoolbox.tools;

/**
 * Makes a page title usable as a file name: path separators, characters that file systems refuse
 * and control characters become "_".
 */
public class FileNameSanitizer {

    public static String sanitize(String name) {
        // Example: "a/b: c?" gives "a_b_ c_"; a null name throws.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }
}
