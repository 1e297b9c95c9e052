/*
 * Draws nearby points of interest from the app database as labelled markers over a camera preview
 * and lets the user select one. The constructor and updateItemRestrictions fill the point list.
 * updateCurrentLocation sorts that list by distance and calls init, which converts each point to
 * east-north-up coordinates relative to the device and builds a title, distance and image view for
 * it. updateRotatedProjectionMatrix supplies the camera matrix, and onDraw projects each point
 * through it to the screen, recording the position that onTouchEvent later tests taps against.
 * Nothing is drawn until a location has been given, and every per-point array is indexed in step
 * with the point list.
 */
package pt.aldalor.encontrorenal2020._libraries.augmented_reality;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.encontrorenal2020.App;
import pt.aldalor.encontrorenal2020.MainActivity;
import pt.aldalor.encontrorenal2020.R;
import pt.aldalor.encontrorenal2020.Utils;
import pt.aldalor.encontrorenal2020._libraries.augmented_reality.helper.LocationHelper;
import pt.aldalor.encontrorenal2020._libraries.augmented_reality.model.ARPoint;

/**
 * AROverlayView is a custom class when is called by ARActivity class to augment POIs in the camera canvas
 *
 */
public class AROverlayView extends View {
	private static final int NOT_ASSIGNED = -1;
	/**
	 * ENU vectors built by init, one per point at the same index as in arPoints; drawPoint
	 * multiplies them by the projection matrix.
	 */
	private List<float[]> points;
	private final List<ARPoint> arPoints;
	private boolean initiated;
	private final Context context;
	/**
	 * Starts as all zeros, so before the first update every projected z is 0, fails the z < 0 test
	 * in drawPoint, and nothing is placed. The array passed in later is kept by reference.
	 */
	private float[] rotatedProjectionMatrix = new float[16];
	private Location currentLocation;
	private final float[] cameraCoordinateVector = new float[4];
	/**
	 * Label and thumbnail views built by init, index-aligned with arPoints. They are never
	 * attached to a layout, so init sizes them with layout() and drawPoint draws them straight
	 * onto the canvas.
	 */
	private TextView[] title;
	private TextView[] distance;
	private ImageView[] imageView;

	/**
	 * Marker circle radius in raw pixels, since drawCircle takes it unscaled.
	 */
	private static final int radius = 30;

	private Paint themeFill, whiteFill, blackStroke;
	/**
	 * Label background, 150 by 40 dp, shared by every point.
	 */
	private Rect rect;

	/**
	 * Overlay Constructor
	 *
	 * @param context
	 */
	public AROverlayView(Context context) {
		super(context);

		this.context = context;

		arPoints = new ArrayList<>();
		focused = NOT_ASSIGNED;

		// Loads at most 15 points within a range of 5000. With none found, a dialog that cannot be
		// cancelled offers only a button that finishes ARActivity.
		List<InterestPoint> nearestPOIs =
				App.Companion.getInstance().getDatabase().getNearestPOIs(Long.valueOf(5 * 1000), 15);

		if (nearestPOIs.isEmpty()) {
			new AlertDialog.Builder(context).setMessage(context.getString(R.string.no_nearby_pois)).setNeutralButton(context.getString(R.string.sair), (dialogInterface, i1) -> ARActivity.finishActivity()).setCancelable(false).create().show();
		} else {
			// Create Points of Interest
			for (InterestPoint poi : nearestPOIs) {
				Image image = null;

				// A failed image lookup leaves image null, and init then shows the image_not_found
				// drawable instead.
				try {
					image = App.Companion.getInstance().getDatabase().lookupFirstImageFor(poi);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				// Coordinates arrive as strings; a malformed one makes parseDouble throw
				// NumberFormatException out of the constructor. Altitude is fixed at 0.0.
				arPoints.add(new ARPoint(poi.getId(), poi.getTitle(), image, Double.parseDouble(poi.getLatitude()), Double.parseDouble(poi.getLongitude()), 0.0));
			}
		}
	}

	/**
	 * Rebuilds all per-point state from the current order of arPoints and needs currentLocation to
	 * be non-null. It runs again after each sort or reload so that array indexes keep matching the
	 * point list. It returns true so that onDraw can mark the view as initiated.
	 */
	private boolean init() {
		themeFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		themeFill.setStyle(Paint.Style.FILL);
		themeFill.setColor(getResources().getColor(R.color.colorPrimary));

		whiteFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteFill.setStyle(Paint.Style.FILL);
		whiteFill.setColor(Color.WHITE);

		blackStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackStroke.setStyle(Paint.Style.STROKE);
		blackStroke.setColor(Color.BLACK);
		blackStroke.setStrokeWidth(1);

		Paint vTextPaintTitle = new Paint(Paint.ANTI_ALIAS_FLAG);
		vTextPaintTitle.setStyle(Paint.Style.FILL);
		vTextPaintTitle.setColor(getResources().getColor(android.R.color.darker_gray));

		title = new TextView[arPoints.size()];
		distance = new TextView[arPoints.size()];
		imageView = new ImageView[arPoints.size()];
		points = new ArrayList<>(arPoints.size());
		// The device position is converted once and reused for every point's ENU conversion.
		float[] currentLocationInECEF = LocationHelper.WSG84toECEF(currentLocation);
		rect = new Rect(0, 0, Utils.INSTANCE.dpToPx(150, context), Utils.INSTANCE.dpToPx(40, context));
		for (int i = 0; i < arPoints.size(); i++) {

			ARPoint arPoint = arPoints.get(i);
			float[] pointInECEF = LocationHelper.WSG84toECEF(arPoint.getLocation());
			float[] pointInENU = LocationHelper.ECEFtoENU(currentLocation, currentLocationInECEF, pointInECEF);
			points.add(pointInENU);

			String textTitle = arPoint.getName();

			title[i] = new TextView(context);
			title[i].setTextColor(Color.BLACK);
			// The title fills the top 20 dp of the 150 by 40 dp box and the distance fills the
			// bottom 20 dp; long text is ellipsized at the end.
			title[i].layout(0, 0, Utils.INSTANCE.dpToPx(150, context), Utils.INSTANCE.dpToPx(20, context));
			title[i].setEllipsize(TextUtils.TruncateAt.END);
			title[i].setGravity(Gravity.CENTER);
			title[i].setTextSize(14);
			title[i].setText(textTitle);

			String textDistance = arPoint.getDistance(currentLocation) + "m";

			distance[i] = new TextView(context);
			distance[i].layout(0, Utils.INSTANCE.dpToPx(20, context), Utils.INSTANCE.dpToPx(150, context), Utils.INSTANCE.dpToPx(40, context));
			distance[i].setTextColor(Color.DKGRAY);
			distance[i].setEllipsize(TextUtils.TruncateAt.END);

			distance[i].setGravity(Gravity.CENTER);
			distance[i].setTextSize(12);
			distance[i].setText(textDistance);

			// The thumbnail is a 40 dp square that drawPoint places just left of the label box.
			imageView[i] = new ImageView(context);
			imageView[i].setLayoutParams(new ViewGroup.LayoutParams(Utils.INSTANCE.dpToPx(40, context), Utils.INSTANCE.dpToPx(40, context)));
			imageView[i].layout(0, 0, Utils.INSTANCE.dpToPx(40, context), Utils.INSTANCE.dpToPx(40, context));
			imageView[i].requestLayout();

			int size = Utils.INSTANCE.dpToPx(40, context);

			// Glide loads asynchronously into the view and crops to the 40 dp square.
			if(arPoint.getImage() != null) {
				Glide.with(context)
						.load(arPoint.getImage().getSourceLink())
						.apply(new RequestOptions().override(size, size).centerCrop())
						.into(imageView[i]);
			} else {

				Glide.with(context)
						.load(R.drawable.image_not_found)
						.apply(new RequestOptions().override(size, size).centerCrop())
						.into(imageView[i]);
			}
		}
		return true;
	}


	/**
	 * Update rotated projection matrix
	 */
	public void updateRotatedProjectionMatrix(float[] rotatedProjectionMatrix) {
		// invalidate schedules onDraw so that every point is projected again with the new matrix.
		this.rotatedProjectionMatrix = rotatedProjectionMatrix;
		this.invalidate();
	}

	/**
	 * Update current location
	 *
	 * @param currentLocation
	 */
	public void updateCurrentLocation(Location currentLocation) {
		// Stores the location, reorders the points and rebuilds them through init, so that
		// distances and ENU vectors follow the device. invalidate only schedules a redraw, so init
		// still finishes before the next onDraw.
		this.currentLocation = currentLocation;
		// The focused point is looked up again after the sort, so the focus stays on that point.
		ARPoint focusedPoint = focused != NOT_ASSIGNED ? arPoints.get(focused) : null;

		// Farthest points first, so the nearest ones are drawn on top
		Collections.sort(arPoints, (arPoint, arPoint2) ->
				Double.compare(arPoint2.getDistance(currentLocation), arPoint.getDistance(currentLocation)));
		if (focusedPoint != null) {
			focused = arPoints.indexOf(focusedPoint);
		}

		this.invalidate();
		init();
	}

	/**
	 * Runs init lazily once. It then draws points in list order, farthest first, and draws the
	 * focused point last so that its marker covers all others.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (currentLocation == null) {
			return;
		}

		if (!initiated) {
			initiated = init();
		}

		for (int i = 0; i < arPoints.size(); i++) {
			if(i == focused) {
				continue;
			}

			drawPoint(canvas, i, false);
		}

		if(focused != NOT_ASSIGNED) {
			drawPoint(canvas, focused, true);
		}
	}

	private void drawPoint(Canvas canvas, int index, boolean isFocus) {
		Matrix.multiplyMV(cameraCoordinateVector, 0, rotatedProjectionMatrix, 0, points.get(index), 0);

		// cameraCoordinateVector[2] is z, that always less than 0 to display on right position
		// if z > 0, the point will display on the opposite
		if (cameraCoordinateVector[2] < 0) {
			// Dividing by w gives an offset from the centre. For example, x/w = 0.25 on a 1080 px
			// canvas gives (0.5 + 0.25) * 1080 = 810. y is subtracted because screen y grows
			// downward: y/w = 0.1 on 1920 px gives 0.4 * 1920 = 768.
			float x = (0.5f + cameraCoordinateVector[0] / cameraCoordinateVector[3]) * canvas.getWidth();
			float y = (0.5f - cameraCoordinateVector[1] / cameraCoordinateVector[3]) * canvas.getHeight();

			Paint fill = whiteFill;
			Paint stroke = blackStroke;

			int titleColor = Color.BLACK;
			int distanceColor = Color.DKGRAY;

			// A focused point uses the theme colour for both box fill and border, with white text;
			// the circle border stays black.
			if (isFocus) {
				fill = themeFill;
				stroke = themeFill;

				titleColor = Color.WHITE;
				distanceColor = Color.WHITE;
			}
			try {
				// The anchor used for hit testing sits 15 dp above the circle centre. It is
				// refreshed only while the point is in front of the camera.
				arPoints.get(index).x = x;
				arPoints.get(index).y = y - Utils.INSTANCE.dpToPx(15, context);

				canvas.save();
				// The box spans from 55 dp left to 95 dp right of the centre, and from 65 dp to 25
				// dp above it. The title fills the upper half, and the distance is translated to
				// 45 dp above for the lower half.
				canvas.translate(x - Utils.INSTANCE.dpToPx(55, context), y - Utils.INSTANCE.dpToPx(65, context));
				canvas.drawRect(rect, fill);
				canvas.drawRect(rect, stroke);
				title[index].setTextColor(titleColor);
				title[index].draw(canvas);
				canvas.restore();

				canvas.save();
				canvas.translate(x - Utils.INSTANCE.dpToPx(55, context), y - Utils.INSTANCE.dpToPx(45, context));
				distance[index].setTextColor(distanceColor);
				distance[index].draw(canvas);
				canvas.restore();

				canvas.save();
				// The image fills the 40 dp left of the box, from 95 dp to 55 dp left of the
				// centre.
				canvas.translate((x - Utils.INSTANCE.dpToPx(55, context)) - Utils.INSTANCE.dpToPx(40, context), y - Utils.INSTANCE.dpToPx(65, context));
				imageView[index].draw(canvas);
				canvas.restore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			canvas.drawCircle(x, y, radius, fill);
			canvas.drawCircle(x, y, radius, blackStroke);
		}
	}

	/**
	 * Tests against the anchor recorded by drawPoint. A hit is either the box from 95 dp left to
	 * 95 dp right and from 65 dp to 25 dp above the anchor, or anywhere within 20 dp of the anchor
	 * on both axes.
	 */
	private boolean checkIfHitsPoint(ARPoint a, float clickX, float clickY) {
		float left = a.x - Utils.INSTANCE.dpToPx(95, context) ;
		float right = a.x + Utils.INSTANCE.dpToPx(95, context);
		float top = a.y - Utils.INSTANCE.dpToPx(65, context);
		float bottom = a.y - Utils.INSTANCE.dpToPx(25, context);

		int vSensitivity = Utils.INSTANCE.dpToPx(20, context);
		return (clickX >= left && clickY >= top && clickX <= right && clickY <= bottom ||
				(Math.abs(clickX - a.x) <  vSensitivity &&  Math.abs(clickY - a.y) <  vSensitivity));
	}

	/**
	 * Index into arPoints of the selected point, or NOT_ASSIGNED. updateCurrentLocation keeps it
	 * on the same point across sorts, and updateItemRestrictions clears it.
	 */
	private int focused;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only touch-down is handled. Scanning from the end tests nearer points first,
			// matching the draw order in which later points lie on top.
			for (int j = arPoints.size() - 1; j >= 0; j--) {
				ARPoint a = arPoints.get(j);
				ARPoint b = focused != NOT_ASSIGNED ? arPoints.get(focused) : null;
				if(checkIfHitsPoint(a, event.getX(), event.getY())) {
					// A second tap on the focused point opens MainActivity with that point's id.
					if(focused == j) {
						Intent intent = new Intent(context, MainActivity.class);
						intent.putExtra("AR_InfoId", a.getId());
						context.startActivity(intent);
						break;
					}
					// A hit on another point takes the focus unless the tap also lands on the
					// current focus. In that case the loop continues until it reaches the focused
					// index and opens that point, so the focused marker wins overlaps.
					if(focused == NOT_ASSIGNED || !checkIfHitsPoint(b, event.getX(), event.getY())) {
						focused = j;
						Toast.makeText(context, context.getString(R.string.tap_two_times), Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Reloads points with a new range and count limit and clears the focus. No sort happens here,
	 * so init builds the arrays in query order until the next location update sorts them.
	 */
	public void updateItemRestrictions(int maxRadius, int maxItems) {
		List<InterestPoint> nearestPOIs =
				App.Companion.getInstance().getDatabase().getNearestPOIs(maxRadius, maxItems);

		arPoints.clear();
		focused = NOT_ASSIGNED;

		// Create Points of Interest
		for (InterestPoint poi : nearestPOIs) {
			Image image = null;

			try {
				image = App.Companion.getInstance().getDatabase().lookupFirstImageFor(poi);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			arPoints.add(new ARPoint(poi.getId(), poi.getTitle(), image, Double.parseDouble(poi.getLatitude()), Double.parseDouble(poi.getLongitude()), 0.0));
		}

		if(nearestPOIs.isEmpty()) {
			Toast.makeText(context, context.getString(R.string.no_nearby_pois_filter), Toast.LENGTH_SHORT).show();
		}

		// Before the first location there is nothing to place; the first update builds the arrays.
		if (currentLocation != null) {
			init();
		}
	}
}
