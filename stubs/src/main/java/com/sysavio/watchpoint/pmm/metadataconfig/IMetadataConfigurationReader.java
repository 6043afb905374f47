// Stand-in for the platform's metadata configuration reader contract: the configured ratings, genres, products and studios.
package com.sysavio.watchpoint.pmm.metadataconfig;

import com.sysavio.watchpoint.pmm.entities.metadataconfig.Genre;
import com.sysavio.watchpoint.pmm.entities.metadataconfig.Product;
import com.sysavio.watchpoint.pmm.entities.metadataconfig.Rating;
import com.sysavio.watchpoint.pmm.entities.metadataconfig.Studio;

import java.util.List;

import javax.ejb.Local;

/**
 * In every method the filter (always null from the engine) and the refresh flag are not used:
 * the configuration is read afresh on each call.
 */
@Local
public interface IMetadataConfigurationReader {

	List<Rating> getAllRatings(Object filter, boolean refresh);

	List<Genre> getAllGenre(Object filter, boolean refresh);

	List<Product> getAllProducts(Object filter, boolean refresh);

	List<Studio> getAllStudios(Object filter, boolean refresh);
}
