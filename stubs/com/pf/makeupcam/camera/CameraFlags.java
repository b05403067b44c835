// Stand-in for the camera library's live camera session (preview view, live makeup and effect jobs).
package com.pf.makeupcam.camera;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CameraFlags {
    /** No special camera flags. */
    public static final int DEFAULT = 0;

    public static final Executor CAMERA_EXECUTOR = singleThread("Camera");
    public static final Executor CAPTURE_EXECUTOR = singleThread("Capture");
    public static final Executor BACKGROUND_EXECUTOR = singleThread("CameraBackground");

    private static Executor singleThread(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    private final GPUImageCameraView cameraView;
    private final LiveMakeupCtrl liveMakeupCtrl;
    private final ApplyEffectCtrl applyEffectCtrl;
    private EffectSettings effectSettings = new EffectSettings();

    public CameraFlags(GPUImageCameraView cameraView, CLMakeupLiveFilter filter, GPUImage.ScaleType scaleType) {
        this(cameraView, () -> filter, scaleType);
    }

    public CameraFlags(GPUImageCameraView cameraView, LiveFilterProvider filterProvider, GPUImage.ScaleType scaleType) {
        this.cameraView = cameraView;
        if (cameraView != null) {
            cameraView.getGPUImage().setScaleType(scaleType);
        }
        this.liveMakeupCtrl = new LiveMakeupCtrl(filterProvider);
        this.applyEffectCtrl = new ApplyEffectCtrl(this);
        liveMakeupCtrl.attach(applyEffectCtrl,
                cameraView == null ? null : com.pf.cameraview.StillImageDevice.defaultFile(cameraView.getContext()));
    }

    public GPUImageCameraView getCameraView() {
        return cameraView;
    }

    public LiveMakeupCtrl getLiveMakeupCtrl() {
        return liveMakeupCtrl;
    }

    public LiveMakeupCtrl getLiveCtrl() {
        return liveMakeupCtrl;
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    public ApplyEffectCtrl getMakeupCtrl() {
        return applyEffectCtrl;
    }

    public ApplyEffectCtrl getEffectController() {
        return applyEffectCtrl;
    }

    public ApplyEffectCtrl getEffectEngine() {
        return applyEffectCtrl;
    }

    /** The face data of the last preview frame (null before a face was found). */
    public com.pf.ymk.engine.FaceData getFaceData() {
        return LiveCameraState.getInstance().getFaceData();
    }

    public EffectSettings getEffectSettings() {
        return effectSettings;
    }

    public void setEffectSettings(EffectSettings effectSettings) {
        this.effectSettings = effectSettings;
    }

    public EffectSettings getEffectState() {
        return effectSettings;
    }

    public void setEffectState(EffectSettings effectSettings) {
        this.effectSettings = effectSettings;
    }

    /** Applies a job for a panel; the entry point the other apply calls go through. */
    public ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffect(Class<?> source, ApplyEffectCtrl.EffectJob job) {
        return applyEffectFrom(source, job);
    }

    public ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffectFrom(Class<?> source, ApplyEffectCtrl.EffectJob job) {
        return submitEffect(source, job);
    }

    /** Runs the job's apply task on the camera executor. */
    public ListenableFuture<ApplyEffectCtrl.EffectJob> submitEffect(Class<?> source, ApplyEffectCtrl.EffectJob job) {
        ListenableFutureTask<ApplyEffectCtrl.EffectJob> task = ListenableFutureTask.create(createApplyTask(job));
        CAMERA_EXECUTOR.execute(task);
        return task;
    }

    public ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffect(ApplyEffectCtrl.EffectJob job) {
        return applyEffect(null, job);
    }

    public Callable<ApplyEffectCtrl.EffectJob> createApplyTask(ApplyEffectCtrl.EffectJob job) {
        return createTask(job);
    }

    public Callable<ApplyEffectCtrl.EffectJob> createTask(ApplyEffectCtrl.EffectJob job) {
        return () -> {
            LiveMakeupCtrl.setApplying(true);
            try {
                job.apply();
            } finally {
                LiveMakeupCtrl.setApplying(false);
            }
            return job;
        };
    }

    /** Runs work on the preview (camera) thread. */
    public void runOnPreview(Runnable runnable) {
        CAMERA_EXECUTOR.execute(runnable);
    }

    public void queueOnPreview(Runnable runnable) {
        runOnPreview(runnable);
    }

    public void applyOnPreview(Runnable runnable) {
        runOnPreview(runnable);
    }

    public ApplyEffectCtrl.EffectJobBuilder newJobBuilder() {
        return applyEffectCtrl.newJobBuilder();
    }

    public ApplyEffectCtrl.EffectJobBuilder newEffectJob() {
        return applyEffectCtrl.newJobBuilder();
    }

    public ListenableFuture<ApplyEffectCtrl.EffectJob> submit(ApplyEffectCtrl.EffectJob job) {
        return applyEffect(job);
    }

    public ListenableFuture<ApplyEffectCtrl.EffectJob> applyConfiguration(ApplyEffectCtrl.EffectJob job) {
        return applyEffect(job);
    }

    /** True while a job is being applied. */
    public boolean isBusy() {
        return LiveMakeupCtrl.isApplying();
    }

    public ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffectTask(ApplyEffectCtrl.EffectJob task) {
        return applyEffect(task);
    }
}
