/*
 * Looks up figures for this device, such as fps and resolution, in two bundled JSON tables keyed
 * by Build.MANUFACTURER and Build.MODEL. The lookup runs on a background thread. startBenchmark
 * creates the lookup task once under LOCK and runs it on AsyncTask's thread pool; getResult2
 * starts it if needed and waits for it. The newer table is searched before the older one, and the
 * result records which table matched.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.os.AsyncTask;
import android.os.Build;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LapTimer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CloudBenchmark {

    private static final Object LOCK = new Object();

    /**
     * Created once and never reset, so every later caller gets this same task and, once done, its
     * same result.
     */
    protected static ListenableFutureTask<BenchmarkResult> pendingResult;

    /**
     * Starts the benchmark if needed and waits up to one second for its result.
     *
     * @return null if the device is not listed, on timeout or on failure.
     */
    public static BenchmarkResult getResult2() {
        try {
            startBenchmark();
            // A timeout throws, and the catch turns it into null; the task keeps running, so a
            // later call may still get its result.
            BenchmarkResult result = pendingResult.get(1, TimeUnit.SECONDS);
            Log.debug("CloudBenchmarkUnit", "getResult(): result.comefrom = " + (result != null ? result.source : null));
            return result;
        } catch (Throwable e) {
            Log.e("CloudBenchmarkUnit", "", e);
            return null;
        }
    }

    /**
     * 立即安排测试. 若多次调用, 返回的是同一个 future.
     */
    public static ListenableFuture<BenchmarkResult> startBenchmark() {
        synchronized (LOCK) {
            if (pendingResult == null) {
                pendingResult = ListenableFutureTask.create(() -> benchmark());
                AsyncTask.THREAD_POOL_EXECUTOR.execute(pendingResult);
            }
            return pendingResult;
        }
    }

    private static BenchmarkResult benchmark() throws Exception {
        LapTimer.getInstance().mark(0);

        try {
            // When the test config forces a GPU benchmark, both tables are skipped and the result
            // is null.
            if (TestConfigHelper.getInstance().isForceGpuBenchmark()) {
                return null;
            }
            // If reading or parsing this first table throws, the catch returns null and the older
            // table is never tried.
            DeviceModelFps configFromServer = findModel("assets://AppConfig/cloud_benchmark/ManufacturerModelFps_new.json");
            if (configFromServer != null) {
                logMatch("initData() find model in new data", configFromServer);
                return new BenchmarkResult(configFromServer, "from_real_test");
            }

            DeviceModelFps localConfig = findModel("assets://AppConfig/cloud_benchmark/ManufacturerModelFps_old.json");
            if (localConfig != null) {
                logMatch("initData() find model in old data", localConfig);
                return new BenchmarkResult(localConfig, "from_benchmark");
            }

            Log.debug("CloudBenchmarkUnit", "initData() model is not in builtin result. manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL);
        } catch (Throwable e) {
            Log.warn("CloudBenchmarkUnit", "initData() get an error", e);
            return null;
        } finally {
            // Runs on every exit, the early returns included, and logs the time since mark 0 was
            // set above.
            Log.debug("CloudBenchmarkUnit", "initData() spent: " + LapTimer.getInstance().elapsed(0, TimeUnit.MILLISECONDS) + "ms");
        }

        return null;
    }

    private static void logMatch(String where, DeviceModelFps config) {
        Log.debug("CloudBenchmarkUnit", where + ", model is: name=" + Build.MODEL + ", fps=" + config.fps + ", res_width=" + config.res_width + ", res_height=" + config.res_height + ", cpu_fps=" + config.cpu_fps);
    }

    /**
     * Any read or parse error propagates through findModel to benchmark's catch.
     */
    private static BenchmarkData readConfig(String assetUri) throws Throwable {
        try (Reader reader = new InputStreamReader(AssetUtils.open(assetUri))) {
            return new com.google.gson.GsonBuilder().create().fromJson(reader, BenchmarkData.class);
        }
    }

    /**
     * Matching uses exact, case-sensitive equals. Every entry with this manufacturer is searched
     * in order, and the first model whose name equals Build.MODEL wins.
     */
    private static DeviceModelFps findModel(String assetUri) throws Throwable {
        BenchmarkData data = readConfig(assetUri);
        for (DeviceEntry deviceEntry : data.devices) {
            if (deviceEntry.manufacturer.equals(Build.MANUFACTURER)) {
                for (DeviceModelFps deviceModelFps : deviceEntry.models) {
                    if (deviceModelFps.name.equals(Build.MODEL)) {
                        return deviceModelFps;
                    }
                }
            }
        }
        return null;
    }

    public static class BenchmarkResult {
        public final DeviceModelFps model;
        /**
         * from_real_test when the newer table matched, from_benchmark when the older one did.
         */
        public final String source;

        BenchmarkResult(DeviceModelFps model, String source) {
            this.model = model;
            this.source = source;
        }
    }

    @JsonModel
    public static class DeviceModelFps {
        public final String name;       // Build.MODEL
        public final float fps;
        public final int res_width;
        public final int res_height;
        public final float cpu_fps;

        /**
         * Gson keeps these values for keys missing from the JSON, so cpu_fps stays -1 and the
         * other fields 0 or empty when absent.
         */
        DeviceModelFps() {
            name = "";
            fps = 0.0f;
            res_width = 0;
            res_height = 0;
            cpu_fps = -1;
        }
    }

    @JsonModel
    static class DeviceEntry {
        final String manufacturer;      // Build.MANUFACTURER
        final List<DeviceModelFps> models;

        /**
         * Starts with an empty model list, so an entry without a models key matches nothing
         * instead of failing.
         */
        public DeviceEntry() {
            this("");
        }

        DeviceEntry(String manufacturer) {
            this.manufacturer = manufacturer;
            this.models = new ArrayList<>();
        }
    }

    @JsonModel
    static class BenchmarkData {
        final List<DeviceEntry> devices;

        public BenchmarkData() {
            this.devices = new ArrayList<>();
        }
    }
}
