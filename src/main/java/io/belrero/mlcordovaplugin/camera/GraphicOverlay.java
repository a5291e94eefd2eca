package io.belrero.mlcordovaplugin.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * View laid over the camera preview. It learns the size of the analysed frames, and whether they
 * are mirrored, from the first frame of each binding.
 */
public class GraphicOverlay extends View {

    /**
     * 0 and false until the first setImageSourceInfo.
     */
    private int imageWidth;
    private int imageHeight;
    private boolean isImageFlipped;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * postInvalidate lets this be called from a non-UI thread, such as the analysis thread.
     */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.isImageFlipped = isFlipped;
        postInvalidate();
    }
}
