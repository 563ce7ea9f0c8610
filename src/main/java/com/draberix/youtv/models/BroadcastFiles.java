/*
 * Holds the files available for a broadcast and selects among them by resolution or by Quality.
 * Each selection that sorts works on a copy, so the stored order is never changed. The selection
 * treats a higher Quality ordinal as a better file.
 */
package com.draberix.youtv.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BroadcastFiles implements Serializable {
    private ArrayList<BroadcastFile> files;

    public BroadcastFiles() {

    }

    public BroadcastFiles(ArrayList<BroadcastFile> files) {
        this.files = files;
    }

    public void addFile(BroadcastFile file) {
        // Creates the list on the first add when the no-argument constructor was used.
        if (files == null) {
            files = new ArrayList<>();
        }
        files.add(file);
    }

    /**
     * One entry per file in ascending resolution order, so two files of the same quality give a
     * repeated entry.
     */
    public ArrayList<Quality> getAvailableQualities() {
        ArrayList<BroadcastFile> filesArr = new ArrayList<>(files);
        ArrayList<Quality> availableQualities = new ArrayList<>();

        Collections.sort(filesArr, new Comparator<BroadcastFile>() {
            @Override
            public int compare(BroadcastFile lhs, BroadcastFile rhs) {
                return lhs.getResolution() - rhs.getResolution();
            }
        });

        for (BroadcastFile file : filesArr) {
            availableQualities.add(file.getQuality());
        }
        return availableQualities;
    }

    /**
     * Sorts by descending ordinal and takes the first file with ordinal <= the preferred one;
     * files of ordinals 0, 1 and 3 with preferred 2 yield the file of ordinal 1, and null results
     * when every file ranks higher.
     */
    public BroadcastFile getFileByPreferredQuality(Quality preferredQuality) {
        BroadcastFile targetFile = null;
        ArrayList<BroadcastFile> filesArr = new ArrayList<>(files);

        Collections.sort(filesArr, new Comparator<BroadcastFile>() {
            @Override
            public int compare(BroadcastFile lhs, BroadcastFile rhs) {
                return rhs.getQuality().ordinal() - lhs.getQuality().ordinal();
            }
        });

        int preferredQualityScore = preferredQuality.ordinal();
        for (BroadcastFile file : filesArr) {
            if (file.getQuality().ordinal() <= preferredQualityScore) {
                targetFile = file;
                break;
            }
        }

        return targetFile;
    }

    public BroadcastFile getFileByQuality(Quality expectedQuality) {
        BroadcastFile targetFile = null;

        // Returns the first exact match in stored order, or null.
        for (BroadcastFile file : files) {
            if (file.getQuality() == expectedQuality) {
                targetFile = file;
                break;
            }
        }

        return targetFile;
    }

    // i.e. largest resolution broadcast file
    public BroadcastFile getBestFile() {
        ArrayList<BroadcastFile> filesArr = new ArrayList<>(files);

        Collections.sort(filesArr, new Comparator<BroadcastFile>() {
            @Override
            public int compare(BroadcastFile lhs, BroadcastFile rhs) {
                return rhs.getResolution() - lhs.getResolution();
            }
        });

        // After the descending sort the first element has the largest resolution; an empty list
        // makes get(0) throw.
        return filesArr.get(0);
    }
}
