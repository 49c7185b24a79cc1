/*
 * Checks how WebSearch reads a source list given to setSourceConfig and answers lookups keyed by
 * an id's text up to and including '#'. The asserts show that a host without a scheme gets https,
 * that "/?" is appended to each base, and that an unknown key or an entry without '$' gives null.
 */
package app.source;

import static org.junit.Assert.*;

import org.junit.Test;

public class WebSearchTest {

    @Test
    public void theSourceConfigGivesBaseUrlsLabelsAndDetailPages() {
        // 'key#$host/path[$label[$detail host]]' entries; one without '$' is skipped
        WebSearch.setSourceConfig("['kb#$localhost/api.php/provide/vod$KB影視', 'yj#$http://vod.example/yj/api.php$YJ$localhost/yj','zz#']");
        assertEquals("https://localhost/api.php/provide/vod/?", WebSearch.findBaseUrl("kb#"));
        assertEquals("http://vod.example/yj/api.php/?", WebSearch.findBaseUrl("yj#"));
        assertNull(WebSearch.findBaseUrl("zz#"));
        assertNull(WebSearch.findBaseUrl("ff#"));

        assertEquals("KB影視", WebSearch.findSourceLabel("kb#101"));
        assertNull(WebSearch.findSourceLabel("ff#301"));
        // kb names no detail host and yj names localhost, so both pages land on localhost with the
        // id after '#'.
        assertEquals("https://localhost/index.php/vod/detail/id/101.html", WebSearch.buildDetailUrl("kb#101"));
        assertEquals("https://localhost/index.php/vod/detail/id/201.html", WebSearch.buildDetailUrl("yj#201"));
        assertTrue(WebSearch.hasSource("yj#201"));
        assertFalse(WebSearch.hasSource("ff#301"));
        assertFalse(WebSearch.hasSource("kb101"));
    }
}
