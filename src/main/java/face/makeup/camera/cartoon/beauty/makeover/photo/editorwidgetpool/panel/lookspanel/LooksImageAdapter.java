package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite.FavoriteLookDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SoftInputUtils;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The looks row of the editor's looks toolbar. Position 0 is the "original" (no look) item; every
 * other row is one look. Each row shows the look's thumbnail and name, a favourite mark, and its
 * download state; touches are reported to the LookTouchListener with the row's position.
 */
public class LooksImageAdapter extends RecyclerView.Adapter<LookImageViewHolder> {

    /** Which looks the row lists: every look, or only the user's favourites and own looks. */
    public enum Mode {
        ALL,
        USER
    }

    /** Raw touches on a look row, with its adapter position. */
    public interface LookTouchListener {
        boolean onTouch(View view, MotionEvent event, int position);
    }

    /** Purchase state of one look row. */
    public static final class LookStatus {
        private final boolean premium;
        private final boolean locked;

        public LookStatus(boolean premium, boolean locked) {
            this.premium = premium;
            this.locked = locked;
        }

        public boolean isPremium() {
            return premium;
        }

        public boolean isLocked() {
            return locked;
        }
    }

    /** The favourite looks read from the database, in their saved order. */
    public static final class FavoriteResult {
        final List<YMKPrimitiveData.PrimitiveKind> looks;
        final Set<String> guids;

        FavoriteResult(List<YMKPrimitiveData.PrimitiveKind> looks, Set<String> guids) {
            this.looks = looks;
            this.guids = guids;
        }

        public List<YMKPrimitiveData.PrimitiveKind> getLooks() {
            return Collections.unmodifiableList(looks);
        }
    }

    /** Renames a user-made look to the text typed in the editor. */
    public static class LookEditor implements SoftInputUtils.Callback {
        private final YMKPrimitiveData.PrimitiveKind look;

        public LookEditor(YMKPrimitiveData.PrimitiveKind look) {
            this.look = look;
        }

        @Override
        public void onValueChanged(Object value) {
            onTextChanged(value == null ? "" : value.toString());
        }

        /** An empty name is ignored and the old name kept. */
        public void onTextChanged(String s) {
            if (look == null || TextUtils.isEmpty(s)) {
                return;
            }
            PanelDataCenter.updateLookNote(look.getGuid(), s);
        }
    }

    private final Context context;
    private final List<YMKPrimitiveData.PrimitiveKind> looks = new ArrayList<>();
    private final Set<String> favoriteGuids = new LinkedHashSet<>();
    private final Map<String, Integer> progressByGuid = new HashMap<>();
    private Mode mode;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private boolean selectionFlag;
    private LookTouchListener touchListener;
    private View.OnClickListener clickListener;

    public LooksImageAdapter(Context context, Mode mode) {
        this.context = context;
        this.mode = mode == null ? Mode.ALL : mode;
    }

    /** The row's holder if it is laid out now, else null. */
    @Nullable
    public static LookImageViewHolder getViewHolder(RecyclerView list, int position) {
        if (list == null || position < 0) {
            return null;
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder instanceof LookImageViewHolder ? (LookImageViewHolder) holder : null;
    }

    public void setLookTouchListener(LookTouchListener listener) {
        this.touchListener = listener;
    }

    /** Told of a tap on a row (the row's item view is passed; its tag is the position). */
    public void setOnItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Replaces the rows; the first look is the original (no look) item. */
    public void setLooks(Collection<YMKPrimitiveData.PrimitiveKind> items) {
        looks.clear();
        if (items != null) {
            looks.addAll(items);
        }
        if (selectedPosition >= looks.size()) {
            selectedPosition = looks.isEmpty() ? RecyclerView.NO_POSITION : 0;
        }
        notifyDataSetChanged();
    }

    public void setFavoriteGuids(Collection<String> guids) {
        favoriteGuids.clear();
        if (guids != null) {
            for (String guid : guids) {
                favoriteGuids.add(lower(guid));
            }
        }
    }

    public YMKPrimitiveData.PrimitiveKind getPrimitive(int position) {
        return position >= 0 && position < looks.size() ? looks.get(position) : YMKPrimitiveData.PrimitiveKind.NONE;
    }

    /** The selected look, or null with no selection. */
    @Nullable
    public YMKPrimitiveData.PrimitiveKind getCurrentLook() {
        return selectedPosition >= 0 && selectedPosition < looks.size() ? looks.get(selectedPosition) : null;
    }

    public int getPositionOf(String guid) {
        for (int i = 0; i < looks.size(); i++) {
            if (looks.get(i).getGuid().equalsIgnoreCase(guid)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Nullable
    public LookStatus getLookStatus(int position) {
        if (position < 0 || position >= looks.size()) {
            return null;
        }
        YMKPrimitiveData.PrimitiveKind look = looks.get(position);
        return new LookStatus(look.isPremium(), look.isPremium() && !look.isAvailable());
    }

    public boolean isFavorite(int position) {
        return position > 0 && position < looks.size() && favoriteGuids.contains(lower(looks.get(position).getGuid()));
    }

    /** A look the user made and saved in the editor. */
    public boolean isMyLook(int position) {
        if (position <= 0 || position >= looks.size()) {
            return false;
        }
        YMKPrimitiveData.PrimitiveKind look = looks.get(position);
        return look.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM
                || PanelDataCenter.getLookType(look.getGuid()) == PanelDataCenter.LookType.USERMADE;
    }

    /** Whether the long-press dialog removes the look (a favourite) rather than adds it. */
    public boolean isRemovable(int position) {
        return isFavorite(position) || (mode == Mode.USER && isMyLook(position));
    }

    public void addFavoriteGuid(String guid) {
        if (!TextUtils.isEmpty(guid)) {
            favoriteGuids.add(lower(guid));
        }
    }

    /** Drops the look from the favourites; in user mode its row goes as well. */
    public void removeLookById(String guid) {
        favoriteGuids.remove(lower(guid));
        if (mode == Mode.USER) {
            int position = getPositionOf(guid);
            if (position > 0) {
                looks.remove(position);
                if (position < selectedPosition) {
                    selectedPosition--;
                }
                notifyDataSetChanged();
            }
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        selectionFlag = position >= 0;
        if (old >= 0 && old < getItemCount()) {
            notifyItemChanged(old);
        }
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    public boolean hasSelection() {
        return selectionFlag && selectedPosition >= 0 && selectedPosition < looks.size();
    }

    public void setSelectionFlag(boolean flag) {
        selectionFlag = flag;
    }

    public boolean isFavoriteSelected() {
        return isFavorite(selectedPosition);
    }

    /** Reads the favourite looks (and, unless liveOnly, the edit-only ones too) off the caller's thread. */
    public Single<FavoriteResult> loadFavoriteList(final boolean liveOnly) {
        return Single.fromCallable(() -> {
            List<PanelDataCenter.SupportMode> modes = liveOnly
                    ? Collections.singletonList(PanelDataCenter.SupportMode.LIVE)
                    : Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE,
                    PanelDataCenter.SupportMode.EDIT);
            Collection<String> guids = FavoriteLookDao.queryGuids(DatabaseAccessor.getReadableDatabase3(), modes);
            List<YMKPrimitiveData.PrimitiveKind> favorites = new ArrayList<>();
            Set<String> found = new LinkedHashSet<>();
            for (String guid : guids) {
                YMKPrimitiveData.PrimitiveKind look = PanelDataCenter.getLookById(guid);
                if (look != null) {
                    favorites.add(look);
                    found.add(lower(guid));
                }
            }
            return new FavoriteResult(favorites, found);
        });
    }

    /** Takes a freshly read favourite list: the marks always, and in user mode the rows too. */
    public void insertFavorite(FavoriteResult result) {
        favoriteGuids.clear();
        favoriteGuids.addAll(result.guids);
        if (mode == Mode.USER) {
            YMKPrimitiveData.PrimitiveKind first = looks.isEmpty() ? null : looks.get(0);
            looks.clear();
            if (first != null) {
                looks.add(first);
            }
            looks.addAll(result.looks);
            if (selectedPosition >= looks.size()) {
                selectedPosition = RecyclerView.NO_POSITION;
                selectionFlag = false;
            }
        }
    }

    public void refreshAdapter() {
        notifyDataSetChanged();
    }

    /** Shows a download's progress (0 to 1) on the look's row if it is on screen. */
    public void updateProgress(String guid, RecyclerView list, double progress) {
        int percent = (int) Math.round(Math.max(0d, Math.min(1d, progress)) * 100);
        progressByGuid.put(lower(guid), percent);
        LookImageViewHolder holder = getViewHolder(list, getPositionOf(guid));
        if (holder != null) {
            if (!holder.isDownloading()) {
                holder.startDownloading();
            }
            holder.setDownloadProgress(percent);
        }
    }

    /** Forgets the look's download progress so its row is bound again from the stored state. */
    public void refreshItemState(String guid) {
        progressByGuid.remove(lower(guid));
        int position = getPositionOf(guid);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return looks.size();
    }

    /** The original's entry (its holder's none state stays shown) is never reused for a look. */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 0;
    }

    @NonNull
    @Override
    public LookImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_look, parent, false);
        return new LookImageViewHolder(context, view, null);
    }

    @Override
    public void onBindViewHolder(@NonNull final LookImageViewHolder holder, int position) {
        YMKPrimitiveData.PrimitiveKind look = looks.get(position);
        holder.itemView.setTag(position);
        holder.setMoreBtnVisible(false);
        if (position == 0) {
            holder.showNoneState();
        } else {
            holder.setTitle(PanelDataCenter.getLookName(look));
            holder.setNewIconVisible(look.isNew());
            holder.setFavoriteVisible(favoriteGuids.contains(lower(look.getGuid())));
            holder.setDeleteIconVisible(false);
            String thumb = look.getThumbnail();
            if (TextUtils.isEmpty(thumb)) {
                holder.showPlaceholder();
            } else {
                holder.loadPreviewImage(null, thumb);
            }
            LookStatus status = getLookStatus(position);
            holder.setState(status == null || !status.isLocked(), true);
            Integer progress = progressByGuid.get(lower(look.getGuid()));
            if (progress != null) {
                holder.startDownloading();
                holder.setDownloadProgress(progress);
            }
        }
        boolean selected = selectionFlag && position == selectedPosition;
        holder.setChecked(selected);
        if (selected) {
            holder.setHighlighted();
        } else {
            holder.setNormal();
        }
        holder.itemView.setOnTouchListener((v, event) ->
                touchListener != null && touchListener.onTouch(v, event, holder.getAdapterPosition()));
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        });
    }

    private static String lower(String guid) {
        return guid == null ? "" : guid.toLowerCase(java.util.Locale.US);
    }
}
