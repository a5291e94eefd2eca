/*
 * Shared constants: keys for fragment result bundles, positions in the Cordova argument array that
 * hold each mode's camera direction, and codes for how frame images are returned.
 */
package io.belrero.mlcordovaplugin.textrecognition.camera;

public final class Constants {
    public static final String RESULT_KEY = "result_key";
    public static final String CAPTURED_FRAME_KEY = "captured_frame_key";
    public static final String TERMINATION_KEY = "termination_key";

    public static final class ArgsIndex {

        /**
         * Indices into the argument array read by the fragment; IMAGE_LABELING and
         * TEXT_RECOGNITION both read position 5.
         */
        public static final class CameraDirection {

            public static final int FACE_DETECTION = 12;

            public static final int OBJECT_DETECTION = 9;

            public static final int POSE_DETECTION = 6;

            public static final int IMAGE_LABELING = 5;

            public static final int TEXT_RECOGNITION = 5;
        }
    }

    /**
     * 0 returns raw base64 and 1 returns a data URL; see FileUtil.buildFrameImage.
     */
    public static final class FrameResultType {

        public static final int BASE64_STRING = 0;
        public static final int DATA_URL = 1;
    }
}
