// Stand-in for the AWS SDK's LambdaInvokerFactory (aws-android-sdk-lambda): build(Class) gives a proxy whose
// @LambdaFunction methods are bound with Gson (or the given LambdaDataBinder) and run, synchronously, by the
// in-process cloud's functions (standin.Functions).
package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import standin.Cloud;
import standin.Functions;

public class LambdaInvokerFactory {

    private LambdaInvokerFactory(Context context) {
        Cloud.get().attach(context);
    }

    public static Builder builder() {
        return new Builder();
    }

    public <T> T build(Class<T> interfaceClass) {
        return build(interfaceClass, new JsonBinder());
    }

    public <T> T build(Class<T> interfaceClass, LambdaDataBinder binder) {
        Object proxy = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[]{interfaceClass},
                (self, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals":
                                return self == args[0];
                            case "hashCode":
                                return System.identityHashCode(self);
                            default:
                                return interfaceClass.getName() + " proxy";
                        }
                    }
                    return invoke(method, args, binder);
                });
        return interfaceClass.cast(proxy);
    }

    private static Object invoke(Method method, Object[] args, LambdaDataBinder binder) {
        LambdaFunction annotation = method.getAnnotation(LambdaFunction.class);
        if (annotation == null) {
            throw new UnsupportedOperationException("No LambdaFunction annotation for method " + method.getName());
        }
        if (args != null && args.length > 1) {
            throw new IllegalArgumentException("LambdaFunctions take either 0 or 1 arguments.");
        }
        String name = annotation.functionName().isEmpty() ? method.getName() : annotation.functionName();
        byte[] payload = args == null || args.length == 0 ? new byte[0] : binder.serialize(args[0]);
        String response;
        try {
            // The function runs in process; no request reaches the Lambda service.
            response = Functions.invoke(name, new String(payload, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Every failure becomes a plain AmazonClientException here; the SDK raises function
            // errors as LambdaFunctionException.
            throw new AmazonClientException(name + ": " + e.getMessage(), e);
        }
        if (method.getReturnType() == void.class) {
            return null;
        }
        return binder.deserialize(response.getBytes(StandardCharsets.UTF_8), method.getReturnType());
    }

    public static class Builder {
        private Context context;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Region and credentials are ignored in this stub; the SDK uses them to call the Lambda
         * service.
         */
        public Builder region(Regions region) {
            return this;
        }

        public Builder credentialsProvider(AWSCredentialsProvider provider) {
            return this;
        }

        public LambdaInvokerFactory build() {
            return new LambdaInvokerFactory(context);
        }
    }

    /** The SDK's default binding: Gson, UTF-8. */
    private static class JsonBinder implements LambdaDataBinder {
        private final Gson gson = new Gson();

        @Override
        public <T> T deserialize(byte[] content, Class<T> clazz) {
            if (content == null) {
                return null;
            }
            return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8), clazz);
        }

        @Override
        public byte[] serialize(Object object) {
            return gson.toJson(object).getBytes(StandardCharsets.UTF_8);
        }
    }
}
