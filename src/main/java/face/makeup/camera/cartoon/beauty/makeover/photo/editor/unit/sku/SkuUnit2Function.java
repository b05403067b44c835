/*
 * RxJava Function that holds a SkuUnit2, three AtomicReference holders, a SkuMetadata, a
 * MakeupSetting and a boolean. For each upstream Boolean it calls applyPickedItems on that
 * SkuUnit2 with the held values and the Boolean as the last argument. The fields keep the
 * references themselves, so anything applyPickedItems stores in the AtomicReferences is visible to
 * whoever created this function.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;

import io.reactivex.functions.Function;

import java.util.concurrent.atomic.AtomicReference;

/* compiled from: lambda */
public final /* synthetic */ class SkuUnit2Function implements Function {
    private final /* synthetic */ SkuUnit2 f$0;
    private final /* synthetic */ AtomicReference f$1;
    private final /* synthetic */ SkuMetadata f$2;
    private final /* synthetic */ AtomicReference f$3;
    private final /* synthetic */ AtomicReference f$4;
    private final /* synthetic */ MakeupSetting f$5;
    private final /* synthetic */ boolean f$6;

    public /* synthetic */ SkuUnit2Function(SkuUnit2 skuUnit2, AtomicReference atomicReference, SkuMetadata skuMetadata, AtomicReference atomicReference2, AtomicReference atomicReference3, MakeupSetting makeupSetting, boolean z) {
        this.f$0 = skuUnit2;
        this.f$1 = atomicReference;
        this.f$2 = skuMetadata;
        this.f$3 = atomicReference2;
        this.f$4 = atomicReference3;
        this.f$5 = makeupSetting;
        this.f$6 = z;
    }

    @Override
    public final Object apply(Object obj) {
        // The cast makes a non-Boolean upstream value fail with ClassCastException before
        // applyPickedItems runs.
        return this.f$0.applyPickedItems(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, (Boolean) obj);
    }
}
