package com.quararix.poker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Thread information. Marks the source of the call.
 * Possible scenarios are:
 * 1) If you mark method as @InvokedFromThread(InvocationSource.Android) then you are going to call this method from java part
 * 2) If you mark method as @InvokedFromThread(InvocationSource.Qt) then your method is going to be called from native part
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ ElementType.METHOD })
public @interface InvokedFromThread {
    // List several sources when a method is called from both sides.
    InvocationSource[] value();
}
