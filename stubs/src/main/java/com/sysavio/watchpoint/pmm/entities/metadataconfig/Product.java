// Stand-in for the metadata configuration's product option (matched on its product code).
package com.sysavio.watchpoint.pmm.entities.metadataconfig;

import java.io.Serializable;

public class Product implements Serializable {

	private static final long serialVersionUID = 1L;

	private String productCode;

	public Product() {
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
}
