/*
 * Connects the Lambda invoker's response handling to an RxJava stream. deserialize reads the whole
 * response as UTF-8 text and pushes it to the emitter given at construction, either as a
 * JSONObject or as an error. serialize turns request objects into UTF-8 JSON bytes with Gson.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaDataBinder;
import com.amazonaws.util.StringUtils;
import com.google.gson.Gson;

import io.reactivex.ObservableEmitter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONObject;

public class CustomLambdaDataBinder<A> implements LambdaDataBinder {

    private ObservableEmitter<JSONObject> emitter;
    private Gson gson = new Gson();

    public CustomLambdaDataBinder(ObservableEmitter<JSONObject> emitter) {
        this.emitter = emitter;
    }

    @Override
    public <T> T deserialize(byte[] response, Class<T> clazz) {
        // A null response returns at once, so the emitter gets neither a value nor an error.
        if (response == null)
            return null;
        Reader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(response), StringUtils.UTF8));
        try {
            char s[] = new char[2048];
            StringBuilder json = new StringBuilder();
            int t;
            // Reads in 2048-char chunks until end of stream; a 5000-char body takes three reads of
            // 2048, 2048 and 904.
            while ((t = reader.read(s)) > 0) {
                json.append(s, 0, t);
            }
            String jsonString = json.toString();
            Log.d("deserialize", "response: json=" + jsonString);
            // Empty text becomes an error instead of a JSONObject, and malformed JSON reaches
            // onError through the catch.
            if (!TextUtils.isEmpty(jsonString))
                emitter.onNext(new JSONObject(jsonString));
            else
                emitter.onError(new Throwable("no data"));
        } catch (Exception e) {
            emitter.onError(e);
        }
        return gson.fromJson(reader, clazz);
    }

    @Override
    public byte[] serialize(Object o) {
        return gson.toJson(o).getBytes(StringUtils.UTF8);
    }
}
