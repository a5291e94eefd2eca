/*
 * Shared keys, format codes and argument positions used by the preview fragment, the detectors and
 * their parent.
 */
package io.belrero.mlcordovaplugin.camera;

public final class Constants {

    public static final class FrameResultType {

        /**
         * 0 returns plain Base64; 1 makes FileUtil wrap the data as a data URL.
         */
        public static final int BASE64_STRING = 0;
        public static final int DATA_URL = 1;
    }

    public static final class ArgsIndex {

        public static final class CameraDirection {

            public static final int FACE_DETECTION = 12;
            public static final int IMAGE_LABELING = 5;
            public static final int POSE_DETECTION = 6;
            public static final int OBJECT_DETECTION = 9;
        }
    }

    public static final String RESULT_KEY = "result_key";
    public static final String CAPTURED_FRAME_KEY = "captured_frame_key";
    public static final String TERMINATION_KEY = "termination_key";
}
