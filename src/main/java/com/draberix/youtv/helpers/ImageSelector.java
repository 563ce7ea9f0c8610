/*
 * Chooses from a list of images the one that best fits a target width. It can optionally skip
 * fallback images.
 */
package com.draberix.youtv.helpers;

import com.draberix.youtv.models.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageSelector {
    public static Image pickClosestImage(List<Image> images, final int targetWidth, boolean exceptFallback){
        List<Image> woResizedImages = new ArrayList<>();

        for (Image image : images) {
            // Fallback images are dropped only when exceptFallback is true; otherwise every image
            // stays a candidate.
            if (image.isFallback() && exceptFallback){
                continue;
            }

            woResizedImages.add(image);
        }

        // If the list is empty, return null.
        if (woResizedImages.isEmpty()){
            // This also happens when every image is a fallback and exceptFallback is true, so
            // callers must handle null.
            return null;
        }

        // Sort images by closest match.
        Collections.sort(woResizedImages, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareImages((Image) o1, (Image) o2);
            }

            public int compareImages(Image lhs, Image rhs) {
                return Integer.compare(Math.abs(lhs.getWidth() - targetWidth), Math.abs(rhs.getWidth() - targetWidth));
            }
        });

        // Pick first image whose width times 1.2 reaches the target width or default to the closest one.
        for (Image image : woResizedImages) {
            // The first sorted image at least 1/1.2 of the target wins. For a target of 300,
            // widths 320 and 280 are both 20 away and 280 comes first in the input. Since
            // 280*1.2=336 is at least 300, 280 is returned even though it is narrower.
            if (image.getWidth() * 1.2f >= targetWidth) {
                return image;
            }
        }
        // No image reaches the target even after scaling. For a target of 300 with widths 200 and
        // 100, 240 and 120 both fall short, so the closest image, 200, is returned.
        return woResizedImages.get(0);
    }

    /**
     * Keeps fallback images among the candidates.
     */
    public static Image pickClosestImage(List<Image> images, final int targetWidth) {
        return pickClosestImage(images, targetWidth, false);
    }
}
