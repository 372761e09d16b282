/*
 * Callback that AddressBookController invokes on each registered listener after rebuilding its
 * contact cache.
 */
package com.evvotec.controller;

public interface AddressBookViewListener {

	public void onAddressBookRefreshed();
}
