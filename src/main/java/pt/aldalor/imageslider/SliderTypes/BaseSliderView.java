/*
 * An abstract slide whose subclasses build a view in getView and call bindEventAndShow to attach
 * the shared click handling, scale type and image. The setters that return this can be chained.
 * When both are set, the URL wins over the drawable resource.
 */
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * One slide: an image given by URL (loaded with Glide) or by drawable resource, how it is scaled,
 * and what a tap on it does.
 */
public abstract class BaseSliderView {

    public enum ScaleType { CenterCrop, CenterInside }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    protected final Context mContext;
    private String mUrl;
    /**
     * 0 means no resource, and then nothing is set from it.
     */
    private int mRes;
    private int mPlaceholderRes;
    private int mErrorRes;
    /**
     * Slides crop to fill unless told otherwise.
     */
    private ScaleType mScaleType = ScaleType.CenterCrop;
    private OnSliderClickListener mOnSliderClickListener;

    protected BaseSliderView(Context context) {
        mContext = context;
    }

    public BaseSliderView image(int res) {
        mRes = res;
        return this;
    }

    /**
     * The placeholder and error resource ids are passed straight to Glide's request options.
     */
    public BaseSliderView setUrl(String url, int placeholderRes, int errorRes) {
        mUrl = url;
        mPlaceholderRes = placeholderRes;
        mErrorRes = errorRes;
        return this;
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        // Read only in bindEventAndShow, so it affects only views built after this call.
        mScaleType = scaleType;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        mOnSliderClickListener = listener;
        return this;
    }

    /** The slide's view, built each time the pager shows the slide. */
    public abstract View getView();

    /** Wires the tap and fills the target with the slide's image. */
    protected void bindEventAndShow(View view, ImageView target) {
        // The listener is looked up when the tap happens, so setting it later still reaches views
        // already built. The slide itself is passed back.
        view.setOnClickListener(v -> {
            if (mOnSliderClickListener != null) mOnSliderClickListener.onSliderClick(this);
        });
        target.setScaleType(mScaleType == ScaleType.CenterCrop
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        // With neither a URL nor a resource, the target keeps whatever image it had.
        if (mUrl != null) {
            Glide.with(mContext).load(mUrl)
                    .apply(new RequestOptions().placeholder(mPlaceholderRes).error(mErrorRes))
                    .into(target);
        } else if (mRes != 0) {
            target.setImageResource(mRes);
        }
    }
}
