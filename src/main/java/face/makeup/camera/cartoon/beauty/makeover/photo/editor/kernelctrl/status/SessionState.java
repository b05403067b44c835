package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;
import com.google.common.collect.ImmutableSet;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.TaskCallback;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ImageSessionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.FineTuneToolBar;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstraction of EngineImage and session viewing mode.
 */
public final class SessionState {

    /**
     * Holds this state's image in memory or as a dump file.
     */
    private final SwapHolder sessionImpl;

    // Fine-tune tab associated with this state
    private final FineTuneToolBar.FineTuneTabType tabType;

    // Face indices that carry data edits, accumulated from the previous states.
    private final Collection<Integer> imageIds = new HashSet<>();

    // Sequence number used in the dump file name; negative for the initial state.
    private final int count;

    private final ImageStateInfo imageStateInfo;

    public static Builder builder() {
        return new Builder();
    }

    private SessionState(Builder builder) {
        // owner, imageStateInfo and engineImage must be non-null. Each is dereferenced here or in
        // SwapHolder.
        SessionStateHolder owner = builder.owner;
        this.count = builder.count;

        this.imageStateInfo = builder.imageStateInfo;
        EngineImage engineImage = builder.engineImage;
        SessionState previous = builder.previous;

        // Example: with dump directory "/d" and imageId 42, count 3 gives "/d/42_3" and count -1
        // gives "/d/42_init". States sharing imageId and count share one dump file.
        String dumpPath = owner.getDumpDirectory() + "/" + imageStateInfo.imageId;
        dumpPath += count >= 0 ? "_" + count : "_init";
        this.sessionImpl = new SwapHolder(dumpPath, engineImage);
        this.tabType = builder.tabType;
        // imageStateInfo.getDataEditState() must be non-null here, although getDataEdit tolerates
        // null.
        mergeState(imageStateInfo, previous);
    }

    private void mergeState(ImageStateInfo imageStateInfo, SessionState previous) {
        if (previous != null) {
            // Indices are carried forward, so each state sees every face edited in this and
            // earlier states.
            imageIds.addAll(previous.imageIds);
        }
        if (hasDataEdits(imageStateInfo.getDataEditState().getDataEditCenter())) {
            // The face index is stored, which may be -1 or -2 when no face is selected.
            imageIds.add(imageStateInfo.faceIndex);
        }
    }

    private static boolean hasDataEdits(DataEditCenter dataEditCenter) {
        // A non-null edit list counts as edited even when it is empty.
        return dataEditCenter.getEdits() != null;
    }

    public Set<Integer> getImageIds() {
        // Snapshot; later changes to this state are not visible through it.
        return ImmutableSet.copyOf(imageIds);
    }

    public FineTuneToolBar.FineTuneTabType getTabType() {
        return tabType;
    }

    public ImageStateInfo getImageStateInfo() {
        return this.imageStateInfo;
    }

    public DataEditCenter getDataEdit() {
        // Without a data edit state, a new empty DataEditCenter is returned each call, so edits
        // made to it are not kept.
        return this.imageStateInfo.getDataEditState() != null ? this.imageStateInfo.getDataEditState().getDataEditCenter() :
                new DataEditCenter();
    }

    public DataEditCenter getDataEditCenter() {
        return getDataEdit();
    }

    public DataEditCenter getEditCenter() {
        return getDataEdit();
    }

    public DataEditCenter getMakeupState() {
        return getDataEdit();
    }

    /** Like {@link #getImage()}: a retained image the caller releases, or null. */
    public EngineImage getEngineImage() {
        return getImage();
    }

    public void loadImage(final TaskCallback<EngineImage, Void, Void> imageCallback) {
        sessionImpl.withImage(imageCallback);
    }

    /**
     * WARNING: This is not a read-only method, it may load the image from its dump file.
     * @return EngineImage retained after retrieving it, or null if it can't be loaded.
     *         Please make sure to release() the returned EngineImage after use.
     */
    public EngineImage getImage() {
        return sessionImpl.takeImage();
    }

    /**
     * Makes sure the image is written to its dump file and releases the in-memory copy.
     * @return True if a valid dump file exists afterwards, false otherwise.
     */
    boolean hasFileCopy() {
        return sessionImpl.ensureFile();
    }

    public String getDumpPath() {
        return sessionImpl.takeDumpPath();
    }

    @Override
    public String toString() {
        return "count=" + count +
                ", imageStateInfo={ " + imageStateInfo + " }" +
                ", sessionStateImpl={ " + sessionImpl + " }";
    }

    /**
     * FILE means only the dump is valid, MEMORY only the in-memory image, BOTH means both are
     * valid, NONE means neither. Nothing leaves NONE.
     */
    private enum SwapState { FILE, MEMORY, BOTH, NONE }

    /**
     * Internal class used to hold the main image of session state.
     */
    private static final class SwapHolder {

        // In-memory image; null while only the dump file is valid.
        private EngineImage engineImage;

        // Which of pre-flattened temp file or in-memory cache is valid.
        private SwapState swapState;

        // Path of the dump file used to swap the image out of memory.
        private final String dumpPath;

        /**
         *
         * @param dumpPath  An preset temp file path of pre-flattened image.
         * @param engineImage  Image to be hold and attached at construction time.
         */
        SwapHolder(String dumpPath, EngineImage engineImage) {
            this.dumpPath = dumpPath;
            this.engineImage = engineImage;
            // The holder owns one reference; releaseMemory gives it back.
            this.engineImage.retain();
            this.swapState = SwapState.MEMORY; // this is true at construction time.
        }

        /**
         * Ensure image is memory-loaded and call callback.
         * @param imageCallback The callback listener after image loading is done with an EngineImage or NULL
         */
        void withImage(final TaskCallback<EngineImage, Void, Void> imageCallback) {
            // May read the dump file, so call off the main thread. The callback gets the holder's
            // own reference with no extra retain, unlike takeImage.
            if (ensureMemory()) {
                imageCallback.onComplete(engineImage);
            } else {
                imageCallback.onError(null);
            }
        }

        /**
         * @return EngineImage retained after retrieving it, or null if it can't be loaded.
         *         Please make sure to release() the returned EngineImage after use.
         */
        public EngineImage takeImage() {
            if (ensureMemory() && engineImage != null) {
                engineImage.retain();
                return engineImage;
            } else {
                return null;
            }
        }

        /**
         * Writes the image to the dump file if needed and releases the in-memory copy.
         * If there's already no image, this method will fail.
         * @return true if there's a valid dump file, false if there's no image
         *         or error during operation
         */
        boolean ensureFile() {
            if (swapState == SwapState.FILE)
                return true;
            if (swapState == SwapState.BOTH) {
                // The file was already written, so only memory is dropped and the state becomes
                // FILE.
                releaseMemory();
                return true;
            }

            // If SwapState is NONE, there's no way to load or create file, even
            // no way to create an image again.
            if (swapState == SwapState.NONE)
                return false;

            if (engineImage == null) {
                return false;
            }
            ImageBuffer nImg = engineImage.toImageBuffer();
            if (nImg == null) {
                return false;
            }
            // Actual write file and update state.
            nImg.writeToFile(dumpPath);
            // Going through BOTH makes releaseMemory end in FILE rather than NONE.
            swapState = SwapState.BOTH;
            releaseMemory();
            return true;
        }

        // Drops the in-memory image and updates the swap state.
        private void releaseMemory() {
            if (engineImage != null) {
                engineImage.release();
                engineImage = null;
            }
            if (swapState == SwapState.MEMORY) {
                // Dropping the only copy loses the image for good.
                swapState = SwapState.NONE;
            } else if (swapState == SwapState.BOTH) {
                swapState = SwapState.FILE;
            }
        }

        /**
         * This might take a while, so call this function from background thread.
         * @return true if the image is in memory
         */
        private boolean ensureMemory() {
            if (swapState == SwapState.MEMORY)
                return true;
            if (swapState == SwapState.BOTH)
                return true;
            if (swapState == SwapState.NONE)
                return false;

            // Actual read file and update state.
            engineImage = ImageSessionHelper.loadImage(dumpPath, true);
            if (engineImage == null) {
                return false;
            }
            swapState = SwapState.MEMORY;
            return true;
        }

        /**
         * Releases the in-memory image, marks this holder as empty and returns the dump file path.
         *
         * @return Path of the dump file.
         */
        public String takeDumpPath() {
            if (swapState == SwapState.BOTH || swapState == SwapState.MEMORY)
                releaseMemory();
            // The caller takes over the dump path. From here on, loads and ensureFile fail.
            swapState = SwapState.NONE;

            return dumpPath;
        }

        @Override
        public String toString() {
            return "swapState=" + swapState + ", dumpFilePath=" + dumpPath;
        }
    }

    public static final class Builder {

        private SessionStateHolder owner;
        private int count;
        private ImageStateInfo imageStateInfo;
        private EngineImage engineImage;
        private SessionState previous;
        private FineTuneToolBar.FineTuneTabType tabType = FineTuneToolBar.FineTuneTabType.NONE;

        public Builder setOwner(SessionStateHolder owner) {
            this.owner = owner;
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setImageStateInfo(ImageStateInfo imageStateInfo) {
            this.imageStateInfo = imageStateInfo;
            return this;
        }

        public Builder setEngineImage(EngineImage engineImage) {
            this.engineImage = engineImage;
            return this;
        }

        public Builder setPrevious(SessionState previous) {
            this.previous = previous;
            return this;
        }

        public Builder setTabType(FineTuneToolBar.FineTuneTabType tabType) {
            this.tabType = tabType;
            return this;
        }

        public SessionState build() {
            return new SessionState(this);
        }
    }
}
