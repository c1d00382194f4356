/*
 * Download state each AudioCache records and persists with itself.
 */
package data.audio;

public enum AudioDownloadState {
	DEFAULT,
	IN_QUERY,
	IN_PROCESS_QUERY,
	IN_PROCESS,
	DOWNLOADED,
}
