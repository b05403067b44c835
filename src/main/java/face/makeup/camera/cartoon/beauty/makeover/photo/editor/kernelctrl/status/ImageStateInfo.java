/*
 * Holds a snapshot of one image's engine state so it can be applied again later: image id, size
 * and orientation, the detected faces, the selected face's model data, the edit state, and the
 * makeup and beauty modes to enter. Instances come only from Builder, whose mode fields take
 * StatusManager's current values and whose type starts as GLOBAL. Face lists and face model data
 * pass through VenusHelper's copy helpers on the way in, in the constructor, and on every getter.
 * After construction, only the face lists, the model data and faceIndex change, through the
 * package-private setters and selectFace.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.FaceModelData;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Preconditions;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditState;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes needed information to recover engine image state when user moves around in history stack.
 */
public final class ImageStateInfo {
    private final String imageKey;
    private final List<FaceData> faces = new ArrayList<>();
    private final List<FaceData> secondaryFaces = new ArrayList<>();

    // desired entry-exit status of applying this image state to session state (StatusManager)
    public final MakeupMode makeupMode;
    public final BeautyMode beautyMode;
    public final Type type;
    public final ItemSubType itemSubType;

    /**
     * Public and mutable. selectFace rewrites it, and SessionState adds it to its set of edited
     * face indices when the edit center has edits.
     */
    public int faceIndex = -2;
    public final long imageId;
    public final UIImageOrientation orientation;
    public final long imageWidth;
    public final long imageHeight;
    public final String bufferFileName;
    public final String sourceFileName;

    /**
     * Model data of the selected face. It stays null when the builder got none, and selectFace
     * replaces it only for a real face index.
     */
    private FaceModelData primaryData;
    private FaceModelData secondaryData;
    private final DataEditState dataEditState;
    private String tag = "";
    private final boolean enabled;

    /**
     * The mode defaults are read from StatusManager when this Builder is created, so a builder
     * made before a mode switch keeps the old modes.
     */
    public static Builder builder() {
        return new Builder();
    }

    private ImageStateInfo(Builder builder) {
        imageId = builder.imageId;
        imageWidth = builder.imageWidth;
        imageHeight = builder.imageHeight;
        orientation = builder.orientation;
        // The builder's lists are added into this object's own ArrayLists, so later builder calls
        // that clear the builder's lists leave this object's lists untouched.
        setFaces(builder.faces);
        setSecondaryFaces(builder.secondaryFaces);
        primaryData = VenusHelper.copyFaceModelData(builder.primaryData);
        secondaryData = VenusHelper.copyFaceModelData(builder.secondaryData);
        faceIndex = builder.faceIndex;
        imageKey = builder.imageKey;
        dataEditState = builder.dataEditState;
        tag = builder.tag;
        makeupMode = builder.makeupMode;
        beautyMode = builder.beautyMode;
        type = builder.type;
        itemSubType = builder.itemSubType;
        this.enabled = builder.enabled;
        bufferFileName = builder.bufferFileName;
        sourceFileName = builder.sourceFileName;
    }

    private void setPrimaryData(FaceModelData primaryData) {
        this.primaryData = VenusHelper.copyFaceModelData(primaryData);
    }

    private void setSecondaryData(FaceModelData secondaryData) {
        this.secondaryData = VenusHelper.copyFaceModelData(secondaryData);
    }

    /**
     * Returns the result of copyFaceModelData rather than the field, as getSecondaryData does.
     * There is no public setter for the stored data.
     */
    public FaceModelData getPrimaryData() {
        return VenusHelper.copyFaceModelData(this.primaryData);
    }

    public FaceModelData getSecondaryData() {
        return VenusHelper.copyFaceModelData(this.secondaryData);
    }

    /** The detected faces' infos, in face order (faceIndex indexes them). */
    public List<com.pf.ymk.engine.FaceInfo> getFaceInfos() {
        // One entry per face, and a null face gives a null entry, so positions still match
        // faceIndex. An empty face list gives an empty result.
        List<com.pf.ymk.engine.FaceInfo> infos = new ArrayList<>(faces.size());
        for (FaceData face : faces) {
            infos.add(face != null ? face.getFaceInfo() : null);
        }
        return infos;
    }

    /**
     * shouldOverrideSession is false only for GLOBAL. FINE_TUNE, SWITCH_FACE and CAMERA set it
     * true.
     */
    public enum Type {
        GLOBAL(false),
        FINE_TUNE(true),
        SWITCH_FACE(true),
        CAMERA(true)
        ;
        public final boolean shouldOverrideSession;
        Type(boolean shouldOverrideSession) {
            this.shouldOverrideSession = shouldOverrideSession;
        }
    }

    @Override
    public String toString() {
        // Leaves out faces, model data, image key, tag and file names, so two states for the same
        // image and modes print alike.
        return "imageId=" + imageId +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", orientation=" + orientation +
                ", makeupMode=" + makeupMode +
                ", beautyMode=" + beautyMode +
                ", type=" + type;
    }

    /**
     * @return A key to identify the image resource.
     */
    public String getImageKey() {
        return imageKey;
    }

    /**
     * The face list is replaced even when index means no selection, and in that case the primary
     * and secondary data keep their old values. Any other index reaches faces.get, so it must lie
     * within the new list: index 2 needs at least three faces.
     */
    void selectFace(List<FaceData> faces, int index) {
        this.faceIndex = index;
        setFaces(faces);
        FaceModelData primaryData = null;
        FaceModelData secondaryData = null;
        // -1 and -2 mean that no face is selected
        if (this.faceIndex != -1 && this.faceIndex != -2) {
            // A null face, or a face without models, leaves the local null, and null is then
            // passed to setPrimaryData or setSecondaryData.
            if (faces.get(this.faceIndex) != null && faces.get(this.faceIndex).getModels() != null) {
                primaryData = faces.get(this.faceIndex).getModels().getPrimary();
            }
            if (faces.get(this.faceIndex) != null && faces.get(this.faceIndex).getModels() != null) {
                secondaryData = faces.get(this.faceIndex).getModels().getSecondary();
            }
            setPrimaryData(primaryData);
            setSecondaryData(secondaryData);
        }
    }

    /**
     * Clears before adding, so repeated calls replace the contents rather than append. The list
     * object itself never changes, as its final field requires.
     */
    void setFaces(List<FaceData> faces) {
        this.faces.clear();
        this.faces.addAll(VenusHelper.copyFaces(faces));
    }

    void setSecondaryFaces(List<FaceData> faces) {
        this.secondaryFaces.clear();
        this.secondaryFaces.addAll(VenusHelper.copyFaces(faces));
    }

    public List<FaceData> getFaces() {
        return VenusHelper.copyFaces(faces);
    }

    public List<FaceData> getSecondaryFaces() {
        return VenusHelper.copyFaces(this.secondaryFaces);
    }

    public DataEditState getDataEditState() {
        return dataEditState;
    }

    public String getTag() {
        return tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static final class Builder {
        private long imageId;
        private long imageWidth;
        private long imageHeight;
        private UIImageOrientation orientation;
        private final List<FaceData> faces = new ArrayList<>(); // detected faces
        private final List<FaceData> secondaryFaces = new ArrayList<>(); // detected secondary faces
        private FaceModelData primaryData; // data of the primary face
        private FaceModelData secondaryData; // data of the secondary face
        private String imageKey;
        /**
         * Same -2 default as the outer class, so a builder that never sets faceIndex yields a
         * state with no face selected.
         */
        private int faceIndex = -2;
        private DataEditState dataEditState;
        private String tag = "";
        private boolean enabled;
        private String bufferFileName = "";
        private String sourceFileName = "";

        // defaults taken from the current StatusManager state
        private MakeupMode makeupMode     = StatusManager.getInstance().getMakeupMode();
        private BeautyMode beautyMode     = StatusManager.getInstance().getBeautyMode();
        /**
         * GLOBAL is the one Type whose shouldOverrideSession is false, so a builder that never
         * calls type(...) or build(Type) produces a state that does not override the session.
         */
        private Type type                 = Type.GLOBAL;
        private ItemSubType itemSubType   = StatusManager.getInstance().getItemSubType();

        public Builder imageId(long imageId) {
            this.imageId = imageId;
            return this;
        }

        public Builder imageWidth(long imageWidth) {
            this.imageWidth = imageWidth;
            return this;
        }

        public Builder imageHeight(long imageHeight) {
            this.imageHeight = imageHeight;
            return this;
        }

        public Builder orientation(UIImageOrientation orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Clears first, so the last call wins, and an empty list leaves the builder with no faces.
         */
        public Builder faces(List<FaceData> faces) {
            this.faces.clear();
            this.faces.addAll(VenusHelper.copyFaces(faces));
            return this;
        }

        public Builder secondaryFaces(List<FaceData> faces) {
            this.secondaryFaces.clear();
            this.secondaryFaces.addAll(VenusHelper.copyFaces(faces));
            return this;
        }

        public Builder faceIndex(int faceIndex) {
            this.faceIndex = faceIndex;
            return this;
        }

        public Builder dataEditState(DataEditState dataEditState) {
            this.dataEditState = dataEditState;
            return this;
        }

        public Builder imageKey(String imageKey) {
            this.imageKey = imageKey;
            return this;
        }

        public Builder primaryData(FaceModelData destData) {
            this.primaryData = VenusHelper.copyFaceModelData(destData);
            return this;
        }

        public Builder secondaryData(FaceModelData destData) {
            this.secondaryData = VenusHelper.copyFaceModelData(destData);
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder type(Type type) {
            // A null type makes Guava's checkNotNull throw NullPointerException with this message
            // before assignment, so the previous type stays in place.
            this.type = Preconditions.checkNotNull(type, "type can't be null");
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder bufferFileName(String bufferFileName) {
            this.bufferFileName = bufferFileName;
            return this;
        }

        public Builder sourceFileName(String sourceFileName) {
            this.sourceFileName = sourceFileName;
            return this;
        }

        /**
         * May be called more than once, and each call makes a new instance from the builder's
         * current values. SessionState's constructor calls getDataEditState().getDataEditCenter(),
         * so a state meant for it needs dataEditState set.
         */
        public ImageStateInfo build() {
            return new ImageStateInfo(this);
        }

        /**
         * Stores the type on the builder itself, so later build() calls on the same builder keep
         * it.
         */
        public ImageStateInfo build(Type type) {
            return type(type).build();
        }
    }
}
