package com.calvelio.osa.commons.config;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root of the claims validation file named by {@code security.validation.claims-config}: token
 * type specific requirements, and a default for the other types.
 *
 * <pre>
 * &lt;tokenValidations&gt;
 *   &lt;validation tokenType="JWT"&gt;
 *     &lt;claim standardKey="exp" comparison="GT" datetime="NOW"/&gt;
 *     &lt;and&gt;&lt;claim key="scope" comparison="EQ" value="odata"/&gt;&lt;/and&gt;
 *   &lt;/validation&gt;
 *   &lt;default&gt;&lt;claim standardKey="sub" comparison="EX"/&gt;&lt;/default&gt;
 * &lt;/tokenValidations&gt;
 * </pre>
 */
@XmlRootElement(name = "tokenValidations")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "validations", "_default" })
public class TokenValidations {

	@XmlElement(name = "validation")
	protected List<TokenValidation> validations;
	@XmlElement(name = "default")
	protected TokenRequirements _default;

	/**
	 * The live list (never null).
	 */
	public List<TokenValidation> getValidations() {
		if (validations == null) {
			validations = new ArrayList<>();
		}
		return validations;
	}

	public TokenRequirements getDefault() {
		return _default;
	}
}
