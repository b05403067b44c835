/*
 * A vertical RecyclerView of albums that creates its own adapter and sends clicks back to the
 * owning LibraryViewFragment. Both constructors run init, which skips all setup in the layout
 * editor. setLibraryViewFragment must be called before any card is clicked, because the click
 * handler uses the fragment directly. The adapter starts empty, so refreshAlbums must be called
 * before any album appears.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.albumpage;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.LibraryViewFragment;

public final class AlbumView extends RecyclerView {

    private LibraryViewFragment libraryFragment;
    private AlbumViewAdapter adapter;

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        // In the layout preview the adapter stays null, which is why refreshAlbums checks it.
        if (isInEditMode()) {
            return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.setLayoutManager(layoutManager);
        // Adds a divider strip under each card, sized from the t1dp dimension resource.
        this.addItemDecoration(new AlbumViewAdapter.SpaceItemDecoration(R.dimen.t1dp));


        adapter = new AlbumViewAdapter(context);
        // Stable ids come from getItemId, which returns each album's id.
        adapter.setHasStableIds(true);
        this.setAdapter(adapter);

        adapter.setOnItemClickListener(new AlbumViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                AlbumItem albumItem = adapter.getAlbum(position);
                // The sample entry, added by the adapter's load task with id -1, opens the sample
                // album rather than an album by id.
                if (albumItem.isSample()) {
                    libraryFragment.showSampleAlbum();
                } else {
                    long albumId = albumItem.getAlbumId();
                    libraryFragment.openAlbum(albumId, true);
                }
            }
        });
    }

    public void setLibraryViewFragment(LibraryViewFragment libraryViewFragment) {
        this.libraryFragment = libraryViewFragment;
    }

    public void refreshAlbums() {
        if (adapter != null) {
            adapter.reloadAlbums();
        }
    }
}
