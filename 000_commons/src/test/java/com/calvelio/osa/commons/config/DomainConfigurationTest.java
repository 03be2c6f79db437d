/*
 * Checks how DomainConfiguration resolves an OData page size from layered properties (global, per
 * entity set, per product, per tenant and entity set), where the more specific key wins.
 */
package com.calvelio.osa.commons.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DomainConfigurationTest {

	@Test
	void pageSizeTakesTheMostSpecificSetting() {
		Properties p = new Properties();
		p.setProperty("odata.pagesize", "100");
		p.setProperty("odata.pagesize.Books", "50");
		p.setProperty("tenant.t1.odata.pagesize.Books", "20");
		p.setProperty("product.p1.odata.pagesize", "30");
		DomainConfiguration config = new DomainConfiguration("books", p);

		assertEquals(50, config.findPageSize("Books", null, null));
		assertEquals(20, config.findPageSize("Books", "t1", "p1"));
		// Authors has no key of its own, so product p1's 30 beats the global 100.
		assertEquals(30, config.findPageSize("Authors", "t1", "p1"));
		assertEquals(100, config.findPageSize(null, "t2", null));
		// The mapping for tenant t1 holds only the tenant-scoped entry, without the global or
		// product values.
		assertEquals(Map.of("Books", 20), config.getPageSizeMapping("t1", null));
	}
}
