/*
 * Builds a fresh ImageView on every getView call and passes it to the base class as both the
 * clickable view and the image target, so the whole slide responds to taps.
 */
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/** A slide that is just its image. */
public class DefaultSliderView extends BaseSliderView {

    public DefaultSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView image = new ImageView(mContext);
        bindEventAndShow(image, image);
        return image;
    }
}
