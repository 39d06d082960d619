/*
 * Comparator for java.io.File objects whose ordering is picked by one of the mode strings below
 * and reversed when asc is false. compare dispatches on the mode, and the two combined modes order
 * by last-modified time and break ties by name. Elements must be File instances, or the casts
 * throw ClassCastException.
 */
package com.melvitro.util;

import java.io.File;
import java.util.Comparator;

import org.apache.log4j.Category;

/**
 * Sorter rules.
 */
public class FileSorter implements Comparator {
    /**
     * Mode names accepted by the constructor; compare matches them with equals, so case must be
     * exact.
     */
    public static final String sortByFile = "sortByFile";
    public static final String sortByModified = "sortByModified";
    public static final String sortByName = "sortByName";
    public static final String sortByNameIgnoreCase = "sortByNameIgnoreCase";
    public static final String sortByModifiedAndName = "sortByModifiedAndName";
    public static final String sortByModifiedAndNameIgnoreCase = "sortByModifiedAndNameIgnoreCase";


    /**
     * Must not be null, since compare calls equals on it for every pair.
     */
    private String usedSorter = "";
    private boolean asc = true;
    private static Category sysLog = Category.getInstance("spirit.archive.FileSorter");

    public FileSorter(final String usedSorter,final boolean asc) {
        sysLog.info("sort :"+usedSorter+" / asc = "+asc);
        this.usedSorter = usedSorter;
        this.asc = asc;
        
        
    }

    public int compare(final Object obj1, final Object obj2) {
        if (usedSorter.equals(sortByModifiedAndName)) {
            return sortByModifiedAndName(obj1, obj2);
        } else if (usedSorter.equals(sortByModified)) {
            return sortByModified(obj1, obj2);
        } else if (usedSorter.equals(sortByName)) {
            return sortByName(obj1, obj2);
        } else if (usedSorter.equals(sortByNameIgnoreCase)) {
            return sortByNameIgnoreCase(obj1, obj2);
        } else if (usedSorter.equals(sortByModifiedAndNameIgnoreCase)) {
            return sortByModifiedAndNameIgnoreCase(obj1, obj2);
        } else if (usedSorter.equals(sortByFile)) {
            return sortByFile(obj1, obj2);
        }
        // An unknown mode gives 0 for every pair, so a stable sort such as Collections.sort keeps
        // the input order.
        return 0;
    }

    /**
     * Both steps apply asc, so descending reverses date and name together, e.g. newest first and,
     * within equal timestamps, names from Z to A.
     */
    private int sortByModifiedAndName(final Object obj1, final Object obj2) {
        // A two step sort. Make sure first that we have same date.
        // If ambiguous then sort byName.
        final int sortMod = sortByModified(obj1, obj2);
        if (sortMod == 0) {
            return sortByName(obj1, obj2);
        }
        return sortMod;
    }

    private int sortByModifiedAndNameIgnoreCase(final Object obj1, final Object obj2) {
        // A two step sort. Make sure first that we have same date.
        // If ambiguous then sort byName.
        final int sortMod = sortByModified(obj1, obj2);
        if (sortMod == 0) {
            return sortByNameIgnoreCase(obj1, obj2);
        }
        return sortMod;
    }

    /**
     * Comparing with < and == instead of subtracting avoids int overflow on millisecond values; a
     * file that does not exist has lastModified 0 and sorts first when ascending.
     */
    private int sortByModified(final Object obj1, final Object obj2) {
        final long o1 = ((File) obj1).lastModified();
        final long o2 = ((File) obj2).lastModified();
        int i = 0;

        if (o1 < o2) {
            i = -1;
        } else if (o1 == o2) {
            i = 0;
        } else {
            i = 1;
        }

        if(asc){
            return i;
        }
        return i*-1;
    }

    /**
     * File.compareTo compares whole abstract pathnames lexicographically, with case significance
     * depending on the platform, so the directory part decides first.
     */
    private int sortByFile(final Object obj1, final Object obj2) {
        final int i = ((File) obj1).compareTo((File) obj2);
        if(asc){
            return i;
        }
        return i*-1;
    }

    private int sortByName(final Object obj1, final Object obj2) {
        // getName is the last path segment only, so files with equal names in different
        // directories compare equal.
        final int i = ((File) obj1).getName().compareTo(((File) obj2).getName());
        if(asc){
            return i;
        }
        return i*-1;
    }

    private int sortByNameIgnoreCase(final Object obj1, final Object obj2) {
        final int i = ((File) obj1).getName().compareToIgnoreCase(((File) obj2).getName());
        if(asc){
            return i;
        }
        return i*-1;
    }
}
