/*
 * Callback pair that AsyncLoader uses to report a finished load or a nonzero result code.
 */
package de.bellerio.dsbreminder.util;

public interface LoaderCallback {
    void onLoadFinished();
    void onLoadFailed(int error);
}
