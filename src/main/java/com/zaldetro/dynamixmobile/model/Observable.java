/*
 * Registration contract for observers of type T, implemented by ObservableEntity.
 */
package com.zaldetro.dynamixmobile.model;

public interface Observable<T> {

	void register(T observator);

}
