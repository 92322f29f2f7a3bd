/*
 * Parses an API reply into its error, message and data fields while keeping the original reply for
 * status code and headers; data stays raw JSON until getData converts it to the requested model
 * class.
 */
package com.mitato.vamos.tool;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitato.vamos.MitatoAPI;
import com.mitato.vamos.main.MainTool;

import java.io.Serializable;

public final class Response implements Serializable {
	private final Integer error;
	private final String message;
	private final JsonElement data;
	private final MitatoAPI.Response response;
	
	public Response(MitatoAPI.Response response) {
		this.response = response;
		// The body is turned into a string and parsed again; a body that is not a JSON object
		// makes getAsJsonObject throw.
		JsonObject object = JsonParser.parseString(response.getData().toString()).getAsJsonObject();
		
		// A JSON null becomes a Java null, but a missing error key makes get return null and
		// isJsonNull throw NullPointerException.
		error = object.get("error").isJsonNull() ? null : object.get("error").getAsInt();
		message = object.get("message").getAsString();
		// A missing data key leaves data null.
		data = object.get("data");
	}
	
	public Integer getCode() {
		return response.getCode();
	}
	
	public Integer getError() {
		return error;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getHeader(String key) {
		return response.getHeader(key);
	}
	
	public <T> T getData(Class<T> modelClass) {
		return MainTool.Json.toObject(this.data, modelClass);
	}
	
	@Override
	public String toString() {
		return "Response{" +
		       "error=" + error +
		       ", message='" + message + '\'' +
		       ", data=" + data +
		       ", response=" + response +
		       '}';
	}
}
