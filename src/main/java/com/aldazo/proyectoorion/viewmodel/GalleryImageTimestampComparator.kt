package com.aldazo.proyectoorion.viewmodel

/** Sorts [GalleryImage] by timestamp descending (newest first). */
private class GalleryImageTimestampComparator : Comparator<GalleryImage> {
    /**
     * Arguments are swapped so larger timestamps sort first; equal timestamps compare as 0.
     */
    override fun compare(a: GalleryImage, b: GalleryImage) =
        compareValues(b.timestamp, a.timestamp)
}
