/*
 * IOException subtype adding no message or fields of its own.
 */
package io.univercity.api.persist;

import java.io.IOException;

public class NotConnectedException extends IOException {}
