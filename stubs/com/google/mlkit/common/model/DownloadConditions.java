/*
 * Stand-in for ML Kit's DownloadConditions (ML Kit is not served here).
 */
package com.google.mlkit.common.model;

public class DownloadConditions {

    private DownloadConditions() {
    }

    public static class Builder {

        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
