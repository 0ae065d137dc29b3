/*
 * Binds a ServiceHandler for Hosts.DMSERVICE with the battery action, then checks that 100 calls
 * to getTicket give 100 different tickets.
 */
package com.drametix.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class ServiceHandlerTest extends HostTestCase {
    @Test
    public void givesEachCallerItsOwnTicket() {
        ServiceHandler handler = new ServiceHandler(app, Hosts.DMSERVICE, Hosts.DMSERVICE + ".action.battery", null);
        assertTrue(handler.bindService());
        Set<Long> tickets = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            tickets.add(handler.getTicket());
        }
        // The set keeps one copy of each value, so a size of 100 means no ticket came back twice.
        assertEquals(100, tickets.size());
    }
}
