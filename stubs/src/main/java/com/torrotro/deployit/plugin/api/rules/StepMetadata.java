/* Stand-in for the deploy product's plug-in API (not served): only the members that 006 calls. */
package com.torrotro.deployit.plugin.api.rules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StepMetadata {
    String name();
}
