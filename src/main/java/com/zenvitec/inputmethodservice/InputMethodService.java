/*
 * An empty subclass of the platform android.inputmethodservice.InputMethodService whose
 * constructor only calls the superclass constructor and which adds no behaviour of its own.
 */
package com.zenvitec.inputmethodservice;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------
public class InputMethodService extends android.inputmethodservice.InputMethodService {

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	public InputMethodService() {
		super();
	}
}
