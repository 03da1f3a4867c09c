package tech.galdelin.sdk.core;

import java.io.File;
import java.io.IOException;

/**
 * {@code app_install} presence marker: one zero-byte file in the given folder.
 */
final class InstallMarker implements LifecycleEvents.Marker {

    /**
     * Changing this name makes every existing install look fresh and fire app_install again.
     */
    static final String FILE = "install-marker";

    private final File dir;

    InstallMarker(File dir) {
        this.dir = dir;
    }

    @Override
    public boolean exists() {
        // Only a regular file counts.
        return new File(dir, FILE).isFile();
    }

    @Override
    public void write() {
        // Any failure is only logged.
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                SdkLog.e("lifecycle: cannot create " + dir);
                return;
            }
            File marker = new File(dir, FILE);
            // createNewFile returns false when the file already exists; only a missing file
            // afterwards is a write failure.
            if (!marker.createNewFile() && !marker.isFile()) {
                SdkLog.e("lifecycle: cannot write " + marker);
            }
        } catch (IOException | RuntimeException e) {
            SdkLog.e("lifecycle: cannot write the install marker: " + e);
        }
    }

    @Override
    public boolean available() {
        // This marker never defers the install check.
        return true;
    }
}
