package subtitle;

/**
 * What a SubtitleParser makes of one sample.
 */
public interface Subtitle {
}
