/*
 * Congratulates the user on unlocking a series of looks, showing the series name and a horizontal
 * strip of look images. onCreateView inflates the layout and reads the look image URIs and names
 * from the global makeup metadata. onActivityCreated then adds a LookGridView to the scroll view,
 * starts one download per URI, sets the title and makes OK dismiss. The series name can be set
 * directly or fetched asynchronously by collection GUID, either before or after the views exist.
 * Looks join the grid as their downloads finish, so their order can differ from the URI order.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.json.JsonHelper;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseDialogFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.DownloadGridItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.LookGridView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.List;

public class UnlockLookDialog extends BaseDialogFragment
{
    private View contentView;

    private TextView seriesTitle;
    private String seriesName;
    /**
     * Returns this for chaining. The name is copied into the title view only in onActivityCreated,
     * so calling this afterwards does not change what is shown.
     */
    public UnlockLookDialog setSeriesName(String series)
    {
        seriesName = series;
        return this;
    }

    /**
     * Returns this for chaining. The series name becomes the title of the stored collection with
     * this GUID. It is read off the main thread and shown once found; an unknown collection leaves
     * the name empty.
     */
    public UnlockLookDialog withCollectionGuid(String collectionGuid)
    {
        PanelDataCenter.getCollectionAsync(collectionGuid)
                .map(info -> JsonHelper.GSON.fromJson(info.getCollectionMeta(), IAPWebStoreHelper.Payload.class).title)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(title -> {
                    seriesName = title;
                    // Null until onActivityCreated has run; in that case the stored seriesName is
                    // put into the view there instead.
                    if (seriesTitle != null) {
                        seriesTitle.setText(title);
                    }
                }, throwable -> Log.e("UnlockLookDialog", "collection " + collectionGuid, throwable));
        return this;
    }
    private View okButton;

    private HorizontalScrollView lookScroll;
    LookGridView lookGrid;

    private MakeupItemMetadata metadata;
    private List<URI> lookUris;
    private List<String> lookNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
       contentView = inflater.inflate(R.layout.congratulation_unlock_look_dialog, container);

        lookScroll = (HorizontalScrollView)contentView.findViewById(R.id.LockLooksScrollView);
        // lookNames is indexed by the position of a URI in lookUris, so the two lists have to line
        // up entry for entry.
        metadata = Globals.getInstance().getMakeupItemMetadata();
        lookUris = metadata.getLookImageUris();
        lookNames = metadata.getLookNames();
        return contentView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        lookGrid = new LookGridView(getActivity(), DownloadGridItem.LayoutType.LOOK);
        lookScroll.addView(lookGrid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Needs lookGrid and lookUris, both set before this point; the downloads start before the
        // title is set.
        loadLookImages();


        seriesTitle = (TextView)contentView.findViewById(R.id.series_for_unlock);

        // Shows a name set before the views existed; a name that arrives later is applied by the
        // withCollectionGuid callback.
        seriesTitle.setText(seriesName);
        okButton = contentView.findViewById(R.id.OKBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void loadLookImages() {
        // When the activity is no longer alive, nothing is loaded and there is no retry.
        if (ActivityUtils.isActivityAlive(getActivity()))
        {
            for (int i = 0; i < lookUris.size(); i++)
            {
                // Starts one download per URI. Callbacks can arrive in any order, so each one
                // keeps the index of the URI it was started for.
                final int lookIndex = i;
                Glide.with(getActivity()).downloadOnly().load(lookUris.get(i).toString()).into(new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(File resource, Transition<? super File> transition)
                    {
                        String path = resource.getPath();
                        // The name keeps its leading slash. For example, a path ending in
                        // /cache/abc.jpg gives /abc.jpg, so only a URI containing /abc.jpg
                        // matches.
                        final String filename = path.substring(path.lastIndexOf("/"));
                        // Find which look this downloaded file belongs to
                        int index = lookIndex;
                        // The first URI containing the name wins. If none matches, index stays at
                        // the position of the URI this download was started for.
                        for (int iii = 0; iii < lookUris.size(); iii++)
                        {
                            if (lookUris.get(iii).toString().contains(filename)) {
                                index = iii;
                                break;
                            }
                        }
                        if (lookScroll != null)
                        {
                            // Adds the downloaded local file path, not the URI, together with the
                            // name at the matched index.
                            lookGrid.addLook(330, 400, path, lookNames.get(index), true);
                        }
                    }
                });
            }
        }
    }
}
