package com.cyroren.library.webble.annotation

/**
 * Names the action of the message type that runs the annotated function; read by reflection.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class WebBluetoothActionName(val actionName: String)
