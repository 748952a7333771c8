// Stand-in for xUtils' @ViewInject (not served by Maven Central): marks a field ViewUtils.inject fills by findViewById(value).
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	/**
	 * Has no parentId, unlike xUtils.
	 */
	int value();
}
