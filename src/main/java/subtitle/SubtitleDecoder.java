/*
 * Subtitle decoder contract: a playback position and queued subtitle samples.
 */
package subtitle;

public interface SubtitleDecoder {
    void setPositionUs(long positionUs);

    void queueInputBuffer(SubtitleInputBuffer inputBuffer);
}
