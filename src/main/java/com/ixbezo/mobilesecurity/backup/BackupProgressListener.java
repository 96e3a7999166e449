/*
 * Lets a long export report its total, progress, and cancellation.
 */
package com.ixbezo.mobilesecurity.backup;

public interface BackupProgressListener {

	boolean isCancelled();

	void onTotalCount(int count);

	void onProgress(int progress);

}
