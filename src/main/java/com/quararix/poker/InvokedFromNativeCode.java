package com.quararix.poker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks that the method is called from native so is going to be not used by linter */

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD})
public @interface InvokedFromNativeCode {
}
