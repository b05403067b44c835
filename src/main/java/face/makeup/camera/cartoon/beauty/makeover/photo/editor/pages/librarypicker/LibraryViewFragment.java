package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.AlbumEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.albumpage.AlbumView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.libraryviewfragment.Status;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoView;

/**
 * The library picker's page: the album list, and the photos of the album that was opened. Back
 * from the photos returns to the albums; back from the albums leaves the picker. A picked photo
 * is handed to the hosting activity (a {@link PhotoPickListener}).
 */
public class LibraryViewFragment extends Fragment {
    private static final String KEY_STATUS = "LibraryViewFragment.STATUS";
    /** The name the sample album is stored under in the bookmark store. */
    private static final String SAMPLE_ALBUM_NAME = "Makeup Camera  Sample";

    public enum ViewType {
        ALBUM_VIEW,
        PHOTO_VIEW
    }

    /** The activity that hosts the page and takes the picked photo. */
    public interface PhotoPickListener {
        void onPhotoPicked(long sessionId, long imageId, boolean animate);
    }

    private Status status = new Status();
    private AlbumView albumView;
    private PhotoView photoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        albumView = new AlbumView(inflater.getContext(), null);
        albumView.setLibraryViewFragment(this);
        photoView = new PhotoView(inflater.getContext(), null);
        root.addView(albumView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_STATUS) instanceof Status) {
            status = (Status) savedInstanceState.getSerializable(KEY_STATUS);
        }
        if (status.getViewType() == ViewType.PHOTO_VIEW && status.getAlbumId() != null) {
            openAlbum(status.getAlbumId(), false);
        } else {
            showAlbums();
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (status.getViewType() == ViewType.ALBUM_VIEW && albumView != null) {
            albumView.refreshAlbums();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATUS, status);
    }

    @Override
    public void onDestroyView() {
        if (photoView != null) {
            photoView.reset();
        }
        super.onDestroyView();
    }

    public Status getStatus() {
        return status;
    }

    public ViewType getViewType() {
        return status.getViewType();
    }

    /** Shows the album list. */
    public void showAlbums() {
        status.setViewType(ViewType.ALBUM_VIEW);
        status.setAlbumId(null);
        if (albumView != null) {
            albumView.setVisibility(View.VISIBLE);
            albumView.refreshAlbums();
        }
        if (photoView != null) {
            photoView.setVisibility(View.GONE);
            photoView.clearSelection();
        }
    }

    /** Shows the photos of the album. */
    public void openAlbum(long albumId, boolean animate) {
        status.setViewType(ViewType.PHOTO_VIEW);
        status.setAlbumId(albumId);
        if (photoView != null) {
            photoView.setVisibility(View.VISIBLE);
            photoView.selectAlbum(albumId, 0);
        }
        if (albumView != null) {
            albumView.setVisibility(View.GONE);
        }
    }

    /** Shows the photos of the sample album, when it is in the library. */
    public void showSampleAlbum() {
        for (AlbumEntity album : MediaData.getBookmarkStore().getAlbums(false)) {
            if (SAMPLE_ALBUM_NAME.equalsIgnoreCase(album.getName())) {
                openAlbum(album.getId(), true);
                return;
            }
        }
    }

    /** Hands the picked photo to the hosting activity. */
    public void showPhoto(long sessionId, long imageId, boolean animate) {
        StatusManager.getInstance().setCurrentImageId(imageId, null);
        FragmentActivity activity = getActivity();
        if (activity instanceof PhotoPickListener) {
            ((PhotoPickListener) activity).onPhotoPicked(sessionId, imageId, animate);
        }
    }

    /** Back: from the photos to the albums, from the albums out of the picker. */
    public void handleBackButton() {
        if (status.getViewType() == ViewType.PHOTO_VIEW) {
            showAlbums();
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
