// Stand-in for the AWS SDK's LambdaDataBinder (turns a request into bytes and a response back into an object).
package com.amazonaws.mobileconnectors.lambdainvoker;

public interface LambdaDataBinder {
    <T> T deserialize(byte[] content, Class<T> clazz);

    byte[] serialize(Object object);
}
