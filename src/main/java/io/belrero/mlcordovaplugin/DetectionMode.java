/*
 * Lists the detection modes. Each toString returns the constant's own name, and the plugin uses
 * that name as the fragment result request key.
 */
package io.belrero.mlcordovaplugin;

public enum DetectionMode {
    FACE_DETECTION("FACE_DETECTION"),
    BARCODE_SCANNING("BARCODE_SCANNING"),
    POSE_DETECTION("POSE_DETECTION"),
    OBJECT_DETECTION("OBJECT_DETECTION"),
    LABEL_RECOGNITION("LABEL_RECOGNITION"),
    TEXT_RECOGNITION("TEXT_RECOGNITION"),
    SELFIE_SEGMENTATION("SELFIE_SEGMENTATION");

    private final String name;

    DetectionMode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Matches case-sensitively against constant names. For example, "TEXT_RECOGNITION" gives true,
     * while "text_recognition" and null give false.
     */
    public static boolean contains(String requestKey) {
        DetectionMode[] values = DetectionMode.values();
        for (DetectionMode detectionMode : values) {
            if (detectionMode.name().equals(requestKey)) {
                return true;
            }
        }
        return false;
    }
}
