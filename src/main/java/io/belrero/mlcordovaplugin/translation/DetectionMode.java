/*
 * Lists the camera detection modes; each constant's stored name equals its constant name, so
 * toString and name() give the same text.
 */
package io.belrero.mlcordovaplugin.translation;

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
     * Exact, case-sensitive match against constant names, so strings built from toString are
     * recognized; null returns false.
     */
    public static boolean contains(String test) {
        for (DetectionMode choice : DetectionMode.values()) {
            if (choice.name().equals(test)) {
                return true;
            }
        }
        return false;
    }
}
