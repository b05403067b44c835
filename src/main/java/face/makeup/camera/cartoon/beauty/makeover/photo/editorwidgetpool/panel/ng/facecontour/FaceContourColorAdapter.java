/*
 * Shows a recycler list of face-contour color swatches. setColors wraps each MakeupColor in a
 * ColorItem and gives the list to the base adapter. Each bound row passes the shared currentBitmap
 * icon and its own color value to the row's NailColorView. The constructor crops the plain and
 * shine drawables into circles once. setShine then picks which circle is used for every row and
 * refreshes them. Until setShine runs, currentBitmap is null and rows are bound with a null
 * bitmap.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.BitmapDrawableUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.PanelItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import w.NailColorView;

final class FaceContourColorAdapter extends PanelItemAdapter<FaceContourColorAdapter.ColorItem, FaceContourColorAdapter.ColorViewHolder> {
	@NonNull
	private final Bitmap plainBitmap;
	@NonNull
	private final Bitmap shineBitmap;
	/**
	 * Icon handed to every row on bind, so one assignment changes all rows; it is null until
	 * setShine first runs.
	 */
	private Bitmap currentBitmap;

	public FaceContourColorAdapter(@NonNull final Activity activity, @NonNull final Drawable plain, @NonNull final Drawable shine) {
		super(activity, Arrays.asList(ViewType.values()));
		plainBitmap = drawableToCircle(plain);
		shineBitmap = drawableToCircle(shine);
	}

	private static Bitmap drawableToCircle(@NonNull final Drawable drawable) {
		return toCircle(BitmapDrawableUtils.toBitmap(drawable));
	}

	/**
	 * Crop the source bitmap into a circle.
	 *
	 * @param source The source bitmap.
	 * @return The circle icon.
	 */
	private static Bitmap toCircle(@NonNull final Bitmap source) {
		// The output matches the source size, and drawOval fills those full bounds, so a
		// non-square drawable comes out as an ellipse rather than a circle.
		Bitmap circle = Bitmaps.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = BitmapDrawableUtils.createPaint();
		Canvas canvas = new Canvas();
		canvas.setBitmap(circle);
		// The color only needs full alpha: the oval becomes the mask that the later SRC_IN draw
		// keeps the source pixels inside, leaving the corners transparent.
		paint.setColor(Color.BLACK);
		// fill circle.
		canvas.drawOval(new RectF(0.0f, 0.0f, source.getWidth(), source.getHeight()), paint);
		// keep icon only on circle range.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0.0f, 0.0f, paint);
		// Detach the bitmap from the canvas.
		canvas.setBitmap(null);
		return circle;
	}

	@Override
	public void onBindViewHolder(final ColorViewHolder holder, final int position) {
		super.onBindViewHolder(holder, position);
		FaceContourColorAdapter.ColorItem item = getItem(position);
		// Every row gets the same currentBitmap; only the color value differs per item.
		holder.bindColor(currentBitmap, item.getColorId());
	}

	@Override
	public int getItemViewType(final int position) {
		// Only one view type exists, so every position maps to COLOR whatever its item holds.
		return ViewType.COLOR.ordinal();
	}

	public void setColors(@NonNull final Iterable<YMKPrimitiveData.MakeupColor> colors) {
		// The previous rows are replaced as a whole by setItems; an empty iterable leaves the list
		// with no rows.
		List<FaceContourColorAdapter.ColorItem> colorItems = new ArrayList<>();
		for (YMKPrimitiveData.MakeupColor color : colors) {
			colorItems.add(new FaceContourColorAdapter.ColorItem(color));
		}
		setItems(colorItems);
		Log.d("FaceContourColorAdapter", "setColors, colorSize:" + colorItems.size());
	}

	/**
	 * Linear scan that returns the first row whose color value equals colorId, so with duplicate
	 * colors the earliest row wins. It returns -1 when nothing matches, which includes an empty
	 * list.
	 */
	public int describeItem(int colorId) {
		int size = getDataCount();
		for (int i = 0; i < size; i++) {
			if (getItem(i).getColorId() == colorId) {
				return i;
			}
		}
		return -1;
	}

	public void setShine(boolean withShine) {
		// onBindViewHolder reads currentBitmap afresh, so notifying the rows is what makes the new
		// icon appear.
		currentBitmap = withShine ? shineBitmap : plainBitmap;
		notifyItemsChanged();
	}

	/**
	 * The constructor passes all values of this enum to the base adapter as view-type factories,
	 * and getItemViewType answers with COLOR's ordinal.
	 */
	enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder>{
		COLOR {
			@Override
			public ColorViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
				// Inflates with the parent's own context instead of the supplied inflater, and
				// does not attach the view, because the recycler adds it itself.
				View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_face_contour, parent, false);
				return new ColorViewHolder(rootView);
			}
		}
	}

	static class ColorViewHolder extends PanelItemAdapter.ItemViewHolder {
		private final NailColorView colorView;

		public ColorViewHolder(@NonNull View rootView) {
			super(rootView);
			colorView = (NailColorView)rootView.findViewById(R.id.colorView);
		}

		public void bindColor(Bitmap bitmap, int colorId) {
			colorView.setColor(bitmap, colorId);
		}
	}

	/**
	 * Each item keeps its own MakeupColor built from the one given. getColorId exposes that
	 * color's int value, which both binding and describeItem compare on.
	 */
	static class ColorItem extends PanelItemAdapter.PanelItem {

		private YMKPrimitiveData.MakeupColor color;

		public ColorItem(@NonNull YMKPrimitiveData.MakeupColor color) {
			this.color = new YMKPrimitiveData.MakeupColor(color);
		}

		public int getColorId() {
			return color.getColor();
		}

		public void setColor(@NonNull YMKPrimitiveData.MakeupColor color) {
			this.color = new YMKPrimitiveData.MakeupColor(color);
		}
	}
}
