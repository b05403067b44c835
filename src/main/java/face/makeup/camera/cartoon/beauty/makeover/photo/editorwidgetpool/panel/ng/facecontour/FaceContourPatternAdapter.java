/*
 * Lists face-contour texture patterns, with a default row first. loadPatterns puts that default
 * row in place at once. When the returned Single is subscribed, it builds one PatternItem per
 * pattern on the database query scheduler. It then calls setItems again on the main thread. The
 * row at the default position uses the NONE layout and every other row uses PATTERN. Items report
 * that they cannot be deleted, and binding copies each item's trigger onto its holder.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class FaceContourPatternAdapter extends DefaultTextureAdapter {

	FaceContourPatternAdapter(final Fragment fragment, final RecyclerView recyclerView) {
		super(fragment, recyclerView, Arrays.asList(ViewType.values()));
	}

	@Override
	protected BasePatternAdapter.PatternItem createDefaultItem(SkuUnit2.Pattern2 pattern) {
		return createPatternItem(pattern);
	}

	@NonNull
	protected PatternItem createPatternItem(@NonNull final SkuUnit2.Pattern2 pattern) {
		return new PatternItem(pattern);
	}

	public void onBindViewHolder(final PatternViewHolder holder, final int position) {
		super.onBindViewHolder(holder, position);
		// The trigger is copied from the item on every bind, so a recycled holder always reflects
		// the item now at this position.
		holder.setTrigger(getItem(position).getTrigger());
	}

	@Override
	protected int getPatternLayout() {
		// Reports PATTERN's ordinal as the pattern layout, which matches what getItemViewType
		// returns for non-default rows.
		return ViewType.PATTERN.ordinal();
	}

	@Override
	public int getItemViewType(final int position) {
		return (isDefaultAt(position) ? ViewType.NONE:ViewType.PATTERN).ordinal();
	}

	public final Single<List<PatternItem>> loadPatterns(@NonNull Iterable<SkuUnit2.Pattern2> patterns) {
		// The same list object is shown first with only the default row, filled off the main
		// thread, and then passed to setItems again. Until a caller subscribes, only the default
		// row is set.
		final List items = new ArrayList<>();
		items.add(defaultItem);
		setItems(items);

		return Single.fromCallable((Callable<List<PatternItem>>) () -> {
			for (final SkuUnit2.Pattern2 pattern : patterns) {
				items.add(new PatternItem(pattern));
			}
			return items;
		})
				.subscribeOn(DatabaseAccessor.queryScheduler)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.doFinally(() -> setItems(items));
	}

	enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
		NONE {
			@Override
			public PatternViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
				View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_contour_none, parent, false);
				return new PatternViewHolder(rootView);
			}
		},
		PATTERN {
			@Override
			public PatternViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
				View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_contour, parent, false);
				return new PatternViewHolder(rootView);
			}
		}
	}

	public static final class PatternItem extends BasePatternAdapter.PatternItem {
		PatternItem(@NonNull final SkuUnit2.Pattern2 sh) {
			super(sh);
		}

		@Override
		public boolean isDeletable() {
			return false;
		}
	}

	static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {

		PatternViewHolder(@NonNull final View rootView) {
			super(rootView);
		}
	}
}
