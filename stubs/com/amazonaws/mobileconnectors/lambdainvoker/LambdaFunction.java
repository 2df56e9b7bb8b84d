// Stand-in for the AWS SDK's @LambdaFunction (names the cloud function a proxy method invokes).
package com.amazonaws.mobileconnectors.lambdainvoker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LambdaFunction {
    /** The function's name; empty means the method's name. */
    String functionName() default "";
}
