package com.taltenor.poslovi.domain;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;

import retrofit2.HttpException;

/**
 * The body of a failed request: a message and the errors of single parameters.
 */
public class Error {

	@SerializedName("message")
	private String message;
	@SerializedName("params")
	private List<ParamError> paramErrorList;

	/**
	 * Reads the error body of the failed response.
	 */
	public static Error convertToError(HttpException exception) throws IOException {
		return new Gson().fromJson(exception.response().errorBody().string(), Error.class);
	}

	public String getMessage() {
		return message;
	}

	public List<ParamError> getParamErrorList() {
		return paramErrorList;
	}
}
