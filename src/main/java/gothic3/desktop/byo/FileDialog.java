/*
 * Shows a native open-file dialog limited to "*.jar" and returns the chosen path; the filter
 * string lives on an LWJGL stack frame that is released when the try block closes.
 */
package gothic3.desktop.byo;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

final class FileDialog {
    private FileDialog() {}

    static String pickJar(String startDir, String jarName) {
        try (MemoryStack st = MemoryStack.stackPush()) {
            PointerBuffer filters = st.mallocPointer(1);
            filters.put(st.UTF8("*.jar")).flip();
            return TinyFileDialogs.tinyfd_openFileDialog(
                    "Select " + jarName, startDir, filters, "Java archive (*.jar)", false);
        }
    }
}
