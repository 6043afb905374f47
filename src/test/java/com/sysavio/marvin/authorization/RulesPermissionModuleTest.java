/*
 * Checks that the authorization service, looked up from the container, publishes exactly one
 * module, RulesManagement, and that each of its permissions belongs to that module and has a fixed
 * name and display name.
 */
package com.sysavio.marvin.authorization;

import static org.junit.Assert.assertEquals;

import com.sysavio.marvin.Container;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IAuthorizationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class RulesPermissionModuleTest {

    /** The product licence manager grants nothing, so the deployment is not RCS-only. */
    @Test
    public void rulesModuleIsPublishedWithItsPermissions() throws Exception {
        IAuthorizationService authorization = Container.lookup("cms/AuthorizationService/local");
        Collection<IModule> modules = authorization.getModules();
        // Any other published module, whether another product module or a second rules module,
        // makes this count fail.
        assertEquals(1, modules.size());
        IModule module = modules.iterator().next();
        assertEquals("RulesManagement", module.getName());
        assertEquals("Rules Management", module.getDisplayName());

        List<String> permissions = new ArrayList<String>();
        for (IPermission permission : module.getPermissions()) {
            assertEquals("RulesManagement", permission.getModuleName());
            // Each permission is flattened to "name=displayName", so a single list comparison
            // checks names, display names and order together.
            permissions.add(permission.getName() + "=" + permission.getDisplayName());
        }
        // A list, not a set, is compared, so the service must return the permissions in exactly
        // the order View, Create, Modify, Delete.
        assertEquals(Arrays.asList("View=View rules", "Create=Create rules", "Modify=Modify rules", "Delete=Delete rules"),
                permissions);
    }
}
