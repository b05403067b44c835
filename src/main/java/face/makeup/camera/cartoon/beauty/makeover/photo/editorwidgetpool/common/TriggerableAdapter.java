package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

/**
 * An adapter whose item taps go to ItemTrigger listeners; TriggerableAdapter.TriggerListener and
 * TriggerableAdapter.TriggerEvent are the ItemTrigger types.
 */
public interface TriggerableAdapter extends ItemTrigger {
    void setOnTriggerListener(int viewType, TriggerListener listener);
}
