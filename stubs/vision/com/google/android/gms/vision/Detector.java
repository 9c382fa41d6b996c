// Stand-in for Google Play services' vision library, which no registry here serves: only what PriceBook calls.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items in the camera's pictures and hands them to its processor.
 */
public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> _processor) {
        processor = _processor;
    }

    /**
     * @param _pixels the picture's ARGB pixels, row by row
     * @return the items found, by their index
     */
    protected abstract SparseArray<T> detect(int _width, int _height, int[] _pixels);

    void receiveFrame(int _width, int _height, int[] _pixels) {
        SparseArray<T> items = detect(_width, _height, _pixels);
        if (processor != null) processor.receiveDetections(new Detections<T>(items));
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> _detectedItems) {
            detectedItems = _detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
