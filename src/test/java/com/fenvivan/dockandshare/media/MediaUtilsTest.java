/*
 * Checks that MediaUtils.formatTimestamp keeps the hour field: 3700000 ms is 1 h 1 min 40 s,
 * giving "1:01:40.000".
 */
package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaUtilsTest {
    @Test
    public void timestampOfAnHourOrMoreHasItsHours() {
        assertEquals("1:01:40.000", MediaUtils.formatTimestamp(3700000));
    }
}
