package com.melmeza.anuelaa;

/** Marks a service that screens hold a connection to. */
public interface ConnectionHolder {
}
