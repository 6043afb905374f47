/*
 * Checks the package and event manager beans against the rule packages and events already in the
 * running system: listing, lookup by id or name, the update time after an update, and the event
 * list against the TreEvent enum.
 */
package com.sysavio.marvin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.cms.rules.service.category.EventRetrivalException;
import com.sysavio.cms.rules.service.category.IEventManager;
import com.sysavio.cms.rules.service.category.IPackageManager;
import com.sysavio.cms.rules.service.category.PackageRetrievalException;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TrePackage;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class PackageAndEventManagerTest {

    @Test
    public void packagesAreListedAndFoundByIdAndName() throws Exception {
        IPackageManager packages = Container.lookup("cms/PackageManagerImpl/local");
        List<TrePackage> all = packages.getPackages();
        // Only a lower bound on the package count is checked, so extra packages do not fail the
        // test.
        assertTrue(all.size() >= 7);

        // Name lookup ignores case, so 'validation' finds VALIDATION.
        TrePackage validation = packages.getPackageByNameFirstMatching("validation");
        assertEquals("VALIDATION", validation.getName());
        assertEquals("VALIDATION", packages.getPackageById(validation.getPackageId()).getName());
        // An unknown name throws PackageRetrievalException instead of returning a value.
        try {
            packages.getPackageByNameFirstMatching("NO_SUCH_PACKAGE");
            fail();
        } catch (PackageRetrievalException expected) {
        }
    }

    @Test
    public void updateTimesAreReadAfterAnUpdate() throws Exception {
        IPackageManager packages = Container.lookup("cms/PackageManagerImpl/local");
        TrePackage licensing = packages.getPackageByNameFirstMatching("LICENSING");
        // The update date is one hour after now, later than any current date, so it becomes the
        // maximum over all packages as well.
        Date later = new Date(System.currentTimeMillis() + 3_600_000L);
        licensing.setUpdateDate(later);
        licensing.setDescription("Licensing rules, updated");
        packages.updatePackage(licensing);

        assertEquals("Licensing rules, updated", packages.getPackageByNameFirstMatching("LICENSING").getDescription());
        // Times are compared as milliseconds, so the date type the database returns does not
        // affect the check.
        assertEquals(later.getTime(), packages.getLastUpdateTime("LICENSING").getTime());
        assertEquals(later.getTime(), packages.getMaxUpdateTimeOfAll().getTime());
    }

    @Test
    public void eventsAreTheEnumInOrderAndFoundByName() throws Exception {
        IEventManager events = Container.lookup("cms/EventManagerImpl/local");
        // The events are the enum's values in declaration order.
        assertEquals(Arrays.asList(TreEvent.values()), events.getEvents());
        assertEquals(TreEvent.SCHEDULE, events.getEvent("SCHEDULE"));
        try {
            events.getEvent("NO_SUCH_EVENT");
            fail();
        } catch (EventRetrivalException expected) {
            // An unknown event name throws EventRetrivalException carrying a message.
            assertNotNull(expected.getMessage());
        }
    }
}
