package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

/** Looks saved during consultations. */
public final class LookPreferences {
    private LookPreferences() {
    }

    /** Records a look saved for a beauty advisor, in the list kept per advisor id. */
    public static final class SavedLooks {
        private SavedLooks() {
        }

        public static void put(long baId, String lookGuid) {
            PreferenceHelper.SavedLookStore.addLookId(baId, lookGuid);
        }
    }
}
