/*
 * Holds either loaded data or an error as the outcome of a load. Success is judged by error alone:
 * the service-error constructor fills both error fields, so isError is true for service and other
 * failures while isServiceError is true only for service ones. A success result built with null
 * data still counts as success.
 */
package com.zalsadex.paywastnews.loader;

import com.zalsadex.paywastnews.exception.WebServiceException;

public class TaskLoaderResult<T>
{
	private final T data;
	private final WebServiceException serviceError;
	private final Exception error;

	/**
	 * Success
	 */
	public TaskLoaderResult(T data)
	{
		this.data = data;
		this.serviceError = null;
		this.error = null;
	}

	/**
	 * Service error
	 */
	public TaskLoaderResult(WebServiceException serviceError)
	{
		this.serviceError = serviceError;
		this.error = serviceError;
		this.data = null;
	}

	/**
	 * Other error
	 */
	public TaskLoaderResult(Exception error)
	{
		this.error = error;
		this.serviceError = null;
		this.data = null;
	}

	public boolean isSuccess()
	{
		return error == null;
	}

	public boolean isError()
	{
		return error != null;
	}

	public boolean isServiceError()
	{
		return serviceError != null;
	}

	public Exception getError() {
		return error;
	}

	public WebServiceException getServiceError() {
		return serviceError;
	}

	public T getData()
	{
		return data;
	}
}
