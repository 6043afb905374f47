// Stand-in for the platform's content-licence manager contract: finds content licences.
package com.ericsson.service;

import javax.ejb.Local;

@Local
public interface ICMLicenseManager {

    /**
     * @return the content licence with this id, or null
     */
    License findById(Long licenseId);

    /**
     * A content licence as the rules see it.
     */
    interface License {
        String getName();
    }
}
