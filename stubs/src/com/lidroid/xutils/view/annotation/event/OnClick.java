// Stand-in for xUtils' @OnClick (not served by Maven Central): marks a method(View) ViewUtils.inject binds as the click listener of the views `value`.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
	/**
	 * Has no parentId, unlike xUtils.
	 */
	int[] value();
}
