/*
 * A list card for one album: it inflates a layout holding a thumbnail image, the album name and a
 * photo count into itself, and keeps the AlbumItem it currently shows plus the thumbnail task
 * loading its cover. The adapter creates it with a null item and later calls setItem to switch
 * albums. setItem calls showDefaultImage before it stores the new item and binds its text, so the
 * image is reset first whenever the card changes album.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.albumpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.AlbumThumbnailTask;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.ItemView;

@SuppressLint("ViewConstructor")
public class AlbumItemView extends ItemView {

    protected TextView nameView;
    protected TextView countView;
    protected AlbumItem item;
    protected AlbumThumbnailTask thumbnailTask;

    public AlbumItemView(Context context, AlbumItem albumItem) {
        super(context);
        // The item may be null here because the adapter builds cards before binding; no text is
        // bound until setItem.
        item = albumItem;

        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Passing this as root attaches the layout to this view, so the returned view is this
            // and the lookups below find its children.
            View view = inflater.inflate(R.layout.view_item_album, this);
            imageView = (ImageView) view.findViewById(R.id.albumItemImage);
            nameView = (TextView) view.findViewById(R.id.albumDisplayName);
            countView = (TextView) view.findViewById(R.id.albumDisplayPhotoCount);
        }
    }

    public void setItem(AlbumItem albumItem) {
        this.showDefaultImage();
        this.item = albumItem;
        this.bindText();
    }

    private void bindText() {
        String albumName = this.item.getAlbumName();
        int photoCount = this.item.getPhotoCount();

        // Counts above 65536 are shown as "65536+"
        StringBuilder stringBuilder = new StringBuilder();
        // Exactly 65536 stays "65536", while 70000 becomes "65536+".
        if (photoCount > 65536) {
            stringBuilder.append(65536);
            stringBuilder.append("+");
        } else {
            stringBuilder.append(photoCount);
        }
        String countStr = stringBuilder.toString();
        this.nameView.setText(albumName);
        this.countView.setText(countStr);
    }

    /**
     * Returns null until setItem is first called; the adapter relies on that to spot an unbound
     * card.
     */
    @Override
    public AlbumItem getItem() {
        return item;
    }

}
