/*
 * Checks metadata field values against allowed values from metadata configuration and the category
 * manager, answering true when a value is not allowed. Both services are fetched once in the
 * static initializer and shared by every call. isInvalidFieldValue judges one field by its XPath.
 * isInvalidFieldTreeValues checks a rating or studio tree as one combination, so its parts must
 * match the same configured entry, and for other trees judges the first supported field.
 */
package com.sysavio.marvin.engine;

import com.ericsson.cms.categorymgmt.exception.CategoryManagerException;
import com.ericsson.cms.categorymgmt.service.ICategoryManagerLocal;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.FieldTree;
import com.sysavio.metadatamanager.model.IField;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.watchpoint.pmm.entities.metadataconfig.Genre;
import com.sysavio.watchpoint.pmm.entities.metadataconfig.Product;
import com.sysavio.watchpoint.pmm.entities.metadataconfig.Rating;
import com.sysavio.watchpoint.pmm.entities.metadataconfig.Studio;
import com.sysavio.watchpoint.pmm.metadataconfig.IMetadataConfigurationReader;

import java.util.List;

public class StrictFieldValidator {
    
    private final static IMetadataConfigurationReader optionProvider;

    private static final ICategoryManagerLocal categoryManager;
	
	/**
	 * Root element name of a rating tree; isInvalidFieldTreeValues compares it with the tree's
	 * root name, not with a field XPath.
	 */
	private static final String RATING = "/Fields/Rating/RatingValues/RatingValue";
    private static final String RATING_VALUE = "/Fields/Rating/RatingValues/RatingValue/Value";
    private static final String RATING_SYSTEM = "/Fields/Rating/RatingValues/RatingValue/System";
    private static final String GENRE = "/Fields/Genres/Genre/Value";
    private static final String PRODUCT = "/Fields/ProductInfo/Name";
    private static final String STUDIO = "/Fields/CreationInfo/Studio";
    private static final String STUDIO_DISPLAY = "/Fields/CreationInfo/Studio/DisplayName";
    private static final String STUDIO_NAME = "/Fields/CreationInfo/Studio/Name";
    private static final String STUDIO_CODE = "/Fields/CreationInfo/Studio/Code";	
	private static final String CATEGORY = "/Fields/Categories/Category/Text";
	
	
	static {
        optionProvider = InjectionUtil.injectInstance("cms/MetadataConfigReaderProxy/local", IMetadataConfigurationReader.class);
    	categoryManager = InjectionUtil.injectInstance("cms/CategoryManager/local", ICategoryManagerLocal.class);

	}
	
	
	/**
	 * A null field gives false. For a supported XPath the full list is fetched on every call; the
	 * result is false as soon as one entry equals the value exactly, and true if none does. Any
	 * other XPath, the tree roots among them, throws.
	 */
	public static boolean isInvalidFieldValue (IField field) {		
		if (field == null) return false;
		
		String xpath = field.getTtvXPath();
		if (xpath.equals(RATING_VALUE)) {
	        List <Rating> ratings = optionProvider.getAllRatings(null, false);
	        for(Rating rating: ratings) {
	        	if(rating.getRating().equals(field.getValue())) {
	        		return false;
	        	}
	        }		
		} else if (xpath.equals(RATING_SYSTEM)) {
	        List <Rating> ratings = optionProvider.getAllRatings(null, false);
	        for(Rating rating: ratings) {
	        	if(rating.getRatingSystem().equals(field.getValue())) {
	        		return false;
	        	}
	        }		
		} else if (xpath.equals(GENRE)) {
	        List <Genre> genres = optionProvider.getAllGenre(null, false);
	        for(Genre genre: genres) {
	        	if(genre.getGenre().equals(field.getValue())) {
	        		return false;
	        	}
	        }		
		} else if (xpath.equals(PRODUCT)) {
	        List <Product> products = optionProvider.getAllProducts(null, false);
	        for(Product product: products) {
	        	// Product values are matched against product codes.
	        	if(product.getProductCode().equals(field.getValue())) {
	        		return false;
	        	}
	        }		
		} else if (xpath.equals(STUDIO_DISPLAY)) {
	        List <Studio> studios = optionProvider.getAllStudios(null, false);
	        for(Studio studio: studios) {
	        	if(studio.getDisplayName().equals(field.getValue())) {
	        		return false;
	        	}
	        }	
		} else if (xpath.equals(STUDIO_NAME)) {
	        List <Studio> studios = optionProvider.getAllStudios(null, false);
	        for(Studio studio: studios) {
	        	if(studio.getOrganizationName().equals(field.getValue())) {
	        		return false;
	        	}
	        }	
		} else if (xpath.equals(STUDIO_CODE)) {
	        List <Studio> studios = optionProvider.getAllStudios(null, false);
	        for(Studio studio: studios) {
	        	// A studio may have no organization code; it matches no code then.
	        	if(studio.getOrganizationCode() != null && studio.getOrganizationCode().equals(field.getValue())) {
	        		return false;
	        	}
	        }	
		} else if (xpath.equals(CATEGORY)) {
			// The category manager's checked exception is rethrown unchecked.
			try {
				return !categoryManager.isCategoryExists(field.getValue());
			} catch (CategoryManagerException e) {
				throw new RuntimeException(e);	
			}
		} else {
			throw new RuntimeException("Unsupported Field: " + xpath);
		}
		
		return true;
	}
	
	
	
	
	/**
	 * A null tree gives false. Rating and studio roots go to the combined checks; otherwise the
	 * first supported field found depth first decides. CATEGORY is not in that list, so a category
	 * tree, like a tree with no supported field, ends in the exception.
	 */
	public static boolean isInvalidFieldTreeValues (FieldTree tree) {
		if (tree == null) return false;
		
		if(tree.getRootElement().getName().equals(RATING)) {
			return validateRatingComplex (tree);
		} else if(tree.getRootElement().getName().equals(STUDIO)) {
			return validateStudioComlex (tree);
		} else {
			// Get and validate single field
			List <Field> fields = tree.depthFirstTraversal();
			for (Field field : fields) {
				if (field.getTtvXPath().equals(RATING_VALUE) ||
						field.getTtvXPath().equals(RATING_SYSTEM) ||
						field.getTtvXPath().equals(GENRE) ||
						field.getTtvXPath().equals(PRODUCT) ||
						field.getTtvXPath().equals(STUDIO_DISPLAY) ||
						field.getTtvXPath().equals(STUDIO_NAME) ||
						field.getTtvXPath().equals(STUDIO_CODE)) {
					return isInvalidFieldValue (field);
				}
			}
		}
		
		throw new RuntimeException("unsupported field " + tree.getRootElement().getName());
	}
	
	
	

	
	private static boolean validateRatingComplex (FieldTree tree) {
		List <Field> fields = tree.depthFirstTraversal();
		List<Rating> ratings = optionProvider.getAllRatings(null, false);

		Field ratingValue = null;
		Field ratingSystem = null;
		for (Field field : fields) {
			if(field.getTtvXPath().equals(RATING_VALUE)) {
				ratingValue = field;
			} else if (field.getTtvXPath().equals(RATING_SYSTEM)) {
				ratingSystem = field; 
			} 
		}
		// A missing value or system field is passed on as null, which isInvalidFieldValue reports
		// as valid.
		if (ratingValue == null) { return isInvalidFieldValue(ratingValue); 
		} else if (ratingSystem == null) { return isInvalidFieldValue (ratingSystem); }
		// Both parts must belong to one configured rating, so a value that exists only under
		// another system is invalid.
		for (Rating rating: ratings) {
			if (rating.getRating().equals(ratingValue.getValue()) &&
					rating.getRatingSystem().equals(ratingSystem.getValue())) {
				// found
				return false;			
			}
		}
		
		return true;
	}


	
	/**
	 * Fields absent from the tree stay empty, meaning not given. A studio with no or empty code is
	 * compared by its name in place of the code.
	 */
	private static boolean validateStudioComlex (FieldTree tree) {
		List <Field> fields = tree.depthFirstTraversal();
		List<Studio> studios = optionProvider.getAllStudios(null, false);
		
		String code = "";
		String display = "";
		String name = "";
		for(Field field: fields) {
			if(field.getTtvXPath().equals(STUDIO_CODE)) {
				code = field.getValue();
			} else if (field.getTtvXPath().equals(STUDIO_DISPLAY)) {
				display = field.getValue(); 
			} else if (field.getTtvXPath().equals(STUDIO_NAME)) {
				name = field.getValue(); 
			} 
		}
		
		for(Studio studio: studios) {
			String sDisplay = studio.getDisplayName();
			String sCode = studio.getOrganizationCode();
			String sName = studio.getOrganizationName();
			if ((sCode == null) || (sCode.isEmpty())) {
				sCode = sName;
			}
			
			// The seven branches accept a studio when every non-empty submitted field equals that
			// studio's value; the only combination left out is all three empty. Example: code
			// empty, display X and name Y match a studio with display X and name Y through the
			// second branch.
			if (code.equals(sCode) && display.equals(sDisplay) && name.equals(sName)) {
				// studio found
				return false;
			} else if (code.isEmpty() && display.equals(sDisplay) && name.equals(sName)) {
				// studio found
				return false;		
			} else if (code.isEmpty() && display.isEmpty() && name.equals(sName)) {
				// studio found
				return false;				
			} else if (code.equals(sCode) && display.isEmpty() && name.equals(sName)) {
				// studio found
				return false;		
			} else if (code.equals(sCode) && display.isEmpty() && name.isEmpty()) {
				// studio found
				return false;		
			} else if (code.equals(sCode) && display.equals(sDisplay) && name.isEmpty()) {
				// studio found
				return false;		
			} else if (code.isEmpty() && display.equals(sDisplay) && name.isEmpty()) {
				// studio found
				return false;		
			}
		}
		
        // No configured studio matched the given fields.
        return true;
	}	

}
