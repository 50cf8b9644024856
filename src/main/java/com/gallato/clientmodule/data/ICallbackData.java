package com.gallato.clientmodule.data;

/**
 * Receives the data of a subscription with the object of the model it belongs to.
 */
public interface ICallbackData<O, D>
{
	/**
	 * Example's callback prints every item alike and ignores isLiveData.
	 */
	void gotData(O obj, D data, boolean isLiveData);
}
