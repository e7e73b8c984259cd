/*
 * Single-method callback interface that delivers one int value to its receiver.
 */
package com.branora.cotuong;

public interface IntCallback {
	void onValue(int value);
}
