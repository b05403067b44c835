/*
 * Holds the flags that control a SKU request; instances are immutable and made only through
 * Builder. withRequestId copies every builder field from existing options and replaces only
 * requestId. sourceTag is not a builder field: each instance reads it from AppIdentity when
 * constructed, so a copy takes a fresh value. Builder defaults are cacheable true, priority
 * NORMAL, requestId set to the storage path, type "DOWNLOAD", and the other booleans false.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager.TaskPriority;
import com.pf.common.utility.StoragePathUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

public class SkuRequestOptions
{
    /**
     * Read from AppIdentity for every new instance, including copies made by withRequestId.
     */
    final String sourceTag = AppIdentity.getSourceTag();

    /**
     * Whether to include secret SKUs.
     */
    final boolean includeSecret;

    /**
     * Whether need to refresh.
     */
    final boolean refresh;

    /**
     * Whether cache the downloaded SKUs.
     */
    final boolean cacheable;

    /**
     * The request will show the progress or not.
     */
    final boolean showProgress;

    final boolean notifyOnFinish;

    final boolean background;

    final TaskPriority priority;

    /**
     * SkuDownloader2 passes this to RequestSkuTask.create and uses it as the single entry of the
     * LanguageFilter it saves.
     */
    final String requestId;

    final String type;

    private SkuRequestOptions(Builder builder)
    {
        includeSecret = builder.includeSecret;
        refresh = builder.refresh;
        cacheable = builder.cacheable;
        showProgress = builder.showProgress;
        notifyOnFinish = builder.notifyOnFinish;
        background = builder.background;
        priority = builder.priority;
        requestId = builder.requestId;
        type = builder.type;
    }

    /**
     * Builds a new instance rather than mutating options. SkuDownloader2 uses it to rekey its
     * options to the config's account id.
     */
    static SkuRequestOptions withRequestId(SkuRequestOptions options, String requestId)
    {
        return new Builder().setIncludeSecret(options.includeSecret)
                            .setRefresh(options.refresh)
                            .setCacheable(options.cacheable)
                            .setShowProgress(options.showProgress)
                            .setPriority(options.priority)
                            .setNotifyOnFinish(options.notifyOnFinish)
                            .setBackground(options.background)
                            .setRequestId(requestId)
                            .setType(options.type)
                            .build();
    }

    public static final class Builder {
        private boolean includeSecret;
        private boolean refresh;
        private boolean showProgress;
        private boolean notifyOnFinish;
        private boolean background;
        private boolean cacheable = true;
        private TaskPriority priority = TaskPriority.NORMAL;
        /**
         * Evaluated once per Builder, when the builder is created.
         */
        private String requestId = StoragePathUtils.getStoragePath();
        private String type = "DOWNLOAD";

        public Builder setIncludeSecret(boolean includeSecret)
        {
            this.includeSecret = includeSecret;
            // Returns the same builder so setters can be chained.
            return Builder.this;
        }

        public Builder setRefresh(boolean refresh)
        {
            this.refresh = refresh;
            return Builder.this;
        }

        public Builder setCacheable(boolean cacheable)
        {
            this.cacheable = cacheable;
            return Builder.this;
        }

        public Builder setShowProgress(boolean showProgress)
        {
            this.showProgress = showProgress;
            return Builder.this;
        }

        public Builder setPriority(TaskPriority priority)
        {
            this.priority = priority;
            return Builder.this;
        }

        public Builder setNotifyOnFinish(boolean notifyOnFinish)
        {
            this.notifyOnFinish = notifyOnFinish;
            return Builder.this;
        }

        public Builder setBackground(boolean background)
        {
            this.background = background;
            return Builder.this;
        }

        public Builder setRequestId(String requestId)
        {
            this.requestId = requestId;
            return Builder.this;
        }

        public Builder setType(String type)
        {
            this.type = type;
            return Builder.this;
        }

        public SkuRequestOptions build()
        {
            // The new options take a snapshot of the builder's current values, so setter calls
            // made after build do not change it. No value is validated.
            return new SkuRequestOptions(Builder.this);
        }
    }
}
