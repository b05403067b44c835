package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

public class QuickLaunchPreferenceHelper {
    public static class BrandPreference {
    }
    public static class LaunchPreference {
    }
    public static class Benchmark {
    }
    public static class BenchmarkPrefs {
    }
    public static class Consultation {
    }
    public static class Settings {
    }
}
