/*
 * Provides a test dialog that toggles a stored flag for showing SKU information and backs up or
 * restores SKU data in a fixed folder under the root folder. A backup copies the union database
 * and the downloaded "sku" folder into that folder; a restore copies both back over the live ones.
 * Each job runs as a ListenableFutureTask on the AsyncTask thread pool while a busy session is
 * open. Its callback shows a toast and closes the session whether the job succeeded or failed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.async.FileDownloadCallback;
import com.pf.common.async.FutureHelper;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.PreferenceStore;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.DatabaseOpenHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BaseConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;

import w.dialogs.BaseDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

public class SkuTestHelper {
    /**
     * Keeps the dialog's switch state under KEY_ENABLE_SKU_INFO.
     */
    private static final PreferenceStore LOGGER = new PreferenceStore("SkuTestUnit");
    private static final String BACKUP_DIR = BaseConfigHelper.ROOT_FOLDER + "sku_backup/";

    static String getBackupDir() {
        return BACKUP_DIR;
    }

    public static class SkuTestDialog extends BaseDialog {
        public SkuTestDialog(Activity activity) {
            super(activity, R.layout.dialog_test_sku_features);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The two listener fields are set when the dialog is constructed, before onCreate
            // runs, so they are non-null by the time setupViews attaches them.
            this.setupViews();
        }

        @SuppressLint("SetTextI18n")
        private void setupViews() {
            this.findViewById(R.id.close_sku_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkuTestDialog.this.dismiss();
                }
            });
            {
                View view = this.findViewById(R.id.show_sku_information);

                ((TextView) view.findViewById(R.id.bc_selector_left_text)).setText("Show Sku Information");

                ((CompoundButton) view.findViewById(R.id.item_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        LOGGER.putBoolean("KEY_ENABLE_SKU_INFO", isChecked);
                    }
                });
            }
            {
                View view = this.findViewById(R.id.backup_data_to_sd);
                ((TextView) view.findViewById(R.id.bc_goto_left_text)).setText("Backup Sku Data To SD card");
                view.setOnClickListener(backupListener);
            }
            {
                View view = this.findViewById(R.id.restore_data_from_sd);
                ((TextView) view.findViewById(R.id.bc_goto_left_text)).setText("Restore Sku Data From SD card");
                view.setOnClickListener(restoreListener);
            }
        }

        private final View.OnClickListener backupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a busy session before the work starts, and both callbacks close it. The
                // cast requires the dialog's activity to be a BaseFragmentActivity.
                final BusySession busySession = ((BaseFragmentActivity) SkuTestDialog.this.getActivity()).createSession(0L, 0);
                ListenableFutureTask<Void> info = ListenableFutureTask.create(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        File destination = new File(SkuTestHelper.getBackupDir());

                        // Wipes any earlier backup first, so the folder holds only this run's
                        // database export and sku copy.
                        FileUtil.delete(destination);
                        destination.mkdirs();

                        {
                            DatabaseOpenHelper sourceDbHelper = DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE;
                            sourceDbHelper.exportDatabase(destination);
                        }
                        {
                            File source = new File(DownloadFolderHelper.getDownloadFolder(), "sku");
                            FileUtil.copy(source, new File(destination, "sku"));
                        }

                        return null;
                    }
                });
                // Any exception thrown in call(), including from the export or the copy, reaches
                // onFailure and is appended to the toast text.
                FutureHelper.addCallback(info, new FileDownloadCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ToastUtils.show((CharSequence) "back sku data to sd card");
                        busySession.close();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ToastUtils.show((CharSequence) ("backup sku data failed: " + t));
                        busySession.close();
                    }
                });
                // The task runs on the shared pool, so the click handler returns at once and the
                // file work stays off the calling thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(info);
            }
        };

        private final View.OnClickListener restoreListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BusySession busySession = ((BaseFragmentActivity) SkuTestDialog.this.getActivity()).createSession(0L, 0);
                ListenableFutureTask<Void> info = ListenableFutureTask.create(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        File source = new File(SkuTestHelper.getBackupDir());

                        {
                            DatabaseOpenHelper destinationDbHelper = DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE;
                            // Checks for the backup database before touching the live one. A
                            // missing backup therefore fails early with FileNotFoundException and
                            // leaves the current database and sku files as they were.
                            if (!new File(source, destinationDbHelper.getDatabaseName()).exists()) {
                                throw new FileNotFoundException(new File(source, destinationDbHelper.getDatabaseName()).getPath());
                            }
                            // The helper is closed and the database recreated before the file is
                            // copied over its path, and it is reopened only after the copy. get()
                            // blocks this worker until the database is open again, so the file
                            // step below starts only then.
                            destinationDbHelper.close();
                            destinationDbHelper.recreateDatabase();

                            File sourceFile = new File(source, destinationDbHelper.getDatabaseName());
                            File destinationFile = Globals.getAppContext().getDatabasePath(destinationDbHelper.getDatabaseName());
                            FileUtil.copy(sourceFile, destinationFile);

                            destinationDbHelper.openAsync().get();
                        }
                        {
                            File destination = new File(DownloadFolderHelper.getDownloadFolder(), "sku");

                            // The live sku folder is removed first, so files absent from the
                            // backup do not survive the restore.
                            FileUtil.delete(destination);

                            File sourceFile = new File(source, "sku");
                            FileUtil.copy(sourceFile, destination);
                        }
                        return null;
                    }
                });
                FutureHelper.addCallback(info, new FileDownloadCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ToastUtils.show((CharSequence) "restore sku data from sd card");
                        busySession.close();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ToastUtils.show((CharSequence) ("restore sku data failed: " + t));
                        busySession.close();
                    }
                });
                AsyncTask.THREAD_POOL_EXECUTOR.execute(info);
            }
        };
    }
}
