package com.draberix.youtv.models;

import com.draberix.youtv.helpers.ImageSelector;

import java.io.Serializable;
import java.util.List;

/**
 * Subclasses supply the image list. getImage picks the entry closest to a desired width, with
 * exceptFallback defaulting to false.
 */
abstract public class BackgroundImage implements Serializable {
    abstract List<Image> getImageList();

    public Image getImage(int desiredWidth, boolean exceptFallback) {
        return ImageSelector.pickClosestImage(getImageList(), desiredWidth, exceptFallback);
    }

    public Image getImage(int desiredWidth) {
        return getImage(desiredWidth, false);
    }
}
