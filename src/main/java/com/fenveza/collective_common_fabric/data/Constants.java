/*
 * Holds the single SLF4J logger that config code writes its warnings through.
 */
package com.fenveza.collective_common_fabric.data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {

	public static final Logger LOG = LoggerFactory.getLogger(Constants.class);
}
