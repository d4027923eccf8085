package com.fenveza.collective_common_neoforge.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class DuskConfig {

	// Marks a static field as a setting. The default min and max together mean "no range".
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Entry {
		double min() default Double.MIN_NORMAL;
		double max() default Double.MAX_VALUE;
		String registry() default "";
		String filter() default "";
		boolean single() default false;
		boolean amounts() default false;
		boolean weights() default false;
		boolean sync() default false;
		boolean rgb() default false;
		boolean fixed() default false;
		String[] options() default {};
		String[] order() default {};
	}
}
