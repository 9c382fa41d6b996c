// Stand-in for Google Play services' vision library: the camera's plain stand-in. It sees one picture, the
// image file that the system property pricebook.camera.picture names, and hands it to its detector on start.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {

    public static final String PICTURE_PROPERTY = "pricebook.camera.picture";

    private final Detector<?> detector;

    private CameraSource(Detector<?> _detector) {
        detector = _detector;
    }

    /**
     * Reads one picture file, named by the property, and feeds it as a single frame, unlike Play
     * services' CameraSource, which opens the camera and streams preview frames.
     */
    public CameraSource start(SurfaceHolder _holder) throws IOException {
        String picture = System.getProperty(PICTURE_PROPERTY);
        if (picture == null) throw new IOException("no camera: " + PICTURE_PROPERTY + " is not set");
        BufferedImage image = ImageIO.read(new File(picture));
        if (image == null) throw new IOException("not a picture: " + picture);
        int width = image.getWidth();
        int height = image.getHeight();
        detector.receiveFrame(width, height, image.getRGB(0, 0, width, height, null, 0, width));
        return this;
    }

    public void stop() {
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context _context, Detector<?> _detector) {
            detector = _detector;
        }

        public Builder setRequestedPreviewSize(int _width, int _height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean _enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
