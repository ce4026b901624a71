/*
 * Robolectric tests for two Helpers conversions: ISO 8601 durations to whole seconds, and video
 * counts to the Russian word form that follows the number.
 */
package com.mibelix.bestclassicrussiancartoons.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void durationsInIsoFormAreCountedInSeconds() {
        // 1 h 11 min 35 s is 3600 + 660 + 35 = 4295 seconds.
        assertEquals(4295, Helpers.getFormattedDurationInSec("PT1H11M35S"));
        // A missing part counts as zero: PT2H5S is 7200 + 5 = 7205, and PT1H1M is 3600 + 60 =
        // 3660.
        assertEquals(7205, Helpers.getFormattedDurationInSec("PT2H5S"));
        assertEquals(3660, Helpers.getFormattedDurationInSec("PT1H1M"));
        assertEquals(600, Helpers.getFormattedDurationInSec("PT10M"));
        assertEquals(45, Helpers.getFormattedDurationInSec("PT45S"));
    }

    @Test
    public void countsTakeTheWordFormOfTheirLastDigitButTenToTwentyInTheLastTwoTakeTheMany() {
        // The context is set first because getVideosCountSuffixText works from the context Helpers
        // holds.
        Helpers.setContext(RuntimeEnvironment.getApplication());
        assertEquals("мультфильм", Helpers.getVideosCountSuffixText(1));
        // 21 and 101 end in 1, so they take the same form as 1; 22 ends in 2 and takes the form of
        // 3.
        assertEquals("мультфильм", Helpers.getVideosCountSuffixText(21));
        assertEquals("мультфильм", Helpers.getVideosCountSuffixText(101));
        assertEquals("мультфильма", Helpers.getVideosCountSuffixText(3));
        assertEquals("мультфильма", Helpers.getVideosCountSuffixText(22));
        assertEquals("мультфильмов", Helpers.getVideosCountSuffixText(5));
        // 11, 111 and 112 end in 1 or 2, but their last two digits fall in the teens, so they take
        // the "many" form, as 0 does.
        assertEquals("мультфильмов", Helpers.getVideosCountSuffixText(11));
        assertEquals("мультфильмов", Helpers.getVideosCountSuffixText(25));
        assertEquals("мультфильмов", Helpers.getVideosCountSuffixText(111));
        assertEquals("мультфильмов", Helpers.getVideosCountSuffixText(112));
        assertEquals("мультфильмов", Helpers.getVideosCountSuffixText(0));
    }
}
