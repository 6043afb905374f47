// Stand-in for the platform's metadata configuration reader: reads the configured options from tables metadata_rating, metadata_genre, metadata_product and metadata_studio.
package com.sysavio.watchpoint.pmm.metadataconfig;

import com.sysavio.watchpoint.pmm.entities.metadataconfig.Genre;
import com.sysavio.watchpoint.pmm.entities.metadataconfig.Product;
import com.sysavio.watchpoint.pmm.entities.metadataconfig.Rating;
import com.sysavio.watchpoint.pmm.entities.metadataconfig.Studio;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless(name = "MetadataConfigReaderProxy")
public class MetadataConfigReaderProxy implements IMetadataConfigurationReader {

	@PersistenceContext(unitName = "rulesds")
	private EntityManager entityManager;

	public List<Rating> getAllRatings(Object filter, boolean refresh) {
		List<Rating> result = new ArrayList<Rating>();
		for (Object[] row : rows("select rating, rating_system from metadata_rating order by id")) {
			Rating rating = new Rating();
			rating.setRating((String) row[0]);
			rating.setRatingSystem((String) row[1]);
			result.add(rating);
		}
		return result;
	}

	public List<Genre> getAllGenre(Object filter, boolean refresh) {
		List<Genre> result = new ArrayList<Genre>();
		for (Object genreName : entityManager.createNativeQuery("select genre from metadata_genre order by id").getResultList()) {
			Genre genre = new Genre();
			genre.setGenre((String) genreName);
			result.add(genre);
		}
		return result;
	}

	public List<Product> getAllProducts(Object filter, boolean refresh) {
		List<Product> result = new ArrayList<Product>();
		for (Object code : entityManager.createNativeQuery("select product_code from metadata_product order by id").getResultList()) {
			Product product = new Product();
			product.setProductCode((String) code);
			result.add(product);
		}
		return result;
	}

	public List<Studio> getAllStudios(Object filter, boolean refresh) {
		List<Studio> result = new ArrayList<Studio>();
		for (Object[] row : rows("select display_name, organization_name, organization_code from metadata_studio order by id")) {
			Studio studio = new Studio();
			studio.setDisplayName((String) row[0]);
			studio.setOrganizationName((String) row[1]);
			studio.setOrganizationCode((String) row[2]);
			result.add(studio);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private List<Object[]> rows(String sql) {
		return entityManager.createNativeQuery(sql).getResultList();
	}
}
