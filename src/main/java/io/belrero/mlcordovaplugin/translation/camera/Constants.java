/*
 * Bundle keys, argument positions and frame-format codes shared by the fragment, the processors
 * and FileUtil.
 */
package io.belrero.mlcordovaplugin.translation.camera;

public final class Constants {

    /**
     * Keys the fragment puts into each result bundle and the termination result.
     */
    public static final String RESULT_KEY = "result_key";
    public static final String CAPTURED_FRAME_KEY = "captured_frame_key";
    public static final String TERMINATION_KEY = "termination_key";

    public static final class ArgsIndex {

        public static final class CameraDirection {
            /**
             * Position in the Cordova argument array where each mode keeps its camera direction,
             * as read by the fragment.
             */
            public static final int IMAGE_LABELING = 5;
            public static final int OBJECT_DETECTION = 9;
            public static final int FACE_DETECTION = 12;
            public static final int POSE_DETECTION = 6;

        }
    }
    /**
     * Tells FileUtil.buildFrameImage to return raw base64 (0) or a data URL (1).
     */
    public static final class FrameResultType {
        public static final int BASE64_STRING = 0;
        public static final int DATA_URL = 1;
    }
}
