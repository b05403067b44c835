/*
 * Shows a debug dialog listing every job known to PfWorkManager with its action, enabled flag,
 * last success time and next wake-up time. showTestDialog creates WorkManagerTestDialog, whose
 * onCreate finds the RecyclerView and calls loadWorkInfo. loadWorkInfo wires the close button and
 * subscribes to getWorkInfos. The result is delivered on the main thread, wrapped into one
 * WorkInfoItem per job and handed to a FlexibleAdapter, and each item binds its text into a
 * WorkInfoViewHolder. Errors from the query go to RxErrorHandlers.DEFAULT, and in that case no
 * adapter is set.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pf.common.rx.RxErrorHandlers;
import com.pf.heartbeat.PfWorkManager;
import com.pf.heartbeat.WorkInfo;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

import w.dialogs.BaseDialog;

public final class WorkManagerTestHelper {

    public static void showTestDialog(Activity activity) {
        new WorkManagerTestDialog(activity).show();
    }



    /**
     * Holds the single TextView from view_item_work_status that shows one job's status.
     */
    private static class WorkInfoViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        private final TextView statusText;

        WorkInfoViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            statusText = (TextView) view.findViewById(R.id.text);
        }
    }

    /**
     * This item represents data in RecyclerView
     */
    private static class WorkInfoItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {

        /**
         * The job description this row displays, fixed at construction.
         */
        private final WorkInfo work;

        WorkInfoItem(WorkInfo work) {
            this.work = work;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is identity, so two items for the same job are still distinct rows.
            return this == o;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_work_status;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return newViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            // The cast holds because createViewHolder above only ever creates WorkInfoViewHolder.
            bindItem(adapter, (WorkInfoViewHolder) holder, position, payloads);
        }

        public WorkInfoViewHolder newViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new WorkInfoViewHolder(view, adapter);
        }

        public void bindItem(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, WorkInfoViewHolder holder, int position, List<Object> payloads) {
            WorkInfo work = getWork();
            // Times are printed as the raw values WorkInfo returns, without formatting.
            holder.statusText.setText("Action: " + work.getAction() + "\nisEnable: " + work.isEnabled() + "\nLastSuccessTime: " + work.getLastSuccessTime() + "\nNextWakeupTime: " + work.getNextWakeupTime());

        }

        public WorkInfo getWork() {
            return work;
        }

    }

    public static class WorkManagerTestDialog extends BaseDialog {
        private RecyclerView recyclerView;
        /**
         * Rows accumulate here: loadWorkInfo appends without clearing, and only onCreate calls it.
         */
        protected List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items = new ArrayList<>();
        private eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> adapter;

        public WorkManagerTestDialog(Activity activity) {
            super(activity, R.layout.dialog_test_pf_work_manager);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This must run before loadWorkInfo, whose callback uses recyclerView to attach the
            // adapter.
            recyclerView = (RecyclerView) getContentView().findViewById(R.id.work_info_recyclerview);

            loadWorkInfo();
        }

        private void loadWorkInfo() {

            findViewById(R.id.close_pf_work_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // observeOn delivers the result on the main thread, which the callback needs because
            // it sets the RecyclerView's layout manager and adapter.
            PfWorkManager.getInstance().getWorkInfos()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<List<WorkInfo>>() {
                        @Override
                        public void accept(List<WorkInfo> workInfoList) throws Exception {
                            for (WorkInfo work : workInfoList) {
                                items.add(new WorkInfoItem(work));
                            }

                            adapter = new eu.davidea.flexibleadapter.FlexibleAdapter<>(items);
                            // addListener receives the Consumer itself, because this inside the
                            // anonymous class refers to it rather than to the dialog.
                            adapter.addListener(this)
                                    .setAnimationOnForwardScrolling(true)
                                    .r()
                                    .setAutoCollapseOnExpand(false)
                                    .setAutoScrollOnExpand(true)
                                    .setMinCollapsibleLevel(Integer.MAX_VALUE)
                                    .setNotifyChangeOfUnfilteredItems(true)
                                    .setDisplayHeadersAtStartUp(true)
                                    .setStickyHeaders(true)
                                    .setAnimationDuration(200L);

                            // The layout manager and adapter are set only after all items exist,
                            // so the list appears in one step.
                            recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
                            recyclerView.setAdapter(adapter);
                        }
                    }, RxErrorHandlers.DEFAULT);
        }
    }
}
