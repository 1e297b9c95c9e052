/*
 * Shows a live camera preview, takes a photo, and saves it as a JPEG after mirroring front-camera
 * shots and rotating by the last orientation read from the sensor. The preview starts from
 * surfaceCreated or onResume through startCameraPreview, which opens the camera, picks sizes,
 * starts the preview and sets the flag that allows capture. The capture button's JPEG callback
 * stops the preview and hands the bitmap to choosePhotoMode, which runs either ApplySticker
 * (saves, then opens the sticker screen) or ApplyWatermark (saves with a watermark and bumps the
 * new-photo counter). If the camera cannot be opened, the capture button is rewired to the system
 * camera intent, whose result goes through the same choosePhotoMode path. The open camera, the
 * surface holder, the capture flag, the orientation bucket and the static facing flag are shared
 * by all of these steps.
 */
package pt.aldalor.encontrorenal2020.photos.selfie;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.microsoft.appcenter.analytics.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pt.aldalor.encontrorenal2020.MainActivity;
import pt.aldalor.encontrorenal2020.R;
import pt.aldalor.encontrorenal2020.Utils;
import pt.aldalor.encontrorenal2020.photos.selfie.utils.DrawingView;
import pt.aldalor.encontrorenal2020.photos.selfie.utils.ImageParameters;
import pt.aldalor.encontrorenal2020.photos.selfie.utils.SquareCameraPreview;

public class TakeAPhoto extends Fragment implements SurfaceHolder.Callback {
    /**
     * Set in getCamera from the opened camera's facing; the background tasks read it to decide
     * whether to mirror the image. Being static, it is shared by every instance of this fragment.
     */
    private static boolean backCamera;
    /**
     * Request code for the system camera intent; onActivityResult only processes results that
     * carry this code.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Passed to Utils.getOutputMediaFile when a save path is needed.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    // Key to save/restore the image parameters
    private static final String IMAGE_INFO = "image_info";

    /**
     * Width cap for the picture size. For example, a supported 1280x960 is skipped and 1024x768 is
     * taken instead.
     */
    private static final int PICTURE_SIZE_MAX_WIDTH = 1200;

    /**
     * Width cap for the preview size, applied the same way as the picture cap in
     * determineBestSize.
     */
    private static final int PREVIEW_SIZE_MAX_WIDTH = 1200;

    /**
     * Chooses the branch in choosePhotoMode: sticker editing when true, watermark saving when
     * false.
     */
    private static boolean APPLY_STICKERS = true;

    /**
     * Count of watermarked photos saved since the view was created or the gallery was last opened;
     * it drives the badge label.
     */
    private int currentPhotosNum;
    private TextView newPhotosNumLabel;

    /**
     * Holds the "CAMERA" id so the chosen camera is reused on the next visit.
     */
    private SharedPreferences preferences;

    // Camera and its parameters
    private int currentCameraId;
    // Views
    private DrawingView drawingView;
    /**
     * Disabled while autofocus runs and while a captured photo is being processed.
     */
    private Button captureButton;

    private Button switchCamera;

    private ImageView gallery;

    private SquareCameraPreview mPreviewView;

    // Current image information
    private ImageParameters mImageParameters;

    /**
     * Kept so it can be turned off in onDestroy and when the view is created again.
     */
    private OrientationEventListener myOrientationEventListener;

    /**
     * Orientation bucket from the sensor: 0 before the first reading, 1 near upright, 3 around 90
     * degrees, 2 around 270 degrees. rotateBitmap turns it into a rotation angle.
     */
    private int chooseOrientation = 0;

    // Flag indicates whether the camera preview is running and a photo can be taken
    private boolean mIsSafeToTakePhoto =false  ;


    float MAX_VISIBILITY_TOP_BAR = 1f;



    /**
     * Inflates the layout, restores or creates the image parameters, reads the saved camera id,
     * wires the preview and buttons, and starts orientation tracking. The camera itself is opened
     * later, once the surface exists.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.take_a_photo, container, false);



        Utils.INSTANCE.navigationBar(rootView, getString(R.string.selfies_label) , getActivity());

        Analytics.trackEvent(Utils.AnalyticsAppCenter.Selfies.name(), Utils.INSTANCE.getAnalyticsMap("Enter"));




        // On first creation the parameters are new. After recreation they come from the bundle,
        // and the layout listener below is skipped so the restored preview size is kept.
        if (savedInstanceState == null) {
            mImageParameters = new ImageParameters();
        } else {
            mImageParameters = savedInstanceState.getParcelable(IMAGE_INFO);
        }

        // Camera id 1 is used when none has been saved. The switch button later toggles between
        // ids 0 and 1.
        preferences = getActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        currentCameraId = preferences.getInt("CAMERA",  1);



         this.drawingView = rootView.findViewById(R.id.drawing_view);
         this.mPreviewView = rootView.findViewById(R.id.camera_preview_view);
        // Registering the fragment as the holder callback makes surfaceCreated open the camera and
        // start the preview once the surface exists.
        this.mPreviewView.getHolder().addCallback(this);
        // setButtonsState later detaches and re-attaches this listener while a photo is being
        // processed.
        this.mPreviewView.setListener(this);
        this.mPreviewView.setDrawingView(this.drawingView);


        mImageParameters.mIsPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        currentPhotosNum = 0;
       newPhotosNumLabel = rootView.findViewById(R.id.new_photos_num);
       newPhotosNumLabel.setVisibility(View.GONE);




        if (savedInstanceState == null) {
            // Records the preview's measured size on the first layout pass and then removes
            // itself, so later layout passes do not overwrite the values.
            this.mPreviewView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            mImageParameters.mPreviewWidth =  mPreviewView.getWidth() ;
                            mImageParameters.mPreviewHeight =  mPreviewView.getHeight();
                            mImageParameters.mCoverWidth = mImageParameters.mCoverHeight = 0;



                                 mPreviewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        }
                    });
        }


        bottomBar(rootView);

        setOrientation();

        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Logs the exit event with the same analytics category used for entering and taking
        // photos.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Selfies.name(), Utils.INSTANCE.getAnalyticsMap("Exit"));
        super.onDestroyView();


    }

    // Focus the camera based on the "focus areas" selected
    public void touchFocus(final Rect tfocusRect) {

        // Auto focus is not supported
        if (!mCamera.getParameters().getSupportedFocusModes()
                .contains(Camera.Parameters.FOCUS_MODE_AUTO)) return;

        // Capture stays disabled until the autofocus callback below runs, whether or not focus
        // succeeds.
        captureButton.setEnabled(false);

        // Maps the touch rectangle from view pixels to the camera's -1000..1000 area space with
        // integer math. For example, with a view width of 1000 and left = 250: 250*2000/1000 -
        // 1000 = -500.
        final Rect targetFocusRect = new Rect(
                tfocusRect.left * 2000 / this.drawingView.getWidth() - 1000,
                tfocusRect.top * 2000 / this.drawingView.getHeight() - 1000,
                tfocusRect.right * 2000 / this.drawingView.getWidth() - 1000,
                tfocusRect.bottom * 2000 / this.drawingView.getHeight() - 1000);

        final List<Camera.Area> focusList = new ArrayList<Camera.Area>();
        Camera.Area focusArea = new Camera.Area(targetFocusRect, 4000);
        focusList.add(focusArea);

        Camera.Parameters para = mCamera.getParameters();
        para.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        // Focus and metering areas are set only when the device reports support for at least one
        // area; otherwise only the focus mode changes.
        if (para.getMaxNumFocusAreas() > 0) {
            para.setFocusAreas(focusList);
        }

        if (para.getMaxNumMeteringAreas() > 0) {
            para.setMeteringAreas(focusList);
        }

        // A rejected parameter set is logged, and autofocus still runs with whatever settings the
        // camera keeps.
        try {
            mCamera.setParameters(para);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mCamera.autoFocus(new Camera.AutoFocusCallback() {

            @Override
            public void onAutoFocus(final boolean success, final Camera camera) {
                // Capture is allowed again whether or not the focus was reached.
                captureButton.setEnabled(true);
                if (success) {
                    mCamera.cancelAutoFocus();

                }
            }
        });

        // The drawing view receives the rectangle already converted to camera coordinates, and
        // invalidate triggers a redraw to show it.
        this.drawingView.setHaveTouch(true, targetFocusRect);
        this.drawingView.invalidate();
    }

    private void setOrientation() {

        // A view created again replaces the listener, so the one enabled before is turned off.
        if (myOrientationEventListener != null) {
            myOrientationEventListener.disable();
        }
        // Sorts sensor angles into buckets. For example, 30 or 330 gives 1, 100 gives 3 and 270
        // gives 2. Exactly 315, or the value -1 reported when the device lies flat, matches no
        // branch and keeps the previous bucket.
        myOrientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation) {

                if ((orientation >= 0 && orientation <= 45) || (orientation > 315 && orientation <= 360))
                {
                    chooseOrientation = 1;
                }
                if (orientation > 45 && orientation <= 135)
                {
                    chooseOrientation = 3;
                }
                else if (orientation < 315 && orientation >= 225)
                {
                    chooseOrientation = 2;
                }
            }

        };
        // When the sensor cannot report orientation the listener is never enabled, so
        // chooseOrientation stays 0 and rotateBitmap uses 180 degrees.
        if(myOrientationEventListener.canDetectOrientation() == true){
            myOrientationEventListener.enable();
        }

    }





    /**
     * Saves the image parameters so onCreateView can restore them instead of measuring the preview
     * again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(IMAGE_INFO, mImageParameters);
        super.onSaveInstanceState(outState);


    }




    /**
     * Wires the capture, gallery and switch buttons.
     */
    private void bottomBar(View view) {
        this.captureButton = view.findViewById(R.id.button_capture);

        this.captureButton.setEnabled(true);

        this.captureButton.setOnClickListener( clickedView -> {
            Analytics.trackEvent(Utils.AnalyticsAppCenter.Selfies.name(), Utils.INSTANCE.getAnalyticsMap("TakePhoto"));

                        try {
                            // Any failure here, including a camera that was never opened, is
                            // logged and ignored before the capture flag is checked.
                            mCamera.startPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (mIsSafeToTakePhoto) {
                            Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
                                @Override
                                public void onShutter() {
                                    Log.d("FotoActivity", "onShutter'd");
                                }
                            };

                            try {
                                // In the three-argument form the callbacks are shutter, raw and
                                // JPEG, so the last callback receives the JPEG bytes.
                                mCamera.takePicture(null, (new Camera.PictureCallback() {
                                    public void onPictureTaken(byte[] data, Camera camera) {
                                        Log.d("FotoActivity", "onPictureTaken - raw ");
                                    }
                                }), new Camera.PictureCallback() {
                                    public void onPictureTaken(byte[] data, Camera camera) {
                                        try {
                                            Log.d("Time", "postView" + System.currentTimeMillis());

                                            // Buttons stay disabled and the preview stays stopped
                                            // until the processing task or an error path
                                            // re-enables and restarts them.
                                            setButtonsState(false);
                                            mCamera.stopPreview();

                                            Log.d("FotoActivity", "memory bitmap size " + data.length);

                                            Bitmap bitmap = Utils.INSTANCE.convertToBitmap(data);

                                                choosePhotoMode(bitmap);
                                        } catch (OutOfMemoryError e) {
                                            e.printStackTrace();
                                            setButtonsState(true);
                                            restartPreview();
                                        }

                                    }
                                });

                                Log.d("Time", "take picture " + System.currentTimeMillis());
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }

        );
        this.gallery = view.findViewById(R.id.button_gallery);
        this.gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the gallery resets the new-photo badge before the fragment is replaced.
                currentPhotosNum = 0;
                newPhotosNumLabel.setVisibility(View.GONE);
                ((MainActivity)getActivity()).performTransaction(new PhotoGallery());
            }
        });
        switchCamera = view.findViewById(R.id.button_switch_camera);
        // With a single camera there is nothing to switch to, so the button is hidden and gets no
        // listener.
        if(Camera.getNumberOfCameras() == 1) {
            switchCamera.setVisibility(View.GONE);
        } else {
            switchCamera.setVisibility(View.VISIBLE);
            switchCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current camera is stopped and released before another id is opened.
                    if (mCamera != null) {
                        stopCameraPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                    // Toggles between ids 0 and 1 only. For example, a current id of 2 becomes 0.
                    if (currentCameraId == 0) {
                        currentCameraId = 1;
                    }
                    else {
                        currentCameraId = 0;
                    }
                    preferences.edit().putInt("CAMERA", currentCameraId).apply();
                    // getCamera assigns mCamera, so startCameraPreview does not open it again. It
                    // then applies orientation and sizes and starts the preview.
                    getCamera(currentCameraId);
                    startCameraPreview();
                }
            });
        }
    }

    /**
     * In the sticker branch the buttons stay disabled: success navigates away and failure restores
     * them in gotError. In the watermark branch they are re-enabled after a fixed 1000 ms,
     * separately from the task's own onPostExecute, which does the same.
     */
    final void choosePhotoMode(Bitmap bitmap){
        if(APPLY_STICKERS){
            new ApplySticker().execute(bitmap);
        } else {
            new ApplyWatermark().execute(bitmap);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setButtonsState(true);
                    restartPreview();
                }
            }, 1000);
        }
    }

   /**
    * Besides the three buttons, this detaches the fragment as the preview's listener while
    * disabled and re-attaches it when enabled.
    */
   final void setButtonsState(boolean enabled){
       if(enabled){
           this.mPreviewView.setListener(this);
       } else {
           this.mPreviewView.setListener(null);
       }
       this.captureButton.setEnabled(enabled);
       this.switchCamera.setEnabled(enabled);
       this.gallery.setEnabled(enabled);
   }



    /**
     * restartPreview does nothing until a surface exists; in that case surfaceCreated starts the
     * preview. An exception that escapes here switches capture to the system camera.
     */
    @Override
    public void onResume() {

        super.onResume();
        Log.d("photo", "onresume");
        try{
            restartPreview();

            setButtonsState(true);

        } catch (Exception e){
            callNativeCamera();
        }
    }


    /**
     * Releases the camera so other apps can open it while this screen is stopped. Re-enabling the
     * buttons keeps a stop during processing from leaving them disabled.
     */
    @Override
    public void onStop() {
        Log.d("photo", "onstop");
        setButtonsState(true);
        if (mCamera != null) {
            stopCameraPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onStop();
    }


    /**
     * Stops sensor callbacks once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if(myOrientationEventListener != null){
            myOrientationEventListener.disable();
        }
        super.onDestroy();
    }

    /**
     * Depends on surfaceCreated having stored the holder; before that the call is a no-op.
     */
    final void restartPreview() {
        if (mSurfaceHolder != null) {
            startCameraPreview();
        }



    }

    /**
     * Opens the camera with the given id, attaches it to the preview
     * and sizes the drawing view to match the preview.
     * Falls back to the native camera app on failure.
     */

     Camera mCamera;

    /**
     * The drawing view is sized to the preview's current width and height, which are 0 if the
     * preview has not been laid out yet.
     */
    private void getCamera(int cameraId) {

        try {
            mCamera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);



            // Any camera not reported as front-facing counts as back, which turns off mirroring in
            // the save tasks.
            backCamera = (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT);

            this.mPreviewView.setCamera(mCamera);
            FrameLayout.LayoutParams drawingViewLayoutParams = new FrameLayout.LayoutParams(
                    mPreviewView.getWidth(), mPreviewView.getHeight());
            Log.d("CAMERA", "SIZE " + mPreviewView.getWidth() + "x" + mPreviewView.getHeight());
           drawingViewLayoutParams.gravity = Gravity.CENTER;
            this.drawingView.setLayoutParams(drawingViewLayoutParams);


        } catch (Exception e){
            e.printStackTrace();
            // On failure mCamera may stay null, and the capture button switches to the system
            // camera intent.
            callNativeCamera();
        }
    }


    /**
     * Order matters: display orientation is computed first, the camera is opened if needed, sizes
     * are set, the surface is attached and the preview started. Only then does capture become
     * allowed. Any exception leaves the capture flag unchanged.
     */
    private void startCameraPreview() {
        try {
            determineDisplayOrientation();
            if (mCamera == null) {
                getCamera(currentCameraId);
            }
            setupCamera();
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            setSafeToTakePhoto(true);
        } catch (Exception e ) {

            e.printStackTrace();
        }
    }

    /**
     * Preview and picture sizes are chosen independently from their own supported lists.
     */
    private void setupCamera() {
        Camera.Parameters parameters = this.mCamera.getParameters();
        Camera.Size bestPreviewSize = this.determineBestPreviewSize(parameters);
        Camera.Size bestPictureSize = this.determineBestPictureSize(parameters);
        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
        this.mCamera.setParameters(parameters);
    }

    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        return this.determineBestSize(parameters.getSupportedPreviewSizes(), PREVIEW_SIZE_MAX_WIDTH);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        return this.determineBestSize(parameters.getSupportedPictureSizes(), PICTURE_SIZE_MAX_WIDTH);
    }

    // Picks the widest 4:3 size no wider than widthThreshold; falls back to the last supported size
    private Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
        Camera.Size bestSize = null;

        Iterator<Camera.Size> iterator = sizes.iterator();

        while(iterator.hasNext()) {
            Camera.Size currentSize = iterator.next();
            boolean isDesiredRatio = currentSize.width / 4 == currentSize.height / 3;
            boolean isBetterSize = (bestSize == null || currentSize.width > bestSize.width) && currentSize.width <= widthThreshold;
            if (isDesiredRatio && isBetterSize) {
                bestSize = currentSize;
            }
        }

        if (bestSize == null) {
            bestSize = sizes.get(sizes.size() - 1);
        }

        return bestSize;
    }

    /**
     * Converts the display rotation constants 0 to 3 into 0, 90, 180 and 270 degrees. For a front
     * camera with sensor orientation 270 and rotation 0: (270+0)%360 = 270, then (360-270)%360 =
     * 90. For a back camera with orientation 90 and rotation 1: (90-90+360)%360 = 0.
     */
    private void determineDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(this.currentCameraId, cameraInfo);
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;


        switch(rotation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
        }

        int displayOrientation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }

        // Both values are stored in the parcelable parameters, so they survive recreation together
        // with the preview size.
        this.mImageParameters.mDisplayOrientation = displayOrientation;
        this.mImageParameters.mLayoutOrientation = degrees;

        // Display orientation is applied only if a camera is already open at this point.
        if (mCamera != null) {
            this.mCamera.setDisplayOrientation(mImageParameters.mDisplayOrientation);
        }

    }

    /**
     * Capture is blocked first, so a click cannot start takePicture on a stopped preview. Callers
     * check that mCamera is non-null before calling.
     */
    private void stopCameraPreview() {
        setSafeToTakePhoto(false);
        mCamera.stopPreview();
        mPreviewView.setCamera(null);

    }

    private void setSafeToTakePhoto(final boolean isSafeToTakePhoto) {
        this.mIsSafeToTakePhoto = isSafeToTakePhoto;
    }


    /**
     * Bucket 1 gives 90 degrees, bucket 2 gives 0, and buckets 0 and 3 give 180. For example, a
     * phone held upright (bucket 1) rotates the image by 90.
     */
    private Bitmap rotateBitmap(Bitmap bitmap){
        int rotationAngle = 0;

        Log.d("Time","Rotate init"+System.currentTimeMillis());

        if(chooseOrientation == 1){
            rotationAngle = 90;
        } else if(chooseOrientation == 2){
            rotationAngle = 0;
        } else {
            rotationAngle = 180;
        }

        // At 0 degrees the image goes through a same-size createScaledBitmap; any other angle
        // takes the matrix rotation below.
        Bitmap bmap = !(rotationAngle!=0)? Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true): null;


        if(bmap == null){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            bmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bmap;
    }


    /**
     * Scaling x by -1 mirrors around x = 0, and translating by the width moves the result back
     * into the canvas. With a width of 1000, x = 100 becomes -100 and then 900.
     */
    private Bitmap flipHorizontal(Bitmap src) {

        Log.d("Time","Flip init"+System.currentTimeMillis());

        Bitmap flippedBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flippedBitmap);
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        matrix.postTranslate(src.getWidth(), 0);
        canvas.drawBitmap(src, matrix, null);
        return flippedBitmap;
    }

    /**
     * Replaces the capture listener so every click launches the system capture intent; the result
     * comes back through onActivityResult.
     */
    private void callNativeCamera() {
            this.captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(
                            android.provider.MediaStore.ACTION_IMAGE_CAPTURE);


                    startActivityForResult(intent, CAMERA_REQUEST);
                }
            });
    }

    /**
     * With ACTION_IMAGE_CAPTURE and no output URI, the "data" extra holds a small bitmap, which
     * then goes through the same sticker or watermark path. Cancelled or empty results go to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case CAMERA_REQUEST:
                    Bitmap myImage = (Bitmap) data.getExtras().get("data");

                    choosePhotoMode(myImage);

                    break;

            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Assigned in surfaceCreated; restartPreview uses it to tell whether a preview can be started.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Opens the camera if needed and starts the preview as soon as the surface exists, which
     * covers the first display after onCreateView.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.mSurfaceHolder = holder;
        Log.d("photo", "surfaceCreated");
        if(mCamera==null){
            getCamera(currentCameraId);
        }
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }







    /**
     * Mirrors and rotates the photo on a background thread, writes it as a JPEG, then opens the
     * sticker editor with the saved path under "PHOTO_PATH". A modal dialog is shown while it
     * runs.
     */
    private class ApplySticker extends AsyncTask<Bitmap, Void, String> {

        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it stays up until onPostExecute or gotError
            // dismisses it.
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
            progress.setContentView(R.layout.wait);
        }

        @Override
        protected String doInBackground(Bitmap... params) {

            Bitmap finalbitmap = params[0];
            Log.d("Time","Apply Sticker "+System.currentTimeMillis());
            try {
                File outputFile = Utils.INSTANCE.getOutputMediaFile(MEDIA_TYPE_IMAGE, getActivity());

                // A null output file becomes a null path, which onPostExecute reports through
                // gotError.
                if (outputFile == null) {

                    return null;
                } else {
                    Bitmap flipedBitmap = finalbitmap;
                    // Mirror the front camera image
                    if(!backCamera){
                        flipedBitmap = flipHorizontal(finalbitmap);
                    }

                    Log.d("Time","Flip end "+System.currentTimeMillis());

                    Bitmap newBitmap = rotateBitmap(flipedBitmap);

                    // Write the image in a file (in jpeg format)
                    boolean compressed;
                    // try-with-resources closes the stream even when compress throws; that
                    // exception is then caught by the outer catch.
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        compressed = newBitmap.compress(Bitmap.CompressFormat.JPEG, 100,  fos);
                    }

                    if(compressed) {
                        Log.d("FotoActivity", "onPictureTaken - wrote bytes: " + outputFile.getAbsolutePath());
                        return outputFile.getPath();
                    }
                    return null;
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // The fragment may have been detached while the task ran, and getActivity and
            // getString need it to be attached.
            if(isAdded()){
                if(path == null){
                    gotError();
                } else {
                    try{
                        Bundle bundle = new Bundle();
                        bundle.putString("PHOTO_PATH", path);
                        PhotoAddSticker photoAddSticker = new PhotoAddSticker();
                        photoAddSticker.setArguments(bundle);
                        ((MainActivity)getActivity()).performTransaction(photoAddSticker);
                        progress.dismiss();
                    } catch ( Exception | OutOfMemoryError e){
                        e.printStackTrace();
                        gotError();
                    }
                }
            }
        }

         /**
          * Dismisses the dialog if it is showing, shows the error toast, and restores the buttons
          * and the preview so another photo can be taken.
          */
         private void gotError(){
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            Toast.makeText(getActivity(), getString(R.string.error_taking_photo), Toast.LENGTH_LONG).show();
            setButtonsState(true);
            restartPreview();
        }
    }
    /**
     * Mirrors and rotates the photo, draws it onto a new ARGB bitmap, overlays the watermark along
     * the bottom edge, and writes the result as a JPEG. Intermediate bitmaps are recycled in
     * finally, whatever the outcome.
     */
    private class ApplyWatermark extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];
            Bitmap watermark = null;
            Bitmap newBitmap = null;
            Bitmap rotatedBitmap = null;
            try {

                File outputFile = Utils.INSTANCE.getOutputMediaFile(MEDIA_TYPE_IMAGE, getActivity());

                if (outputFile == null) {

                    return null;
                } else {
                    Bitmap flipedBitmap = bitmap;
                    // Mirror the front camera image
                    if(!backCamera){
                        flipedBitmap = flipHorizontal(bitmap);
                    }

                    rotatedBitmap = rotateBitmap(flipedBitmap);

                    newBitmap = Bitmap.createBitmap(rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(newBitmap);
                    canvas.drawBitmap(rotatedBitmap, 0f, 0f, null);
                    // submit().get() blocks until Glide finishes, which is acceptable here because
                    // doInBackground runs off the main thread. centerInside scales the watermark
                    // to fit within the photo's dimensions.
                    watermark = Glide.with(TakeAPhoto.this)
                            .asBitmap()
                            .load(R.drawable.watermark)
                            .apply(new RequestOptions().centerInside())
                            .submit(rotatedBitmap.getWidth(), rotatedBitmap.getHeight())
                            .get();
                    // Placing the watermark at photo height minus watermark height pins it to the
                    // bottom-left. For example, with a 1280-tall photo and a 200-tall watermark it
                    // is drawn at y = 1080.
                    canvas.drawBitmap(watermark, 0f, rotatedBitmap.getHeight() - watermark.getHeight(), null);
                    // If it can be saved
                    boolean compressed;
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        compressed = newBitmap.compress(Bitmap.CompressFormat.JPEG, 100,  fos);
                    }
                    if (compressed) {
                        Log.d("FotoActivity", "onPictureTaken - wrote bytes: " + outputFile.getAbsolutePath());
                        return outputFile.getPath();
                    }
                    return null;
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }finally {
                if (rotatedBitmap != null) {
                    rotatedBitmap.recycle();
                }
                if (newBitmap != null) {
                    newBitmap.recycle();
                }
            }
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // Only successful saves increase the badge. Either way the controls are re-enabled and
            // the preview restarted.
            if(isAdded()){
                if(path == null){
                    Toast.makeText(getActivity(), getString(R.string.error_taking_photo), Toast.LENGTH_LONG).show();
                } else {
                    increasePhotosNumber();
                }
                setButtonsState(true);
                restartPreview();
            }


        }
    }

    /**
     * Counts saved photos and caps the label text: the 11th save and beyond show "10+".
     */
    private void increasePhotosNumber() {
        currentPhotosNum++;

        String photosNumText = "" + currentPhotosNum;

        if(currentPhotosNum > 10){
            photosNumText = "10+";
        }

        newPhotosNumLabel.setText(photosNumText);
        newPhotosNumLabel.setVisibility(View.VISIBLE);
    }
}
