/*
 * Package-private callback that receives a single long timestamp.
 */
package com.sdk.network;

interface TimeCallback
{
	void onTimestamp(long timestamp);
}
