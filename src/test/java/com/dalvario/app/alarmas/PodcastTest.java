/*
 * Checks that a podcast alarm in ServicioAlarma plays the first enclosure found inside an item of
 * its feed, and that it falls back to episodeUrl and then to the bundled tone. Each
 * AlarmTestSupport.Server answers only the paths given to it, as pairs of a path and a "status
 * body" string. It records every request as the path followed by its User-Agent.
 */
package com.dalvario.app.alarmas;

import static com.dalvario.app.alarmas.AlarmTestSupport.alarm;
import static com.dalvario.app.alarmas.AlarmTestSupport.playing;
import static com.dalvario.app.alarmas.AlarmTestSupport.start;
import static com.dalvario.app.alarmas.AlarmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    @Test
    public void playsTheNewestEpisodeOfAFeedReachedThroughARelativeRedirect() throws Exception {
        // "/feed" answers with a relative redirect: "rss/feed.xml" resolved against "/feed" gives
        // "/rss/feed.xml". The enclosure's "&amp;" must come back as "&" for the request to match
        // the served "/ep1.mp3?a=1&b=2".
        try (AlarmTestSupport.Server server = new AlarmTestSupport.Server(
                "/feed", "302 rss/feed.xml",
                "/rss/feed.xml", "200 <rss><item><enclosure type=\"audio/mpeg\" url=\"$/ep1.mp3?a=1&amp;b=2\"/></item><item><enclosure url=\"$/ep0.mp3\"/></item></rss>",
                "/ep1.mp3?a=1&b=2", "200 ID3")) {
            final ServicioAlarma service = start(ServicioAlarma.ACTION_SONAR, alarm("\"type\":\"podcast\",\"feedUrl\":\"" + server.url("/feed") + "\""));
            waitFor(() -> service.getPlayer().isPlaying());
            assertTrue(service.getPlayer().isPlaying());
            // The first item's enclosure wins over the second, and the "$" in the feed must have
            // become the server's own base for this to equal server.url.
            assertEquals(server.url("/ep1.mp3?a=1&b=2"), playing(service));
            assertEquals("/feed DalvaRio/1.0", server.requests.get(0));
        }
    }

    @Test
    public void aFailedFeedFallsBackToEpisodeUrlAndWithNeitherToTheTone() throws Exception {
        // Only "/ep.mp3" is served, so the feed at "/missing" fails and episodeUrl is the next
        // choice.
        try (AlarmTestSupport.Server server = new AlarmTestSupport.Server("/ep.mp3", "200 ID3")) {
            final ServicioAlarma service = start(ServicioAlarma.ACTION_SONAR, alarm("\"type\":\"podcast\",\"feedUrl\":\"" + server.url("/missing") + "\",\"episodeUrl\":\"" + server.url("/ep.mp3") + "\""));
            waitFor(() -> service.getPlayer().isPlaying());
            assertEquals(server.url("/ep.mp3"), playing(service));
        }
        // The server is closed by now, and this alarm has neither a feedUrl nor an episodeUrl, so
        // only the tone is left.
        final ServicioAlarma service = start(ServicioAlarma.ACTION_SONAR, alarm("\"type\":\"podcast\""));
        waitFor(() -> playing(service) != null);
        assertTrue(playing(service).endsWith("/alarma_tono.wav"));
    }

    @Test
    public void parseEnclosureUrlTakesTheFirstEnclosureInsideTheItems() {
        // An enclosure outside any item is ignored, so this feed gives null.
        assertNull(parse("<rss><enclosure url=\"http://a/x.mp3\"/></rss>"));
        // The channel-level enclosure is skipped. Tag and attribute names match in any case,
        // spaces around "=" are allowed, single quotes work, and the value is trimmed.
        assertEquals("http://a/2.mp3", parse("<rss><channel><enclosure url='http://a/1.mp3'/><item><ENCLOSURE length=\"3\" URL = ' http://a/2.mp3 '/></item></channel></rss>"));
        assertEquals("http://a/e.mp3?x=1&y=2", parse("<item><enclosure url=\"http://a/e.mp3?x=1&amp;y=2\"/></item>"));
        assertNull(parse("<item><title>Sin audio</title></item>"));
    }

    private static String parse(final String feed) {
        // parseEnclosureUrl reads raw bytes, so the feed text is encoded as UTF-8 first.
        return ServicioAlarma.parseEnclosureUrl(feed.getBytes(StandardCharsets.UTF_8));
    }
}
