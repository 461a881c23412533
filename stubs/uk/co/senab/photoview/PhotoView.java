// Stands in for PhotoView (uk.co.senab.photoview, not served), a zoomable ImageView: here an ImageView.
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A plain ImageView, with no pinch zoom, unlike the real PhotoView.
 */
public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
